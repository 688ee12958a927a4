package org.almetor.android.chattalk;

import android.app.Activity;

import org.almetor.android.chattalk.utils.Const;
import org.almetor.android.chattalk.utils.Utils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.service.ChatService;

/**
 * The start: runs the service's replacement, launches ActSplash under Robolectric as the device
 * would, follows each screen that the app opens and prints it with its texts. Run it with
 * `mvn -q test -Dtest=AppStart`; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		ChatService service = new ChatService();
		service.start();
		try {
			// setup runs create, start and resume, as a launch on the device would.
			Activity a = Robolectric.buildActivity(ActSplash.class).setup().get();
			// Host.next gives null once no activity is started within 10 s, which ends the walk.
			while (a != null) {
				System.out.println("== " + a.getClass().getSimpleName() + "\n"
						+ Host.screen(a.getWindow().getDecorView()));
				a = Host.next();
			}
			System.out.println("registered as " + Utils.loadParams(RuntimeEnvironment.getApplication(), Const.myid)
					+ ", the user that the service now holds");
		} finally {
			// Stopped in finally so a failing screen does not leave the service running.
			service.stop();
		}
	}
}
