package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.provider.AuthType;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.TestSupport;
import com.sollevia.edisio.activity.AddDeviceActivity;
import com.sollevia.edisio.activity.MainActivity;
import com.st.edisio.R;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // tall enough for STATUS to show every room
public class AddDeviceFragmentTest {

	/** A frame from switch 0A1B2C3D01 (model EMR-2000): id, model, battery, repeats, count, opcode ON. */
	private static final String SWITCH_FRAME = "0A1B2C3D01101E020001";

	@Before
	public void setUp() throws Exception {
		TestSupport.startStandIns();
	}

	@After
	public void tearDown() {
		TestSupport.stopStandIns();
	}

	/**
	 * Connects to the hub stand-in, logs in as admin (adding and saving are ADMIN calls) and opens
	 * a section of the main screen from the drawer.
	 */
	static MainActivity openSection(MainActivity.Section section) {
		TestSupport.connect(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		// Admin login must return error 0 before MainActivity is built.
		assertEquals(0, EasylinkProvider.login(AuthType.ADMIN, "admin").call().error);
		TestSupport.serveStatusUpdateService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, section.ordinal(), section.ordinal());
		// Gives the drawer click time to show the section's fragment.
		TestSupport.idle(100);
		return main;
	}

	/** The hub stand-in's device with this id, or null. */
	static JsonObject hubDevice(String id) {
		// Reads state() on every call, so it sees devices the hub has saved since the last read.
		for (JsonElement e : TestSupport.hub.state().getAsJsonArray("devices")) {
			if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
				return e.getAsJsonObject();
			}
		}
		// Null lets a test assert that a channel was never saved.
		return null;
	}

	static void waitForText(Activity activity, String text) {
		TestSupport.waitUntil(() -> TestSupport.screen(activity).contains(text));
	}

	/** Opens the add screen and waits until it polls the hub for a frame, when a user presses the module's button. */
	private static AddDeviceActivity openAddDevice(MainActivity main) {
		// Counts the reads made so far; once the count grows, the open screen is polling, so a
		// frame set after this point will be picked up.
		int reads = TestSupport.hub.rfBufferReads();
		shadowOf(main).clickMenuItem(R.id.action_add_device);
		AddDeviceActivity add = TestSupport.next(main);
		TestSupport.waitUntil(() -> add.findViewById(R.id.device_room).getVisibility() == View.VISIBLE
				&& TestSupport.hub.rfBufferReads() > reads);
		return add;
	}

	private static void pick(Activity activity, int spinnerId, int position) {
		((Spinner) activity.findViewById(spinnerId)).setSelection(position);
		// Lets the spinner's selection handling run on the looper.
		TestSupport.idle(100);
	}

	private static void save(Activity activity) {
		activity.findViewById(R.id.save_device).performClick();
		// Saving is asynchronous, and the activity finishing marks that it is done.
		TestSupport.waitUntil(activity::isFinishing);
	}

	@Test
	public void addsADeviceFromItsFrameAndStatusListsIt() {
		MainActivity main = openSection(MainActivity.Section.STATUS);
		AddDeviceActivity add = openAddDevice(main);
		TestSupport.hub.setRfBuffer(SWITCH_FRAME);
		waitForText(add, "0A1B2C3D01");
		assertTrue(TestSupport.screen(add).contains("EMR-2000"));

		((EditText) add.findViewById(R.id.device_name)).setText("Desk lamp");
		// Room spinner position 1, which the hub stores as rid 2.
		pick(add, R.id.device_room, 1);
		save(add);

		JsonObject saved = hubDevice("0A1B2C3D01");
		// The space is stored as an underscore, so "Desk lamp" becomes Desk_lamp.
		assertEquals("Desk_lamp", saved.get("name").getAsString());
		assertEquals(2, saved.get("rid").getAsInt());
		assertEquals("EMR-2000", saved.get("type").getAsString());
		// Delivers the result for the add screen that MainActivity started for result, after which
		// STATUS is expected to list the new device.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		waitForText(main, "Desk lamp");
	}

	@Test
	public void savesEachChannelOfAMultiChannelModule() {
		AddDeviceActivity add = openAddDevice(openSection(MainActivity.Section.STATUS));
		TestSupport.hub.setRfBuffer("5A6B7C8D00131E020001"); // a module of model EDR-B4
		waitForText(add, "5A6B7C8D00");
		pick(add, R.id.device_type, 2); // "2 shutters" (EDR-B5): channels 1 and 3, none on 2
		((EditText) add.findViewById(R.id.device_name)).setText("Blind");
		String screen = TestSupport.screen(add);
		// Only channels 1 and 3 get name fields.
		assertTrue(screen, screen.contains("Channel 1: ") && screen.contains("Channel 3: ") && !screen.contains("Channel 2: "));
		save(add);

		// Each channel is saved under its own id ending in the channel number, with the name plus
		// an underscore and that number, e.g. Blind on channel 3 is stored as Blind_3 under
		// 5A6B7C8D03.
		assertEquals("Blind_1", hubDevice("5A6B7C8D01").get("name").getAsString());
		assertEquals("Blind_3", hubDevice("5A6B7C8D03").get("name").getAsString());
		assertEquals("EMV--400", hubDevice("5A6B7C8D03").get("type").getAsString());
		// No device is stored for channel 2.
		assertNull(hubDevice("5A6B7C8D02"));
	}

	@Test
	public void aSecondFrameKeepsTheFormAndResetListensAgain() {
		AddDeviceActivity add = openAddDevice(openSection(MainActivity.Section.STATUS));
		TestSupport.hub.setRfBuffer(SWITCH_FRAME);
		waitForText(add, "0A1B2C3D01");
		((EditText) add.findViewById(R.id.device_name)).setText("Desk lamp");
		// A different frame arriving while the form is filled must not replace the name or the id.
		TestSupport.hub.setRfBuffer("0A1B2C3D01101E020002");
		// Gives the screen 3 s of looper time to poll and see the second frame.
		TestSupport.idle(3000);
		assertEquals("Desk lamp", ((EditText) add.findViewById(R.id.device_name)).getText().toString());
		assertEquals("0A1B2C3D01", ((TextView) add.findViewById(R.id.device_id)).getText().toString());

		add.findViewById(R.id.reset).performClick();
		// Reset empties rfbuf on the hub; the test waits for that before it checks the form.
		TestSupport.waitUntil(() -> TestSupport.hub.state().get("rfbuf").getAsString().isEmpty());
		assertEquals("", ((TextView) add.findViewById(R.id.device_id)).getText().toString());
		// A frame with another id shows that listening has resumed.
		TestSupport.hub.setRfBuffer("2B3C4D5F01151E020001");
		waitForText(add, "2B3C4D5F01");
	}

	@Test
	public void addsARoomFromTheAddScreenAndStatusListsTheDeviceUnderIt() {
		MainActivity main = openSection(MainActivity.Section.STATUS);
		AddDeviceActivity add = openAddDevice(main);
		TestSupport.hub.setRfBuffer(SWITCH_FRAME);
		waitForText(add, "0A1B2C3D01");
		pick(add, R.id.device_room, 3); // "Add a room…" after the hub's three rooms
		// Choosing the "Add a room…" entry opens a dialog that asks for the room's name.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.room_name)).setText("Garage");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Spinner rooms = (Spinner) add.findViewById(R.id.device_room);
		// Five entries: the hub's three rooms, Garage, and the add entry.
		TestSupport.waitUntil(() -> rooms.getCount() == 5);
		// Garage is stored as the hub's fourth room, at index 3.
		assertEquals("Garage", TestSupport.hub.state().getAsJsonArray("rooms").get(3).getAsJsonObject().get("name").getAsString());

		pick(add, R.id.device_room, 3);
		// Position 3 is now Garage, so picking it opens no new dialog and the latest dialog is
		// still the first one.
		assertSame(dialog, ShadowDialog.getLatestDialog());
		((EditText) add.findViewById(R.id.device_name)).setText("Garage light");
		save(add);
		// The new room was given rid 4.
		assertEquals(4, hubDevice("0A1B2C3D01").get("rid").getAsInt());
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// STATUS shows the room's name followed by its device.
		waitForText(main, "Garage\nGarage light\n");
	}

	/** Before a frame, the user picks a model that lists no types, then presses save. */
	@Test
	public void saveBeforeAFrameIsCapturedKeepsTheScreenOpen() {
		AddDeviceActivity add = openAddDevice(openSection(MainActivity.Section.STATUS));
		pick(add, R.id.device_model, Device.Model.ED_LI_01.ordinal());
		assertSame(Device.Type.NULL, ((Spinner) add.findViewById(R.id.device_type)).getSelectedItem());
		add.findViewById(R.id.save_device).performClick();
		TestSupport.idle(100);
		// Saving with no frame and a NULL type must leave the screen open.
		assertFalse(add.isFinishing());
	}
}
