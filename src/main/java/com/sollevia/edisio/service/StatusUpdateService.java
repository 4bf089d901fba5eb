/*
 * Runs as a bound service that polls thermostat and device statuses through EasylinkProvider on
 * one background HandlerThread while clients are bound. Binding the first client posts the first
 * round and sets mUpdateDevices. Unbinding the last client clears the flag and removes queued
 * rounds, and each loop checks the flag between items so a running round stops early. Each
 * successfully read status is cached in a concurrent map that clients can read, and is also sent
 * as a local broadcast; static helpers register receivers for those broadcasts.
 */
package com.sollevia.edisio.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.model.ThermostatStatus;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.ChaconDioApplication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class StatusUpdateService extends Service
{

	// Actions

	private static final String ACTION_DEVICE_UPDATED = "ACTION_DEVICE_UPDATED";

	private static final String ACTION_THERMOSTAT_UPDATED = "ACTION_THERMOSTAT_UPDATED";

	// Extra Keys

	public static final String ARG_DEVICE_ID = "ARG_DEVICE_ID";

	public static final String ARG_DEVICE_STATUS = "ARG_DEVICE_STATUS";

	public static final String ARG_THERMOSTAT_STATUS = "ARG_THERMOSTAT_STATUS";

	/**
	 * Thermostats are keyed by int id while devices use String ids, matching the two cache maps.
	 */
	public static final String ARG_THERMOSTAT_ID = "ARG_THERMOSTAT_ID";

	// Intents

	private static final IntentFilter mDeviceStatusUpdateIntentFilter = new IntentFilter(ACTION_DEVICE_UPDATED);

	private static final IntentFilter mThermostatStatusUpdateIntentFilter = new IntentFilter(ACTION_THERMOSTAT_UPDATED);

	// Handler Messages

	private static final int MSG_UPDATE_DEVICES_STATUS = 1;

	// Times

	private static final int UPDATE_SLEEP_TIME = 1000;

	/**
	 * Pause between the pass that requests device refreshes and the pass that reads their
	 * statuses.
	 */
	private static final int UPDATE_LOOP_SLEEP_TIME = 1000;

	// Fields

	public class LocalBinder extends Binder
	{
		public StatusUpdateService getService()
		{
			return StatusUpdateService.this;
		}
	}

	private Looper mServiceLooper;

	private ServiceHandler mServiceHandler;

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Changed only from the bind callbacks, which run on the main thread; round polling starts on
	 * the 0→1 transition and stops on the 1→0 transition.
	 */
	private int mClientCounter = 0;

	/**
	 * Written on the main thread by start/stop and read on the polling thread between items.
	 */
	private AtomicBoolean mUpdateDevices = new AtomicBoolean(false);

	/**
	 * Concurrent maps because the polling thread writes while bound clients read through the
	 * getters.
	 */
	private Map<String, DeviceStatus> mDevicesStatus = new ConcurrentHashMap<String, DeviceStatus>();

	private Map<Integer, ThermostatStatus> mThermostatsStatus = new ConcurrentHashMap<Integer, ThermostatStatus>();

	private final class ServiceHandler extends Handler
	{

		public ServiceHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case MSG_UPDATE_DEVICES_STATUS:

					// Thermostats are polled first. If the list call fails, thermostats are
					// skipped for this round, but devices are still polled.
					final Response<List<Thermostat>> getThermostatResponse = EasylinkProvider.getThermostats().call();
					if(getThermostatResponse != null && getThermostatResponse.data != null && getThermostatResponse.error == Response.ERROR_SUCCESS)
					{
						final List<Thermostat> thermostats = getThermostatResponse.data;
						for(final Thermostat thermostat : thermostats)
						{
							if(!mUpdateDevices.get())
							{
								// Stop update loop
								break;
							}

							// Only thermostats in use are queried; each success is both cached and
							// broadcast.
							if(thermostat.isUsed())
							{
								// Get thermostat status
								final Response<ThermostatStatus> getThermostatStatusResponse = EasylinkProvider.getThermostatStatus(thermostat.getId()).call();
								if(getThermostatStatusResponse != null && getThermostatStatusResponse.data != null && getThermostatStatusResponse.error == Response.ERROR_SUCCESS)
								{
									mThermostatsStatus.put(thermostat.getId(), getThermostatStatusResponse.data);
									broadcastThermostatStatusUpdate(thermostat.getId(), getThermostatStatusResponse.data);
								}
							}
						}
					}

					final Response<List<Device>> getDevicesResponse = EasylinkProvider.getDevices().call();
					if(getDevicesResponse != null && getDevicesResponse.data != null && getDevicesResponse.error == Response.ERROR_SUCCESS)
					{
						final List<Device> devices = getDevicesResponse.data;

						// Refresh
						for(final Device item : devices)
						{
							if(!mUpdateDevices.get())
							{
								// Stop update loop
								break;
							}

							// Only device types with a status reader factory are refreshed and
							// later read; other devices never get a cached status.
							if(item.getType().getStatusReaderFactory() != null)
							{
								// The refresh result is ignored; statuses are read in the second
								// pass below.
								EasylinkProvider.refreshDeviceStatus(item).call();
							}
						}

						try
						{
							Thread.sleep(UPDATE_LOOP_SLEEP_TIME);
						}
						catch(final InterruptedException e)
						{
							// An interrupted sleep is only logged, and the read pass still runs.
							e.printStackTrace();
						}

						for(final Device device : devices)
						{
							if(!mUpdateDevices.get())
							{
								// Stop update loop
								break;
							}

							if(device.getType().getStatusReaderFactory() != null)
							{
								final Response<DeviceStatus> getDeviceStatusResponse = EasylinkProvider.getDeviceStatus(device).call();
								if(getDeviceStatusResponse != null && getDeviceStatusResponse.data != null && getDeviceStatusResponse.error == Response.ERROR_SUCCESS)
								{
									mDevicesStatus.put(device.getId(), getDeviceStatusResponse.data);
									broadcastDeviceStatusUpdate(device.getId(), getDeviceStatusResponse.data);
								}
							}
						}
					}

					// Re-posts itself, so polling continues every UPDATE_SLEEP_TIME ms after a
					// round ends until stopUpdateDeviceStatus clears the flag; a round that a new
					// first client queued meanwhile goes on alone.
					if(mUpdateDevices.get() && !mServiceHandler.hasMessages(MSG_UPDATE_DEVICES_STATUS))
					{
						// Schedule next loop
						mServiceHandler.sendEmptyMessageDelayed(MSG_UPDATE_DEVICES_STATUS, UPDATE_SLEEP_TIME);
					}

					break;

				default:
					break;
			}
		}
	}

	@Override
	public void onCreate()
	{
		// All rounds run serially on this single thread, so two rounds never overlap.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If we get killed, after returning from here, restart
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Quitting the looper drops queued rounds; a round already inside handleMessage runs until
		// it returns.
		mServiceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The framework calls onBind once per distinct Intent, not once per client, so the counter
		// tracks those bindings.
		incrementClientCounter();
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		decrementClientCounter();
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent)
	{
		super.onRebind(intent);
		incrementClientCounter();
	}

	public static void registerDeviceStatusUpdateReceiver(final BroadcastReceiver receiver)
	{
		LocalBroadcastManager.getInstance(ChaconDioApplication.getApplication()).registerReceiver(receiver, mDeviceStatusUpdateIntentFilter);
	}

	public static void unregisterDeviceStatusUpdateReceiver(final BroadcastReceiver receiver)
	{
		LocalBroadcastManager.getInstance(ChaconDioApplication.getApplication()).unregisterReceiver(receiver);
	}

	private void broadcastDeviceStatusUpdate(final String deviceId, final DeviceStatus deviceStatus)
	{
		Intent intent = new Intent(ACTION_DEVICE_UPDATED);
		intent.putExtra(ARG_DEVICE_ID, deviceId);
		intent.putExtra(ARG_DEVICE_STATUS, deviceStatus);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	public static void registerThermostatStatusUpdateReceiver(final BroadcastReceiver receiver)
	{
		LocalBroadcastManager.getInstance(ChaconDioApplication.getApplication()).registerReceiver(receiver, mThermostatStatusUpdateIntentFilter);
	}

	public static void unregisterThermostatStatusUpdateReceiver(final BroadcastReceiver receiver)
	{
		LocalBroadcastManager.getInstance(ChaconDioApplication.getApplication()).unregisterReceiver(receiver);
	}

	private void broadcastThermostatStatusUpdate(final int thermostatId, final ThermostatStatus thermostatStatus)
	{
		Intent intent = new Intent(ACTION_THERMOSTAT_UPDATED);
		intent.putExtra(ARG_THERMOSTAT_ID, thermostatId);
		intent.putExtra(ARG_THERMOSTAT_STATUS, thermostatStatus);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * Returns null until a status for that id has been read successfully. Entries are never
	 * removed, so after polling stops the last value stays.
	 */
	public DeviceStatus getDeviceStatus(final String deviceId)
	{
		return mDevicesStatus.get(deviceId);
	}

	public ThermostatStatus getThermostatStatus(final int thermostatId)
	{
		return mThermostatsStatus.get(thermostatId);
	}

	private void incrementClientCounter()
	{
		// First client, start updating status
		if(mClientCounter == 0)
		{
			startUpdateDeviceStatus();
		}
		++mClientCounter;
	}

	private void decrementClientCounter()
	{
		// Last client, no more update required
		if(mClientCounter == 1)
		{
			stopUpdateDeviceStatus();
		}
		--mClientCounter;
	}

	private void startUpdateDeviceStatus()
	{
		// A single immediate message starts the first round; later rounds are scheduled by the
		// handler itself.
		mServiceHandler.sendEmptyMessage(MSG_UPDATE_DEVICES_STATUS);
		mUpdateDevices.set(true);
	}

	private void stopUpdateDeviceStatus()
	{
		mUpdateDevices.set(false);
		// Clearing the flag makes a running round stop at its next check and skip rescheduling.
		// Removing messages discards any round already queued.
		mServiceHandler.removeCallbacksAndMessages(null);
	}

}
