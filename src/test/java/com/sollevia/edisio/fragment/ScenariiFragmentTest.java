/*
 * Robolectric tests of the SCENARII section and of ScenarioDetailsActivity. setUp starts
 * TestSupport's services, serves the status update service and connects; openScenarii then builds
 * MainActivity and picks the section in the drawer. open and the add test keep the details
 * screen's intent in mDetailsIntent, so returnFrom can hand the finished screen's result back to
 * mMain, which is how the list refreshes. Edits go through toolbar items via clickMenu and through
 * the actions screen via pickAction, and each outcome is checked in the hub's scenes array through
 * hubScene.
 */
package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.provider.AuthType;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.TestSupport;
import com.sollevia.edisio.activity.MainActivity;
import com.sollevia.edisio.activity.ScenarioDetailsActivity;
import com.st.edisio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScenariiFragmentTest {

	/**
	 * Set by openScenarii; list, row and returnFrom all depend on it being set first.
	 */
	private MainActivity mMain;
	/**
	 * Intent of the latest details screen started for a result; it must be set before returnFrom
	 * is called.
	 */
	private Intent mDetailsIntent;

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

	@Test
	public void listsTheHubScenariosAndPlaysOneOnLongPress() {
		openScenarii();
		row("Leaving home");

		// performLongClick returns true only if a listener handled the press; "Good morning" is
		// played as scenario 1.
		assertTrue(row("Good morning").performLongClick());
		TestSupport.waitUntil(() -> TestSupport.hub.playedScenarios().equals(Arrays.asList(1)));
	}

	@Test
	public void detailsPlayAndTurnPlanningOffThenOn() {
		openScenarii();
		Activity details = open("Good morning");
		// An activated enabled button shows the detail has loaded with planning on.
		TestSupport.waitUntil(() -> details.findViewById(R.id.enabled).isActivated());

		details.findViewById(R.id.play).performClick();
		TestSupport.waitUntil(() -> TestSupport.hub.playedScenarios().equals(Arrays.asList(1)));
		details.findViewById(R.id.disabled).performClick();
		// The hub's en field goes to 0 after disabling and back to 1 after enabling.
		TestSupport.waitUntil(() -> hubScene(1).get("en").getAsInt() == 0);
		assertTrue(details.findViewById(R.id.disabled).isActivated());
		details.findViewById(R.id.enabled).performClick();
		TestSupport.waitUntil(() -> hubScene(1).get("en").getAsInt() == 1);
	}

	@Test
	public void editsNameDayTimeAndOneActionThenTheListShowsIt() {
		login();
		openScenarii();
		Activity details = open("Good morning");
		clickMenu(details, R.id.action_edit_scenario);
		// Save becomes enabled only once the editor holds the detail, so waiting for it keeps the
		// edits after the load.
		TestSupport.waitUntil(() -> details.findViewById(R.id.save).isEnabled());

		((EditText) details.findViewById(R.id.scenario_name)).setText("Wake up");
		details.findViewById(R.id.sunday).performClick();
		details.findViewById(R.id.time).performClick();
		TestSupport.idle(100);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The time is set to 6:45 and confirmed; the field then shows the hour without a leading
		// zero.
		picker.updateTime(6, 45);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("6:45", ((TextView) details.findViewById(R.id.time)).getText().toString());

		pickAction(details, "Bedside lamp", Device.Command.ON);
		details.findViewById(R.id.save).performClick();
		TestSupport.waitUntil(details::isFinishing);

		JsonObject scene = hubScene(1);
		assertEquals("Wake_up", scene.get("name").getAsString());
		assertEquals("1111110", scene.get("day").getAsString());
		assertEquals(6, scene.get("hr").getAsInt());
		assertEquals(45, scene.get("mt").getAsInt());
		// Only checks that the chosen action is among those stored: the bedside lamp's id with
		// action 1 for the ON command that was picked.
		assertTrue(scene.get("actions").toString().contains("{\"devid\":\"1A2B3C4E01\",\"action\":1}"));
		// The list shows the new name only after the result is handed back to mMain.
		returnFrom(details);
		TestSupport.waitUntil(() -> TestSupport.screen(mMain).contains("Wake up"));
	}

	@Test
	public void editorTurnedBeforeTheDetailLoadsShowsItOnceLoaded() {
		openScenarii();
		row("Good morning").performClick();
		ActivityController<ScenarioDetailsActivity> details = Robolectric.buildActivity(ScenarioDetailsActivity.class,
				shadowOf(mMain).getNextStartedActivity()).setup();
		TestSupport.waitUntil(() -> details.get().findViewById(R.id.enabled).isActivated());
		// The hub stand-in answers under its own lock: holding it keeps the detail back.
		synchronized (TestSupport.hub) {
			clickMenu(details.get(), R.id.action_edit_scenario);
			// Save stays disabled while the hub withholds the detail.
			assertFalse(details.get().findViewById(R.id.save).isEnabled());
			// The activity is rebuilt while the detail is still pending, and the new instance must
			// still open the editor and fill in the name once the lock is released.
			details.recreate();
			TestSupport.idle(100);
		}
		TestSupport.waitUntil(() -> details.get().findViewById(R.id.save).isEnabled());
		assertEquals("Good morning", ((EditText) details.get().findViewById(R.id.scenario_name)).getText().toString());
	}

	@Test
	public void deleteAsksTheAdminPasswordThenTheScenarioLeavesTheList() {
		openScenarii();
		Activity details = open("Leaving home");
		clickMenu(details, R.id.action_edit_scenario);
		TestSupport.waitUntil(() -> details.findViewById(R.id.delete).isEnabled());
		details.findViewById(R.id.delete).performClick();
		TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.password)).setText("admin");
		password.findViewById(R.id.login).performClick();
		TestSupport.waitUntil(details::isFinishing);

		// hubScene returns null when no scene has the sid, so null means scenario 2 was deleted.
		assertEquals(null, hubScene(2));
		returnFrom(details);
		TestSupport.waitUntil(() -> list().getChildCount() == 1);
		row("Good morning");
	}

	@Test
	public void addedScenarioWithAnActionAndWeatherThresholdsTakesTheFirstFreeId() {
		login();
		// Deleting scene 1 frees the lowest id, so the new scenario must take id 1 rather than the
		// one after 2.
		assertEquals(0, EasylinkProvider.deleteScenario(1).call().error);
		openScenarii();
		clickMenu(mMain, R.id.action_add_scenario);
		// peek leaves the started intent in place, so TestSupport.next can still use it.
		mDetailsIntent = shadowOf(mMain).peekNextStartedActivityForResult().intent;
		Activity add = TestSupport.next(mMain);
		// A new scenario has no edit item to show.
		assertFalse(((Toolbar) add.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(R.id.action_edit_scenario).isVisible());

		((EditText) add.findViewById(R.id.scenario_name)).setText("Evening");
		((Spinner) add.findViewById(R.id.weather)).setSelection(ScenarioDetail.Weather.TEMPERATURE.ordinal());
		TestSupport.idle(100);
		weatherBar(add, 0).setProgress(180); // max 60 on the -120..120 range
		weatherBar(add, 1).setProgress(60); // min -60
		pickAction(add, "Ceiling light", Device.Command.OFF);
		// Progress is read again after pickAction's trip to the actions screen, so the thresholds
		// must survive it; by the comments above, 180 maps to 60 and 60 maps to -60.
		assertEquals(180, weatherBar(add, 0).getProgress());
		assertEquals(60, weatherBar(add, 1).getProgress());
		add.findViewById(R.id.save).performClick();
		TestSupport.waitUntil(add::isFinishing);

		JsonObject scene = hubScene(1);
		assertEquals("Evening", scene.get("name").getAsString());
		assertEquals("[{\"devid\":\"1A2B3C4D01\",\"action\":2}]", scene.get("actions").toString());
		assertEquals(1, scene.get("tp").getAsInt());
		assertTrue(scene.get("dt").getAsString().startsWith("3CC4"));
		returnFrom(add);
		TestSupport.waitUntil(() -> list().getChildCount() == 2);
		row("Evening");
	}

	/** Opens the main screen and picks SCENARII in the drawer, then waits for the list. */
	private void openScenarii() {
		// The drawer is clicked with the section ordinal as both position and id, which assumes
		// the drawer rows follow Section order.
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = (ListView) mMain.findViewById(R.id.navigation_drawer);
		int position = MainActivity.Section.SCENARII.ordinal();
		drawer.performItemClick(drawer.getChildAt(position), position, position);
		// list() is null until the fragment's view exists, hence the null check.
		TestSupport.waitUntil(() -> list() != null && list().getChildCount() > 0);
	}

	private RecyclerView list() {
		return (RecyclerView) mMain.findViewById(R.id.scenarii_list);
	}

	private static void login() {
		Response<Void> r = EasylinkProvider.login(AuthType.ADMIN, "admin").call();
		// The response's toString becomes the failure message.
		assertEquals(r.toString(), 0, r.error);
	}

	private static void clickMenu(Activity activity, int id) {
		// The first idle lets the toolbar menu get built; performIdentifierAction returns true
		// only if an item with that id handled the action.
		TestSupport.idle(100);
		assertTrue(((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu().performIdentifierAction(id, 0));
		TestSupport.idle(100);
	}

	/** Hands the finished details screen's result back to the main screen, as Android does. */
	private void returnFrom(Activity details) {
		// The result code and data come from what the finished activity recorded through its
		// shadow.
		shadowOf(mMain).receiveResult(mDetailsIntent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
	}

	/** Picks one command for one device on the actions screen, saves, and waits for the form again. */
	private static void pickAction(Activity activity, String device, Device.Command command) {
		activity.findViewById(R.id.select_actions).performClick();
		// More than one child means the device rows are laid out, not just a first view.
		TestSupport.waitUntil(() -> activity.findViewById(R.id.devices_list) != null
				&& ((RecyclerView) activity.findViewById(R.id.devices_list)).getChildCount() > 1);
		Spinner spinner = (Spinner) row(activity, R.id.devices_list, R.id.device_name, device).findViewById(R.id.actions_spinner);
		// position compares by identity, which works for enum items such as Device.Command.
		spinner.setSelection(position(spinner, command));
		TestSupport.idle(100);
		activity.findViewById(R.id.save).performClick();
		// The form is back once its name field exists and save is enabled again.
		TestSupport.waitUntil(() -> activity.findViewById(R.id.scenario_name) != null && activity.findViewById(R.id.save).isEnabled());
	}

	/** The seek bar of the given threshold row of the weather condition. */
	private static SeekBar weatherBar(Activity activity, int row) {
		// Threshold rows are children of weather_layout in order: the add test uses row 0 for the
		// maximum and row 1 for the minimum.
		return (SeekBar) ((ViewGroup) activity.findViewById(R.id.weather_layout)).getChildAt(row).findViewById(R.id.seek_bar);
	}

	private static int position(Spinner spinner, Object item) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i) == item) {
				return i;
			}
		}
		throw new AssertionError(item + " not offered");
	}

	/** Taps a row and starts the details screen it asks for. */
	private Activity open(String name) {
		row(name).performClick();
		mDetailsIntent = shadowOf(mMain).peekNextStartedActivityForResult().intent;
		return TestSupport.next(mMain);
	}

	private static JsonObject hubScene(int sid) {
		for (JsonElement scene : TestSupport.hub.state().getAsJsonArray("scenes")) {
			if (scene.getAsJsonObject().get("sid").getAsInt() == sid) {
				return scene.getAsJsonObject();
			}
		}
		return null;
	}

	private View row(String name) {
		return row(mMain, R.id.scenarii_list, R.id.name, name);
	}

	private static View row(Activity activity, int listId, int textId, String name) {
		RecyclerView list = (RecyclerView) activity.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only children currently laid out are searched, and the label must match exactly.
			if (name.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
