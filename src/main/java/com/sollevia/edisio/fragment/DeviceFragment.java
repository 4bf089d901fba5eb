/*
 * Shows one device, found by the id passed to newInstance. onActivityCreated starts two loaders:
 * one loads the device list and keeps the entry with that id, the other refreshes and reads the
 * device status on a repeating delay. Once the device is found, createChildFragments fills the
 * status and controls slots with panels chosen from the device type, or hides a slot that has
 * none, and each later status result is forwarded to those panels through DeviceStatusUpdate.
 * Editing opens EditDeviceActivity, and a successful result restarts the device loader.
 * pauseDeviceStatusLoader lets a panel hold off status polling for a short time.
 */
package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.activity.EditDeviceActivity;
import com.sollevia.edisio.loader.EasyLinkLoader;
import com.sollevia.edisio.loader.EasyLinkLoaderCallback;

import java.util.List;

/**
 * A fragment that assembles the information needed to display a device on the screen. Its main task
 * is to find out if sub-fragments for displaying status information and providing device controls
 * are required. In case they are, these sub-fragments are created and placed in the appropriate
 * slot of the layout.
 */
public class DeviceFragment extends Fragment {

    private static final String ARG_DEVICE_ID = "ARG_DEVICE_ID";

    /**
     * Milliseconds the status loader stays paused after pauseDeviceStatusLoader, also added into
     * the auto-refresh delay.
     */
    private static final long DEVICE_STATUS_REFRESH_PAUSE_TIME = 1000;
    /**
     * Passed as the timeout of the combined refresh-and-read call and added into the auto-refresh
     * delay.
     */
    private static final long DEVICE_STATUS_REFRESH_TIMEOUT = 1000;

    /**
     * Matched in onActivityResult to tell the edit screen's result apart.
     */
    private static final int REQUEST_CODE_EDIT_DEVICE = 10010;

    /**
     * Distinct ids for the two loaders in this fragment's LoaderManager.
     */
    private static final int DEVICE_LOADER_ID = 0;
    private static final int STATUS_LOADER_ID = 1;

    private Handler mHandler = new Handler();

    private EasyLinkLoaderCallback<DeviceStatus> mDeviceStatusLoaderCallbacks;
    private EasyLinkLoaderCallback<List<Device>> mDeviceLoaderCallbacks;

    /**
     * Null until a panel is created or found after re-creation; a non-null value means the slot is
     * filled and will not be filled again.
     */
    private Fragment mStatusFragment;
    private Fragment mControlsFragment;

    private Device mDevice;
    private String mDeviceId;

    private AsyncTaskManager mAsyncTaskManager;

    public static DeviceFragment newInstance(final String deviceId) {
        final DeviceFragment deviceFragment = new DeviceFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_DEVICE_ID, deviceId);
        deviceFragment.setArguments(args);
        return deviceFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceId = getArguments().getString(ARG_DEVICE_ID);

        mDeviceStatusLoaderCallbacks = new EasyLinkLoaderCallback<DeviceStatus>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<DeviceStatus>> responseLoader, Response<DeviceStatus> response) {
                super.onLoadFinished(responseLoader, response);
                // Results with an error or no data are dropped; before the device has loaded both
                // panels are null, so early statuses go nowhere.
                if (response.data != null && response.error == 0) {
                    if (mStatusFragment != null) {
                        ((DeviceStatusUpdate) mStatusFragment).onDeviceStatusUpdated(response.data);
                    }
                    if (mControlsFragment != null) {
                        ((DeviceStatusUpdate) mControlsFragment).onDeviceStatusUpdated(response.data);
                    }
                }
            }
        };

        mDeviceLoaderCallbacks = new EasyLinkLoaderCallback<List<Device>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Device>>> responseLoader, Response<List<Device>> response) {
                super.onLoadFinished(responseLoader, response);
                if (response.data != null && response.error == 0) {
                    for (Device device : response.data) {
                        // mDevice is not cleared first, so a list lacking the id keeps the device
                        // found earlier, and on a first load it stays null.
                        if (device.getId().equals(mDeviceId)) {
                            mDevice = device;
                        }
                    }
                    // Posted to the handler because the framework does not allow committing a
                    // fragment transaction directly inside onLoadFinished.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // No loaded device has this id: there is nothing to show.
                            if (mDevice == null) {
                                return;
                            }
                            // A reload after an edit shows the new name.
                            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mDevice.getName());
                            // Each slot is filled only while empty, so repeated loads after an
                            // edit do not add second panels.
                            createChildFragments();
                        }
                    });
                }
            }
        };

        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_device, container, false);
        mAsyncTaskManager.onStart(getActivity());
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAsyncTaskManager.onStop(getActivity());
    }

    /**
     * Needs the view, since empty slots are hidden through getView.
     */
    private void createChildFragments() {
        // Checks run in order light, shutter, then status reader, so a device with the LIGHT
        // feature gets the light panel whatever its reader.
        if (mStatusFragment == null) {
            if (mDevice.getType().hasFeature(Device.Feature.LIGHT)) {
                mStatusFragment = LightStatusFragment.newInstance(mDevice);
                getChildFragmentManager().beginTransaction().add(R.id.status, mStatusFragment).commit();
            } else if (mDevice.getType().hasFeature(Device.Feature.SHUTTER)) {
                mStatusFragment = ShutterStatusFragment.newInstance(mDevice);
                getChildFragmentManager().beginTransaction().add(R.id.status, mStatusFragment).commit();
            } else if (mDevice.getType().getStatusReaderFactory() != null) {
                switch (mDevice.getType().getStatusReaderFactory()) {
                    case DOOR_SENSOR:
                        mStatusFragment = DoorSensorStatusFragment.newInstance(mDevice);
                        break;
                    case TEMPERATURE_SENSOR:
                        mStatusFragment = TemperatureSensorStatusFragment.newInstance(mDevice);
                        break;
                }
                // A reader that is neither light, shutter, door nor temperature (e.g. EMR2000A)
                // gets no status panel, like a device without a reader.
                if (mStatusFragment != null) {
                    getChildFragmentManager().beginTransaction().add(R.id.status, mStatusFragment).commit();
                } else {
                    getView().findViewById(R.id.status).setVisibility(View.GONE);
                }
            } else {
                getView().findViewById(R.id.status).setVisibility(View.GONE);
            }
        }

        // Command groups not listed in the switch leave the controls slot empty, and it is hidden.
        if (mControlsFragment == null) {
            if (mDevice.getType().getCommandGroup() != null) {
                switch (mDevice.getType().getCommandGroup()) {
                    case SWITCH_433:
                    case SWITCH:
                        mControlsFragment = SwitchControlsFragment.newInstance(mDevice);
                        break;
                    case DIMMER:
                        mControlsFragment = DimmerControlsFragment.newInstance(mDevice);
                        break;
                    case SHUTTER_433:
                    case SHUTTER:
                        mControlsFragment = ShutterControlsFragment.newInstance(mDevice);
                        break;
                    case TOGGLE:
                        mControlsFragment = ToggleControlsFragment.newInstance(mDevice);
                        break;
                }
            }
            if (mControlsFragment != null) {
                getChildFragmentManager().beginTransaction().add(R.id.controls, mControlsFragment).commit();
            } else {
                getView().findViewById(R.id.controls).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After re-creation the child fragment manager has restored the panels; finding them here
        // stops createChildFragments from adding second copies, and the new view's empty slots are
        // hidden again.
        if (savedInstanceState != null) {
            mStatusFragment = getChildFragmentManager().findFragmentById(R.id.status);
            if (mStatusFragment == null) {
                getView().findViewById(R.id.status).setVisibility(View.GONE);
            }
            mControlsFragment = getChildFragmentManager().findFragmentById(R.id.controls);
            if (mControlsFragment == null) {
                getView().findViewById(R.id.controls).setVisibility(View.GONE);
            }
        }

        Bundle deviceLoaderArgs = new Bundle();
        deviceLoaderArgs.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
        getLoaderManager().initLoader(DEVICE_LOADER_ID, deviceLoaderArgs, mDeviceLoaderCallbacks);

        final Bundle refreshStatusArgs = new Bundle();
        // With both constants at 1000 ms the status is polled every 2000 ms.
        refreshStatusArgs.putLong("ARG_AUTOREFRESH_DELAY", DEVICE_STATUS_REFRESH_TIMEOUT + DEVICE_STATUS_REFRESH_PAUSE_TIME);
        // The refresh call and the status read are combined into one callable, with
        // DEVICE_STATUS_REFRESH_TIMEOUT passed as its timeout.
        EasylinkProvider.Callable<Void> refreshDeviceCallable = EasylinkProvider.refreshDeviceStatus(mDeviceId);
        EasylinkProvider.Callable<DeviceStatus> deviceStatusCallable = EasylinkProvider.getDeviceStatus(mDeviceId);
        EasylinkProvider.CombineCallable<Void, DeviceStatus> refreshAndGetStatusCombineCallable =
            EasylinkProvider.CombineCallable.create(refreshDeviceCallable, deviceStatusCallable, DEVICE_STATUS_REFRESH_TIMEOUT);
        refreshStatusArgs.putParcelable("ARG_CALLABLE", refreshAndGetStatusCombineCallable);
        getLoaderManager().initLoader(STATUS_LOADER_ID, refreshStatusArgs, mDeviceStatusLoaderCallbacks);

        //have menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.device, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until the device has loaded there is nothing to edit.
        if (item.getItemId() == R.id.action_edit_device && mDevice != null) {
            // Only reached once mDevice is set, so the edit screen always gets a device.
            startActivityForResult(EditDeviceActivity.newIntent(getActivity(), mDevice), REQUEST_CODE_EDIT_DEVICE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A saved edit reloads the device from the hub.
        if (requestCode == REQUEST_CODE_EDIT_DEVICE && resultCode == Activity.RESULT_OK) {
            Bundle deviceLoaderArgs = new Bundle();
            deviceLoaderArgs.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
            // restartLoader rather than initLoader, because initLoader would keep the old list;
            // the new one runs through the same callback and updates the title.
            getLoaderManager().restartLoader(DEVICE_LOADER_ID, deviceLoaderArgs, mDeviceLoaderCallbacks);
        }
    }

    /**
     * Pauses the status loader and resumes it 1000 ms later; if the loader does not exist yet,
     * nothing happens.
     */
    public void pauseDeviceStatusLoader() {
        EasyLinkLoader loader = (EasyLinkLoader) getLoaderManager().getLoader(STATUS_LOADER_ID);
        if (loader != null) {
            loader.pause();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loader.resume();
                }
            }, DEVICE_STATUS_REFRESH_PAUSE_TIME);
        }
    }

    /**
     * Implemented by the status and controls panels; DeviceFragment casts them to this type to
     * forward each status.
     */
    public interface DeviceStatusUpdate {
        public void onDeviceStatusUpdated(final DeviceStatus status);
    }
}
