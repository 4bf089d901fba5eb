package com.sollevia.chacondio.api.provider;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;

import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.edisio.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The composite callables that the loaders and task managers run, and local discovery, against the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EasylinkProviderTest {

	/**
	 * Id that the hub's device list must contain; light() fails the test when getDevices returns
	 * no device with this id.
	 */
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
		// The message goes first so that a failing call reports the response's own message; an
		// error of 0 counts as success in these tests.
		assertEquals(response.message, 0, response.error);
		return response.data;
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
		// Byte 0 of the status is read as the on/off state, so it is 1 after an ON command and 0
		// when no command has run.
		return ok(EasylinkProvider.getDeviceStatus(LIGHT)).getStatus()[0];
	}

	/** Fragment arguments carry callables: a composite one comes back from a Parcel and still runs. */
	@Test
	public void callableSurvivesAParcelAndCombineRunsBothInTurn() {
		Bundle args = new Bundle();
		// Fragment arguments travel as a Bundle, so the combine and both of its parts must be
		// Parcelable to come back intact.
		args.putParcelable("ARG_CALLABLE", EasylinkProvider.CombineCallable.create(
				EasylinkProvider.sendCmd(light(), Device.Command.ON), EasylinkProvider.getDeviceStatus(LIGHT), 0));
		Parcel parcel = Parcel.obtain();
		args.writeToParcel(parcel, 0);
		// Rewinds the parcel so that readBundle starts at the data that was just written rather
		// than after it.
		parcel.setDataPosition(0);
		// The test's class loader lets the Bundle find the provider's Parcelable classes when it
		// is read back.
		Bundle read = parcel.readBundle(getClass().getClassLoader());
		parcel.recycle();

		EasylinkProvider.Callable<DeviceStatus> combine = read.getParcelable("ARG_CALLABLE");
		assertEquals(AuthType.USER, combine.getAuthType());
		// Running it sends ON and then reads the status, so byte 0 goes from 0 to 1.
		assertEquals(1, ok(combine).getStatus()[0]);
	}

	@Test
	public void compositesStopAtTheFirstError() {
		// The second element asks about an id the hub does not know, so the vector ends there with
		// error 8 and null data, and its third element (which would switch the light on) never
		// runs.
		Response<List<DeviceStatus>> vector = new EasylinkProvider.VectorCallable<>(EasylinkProvider.getDeviceStatus(LIGHT),
				EasylinkProvider.getDeviceStatus("FFFFFFFF01"), EasylinkProvider.CombineCallable.create(
						EasylinkProvider.sendCmd(light(), Device.Command.ON), EasylinkProvider.getDeviceStatus(LIGHT), 0)).call();
		assertEquals(8, vector.error);
		assertNull(vector.data);
		assertEquals(0, lightOn());
		// An empty vector succeeds with an empty list.
		assertEquals(new ArrayList<>(), ok(new EasylinkProvider.VectorCallable<Void>()));

		// The first step fails, so the ON command after it is never sent and the light stays at 0.
		Response<Void> combine = EasylinkProvider.CombineCallable.create(EasylinkProvider.getDeviceStatus("FFFFFFFF01"),
				EasylinkProvider.sendCmd(light(), Device.Command.ON), 0).call();
		assertEquals(8, combine.error);
		assertEquals(0, lightOn());

		// With an executor that returns no response, the cascade ends with error -1 and null data.
		Response<Void> cascade = EasylinkProvider.CascadeCallable.create(EasylinkProvider.getDevices(), null, NullExecutor.class).call();
		assertEquals(-1, cascade.error);
		assertNull(cascade.data);
	}

	/** A discovery stopped right after its start ends its run, so the next one can take the discovery port and find the hub. */
	@Test
	public void aDiscoveryStoppedRightAfterItsStartLetsTheNextOneFindTheHub() {
		EasylinkDiscovery stopped = new EasylinkDiscovery(RuntimeEnvironment.getApplication());
		stopped.startDiscovery();
		stopped.stopDiscovery();
		// The first discovery is already stopped, so this one must be able to take the discovery
		// port and list the hub.
		EasylinkDiscovery next = new EasylinkDiscovery(RuntimeEnvironment.getApplication());
		next.startDiscovery();
		// Passes once at least one device is listed; waitUntil fails the test after 15 s.
		TestSupport.waitUntil(() -> !next.getDiscoveredDevices().isEmpty());
		next.stopDiscovery();
	}

	/**
	 * Executor for the cascade test, which returns no response at all.
	 */
	public static class NullExecutor implements EasylinkProvider.CascadeExecutor<List<Device>, Void> {
		@Override
		public Response<Void> execute(EasylinkProvider.Callable<List<Device>> first, Parcelable params, int connectTimeout) {
			return null;
		}
	}
}
