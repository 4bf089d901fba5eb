package com.sollevia.chacondio.api.provider;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;

import com.sollevia.chacondio.api.model.DateTime;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.RFBuffer;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Room;
import com.sollevia.chacondio.api.model.Scenario;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.model.ThermostatStatus;
import com.sollevia.edisio.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.sollevia.chacondio.api.fragment.UACDialogFragmentTest.FRAME;
import static com.sollevia.edisio.TestSupport.hub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The provider's requests against the hub stand-in, one test per request family, then the composite callables. */
@RunWith(RobolectricTestRunner.class)
public class EasylinkProviderTest {

	private static final String LIGHT = "1A2B3C4D01";

	@Before
	public void setUp() throws Exception {
		TestSupport.startStandIns();
		TestSupport.connect(Robolectric.buildActivity(FragmentActivity.class).setup().get());
	}

	@After
	public void tearDown() {
		TestSupport.stopStandIns();
	}

	/** The data of a successful response. */
	private static <T> T ok(EasylinkProvider.Callable<T> callable) {
		Response<T> response = callable.call();
		assertEquals(response.message, 0, response.error);
		return response.data;
	}

	private static void loginAdmin() {
		ok(EasylinkProvider.login(AuthType.ADMIN, "admin"));
	}

	private static Device light() {
		for (Device device : ok(EasylinkProvider.getDevices())) {
			if (device.getId().equals(LIGHT)) {
				return device;
			}
		}
		throw new AssertionError("no " + LIGHT);
	}

	private static byte lightOn() {
		return ok(EasylinkProvider.getDeviceStatus(LIGHT)).getStatus()[0];
	}

	@Test
	public void devicesAndCommands() {
		assertEquals(10, ok(EasylinkProvider.getDevices()).size());
		Device light = light();
		assertEquals("Ceiling light", light.getName());
		assertEquals(0, lightOn());

		ok(EasylinkProvider.sendCmd(light, Device.Command.ON));
		assertEquals(1, lightOn());

		assertEquals(5, EasylinkProvider.updateDevice(light).call().error);
		loginAdmin();
		light.setName("Hall light");
		light.setRoomId(2);
		ok(EasylinkProvider.updateDevice(light));
		assertEquals("Hall light", light().getName());
		assertEquals(2, light().getRoomId());
	}

	@Test
	public void rooms() {
		List<Room> rooms = ok(EasylinkProvider.getRooms());
		assertEquals("Living room", rooms.get(0).getName());
		assertEquals(3, rooms.size());

		loginAdmin();
		Room attic = new Room();
		attic.setId(4);
		attic.setName("Attic room");
		ok(EasylinkProvider.addRoom(attic));
		rooms = ok(EasylinkProvider.getRooms());
		assertEquals("Attic room", rooms.get(3).getName());

		Collections.reverse(rooms);
		ok(EasylinkProvider.saveRoomOrders(rooms));
		rooms = ok(EasylinkProvider.getRooms());
		Collections.sort(rooms);
		assertEquals(4, rooms.get(0).getId());
		assertEquals(1, rooms.get(3).getId());
	}

	@Test
	public void scenarios() {
		List<Scenario> scenes = ok(EasylinkProvider.getScenarii());
		assertEquals("Good morning", scenes.get(0).getName());
		assertTrue(scenes.get(0).isPlanningEnabled());
		assertEquals(false, scenes.get(1).isPlanningEnabled());

		ok(EasylinkProvider.setScenarioPlanningEnabled(2, true));
		assertTrue(ok(EasylinkProvider.getScenarii()).get(1).isPlanningEnabled());
		ok(EasylinkProvider.playScenario(2));
		assertEquals(Collections.singletonList(2), hub.playedScenarios());

		ScenarioDetail morning = ok(EasylinkProvider.getScenario(1));
		assertEquals(7, morning.getHour());
		assertEquals(4, morning.getActions().size());
		loginAdmin();
		morning.setHour(8);
		ok(EasylinkProvider.updateScenario(morning));
		ScenarioDetail saved = ok(EasylinkProvider.getScenario(1));
		assertEquals(8, saved.getHour());
		assertEquals(Device.Command.SHUTTER_OPEN, saved.getActionForDevice("3C4D5E6F01").getCommand());

		ok(EasylinkProvider.deleteScenario(2));
		assertEquals(1, ok(EasylinkProvider.getScenarii()).size());
	}

	@Test
	public void thermostatsAndDateTime() {
		List<Thermostat> thermostats = ok(EasylinkProvider.getThermostats());
		assertEquals("Living", thermostats.get(0).getName());
		assertEquals(Collections.singletonList("6F70819201"), thermostats.get(0).getReceivers());

		ThermostatStatus status = ok(EasylinkProvider.getThermostatStatus(0));
		assertEquals(ThermostatStatus.Mode.AUTO, status.getMode());
		assertEquals(21.0f, status.getTargetTemperature(), 0);
		assertEquals(20.5f, status.getSensorTemperature(), 0);
		status.setMode(ThermostatStatus.Mode.COMFORT);
		status.setTargetTemperature(19.5f);
		ok(EasylinkProvider.setThermostatStatus(status));
		status = ok(EasylinkProvider.getThermostatStatus(0));
		assertEquals(ThermostatStatus.Mode.COMFORT, status.getMode());
		assertEquals(19.5f, status.getTargetTemperature(), 0);

		DateTime dateTime = ok(EasylinkProvider.getDateTime());
		assertEquals("+01:00", dateTime.timeZone);
		assertEquals(System.currentTimeMillis() / 1000, dateTime.timestampInSeconds, 60);
	}

	@Test
	public void rfBuffer() {
		hub.setRfBuffer(FRAME);
		assertEquals(5, EasylinkProvider.getRFBuffer().call().error);
		loginAdmin();
		RFBuffer buffer = ok(EasylinkProvider.getRFBuffer());
		assertEquals("7A8B9C0D01", buffer.getDeviceId());
		assertEquals(Device.Model.EMR_2000, buffer.getModel());
		assertEquals(Device.Command.ON, buffer.getCommand());

		ok(EasylinkProvider.clearRFBuffer());
		assertTrue(ok(EasylinkProvider.getRFBuffer()).isEmpty());
	}

	/** Fragment arguments carry callables: a composite one comes back from a Parcel and still runs. */
	@Test
	public void callableSurvivesAParcelAndCombineRunsBothInTurn() {
		Bundle args = new Bundle();
		args.putParcelable("ARG_CALLABLE", EasylinkProvider.CombineCallable.create(
				EasylinkProvider.sendCmd(light(), Device.Command.ON), EasylinkProvider.getDeviceStatus(LIGHT), 0));
		Parcel parcel = Parcel.obtain();
		args.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle read = parcel.readBundle(getClass().getClassLoader());
		parcel.recycle();

		EasylinkProvider.Callable<DeviceStatus> combine = read.getParcelable("ARG_CALLABLE");
		assertEquals(AuthType.USER, combine.getAuthType());
		assertEquals(1, ok(combine).getStatus()[0]);
	}

	@Test
	public void compositesStopAtTheFirstError() {
		Response<List<DeviceStatus>> vector = new EasylinkProvider.VectorCallable<>(EasylinkProvider.getDeviceStatus(LIGHT),
				EasylinkProvider.getDeviceStatus("FFFFFFFF01"), EasylinkProvider.CombineCallable.create(
						EasylinkProvider.sendCmd(light(), Device.Command.ON), EasylinkProvider.getDeviceStatus(LIGHT), 0)).call();
		assertEquals(8, vector.error);
		assertEquals("NOT_FOUND", vector.message);
		assertEquals(0, lightOn());
		assertEquals(new ArrayList<>(), ok(new EasylinkProvider.VectorCallable<Void>()));

		Response<Void> combine = EasylinkProvider.CombineCallable.create(EasylinkProvider.getDeviceStatus("FFFFFFFF01"),
				EasylinkProvider.sendCmd(light(), Device.Command.ON), 0).call();
		assertEquals(8, combine.error);
		assertEquals(0, lightOn());

		Response<Void> cascade = EasylinkProvider.CascadeCallable.create(EasylinkProvider.getDevices(), null, NullExecutor.class).call();
		assertEquals(-1, cascade.error);
		assertNull(cascade.data);
	}

	public static class NullExecutor implements EasylinkProvider.CascadeExecutor<List<Device>, Void> {
		@Override
		public Response<Void> execute(EasylinkProvider.Callable<List<Device>> first, Parcelable params, int connectTimeout) {
			return null;
		}
	}
}
