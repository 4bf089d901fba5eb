/*
 * Robolectric tests of MainActivity's ROOMS section, a DragSortListView of rooms. Each test opens
 * the section through AddDeviceFragmentTest.openSection, waits for and reads the first three rows
 * with DevicesFragmentTest.rows, and reorders them with DevicesFragmentTest.drag. Results are
 * checked both on screen and in the hub's rooms array, read by index through hubRoomName.
 */
package com.sollevia.edisio.fragment;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.sollevia.edisio.TestSupport;
import com.sollevia.edisio.activity.MainActivity;
import com.sollevia.edisio.activity.StatusActivity;
import com.st.edisio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomsFragmentTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startStandIns();
	}

	@After
	public void tearDown() {
		TestSupport.stopStandIns();
	}

	private static DragSortListView rooms(MainActivity main) {
		return (DragSortListView) main.findViewById(R.id.list);
	}

	private static String hubRoomName(int index) {
		// The index is a position in the hub's rooms array; the tests expect it to match the list
		// position.
		return TestSupport.hub.state().getAsJsonArray("rooms").get(index).getAsJsonObject().get("name").getAsString();
	}

	private static AlertDialog longPress(ListView list, int position) {
		// The long-click listener is called directly rather than through a simulated touch, and
		// the dialog it opens is taken as the latest one shown.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, list.getItemIdAtPosition(position));
		TestSupport.idle(100);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsTheRoomsInOrderAndATapOpensThatRoomsDevices() {
		MainActivity main = AddDeviceFragmentTest.openSection(MainActivity.Section.ROOMS);
		ListView list = rooms(main);
		assertEquals("Living room,Bedroom,Kitchen", DevicesFragmentTest.rows(list, 3));

		// Position 1 is Bedroom, so the room screen must list only Bedroom's devices; the
		// assertion messages carry the whole screen text.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		StatusActivity room = TestSupport.next(main);
		AddDeviceFragmentTest.waitForText(room, "Bedside lamp");
		String screen = TestSupport.screen(room);
		assertEquals(screen, "Bedroom", room.getSupportActionBar().getTitle());
		assertFalse(screen, screen.contains("Ceiling light") || screen.contains("Kitchen dimmer"));
	}

	@Test
	public void renamesARoomOnALongPressAndCancellingChangesNothing() {
		MainActivity main = AddDeviceFragmentTest.openSection(MainActivity.Section.ROOMS);
		ListView list = rooms(main);
		DevicesFragmentTest.rows(list, 3);
		// On cancel, the hub must still call room 2 "Kitchen" after a second of idle.
		longPress(list, 2).cancel();
		TestSupport.idle(1000);
		assertEquals("Kitchen", hubRoomName(2));

		AlertDialog dialog = longPress(list, 2);
		EditText name = (EditText) dialog.findViewById(R.id.room_name);
		assertEquals("Kitchen", name.getText().toString());
		name.setText("Pantry");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The list shows the new name only once the rename has completed, so the test waits for it
		// before reading the hub.
		TestSupport.waitUntil(() -> "Pantry".equals(String.valueOf(list.getItemAtPosition(2))));
		assertEquals("Pantry", hubRoomName(2));
	}

	@Test
	public void reordersRoomsInSortModeAndKeepsTheOrderAfterAReload() {
		MainActivity main = AddDeviceFragmentTest.openSection(MainActivity.Section.ROOMS);
		DevicesFragmentTest.rows(rooms(main), 3);
		// The first action_sort enters sort mode so rows can be dragged; moving row 2 to position
		// 0 puts Kitchen first. The second action_sort leaves sort mode, and the order is then
		// saved to the hub.
		shadowOf(main).clickMenuItem(R.id.action_sort);
		TestSupport.idle(100);
		DevicesFragmentTest.drag(rooms(main), 2, 0);
		assertEquals("Kitchen,Living room,Bedroom", DevicesFragmentTest.rows(rooms(main), 3));
		shadowOf(main).clickMenuItem(R.id.action_sort);
		// Kitchen, at hub index 2, having order 0 shows the new order was saved; opening the
		// section again then reloads the list from the hub.
		TestSupport.waitUntil(() -> TestSupport.hub.state().getAsJsonArray("rooms").get(2).getAsJsonObject().get("order").getAsInt() == 0);

		MainActivity reloaded = AddDeviceFragmentTest.openSection(MainActivity.Section.ROOMS);
		assertEquals("Kitchen,Living room,Bedroom", DevicesFragmentTest.rows(rooms(reloaded), 3));
	}

	@Test
	public void sortTappedBeforeTheRoomsHaveLoadedShowsThemInSortMode() {
		MainActivity main = AddDeviceFragmentTest.openSection(MainActivity.Section.STATUS);
		// Holding the hub's lock delays the rooms reply, so sort mode is switched on while the
		// list is still empty; once the lock is released, the rows must load already in sort mode,
		// which the drag proves.
		synchronized (TestSupport.hub) {
			main.changeSection(MainActivity.Section.ROOMS);
			TestSupport.idle(100);
			shadowOf(main).clickMenuItem(R.id.action_sort);
			TestSupport.idle(100);
		}
		DevicesFragmentTest.rows(rooms(main), 3);
		DevicesFragmentTest.drag(rooms(main), 2, 0);
		assertEquals("Kitchen,Living room,Bedroom", DevicesFragmentTest.rows(rooms(main), 3));
	}
}
