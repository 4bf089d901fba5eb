/*
 * Robolectric tests of the heating section of MainActivity and of adding a thermostat. Each test
 * opens the section through the navigation drawer with openHeating, which waits until both
 * thermostats' targets show. Tests then set a mode for all thermostats, set a holiday end date in
 * a DatePickerDialog, or add a thermostat in ThermostatActivity. They check the hub's thermals
 * JSON through thermal. Several tests hold the hub's lock so that taps happen while a list is
 * still loading. ThermostatFragmentTest reuses openHeating and thermal.
 */
package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.model.ThermostatStatus.Mode;
import com.sollevia.chacondio.api.provider.AuthType;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.TestSupport;
import com.sollevia.edisio.activity.MainActivity;
import com.sollevia.edisio.activity.ThermostatActivity;
import com.st.edisio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThermostatsFragmentTest {

	/**
	 * Set by open and openAddThermostat; openAddThermostat pauses it and one test resumes it to
	 * reload the list.
	 */
	private ActivityController<MainActivity> mController;
	private MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		TestSupport.startStandIns();
		TestSupport.connect(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		TestSupport.serveStatusUpdateService();
	}

	@After
	public void tearDown() {
		TestSupport.stopStandIns();
	}

	/** Opens HEATING from the drawer and waits for each used thermostat's live status. */
	static MainActivity openHeating(ActivityController<MainActivity> controller) {
		final MainActivity main = controller.setup().get();
		ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
		int heating = MainActivity.Section.HEATING.ordinal();
		// The drawer position is taken from the Section ordinal, so the drawer items must be in
		// Section order; the child at that position is passed as the clicked view.
		drawer.performItemClick(drawer.getChildAt(heating), heating, heating);
		// The two bracketed targets belong to the two thermostats, so both live statuses have
		// arrived.
		TestSupport.waitUntil(() -> TestSupport.screen(main).contains("(17.0°C)") && TestSupport.screen(main).contains("(21.0°C)"));
		return main;
	}

	/**
	 * Returns the hub's thermal object with the given id, or null, so reading a field of an absent
	 * id fails with a NullPointerException.
	 */
	static JsonObject thermal(int id) {
		for (JsonElement e : TestSupport.hub.state().getAsJsonArray("thermals")) {
			if (e.getAsJsonObject().get("id").getAsInt() == id) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private void open() {
		mController = Robolectric.buildActivity(MainActivity.class);
		mMain = openHeating(mController);
	}

	/** Taps the mode button that shows the mode's name. */
	private void checkMode(Mode mode) {
		RadioGroup modes = (RadioGroup) mMain.findViewById(R.id.modes);
		for (int i = 0; i < modes.getChildCount(); i++) {
			// A button matches when its text equals the mode's text for this activity; children
			// that are not RadioButtons are skipped.
			if (modes.getChildAt(i) instanceof RadioButton && mode.getText(mMain).contentEquals(((RadioButton) modes.getChildAt(i)).getText())) {
				modes.getChildAt(i).performClick();
				// Idles so a date dialog opened by the tap is showing before callers look for it.
				TestSupport.idle(100);
				return;
			}
		}
		throw new AssertionError(mode + " has no button with its name");
	}

	private DatePickerDialog datePicker() {
		// Looked up by tag on every call, so it finds whichever dialog is current after a re-pick.
		DialogFragment f = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag(FutureDatePickerDialogFragment.TAG);
		return (DatePickerDialog) f.getDialog();
	}

	private static int imageOf(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsUsedThermostatsWithTemperaturesModeAndState() throws Exception {
		// Logs in as admin before saving a thermostat.
		EasylinkProvider.login(AuthType.ADMIN, "admin").call();
		Thermostat unused = new Thermostat();
		unused.setId(3);
		unused.setName("Garage");
		unused.setType(Thermostat.Type.PILOT);
		// Garage is saved with only an id, name and type, and error 0 is expected; the list check
		// below expects it not to appear.
		assertEquals(0, EasylinkProvider.saveThermostat(unused).call().error);

		open();

		String screen = TestSupport.screen(mMain);
		// Each row gives the name, the measured temperature and the target in brackets.
		assertTrue(screen, screen.contains("Living\n20.5°C\n(21.0°C)\nBedroom\n18.0°C\n(17.0°C)\n"));
		assertFalse(screen.contains("Garage"));
		RecyclerView list = (RecyclerView) mMain.findViewById(R.id.thermostats_list);
		assertEquals(R.drawable.ico_thermal_mode_auto, imageOf(list.getChildAt(0), R.id.mode));
		assertEquals(R.drawable.ico_thermal_state_heating, imageOf(list.getChildAt(0), R.id.state));
		assertEquals(R.drawable.ico_thermal_mode_eco, imageOf(list.getChildAt(1), R.id.mode));
	}

	@Test
	public void setsEcoThenHolidayUntilADateOnAllThermostats() {
		open();

		checkMode(Mode.ECO);
		// The mode goes to every listed thermostat, so thermals 0 and 1 must both change.
		TestSupport.waitUntil(() -> thermal(0).get("mode").getAsInt() == 2 && thermal(1).get("mode").getAsInt() == 2);
		final View living = ((RecyclerView) mMain.findViewById(R.id.thermostats_list)).getChildAt(0);
		TestSupport.waitUntil(() -> imageOf(living, R.id.mode) == R.drawable.ico_thermal_mode_eco);

		checkMode(Mode.HOLIDAY);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.DAY_OF_MONTH, 3);
		// updateDate takes a zero-based month, as Calendar gives it.
		datePicker().updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
		datePicker().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> thermal(0).get("mode").getAsInt() == 5 && thermal(1).get("mode").getAsInt() == 5);
		for (int id = 0; id < 2; id++) {
			// Compared in seconds, within 30 seconds, with the moment three days from now, so the
			// saved end keeps the current time of day on the picked date.
			assertEquals(end.getTimeInMillis() / 1000, thermal(id).get("m_timeout").getAsLong(), 30);
		}
	}

	@Test
	public void holidayDateStartsTomorrowAtMidnightAndCancellingItSendsNothing() {
		TimeZone zone = TimeZone.getDefault();
		// A zone where it is now 15:xx, when the 12-hour field would leave noon as the base.
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// With a UTC hour of 9, the offset is (15 − 9) × 3600000 ms = 6 h, making the local time
		// 15:xx.
		TimeZone.setDefault(new SimpleTimeZone((15 - hour) * 3600000, "Afternoon"));
		try {
			open();
			checkMode(Mode.HOLIDAY);
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);
			// set leaves the current milliseconds in place, which the division by 1000 below
			// drops.
			tomorrow.set(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			// The earliest pickable date is tomorrow at 00:00:00 local time.
			assertEquals(tomorrow.getTimeInMillis() / 1000, datePicker().getDatePicker().getMinDate() / 1000);

			datePicker().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			TestSupport.idle(1000);
			// After cancel no mode is checked, and the hub keeps thermostat 0's mode 4 and zero
			// timeout, the values it started with.
			assertEquals(View.NO_ID, ((RadioGroup) mMain.findViewById(R.id.modes)).getCheckedRadioButtonId());
			assertEquals(4, thermal(0).get("mode").getAsInt());
			assertEquals(0, thermal(0).get("m_timeout").getAsInt());
			// HOLIDAY can be picked again.
			checkMode(Mode.HOLIDAY);
			assertTrue(datePicker().isShowing());
		} finally {
			// Restores the default zone even when an assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void modeAndHolidayPickedBeforeTheListLoadsSendNothing() {
		mController = Robolectric.buildActivity(MainActivity.class);
		// Only the main screen is set up here; the heating section is opened inside the lock.
		mMain = mController.setup().get();
		// The hub stand-in answers under its own lock: holding it keeps the list back.
		synchronized (TestSupport.hub) {
			ListView drawer = (ListView) mMain.findViewById(R.id.navigation_drawer);
			int heating = MainActivity.Section.HEATING.ordinal();
			drawer.performItemClick(drawer.getChildAt(heating), heating, heating);
			TestSupport.idle(100);
			checkMode(Mode.ECO);
			checkMode(Mode.HOLIDAY);
			// The date is confirmed while the list is still held back.
			datePicker().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestSupport.idle(100);
		}
		// Once the lock is released the list loads; the hub's modes stay 4 and 2, so nothing
		// picked before the load was sent.
		TestSupport.waitUntil(() -> TestSupport.screen(mMain).contains("(17.0°C)") && TestSupport.screen(mMain).contains("(21.0°C)"));
		assertEquals(4, thermal(0).get("mode").getAsInt());
		assertEquals(2, thermal(1).get("mode").getAsInt());
	}

	/** Opens the list and taps its Add action; the list then pauses under the add screen. */
	private void openAddThermostat() {
		open();
		Toolbar toolbar = (Toolbar) mMain.findViewById(R.id.my_awesome_toolbar);
		// performIdentifierAction returns true only if the Add item handled the tap.
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_add_thermostat, 0));
		mController.pause();
	}

	@Test
	public void addsAThermostatThatTheListThenShows() throws Exception {
		EasylinkProvider.login(AuthType.ADMIN, "admin").call();
		openAddThermostat();
		final Activity add = TestSupport.next(mMain);
		final Spinner sensor = (Spinner) add.findViewById(R.id.thermal_sensor);
		// Three sensors must be offered before one is chosen; the one at index 2 is what the hub
		// then stores as the sensor.
		TestSupport.waitUntil(() -> sensor.getCount() == 3);
		((EditText) add.findViewById(R.id.thermal_name)).setText("Office");
		sensor.setSelection(2);
		add.findViewById(R.id.select_receivers).performClick();
		TestSupport.idle(100);
		final ListView receivers = (ListView) add.findViewById(R.id.receivers);
		// Two receivers are offered; the first is checked, and ok closes the choice.
		TestSupport.waitUntil(() -> receivers.getCount() == 2);
		receivers.performItemClick(receivers.getChildAt(0), 0, 0);
		add.findViewById(R.id.ok).performClick();
		TestSupport.idle(100);
		add.findViewById(R.id.save_thermal).performClick();
		// Saving finishes the add screen.
		TestSupport.waitUntil(add::isFinishing);

		// The new thermostat is stored under id 2.
		JsonObject saved = thermal(2);
		assertEquals("Office", saved.get("name").getAsString());
		assertEquals("5E6F708201", saved.get("sensor").getAsString());
		assertEquals("6F70819201", saved.getAsJsonArray("receivers").get(0).getAsString());
		// Resuming the list reloads it, so the new thermostat appears with its reading and target.
		mController.resume();
		TestSupport.waitUntil(() -> TestSupport.screen(mMain).contains("Office\n18.0°C\n(20.0°C)\n"));
	}

	@Test
	public void savedBeforeTheSensorListLoadsAddsAThermostatWithoutSensor() throws Exception {
		EasylinkProvider.login(AuthType.ADMIN, "admin").call();
		openAddThermostat();
		final Activity add;
		// The hub stand-in answers under its own lock: holding it keeps the device list back.
		synchronized (TestSupport.hub) {
			// The add screen is taken and saved while the hub holds the device list back, so no
			// sensor has been chosen.
			add = TestSupport.next(mMain);
			((EditText) add.findViewById(R.id.thermal_name)).setText("Porch");
			add.findViewById(R.id.save_thermal).performClick();
			TestSupport.idle(100);
		}
		TestSupport.waitUntil(add::isFinishing);
		assertEquals("Porch", thermal(2).get("name").getAsString());
		assertEquals("0000000000", thermal(2).get("sensor").getAsString());
	}

	@Test
	public void chosenReceiversStayCheckedWhenTheScreenTurnsWhileTheListLoads() {
		openAddThermostat();
		// Built from the recorded intent under a controller so the test can recreate it later.
		ActivityController<ThermostatActivity> add = Robolectric.buildActivity(ThermostatActivity.class,
				shadowOf(mMain).getNextStartedActivity()).setup();
		add.get().findViewById(R.id.select_receivers).performClick();
		TestSupport.idle(100);
		final ListView receivers = (ListView) add.get().findViewById(R.id.receivers);
		TestSupport.waitUntil(() -> receivers.getCount() == 2);
		receivers.performItemClick(receivers.getChildAt(0), 0, 0);
		add.get().findViewById(R.id.ok).performClick();
		TestSupport.idle(100);

		// The hub stand-in answers under its own lock: holding it keeps the device list back.
		synchronized (TestSupport.hub) {
			// The receiver list is opened again, and the screen is recreated while its load is
			// held back.
			add.get().findViewById(R.id.select_receivers).performClick();
			TestSupport.idle(100);
			add.recreate();
			TestSupport.idle(100);
		}
		final ListView turned = (ListView) add.get().findViewById(R.id.receivers);
		TestSupport.waitUntil(() -> turned.getCount() == 2);
		// After the list loads in the new screen, the first receiver is checked and the second is
		// not, so the choice survives recreation.
		assertTrue(turned.isItemChecked(0));
		assertFalse(turned.isItemChecked(1));
	}
}
