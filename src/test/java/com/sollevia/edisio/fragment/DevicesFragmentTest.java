package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.sollevia.edisio.TestSupport;
import com.sollevia.edisio.activity.DevicesActivity;
import com.sollevia.edisio.activity.MainActivity;
import com.st.edisio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicesFragmentTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startStandIns();
	}

	@After
	public void tearDown() {
		TestSupport.stopStandIns();
	}

	/** Waits for the list to load and returns the text of its first rows. */
	static String rows(ListView list, int count) {
		// Waits for laid-out child rows, not just adapter items.
		TestSupport.waitUntil(() -> list.getChildCount() >= count);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// Joined by commas with none after the last: "A,B,C".
			sb.append(list.getItemAtPosition(i)).append(i < count - 1 ? "," : "");
		}
		return sb.toString();
	}

	/**
	 * Moves a row as a drag by its handle in sort mode ends: the list hands the move to its drop
	 * listener (the drag gesture itself is the library's).
	 */
	static void drag(DragSortListView list, int from, int to) {
		// A drag only works in sort mode, which shows the handle.
		assertTrue(list.isDragEnabled());
		assertEquals(View.VISIBLE, list.getChildAt(from).findViewById(R.id.drag_handle).getVisibility());
		// Calls the drop listener directly through the library's private field name, so a rename
		// there breaks this helper.
		ReflectionHelpers.<DragSortListView.DropListener>getField(list, "mDropListener").drop(from, to);
		TestSupport.idle(100);
	}

	@Test
	public void reordersDevicesInSortModeAndStatusShowsTheOrder() {
		MainActivity main = AddDeviceFragmentTest.openSection(MainActivity.Section.STATUS);
		shadowOf(main).clickMenuItem(R.id.action_sort);
		DevicesActivity devices = TestSupport.next(main);
		DragSortListView list = (DragSortListView) devices.findViewById(R.id.list);
		assertEquals("Ceiling light,Bedside lamp,Kitchen dimmer", rows(list, 3));

		shadowOf(devices).clickMenuItem(R.id.action_sort);
		TestSupport.idle(100);
		// Moves row 0 to the end, index 3.
		drag(list, 0, 3);
		assertEquals("Bedside lamp,Kitchen dimmer,Living shutter,Ceiling light", rows(list, 4));
		// The first Back saves the order to the hub and leaves sort mode without finishing the
		// screen. Only the second Back finishes it.
		devices.onBackPressed();
		// The moved device gets order 3, and 1A2B3C4E01 gets order 0.
		TestSupport.waitUntil(() -> AddDeviceFragmentTest.hubDevice("1A2B3C4D01").get("order").getAsInt() == 3);
		assertEquals(0, AddDeviceFragmentTest.hubDevice("1A2B3C4E01").get("order").getAsInt());
		assertFalse(devices.isFinishing());
		devices.onBackPressed();
		assertTrue(devices.isFinishing());

		// Even RESULT_CANCELED makes STATUS show the new order.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		AddDeviceFragmentTest.waitForText(main, "Living room\nLiving shutter\nOpen\nCeiling light\nOff\n");
	}

	@Test
	public void sortTappedBeforeTheDevicesHaveLoadedShowsThemInSortMode() {
		MainActivity main = AddDeviceFragmentTest.openSection(MainActivity.Section.STATUS);
		shadowOf(main).clickMenuItem(R.id.action_sort);
		DevicesActivity devices;
		// The hub answers under its own lock: holding it keeps the list back. Sort mode goes on,
		// off (nothing to save yet) and on again.
		synchronized (TestSupport.hub) {
			devices = TestSupport.next(main);
			for (int i = 0; i < 3; i++) {
				shadowOf(devices).clickMenuItem(R.id.action_sort);
			}
			TestSupport.idle(100);
		}
		DragSortListView list = (DragSortListView) devices.findViewById(R.id.list);
		// The rows load only once the hub's lock is released. They must come up in sort mode, or
		// the drag below fails its checks.
		rows(list, 3);
		drag(list, 0, 1);
		// Moving row 0 to 1 swaps the first two rows.
		assertEquals("Bedside lamp,Ceiling light,Kitchen dimmer", rows(list, 3));
	}
}
