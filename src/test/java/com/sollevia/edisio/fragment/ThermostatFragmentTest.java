/*
 * Robolectric tests of the single-thermostat screen. setUp starts the test hub, the connection and
 * the status service, opens the heating list through ThermostatsFragmentTest.openHeating, and taps
 * the first thermostat. It keeps the ThermostatActivity started in mScreen once its target shows
 * 21.0°C. Tests change the mode, target and manual duration from the screen or on the hub through
 * EasylinkProvider. They check the hub's thermal JSON with thermal and the screen texts, which
 * follow the hub by polling. The duration picker is a TimePickerDialog held in a DialogFragment
 * and found by its tag.
 */
package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sollevia.chacondio.api.model.ThermostatStatus;
import com.sollevia.chacondio.api.model.ThermostatStatus.Mode;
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
import org.robolectric.util.ReflectionHelpers;

import static com.sollevia.edisio.fragment.ThermostatsFragmentTest.thermal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThermostatFragmentTest {

	/**
	 * The thermostat screen under test; setUp sets it and every helper reads from it.
	 */
	private Activity mScreen;

	@Before
	public void setUp() throws Exception {
		TestSupport.startStandIns();
		TestSupport.connect(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		TestSupport.serveStatusUpdateService();
		MainActivity main = ThermostatsFragmentTest.openHeating(Robolectric.buildActivity(MainActivity.class));
		((RecyclerView) main.findViewById(R.id.thermostats_list)).getChildAt(0).performClick();
		// TestSupport.next gives the activity the row tap started.
		mScreen = TestSupport.next(main);
		assertTrue(mScreen instanceof ThermostatActivity);
		// Ensures the thermostat's status has loaded before any test acts.
		TestSupport.waitUntil(() -> text(R.id.target_temp).equals("21.0°C"));
	}

	@After
	public void tearDown() {
		TestSupport.stopStandIns();
	}

	private String text(int id) {
		return ((TextView) mScreen.findViewById(id)).getText().toString();
	}

	private int checkedMode() {
		// Returns the checked radio button's view id; the tests compare it with Mode ordinals and
		// look the button up by it, so they rely on each mode button's id equalling its mode's
		// ordinal.
		return ((RadioGroup) mScreen.findViewById(R.id.modes)).getCheckedRadioButtonId();
	}

	/** Taps "Change" on the MANUAL timeout row, which opens the duration picker. */
	private TimePickerDialog openDurationPicker() {
		// Waits for the timeout row, which callers first bring up by switching to manual.
		TestSupport.waitUntil(() -> mScreen.findViewById(R.id.timeout_group).getVisibility() == View.VISIBLE);
		mScreen.findViewById(R.id.timeout_action).performClick();
		// Idles so the dialog fragment is added before it is looked up by tag.
		TestSupport.idle(100);
		return (TimePickerDialog) ((DialogFragment) ((ThermostatActivity) mScreen).getSupportFragmentManager()
				.findFragmentByTag(TimePickerDialogFragment.TAG)).getDialog();
	}

	/** Puts the hub's thermostat in MANUAL and waits until the screen shows it; returns the status sent. */
	private ThermostatStatus manualOnTheHub() {
		// Reads thermostat 0 from the hub and changes only its mode, so the returned object keeps
		// the hub's other values for later edits.
		ThermostatStatus status = EasylinkProvider.getThermostatStatus(0).call().data;
		status.setMode(Mode.MANUAL);
		EasylinkProvider.setThermostatStatus(status).call();
		// Returns only after polling has brought the mode to the screen.
		TestSupport.waitUntil(() -> checkedMode() == Mode.MANUAL.ordinal());
		return status;
	}

	@Test
	public void plusRaisesTheTargetInManualAndATwoHourDurationShowsItsRemainingTime() {
		// The plus tap shows 22.0 and checks Manual at once, before the hub has the change.
		mScreen.findViewById(R.id.plus).performClick();
		assertEquals("22.0°C", text(R.id.target_temp));
		assertEquals("Manual", ((RadioButton) mScreen.findViewById(checkedMode())).getText().toString());
		// The hub then stores the raised target with mode 6, the value it receives for Manual
		// here.
		TestSupport.waitUntil(() -> thermal(0).get("mode").getAsInt() == 6 && thermal(0).get("t_target").getAsDouble() == 22.0);

		TimePickerDialog picker = openDurationPicker();
		// Two hours and zero minutes becomes a delay of 2 × 3600 = 7200 seconds on the hub.
		picker.updateTime(2, 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> thermal(0).get("m_delay").getAsInt() == 7200);
		long now = System.currentTimeMillis() / 1000;
		// The hub's timeout is an absolute time in seconds, now plus the delay, checked within 30
		// seconds.
		assertEquals(now + 7200, thermal(0).get("m_timeout").getAsLong(), 30);
		assertEquals(6, thermal(0).get("mode").getAsInt());
		assertEquals("Remaining time", text(R.id.timeout_label));
		// The polled status turns the hub's timeout into the time left.
		TestSupport.waitUntil(() -> text(R.id.timeout_text).startsWith("01:59:"));
	}

	@Test
	public void cancellingTheDurationSendsNothingAndPollingGoesOn() throws Exception {
		ThermostatStatus status = manualOnTheHub();

		// Cancel must keep Manual checked and send no delay, which stays 0 on the hub.
		openDurationPicker().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle(100);
		assertEquals(Mode.MANUAL.ordinal(), checkedMode());
		assertEquals(0, thermal(0).get("m_delay").getAsInt());
		// A new target put on the hub afterwards still reaches the screen, so polling goes on
		// after cancelling.
		status.setTargetTemperature(19f);
		EasylinkProvider.setThermostatStatus(status).call();
		TestSupport.waitUntil(() -> text(R.id.target_temp).equals("19.0°C"));
	}

	/** The open picker pauses the status polling: the reload already queued does not run and overwrite the status. */
	@Test
	public void noPollRunsWhileTheDurationPickerIsOpen() throws Exception {
		ThermostatStatus status = manualOnTheHub();

		// The picker stays open for the rest of the test.
		openDurationPicker();
		status.setTargetTemperature(19f);
		EasylinkProvider.setThermostatStatus(status).call();
		// Loader 0 of the fragment in R.id.content is the polling loader; its mTask field is read
		// by reflection below.
		Loader<?> polling = ((ThermostatActivity) mScreen).getSupportFragmentManager().findFragmentById(R.id.content)
				.getLoaderManager().getLoader(0);
		TestSupport.idle(2500);
		// After 2.5 s of idling, the test waits until no load task is pending, then expects the
		// old 21.0°C though the hub now holds 19.
		TestSupport.waitUntil(() -> ReflectionHelpers.getField(polling, "mTask") == null);
		assertEquals("21.0°C", text(R.id.target_temp));
	}
}
