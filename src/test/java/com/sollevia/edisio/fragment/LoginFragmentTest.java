/*
 * Robolectric tests of LoginActivity signing in to the cloud service that TestSupport runs. signIn
 * builds the screen, types a login and password and taps sign in without waiting. Tests then wait
 * either for a started DiscoveryActivity or for shake animations on the fields, and check the
 * token and login kept by PreferencesHelper. One test inspects OkHttp's default connection pool
 * after a refused sign-in; another holds the cloud object's lock so that the answer arrives after
 * a recreate.
 */
package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.internal.io.RealConnection;
import com.sollevia.edisio.TestSupport;
import com.sollevia.edisio.activity.DiscoveryActivity;
import com.sollevia.edisio.activity.LoginActivity;
import com.sollevia.edisio.helper.PreferencesHelper;
import com.st.edisio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Deque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

	/**
	 * Application context used for every PreferencesHelper read.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.startStandIns();
	}

	@After
	public void tearDown() {
		TestSupport.stopStandIns();
	}

	private static LoginActivity signIn(String login, String password) {
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.login)).setText(login);
		((EditText) screen.findViewById(R.id.password)).setText(password);
		screen.findViewById(R.id.signin).performClick();
		return screen;
	}

	@Test
	public void signingInStoresTheTokenRemembersTheLoginAndOpensDiscovery() {
		final LoginActivity screen = signIn(TestSupport.LOGIN, TestSupport.PASSWORD);
		TestSupport.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);

		assertEquals(DiscoveryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(PreferencesHelper.getCloudToken(app));
		// A fresh LoginActivity must prefill the remembered login but leave the password empty.
		Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(TestSupport.LOGIN, ((EditText) again.findViewById(R.id.login)).getText().toString());
		assertEquals("", ((EditText) again.findViewById(R.id.password)).getText().toString());
	}

	@Test
	public void aWrongPasswordOrAnEmptyFieldShakesTheFieldsAndStays() {
		final LoginActivity screen = signIn(TestSupport.LOGIN, "wrong");
		final ShadowView login = shadowOf(screen.findViewById(R.id.login));
		// One animation on each field marks the first refusal.
		TestSupport.waitUntil(() -> login.getAnimations().size() == 1);
		assertEquals(1, shadowOf(screen.findViewById(R.id.password)).getAnimations().size());
		assertNull(shadowOf(screen).peekNextStartedActivity());
		assertFalse(PreferencesHelper.hasCloudToken(app));

		// The request count is taken before the empty-password attempt; the same count afterward,
		// together with a second animation on the login field, shows the attempt was refused
		// without reaching the cloud.
		int asked = TestSupport.cloud.requests();
		((EditText) screen.findViewById(R.id.password)).setText("");
		screen.findViewById(R.id.signin).performClick();
		// A fixed idle is used instead of waitUntil because the expected outcome is that nothing
		// changes.
		TestSupport.idle(1000);
		assertEquals(2, login.getAnimations().size());
		assertEquals(asked, TestSupport.cloud.requests());
		assertNull(shadowOf(screen).peekNextStartedActivity());
		assertFalse(PreferencesHelper.hasCloudToken(app));
	}

	/** The cloud refuses the password three times (the app's retries): no try keeps its connection. */
	@Test
	public void aRefusedSignInLeavesNoCloudConnectionHeld() {
		final LoginActivity screen = signIn(TestSupport.LOGIN, "wrong");
		TestSupport.waitUntil(() -> shadowOf(screen.findViewById(R.id.login)).getAnimations().size() == 1);
		// The pool's private connections deque is read by reflection while holding the pool's
		// lock.
		ConnectionPool pool = ConnectionPool.getDefault();
		int held = 0;
		synchronized (pool) {
			for (RealConnection connection : ReflectionHelpers.<Deque<RealConnection>>getField(pool, "connections")) {
				// Only connections whose route port is 18080 and that still carry allocations
				// count as held; idle pooled connections are allowed.
				if (connection.getRoute().getSocketAddress().getPort() == 18080 && !connection.allocations.isEmpty()) {
					held++;
				}
			}
		}
		assertEquals(0, held);
	}

	@Test
	public void aRotationWhileSigningInStillOpensDiscovery() {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		((EditText) controller.get().findViewById(R.id.login)).setText(TestSupport.LOGIN);
		((EditText) controller.get().findViewById(R.id.password)).setText(TestSupport.PASSWORD);
		// The cloud stand-in answers under its own lock: holding it keeps the answer back.
		synchronized (TestSupport.cloud) {
			controller.get().findViewById(R.id.signin).performClick();
			TestSupport.idle(100);
			// Recreating inside the lock means the answer can only arrive after the activity is
			// rebuilt, so the sign-in result must reach the new instance.
			controller.recreate();
		}
		// The rebuilt instance, not the first one, must start discovery and store the login.
		final LoginActivity screen = controller.get();
		TestSupport.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);

		assertEquals(DiscoveryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals(TestSupport.LOGIN, PreferencesHelper.getLogin(app));
	}
}
