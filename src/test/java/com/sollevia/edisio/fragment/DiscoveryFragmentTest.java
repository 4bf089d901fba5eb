package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.sollevia.chacondio.api.model.Easylink;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.TestSupport;
import com.sollevia.edisio.activity.DiscoveryActivity;
import com.sollevia.edisio.activity.LoginActivity;
import com.sollevia.edisio.activity.MainActivity;
import com.sollevia.edisio.activity.SplashActivity;
import com.sollevia.edisio.cloud.loader.GetDevicesLoader;
import com.sollevia.edisio.cloud.model.RemoteEasylink;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryFragmentTest {

	/**
	 * The connected HomeHub entry is expected to have this as its first server address.
	 */
	private static final String HUB_URL = "http://" + TestSupport.HUB_ADDRESS + ":80/cgi-bin/api.cgi";

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set by open and cleared by leave; tearDown pauses the screen only while this is set.
	 */
	private ActivityController<DiscoveryActivity> discovery;

	@Before
	public void setUp() throws Exception {
		TestSupport.startStandIns();
	}

	@After
	public void tearDown() {
		// Pausing stops local discovery, which holds the discovery port.
		if (discovery != null) {
			discovery.pause();
		}
		TestSupport.stopStandIns();
	}

	/** Opens the discovery screen that the given screen started. */
	private DiscoveryActivity open(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(DiscoveryActivity.class.getName(), intent.getComponent().getClassName());
		// Built with the started intent, so the screen receives its extras.
		discovery = Robolectric.buildActivity(DiscoveryActivity.class, intent).setup();
		return discovery.get();
	}

	/** Signs in on the login screen, which then starts the discovery screen. */
	private static LoginActivity signIn() {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login)).setText(TestSupport.LOGIN);
		((EditText) login.findViewById(R.id.password)).setText(TestSupport.PASSWORD);
		login.findViewById(R.id.signin).performClick();
		// Sign-in calls the cloud asynchronously, so the test waits until the login screen starts
		// its next activity.
		TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		return login;
	}

	/** Waits until the screen lists the account's two hubs. */
	private static ListView hubs(Activity screen) {
		final ListView list = list(screen);
		// Exactly two, the number of hubs on the account.
		TestSupport.waitUntil(() -> list.getCount() == 2);
		return list;
	}

	private static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.easylink_list);
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(list.getItemAtPosition(i).toString())) {
				return i;
			}
		}
		// Throwing instead of returning -1 makes a missing hub fail the test, and inside waitUntil
		// it ends the wait at once.
		throw new AssertionError(name + " not listed");
	}

	/** Waits until the hub found on the local network is merged into the cloud's entry, and chooses it. */
	private static Easylink chooseTheLocalHub(Activity screen) {
		final ListView list = hubs(screen);
		// The entry has a local server address only after the hub found on the local network is
		// merged into it.
		TestSupport.waitUntil(() -> ((Easylink) list.getItemAtPosition(position(list, "HomeHub"))).getLocalServerAddress() != null);
		int i = position(list, "HomeHub");
		list.performItemClick(null, i, i);
		return (Easylink) list.getItemAtPosition(i);
	}

	@Test
	public void listsTheAccountsHubs() {
		DiscoveryActivity screen = open(signIn());
		hubs(screen);
		String shown = TestSupport.screen(screen);
		assertTrue(shown, shown.contains("HomeHub\n"));
		assertTrue(shown, shown.contains("Cottage\n"));
	}

	@Test
	public void signingOutClearsTokenAndLoginAndOpensTheLoginScreen() {
		DiscoveryActivity screen = open(signIn());
		hubs(screen);
		shadowOf(screen).clickMenuItem(R.id.action_logout);
		TestSupport.idle(100);
		// Confirms the sign-out dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(100);

		// Both the token and the saved login must be gone.
		assertFalse(PreferencesHelper.hasCloudToken(app));
		assertNull(PreferencesHelper.getLogin(app));
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aRefusedTokenSendsTheUserBackToTheLoginScreen() {
		// A token that the cloud refuses.
		PreferencesHelper.setCloudToken(app, "unknown");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Past the splash delay, so the discovery screen has been started.
		TestSupport.idle(2000);
		final DiscoveryActivity screen = open(splash);
		TestSupport.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);

		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/** A cloud out of reach gives the screen's loader a response marked as an error, as a refused token does. */
	@Test
	public void anUnreachableCloudGivesTheLoaderAnErrorResponse() {
		TestSupport.cloud.stop();
		TestSupport.cloud = null;
		// The loader runs on the test thread here, and with no cloud answering its response has
		// error set.
		assertTrue(new GetDevicesLoader(app).loadInBackground().error);
	}

	@Test
	public void connectingToTheLocalHubOpensTheMainScreen() {
		final DiscoveryActivity screen = open(signIn());
		Easylink hub = chooseTheLocalHub(screen);
		// The chosen entry is still the cloud's RemoteEasylink, now with a local address as well.
		assertTrue(hub instanceof RemoteEasylink);
		assertEquals(HUB_URL, hub.getServerAddresses()[0]);
		screen.findViewById(R.id.connect).performClick();
		TestSupport.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);

		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// The list still holds both hubs when the main screen opens.
		assertEquals(2, list(screen).getCount());
		// The provider now points at HomeHub.
		assertEquals("HomeHub", EasylinkProvider.getEasylink().getName());
		// The cloud's own address is not reachable here, so this answer comes from the local hub.
		assertEquals(0, EasylinkProvider.getEasylinkInfo().call().error);
	}

	@Test
	public void aHubThatDoesNotAnswerShowsTheToastAndKeepsTheList() {
		DiscoveryActivity screen = open(signIn());
		chooseTheLocalHub(screen);
		// The hub is stopped after it was found, so the connection attempt fails.
		TestSupport.hub.stop();
		// Set to null so that stopStandIns does not stop it a second time.
		TestSupport.hub = null;
		screen.findViewById(R.id.connect).performClick();
		TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);

		assertEquals("Unable to connect to HomeHub", ShadowToast.getTextOfLatestToast());
		assertTrue(list(screen).isShown());
		assertEquals(2, list(screen).getCount());
		// No screen is started when the connection fails.
		assertNull(shadowOf(screen).peekNextStartedActivity());
	}

	@Test
	public void aHubFoundBeforeTheCloudListKeepsItsLocalAddress() {
		LoginActivity login = signIn();
		DiscoveryActivity screen;
		// The cloud stand-in answers under its own lock: holding it keeps the device list back.
		synchronized (TestSupport.cloud) {
			// While the cloud's lock is held, its list cannot arrive, so the screen's list stays
			// empty while local discovery runs.
			screen = open(login);
			// The discovery fragment's mMap is read by reflection; once it is non-empty, the hub
			// was found before the cloud answered.
			Map<?, ?> found = ReflectionHelpers.getField(screen.getSupportFragmentManager().findFragmentByTag("discovery"), "mMap");
			TestSupport.waitUntil(() -> !found.isEmpty());
			assertEquals(0, list(screen).getCount());
		}
		ListView list = hubs(screen);
		// After the cloud list arrives, HomeHub's first server address is still the local API
		// address.
		assertEquals(HUB_URL, ((Easylink) list.getItemAtPosition(position(list, "HomeHub"))).getServerAddresses()[0]);
	}

	/** Leaves the screen (as Back does) before the connection started there has ended. */
	private void leave() {
		// Pauses, stops and destroys in that order, as leaving does; nulling the field keeps
		// tearDown from pausing a destroyed screen.
		discovery.pause().stop().destroy();
		discovery = null;
	}

	@Test
	public void leavingWhileConnectingToAHubThatDoesNotAnswerShowsNothing() {
		DiscoveryActivity screen = open(signIn());
		chooseTheLocalHub(screen);
		TestSupport.hub.stop();
		TestSupport.hub = null;
		screen.findViewById(R.id.connect).performClick();
		leave();
		// Uses wall time because the failing connection ends on a background thread and nothing on
		// screen can be waited on; after it, neither a toast nor a started screen may appear.
		TestSupport.waitWallTime(2000);

		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(screen).peekNextStartedActivity());
	}

	@Test
	public void leavingWhileConnectingToTheLocalHubOpensNoMainScreen() {
		DiscoveryActivity screen = open(signIn());
		chooseTheLocalHub(screen);
		screen.findViewById(R.id.connect).performClick();
		leave();
		// The connection still completes in the background and sets the provider's hub, yet the
		// destroyed screen must start nothing.
		TestSupport.waitUntil(() -> EasylinkProvider.getEasylink() != null);
		// Lets any callback posted after the connection run before the check.
		TestSupport.idle(100);

		assertNull(shadowOf(screen).peekNextStartedActivity());
	}
}
