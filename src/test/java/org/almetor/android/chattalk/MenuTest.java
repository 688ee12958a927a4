/*
 * Checks the menu, ActMain, without the service. Each button starts its own screen; ActInfo's
 * questions and answers are checked as shown texts, and the room key goes back to "init" when the
 * menu comes to the front again.
 */
package org.almetor.android.chattalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.almetor.android.chattalk.utils.Const;
import org.almetor.android.chattalk.utils.Utils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void buttonsOpenChatInfoAndSettings() {
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		Utils.saveParams(main, "registered-user", Const.myid);
		int[] buttons = { R.id.btchat, R.id.btinfo, R.id.btset };
		Class<?>[] screens = { ActChat.class, ActInfo.class, ActSetting.class };
		for (int k = 0; k < buttons.length; k++) {
			main.findViewById(buttons[k]).performClick();
			// Each started intent is taken once, so every click is checked against its own screen.
			Intent i = shadowOf(main.getApplication()).getNextStartedActivity();
			assertEquals(screens[k].getName(), i.getComponent().getClassName());
			// Each screen is built from the intent the menu started.
			Activity a = Robolectric.buildActivity(screens[k].asSubclass(Activity.class), i).setup().get();
			if (a instanceof ActInfo) {
				String shown = Host.screen(a.getWindow().getDecorView());
				for (int s : new int[] { R.string.info_label1, R.string.q1, R.string.a1, R.string.q5, R.string.a5 }) {
					assertTrue(shown.contains(a.getString(s)));
				}
			}
		}
	}

	@Test
	public void comingBackToTheMenuResetsTheRoomKey() {
		ActivityController<ActMain> c = Robolectric.buildActivity(ActMain.class).setup();
		Utils.saveParams(c.get(), "already", Const.roomkey);
		// A full trip away from the menu and back, as when another screen was in front.
		c.pause().stop().restart().resume();
		assertEquals("init", Utils.loadParams(c.get(), Const.roomkey));
		// "start ActMain" is logged once at setup and once more on coming back, 2 in all.
		assertEquals(2, ShadowLog.getLogsForTag("EasyTracker").stream()
				.filter(l -> l.msg.equals("start ActMain")).count());
	}
}
