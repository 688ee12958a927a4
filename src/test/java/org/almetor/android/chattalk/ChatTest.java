/*
 * Tests ActChat end to end against the service that AgainstService starts afresh for each test.
 * Other users are Members, registered and moved through Host.call as other devices would be. The
 * app's own user comes in through enter, which goes from splash to settings to menu to chat. Page
 * then plays the WebView page: open names the user's channel, and deliver hands each waiting
 * message to the roid bridge. Since the app's requests finish asynchronously, every check on the
 * chat list, dialogs or toasts waits in Host.runUntil, which runs the main looper until the
 * condition holds.
 */
package org.almetor.android.chattalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.almetor.android.chattalk.utils.Const;
import org.almetor.android.chattalk.utils.Utils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends AgainstService {

	/** Another user of the service, moved through the same calls that the app makes. */
	static class Member {
		final String id, key;
		private String token;

		Member(String name) throws Exception {
			// With an empty userid and hashkey the service registers a new user and answers with
			// its fresh id and hashkey.
			JSONObject r = new JSONObject(Host.call("/regist", "userid", "", "hashkey", ""));
			id = r.getString("id");
			key = r.getString("hashkey");
			// A 40x40 JPEG is sent as the thumbnail so the app's GetImage can find a picture for
			// this member.
			Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			// Name and profile travel as Base64 of UTF-8 text; "OKOK" is the service's success
			// answer.
			assertEquals("OKOK", Host.call("/upProf", "userid", id, "hashkey", key, "ulang", "en",
					"uname", b64(name), "profile", b64("Hi from " + name),
					"thumb", Base64.getEncoder().encodeToString(jpeg.toByteArray())));
		}

		void join() throws Exception {
			// The join reply is not checked. The /channel token is what received reads from, so
			// join must run before received.
			Host.call("/join", "userid", id, "hashkey", key, "lang", "en", "lastroom", "");
			token = Host.call("/channel", "userid", id);
		}

		String talk(String message, String target) throws Exception {
			// An empty target sends a room line; a member id sends a direct message. The room id
			// "en" matches the language given at join.
			return Host.call("/talk", "userid", id, "message", message, "target", target, "roomid", "en");
		}

		/** The messages waiting for this member, taken once. */
		List<JSONObject> received() {
			try {
				JSONArray a = new JSONArray(Host.call("/messages", "token", token));
				List<JSONObject> l = new ArrayList<JSONObject>();
				for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
				return l;
			} catch (Exception e) {
				// Turns checked exceptions into an AssertionError, so received can be called
				// inside runUntil lambdas, whose BooleanSupplier cannot throw them.
				throw new AssertionError(e);
			}
		}
	}

	static String b64(String s) {
		// The service's uname and profile fields carry this encoding.
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/** A new user named by the settings, who goes from the menu into the chat. */
	private static ActChat enter(String name) throws Exception {
		// A new user has no saved profile, so the splash leads to the settings that Host.next
		// starts.
		Robolectric.buildActivity(ActSplash.class).setup();
		Activity set = Host.next();
		((EditText) set.findViewById(R.id.et_name)).setText(name);
		// Submitting registers the user; the next activity asked for is the menu.
		set.findViewById(R.id.btsub).performClick();
		Activity menu = Host.next();
		menu.findViewById(R.id.btchat).performClick();
		return (ActChat) Host.next();
	}

	/** The chat and its page once the room is joined and the channel open. */
	private static Page open(ActChat chat) throws Exception {
		// The room is joined once tv_info has text. The talk button still has no listener then,
		// because it is only wired after the page's channel opens.
		assertTrue(Host.runUntil(() -> shadowOf((View) chat.findViewById(R.id.bttalk)).getOnClickListener() == null
				&& ((TextView) chat.findViewById(R.id.tv_info)).length() > 0));
		Page page = new Page(chat);
		// Page can only act for the WebView after the app has loaded the service's page.
		assertEquals(Const.API_WEB, page.web.getLastLoadedUrl());
		page.open();
		return page;
	}

	private static ChatData last(ActChat chat) {
		ListView lv = (ListView) chat.findViewById(R.id.chatlist);
		// The list must not be empty, or the index becomes -1.
		return (ChatData) lv.getAdapter().getItem(lv.getAdapter().getCount() - 1);
	}

	private static boolean shows(ActChat chat, String message) {
		ListView lv = (ListView) chat.findViewById(R.id.chatlist);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// An exact match, so a trimmed message has to be looked up in its shown form.
			if (((ChatData) lv.getAdapter().getItem(i)).getMessage().equals(message)) return true;
		}
		return false;
	}

	private static String myid(Activity a) {
		return Utils.loadParams(a, Const.myid);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void joinsTheRoomOfItsLanguageAndOpensTheChannel() throws Exception {
		Member bob = new Member("Bob");
		bob.join();
		service.setStatus("ok", "on", "", 0);
		ActChat chat = enter("Ann");
		// The loading dialog stays up from entering until the channel opens (see the check after
		// open).
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Ann plus Bob gives a count of 2 ahead of the joined text; alone, the other test sees 1.
		assertTrue(Host.runUntil(() -> shows(chat, "2" + chat.getString(R.string.joined))));
		assertEquals("2" + chat.getString(R.string.joined), text(chat.findViewById(R.id.tv_info)));
		assertTrue(Host.runUntil(() -> chat.GetImage(bob.id) != null && chat.GetImage(myid(chat)) != null));
		// With another member present the ad shows; alone it is GONE.
		assertEquals(View.VISIBLE, chat.findViewById(R.id.ad).getVisibility());

		Page page = open(chat);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(shadowOf((View) chat.findViewById(R.id.bttalk)).getOnClickListener());
		// Bob's first waiting message is Ann's join notice, which arrives with mode 1.
		JSONObject joined = bob.received().get(0);
		assertEquals(myid(chat), joined.getString("id"));
		assertEquals("Ann", joined.getString("uname"));
		assertEquals(1, joined.getInt("mode"));
	}

	@Test
	public void aloneItHidesTheAdAndASecondChatOrAFailedJoinCloses() throws Exception {
		ActChat chat = enter("Ann");
		// A lone member sees joinedmess1 instead of a member's join line.
		assertTrue(Host.runUntil(() -> shows(chat, chat.getString(R.string.joinedmess1))));
		assertEquals("1" + chat.getString(R.string.joined), text(chat.findViewById(R.id.tv_info)));
		assertEquals(View.GONE, chat.findViewById(R.id.ad).getVisibility());

		ActChat second = Robolectric.buildActivity(ActChat.class).setup().get();
		// A second chat started while the room key is not "init" finishes at once and returns to
		// the menu.
		assertTrue(second.isFinishing());
		assertEquals(ActMain.class.getName(), Host.nextIntent().getComponent().getClassName());

		// Resetting the room key to "init" lets the next chat try to join. The wrong token then
		// gets the join refused.
		Utils.saveParams(chat, "init", Const.roomkey);
		Utils.saveParams(chat, "not-the-key", Const.token);
		ActChat refused = Robolectric.buildActivity(ActChat.class).setup().get();
		assertTrue(Host.runUntil(refused::isFinishing));
		assertEquals(chat.getString(R.string.registerror), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void talkShowsTheOwnLineAndReachesTheOthers() throws Exception {
		Member bob = new Member("Bob");
		bob.join();
		ActChat chat = enter("Ann");
		open(chat);
		// Drains Ann's join notice, so Bob later counts only talk lines.
		bob.received();
		EditText et = (EditText) chat.findViewById(R.id.etmess);
		et.setText("Hello");
		chat.findViewById(R.id.bttalk).performClick();
		assertTrue(Host.runUntil(() -> shows(chat, "Hello")));
		assertEquals(1, last(chat).getMode());
		// Sending clears the field.
		assertEquals("", et.getText().toString());
		et.setText("Again");
		// Releasing Enter in the field sends as well; Bob gets "Again".
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		String longText = new String(new char[300]).replace('\0', 'x');
		et.setText(longText);
		// The first click sends the 300 characters. The second finds the field cleared and sends
		// nothing, so Bob receives 3 messages, not 4.
		chat.findViewById(R.id.bttalk).performClick();
		chat.findViewById(R.id.bttalk).performClick();
		// Text over 250 characters is cut to 250 and "..." is added, 253 characters in all, both
		// in the list and at Bob.
		assertTrue(Host.runUntil(() -> shows(chat, longText.substring(0, 250) + "...")));
		List<JSONObject> got = bob.received();
		assertEquals(3, got.size());
		assertEquals("Hello", got.get(0).getString("message"));
		assertEquals("Ann", got.get(0).getString("uname"));
		// Shown locally with mode 1, but it reaches the others with mode 0.
		assertEquals(0, got.get(0).getInt("mode"));
		assertEquals("Again", got.get(1).getString("message"));
		assertEquals(longText.substring(0, 250) + "...", got.get(2).getString("message"));

		// Removing Ann on the service makes her next talk fail. The chat then shows errortm and
		// closes.
		Host.call("/bye", "userid", myid(chat));
		et.setText("Anyone?");
		chat.findViewById(R.id.bttalk).performClick();
		assertTrue(Host.runUntil(chat::isFinishing));
		assertTrue(ShadowToast.showedToast(chat.getString(R.string.errortm)));
	}

	@Test
	public void receivesLinesJoinsLeavesAndNotices() throws Exception {
		ActChat chat = enter("Ann");
		Page page = open(chat);
		Member bob = new Member("Bob");
		bob.join();
		// Bob joined after Ann, so his join notice only reaches the chat through deliver.
		page.deliver();
		assertTrue(Host.runUntil(() -> shows(chat, "Bob" + chat.getString(R.string.join))));
		assertTrue(Host.runUntil(() -> chat.GetImage(bob.id) != null));
		bob.talk("Hi Ann", "");
		page.deliver();
		assertTrue(Host.runUntil(() -> shows(chat, "Hi Ann")));
		ChatData line = last(chat);
		assertEquals(bob.id, line.getId());
		// The shown name gets the time appended as " HH:MM".
		assertTrue(line.getName().matches("Bob \\d\\d:\\d\\d"));
		ListView lv = (ListView) chat.findViewById(R.id.chatlist);
		View row = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		// Another member's line is laid out in rl1, not rl2.
		assertEquals(View.VISIBLE, row.findViewById(R.id.rl1).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.rl2).getVisibility());

		int count = lv.getAdapter().getCount();
		// Of these three, only the mode 3 notice is added: the echo of Ann's own id and the line
		// from an id not in the room leave the list unchanged, hence count + 1.
		page.roid.chatTalk(new JSONObject().put("id", myid(chat)).put("uname", "Ann").put("message", "echo").put("mode", 0).toString());
		page.roid.chatTalk(new JSONObject().put("id", "stranger").put("uname", "Eve").put("message", "psst").put("mode", 0).toString());
		page.roid.chatTalk(new JSONObject().put("id", "service").put("message", "Be kind").put("mode", 3).toString());
		assertTrue(Host.runUntil(() -> shows(chat, "Be kind")));
		assertEquals(count + 1, lv.getAdapter().getCount());
		row = lv.getAdapter().getView(count, null, lv);
		// A server notice uses the rl4 layout.
		assertEquals(View.VISIBLE, row.findViewById(R.id.rl4).getVisibility());

		Host.call("/bye", "userid", bob.id);
		page.deliver();
		assertTrue(Host.runUntil(() -> shows(chat, "Bob" + chat.getString(R.string.bye))));
		bob.join();
		// A text with a percent sign is shown exactly as sent.
		bob.talk("Back, 100% sure", "");
		page.deliver();
		assertTrue(Host.runUntil(() -> shows(chat, "Back, 100% sure")));
	}

	@Test
	public void tappingAMembersLineShowsItsProfile() throws Exception {
		Member bob = new Member("Bob");
		bob.join();
		ActChat chat = enter("Ann");
		Page page = open(chat);
		bob.talk("Hi", "");
		page.deliver();
		assertTrue(Host.runUntil(() -> shows(chat, "Hi") && chat.GetImage(bob.id) != null));
		ListView lv = (ListView) chat.findViewById(R.id.chatlist);
		View row = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		// Clicking Bob's row opens his profile dialog, which shows its progress bar until the
		// profile arrives.
		row.performClick();
		Dialog prof = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, prof.findViewById(R.id.prog).getVisibility());
		assertTrue(Host.runUntil(() -> text(prof.findViewById(R.id.tv_name)).equals("Bob")));
		assertEquals("Hi from Bob", text(prof.findViewById(R.id.tv_prof)));
		assertEquals(View.GONE, prof.findViewById(R.id.prog).getVisibility());
		assertNotNull(((ImageView) prof.findViewById(R.id.iv)).getDrawable());
		prof.findViewById(R.id.bt_close).performClick();
		assertFalse(prof.isShowing());

		// With the service down, the same click ends in the errorsv toast.
		service.stop();
		try {
			row.performClick();
			assertTrue(Host.runUntil(() -> chat.getString(R.string.errorsv).equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			// Restarts the service so that the @After stop finds it running.
			service.start();
		}
	}

	@Test
	public void aDirectMessageOpensAndIsAnswered() throws Exception {
		Member bob = new Member("Bob");
		bob.join();
		ActChat chat = enter("Ann");
		Page page = open(chat);
		bob.received();
		// Bob's message targets Ann's id, making it a direct message.
		assertEquals("OKOK", bob.talk("Psst", myid(chat)));
		page.deliver();
		// A dialog with the reply button bt_dmr means the direct message has opened.
		assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bt_dmr) != null));
		Dialog got = ShadowDialog.getLatestDialog();
		assertEquals("Bob", text(got.findViewById(R.id.tv_dmr_name)));
		assertEquals("Psst", text(got.findViewById(R.id.tv_dmr_mess)));
		got.findViewById(R.id.bt_dmr).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		assertEquals("To:Bob", text(form.findViewById(R.id.tv_to_name)));
		// An empty text sends nothing: inputform is toasted and the form stays open.
		form.findViewById(R.id.bt_send).performClick();
		assertEquals(chat.getString(R.string.inputform), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.et_dm_mess)).setText("Hi Bob");
		// A filled text sends: dmsend is toasted and the form closes.
		form.findViewById(R.id.bt_send).performClick();
		assertEquals(chat.getString(R.string.dmsend), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isShowing());
		List<JSONObject> dm = new ArrayList<JSONObject>();
		// addAll returns true only once something has arrived, so this waits for the reply.
		assertTrue(Host.runUntil(() -> dm.addAll(bob.received())));
		assertEquals(1, dm.size());
		assertEquals("Hi Bob", dm.get(0).getString("message"));
		// A direct message reaches its target with mode 5 and the sender's id.
		assertEquals(5, dm.get(0).getInt("mode"));
		assertEquals(myid(chat), dm.get(0).getString("id"));
	}

	@Test
	public void leavingAsksThenClosesAndTellsTheOthers() throws Exception {
		Member bob = new Member("Bob");
		bob.join();
		ActChat chat = enter("Ann");
		open(chat);
		bob.received();
		// Back does not close the chat; it asks with the byeq text first.
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(chat.getString(R.string.byeq), text(ask.findViewById(R.id.tv_name)));
		// bt_close confirms leaving. A dialog is still showing while the chat finishes.
		ask.findViewById(R.id.bt_close).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Host.runUntil(chat::isFinishing));
		JSONObject left = bob.received().get(0);
		assertEquals(myid(chat), left.getString("id"));
		// The others are told of the leave with mode 2.
		assertEquals(2, left.getInt("mode"));

		Utils.saveParams(chat, "init", Const.roomkey);
		ActChat again = Robolectric.buildActivity(ActChat.class).setup().get();
		open(again);
		// Ann is already removed on the service before she leaves, so leaving through btbye is
		// refused with registerror.
		Host.call("/bye", "userid", myid(chat));
		again.findViewById(R.id.btbye).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_close).performClick();
		assertTrue(Host.runUntil(again::isFinishing));
		assertEquals(chat.getString(R.string.registerror), ShadowToast.getTextOfLatestToast());
	}
}
