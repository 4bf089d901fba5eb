package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.sollevia.edisio.TestSupport;
import com.sollevia.edisio.activity.DeviceActivity;
import com.sollevia.edisio.activity.MainActivity;
import com.st.edisio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class StatusFragmentTest {

	private ActivityController<MainActivity> mMain;

	@Before
	public void setUp() throws Exception {
		TestSupport.startStandIns();
		TestSupport.serveStatusUpdateService();
		TestSupport.connect(Robolectric.buildActivity(FragmentActivity.class).setup().get());
	}

	@After
	public void tearDown() {
		TestSupport.stopStandIns();
	}

	/** Opens the main screen and picks a section in the drawer. */
	private MainActivity open(MainActivity.Section section) {
		mMain = Robolectric.buildActivity(MainActivity.class).setup();
		mMain.get().changeSection(section);
		return mMain.get();
	}

	/** Waits until the screen shows the given lines in a row. */
	static void waitForScreen(Activity activity, String lines) {
		TestSupport.waitUntil(() -> TestSupport.screen(activity).contains(lines));
	}

	static String hubStatus(String deviceId) {
		for (JsonElement d : TestSupport.hub.state().getAsJsonArray("devices")) {
			if (d.getAsJsonObject().get("id").getAsString().equals(deviceId)) {
				return d.getAsJsonObject().get("status").getAsString();
			}
		}
		throw new AssertionError(deviceId);
	}

	/** Taps the row of the named device and opens the device screen it starts (the main screen pauses). */
	private ActivityController<DeviceActivity> tapRow(String name) {
		RecyclerView list = (RecyclerView) mMain.get().findViewById(R.id.status_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.name);
			if (text != null && name.equals(text.getText().toString())) {
				list.getChildAt(i).performClick();
				Intent intent = shadowOf(mMain.get()).getNextStartedActivity();
				mMain.pause();
				ActivityController<DeviceActivity> device = Robolectric.buildActivity(DeviceActivity.class, intent).setup();
				TestSupport.waitUntil(() -> device.get().findViewById(R.id.controls) != null);
				return device;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** Leaves the device screen for the main screen. */
	private void back(ActivityController<DeviceActivity> device) {
		device.pause().stop().destroy();
		mMain.resume();
	}

	@Test
	public void statusListsEveryDeviceUnderItsRoomWithLiveState() {
		MainActivity main = open(MainActivity.Section.STATUS);
		waitForScreen(main, "Kitchen dimmer\n50 %\n");
		assertEquals("Status\nLiving room\nCeiling light\nOff\nLiving shutter\nOpen\nFront door\nClosed\n"
				+ "Living thermometer\n20.50°\nLiving heater\nBedroom\nBedside lamp\nOn\nBedroom shutter\nClosed\n"
				+ "Bedroom thermometer\n18.00°\nBedroom heater\nKitchen\nKitchen dimmer\n50 %\n", TestSupport.screen(main));
	}

	@Test
	public void lightningSwitchesOneLightOnFromItsRowAndAllOffFromTheFooter() {
		MainActivity main = open(MainActivity.Section.LIGHTNING);
		waitForScreen(main, "Ceiling light\nOff\n");
		ActivityController<DeviceActivity> device = tapRow("Ceiling light");
		TestSupport.waitUntil(() -> device.get().findViewById(R.id.switch_control_on) != null);
		device.get().findViewById(R.id.switch_control_on).performClick();
		TestSupport.waitUntil(() -> hubStatus("1A2B3C4D01").startsWith("01"));
		ImageView bulb = (ImageView) device.get().findViewById(R.id.light_image);
		TestSupport.waitUntil(() -> shadowOf(bulb.getDrawable()).getCreatedFromResId() == R.drawable.icon_big_light_on);
		back(device);
		waitForScreen(main, "Ceiling light\nOn\n");

		main.findViewById(R.id.action_all_off).performClick();
		TestSupport.waitUntil(() -> hubStatus("1A2B3C4D01").startsWith("00") && hubStatus("1A2B3C4E01").startsWith("00")
				&& hubStatus("2B3C4D5E01").startsWith("00"));
		waitForScreen(main, "Living room\nCeiling light\nOff\nBedroom\nBedside lamp\nOff\nKitchen\nKitchen dimmer\n0 %\n");
	}
}
