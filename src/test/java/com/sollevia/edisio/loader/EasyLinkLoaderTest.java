package com.sollevia.edisio.loader;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.sollevia.chacondio.api.R;
import com.sollevia.edisio.TestSupport;
import com.sollevia.edisio.activity.AddDeviceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.sollevia.chacondio.api.fragment.UACDialogFragmentTest.FRAME;
import static com.sollevia.chacondio.api.fragment.UACDialogFragmentTest.awaitDialog;
import static com.sollevia.chacondio.api.fragment.UACDialogFragmentTest.login;
import static com.sollevia.edisio.TestSupport.hub;
import static com.sollevia.edisio.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EasyLinkLoaderTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startStandIns();
		TestSupport.connect(Robolectric.buildActivity(FragmentActivity.class).setup().get());
	}

	@After
	public void tearDown() {
		TestSupport.stopStandIns();
	}

	/**
	 * The add-device screen's first ADMIN call is cancelled, so its RF polling starts unauthed: the
	 * not-authed poll must bring the dialog, and polling must go on after the login.
	 */
	@Test
	public void pollingAnAdminCallAsksForThePasswordAndResumesAfterLogin() {
		hub.setRfBuffer(FRAME);
		AddDeviceActivity screen = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		Dialog cancelled = awaitDialog(null);
		cancelled.findViewById(R.id.cancel).performClick();

		Dialog dialog = awaitDialog(cancelled);
		assertEquals(FRAME, hub.state().get("rfbuf").getAsString());
		login(dialog, "admin");
		waitUntil(() -> FRAME.substring(0, 10).equals(((TextView) screen.findViewById(com.st.edisio.R.id.device_id)).getText().toString()));
	}
}
