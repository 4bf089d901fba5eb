/*
 * Unit tests of the Device model. They cover keeping the given type when the model lists none, the
 * toggle command in both shutter groups, and a device loaded from key and value arrays writing a
 * NONE trigger into its map.
 */
package com.sollevia.chacondio.api.model;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The device model: its model and type check, its command groups and the map it is saved with. */
public class DeviceTest {

	@Test
	public void aModelThatListsNoTypesKeepsTheGivenType() {
		// The byte argument is 1. ED_LI_01 lists no types, so EMR_2000 is kept as given.
		Device device = new Device("0A1B2C3D00", (byte) 1, Device.Model.ED_LI_01, Device.Type.EMR_2000);
		assertEquals(Device.Model.ED_LI_01, device.getModel());
		assertEquals(Device.Type.EMR_2000, device.getType());
	}

	@Test
	public void shutterGroupsContainToggle() {
		assertTrue(Device.CommandGroup.SHUTTER.containsCommand(Device.Command.TOGGLE));
		// The 433 shutter group is checked through containsUserCommand, and the other group
		// through containsCommand.
		assertTrue(Device.CommandGroup.SHUTTER_433.containsUserCommand(Device.Command.TOGGLE));
	}

	@Test
	public void aDeviceLoadedWithoutATriggerIsSavedWithNone() {
		// Field descriptors take the form name:type and are matched by position with the values
		// array; no trigger field is given.
		Device device = Device.fromString(new String[] {"id:string", "name:encodedstring"}, new String[] {"0A1B2C3D01", "Hall_lamp"});
		Map<String, Object> map = new HashMap<>();
		device.toMap(map);
		assertEquals(Device.Trigger.Type.NONE.getValue(), map.get("trigger"));
		// toMap writes the name as it was loaded, with the underscore kept.
		assertEquals("Hall_lamp", map.get("name"));
	}
}
