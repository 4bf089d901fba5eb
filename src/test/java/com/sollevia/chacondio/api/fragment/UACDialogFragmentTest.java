/*
 * Robolectric tests of the admin password dialog. setUp starts the test hub helpers and connects
 * through an activity, and tearDown stops them. awaitDialog polls the latest shown dialog until a
 * new one appears, and login types a password and presses login. One test follows the add-device
 * screen through a cancelled prompt, a wrong password and a right one. The other checks that
 * cancelling answers every queued call with the not-authed error.
 */
package com.sollevia.chacondio.api.fragment;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.sollevia.chacondio.api.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Room;
import com.sollevia.chacondio.api.provider.AuthType;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.TestSupport;
import com.sollevia.edisio.activity.AddDeviceActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.sollevia.edisio.TestSupport.hub;
import static com.sollevia.edisio.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UACDialogFragmentTest {

	/**
	 * RF frame placed in the hub's buffer; the first test expects its leading ten characters as
	 * the device id on screen.
	 */
	private static final String FRAME = "7A8B9C0D01" + "1015020001";

	@Before
	public void setUp() throws Exception {
		TestSupport.startStandIns();
		TestSupport.connect(Robolectric.buildActivity(FragmentActivity.class).setup().get());
	}

	@After
	public void tearDown() {
		TestSupport.stopStandIns();
	}

	/** Waits for a shown password dialog other than the given one. */
	private static Dialog awaitDialog(Dialog previous) {
		// Comparing by reference with the previous dialog keeps a dialog that is already showing
		// from counting as the new one. With null, the first shown dialog is accepted.
		waitUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Types the password and presses the dialog's login button. */
	private static void login(Dialog dialog, String password) {
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.findViewById(R.id.login).performClick();
	}

	/**
	 * The add-device screen's first ADMIN call is cancelled, so its RF polling starts unauthed: the
	 * not-authed poll brings the dialog again, a wrong password keeps it, and polling goes on after the login.
	 */
	@Test
	public void pollingAnAdminCallAsksForThePasswordUntilItIsRightAndThenResumes() {
		// The frame is placed in the buffer before the screen starts, so the first poll can find
		// it.
		hub.setRfBuffer(FRAME);
		AddDeviceActivity screen = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		Dialog cancelled = awaitDialog(null);
		cancelled.findViewById(R.id.cancel).performClick();
		// The first prompt is cancelled, yet polling goes on and raises a second prompt, which is
		// a different dialog object.
		Dialog dialog = awaitDialog(cancelled);

		login(dialog, "wrong");
		// The dialog fragment's tag is "UACDialogFragment" followed by the auth type.
		Fragment uac = screen.getSupportFragmentManager().findFragmentByTag("UACDialogFragment" + AuthType.ADMIN);
		// The test waits until the wrong password's check has finished before checking that the
		// dialog is still open.
		waitUntil(() -> !uac.getLoaderManager().hasRunningLoaders());
		assertTrue(dialog.isShowing());
		// The buffer still holds the frame, so nothing read it while the login was failing.
		assertEquals(FRAME, hub.state().get("rfbuf").getAsString());

		login(dialog, "admin");
		// After the right password, polling resumes and the device id field shows the frame's id.
		waitUntil(() -> "7A8B9C0D01".equals(((TextView) screen.findViewById(com.st.edisio.R.id.device_id)).getText().toString()));
	}

	@Test
	public void cancelHandsTheNotAuthedResultToEveryParkedCall() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The manager is given the activity through onStart before any task is queued.
		AsyncTaskManager manager = new AsyncTaskManager(activity.getSupportFragmentManager());
		manager.onStart(activity);
		List<Response<Void>> results = new ArrayList<>();
		Room room = new Room();
		room.setId(10);
		room.setName("Attic");
		// This first call needs admin rights and brings up the password dialog.
		manager.newTask(EasylinkProvider.addRoom(room), results::add);
		Dialog dialog = awaitDialog(null);
		// Asked while the login is pending, this call waits without being sent.
		manager.newTask(EasylinkProvider.updateRoom(room), results::add);

		dialog.findViewById(R.id.cancel).performClick();
		// Both callbacks must run, the parked call's included, before the results are checked.
		waitUntil(() -> results.size() == 2);
		for (Response<Void> result : results) {
			assertEquals(5, result.error);
			assertEquals("API_NOT_AUTHED", result.message);
		}
		// After the cancel, the hub's room list must still hold three entries.
		assertEquals(3, hub.state().getAsJsonArray("rooms").size());
	}
}
