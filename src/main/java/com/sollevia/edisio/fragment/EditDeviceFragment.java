/*
 * Edits one Device: its name and, when it has a trigger, the trigger type and the low and high
 * actions it runs, which are either another device's commands or scenarios. onCreate takes the
 * device and any cached lists from saved state or from the arguments, then builds three loader
 * callbacks. onActivityCreated starts a loader only for each list of rooms, scenarios or devices
 * that is still missing. Content stays hidden behind the progress view until all three lists are
 * present; updateUI then selects the stored trigger type, and that selection fills the settings
 * panels. Spinner choices are written into mDevice as they are made, and the save button sends the
 * device and closes the activity when the save succeeds.
 */
package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.devspark.progressfragment.ProgressFragment;
import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Room;
import com.sollevia.chacondio.api.model.Scenario;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.loader.EasyLinkLoaderCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Extends ProgressFragment, which shows a progress indicator until setContentShown(true); the real
 * form is inflated in onCreateView but only installed through setContentView in onActivityCreated.
 */
public class EditDeviceFragment extends ProgressFragment {

    /**
     * Argument key under which newInstance stores the device to edit.
     */
    private static final String ARG_DEVICE = "ARG_DEVICE";
    /**
     * Saved-state keys; a list is stored only once it has loaded, so a list still missing comes
     * back null and is loaded again.
     */
    private static final String STATE_ROOMS = "STATE_ROOMS";
    private static final String STATE_DEVICES = "STATE_DEVICES";
    private static final String STATE_SCENARII = "STATE_SCENARII";
    private static final String STATE_DEVICE = "STATE_DEVICE";

    /**
     * Loader ids only need to differ within this fragment's LoaderManager; each one identifies one
     * of the three lists.
     */
    private static final int ROOMS_LOADER_ID = 1;
    private static final int DEVICES_LOADER_ID = 0;
    private static final int SCENARII_LOADER_ID = 2;

    /**
     * Orders devices by room id, so devices in the same room sit next to each other in the
     * connected-device spinner; room ids 3, 1, 2 come out as 1, 2, 3.
     */
    private static final Comparator<Device> mDeviceComparator = new Comparator<Device>() {
        @Override
        public int compare(Device  left, Device right) {
            return left.getRoomId() - right.getRoomId();
        }
    };

    /**
     * Null means the list has not arrived yet; content is shown only when mRooms, mDevices and
     * mScenarii are all non-null.
     */
    private ArrayList<Room> mRooms;
    private ArrayList<Device> mDevices;
    /**
     * Working copy of the device being edited; the trigger-type, connected-device and action
     * listeners all write into it, and the save button sends it.
     */
    private Device mDevice;
    private ArrayList<Scenario> mScenarii;
    /**
     * Created in onCreate, started in onCreateView and stopped in onDestroyView, so its tasks are
     * tied to the view's lifetime.
     */
    private AsyncTaskManager mAsyncTaskManager;

    private EditText mName;
    /**
     * Built in onCreate because its rows come only from the trigger-type enum and need no loaded
     * data.
     */
    private TriggerTypeAdapter mTriggerTypeAdapter;
    private View mContentView;
    private Spinner mTriggerType;
    private View mTriggerSettingsLayout;
    private TextView mTriggerHighLevelLabel;
    private TextView mTriggerLowLevelLabel;
    private View mTriggerLayout;
    private View mDeviceTriggerLayout;
    private Spinner mHighLevelAction;
    private Spinner mLowLevelAction;
    private Spinner mConnectedDevice;
    private View mMultipleActionsLayout;

    private EasyLinkLoaderCallback<List<Scenario>> mScenariiLoaderCallbacks;
    private EasyLinkLoaderCallback<List<Device>> mDevicesLoaderCallbacks;
    private EasyLinkLoaderCallback<List<Room>> mRoomsLoaderCallbacks;

    /**
     * The device travels as a Parcelable argument; onCreate reads it only when there is no saved
     * state.
     */
    public static EditDeviceFragment newInstance(Device device) {
        EditDeviceFragment fragment = new EditDeviceFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DEVICE, device);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any view exists, because onCreateView calls onStart on it.
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());

        // Saved state takes precedence over the arguments, so trigger choices already written into
        // mDevice survive a configuration change.
        if (savedInstanceState != null) {
            mDevice = savedInstanceState.getParcelable(STATE_DEVICE);
        } else {
            mDevice = getArguments().getParcelable(ARG_DEVICE);
        }

        mTriggerTypeAdapter = new TriggerTypeAdapter(getActivity());

        // Each of the three callbacks stores its own list and checks the other two; whichever list
        // arrives last shows the content and runs updateUI. On an error code or null data the list
        // stays null and the progress view remains.
        mScenariiLoaderCallbacks = new EasyLinkLoaderCallback<List<Scenario>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Scenario>>> loader, Response<List<Scenario>> response) {
                super.onLoadFinished(loader, response);
                if (response.data != null && response.error == 0) {
                    // Copied into an ArrayList so it can be saved with putParcelableArrayList.
                    mScenarii = new ArrayList<>(response.data);
                    if ((mDevices != null) && (mRooms != null)) {
                        setContentShown(true);
                        updateUI();
                    }
                }
            }
        };

        mDevicesLoaderCallbacks = new EasyLinkLoaderCallback<List<Device>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Device>>> loader, Response<List<Device>> response) {
                super.onLoadFinished(loader, response);
                if (response.data != null && response.error == 0) {
                    // Sorts the response list itself by room before it is filtered.
                    Collections.sort(response.data, mDeviceComparator);
                    ArrayList<Device> devices = new ArrayList<Device>();
                    // A new Device named None becomes row 0, ahead of the sorted devices.
                    Device device = new Device();
                    device.setName("None");
                    devices.add(device);
                    for (Device d : response.data) {
                        // Leaves out the device being edited and any device whose type has no
                        // command group, because the action spinners are filled from the chosen
                        // device's command group. For example, [self, B without group, C] becomes
                        // [None, C].
                        if (!d.getId().equals(mDevice.getId()) && (d.getType().getCommandGroup() != null)) {
                            devices.add(d);
                        }
                    }
                    mDevices = devices;
                    if ((mScenarii != null) && (mRooms != null)) {
                        setContentShown(true);
                        updateUI();
                    }
                }
            }
        };

        mRoomsLoaderCallbacks = new EasyLinkLoaderCallback<List<Room>>(getActivity(), getFragmentManager()) {

            @Override
            public void onLoadFinished(Loader<Response<List<Room>>> loader, Response<List<Room>> response) {
                super.onLoadFinished(loader, response);
                if (response.data != null && response.error == 0) {
                    mRooms = new ArrayList<Room>(response.data);
                    if ((mScenarii != null) && (mDevices != null)) {
                        setContentShown(true);
                        updateUI();
                    }
                }
            }
        };

        // Restored after the callbacks are built; a list that is non-null here makes
        // onActivityCreated skip its loader.
        if (savedInstanceState != null) {
            mRooms = savedInstanceState.getParcelableArrayList(STATE_ROOMS);
            mDevices = savedInstanceState.getParcelableArrayList(STATE_DEVICES);
            mScenarii = savedInstanceState.getParcelableArrayList(STATE_SCENARII);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The device is always saved, while each list is saved only if it has loaded.
        outState.putParcelable(STATE_DEVICE, mDevice);
        if (mRooms != null) {
            outState.putParcelableArrayList(STATE_ROOMS, mRooms);
        }
        if (mDevices != null) {
            outState.putParcelableArrayList(STATE_DEVICES, mDevices);
        }
        if (mScenarii != null) {
            outState.putParcelableArrayList(STATE_SCENARII, mScenarii);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Installs the form built in onCreateView into the ProgressFragment container.
        setContentView(mContentView);
        // Stays true only when all three lists were restored from saved state, so no loader is
        // needed.
        boolean showContent = true;

        if (mRooms == null) {
            showContent = false;

            Bundle roomsLoaderArgs = new Bundle();
            // Each loader gets the provider call under "ARG_CALLABLE"; initLoader reuses an
            // existing loader with the same id and hands its result to the callback again.
            roomsLoaderArgs.putParcelable("ARG_CALLABLE", EasylinkProvider.getRooms());
            getLoaderManager().initLoader(ROOMS_LOADER_ID, roomsLoaderArgs, mRoomsLoaderCallbacks);
        }
        if (mScenarii == null) {
            showContent = false;

            Bundle scenariiLoaderArgs = new Bundle();
            scenariiLoaderArgs.putParcelable("ARG_CALLABLE", EasylinkProvider.getScenarii());
            getLoaderManager().initLoader(SCENARII_LOADER_ID, scenariiLoaderArgs, mScenariiLoaderCallbacks);
        }
        if (mDevices == null) {
            showContent = false;

            Bundle deviceLoaderArgs = new Bundle();
            deviceLoaderArgs.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
            getLoaderManager().initLoader(DEVICES_LOADER_ID, deviceLoaderArgs, mDevicesLoaderCallbacks);
        }
        // Keeps the progress view up until the callbacks report that every list is present.
        setContentShown(showContent);
        if (showContent) {
            updateUI();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Started each time the view is built, paired with onStop in onDestroyView.
        mAsyncTaskManager.onStart(getActivity());
        mContentView = inflater.inflate(R.layout.fragment_edit_device, container, false);

        mName = (EditText) mContentView.findViewById(R.id.device_name);
        // The field starts from the device's name; the edit is copied back into mDevice only when
        // save is clicked.
        mName.setText(mDevice.getName());
        mTriggerLayout = mContentView.findViewById(R.id.trigger_layout);
        mTriggerSettingsLayout = mContentView.findViewById(R.id.trigger_settings_layout);
        mDeviceTriggerLayout = mContentView.findViewById(R.id.trigger_device_settings_layout);
        mTriggerHighLevelLabel = (TextView) mContentView.findViewById(R.id.trigger_high_level_label);
        mTriggerLowLevelLabel = (TextView) mContentView.findViewById(R.id.trigger_low_level_label);

        mConnectedDevice = (Spinner) mContentView.findViewById(R.id.trigger_connected_device);
        mLowLevelAction = (Spinner) mContentView.findViewById(R.id.trigger_low_level);
        mHighLevelAction = (Spinner) mContentView.findViewById(R.id.trigger_high_level);
        mMultipleActionsLayout = mContentView.findViewById(R.id.multiple_actions_layout);
        // Both action spinners share one listener, which tells them apart by identity.
        mLowLevelAction.setOnItemSelectedListener(mActionListener);
        mHighLevelAction.setOnItemSelectedListener(mActionListener);
        mTriggerType = (Spinner) mContentView.findViewById(R.id.trigger);
        mTriggerType.setAdapter(mTriggerTypeAdapter);
        mTriggerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final Device.Trigger.Type type = mTriggerTypeAdapter.getItem(position);
                // The trigger comes from the device's type, so it survives the change of trigger
                // type; setTriggerType clears the stored actions only when the type really changes.
                final Device.Trigger trigger = mDevice.getTrigger();
                mDevice.setTriggerType(type);
                // With a single action, updateUI hides the multiple-actions layout, so this branch
                // sets only the low-level label.
                if (trigger.isSingleAction()) {
                    switch (type) {
                        // These two types take no further settings, so the whole settings panel is
                        // hidden.
                        case NONE:
                        case THERMOSTAT:
                            mTriggerSettingsLayout.setVisibility(View.GONE);
                            break;
                        case DEVICE:
                            mTriggerSettingsLayout.setVisibility(View.VISIBLE);
                            mDeviceTriggerLayout.setVisibility(View.VISIBLE);
                            mTriggerLowLevelLabel.setText(trigger.getLowActionLabel(getActivity(), Device.Trigger.Type.DEVICE));
                            // Set before the device adapter is attached, so the selection made by
                            // select below reaches this listener.
                            mConnectedDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    Device device = (Device) mConnectedDevice.getSelectedItem();
                                    // A real device records its id as the trigger source. Both
                                    // action spinners then share one adapter of its user commands,
                                    // and the stored low and high commands are selected again.
                                    // Otherwise the trigger device id is reset and the action
                                    // spinners are emptied.
                                    if (device.getType() != Device.Type.NULL) {
                                        mDevice.setTriggerDeviceId(device.getId());
                                        CommandAdapter adapter = new CommandAdapter(getActivity(), device.getType().getCommandGroup().getUserCommands());
                                        mLowLevelAction.setAdapter(adapter);
                                        mHighLevelAction.setAdapter(adapter);
                                        select(mLowLevelAction, mDevice.getTriggerLowCommand());
                                        select(mHighLevelAction, mDevice.getTriggerHighCommand());
                                    } else {
                                        mDevice.setTriggerDeviceId(Device.EMPTY_DEVICE_ID);
                                        mHighLevelAction.setAdapter(null);
                                        mLowLevelAction.setAdapter(null);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                    mHighLevelAction.setAdapter(null);
                                    mLowLevelAction.setAdapter(null);
                                }
                            });
                            // Until the device list has loaded, the connected-device spinner keeps
                            // whatever adapter it had.
                            if (mDevices != null) {
                                DeviceAdapter adapter = new DeviceAdapter(getActivity(), mDevices);
                                mConnectedDevice.setAdapter(adapter);
                                // Matches rows by device id against the stored trigger device id.
                                select(mConnectedDevice, mDevice.getTriggerDeviceId());
                            }
                            break;
                        case SCENARIO:
                            mTriggerSettingsLayout.setVisibility(View.VISIBLE);
                            mDeviceTriggerLayout.setVisibility(View.GONE);
                            mTriggerLowLevelLabel.setText(trigger.getLowActionLabel(getActivity(), Device.Trigger.Type.SCENARIO));
                            // Both action spinners list every scenario, and the stored low and
                            // high scenario ids pick their rows; without loaded scenarios the
                            // spinners are left unchanged.
                            if (mScenarii != null) {
                                ScenarioAdapter adapter = new ScenarioAdapter(getActivity(), mScenarii);
                                mHighLevelAction.setAdapter(adapter);
                                mLowLevelAction.setAdapter(adapter);
                                select(mLowLevelAction, mDevice.getTriggerLowScenarioId());
                                select(mHighLevelAction, mDevice.getTriggerHighScenarioId());
                            }
                            break;
                    }
                } else {
                    // Same handling as the single-action branch, except that each type with
                    // settings also sets the high-level label, because the second action is
                    // visible.
                    switch (type) {
                        case NONE:
                        case THERMOSTAT:
                            mTriggerSettingsLayout.setVisibility(View.GONE);

                            break;
                        case DEVICE:
                            mTriggerSettingsLayout.setVisibility(View.VISIBLE);
                            mDeviceTriggerLayout.setVisibility(View.VISIBLE);
                            mTriggerLowLevelLabel.setText(trigger.getLowActionLabel(getActivity(), Device.Trigger.Type.DEVICE));
                            mTriggerHighLevelLabel.setText(trigger.getHighActionLabel(getActivity(), Device.Trigger.Type.DEVICE));
                            mConnectedDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    Device device = (Device) mConnectedDevice.getSelectedItem();
                                    if (device.getType() != Device.Type.NULL) {
                                        mDevice.setTriggerDeviceId(device.getId());
                                        CommandAdapter adapter = new CommandAdapter(getActivity(), device.getType().getCommandGroup().getUserCommands());
                                        mLowLevelAction.setAdapter(adapter);
                                        mHighLevelAction.setAdapter(adapter);
                                        select(mLowLevelAction, mDevice.getTriggerLowCommand());
                                        select(mHighLevelAction, mDevice.getTriggerHighCommand());
                                    } else {
                                        mDevice.setTriggerDeviceId(Device.EMPTY_DEVICE_ID);
                                        mHighLevelAction.setAdapter(null);
                                        mLowLevelAction.setAdapter(null);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                    mHighLevelAction.setAdapter(null);
                                    mLowLevelAction.setAdapter(null);
                                }
                            });
                            if (mDevices != null) {
                                DeviceAdapter adapter = new DeviceAdapter(getActivity(), mDevices);
                                mConnectedDevice.setAdapter(adapter);
                                select(mConnectedDevice, mDevice.getTriggerDeviceId());
                            }
                            break;
                        case SCENARIO:
                            mTriggerSettingsLayout.setVisibility(View.VISIBLE);
                            mDeviceTriggerLayout.setVisibility(View.GONE);
                            mTriggerLowLevelLabel.setText(trigger.getLowActionLabel(getActivity(), Device.Trigger.Type.SCENARIO));
                            mTriggerHighLevelLabel.setText(trigger.getHighActionLabel(getActivity(), Device.Trigger.Type.SCENARIO));
                            if (mScenarii != null) {
                                ScenarioAdapter adapter = new ScenarioAdapter(getActivity(), mScenarii);
                                mHighLevelAction.setAdapter(adapter);
                                mLowLevelAction.setAdapter(adapter);
                                select(mLowLevelAction, mDevice.getTriggerLowScenarioId());
                                select(mHighLevelAction, mDevice.getTriggerHighScenarioId());
                            }
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Saving writes the name into the device, sends it and waits for the reply.
        Button save = (Button) mContentView.findViewById(R.id.device_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is copied here; the trigger fields already hold the spinner
                // choices.
                mDevice.setName(mName.getText().toString());
                // The update runs through AsyncTaskManager, so this callback fires later, once the
                // update has finished.
                mAsyncTaskManager.newTask(EasylinkProvider.updateDevice(mDevice), new AsyncTaskManager.OnPostExecute<Void>() {
                    @Override
                    public void onPostExecute(Response<Void> result) {
                        // Only a saved device reports RESULT_OK and closes the screen; on an
                        // error the form stays open.
                        if (result.error == 0) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }
                });
            }
        });
        // Returns ProgressFragment's own view rather than mContentView, which is attached later in
        // onActivityCreated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Runs only once all three lists are present, whether they came from loaders or from saved
     * state, so the panels it triggers can rely on them.
     */
    private void updateUI() {
        if (mDevice.hasTrigger()) {
            mTriggerLayout.setVisibility(View.VISIBLE);
            Device.Trigger trigger = mDevice.getTrigger();
            mMultipleActionsLayout.setVisibility(trigger.isSingleAction() ? View.GONE : View.VISIBLE);
            // The adapter lists Type.values() in order, so the stored type's ordinal is its row;
            // selecting it runs the trigger-type listener, which fills the settings panels.
            mTriggerType.setSelection(mDevice.getTriggerType().ordinal());
        } else {
            // A device without a trigger shows only the name field and the save button.
            mTriggerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the task manager started in onCreateView.
        mAsyncTaskManager.onStop(getActivity());
    }

    /**
     * Writes the choice of either action spinner back to the device: a command for a device
     * trigger, a scenario id for a scenario trigger.
     */
    private final AdapterView.OnItemSelectedListener mActionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The row's type decides the field: a Command row sets a trigger command, a Scenario
            // row sets a trigger scenario id, and any other item is ignored.
            Object item = parent.getItemAtPosition(position);
            // Identity comparison tells which spinner fired, since both share this listener.
            boolean low = parent == mLowLevelAction;
            if (item instanceof Device.Command) {
                if (low) {
                    mDevice.setTriggerLowCommand((Device.Command) item);
                } else {
                    mDevice.setTriggerHighCommand((Device.Command) item);
                }
            } else if (item instanceof Scenario) {
                if (low) {
                    mDevice.setTriggerLowScenarioId(((Scenario) item).getId());
                } else {
                    mDevice.setTriggerHighScenarioId(((Scenario) item).getId());
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Selects the row holding the stored value (a device's or scenario's id, or a command); the
     * spinner keeps its row when none does.
     */
    private static void select(Spinner spinner, Object value) {
        // Device and Scenario rows are compared by id, and any other row, such as a command, is
        // compared as itself. value must be non-null because equals is called on it. Every row is
        // scanned, so with several matches the last one is selected. For example, rows [None, C
        // with id 7] and value 7 select row 1.
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            Object key = item instanceof Device ? ((Device) item).getId() : item instanceof Scenario ? ((Scenario) item).getId() : item;
            if (value.equals(key)) {
                spinner.setSelection(i);
            }
        }
    }

    /**
     * One row per Trigger.Type constant in declaration order, so a row's position equals the
     * constant's ordinal, which updateUI relies on. The ids are stable because the list never
     * changes.
     */
    private static class TriggerTypeAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public TriggerTypeAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // values() returns a fresh array on each call, so the count and items always follow
            // the enum's declaration.
            return Device.Trigger.Type.values().length;
        }

        @Override
        public Device.Trigger.Type getItem(int position) {
            return Device.Trigger.Type.values()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds () {
            return true;
        }

        /**
         * Reuses convertView when one is passed and inflates the platform spinner item only
         * otherwise; the label comes from the type's title resource.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Device.Trigger.Type type = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(type.getTitleLabelResId());
            return convertView;
        }

        /**
         * Same as getView but with the platform drop-down row layout, which the open spinner list
         * uses.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Device.Trigger.Type type = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(type.getTitleLabelResId());
            return convertView;
        }
    }

    /**
     * Spinner adapter that labels each room by name; it holds the list it is given and does not
     * copy it.
     */
    private static class RoomAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<Room> mRooms;

        public RoomAdapter(Context context, List<Room> rooms) {
            mInflater = LayoutInflater.from(context);
            mRooms = rooms;
        }

        @Override
        public int getCount() {
            return mRooms.size();
        }

        @Override
        public Room getItem(int position) {
            return mRooms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Room room = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(room.getName());
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Room room = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(room.getName());
            return convertView;
        }
    }

    /**
     * Spinner adapter over the filtered device list, including the None row; rows are labelled by
     * device name and use their position as id.
     */
    private static class DeviceAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<Device> mDevices;

        public DeviceAdapter(Context context, List<Device> devices) {
            mInflater = LayoutInflater.from(context);
            mDevices = devices;
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Device getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Device device = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(device.getName());
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Device device = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(device.getName());
            return convertView;
        }
    }

    /**
     * Spinner adapter over the scenario list; one instance is shared by both action spinners, and
     * rows are labelled by scenario name.
     */
    private static class ScenarioAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<Scenario> mScenarii;

        public ScenarioAdapter(Context context, List<Scenario> scenarii) {
            mInflater = LayoutInflater.from(context);
            mScenarii = scenarii;
        }

        @Override
        public int getCount() {
            return mScenarii.size();
        }

        @Override
        public Scenario getItem(int position) {
            return mScenarii.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Scenario scenario = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(scenario.getName());
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Scenario scenario = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(scenario.getName());
            return convertView;
        }
    }

    /**
     * Spinner adapter over a device type's user commands; one instance is shared by both action
     * spinners, and rows are labelled through each command's string resource.
     */
    private static class CommandAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Device.Command[] mCommands;

        public CommandAdapter(Context context, Device.Command[] commands) {
            mInflater = LayoutInflater.from(context);
            mCommands = commands;
        }

        @Override
        public int getCount() {
            return mCommands.length;
        }

        @Override
        public Device.Command getItem(int position) {
            return mCommands[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Device.Command command = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            // The int overload of setText treats the value as a string resource id and looks up
            // its text.
            textView.setText(command.getLabelResId());
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Device.Command command = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(command.getLabelResId());
            return convertView;
        }
    }
}
