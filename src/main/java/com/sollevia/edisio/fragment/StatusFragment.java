/*
 * Shows the user's devices in a list grouped under room header rows, each row showing the live
 * status of its device. Binding to StatusUpdateService on resume triggers two loaders, one for
 * devices and one for rooms. Devices are sorted by room id, filtered by the fragment arguments (a
 * feature set, a room, or both) and handed to StatusAdapter, which places one header row before
 * each run of devices that share a room. Every row attached to the window gets its own broadcast
 * receiver that pushes status changes into it; mViewHolders tracks those receivers so they are
 * unregistered on detach or on view teardown. A footer can send on/off or open/close to every
 * listed device, and returning from any started activity restarts both loaders.
 */
package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Room;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.activity.AddDeviceActivity;
import com.sollevia.edisio.activity.DeviceActivity;
import com.sollevia.edisio.activity.DevicesActivity;
import com.sollevia.edisio.activity.MainActivity;
import com.sollevia.edisio.loader.EasyLinkLoaderCallback;
import com.sollevia.edisio.service.StatusUpdateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The Class StatusFragment.
 */
public class StatusFragment extends Fragment {

    /**
     * Argument keys for the two filters, read by filterDevices and hasFilter. makeArgs writes both
     * keys even when their values are null, so any bundle it builds counts as filtered in
     * hasFilter.
     */
    public static final String ARG_FEATURES_FILTER = "ARG_FEATURES_FILTER";
    public static final String ARG_ROOM_FILTER = "ARG_ROOM_FILTER";

    /**
     * Request codes for the activities started from the menu and from rows; onActivityResult does
     * not check them and reloads in every case.
     */
    private static final int REQUEST_CODE_ADD_DEVICE = 1000;
    private static final int REQUEST_CODE_SHOW_DEVICE = 1001;
    private static final int REQUEST_CODE_SORT_DEVICES = 1002;

    /**
     * Loader ids, used by initLoader when the service connects and by restartLoader after an
     * activity result.
     */
    private static final int DEVICES_LOADER_ID = 0;
    private static final int ROOMS_LOADER_ID = 1;

    /**
     * Holds the footer of the current view; it is replaced in onCreateView and set to null in
     * onDestroyView.
     */
    private ViewHolder mViewHolder;
    private StatusAdapter mStatusAdapter;
    private boolean mBound = false;
    private EasyLinkLoaderCallback<List<Device>> mDevicesLoaderCallbacks;
    private EasyLinkLoaderCallback<List<Room>> mRoomsLoaderCallbacks;
    private AsyncTaskManager mAsyncTaskManager;

    // The bound service providing device statuses
    private StatusUpdateService mStatusUpdateService;

    /**
     * Each onResume binds again, so this can run more than once. initLoader reuses an existing
     * loader with the same id and hands back its last result rather than starting a new fetch.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            StatusUpdateService.LocalBinder binder = (StatusUpdateService.LocalBinder) service;
            // Kept so onBindViewHolder can read the cached status of each device; until it is set,
            // rows are bound with a null status.
            mStatusUpdateService = binder.getService();
            mBound = true;

            // Instantiate loaders as soon as the service is connected
            Bundle deviceLoaderArgs = new Bundle();
            // The request to run is passed to the loader as a parcelable under ARG_CALLABLE.
            // Devices and rooms load independently, and the adapter reports no items until both
            // lists have arrived.
            deviceLoaderArgs.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
            getLoaderManager().initLoader(DEVICES_LOADER_ID, deviceLoaderArgs, mDevicesLoaderCallbacks);

            Bundle roomsLoaderArgs = new Bundle();
            roomsLoaderArgs.putParcelable("ARG_CALLABLE", EasylinkProvider.getRooms());
            getLoaderManager().initLoader(ROOMS_LOADER_ID, roomsLoaderArgs, mRoomsLoaderCallbacks);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Rows keep their current display; newly bound rows get a null status until the
            // service connects again.
            mBound = false;
            mStatusUpdateService = null;
        }

    };

    /**
     * New instance.
     *
     * @param args the args
     * @return the status fragment
     */
    public static StatusFragment newInstance(Bundle args) {
        // The arguments bundle may be null, in which case no filter applies and the footer stays
        // as inflated.
        final StatusFragment fragment = new StatusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * New instance.
     *
     * @param features the features
     * @param room     the room
     * @return the status fragment
     */
    public static StatusFragment newInstance(EnumSet<Device.Feature> features, Room room) {
        return newInstance(makeArgs(features, room));
    }

    /**
     * Make args.
     *
     * @param feature the feature
     * @return the bundle
     */
    public static Bundle makeArgs(final Device.Feature feature) {
        // Wraps a single feature in an EnumSet, so the footer's bulk controls can appear for LIGHT
        // or SHUTTER.
        return makeArgs(EnumSet.of(feature));
    }

    /**
     * Make args.
     *
     * @param features the features
     * @return the bundle
     */
    public static Bundle makeArgs(final EnumSet<Device.Feature> features) {
        return makeArgs(features, null);
    }

    /**
     * Make args.
     *
     * @param room the room
     * @return the bundle
     */
    public static Bundle makeArgs(final Room room) {
        return makeArgs(null, room);
    }

    /**
     * Make args.
     *
     * @param features the features
     * @param room     the room
     * @return the bundle
     */
    public static Bundle makeArgs(EnumSet<Device.Feature> features, Room room) {
        // Starting from null works because each setter creates the bundle when given null. The
        // result is therefore never null and always holds both keys, with null values for filters
        // that were not given.
        Bundle args = null;
        args = setFeaturesFilter(args, features);
        args = setRoomFilter(args, room);
        return args;
    }

    /**
     * Stored as a Serializable (EnumSet implements it); extractFeaturesFilter casts it back.
     */
    private static Bundle setFeaturesFilter(Bundle args, EnumSet<Device.Feature> features) {
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable(ARG_FEATURES_FILTER, features);
        return args;
    }

    private static EnumSet<Device.Feature> extractFeaturesFilter(Bundle args) {
        // Returns null both when there are no arguments and when the key holds null, and either
        // case means no feature filter.
        return args != null ? (EnumSet<Device.Feature>) args.getSerializable(ARG_FEATURES_FILTER) : null;
    }

    private static Bundle setRoomFilter(Bundle args, Room room) {
        if (args == null) {
            args = new Bundle();
        }
        args.putParcelable(ARG_ROOM_FILTER, room);
        return args;
    }

    private static Room extractRoomFilter(Bundle args) {
        // Only reached from filterDevices, after it has checked that the arguments are non-null.
        return args.getParcelable(ARG_ROOM_FILTER);
    }

    /**
     * Applies the feature filter, then the room filter, and also sets footer visibility as a side
     * effect, so the view must exist when it runs. Example: features {LIGHT} and room R keep
     * devices with the LIGHT feature in room R and show footer child 0; features {LIGHT, SHUTTER}
     * filter the same way but leave the footer hidden. Without arguments the input list comes back
     * unfiltered and the footer is untouched.
     */
    private List<Device> filterDevices(List<Device> devices) {
        Bundle args = getArguments();
        if (args != null) {
            Collection<Device> filteredDevices = devices;

            EnumSet<Device.Feature> features = extractFeaturesFilter(args);
            // Hidden by default on every load, so a bulk-control footer appears only when exactly
            // one feature is filtered and it is LIGHT or SHUTTER.
            mViewHolder.footer.setVisibility(View.GONE);
            if (features != null) {
                if (features.size() == 1) {
                    // Control all only when filtering by one feature
                    if (features.contains(Device.Feature.LIGHT)) {
                        mViewHolder.footer.setVisibility(View.VISIBLE);
                        // Child 0 is used for lights and child 1 for shutters, so the order of the
                        // switcher's children in the layout must match.
                        mViewHolder.footer.setDisplayedChild(0);
                    } else if (features.contains(Device.Feature.SHUTTER)) {
                        mViewHolder.footer.setVisibility(View.VISIBLE);
                        mViewHolder.footer.setDisplayedChild(1);
                    }
                }
                filteredDevices = Device.filter(filteredDevices, features);
            }
            Room room = extractRoomFilter(args);
            if (room != null) {
                filteredDevices = Device.filter(filteredDevices, room);
            }
            // Copied into an ArrayList because the filters return a Collection, while the adapter
            // indexes devices by position.
            devices = new ArrayList<Device>(filteredDevices);
        }
        return devices;
    }

    private boolean hasFilter() {
        boolean hasFilter = false;
        Bundle args = getArguments();
        if (args != null) {
            // Checks for the keys being present, not for their values being non-null.
            hasFilter = args.containsKey(ARG_ROOM_FILTER) || args.containsKey(ARG_FEATURES_FILTER);
        }
        return hasFilter;
    }

    private boolean isDrawerOpen() {
        final Activity activity = getActivity();
        // A host that is not MainActivity counts as having its drawer closed.
        return activity != null && activity instanceof MainActivity && ((MainActivity) activity).isDrawerOpen();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Background work for bulk commands runs through this manager, which follows the
        // fragment's onStart and onStop.
        mAsyncTaskManager = new AsyncTaskManager(getFragmentManager());
        // Created once per fragment rather than per view, so the loaded data survives the view
        // being destroyed and rebuilt.
        mStatusAdapter = new StatusAdapter();
        // Created in onCreate so both callbacks exist before the service can connect and start the
        // loaders.
        mDevicesLoaderCallbacks = new EasyLinkLoaderCallback<List<Device>>(getActivity(), getFragmentManager()) {

            @Override
            public void onLoadFinished(Loader<Response<List<Device>>> loader, Response<List<Device>> response) {
                super.onLoadFinished(loader, response);
                // Only a successful response changes the list; on an error the adapter keeps what
                // it already shows.
                if (response.data != null && response.error == 0) {
                    // Sorting by room id makes each room's devices contiguous, which setDevices
                    // needs because it starts a new group wherever the room id changes.
                    // Collections.sort is stable, so devices keep their order within a room. The
                    // list is sorted in place.
                    Collections.sort(response.data, mDeviceComparator);
                    // The fragment's mDevices and the adapter's list are the same filtered list,
                    // so bulk commands go to exactly the devices shown.
                    mDevices = filterDevices(response.data);
                    mStatusAdapter.setDevices(mDevices);
                }
            }

        };
        mRoomsLoaderCallbacks = new EasyLinkLoaderCallback<List<Room>>(getActivity(), getFragmentManager()) {

            @Override
            public void onLoadFinished(Loader<Response<List<Room>>> loader, Response<List<Room>> response) {
                super.onLoadFinished(loader, response);
                if (response.data != null && response.error == 0) {
                    // Rows are only produced once rooms have arrived as well, because header rows
                    // look their room up by id.
                    mStatusAdapter.setRooms(response.data);
                }
            }

        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding here and unbinding in onPause keep the connection only while the fragment is in
        // the foreground; BIND_AUTO_CREATE creates the service if it is not running.
        Intent intent = new Intent(getActivity(), StatusUpdateService.class);
        getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume's bind is released even if it has not connected yet, or has disconnected. The
        // flag is cleared here as well, so a later callback cannot leave it true.
        getActivity().unbindService(mServiceConnection);
        mBound = false;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        mAsyncTaskManager.onStart(getActivity());
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        mAsyncTaskManager.onStop(getActivity());
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The sort, add and heating menu is shown only on the unfiltered list with the drawer
        // closed.
        if (!isDrawerOpen() && !hasFilter()) {
            inflater.inflate(R.menu.status, menu);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_sort:
                // Each handled item returns true so the event is not passed on.
                startActivityForResult(DevicesActivity.newIntent(getActivity()), REQUEST_CODE_SORT_DEVICES);
                return true;

            case R.id.action_add_device:
                startActivityForResult(AddDeviceActivity.newIntent(getActivity()), REQUEST_CODE_ADD_DEVICE);
                return true;

            case R.id.action_thermal:
                // This cast assumes the host is MainActivity.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.changeSection(MainActivity.Section.HEATING);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An added, edited or reordered device, and a room added with it, show once the lists are fetched again.
        Bundle deviceLoaderArgs = new Bundle();
        // restartLoader drops the previous loader and its cached result so the lists are fetched
        // again; initLoader would hand back the stale data. This runs for every request code and
        // result code, including a cancelled activity.
        deviceLoaderArgs.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
        getLoaderManager().restartLoader(DEVICES_LOADER_ID, deviceLoaderArgs, mDevicesLoaderCallbacks);
        Bundle roomsLoaderArgs = new Bundle();
        roomsLoaderArgs.putParcelable("ARG_CALLABLE", EasylinkProvider.getRooms());
        getLoaderManager().restartLoader(ROOMS_LOADER_ID, roomsLoaderArgs, mRoomsLoaderCallbacks);
    }

    /**
     * Send a command to all displayed devices
     *
     * @param cmd  - Command
     * @param data - Data
     */
    private void sendCmdToAll(Device.Command cmd, byte... data) {
        // One callable is built per displayed device, and VectorCallable combines them into a
        // single background task. No extra data bytes are passed by the footer buttons.
        ArrayList<EasylinkProvider.Callable<Void>> callables = new ArrayList<EasylinkProvider.Callable<Void>>();
        for (Device device : mDevices) {
            callables.add(EasylinkProvider.sendCmd(device, cmd, data));
        }
        mAsyncTaskManager.newTask(new EasylinkProvider.VectorCallable(callables), null);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mViewHolder = new ViewHolder();

        final View root = inflater.inflate(R.layout.fragment_status, container, false);
        // The four buttons are looked up inside the switcher, whose visible child is chosen in
        // filterDevices.
        mViewHolder.footer = (ViewSwitcher) root.findViewById(R.id.footer);
        mViewHolder.footer.findViewById(R.id.action_all_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sent to every device currently in mDevices, which for a visible light footer is
                // the LIGHT-filtered list.
                sendCmdToAll(Device.Command.ON);
            }
        });
        mViewHolder.footer.findViewById(R.id.action_all_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCmdToAll(Device.Command.OFF);
            }
        });
        mViewHolder.footer.findViewById(R.id.action_all_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCmdToAll(Device.Command.SHUTTER_OPEN);
            }
        });
        mViewHolder.footer.findViewById(R.id.action_all_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCmdToAll(Device.Command.SHUTTER_CLOSE);
            }
        });

        RecyclerView statusList = (RecyclerView) root.findViewById(R.id.status_list);
        // The same adapter instance is attached to each newly created list, so a rebuilt view
        // shows the data loaded earlier.
        statusList.setAdapter(mStatusAdapter);
        statusList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mViewHolder = null;
        // Rows still attached when the view is torn down never get onViewDetachedFromWindow from
        // this adapter's bookkeeping. Their receivers are released here so later broadcasts stop
        // reaching views that are gone; one already queued is dropped by the receiver itself.
        for (RecyclerView.ViewHolder holder : mViewHolders) {
            // Every holder in the set is an AbstractStatusViewHolder, so this cast holds.
            BroadcastReceiver receiver = ((OnStatusUpdate) holder).getBroadcastReceiver();
            StatusUpdateService.unregisterDeviceStatusUpdateReceiver(receiver);
        }
        // Clearing the set means a detach callback that comes later for these holders finds
        // nothing to remove and does not unregister a second time.
        mViewHolders.clear();
    }

    /**
     * Maps flat list positions onto room headers and devices. With devices in rooms [A, A, B], the
     * group start indexes are [0, 3], giving position 0 header A, 1 and 2 the first two devices, 3
     * header B and 4 the last device, for 5 items in total.
     */
    private class StatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type ids; NO_STATUS_VIEW_TYPE is the fallback for devices whose type matches no
         * status layout.
         */
        private static final int ROOM_VIEW_TYPE = 0;
        private static final int SWITCH_VIEW_TYPE = 1;
        private static final int DIMMER_VIEW_TYPE = 2;
        private static final int SHUTTER_VIEW_TYPE = 3;
        private static final int DOOR_SENSOR_VIEW_TYPE = 4;
        private static final int TEMPERATURE_SENSOR_VIEW_TYPE = 5;
        private static final int THERMAL_VIEW_TYPE = 6;
        private static final int SHUTTER433_VIEW_TYPE = 7;
        private static final int SWITCH433_VIEW_TYPE = 8;
        private static final int NO_STATUS_VIEW_TYPE = -1;

        private LayoutInflater mInflater;
        /**
         * Rooms keyed by id so a header row can find its room from a device's room id.
         */
        private SparseArray<Room> mRooms;
        private List<Device> mDevices;
        /**
         * Adapter positions of the header rows, in ascending order, which Arrays.binarySearch in
         * getItem and getItemViewType relies on.
         */
        private int[] mGroupStartIndexes;

        public StatusAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        public void setRooms(List<Room> rooms) {
            if (rooms != null) {
                // A duplicate room id keeps the room that comes last in the list.
                mRooms = new SparseArray<Room>();
                for (Room room : rooms) {
                    mRooms.put(room.getId(), room);
                }
            } else {
                mRooms = null;
            }
            notifyDataSetChanged();
        }

        /**
         * Computes the adapter position of each header in one pass over the sorted devices. A
         * header's position is the index of the group's first device plus the number of headers
         * before it: for rooms [A, A, B], device 2 starts the second group at 2 + 1 = 3. An empty
         * list gives no groups and no items.
         */
        public void setDevices(List<Device> devices) {
            mDevices = devices;
            mGroupStartIndexes = null;
            if (devices != null) {
                // Compute the index of data at which each group begins.
                int groupCount = 0;
                final int itemsCount = mDevices.size();
                // Sized for the worst case of one group per device, then trimmed to groupCount
                // below.
                int[] tempGroupStartIndexes = new int[itemsCount];
                Device previousItem = null;
                for (int i = 0; i < itemsCount; i++) {
                    final Device currentItem = mDevices.get(i);
                    // Only neighbouring devices are compared, so grouping is correct only when
                    // devices of the same room are contiguous.
                    if (previousItem == null || !belongToSameGroup(previousItem, currentItem)) {
                        tempGroupStartIndexes[groupCount] = i + groupCount;
                        groupCount++;
                    }
                    previousItem = currentItem;
                }
                mGroupStartIndexes = new int[groupCount];
                System.arraycopy(tempGroupStartIndexes, 0, mGroupStartIndexes, 0, groupCount);
            }
            notifyDataSetChanged();

        }

        /**
         * Devices are in the same group when their room ids are equal.
         */
        boolean belongToSameGroup(Device item1, Device item2) {
            return item1.getRoomId() == item2.getRoomId();
        }

        private void launchDeviceDetailActivity(Device device) {
            // Only devices with a status reader or a command group open the detail screen; a click
            // on any other device does nothing.
            if (device.getType().getStatusReaderFactory() != null || device.getType().getCommandGroup() != null) {
                final Intent intent = DeviceActivity.newIntent(getActivity(), device.getId(), device.getName());
                startActivityForResult(intent, REQUEST_CODE_SHOW_DEVICE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Types outside this switch leave the holder null; getItemViewType only returns types
            // handled here.
            RecyclerView.ViewHolder viewHolder = null;
            View view = null;
            switch (viewType) {
                case NO_STATUS_VIEW_TYPE:
                    view = mInflater.inflate(R.layout.item_status_no_status, parent, false);
                    viewHolder = new NoStatusViewHolder(view);
                    break;
                case ROOM_VIEW_TYPE:
                    view = mInflater.inflate(R.layout.item_status_room, parent, false);
                    viewHolder = new RoomViewHolder(view);
                    break;
                case SWITCH_VIEW_TYPE:
                case SWITCH433_VIEW_TYPE:
                    // Plain and 433 switch rows share one holder class and differ only in layout.
                    final int layoutId = viewType == SWITCH_VIEW_TYPE ? R.layout.item_status_switch : R.layout.item_status_switch433;
                    view = mInflater.inflate(layoutId, parent, false);
                    viewHolder = new SwitchViewHolder(view);
                    // A final copy lets the listener read the holder's current device when
                    // clicked, not the device it had when created.
                    final RecyclerView.ViewHolder holder = viewHolder;
                    // Switch, dimmer, shutter, door and temperature rows are clickable. The listener reads the
                    // holder's current device at click time, so it follows the row when it is
                    // rebound.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchDeviceDetailActivity(((AbstractStatusViewHolder) holder).device);
                        }
                    });
                    break;
                case DIMMER_VIEW_TYPE:
                    view = mInflater.inflate(R.layout.item_status_dimmer, parent, false);
                    viewHolder = new DimmerViewHolder(view);

                    final RecyclerView.ViewHolder dimmerHolder = viewHolder;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchDeviceDetailActivity(((AbstractStatusViewHolder) dimmerHolder).device);
                        }
                    });
                    break;
                case SHUTTER_VIEW_TYPE:
                case SHUTTER433_VIEW_TYPE:
                    // Plain and 433 shutter rows likewise share ShutterViewHolder with different
                    // layouts.
                    view = mInflater.inflate(viewType == SHUTTER_VIEW_TYPE ? R.layout.item_status_shutter : R.layout.item_status_shutter433, parent, false);
                    viewHolder = new ShutterViewHolder(view);

                    final RecyclerView.ViewHolder shutterHolder = viewHolder;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchDeviceDetailActivity(((AbstractStatusViewHolder) shutterHolder).device);
                        }
                    });
                    break;
                case DOOR_SENSOR_VIEW_TYPE:
                    view = mInflater.inflate(R.layout.item_status_door, parent, false);
                    viewHolder = new DoorViewHolder(view);

                    final RecyclerView.ViewHolder doorHolder = viewHolder;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchDeviceDetailActivity(((AbstractStatusViewHolder) doorHolder).device);
                        }
                    });
                    break;
                case TEMPERATURE_SENSOR_VIEW_TYPE:
                    view = mInflater.inflate(R.layout.item_status_temperature, parent, false);
                    viewHolder = new TemperatureViewHolder(view);

                    final RecyclerView.ViewHolder temperatureHolder = viewHolder;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchDeviceDetailActivity(((AbstractStatusViewHolder) temperatureHolder).device);
                        }
                    });
                    break;
                case THERMAL_VIEW_TYPE:
                    view = mInflater.inflate(R.layout.item_status_thermal, parent, false);
                    // Thermal rows get no click listener, so tapping them opens nothing.
                    viewHolder = new ThermalViewHolder(view);
                    break;
                default:
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The view type is computed again from the position instead of read from the holder;
            // both come from getItemViewType.
            int viewType = getItemViewType(position);
            switch (viewType) {
                case NO_STATUS_VIEW_TYPE: {
                    // Bind info about device
                    Device device = (Device) getItem(position);
                    NoStatusViewHolder viewHolder = (NoStatusViewHolder) holder;
                    viewHolder.name.setText(device.getName());
                    break;
                }
                case ROOM_VIEW_TYPE: {
                    final Room room = (Room) getItem(position);
                    if (room != null) {
                        // Bind info about the room
                        RoomViewHolder viewHolder = (RoomViewHolder) holder;
                        viewHolder.name.setText(room.getName());
                    } else {
                        RoomViewHolder viewHolder = (RoomViewHolder) holder;
                        // Shown when a group's room id has no entry in the loaded rooms.
                        viewHolder.name.setText("Unknown room");
                    }
                    break;
                }
                case SWITCH_VIEW_TYPE:
                case SWITCH433_VIEW_TYPE: {
                    // Bind info about device
                    Device device = (Device) getItem(position);
                    SwitchViewHolder viewHolder = (SwitchViewHolder) holder;
                    viewHolder.name.setText(device.getName());
                    // Reading the cached status here lets a recycled row show its new device's
                    // state at once, without waiting for the next broadcast.
                    final DeviceStatus status = mStatusUpdateService != null ? mStatusUpdateService.getDeviceStatus(device.getId()) : null;
                    // The device must be set first, because onStatusUpdated ignores ids that do
                    // not match the holder's device.
                    viewHolder.setDevice(device);
                    viewHolder.onStatusUpdated(device.getId(), status);
                    break;
                }
                case DIMMER_VIEW_TYPE: {
                    // Bind info about device
                    Device device = (Device) getItem(position);
                    DimmerViewHolder viewHolder = (DimmerViewHolder) holder;
                    viewHolder.name.setText(device.getName());
                    final DeviceStatus status = mStatusUpdateService != null ? mStatusUpdateService.getDeviceStatus(device.getId()) : null;
                    viewHolder.setDevice(device);
                    viewHolder.onStatusUpdated(device.getId(), status);
                    break;
                }
                case SHUTTER_VIEW_TYPE:
                case SHUTTER433_VIEW_TYPE: {
                    // Bind info about device
                    Device device = (Device) getItem(position);
                    ShutterViewHolder viewHolder = (ShutterViewHolder) holder;
                    viewHolder.name.setText(device.getName());
                    final DeviceStatus status = mStatusUpdateService != null ? mStatusUpdateService.getDeviceStatus(device.getId()) : null;
                    viewHolder.setDevice(device);
                    viewHolder.onStatusUpdated(device.getId(), status);
                    break;
                }
                case DOOR_SENSOR_VIEW_TYPE: {
                    // Bind info about device
                    Device device = (Device) getItem(position);
                    DoorViewHolder viewHolder = (DoorViewHolder) holder;
                    viewHolder.name.setText(device.getName());
                    final DeviceStatus status = mStatusUpdateService != null ? mStatusUpdateService.getDeviceStatus(device.getId()) : null;
                    viewHolder.setDevice(device);
                    viewHolder.onStatusUpdated(device.getId(), status);
                    break;
                }
                case TEMPERATURE_SENSOR_VIEW_TYPE: {
                    // Bind info about device
                    Device device = (Device) getItem(position);
                    TemperatureViewHolder viewHolder = (TemperatureViewHolder) holder;
                    viewHolder.name.setText(device.getName());
                    final DeviceStatus status = mStatusUpdateService != null ? mStatusUpdateService.getDeviceStatus(device.getId()) : null;
                    viewHolder.setDevice(device);
                    viewHolder.onStatusUpdated(device.getId(), status);
                    break;
                }
                case THERMAL_VIEW_TYPE: {
                    // Bind info about device
                    Device device = (Device) getItem(position);
                    ThermalViewHolder viewHolder = (ThermalViewHolder) holder;
                    viewHolder.name.setText(device.getName());
                    // Thermal rows show only the device name and a heating or cooling icon; they
                    // get no status.
                    viewHolder.type.setImageResource(device.getType().hasFeature(Device.Feature.THERMAL_COOLER) ? R.drawable.icon_airco_status : R.drawable.icon_chauffage_status);
                    break;
                }
                default:
                    break;
            }
        }

        public Object getItem(int position) {
            // Arrays.binarySearch returns a header's group number when the position is a header,
            // or minus the count of earlier headers minus one. With starts [0, 3], position 4
            // gives -3, so the device index is 4 - 3 + 1 = 2; position 3 gives 1, so the device
            // index is 3 - 1 = 2, the group's first device.
            int index = Arrays.binarySearch(mGroupStartIndexes, position);
            final Device device = mDevices.get(index < 0 ? +position + index + 1 : position - index);
            // For a header, returns the room of its group's first device, which can be null if
            // that room is not loaded.
            return index >= 0 ? mRooms.get(device.getRoomId()) : device;
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // A new receiver is created on each attach and kept on the holder so
            // onViewDetachedFromWindow can unregister that same instance.
            StatusUpdateBroadcastReceiver receiver = new StatusUpdateBroadcastReceiver((OnStatusUpdate) holder);
            mViewHolders.add(holder);
            StatusUpdateService.registerDeviceStatusUpdateReceiver(receiver);
            ((OnStatusUpdate) holder).setBroadcastReceiver(receiver);
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            BroadcastReceiver receiver = ((OnStatusUpdate) holder).getBroadcastReceiver();
            // remove returns false once onDestroyView has already cleared the set and released
            // this receiver, so it is not unregistered twice.
            if (mViewHolders.remove(holder)) {
                StatusUpdateService.unregisterDeviceStatusUpdateReceiver(receiver);
            }
            super.onViewDetachedFromWindow(holder);
        }

        @Override
        public int getItemCount() {
            // Zero until both lists have loaded; after that, devices plus one header per group.
            return mDevices != null && mRooms != null ? mDevices.size() + mGroupStartIndexes.length : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Default item view type is NO_STATUS_VIEW_TYPE
            int viewType = NO_STATUS_VIEW_TYPE;

            int index = Arrays.binarySearch(mGroupStartIndexes, position);
            if (index < 0) {
                // Same index arithmetic as getItem: the position plus the negative search result
                // plus one gives the device index.
                final Device device = mDevices.get(position + index + 1);
                Device.StatusReaderFactory readerFactory = device.getType().getStatusReaderFactory();
                Device.CommandGroup commandGroup = device.getType().getCommandGroup();
                // A status reader factory takes precedence over a command group, and a factory
                // missing from this switch leaves the row as NO_STATUS. With no factory, both
                // SWITCH and SWITCH_433 command groups use the 433 switch layout. Thermal is
                // checked only when neither a factory nor a command group is present.
                if (readerFactory != null) {
                    switch (readerFactory) {
                        case SWITCH:
                            viewType = SWITCH_VIEW_TYPE;
                            break;
                        case DIMMER:
                            viewType = DIMMER_VIEW_TYPE;
                            break;
                        case SHUTTER:
                            viewType = SHUTTER_VIEW_TYPE;
                            break;
                        case DOOR_SENSOR:
                            viewType = DOOR_SENSOR_VIEW_TYPE;
                            break;
                        case TEMPERATURE_SENSOR:
                            viewType = TEMPERATURE_SENSOR_VIEW_TYPE;
                            break;
                    }
                } else if (commandGroup != null) {
                    switch (commandGroup) {
                        case SWITCH:
                        case SWITCH_433:
                            viewType = SWITCH433_VIEW_TYPE;
                            break;
                        case DIMMER:
                            viewType = DIMMER_VIEW_TYPE;
                            break;
                        case SHUTTER:
                            viewType = SHUTTER_VIEW_TYPE;
                            break;
                        case SHUTTER_433:
                            viewType = SHUTTER433_VIEW_TYPE;
                            break;
                    }
                } else if (device.getType().hasFeature(Device.Feature.THERMAL)) {
                    viewType = THERMAL_VIEW_TYPE;
                }
            } else {
                viewType = ROOM_VIEW_TYPE;
            }
            return viewType;
        }

        /**
         * Headers also extend AbstractStatusViewHolder so that every holder can be cast to
         * OnStatusUpdate on attach and detach; their updateStatus does nothing.
         */
        class RoomViewHolder extends AbstractStatusViewHolder {
            TextView name;

            public RoomViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
            }

            @Override
            public void updateStatus(DeviceStatus.Reader reader) {
                // Do nothing
            }
        }

        class NoStatusViewHolder extends AbstractStatusViewHolder {
            TextView name;

            public NoStatusViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
            }

            @Override
            public void updateStatus(DeviceStatus.Reader reader) {
                // Do nothing
            }
        }

        class SwitchViewHolder extends AbstractStatusViewHolder {
            TextView name;
            TextView status;
            ImageView image;

            public SwitchViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                status = (TextView) itemView.findViewById(R.id.status);
                image = (ImageView) itemView.findViewById(R.id.image);
            }

            @Override
            public void updateStatus(DeviceStatus.Reader reader) {
                // A null reader, meaning no status is cached yet, leaves the status text and icon
                // as they were.
                DeviceStatus.SwitchReader switchReader = (DeviceStatus.SwitchReader) reader;
                if (switchReader != null) {
                    if (switchReader.isOn()) {
                        status.setText(R.string.on);
                        status.setTextColor(getResources().getColorStateList(R.color.switch_on));
                    } else {
                        status.setText(R.string.off);
                        status.setTextColor(getResources().getColorStateList(R.color.switch_off));
                    }
                    image.setImageResource(switchReader.isOn() ? R.drawable.icon_light_on_dashboard : R.drawable.icon_light_off_dashboard);
                    status.setActivated(true);
                }
            }
        }

        class DimmerViewHolder extends AbstractStatusViewHolder {
            TextView name;
            TextView value;
            ImageView image;

            public DimmerViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                value = (TextView) itemView.findViewById(R.id.value);
                image = (ImageView) itemView.findViewById(R.id.image);
            }

            @Override
            public void updateStatus(DeviceStatus.Reader reader) {
                DeviceStatus.DimmerReader dimmerReader = (DeviceStatus.DimmerReader) reader;
                if (dimmerReader != null) {
                    if (dimmerReader.isOn()) {
                        // An off dimmer always shows 0 %, whatever level it stores; %% prints a
                        // literal percent sign.
                        value.setText(String.format("%d %%", dimmerReader.getDimmerValue()));
                    } else {
                        value.setText(String.format("%d %%", 0));
                    }
                    image.setImageResource(dimmerReader.isOn() ? R.drawable.icon_light_on_dashboard : R.drawable.icon_light_off_dashboard);
                }
            }

        }

        class ShutterViewHolder extends AbstractStatusViewHolder {
            TextView name;
            TextView status;
            ImageView image;

            public ShutterViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                status = (TextView) itemView.findViewById(R.id.status);
                image = (ImageView) itemView.findViewById(R.id.image);
            }

            @Override
            public void updateStatus(DeviceStatus.Reader reader) {
                DeviceStatus.ShutterReader shutterReader = (DeviceStatus.ShutterReader) reader;
                if (reader != null) {
                    // The numeric position is mapped to CLOSE, OPEN or another value; any other
                    // value shows as a percentage with the status not activated.
                    DeviceStatus.ShutterReader.ShutterPosition position = DeviceStatus.ShutterReader.ShutterPosition.fromPosition(shutterReader.getPosition());
                    switch (position) {
                        case CLOSE:
                            status.setActivated(true);
                            status.setTextColor(getResources().getColorStateList(R.color.switch_off));
                            status.setText(R.string.closed);
                            break;
                        case OPEN:
                            status.setActivated(true);
                            status.setTextColor(getResources().getColorStateList(R.color.switch_on));
                            status.setText(R.string.opened);
                            break;
                        default: // Intermediate position
                            status.setActivated(false);
                            status.setText(String.format("%d %%", shutterReader.getPosition()));
                            break;
                    }
                    image.setImageResource(shutterReader.getPositionSmallDrawableResId());
                }
            }

        }

        class DoorViewHolder extends AbstractStatusViewHolder {
            TextView name;
            TextView status;

            public DoorViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                status = (TextView) itemView.findViewById(R.id.status);
            }

            @Override
            public void updateStatus(DeviceStatus.Reader reader) {
                DeviceStatus.DoorReader doorReader = (DeviceStatus.DoorReader) reader;
                if (doorReader != null) {
                    // Opened and closed use the switch colours; any other door status, and a
                    // missing reader, use the neutral button colour and are not activated.
                    if (doorReader.getStatus() == DeviceStatus.DoorReader.DoorStatus.OPENED) {
                        status.setTextColor(getResources().getColorStateList(R.color.switch_on));
                        status.setActivated(true);
                    } else if (doorReader.getStatus() == DeviceStatus.DoorReader.DoorStatus.CLOSED) {
                        status.setTextColor(getResources().getColorStateList(R.color.switch_off));
                        status.setActivated(true);
                    } else {
                        status.setActivated(false);
                        status.setTextColor(getResources().getColorStateList(R.color.button_text_color));
                    }
                    status.setText(doorReader.getStatus().getTextResId());
                } else {
                    status.setActivated(false);
                    status.setTextColor(getResources().getColorStateList(R.color.button_text_color));
                    status.setText(DeviceStatus.DoorReader.DoorStatus.UNKNOWN.getTextResId());
                }
            }

        }

        class TemperatureViewHolder extends AbstractStatusViewHolder {
            TextView name;
            TextView temperature;

            public TemperatureViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                temperature = (TextView) itemView.findViewById(R.id.temperature);
            }

            @Override
            public void updateStatus(DeviceStatus.Reader reader) {
                DeviceStatus.TemperatureReader temperatureReader = (DeviceStatus.TemperatureReader) reader;
                if (temperatureReader != null) {
                    temperature.setText(temperatureReader.getTemperatureString());
                } else {
                    // With no reader the row shows a placeholder text instead of keeping the last
                    // temperature.
                    temperature.setText(DeviceStatus.TemperatureReader.getNoValueTemperatureString(getActivity()));
                }
            }

        }

        class ThermalViewHolder extends AbstractStatusViewHolder {
            TextView name;
            ImageView type;

            public ThermalViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                type = (ImageView) itemView.findViewById(R.id.thermal_type);
            }

            @Override
            public void updateStatus(DeviceStatus.Reader reader) {
            }

        }

        /**
         * Shared base for every row type: holds the row's receiver and its bound device, and turns
         * a raw status into a reader for the subclass's updateStatus.
         */
        abstract class AbstractStatusViewHolder extends RecyclerView.ViewHolder implements OnStatusUpdate {

            StatusUpdateBroadcastReceiver receiver;
            Device device;

            public AbstractStatusViewHolder(View itemView) {
                super(itemView);
            }

            public void setBroadcastReceiver(StatusUpdateBroadcastReceiver receiver) {
                this.receiver = receiver;
            }

            public void setDevice(Device device) {
                this.device = device;
            }

            public BroadcastReceiver getBroadcastReceiver() {
                return this.receiver;
            }

            @Override
            public void onStatusUpdated(String deviceId, DeviceStatus status) {
                // Every registered receiver gets the broadcast for any device, so each row keeps
                // only the update whose id matches its own device, compared case-insensitively.
                // Headers and rows not yet bound are skipped.
                if (getItemViewType() != ROOM_VIEW_TYPE && device != null && deviceId.equalsIgnoreCase(device.getId())) {
                    Device.StatusReaderFactory factory = device.getType().getStatusReaderFactory();
                    DeviceStatus.Reader reader = null;
                    // The reader stays null when there is no status or the device type has no
                    // reader factory, and updateStatus is still called with that null.
                    if (status != null && factory != null) {
                        reader = factory.createReader(status);
                    }
                    updateStatus(reader);
                }
            }

            public abstract void updateStatus(DeviceStatus.Reader reader);

        }

    }

    /**
     * One instance per attached row, forwarding status broadcasts to that row alone.
     */
    private class StatusUpdateBroadcastReceiver extends BroadcastReceiver {

        private OnStatusUpdate viewHolder;
        private Date pauseUntil = new Date();

        public StatusUpdateBroadcastReceiver(OnStatusUpdate viewHolder) {
            this.viewHolder = viewHolder;
        }

        /**
         * The end of the pause is counted from the current time and overwrites any earlier pause
         * rather than extending it.
         */
        public void pauseUpdatesFor(long delay) {
            Date now = new Date();
            pauseUntil.setTime(now.getTime() + delay);
        }

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Date now = new Date();
            // The sender must put the id and the parcelable status under these exact extra keys.
            final String deviceId = intent.getStringExtra("ARG_DEVICE_ID");
            final DeviceStatus status = intent.getParcelableExtra("ARG_DEVICE_STATUS");
            // Updates are dropped until pauseUntil has strictly passed. pauseUntil starts at
            // construction time, so updates flow at once unless pauseUpdatesFor was called.
            // Calling pauseUpdatesFor(2000) drops broadcasts for the next two seconds. A broadcast
            // queued before the fragment went is dropped too: its rows can no longer read resources.
            if (now.after(pauseUntil) && isAdded()) {
                viewHolder.onStatusUpdated(deviceId, status);
            }
        }
    }

    /**
     * Contract between the adapter, its holders and the receivers; AbstractStatusViewHolder is the
     * only implementation here.
     */
    private interface OnStatusUpdate {

        BroadcastReceiver getBroadcastReceiver();

        void setBroadcastReceiver(StatusUpdateBroadcastReceiver receiver);

        void onStatusUpdated(String deviceId, DeviceStatus status);

    }

    /**
     * Views of the fragment's own layout, kept apart from the adapter's row holders.
     */
    private static class ViewHolder {
        private ViewSwitcher footer;
    }

    /**
     * Orders devices by ascending room id so each room's devices sit together before grouping.
     */
    private static final Comparator<Device> mDeviceComparator = new Comparator<Device>() {
        @Override
        public int compare(Device lhs, Device rhs) {
            return lhs.getRoomId() - rhs.getRoomId();
        }
    };

    /**
     * Rows currently attached with a registered receiver, in attach order; onDestroyView walks it
     * to unregister every remaining receiver.
     */
    private Set<RecyclerView.ViewHolder> mViewHolders = new LinkedHashSet<RecyclerView.ViewHolder>();

    /**
     * The filtered list currently displayed and the target of the footer's bulk commands; it stays
     * null until the first successful device load.
     */
    private List<Device> mDevices;
}
