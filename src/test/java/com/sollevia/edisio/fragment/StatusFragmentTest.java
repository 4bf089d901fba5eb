/*
 * Robolectric tests that drive the device screens of the app against the test hub in TestSupport
 * and the StatusUpdateService. Each test opens MainActivity on a drawer section and waits for rows
 * built from the hub's live device states. It then taps a row to start DeviceActivity, sends
 * commands through its controls, and checks both the hub's stored status and what the screens
 * show. setUp starts the hub, the service and the connection before any screen is built. tearDown
 * destroys the service and stops the hub.
 */
package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.TestSupport;
import com.sollevia.edisio.activity.DeviceActivity;
import com.sollevia.edisio.activity.MainActivity;
import com.sollevia.edisio.service.StatusUpdateService;
import com.st.edisio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.HubStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * clickRow only searches rows the RecyclerView has laid out as children, so the tall 1200 dp
 * screen height set here affects which rows can be found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class StatusFragmentTest {

	/**
	 * Set by open; tapRow pauses it and back resumes it, so a test must call open before either.
	 */
	private ActivityController<MainActivity> mMain;
	/**
	 * Built by TestSupport in setUp; tests read device statuses from it, and tearDown calls
	 * onDestroy on it before the hub stops.
	 */
	private StatusUpdateService mService;

	@Before
	public void setUp() throws Exception {
		TestSupport.startStandIns();
		mService = TestSupport.serveStatusUpdateService();
		// connect is given a bare FragmentActivity built and set up only for this call, separate
		// from the screens the tests open.
		TestSupport.connect(Robolectric.buildActivity(FragmentActivity.class).setup().get());
	}

	@After
	public void tearDown() {
		mService.onDestroy();
		TestSupport.stopStandIns();
	}

	/** Opens the main screen and picks a section in the drawer. */
	private MainActivity open(MainActivity.Section section) {
		// setup() runs create, start and resume, so the activity is live before its section is
		// changed.
		mMain = Robolectric.buildActivity(MainActivity.class).setup();
		mMain.get().changeSection(section);
		// Idles briefly so the change of section can take effect before callers read the screen.
		TestSupport.idle(100);
		return mMain.get();
	}

	/** Waits until the screen shows the given lines in a row. */
	private static void waitForScreen(Activity activity, String lines) {
		try {
			// Polls the screen text until it contains the lines in that order; a timeout surfaces
			// as an AssertionError.
			TestSupport.waitUntil(() -> TestSupport.screen(activity).contains(lines));
		} catch (AssertionError e) {
			// On timeout the whole screen text is compared with the expected lines, so the failure
			// shows both; the test passes here only if the screen is exactly those lines.
			assertEquals(lines, TestSupport.screen(activity));
		}
	}

	/**
	 * Reads a device's status string straight from the hub's state JSON by matching its id in the
	 * devices array; an unknown id fails the test with the id as message.
	 */
	private static String hubStatus(String deviceId) {
		for (JsonElement d : TestSupport.hub.state().getAsJsonArray("devices")) {
			if (d.getAsJsonObject().get("id").getAsString().equals(deviceId)) {
				return d.getAsJsonObject().get("status").getAsString();
			}
		}
		throw new AssertionError(deviceId);
	}

	/** Taps the STATUS row of the named device and returns the intent of the device screen it starts. */
	static Intent clickRow(Activity main, String name) {
		// Only rows that are current children of the list are searched, a row matches only when
		// its R.id.name text equals the name exactly, and the first match is clicked.
		RecyclerView list = (RecyclerView) main.findViewById(R.id.status_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.name);
			if (text != null && name.equals(text.getText().toString())) {
				list.getChildAt(i).performClick();
				// Robolectric records the started activity instead of launching it, so this
				// returns that intent, or null if the click started nothing.
				return shadowOf(main).getNextStartedActivity();
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** Taps the row of the named device and opens the device screen it starts (the main screen pauses). */
	private ActivityController<DeviceActivity> tapRow(String name) {
		Intent intent = clickRow(mMain.get(), name);
		// The main screen is paused as the device screen comes forward; back later resumes it.
		mMain.pause();
		// DeviceActivity is built from the recorded intent because Robolectric does not launch it
		// by itself.
		ActivityController<DeviceActivity> device = Robolectric.buildActivity(DeviceActivity.class, intent).setup();
		// Waiting for R.id.controls lets callers look up the device screen's views right away.
		TestSupport.waitUntil(() -> device.get().findViewById(R.id.controls) != null);
		return device;
	}

	/** Restarts the hub stand-in with one more device in the kitchen, as if it had been paired. */
	private static void addDevice(String id, int model, String type, String name) throws IOException {
		// Starts from the hub's current state so the new device joins the existing devices.
		JsonObject data = TestSupport.hub.state();
		// Copies the first device so every field not set below comes from it; deepCopy leaves that
		// device unchanged.
		JsonObject device = data.getAsJsonArray("devices").get(0).getAsJsonObject().deepCopy();
		device.addProperty("id", id);
		device.addProperty("model", model);
		device.addProperty("type", type);
		device.addProperty("name", name);
		device.addProperty("rid", 3);
		data.getAsJsonArray("devices").add(device);
		// The new state goes to a temp file that is deleted when the JVM exits.
		Path file = Files.createTempFile("hub", ".json");
		file.toFile().deleteOnExit();
		Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
		// The old hub is stopped before a new one starts on the same address and port 80 with that
		// file; TestSupport.hub then refers to the new hub.
		TestSupport.hub.stop();
		TestSupport.hub = HubStandIn.start(TestSupport.HUB_ADDRESS, 80, file);
	}

	private static int drawableOf(Activity activity, int imageId) {
		// Returns the resource id the image's drawable was created from, as Robolectric's shadow
		// records it, so tests can compare it with R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(imageId)).getDrawable()).getCreatedFromResId();
	}

	/** Touches the seek bar at the given share of its track and lets go. */
	private static void touch(SeekBar bar, float share) {
		// x runs from the left padding across the track; for a 200 px bar with 10 px padding on
		// each side and share 0.3, x = 10 + 0.3 × 180 = 64. With width 0, every share lands at the
		// left padding.
		float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		// A down then an up at the same x sets the progress there and releases the bar.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
	}

	/** Leaves the device screen for the main screen. */
	private void back(ActivityController<DeviceActivity> device) {
		// The device screen goes through pause, stop and destroy before the main screen resumes.
		device.pause().stop().destroy();
		mMain.resume();
	}

	@Test
	public void statusListsEveryDeviceUnderItsRoomWithLiveState() {
		MainActivity main = open(MainActivity.Section.STATUS);
		// Waits on the last thermometer row, whose reading needs a live status, before comparing
		// the whole screen; rooms list their devices under them, and heaters show no reading.
		waitForScreen(main, "Bedroom thermometer\n18.00°\n");
		assertEquals("Status\nLiving room\nCeiling light\nOff\nLiving shutter\nOpen\nFront door\nClosed\n"
				+ "Living thermometer\n20.50°\nLiving heater\nBedroom\nBedside lamp\nOn\nBedroom shutter\nClosed\n"
				+ "Bedroom thermometer\n18.00°\nBedroom heater\nKitchen\nKitchen dimmer\n50 %\n", TestSupport.screen(main));
	}

	@Test
	public void aStatusQueuedWhenTheMainScreenClosesUpdatesNoRow() {
		waitForScreen(open(MainActivity.Section.STATUS), "Ceiling light\nOff\n");
		Intent update = new Intent("ACTION_DEVICE_UPDATED");
		update.putExtra(StatusUpdateService.ARG_DEVICE_ID, "1A2B3C4D01");
		update.putExtra(StatusUpdateService.ARG_DEVICE_STATUS, mService.getDeviceStatus("1A2B3C4D01"));
		// The update is queued while the main screen is live; LocalBroadcastManager delivers it
		// later on the main looper.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(update);
		// The screen is destroyed before the looper runs, so the queued update arrives after
		// destruction.
		mMain.pause().stop().destroy();
		// Running the queued work is the check: the test passes as long as nothing throws.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lightningSwitchesOneLightFromItsScreenAndAllOffFromTheFooter() {
		MainActivity main = open(MainActivity.Section.LIGHTNING);
		waitForScreen(main, "Ceiling light\nOff\n");
		ActivityController<DeviceActivity> device = tapRow("Ceiling light");
		TestSupport.waitUntil(() -> device.get().findViewById(R.id.switch_control_on) != null);
		device.get().findViewById(R.id.switch_control_on).performClick();
		// The on command must reach the hub before the big light icon is expected to change.
		TestSupport.waitUntil(() -> hubStatus("1A2B3C4D01").startsWith("01"));
		TestSupport.waitUntil(() -> drawableOf(device.get(), R.id.light_image) == R.drawable.icon_big_light_on);
		device.get().findViewById(R.id.switch_control_off).performClick();
		TestSupport.waitUntil(() -> hubStatus("1A2B3C4D01").startsWith("00")
				&& drawableOf(device.get(), R.id.light_image) == R.drawable.icon_big_light_off);
		// Tapping the light image also switches the light on, as the hub status then shows.
		device.get().findViewById(R.id.light_image).performClick();
		TestSupport.waitUntil(() -> hubStatus("1A2B3C4D01").startsWith("01"));
		back(device);
		// After back, the row shows the state the device screen left.
		waitForScreen(main, "Ceiling light\nOn\n");

		// All-off reaches every light in the section: both lights and the dimmer, which then shows
		// 0 %.
		main.findViewById(R.id.action_all_off).performClick();
		TestSupport.waitUntil(() -> hubStatus("1A2B3C4D01").startsWith("00") && hubStatus("1A2B3C4E01").startsWith("00")
				&& hubStatus("2B3C4D5E01").startsWith("00"));
		waitForScreen(main, "Living room\nCeiling light\nOff\nBedroom\nBedside lamp\nOff\nKitchen\nKitchen dimmer\n0 %\n");
	}

	@Test
	public void shuttersCloseAndStopOneFromItsScreenAndOpenAllFromTheFooter() {
		MainActivity main = open(MainActivity.Section.SHUTTERS);
		waitForScreen(main, "Living shutter\nOpen\n");
		ActivityController<DeviceActivity> device = tapRow("Living shutter");
		TestSupport.waitUntil(() -> device.get().findViewById(R.id.close_shutter) != null);
		// Closing sets the hub status to all zeros and the position icon to closed.
		device.get().findViewById(R.id.close_shutter).performClick();
		TestSupport.waitUntil(() -> hubStatus("3C4D5E6F01").equals("0000000000000000"));
		TestSupport.waitUntil(() -> drawableOf(device.get(), R.id.shutter_position) == R.drawable.ico_shutter_position_close);
		// The stand-in reports the motor running forward after ON.
		Device shutter = new Device("3C4D5E6F01", (byte) 1, Device.Model.EMV_400, Device.Type.EMV_400);
		EasylinkProvider.sendCmd(shutter, Device.Command.ON).call();
		// The open button is activated from the status the hub reports after ON, not from a tap.
		View open = device.get().findViewById(R.id.open_shutter);
		TestSupport.waitUntil(() -> open.isActivated());
		// Stop clears the activated state again.
		device.get().findViewById(R.id.stop_shutter).performClick();
		TestSupport.waitUntil(() -> !open.isActivated());
		back(device);
		waitForScreen(main, "Living shutter\nOpen\n");

		// Open-all sends to both listed shutters, and both hub statuses must begin with the same
		// prefix before the rows say Open.
		main.findViewById(R.id.action_all_open).performClick();
		TestSupport.waitUntil(() -> hubStatus("3C4D5E6F01").startsWith("0064") && hubStatus("3C4D5E7001").startsWith("0064"));
		waitForScreen(main, "Living room\nLiving shutter\nOpen\nBedroom\nBedroom shutter\nOpen\n");
	}

	@Test
	public void dimmerScreenSendsTheLevelAndZeroSwitchesOff() {
		open(MainActivity.Section.STATUS);
		waitForScreen(mMain.get(), "Kitchen dimmer\n50 %\n");
		ActivityController<DeviceActivity> device = tapRow("Kitchen dimmer");
		TestSupport.waitUntil(() -> device.get().findViewById(R.id.dimmer_control) != null);
		SeekBar bar = (SeekBar) device.get().findViewById(R.id.dimmer_control);
		// The bar must show the hub's 50 and have a width before touching, because touch places
		// the point from the width.
		TestSupport.waitUntil(() -> bar.getProgress() == 50 && bar.getWidth() > 0);
		touch(bar, 0.3f);
		// A touch at 0.3 of the track must land strictly between 0 and 50, which also shows the
		// level moved down from 50.
		assertTrue(bar.getProgress() > 0 && bar.getProgress() < 50);
		// The expected hub status is 01 followed by the progress as two upper-case hex digits;
		// progress 29 gives 011D.
		String level = String.format("01%02X", bar.getProgress());
		TestSupport.waitUntil(() -> hubStatus("2B3C4D5E01").startsWith(level));
		// Touching at the far left gives 0, after which the hub status starts with 00 and the icon
		// shows the light off.
		touch(bar, 0);
		TestSupport.waitUntil(() -> hubStatus("2B3C4D5E01").startsWith("00"));
		TestSupport.waitUntil(() -> drawableOf(device.get(), R.id.light_image) == R.drawable.icon_big_light_off);
		back(device);
		waitForScreen(mMain.get(), "Kitchen dimmer\n0 %\n");
	}

	@Test
	public void toggleScreenHasNoStatusPanelAndTogglesTheDevice() throws IOException {
		// The hub is restarted with the extra device before the main screen opens, so the first
		// load already lists it.
		addDevice("7A8B9C0D01", 16, "EMR2000A", "Fan");
		open(MainActivity.Section.STATUS);
		waitForScreen(mMain.get(), "Kitchen\nFan\nOff\nKitchen dimmer\n");
		ActivityController<DeviceActivity> device = tapRow("Fan");
		TestSupport.waitUntil(() -> device.get().findViewById(R.id.toggle_control) != null);
		// The toggle device's screen hides its status view entirely.
		assertEquals(View.GONE, device.get().findViewById(R.id.status).getVisibility());
		device.get().findViewById(R.id.toggle_control).performClick();
		TestSupport.waitUntil(() -> hubStatus("7A8B9C0D01").startsWith("01"));
		back(device);
		waitForScreen(mMain.get(), "Fan\nOn\n");
	}

	@Test
	public void doorAndTemperatureRowsOpenScreensWithTheirReading() {
		waitForScreen(open(MainActivity.Section.STATUS), "Bedroom thermometer\n18.00°\n");
		ActivityController<DeviceActivity> door = tapRow("Front door");
		// The door screen shows its reading and hides the controls panel.
		waitForScreen(door.get(), "Front door\nEdit\nClosed\n");
		assertEquals(View.GONE, door.get().findViewById(R.id.controls).getVisibility());
		back(door);
		waitForScreen(tapRow("Bedroom thermometer").get(), "Bedroom thermometer\nEdit\n18.00°\n");
	}

	@Test
	public void rgbDimmerIsListedWithoutStatusAndItsScreenKeepsTheBulb() throws IOException {
		addDevice("8B9C0D1E01", 5, "RGB-DIMM", "Strip");
		MainActivity main = open(MainActivity.Section.LIGHTNING);
		// Waits until the service holds a status for the strip, so the row below is built after
		// live data exists; the row still shows no status text.
		TestSupport.waitUntil(() -> mService.getDeviceStatus("8B9C0D1E01") != null);
		waitForScreen(main, "Kitchen\nStrip\nKitchen dimmer\n50 %\nAll on\nAll off\n");
		// Built straight from newIntent rather than from a row tap.
		Activity strip = Robolectric.buildActivity(DeviceActivity.class,
				DeviceActivity.newIntent(main, "8B9C0D1E01", "Strip")).setup().get();
		// Real-time waiting gives background loads time to finish; afterward the controls stay
		// hidden and the bulb icon stays off.
		TestSupport.waitWallTime(4000);
		assertEquals(View.GONE, strip.findViewById(R.id.controls).getVisibility());
		assertEquals(R.drawable.icon_big_light_off, drawableOf(strip, R.id.light_image));
	}

	@Test
	public void aDeviceTheHubNoLongerHasLeavesItsScreenEmptyAndOffersNoEdit() {
		// The id is not among the hub's devices.
		DeviceActivity gone = Robolectric.buildActivity(DeviceActivity.class,
				DeviceActivity.newIntent(RuntimeEnvironment.getApplication(), "0F1E2D3C01", "Old lamp")).setup().get();
		TestSupport.waitWallTime(2000);
		// The title comes from the name passed in the intent.
		assertEquals("Old lamp", gone.getSupportActionBar().getTitle());
		shadowOf(gone).clickMenuItem(R.id.action_edit_device);
		// The edit item starts no activity for a device the hub does not have.
		assertNull(shadowOf(gone).getNextStartedActivity());
	}
}
