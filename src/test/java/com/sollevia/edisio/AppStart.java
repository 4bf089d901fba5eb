package com.sollevia.edisio;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.sollevia.chacondio.api.model.Easylink;
import com.sollevia.edisio.activity.SplashActivity;
import com.st.edisio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts the app under Robolectric from its launcher with the cloud and hub
 * stand-ins, and prints each screen it reaches. With -Dapp.login and -Dapp.password it signs in;
 * with -Dapp.connect=NAME it then connects to that hub. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		TestSupport.startStandIns();
		// Answers every bindService for StatusUpdateService, which Robolectric would not serve by
		// itself.
		TestSupport.serveStatusUpdateService();
		try {
			Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
			print(screen);
			// 2000 ms of looper time passes the splash's delay before it starts the next screen.
			TestSupport.idle(2000);
			screen = TestSupport.next(screen);
			print(screen);

			String login = System.getProperty("app.login");
			if (login != null) {
				((EditText) screen.findViewById(R.id.login)).setText(login);
				((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("app.password", ""));
				screen.findViewById(R.id.signin).performClick();
				final ShadowActivity shadow = shadowOf(screen);
				// Sign-in calls the cloud in the background, so the looper runs until the login
				// screen starts the next one.
				TestSupport.waitUntil(() -> shadow.peekNextStartedActivity() != null);
				screen = TestSupport.next(screen);
				final Activity discovery = screen;
				// At least two entries means the account's hubs have come from the cloud.
				TestSupport.waitUntil(() -> ((ListView) discovery.findViewById(R.id.easylink_list)).getCount() > 1);
				print(screen);
			}

			String hub = System.getProperty("app.connect");
			if (hub != null) {
				final ListView list = (ListView) screen.findViewById(R.id.easylink_list);
				// Waits until discovery on the local network has given the hub a local address.
				TestSupport.waitUntil(() -> position(list, hub) >= 0
						&& ((Easylink) list.getItemAtPosition(position(list, hub))).getLocalServerAddress() != null);
				// Selects the hub in the list, which the connect button then uses.
				list.performItemClick(list.getChildAt(position(list, hub)), position(list, hub), 0);
				screen.findViewById(R.id.connect).performClick();
				final ShadowActivity shadow = shadowOf(screen);
				TestSupport.waitUntil(() -> shadow.peekNextStartedActivity() != null);
				screen = TestSupport.next(screen);
				// Gives the main screen 3000 ms of looper time to load before it is printed.
				TestSupport.idle(3000);
				print(screen);
			}
		} finally {
			TestSupport.stopStandIns();
		}
	}

	/**
	 * Matches on each item's string form. It returns -1 while the hub is not listed yet, which the
	 * wait above treats as "not yet".
	 */
	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(String.valueOf(list.getItemAtPosition(i)))) {
				return i;
			}
		}
		return -1;
	}

	private static void print(Activity activity) {
		System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
		System.out.print(TestSupport.screen(activity));
	}
}
