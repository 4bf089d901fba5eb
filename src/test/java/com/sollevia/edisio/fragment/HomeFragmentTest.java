/*
 * Robolectric tests of the HOME dashboard in MainActivity, run on a screen 1500dp tall so that
 * every section is laid out as a RecyclerView child. setUp starts TestSupport's services, connects
 * through a throwaway FragmentActivity and serves the status update service before any
 * MainActivity is built. start builds MainActivity and waits for the expected section headers and
 * device rows. row walks the view tree to find a labelled item, status reads a device's status
 * from the hub's JSON, and menu drives the toolbar submenus by section ordinal.
 */
package com.sollevia.edisio.fragment;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.sollevia.edisio.TestSupport;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The dashboard of MainActivity's HOME section; a tall screen shows all its rows at once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class HomeFragmentTest {

	/**
	 * Kept so a test can pause, stop and destroy the activity and build a new one, checking what
	 * survives the restart.
	 */
	private ActivityController<MainActivity> controller;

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

	@Test
	public void eachRowsActionReachesTheHub() {
		MainActivity main = start(Arrays.asList("Scenarios", "Heating", "Shutters", "Lighting"));

		View on = row(main, "Ceiling light").findViewById(R.id.on);
		on.performClick();
		// Both conditions must hold: the hub's status for the ceiling light changed, and the on
		// button shows as activated.
		TestSupport.waitUntil(() -> status("1A2B3C4D01").startsWith("01") && on.isActivated());

		// A long press on a scenario row plays it; "Leaving home" is played as scenario 2.
		row(main, "Leaving home").performLongClick();
		TestSupport.waitUntil(() -> TestSupport.hub.playedScenarios().contains(2));

		View close = row(main, "Living shutter").findViewById(R.id.close_shutter);
		close.performClick();
		TestSupport.waitUntil(() -> status("3C4D5E6F01").startsWith("0000") && close.isActivated());
	}

	@Test
	public void hiddenSectionsAndTheOrderStayAfterARestart() {
		MainActivity main = start(Arrays.asList("Scenarios", "Heating", "Shutters", "Lighting"));
		// Toggling HEATING in the show-sections submenu hides it, and moving LIGHTNING up places
		// it above Shutters, which gives the three-section order asserted next.
		menu(main, R.id.action_show_sections, MainActivity.Section.HEATING);
		menu(main, R.id.action_move_up, MainActivity.Section.LIGHTNING);
		assertEquals(Arrays.asList("Scenarios", "Lighting", "Shutters"), sections(main));

		// The first activity is fully torn down before start builds a second one, so both the
		// order and the unchecked HEATING item must come from what the first one stored.
		controller.pause().stop().destroy();
		main = start(Arrays.asList("Scenarios", "Lighting", "Shutters"));
		assertFalse(options(main).findItem(R.id.action_show_sections).getSubMenu().findItem(MainActivity.Section.HEATING.ordinal()).isChecked());
	}

	@Test
	public void aSectionShownAgainComesBackAndTheTopSectionStaysOnTop() {
		MainActivity main = start(Arrays.asList("Scenarios", "Heating", "Shutters", "Lighting"));
		menu(main, R.id.action_show_sections, MainActivity.Section.SHUTTERS);
		// SCENARII is already first, so moving it up must leave the order as it was.
		menu(main, R.id.action_move_up, MainActivity.Section.SCENARII);
		assertEquals(Arrays.asList("Scenarios", "Heating", "Lighting"), sections(main));

		// Toggling SHUTTERS again shows it once more; it may not be laid out right after the
		// click, hence the wait for four sections before checking that it is back between Heating
		// and Lighting.
		menu(main, R.id.action_show_sections, MainActivity.Section.SHUTTERS);
		TestSupport.waitUntil(() -> sections(main).size() == 4);
		assertEquals(Arrays.asList("Scenarios", "Heating", "Shutters", "Lighting"), sections(main));
	}

	/** Starts the main screen and waits until the dashboard shows these sections with their rows. */
	private MainActivity start(List<String> sections) {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Waiting for "Kitchen dimmer" as well ensures the device rows have loaded, not just the
		// section headers.
		TestSupport.waitUntil(() -> sections(main).equals(sections) && TestSupport.screen(main).contains("Kitchen dimmer"));
		return main;
	}

	private static Menu options(MainActivity main) {
		return ((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getMenu();
	}

	private static void menu(MainActivity main, int submenu, MainActivity.Section section) {
		// Submenu items use Section.ordinal() as their ids, so performIdentifierAction acts like
		// tapping that section's entry; the 100 ms idle lets the dashboard update.
		options(main).findItem(submenu).getSubMenu().performIdentifierAction(section.ordinal(), 0);
		TestSupport.idle(100);
	}

	/**
	 * Only children currently laid out are counted, which is why the class asks for a tall screen;
	 * every child must have an R.id.name label.
	 */
	private static List<String> sections(MainActivity main) {
		RecyclerView dashboard = (RecyclerView) main.findViewById(R.id.dashboard);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < dashboard.getChildCount(); i++) {
			names.add(((TextView) dashboard.getChildAt(i).findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	/** The dashboard item whose name is this text. */
	private static View row(MainActivity main, String name) {
		// This is a breadth-first walk: groups append their children to views, and the loop bound
		// rereads size on each pass. The first TextView whose text equals name decides the result,
		// and its parent is returned as the row, for example the parent of "Ceiling light" that
		// holds R.id.on.
		List<View> views = new ArrayList<>(Arrays.asList(main.findViewById(R.id.dashboard)));
		for (int i = 0; i < views.size(); i++) {
			View view = views.get(i);
			if (view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
				return (View) view.getParent();
			}
			if (view instanceof ViewGroup) {
				for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {
					views.add(((ViewGroup) view).getChildAt(j));
				}
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static String status(String device) {
		// Linear scan of the hub's devices array; an unknown id raises an AssertionError.
		for (JsonElement d : TestSupport.hub.state().getAsJsonArray("devices")) {
			if (d.getAsJsonObject().get("id").getAsString().equals(device)) {
				return d.getAsJsonObject().get("status").getAsString();
			}
		}
		throw new AssertionError("no device " + device);
	}
}
