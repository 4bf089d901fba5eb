package com.sollevia.chacondio.api.provider;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;

import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.DateTime;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Easylink;
import com.sollevia.chacondio.api.model.EasylinkInfo;
import com.sollevia.chacondio.api.model.RFBuffer;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Room;
import com.sollevia.chacondio.api.model.Scenario;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.model.ThermostatStatus;
import com.sollevia.chacondio.api.parser.AbstractEasylinkParser;
import com.sollevia.chacondio.api.parser.DateTimeParser;
import com.sollevia.chacondio.api.parser.DeviceStatusParser;
import com.sollevia.chacondio.api.parser.DevicesParser;
import com.sollevia.chacondio.api.parser.EasylinkInfoParser;
import com.sollevia.chacondio.api.parser.NoDataParser;
import com.sollevia.chacondio.api.parser.Parser;
import com.sollevia.chacondio.api.parser.RFBufferParser;
import com.sollevia.chacondio.api.parser.RoomsParser;
import com.sollevia.chacondio.api.parser.ScenariiParser;
import com.sollevia.chacondio.api.parser.ScenarioDetailParser;
import com.sollevia.chacondio.api.parser.ThermostatStatusParser;
import com.sollevia.chacondio.api.parser.ThermostatsParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hub API. The factories build Parcelable callables; each posts its method, when called, to the
 * server address chosen by setEasylink.
 */
public class EasylinkProvider {

	/**
	 * Matches the body built by makeUrlEncodedParams in call().
	 */
	private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
	/**
	 * Handed with each probe task, so an address that does not answer is given up before the next
	 * one is tried.
	 */
	private static final int PROBE_TIMEOUT = 3000;
	/**
	 * Used when reading nested Parcelables back, so the app's own classes can be found.
	 */
	private static final ClassLoader LOADER = EasylinkProvider.class.getClassLoader();

	/**
	 * Volatile: written from the probe callback and read by call() on whatever thread runs it.
	 */
	private static volatile Easylink sEasylink;
	private static volatile String sServerAddress;

	private EasylinkProvider() {
		// hide me
	}

	/**
	 * Null until setEasylink has connected.
	 */
	public static Easylink getEasylink() {
		return sEasylink;
	}

	/**
	 * Probes the easylink's addresses in order, skipping nulls, with webappinit, and keeps the first
	 * that answers with error 0. Error 5 brings the password dialog; cancelling it fails the
	 * connection. The callback runs on the main thread.
	 */
	public static void setEasylink(Context context, FragmentManager fm, Easylink easylink, EasylinkConnectionCallback callback) {
		// Cleared first, so getEasylink stays null while probing and after a failed connection.
		sEasylink = null;
		// Every way out of probe calls onStop on this manager exactly once, on success or on
		// failure.
		AsyncTaskManager manager = new AsyncTaskManager(fm);
		manager.onStart(context);
		probe(context, manager, easylink, callback, 0);
	}

	private static void probe(final Context context, final AsyncTaskManager manager, final Easylink easylink,
			final EasylinkConnectionCallback callback, int index) {
		final String[] addresses = easylink.getServerAddresses();
		while (index < addresses.length && addresses[index] == null) {
			index++;
		}
		// Reached when every address is null or tried, when the array is empty, or at once after a
		// cancelled login. sServerAddress keeps the last address tried.
		if (index == addresses.length) {
			manager.onStop(context);
			callback.onFailure(easylink);
			return;
		}
		// The loop index is copied to a final so the callback can read it.
		final int current = index;
		// Set before the probe, so a login from the password dialog goes to the same address.
		sServerAddress = addresses[current];
		manager.newTask(getEasylinkInfo(), new AsyncTaskManager.OnPostExecute<EasylinkInfo>() {
			@Override
			public void onPostExecute(Response<EasylinkInfo> response) {
				if (response.error == Response.ERROR_SUCCESS) {
					sEasylink = easylink;
					manager.onStop(context);
					callback.onSuccess(easylink, addresses[current]);
				} else {
					// After a cancelled login the address is reachable but refused, so stop there.
					probe(context, manager, easylink, callback,
							response.error == Response.ERROR_API_NOT_AUTHED ? addresses.length : current + 1);
				}
			}
		}, PROBE_TIMEOUT);
	}

	public static Callable<EasylinkInfo> getEasylinkInfo() {
		return request(Method.EASYLINK_INFO, EasylinkInfoParser.class);
	}

	public static Callable<Void> login(AuthType authType, String password) {
		// Uses the given level instead of the method's own, so getAuthType reports the level being
		// logged in.
		return new Callable<>(Method.LOGIN, authType, NoDataParser.class, params("level", authType.getLevel(), "password", password));
	}

	public static Callable<List<Device>> getDevices() {
		return request(Method.GET_DEVICES, DevicesParser.class);
	}

	public static Callable<Void> refreshDeviceStatus(String deviceId) {
		return request(Method.REFRESH_DEVICE_STATUS, NoDataParser.class, "devid", deviceId);
	}

	public static Callable<Void> refreshDeviceStatus(Device device) {
		return refreshDeviceStatus(device.getId());
	}

	public static Callable<DeviceStatus> getDeviceStatus(String deviceId) {
		return request(Method.GET_DEVICE_STATUS, DeviceStatusParser.class, "devid", deviceId);
	}

	public static Callable<DeviceStatus> getDeviceStatus(Device device) {
		return getDeviceStatus(device.getId());
	}

	public static Callable<Void> sendCmd(Device device, Device.Command cmd, byte... data) {
		// The command goes as the text form of the RFBuffer built for this device.
		return request(Method.SEND_CMD, NoDataParser.class, "rfbuf", RFBuffer.make(device, cmd, data).toString());
	}

	/**
	 * Adding and updating are the same upsert by id.
	 */
	public static Callable<Void> addDevice(Device device) {
		Map<String, Object> params = new LinkedHashMap<>();
		// toMap fills the map; LinkedHashMap keeps the order in which it adds the fields.
		device.toMap(params);
		return new Callable<>(Method.SAVE_DEVICE, Method.SAVE_DEVICE.getAuthType(), NoDataParser.class, params);
	}

	public static Callable<Void> updateDevice(Device device) {
		return addDevice(device);
	}

	public static Callable<List<Room>> getRooms() {
		return request(Method.GET_ROOMS, RoomsParser.class);
	}

	/**
	 * Adding and updating are the same upsert by rid. Spaces in the name go as underscores.
	 */
	public static Callable<Void> addRoom(Room room) {
		// A null name throws here. Underscores are turned back into spaces by Room.setName when
		// read.
		return request(Method.SAVE_ROOM, NoDataParser.class, "rid", room.getId(), "name", room.getName().replace(' ', '_'),
				"order", room.getOrder());
	}

	public static Callable<Void> updateRoom(Room room) {
		return addRoom(room);
	}

	/**
	 * One request with the rids in list order, comma-separated; the first gets order 0.
	 */
	public static Callable<Void> saveRoomOrders(List<Room> rooms) {
		StringBuilder order = new StringBuilder();
		for (Room room : rooms) {
			// Rooms with ids 4, 2, 7 give "4,2,7"; an empty list sends "".
			order.append(order.length() > 0 ? "," : "").append(room.getId());
		}
		return request(Method.SAVE_ROOM_ORDER, NoDataParser.class, "order", order.toString());
	}

	public static Callable<Void> clearRFBuffer() {
		return request(Method.CLEAR_RFBUFFER, NoDataParser.class);
	}

	public static Callable<RFBuffer> getRFBuffer() {
		return request(Method.GET_RFBUFFER, RFBufferParser.class);
	}

	public static Callable<List<Scenario>> getScenarii() {
		return request(Method.GET_SCENARII, ScenariiParser.class);
	}

	public static Callable<ScenarioDetail> getScenario(int sid) {
		return request(Method.GET_SCENARIO, ScenarioDetailParser.class, "sid", sid);
	}

	/**
	 * Adding and updating are the same upsert by sid.
	 */
	public static Callable<Void> addScenario(ScenarioDetail scenario) {
		Map<String, Object> params = new LinkedHashMap<>();
		scenario.toMap(params);
		return new Callable<>(Method.SAVE_SCENARIO, Method.SAVE_SCENARIO.getAuthType(), NoDataParser.class, params);
	}

	public static Callable<Void> updateScenario(ScenarioDetail scenario) {
		return addScenario(scenario);
	}

	public static Callable<Void> deleteScenario(int sid) {
		return request(Method.DELETE_SCENARIO, NoDataParser.class, "sid", sid);
	}

	public static Callable<Void> playScenario(int sid) {
		return request(Method.PLAY_SCENARIO, NoDataParser.class, "sid", sid);
	}

	public static Callable<Void> setScenarioPlanningEnabled(int sid, boolean enabled) {
		// Sent as "1" or "0", matching ScenariiParser, which reads only 1 as enabled.
		return request(Method.SET_SCENARIO_ENABLED, NoDataParser.class, "sid", sid, "en", enabled ? "1" : "0");
	}

	public static Callable<List<Thermostat>> getThermostats() {
		return request(Method.GET_THERMOSTATS, ThermostatsParser.class);
	}

	public static Callable<ThermostatStatus> getThermostatStatus(int id) {
		return request(Method.GET_THERMOSTAT_STATUS, ThermostatStatusParser.class, "id", id);
	}

	public static Callable<Void> setThermostatStatus(ThermostatStatus status) {
		Map<String, Object> params = new LinkedHashMap<>();
		status.toMap(params);
		return new Callable<>(Method.SET_THERMOSTAT_PARAM, Method.SET_THERMOSTAT_PARAM.getAuthType(), NoDataParser.class, params);
	}

	/**
	 * Adding and updating are the same upsert by id.
	 */
	public static Callable<Void> saveThermostat(Thermostat thermostat) {
		Map<String, Object> params = new LinkedHashMap<>();
		thermostat.toMap(params);
		return new Callable<>(Method.SAVE_THERMOSTAT, Method.SAVE_THERMOSTAT.getAuthType(), NoDataParser.class, params);
	}

	public static Callable<DateTime> getDateTime() {
		return request(Method.GET_DATE_TIME, DateTimeParser.class);
	}

	/**
	 * A request at the method's own auth level, with its parameters as key, value, key, value...
	 */
	private static <T> Callable<T> request(Method method, Class<? extends AbstractEasylinkParser<T>> parser, Object... keyValues) {
		return new Callable<>(method, method.getAuthType(), parser, params(keyValues));
	}

	private static Map<String, Object> params(Object... keyValues) {
		Map<String, Object> params = new LinkedHashMap<>();
		// keyValues must hold an even count with String keys: an odd count throws
		// ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. A
		// repeated key keeps its first position with the later value.
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put((String) keyValues[i], keyValues[i + 1]);
		}
		return params;
	}

	private static <T> Response<T> response(int error, String message, T data) {
		Response<T> response = new Response<>();
		response.error = error;
		response.message = message;
		response.data = data;
		return response;
	}

	/**
	 * One hub request; the composite callables extend it. A call never throws and never returns
	 * null: any failure comes back with error -1 and a message. A connect timeout of 0 or less means
	 * DataProvider's default.
	 */
	public static class Callable<T> implements Parcelable {
		/**
		 * Left null in the composite callables, which override call, getAuthType and writeToParcel
		 * and so never read them.
		 */
		private Method mMethod;
		private AuthType mAuthType;
		/**
		 * Kept as a class name so it can go through a Parcel; a new instance is made for each
		 * call.
		 */
		private String mParserClass;
		private final Map<String, String> mParams = new LinkedHashMap<>();

		private Callable() {
			// for the composite callables
		}

		private Callable(Method method, AuthType authType, Class<?> parserClass, Map<String, Object> params) {
			mMethod = method;
			mAuthType = authType;
			mParserClass = parserClass.getName();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// A null value goes as "null", as makeUrlEncodedParams would send it.
				mParams.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}

		private Callable(Parcel in) {
			// Enums travel by name(), so renaming a constant breaks reading a Parcel written with
			// the old name.
			mMethod = Method.valueOf(in.readString());
			mAuthType = AuthType.valueOf(in.readString());
			mParserClass = in.readString();
			// The count written by writeToParcel, then that many key and value pairs.
			for (int n = in.readInt(); n > 0; n--) {
				mParams.put(in.readString(), in.readString());
			}
		}

		public Response<T> call() {
			return call(0);
		}

		@SuppressWarnings("unchecked")
		public Response<T> call(int connectTimeout) {
			try {
				// The method name goes first, then the parameters in the order they were given.
				Map<String, Object> body = new LinkedHashMap<>();
				body.put("method", mMethod.getValue());
				body.putAll(mParams);
				// A parser class without an accessible no-arg constructor fails here and comes
				// back as error -1.
				Parser<Response<T>> parser = (Parser<Response<T>>) Class.forName(mParserClass).getDeclaredConstructor().newInstance();
				// The address is read when the call runs, not when the callable is built, so it
				// follows the latest setEasylink.
				DataProvider.Response<Response<T>> reply = DataProvider.downloadAndParseWithPost(sServerAddress, CONTENT_TYPE,
						DataProvider.makeUrlEncodedParams(body), null, parser, connectTimeout);
				return reply != null && reply.data != null ? reply.data : EasylinkProvider.<T>response(-1, "No reply", null);
			} catch (Exception e) {
				// Catches reflection and parsing failures alike, so callers only ever check error.
				return response(-1, e.toString(), null);
			}
		}

		/**
		 * The level the method needs; for login, the level being logged in.
		 */
		public AuthType getAuthType() {
			return mAuthType;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Read back in this same order by the Parcel constructor.
			dest.writeString(mMethod.name());
			dest.writeString(mAuthType.name());
			dest.writeString(mParserClass);
			dest.writeInt(mParams.size());
			for (Map.Entry<String, String> entry : mParams.entrySet()) {
				dest.writeString(entry.getKey());
				dest.writeString(entry.getValue());
			}
		}

		public static final Creator<Callable> CREATOR = new Creator<Callable>() {
			public Callable createFromParcel(Parcel source) {
				return new Callable(source);
			}

			public Callable[] newArray(int size) {
				return new Callable[size];
			}
		};
	}

	/**
	 * Runs first, waits delayMs, then runs second and returns its response. A failure of first is
	 * returned at once with its error and message.
	 */
	public static class CombineCallable<A, B> extends Callable<B> {
		private final Callable<A> mFirst;
		private final Callable<B> mSecond;
		private final long mDelay;

		private CombineCallable(Callable<A> first, Callable<B> second, long delayMs) {
			mFirst = first;
			mSecond = second;
			mDelay = delayMs;
		}

		private CombineCallable(Parcel in) {
			// Java evaluates arguments left to right, so this reads first, second, then the delay,
			// in the order writeToParcel wrote them.
			this(in.<Callable<A>>readParcelable(LOADER), in.<Callable<B>>readParcelable(LOADER), in.readLong());
		}

		public static <A, B> CombineCallable<A, B> create(Callable<A> first, Callable<B> second, long delayMs) {
			return new CombineCallable<>(first, second, delayMs);
		}

		@Override
		public Response<B> call(int connectTimeout) {
			Response<A> first = mFirst.call(connectTimeout);
			// The second callable never runs; the error and message are kept and the data is null.
			if (first.error != Response.ERROR_SUCCESS) {
				return response(first.error, first.message, null);
			}
			try {
				// Milliseconds; 0 means no wait.
				Thread.sleep(mDelay);
			} catch (InterruptedException e) {
				// Interrupted during the wait: the second callable never runs.
				return response(-1, e.toString(), null);
			}
			return mSecond.call(connectTimeout);
		}

		@Override
		public AuthType getAuthType() {
			// The level of the first callable only.
			return mFirst.getAuthType();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(mFirst, flags);
			dest.writeParcelable(mSecond, flags);
			dest.writeLong(mDelay);
		}

		/**
		 * Each composite needs its own CREATOR: readParcelable looks it up on the written class,
		 * and the inherited one would rebuild a plain Callable.
		 */
		public static final Creator<CombineCallable> CREATOR = new Creator<CombineCallable>() {
			public CombineCallable createFromParcel(Parcel source) {
				return new CombineCallable(source);
			}

			public CombineCallable[] newArray(int size) {
				return new CombineCallable[size];
			}
		};
	}

	/**
	 * Second step of a CascadeCallable, created through its public no-arg constructor. It may
	 * return null.
	 */
	public interface CascadeExecutor<A, B> {
		Response<B> execute(Callable<A> first, Parcelable params, int connectTimeout);
	}

	/**
	 * Hands first and params to a new executor of the given class; a null result becomes an error
	 * response.
	 */
	public static class CascadeCallable<A, B> extends Callable<B> {
		private final Callable<A> mFirst;
		private final Parcelable mParams;
		private final String mExecutorClass;

		private CascadeCallable(Callable<A> first, Parcelable params, String executorClass) {
			mFirst = first;
			mParams = params;
			mExecutorClass = executorClass;
			// A Bundle read back from a Parcel needs the app's class loader for its own values.
			if (params instanceof Bundle) {
				((Bundle) params).setClassLoader(LOADER);
			}
		}

		private CascadeCallable(Parcel in) {
			// Read in the order writeToParcel wrote: first, params, executor class name.
			this(in.<Callable<A>>readParcelable(LOADER), in.readParcelable(LOADER), in.readString());
		}

		public static <A, B> CascadeCallable<A, B> create(Callable<A> first, Parcelable params,
				Class<? extends CascadeExecutor<A, B>> executorClass) {
			return new CascadeCallable<>(first, params, executorClass.getName());
		}

		@Override
		@SuppressWarnings("unchecked")
		public Response<B> call(int connectTimeout) {
			try {
				// A new executor for each call, so no state is kept between calls; one without an
				// accessible no-arg constructor comes back as error -1.
				CascadeExecutor<A, B> executor = (CascadeExecutor<A, B>) Class.forName(mExecutorClass).getDeclaredConstructor().newInstance();
				Response<B> response = executor.execute(mFirst, mParams, connectTimeout);
				return response != null ? response : EasylinkProvider.<B>response(-1, "No result", null);
			} catch (Exception e) {
				return response(-1, e.toString(), null);
			}
		}

		@Override
		public AuthType getAuthType() {
			return mFirst.getAuthType();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(mFirst, flags);
			dest.writeParcelable(mParams, flags);
			dest.writeString(mExecutorClass);
		}

		public static final Creator<CascadeCallable> CREATOR = new Creator<CascadeCallable>() {
			public CascadeCallable createFromParcel(Parcel source) {
				return new CascadeCallable(source);
			}

			public CascadeCallable[] newArray(int size) {
				return new CascadeCallable[size];
			}
		};
	}

	/**
	 * Runs the callables one after another and collects their data in order. It stops at the first
	 * failure and returns its error and message; an empty vector succeeds with an empty list.
	 */
	public static class VectorCallable<T> extends Callable<List<T>> {
		private final List<Callable<T>> mCallables;

		public VectorCallable(List<Callable<T>> callables) {
			// Copied, so later changes to the caller's list do not change this vector.
			mCallables = new ArrayList<>(callables);
		}

		@SafeVarargs
		public VectorCallable(Callable<T>... callables) {
			this(Arrays.asList(callables));
		}

		@SuppressWarnings("unchecked")
		private VectorCallable(Parcel in) {
			mCallables = new ArrayList<>();
			// readParcelableArray gives Parcelable[], so each element is cast back.
			for (Parcelable callable : in.readParcelableArray(LOADER)) {
				mCallables.add((Callable<T>) callable);
			}
		}

		@Override
		public Response<List<T>> call(int connectTimeout) {
			List<T> data = new ArrayList<>();
			for (Callable<T> callable : mCallables) {
				Response<T> response = callable.call(connectTimeout);
				if (response.error != Response.ERROR_SUCCESS) {
					return response(response.error, response.message, null);
				}
				// A successful response with null data, as from a Void callable, adds a null
				// entry.
				data.add(response.data);
			}
			return response(Response.ERROR_SUCCESS, "OK", data);
		}

		/**
		 * ADMIN if any callable needs it, else the first one's level; null when empty.
		 */
		@Override
		public AuthType getAuthType() {
			AuthType authType = null;
			for (Callable<T> callable : mCallables) {
				// Levels (X, ADMIN, Y) give ADMIN; with no ADMIN the first non-null level is kept.
				// A null level, as from an empty nested vector, is passed over.
				if (authType == null || callable.getAuthType() == AuthType.ADMIN) {
					authType = callable.getAuthType();
				}
			}
			return authType;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Read back as Parcelable[] by the Parcel constructor.
			dest.writeParcelableArray(mCallables.toArray(new Callable[mCallables.size()]), flags);
		}

		public static final Creator<VectorCallable> CREATOR = new Creator<VectorCallable>() {
			public VectorCallable createFromParcel(Parcel source) {
				return new VectorCallable(source);
			}

			public VectorCallable[] newArray(int size) {
				return new VectorCallable[size];
			}
		};
	}

	public interface EasylinkConnectionCallback {
		/**
		 * localServerAddress is the address that answered the probe.
		 */
		void onSuccess(Easylink easylink, String localServerAddress);

		void onFailure(Easylink easylink);
	}
}
