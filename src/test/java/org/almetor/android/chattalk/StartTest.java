/*
 * Starts ActSplash under Robolectric against the test service that AgainstService supplies as
 * `service`, and checks what follows at start: the next activity, the values saved through Utils,
 * and the dialogs that each /boot status brings up. Each test sets the service status, or points
 * Const.API_BOOT or Const.API_REGIST at an unreachable port, before splash() is called. The start
 * reads these settings while it runs, so they must be in place first. The @After method puts the
 * two static URLs back so that one test's changes do not carry into the next.
 */
package org.almetor.android.chattalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.almetor.android.chattalk.utils.Const;
import org.almetor.android.chattalk.utils.Utils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AgainstService {
	/**
	 * JUnit builds a new instance for each test, so these values are captured before that test can
	 * change the static fields.
	 */
	private final String boot = Const.API_BOOT, regist = Const.API_REGIST;

	@After
	public void restoreConst() {
		Const.API_BOOT = boot;
		Const.API_REGIST = regist;
	}

	private static ActSplash splash() {
		return Robolectric.buildActivity(ActSplash.class).setup().get();
	}

	private static String saved(String name) {
		return Utils.loadParams(RuntimeEnvironment.getApplication(), name);
	}

	/**
	 * With null this waits for the first dialog. With an earlier dialog it waits for a newer one,
	 * because the earlier dialog stays the latest until another is shown. runUntil must return
	 * true, so the test fails if no new dialog appears.
	 */
	private static Dialog dialogAfter(Dialog before) {
		assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != before));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void registersANewUserThenOpensTheMenuOnceNamed() throws Exception {
		ActSplash s = splash();
		assertTrue(Host.next() instanceof ActSetting);
		assertTrue(s.isFinishing());
		// Calling /regist with the saved pair must echo the same id and hashkey back, which shows
		// that the app stored the pair the service issued.
		String id = saved(Const.myid), key = saved(Const.token);
		JSONObject held = new JSONObject(Host.call("/regist", "userid", id, "hashkey", key));
		assertEquals(id, held.getString("id"));
		assertEquals(key, held.getString("hashkey"));
		// The boot answer's ad field is saved as admode. The maintenance test expects "on" after
		// its status sets ad to "on".
		assertEquals("off", saved(Const.admode));

		// The name is sent as Base64 of its UTF-8 bytes, and "OKOK" is the success reply.
		String name = Base64.getEncoder().encodeToString("Ann".getBytes(StandardCharsets.UTF_8));
		assertEquals("OKOK", Host.call("/upProf", "userid", id, "hashkey", key, "uname", name,
				"profile", "", "ulang", "en", "thumb", ""));
		// The user is now named on the service, so a second start goes to ActMain instead of
		// ActSetting and saves the decoded name.
		splash();
		assertTrue(Host.next() instanceof ActMain);
		assertEquals("Ann", saved(Const.name));
		assertEquals(id, saved(Const.myid));
	}

	@Test
	public void maintenanceShowsTheMessageAndItsButtonClosesTheApp() {
		service.setStatus("ng", "on", "Down for maintenance", 0);
		ActSplash s = splash();
		Dialog d = dialogAfter(null);
		assertEquals("Down for maintenance", ((TextView) d.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("on", saved(Const.admode));
		d.findViewById(R.id.bt_close).performClick();
		assertTrue(s.isFinishing());
		// Closing the maintenance dialog only finishes the splash; no activity is started.
		assertNull(shadowOf(s.getApplication()).getNextStartedActivity());
	}

	@Test
	public void noticeSendsToTheStoreOrGoesOnToRegistration() throws Exception {
		// goPlay 1 turns the dialog button into a store link. With goPlay 0, as in the second
		// start below, the button just dismisses the dialog and start-up continues.
		service.setStatus("atten", "off", "A new version is out", 1);
		ActSplash s = splash();
		Dialog d = dialogAfter(null);
		Button b = (Button) d.findViewById(R.id.bt_close);
		assertEquals("go Google Play", b.getText().toString());
		b.performClick();
		Intent store = shadowOf(s.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=org.almetor.android.chattalk", store.getDataString());
		assertTrue(s.isFinishing());

		service.setStatus("atten", "off", "Welcome", 0);
		splash();
		Dialog notice = dialogAfter(d);
		assertEquals("Welcome", ((TextView) notice.findViewById(R.id.tv_name)).getText().toString());
		notice.findViewById(R.id.bt_close).performClick();
		assertFalse(notice.isShowing());
		assertTrue(Host.next() instanceof ActSetting);
	}

	@Test
	public void registrationGoesAheadWithoutBootAndItsFailureClosesTheApp() throws Exception {
		// Port 1 is unreachable, yet registration still goes ahead. The same holds when boot
		// points at the web address instead.
		Const.API_BOOT = "https://service.example:1/boot";
		splash();
		assertTrue(Host.next() instanceof ActSetting);
		Const.API_BOOT = Const.API_WEB;
		splash();
		assertTrue(Host.next() instanceof ActSetting);

		// If registration itself fails, the app shows the registerror toast, finishes and starts
		// nothing. Because of that, the test waits for the splash to finish instead of checking at
		// once.
		Const.API_REGIST = "https://service.example:1/regist";
		ActSplash s = splash();
		assertTrue(Host.runUntil(s::isFinishing));
		assertEquals(s.getString(R.string.registerror), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(s.getApplication()).getNextStartedActivity());
	}

	@Test
	public void theSavedLanguageIsAppliedAtStart() throws Exception {
		// A saved "ja" must be applied at start, so the setting screen's language spinner opens on
		// position 6.
		Utils.saveParams(RuntimeEnvironment.getApplication(), "ja", Const.lang);
		splash();
		ActSetting set = (ActSetting) Host.next();
		assertEquals(6, ((Spinner) set.findViewById(R.id.splang)).getSelectedItemPosition());
	}
}
