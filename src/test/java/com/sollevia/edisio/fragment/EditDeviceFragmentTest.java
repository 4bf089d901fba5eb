/*
 * Robolectric tests that drive the device edit screen and then check what the hub stores for the
 * door. Each test starts TestSupport's services in setUp and stops them in tearDown, then opens
 * MainActivity on its STATUS section. The edit screen is reached either through DeviceActivity's
 * edit menu item or built directly from an intent. shown waits until the form is filled, pick and
 * save fill and submit it, and assertHubTrigger reads the door's hub record through
 * AddDeviceFragmentTest.hubDevice and compares it field by field.
 */
package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.TestSupport;
import com.sollevia.edisio.activity.DeviceActivity;
import com.sollevia.edisio.activity.EditDeviceActivity;
import com.sollevia.edisio.activity.MainActivity;
import com.st.edisio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditDeviceFragmentTest {

	/**
	 * Hub ids of the two devices involved: the door is the device being edited, and the ceiling
	 * light is chosen as its trigger device.
	 */
	private static final String DOOR = "4D5E6F7001";
	private static final String CEILING_LIGHT = "1A2B3C4D01";

	private MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		TestSupport.startStandIns();
		// mMain is the status list, where the first and third tests click the "Front door" row.
		mMain = AddDeviceFragmentTest.openSection(MainActivity.Section.STATUS);
	}

	@After
	public void tearDown() {
		TestSupport.stopStandIns();
	}

	private static EditDeviceActivity shown(EditDeviceActivity edit) {
		// A visible trigger layout marks the form as filled in; the extra 200 ms idle lets queued
		// main-looper work settle before tests read or change spinner selections.
		TestSupport.waitUntil(() -> edit.findViewById(R.id.trigger_layout).getVisibility() == View.VISIBLE);
		TestSupport.idle(200);
		return edit;
	}

	private static Spinner spinner(Activity activity, int id) {
		return (Spinner) activity.findViewById(id);
	}

	/** Picks the row whose item reads as the text (a device's name, a command's name). */
	private static void pick(Activity activity, int spinnerId, String text) {
		// Each item is compared through String.valueOf, so device and enum items match on their
		// toString; the first match wins, and the idle after setSelection lets selection callbacks
		// run. If no item matches, an AssertionError fails the test immediately.
		Spinner spinner = spinner(activity, spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
				spinner.setSelection(i);
				TestSupport.idle(200);
				return;
			}
		}
		throw new AssertionError(text + " not offered");
	}

	/**
	 * Names are expected with underscores for spaces, so callers pass "Hall_door" for "Hall door".
	 * aid must hold the ceiling light's id, lact the TOGGLE opcode picked for the low level, and
	 * hact the OFF opcode picked for the high level.
	 */
	private static void assertHubTrigger(String name) {
		JsonObject door = AddDeviceFragmentTest.hubDevice(DOOR);
		assertEquals(name, door.get("name").getAsString());
		assertEquals(Device.Trigger.Type.DEVICE.getValue(), door.get("trigger").getAsInt());
		assertEquals(CEILING_LIGHT, door.get("aid").getAsString());
		assertEquals(Device.Command.TOGGLE.getOpCode(), door.get("lact").getAsInt());
		assertEquals(Device.Command.OFF.getOpCode(), door.get("hact").getAsInt());
	}

	private static void save(EditDeviceActivity edit, String name) {
		((EditText) edit.findViewById(R.id.device_name)).setText(name);
		edit.findViewById(R.id.device_save).performClick();
		// Finishing is the only sign that the save went through, so a save the hub refuses would
		// never satisfy this wait; the refusal test therefore clicks save by hand.
		TestSupport.waitUntil(edit::isFinishing);
	}

	@Test
	public void renamesADeviceAndSetsItsTriggerFromTheDeviceScreen() {
		AddDeviceFragmentTest.waitForText(mMain, "Front door");
		// clickRow returns the intent that the status row starts, and building DeviceActivity from
		// it does what Android would do on that click.
		DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class, StatusFragmentTest.clickRow(mMain, "Front door")).setup().get();
		AddDeviceFragmentTest.waitForText(device, "Closed"); // the door is loaded
		shadowOf(device).clickMenuItem(R.id.action_edit_device);
		EditDeviceActivity edit = shown(TestSupport.next(device));
		assertTrue(TestSupport.screen(edit).contains("No trigger"));

		// Selecting by ordinal relies on the trigger spinner listing Device.Trigger.Type values in
		// declaration order; the idle lets the device and command spinners appear before pick
		// searches them.
		spinner(edit, R.id.trigger).setSelection(Device.Trigger.Type.DEVICE.ordinal());
		TestSupport.idle(200);
		pick(edit, R.id.trigger_connected_device, "Ceiling light");
		pick(edit, R.id.trigger_low_level, "TOGGLE");
		pick(edit, R.id.trigger_high_level, "OFF");
		save(edit, "Hall door");
		assertHubTrigger("Hall_door");

		// The edit screen was started for a result, so RESULT_OK is handed back to DeviceActivity;
		// the new title then shows that it picked up the rename.
		shadowOf(device).receiveResult(shadowOf(device).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		TestSupport.waitUntil(() -> "Hall door".contentEquals(device.getSupportActionBar().getTitle()));
	}

	@Test
	public void showsTheStoredTriggerAndKeepsItWhenOnlyTheNameChanges() {
		Device door = null;
		// The door is read and updated through the API rather than the UI, so its trigger is
		// stored before the form opens. If DOOR is absent, door stays null and the setters throw.
		for (Device d : EasylinkProvider.getDevices().call().data) {
			if (d.getId().equals(DOOR)) {
				door = d;
			}
		}
		door.setTriggerType(Device.Trigger.Type.DEVICE);
		door.setTriggerDeviceId(CEILING_LIGHT);
		door.setTriggerLowCommand(Device.Command.TOGGLE);
		door.setTriggerHighCommand(Device.Command.OFF);
		// An error of 0 means the hub accepted the update.
		assertEquals(0, EasylinkProvider.updateDevice(door).call().error);

		EditDeviceActivity edit = shown(Robolectric.buildActivity(EditDeviceActivity.class,
				EditDeviceActivity.newIntent(RuntimeEnvironment.getApplication(), door)).setup().get());
		// The form must preselect every stored value; the command and type spinners hold enum
		// constants, while the device spinner is compared by its text.
		assertEquals(Device.Trigger.Type.DEVICE, spinner(edit, R.id.trigger).getSelectedItem());
		assertEquals("Ceiling light", String.valueOf(spinner(edit, R.id.trigger_connected_device).getSelectedItem()));
		assertEquals(Device.Command.TOGGLE, spinner(edit, R.id.trigger_low_level).getSelectedItem());
		assertEquals(Device.Command.OFF, spinner(edit, R.id.trigger_high_level).getSelectedItem());
		// Only the name changes here, so assertHubTrigger checks that saving left the stored
		// trigger intact.
		save(edit, "Back door");
		assertHubTrigger("Back_door");
	}

	@Test
	public void aNameTheHubRefusesKeepsTheFormOpen() {
		AddDeviceFragmentTest.waitForText(mMain, "Front door");
		DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class, StatusFragmentTest.clickRow(mMain, "Front door")).setup().get();
		AddDeviceFragmentTest.waitForText(device, "Closed");
		shadowOf(device).clickMenuItem(R.id.action_edit_device);
		EditDeviceActivity edit = shown(TestSupport.next(device));
		((EditText) edit.findViewById(R.id.device_name)).setText("Door, front"); // the hub takes no comma
		edit.findViewById(R.id.device_save).performClick();
		// A refused save gives no finish to wait for, so a fixed two seconds of wall time lets any
		// reply arrive before the checks run.
		TestSupport.waitWallTime(2000);

		assertFalse(edit.isFinishing());
		// The old name is still on the hub, so the refused request changed nothing; the same form
		// then saves an accepted name.
		assertEquals("Front_door", AddDeviceFragmentTest.hubDevice(DOOR).get("name").getAsString());
		save(edit, "Hall door");
		assertEquals("Hall_door", AddDeviceFragmentTest.hubDevice(DOOR).get("name").getAsString());
	}
}
