/*
 * Shows the lighting section of the dashboard as one row per device that has the LIGHT feature,
 * with on/off buttons and a light icon. loadData fetches every device, filters the lights and
 * passes them to setLights, which removes the section when the list is empty and otherwise
 * refreshes it. Rows begin in an unknown state and are updated by device-status broadcasts through
 * a per-row receiver that is registered on attach and unregistered on detach. Pressing on or off
 * sends the command and makes that row ignore broadcasts for one second.
 */
package com.sollevia.edisio.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.activity.AsyncTaskManagerActivity;
import com.sollevia.edisio.activity.DeviceActivity;
import com.sollevia.edisio.activity.MainActivity;
import com.sollevia.edisio.loader.EasyLinkLoaderCallback;
import com.sollevia.edisio.service.StatusUpdateService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LightningDashboardAdapter extends MainActivity.SectionDashboardAdapter {
	private Activity mActivity;
	private List<Device> mLights;

	public LightningDashboardAdapter(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void loadData(LoaderManager loaderManager, FragmentManager fragmentManager) {
		EasyLinkLoaderCallback<List<Device>> devicesLoaderCallback = new EasyLinkLoaderCallback<List<Device>>(mActivity, fragmentManager) {
			@Override
			public void onLoadFinished(Loader<Response<List<Device>>> responseLoader, Response<List<Device>> response) {
				super.onLoadFinished(responseLoader, response);

				// The filtered lights are copied into a new ArrayList; an error code or missing
				// data becomes null, which removes the section.
				if (response.data != null && response.error == 0)
					setLights(new ArrayList<>(Device.filter(response.data, Device.Feature.LIGHT)));
				else
					setLights(null);
			}
		};

		Bundle args = new Bundle();
		args.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
		// The loader id is the LIGHTNING ordinal plus the shared base, so restarting it does not
		// disturb the loaders of other sections.
		loaderManager.restartLoader(MainActivity.Section.LIGHTNING.ordinal()+MainActivity.BASE_DASHBOARD_LOADER_ID, args, devicesLoaderCallback);
	}

	private void setLights(List<Device> lights) {
		mLights = lights;
		if (getItemCount() == 0)
			removeFromParent();
		else
			notifyDataSetChanged();
	}

	/**
	 * A tap opens the device screen only when the device type has a status reader or a command
	 * group; otherwise the tap does nothing.
	 */
	private void launchDeviceDetailActivity(Device device) {
		if (device.getType().getStatusReaderFactory() != null ||
				device.getType().getCommandGroup() != null) {
			Intent deviceActivity = DeviceActivity.newIntent(mActivity, device.getId(), device.getName());
			mActivity.startActivity(deviceActivity);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView =  LayoutInflater.from(mActivity).inflate(R.layout.item_light_dashboard, parent, false);
		return new LightViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Device light = mLights.get(position);
		LightViewHolder lightViewHolder = (LightViewHolder) holder;
		lightViewHolder.bind(light);
	}

	@Override
	public int getItemCount() {
		return mLights != null ? mLights.size() : 0;
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		StatusUpdateBroadcastReceiver receiver = new StatusUpdateBroadcastReceiver((LightViewHolder) holder);
		StatusUpdateService.registerDeviceStatusUpdateReceiver(receiver);
		((LightViewHolder) holder).setBroadcastReceiver(receiver);
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		BroadcastReceiver receiver = ((LightViewHolder) holder).getBroadcastReceiver();
		StatusUpdateService.unregisterDeviceStatusUpdateReceiver(receiver);
		super.onViewDetachedFromWindow(holder);
	}

	class LightViewHolder extends RecyclerView.ViewHolder {
		private TextView name, on, off;
		private ImageView light;
		private Device device;
		private StatusUpdateBroadcastReceiver receiver;

		public LightViewHolder(View itemView) {
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.name);

			on = (TextView) itemView.findViewById(R.id.on);
			// The command is only sent when the hosting activity has an async task manager, and
			// mActivity must be an AsyncTaskManagerActivity or the cast fails. The receiver used
			// here is the one stored when the row was attached, which is the only time the button
			// can be tapped.
			on.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AsyncTaskManager asyncTaskManager = ((AsyncTaskManagerActivity) mActivity).getAsyncTaskManager();
					if (asyncTaskManager != null) {
						asyncTaskManager.newTask(EasylinkProvider.sendCmd(device, Device.Command.ON), null);
						// Blocks status broadcasts on this row for 1000 ms so that a status
						// arriving before the command takes effect does not flip the buttons back.
						receiver.pauseUpdatesFor(1000);
					}
				}
			});

			off = (TextView) itemView.findViewById(R.id.off);
			off.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AsyncTaskManager asyncTaskManager = ((AsyncTaskManagerActivity) mActivity).getAsyncTaskManager();
					if (asyncTaskManager != null) {
						asyncTaskManager.newTask(EasylinkProvider.sendCmd(device, Device.Command.OFF), null);
						receiver.pauseUpdatesFor(1000);
					}
				}
			});

			light = (ImageView) itemView.findViewById(R.id.light_image);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the device bound at click time, so recycled rows act on their current
					// device.
					launchDeviceDetailActivity(device);
				}
			});
		}

		/**
		 * Puts the row in its "not available" look with neither button active until a status
		 * broadcast for this device arrives.
		 */
		public void bind(Device device) {
			this.device = device;
			name.setText(device.getName());
			on.setActivated(false);
			off.setActivated(false);
			light.setImageResource(R.drawable.icon_light_na_dashboard);
		}

		public void onStatusUpdated(String deviceId, DeviceStatus status) {
			// Each row receives broadcasts for all devices, so ids are compared as strings with
			// equals, and a null status is ignored.
			if (deviceId.equals(device.getId()) && status != null) {

				// SWITCH and DIMMER readers both reduce to on or off here, setting the two buttons
				// to opposite activated states and picking the matching icon; any other reader
				// type leaves the row as bind left it.
				if (device.getType().getStatusReaderFactory() == Device.StatusReaderFactory.SWITCH) {
					DeviceStatus.SwitchReader switchReader = (DeviceStatus.SwitchReader) device.getType().getStatusReaderFactory().createReader(status);
					on.setActivated(switchReader.isOn());
					off.setActivated(!switchReader.isOn());
					light.setImageResource(switchReader.isOn() ? R.drawable.icon_light_on_dashboard : R.drawable.icon_light_off_dashboard);

				}
				if (device.getType().getStatusReaderFactory() == Device.StatusReaderFactory.DIMMER) {
					DeviceStatus.DimmerReader dimmerReader = (DeviceStatus.DimmerReader) device.getType().getStatusReaderFactory().createReader(status);
					on.setActivated(dimmerReader.isOn());
					off.setActivated(!dimmerReader.isOn());
					light.setImageResource(dimmerReader.isOn() ? R.drawable.icon_light_on_dashboard : R.drawable.icon_light_off_dashboard);
				}
			}

		}

		public void setBroadcastReceiver(StatusUpdateBroadcastReceiver receiver) {
			this.receiver = receiver;
		}

		public BroadcastReceiver getBroadcastReceiver() {
			return receiver;
		}
	}

	private static class StatusUpdateBroadcastReceiver extends BroadcastReceiver {
		private LightViewHolder viewHolder;
		/**
		 * The moment until which incoming broadcasts are dropped; it is set to the construction
		 * time, so a new receiver is not paused.
		 */
		private Date pauseUntil;

		public StatusUpdateBroadcastReceiver(LightViewHolder viewHolder) {
			pauseUntil = new Date();
			this.viewHolder = viewHolder;
		}

		public void pauseUpdatesFor(long delay) {
			Date now = new Date();
			// The pause is measured from the time of the call. For example, a tap at 5000 ms sets
			// pauseUntil to 6000 ms, and a later tap restarts the window from its own time.
			pauseUntil.setTime(now.getTime() + delay);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Date now = new Date();
			// Broadcasts that come in during the pause are dropped, not queued. With pauseUntil at
			// 6000 ms, one at 5500 ms is ignored and one at 6001 ms is applied.
			if (now.after(pauseUntil)) {
				String deviceId = intent.getStringExtra("ARG_DEVICE_ID");
				DeviceStatus status = intent.getParcelableExtra("ARG_DEVICE_STATUS");
				viewHolder.onStatusUpdated(deviceId, status);
			}
		}
	}
}
