/*
 * Shows one dashboard card for each device that has the shutter feature, with open and close
 * buttons and a picture that follows the shutter's live status. loadData starts the device loader,
 * and its callback passes the filtered list to setShutters, which either refreshes the list or
 * calls removeFromParent when nothing is left. Each attached view holder gets its own broadcast
 * receiver, and that receiver hands status broadcasts to the holder. A button press sends the
 * command and then mutes that receiver for one second.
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

public class ShutterDashboardAdapter extends MainActivity.SectionDashboardAdapter {

    /**
     * Used to inflate rows and start activities; the click handlers also cast it to
     * AsyncTaskManagerActivity.
     */
    private Activity mActivity;
    /**
     * Null until the first load finishes and after a failed load; getItemCount treats null as zero
     * rows.
     */
    private List<Device> mShutters;

    public ShutterDashboardAdapter(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void loadData(LoaderManager loaderManager, FragmentManager fragmentManager) {
        final EasyLinkLoaderCallback<List<Device>> devicesLoaderCallback = new EasyLinkLoaderCallback<List<Device>>(mActivity, fragmentManager) {
            @Override
            public void onLoadFinished(Loader<Response<List<Device>>> loader, Response<List<Device>> data) {
                super.onLoadFinished(loader, data);

                // The list is used only when the response has data and an error code of zero; any
                // other response clears the rows.
                if (data.data != null && data.error == 0) {
                    setShutters(new ArrayList<>(Device.filter(data.data, Device.Feature.SHUTTER)));
                } else {
                    setShutters(null);
                }
            }
        };

        final Bundle args = new Bundle();
        args.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
        // Adding the section's ordinal to the base id gives each dashboard section its own loader
        // id, so an ordinal of 2 with a base of 100 uses 102. restartLoader drops any earlier
        // loader that has the same id.
        loaderManager.restartLoader(MainActivity.Section.SHUTTERS.ordinal() + MainActivity.BASE_DASHBOARD_LOADER_ID, args, devicesLoaderCallback);
    }

    private void setShutters(List<Device> shutters) {
        mShutters = shutters;

        // When the list is null or has no shutters, removeFromParent is called instead of
        // notifyDataSetChanged.
        if (getItemCount() == 0) {
            removeFromParent();
        } else {
            notifyDataSetChanged();
        }
    }

    private void launchDeviceDetailActivity(Device device) {
        // A device whose type has neither a status reader factory nor a command group has no
        // detail screen, so clicking its row does nothing.
        if (device.getType().getStatusReaderFactory() != null || device.getType().getCommandGroup() != null) {
            final Intent deviceActivity = DeviceActivity.newIntent(mActivity, device.getId(), device.getName());
            mActivity.startActivity(deviceActivity);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(mActivity);
        final View v = inflater.inflate(R.layout.item_shutter_dashboard, parent, false);
        return new ShutterViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Device shutter = mShutters.get(position);
        final ShutterViewHolder shutterViewHolder = (ShutterViewHolder) holder;
        shutterViewHolder.bind(shutter);
    }

    @Override
    public int getItemCount() {
        return mShutters != null ? mShutters.size() : 0;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // A fresh receiver is registered on every attach and unregistered on detach, so only
        // visible holders get status broadcasts.
        final StatusUpdateBroadcastReceiver receiver = new StatusUpdateBroadcastReceiver((ShutterViewHolder) holder);
        StatusUpdateService.registerDeviceStatusUpdateReceiver(receiver);
        ((ShutterViewHolder) holder).setBroadcastReceiver(receiver);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // The receiver is unregistered before calling super, which stops broadcasts from reaching
        // a holder that is leaving the screen.
        final BroadcastReceiver receiver = ((ShutterViewHolder) holder).getBroadcastReceiver();
        StatusUpdateService.unregisterDeviceStatusUpdateReceiver(receiver);

        super.onViewDetachedFromWindow(holder);
    }

    class ShutterViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set by bind; the click listeners read it when clicked, so they always act on the shutter
         * currently bound to this holder.
         */
        private Device device;
        private StatusUpdateBroadcastReceiver receiver;

        private ImageView image;
        private TextView name;
        private TextView open;
        private TextView close;

        public ShutterViewHolder(final View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.name);

            open = (TextView) itemView.findViewById(R.id.open_shutter);
            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AsyncTaskManager asyncTaskManager = ((AsyncTaskManagerActivity) mActivity).getAsyncTaskManager();
                    // With no task manager the command is not sent, and updates are not paused.
                    if (asyncTaskManager != null) {
                        asyncTaskManager.newTask(EasylinkProvider.sendCmd(device, Device.Command.SHUTTER_OPEN), null);
                        // Status broadcasts are ignored for the next second, so the arrows and
                        // picture are not reset by a status report sent before the command took
                        // effect.
                        receiver.pauseUpdatesFor(1000);
                    }
                }
            });

            close = (TextView) itemView.findViewById(R.id.close_shutter);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AsyncTaskManager asyncTaskManager = ((AsyncTaskManagerActivity) mActivity).getAsyncTaskManager();
                    if (asyncTaskManager != null) {
                        asyncTaskManager.newTask(EasylinkProvider.sendCmd(device, Device.Command.SHUTTER_CLOSE), null);
                        receiver.pauseUpdatesFor(1000);
                    }
                }
            });

            image = (ImageView) itemView.findViewById(R.id.shutter_image);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchDeviceDetailActivity(device);
                }
            });
        }

        public void bind(Device shutter) {
            device = shutter;
            name.setText(shutter.getName());
            // Holders are recycled, so the previous device's arrow states and picture are reset to
            // neutral grey until the next status broadcast arrives.
            open.setActivated(false);
            close.setActivated(false);
            image.setImageResource(R.drawable.icon_shutter_grey);
        }

        public void onStatusUpdated(String deviceId, DeviceStatus status) {
            // Broadcasts cover every device, so the holder acts only on its own id. It also needs
            // a non-null status and the SHUTTER reader factory, which makes the ShutterReader cast
            // below valid.
            if (deviceId.equals(device.getId()) && status != null && device.getType().getStatusReaderFactory() == Device.StatusReaderFactory.SHUTTER) {
                final DeviceStatus.ShutterReader shutterReader = (DeviceStatus.ShutterReader) device.getType().getStatusReaderFactory().createReader(status);
                image.setImageResource(shutterReader.getPositionDrawableResId());

                final DeviceStatus.ShutterReader.ShutterPosition position = DeviceStatus.ShutterReader.ShutterPosition.fromPosition(shutterReader.getPosition());
                // A position that is neither OPEN nor CLOSE leaves both arrows inactive.
                open.setActivated(position == DeviceStatus.ShutterReader.ShutterPosition.OPEN);
                close.setActivated(position == DeviceStatus.ShutterReader.ShutterPosition.CLOSE);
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
        private ShutterViewHolder viewHolder;

        /**
         * Starts at the moment of construction, so updates are accepted almost at once until a
         * pause is set.
         */
        private Date pauseUntil = new Date();

        public StatusUpdateBroadcastReceiver(ShutterViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        public void pauseUpdatesFor(long delay) {
            Date now = new Date();
            // A click at time 5000 ms sets the limit to 6000 ms. A broadcast at 5999 ms is dropped
            // and one at 6001 ms is delivered.
            pauseUntil.setTime(now.getTime() + delay);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final Date now = new Date();

            // after() is strict, so a broadcast with the exact limit time is still dropped.
            if (now.after(pauseUntil)) {
                final String id = intent.getStringExtra("ARG_DEVICE_ID");
                final DeviceStatus status = intent.getParcelableExtra("ARG_DEVICE_STATUS");
                viewHolder.onStatusUpdated(id, status);
            }
        }
    }
}
