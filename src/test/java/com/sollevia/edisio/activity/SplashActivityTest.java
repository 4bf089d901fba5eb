/*
 * Checks where SplashActivity goes after its delay by advancing the main looper's clock: without a
 * cloud token it starts LoginActivity and finishes, and with a token it starts DiscoveryActivity
 * in a new, cleared task.
 */
package com.sollevia.edisio.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sollevia.edisio.TestSupport;
import com.sollevia.edisio.helper.PreferencesHelper;
import com.st.edisio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void opensTheLoginScreenWithoutCloudToken() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// 2000 ms of looper time covers the splash delay.
		TestSupport.idle(2000);

		Activity login = TestSupport.next(splash);
		assertTrue(login instanceof LoginActivity);
		assertTrue(splash.isFinishing());
		for (int id : new int[] {R.id.login, R.id.password, R.id.signin}) {
			assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
		}
	}

	@Test
	public void opensDiscoveryWithACloudTokenAndClearsTheTask() {
		PreferencesHelper.setCloudToken(RuntimeEnvironment.getApplication(), "token");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Nothing has started at 1900 ms, while the next 100 ms (reaching 2000) starts the screen,
		// which places the delay between those two times.
		TestSupport.idle(1900);
		assertEquals(null, shadowOf(splash).peekNextStartedActivity());
		TestSupport.idle(100);

		Intent intent = shadowOf(splash).getNextStartedActivity();
		assertEquals(DiscoveryActivity.class.getName(), intent.getComponent().getClassName());
		// Exactly these two flags, so neither the splash screen nor anything below it stays on the
		// back stack.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
	}
}
