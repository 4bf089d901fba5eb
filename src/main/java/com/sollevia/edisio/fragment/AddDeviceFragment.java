/*
 * Runs a screen that registers one or more devices from a captured radio frame. On first creation
 * it clears the frame buffer through an async task, then starts a loader with a 1000 ms
 * auto-refresh delay. The first non-empty, error-free frame locks the model spinner, shows the
 * device id and stops that loader. The model spinner fills the type list, the chosen type shows up
 * to four channel rows, and the main room spinner copies its choice to every channel row. Rooms
 * come from a second loader that is reloaded on a local broadcast, and saving sends one add
 * request per channel, or a single one.
 */
package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.loader.AsyncTaskManager.AsyncTaskManagerHolder;
import com.sollevia.chacondio.api.loader.AsyncTaskManager.OnPostExecute;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Device.Model;
import com.sollevia.chacondio.api.model.Device.Type;
import com.sollevia.chacondio.api.model.RFBuffer;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Room;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.api.provider.EasylinkProvider.Callable;
import com.sollevia.chacondio.api.provider.EasylinkProvider.VectorCallable;
import com.sollevia.edisio.loader.EasyLinkLoaderCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the AsyncTaskManagerHolder so that code reaching the fragment through that interface
 * can share its task manager. Views are bound in onCreateView and released in onDestroyView, while
 * callbacks and adapters live from onCreate onward.
 */
public class AddDeviceFragment extends Fragment implements AsyncTaskManagerHolder {

    /**
     * Loader ids passed to the LoaderManager; restartLoader, initLoader, getLoader and
     * destroyLoader use them to find the same loader again.
     */
    private static final int ROOMS_LOADER = 0;
    private static final int RF_BUFFER_LOADER = 1;

    /**
     * findNewRoomId tries room ids 1 to 127 and stops below this bound.
     */
    private static final int MAX_ROOMS = 128;

    private AsyncTaskManager mAsyncTaskManager;
    /**
     * The captured frame, or null before the first capture and after a reset. saveDevice returns
     * early while it is null, and the RF callback compares its device id with the one in each new
     * response.
     */
    private RFBuffer mRFBuffer;

    private Spinner mDeviceModel;
    private DeviceModelAdapter mDeviceModelAdapter;

    private Spinner mDeviceType;
    private DeviceTypeAdapter mDeviceTypeAdapter;

    private Spinner mDeviceRoom;
    private RoomSpinnerAdapter mRoomsAdapter;

    private EditText mDeviceName;

    private TextView mDeviceId;

    private EasyLinkLoaderCallback<RFBuffer> mRFBufferLoaderCallback;
    private EasyLinkLoaderCallback<List<Room>> mRoomsLoaderCallback;

    /**
     * Created in onCreate, so the runnables it posts run on the thread that created the fragment.
     */
    private Handler mHandler;

    /**
     * Four slots each, indexed so that slot i belongs to channel i + 1. Each type's channel-type
     * array must fit these four slots, because the type listener and saveDevice index them with
     * the same i.
     */
    private Spinner[] mDeviceRoomChannels;
    private EditText[] mDeviceNameChannels;

    private View[] mDeviceLayoutChannels;
    private TextView[] mDeviceTypeTitleChannels;

    public static AddDeviceFragment newInstance() {
        return new AddDeviceFragment();
    }

    @Override
    public AsyncTaskManager getAsyncTaskManager() {
        return mAsyncTaskManager;
    }

    /**
     * Any local broadcast with action ACTION_REFRESH_ROOMS restarts the rooms loader with a fresh
     * getRooms callable, so the room list is fetched again. It is registered in onCreateView and
     * unregistered in onDestroyView.
     */
    private BroadcastReceiver mRefreshRoomsBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Bundle args = new Bundle();
            args.putParcelable("ARG_CALLABLE", EasylinkProvider.getRooms());

            // restartLoader drops the running rooms loader and builds a new one from these args,
            // whereas initLoader would reuse an existing loader and ignore new args.
            getLoaderManager().restartLoader(ROOMS_LOADER, args, mRoomsLoaderCallback);
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        mDeviceRoomChannels = new Spinner[4];
        mDeviceNameChannels = new EditText[4];
        mDeviceLayoutChannels = new View[4];
        mDeviceTypeTitleChannels = new TextView[4];
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
        // Both callbacks are built here, before any view exists, because onActivityCreated and
        // resetUI start loaders with them. Their onLoadFinished bodies use views that are bound in
        // onCreateView.
        mRFBufferLoaderCallback = new EasyLinkLoaderCallback<RFBuffer>(getActivity(), getFragmentManager()) {

            @Override
            public void onLoadFinished(final Loader<Response<RFBuffer>> responseLoader, final Response<RFBuffer> response) {
                super.onLoadFinished(responseLoader, response);

                // A response is accepted only when it has data, a zero error code and a non-empty
                // buffer, and when no frame is held yet or its device id differs from the held
                // one. Repeated polls of the same device therefore do not redraw the form. Because
                // resetUI sets mRFBuffer to null, the first frame after a reset is always
                // accepted.
                if (response.data != null
                        && response.error == 0
                        && !response.data.isEmpty()
                        && (mRFBuffer == null || !mRFBuffer.getDeviceId().equals(response.data.getDeviceId()))) {
                    mRFBuffer = response.data;

                    // updateUI runs as a posted runnable instead of directly inside the load
                    // callback.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            updateUI();
                        }
                    });
                }
            }
        };

        mRoomsLoaderCallback = new EasyLinkLoaderCallback<List<Room>>(getActivity(), getFragmentManager()) {

            @Override
            public void onLoadFinished(final Loader<Response<List<Room>>> responseLoader, final Response<List<Room>> response) {
                super.onLoadFinished(responseLoader, response);

                if (response.data != null && response.error == 0) {
                    // The list is copied, so adding the extra entry does not change the response's
                    // own list.
                    final List<Room> rooms = new ArrayList<>(response.data);
                    // Extra entry with id -1 opens the add-room dialog
                    final Room addRoom = new Room();
                    addRoom.setName(getString(R.string.action_add_room));
                    addRoom.setId(-1);
                    rooms.add(addRoom);

                    // The room spinner's listener is detached while the adapter gets the new list
                    // and is reattached right after.
                    mDeviceRoom.setOnItemSelectedListener(null);

                    mRoomsAdapter.setRooms(rooms);

                    mDeviceRoom.setOnItemSelectedListener(mRoomSpinnerOnItemSelectedListener);

                    // The room spinner and all four channel spinners are shown only after the
                    // first successful load; hidden channel rows stay hidden through their parent
                    // layouts.
                    mDeviceRoom.setVisibility(View.VISIBLE);

                    for (final Spinner spinner : mDeviceRoomChannels) {
                        spinner.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        mDeviceTypeAdapter = new DeviceTypeAdapter();
        mDeviceModelAdapter = new DeviceModelAdapter();
        mRoomsAdapter = new RoomSpinnerAdapter();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        // Paired with onStop in onDestroyView, so the task manager is started and stopped once per
        // view lifetime.
        mAsyncTaskManager.onStart(getActivity());

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshRoomsBroadcastReceiver,
                new IntentFilter("ACTION_REFRESH_ROOMS"));

        final View root = inflater.inflate(R.layout.fragment_add_device, container, false);

        mDeviceModel = (Spinner) root.findViewById(R.id.device_model);
        mDeviceModel.setAdapter(mDeviceModelAdapter);

        mDeviceModel.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Positions equal Model ordinals, since the model adapter lists Model.values() in
                // order. When updateUI selects a model by ordinal, this listener also runs and
                // refills the type list.
                final Device.Model model = mDeviceModelAdapter.getItem(position);
                final Device.Type[] deviceTypes = model.getTypes();

                mDeviceTypeAdapter.setTypes(deviceTypes);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {}
        });

        mDeviceType = (Spinner) root.findViewById(R.id.device_type);
        mDeviceType.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Before any model is chosen, the adapter holds only the Type.NULL placeholder, so
                // this returns that placeholder.
                final Device.Type type = mDeviceTypeAdapter.getItem(position);

                if (type != null) {
                    final Device.Type[] channelTypes = type.getChannelTypes();

                    // Every channel row is hidden first, and then one is shown for each non-null
                    // channel type. Rows from a previous type do not stay visible: with channel
                    // types {A, null, B}, rows 1 and 3 are shown and rows 2 and 4 stay gone.
                    for (int i = 0; i < mDeviceLayoutChannels.length; i++) {
                        mDeviceLayoutChannels[i].setVisibility(View.GONE);
                    }
                    if (channelTypes.length != 0) {
                        for (int i = 0; i < channelTypes.length; i++) {
                            final Device.Type channelType = channelTypes[i];

                            if (channelType != null) {
                                mDeviceLayoutChannels[i].setVisibility(View.VISIBLE);
                                // Channel i + 1, as in the generated channel names.
                                mDeviceTypeTitleChannels[i].setText(String.format(Locale.getDefault(),
                                        getString(R.string.device_channel_title_format), i + 1,
                                        channelType.getName(getActivity())));
                            }
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {}
        });

        // The listener is set before the adapter, so it is already present when the spinner makes
        // its first selection from the new adapter.
        mDeviceType.setAdapter(mDeviceTypeAdapter);

        mDeviceId = (TextView) root.findViewById(R.id.device_id);
        mDeviceRoom = (Spinner) root.findViewById(R.id.device_room);
        // One RoomSpinnerAdapter backs the main room spinner and all four channel spinners. A
        // position therefore means the same room in each of them, which the main room listener
        // relies on.
        mDeviceRoom.setAdapter(mRoomsAdapter);

        mDeviceName = (EditText) root.findViewById(R.id.device_name);

        mDeviceRoomChannels[0] = (Spinner) root.findViewById(R.id.device_room_channel_1);
        mDeviceRoomChannels[0].setAdapter(mRoomsAdapter);
        mDeviceRoomChannels[0].setOnItemSelectedListener(mRoomChannelSpinnerOnItemSelectedListener);

        mDeviceRoomChannels[1] = (Spinner) root.findViewById(R.id.device_room_channel_2);
        mDeviceRoomChannels[1].setAdapter(mRoomsAdapter);
        mDeviceRoomChannels[1].setOnItemSelectedListener(mRoomChannelSpinnerOnItemSelectedListener);

        mDeviceRoomChannels[2] = (Spinner) root.findViewById(R.id.device_room_channel_3);
        mDeviceRoomChannels[2].setAdapter(mRoomsAdapter);
        mDeviceRoomChannels[2].setOnItemSelectedListener(mRoomChannelSpinnerOnItemSelectedListener);

        mDeviceRoomChannels[3] = (Spinner) root.findViewById(R.id.device_room_channel_4);
        mDeviceRoomChannels[3].setAdapter(mRoomsAdapter);
        mDeviceRoomChannels[3].setOnItemSelectedListener(mRoomChannelSpinnerOnItemSelectedListener);

        mDeviceNameChannels[0] = (EditText) root.findViewById(R.id.device_name_channel_1);
        mDeviceNameChannels[1] = (EditText) root.findViewById(R.id.device_name_channel_2);
        mDeviceNameChannels[2] = (EditText) root.findViewById(R.id.device_name_channel_3);
        mDeviceNameChannels[3] = (EditText) root.findViewById(R.id.device_name_channel_4);

        mDeviceLayoutChannels[0] = root.findViewById(R.id.device_channel_1);
        mDeviceLayoutChannels[1] = root.findViewById(R.id.device_channel_2);
        mDeviceLayoutChannels[2] = root.findViewById(R.id.device_channel_3);
        mDeviceLayoutChannels[3] = root.findViewById(R.id.device_channel_4);

        mDeviceTypeTitleChannels[0] = (TextView) root.findViewById(R.id.device_channel_1_title);
        mDeviceTypeTitleChannels[1] = (TextView) root.findViewById(R.id.device_channel_2_title);
        mDeviceTypeTitleChannels[2] = (TextView) root.findViewById(R.id.device_channel_3_title);
        mDeviceTypeTitleChannels[3] = (TextView) root.findViewById(R.id.device_channel_4_title);

        mDeviceName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

            @Override
            public void afterTextChanged(final Editable s) {
                // Every edit of the main name rewrites all four channel names as the name, a space
                // and the channel number. Typing "Lamp" gives "Lamp 1" to "Lamp 4", and any text
                // typed earlier into a channel name field is replaced.
                final String name = mDeviceName.getText().toString();

                for (int i = 0; i < mDeviceNameChannels.length; i++) {
                    mDeviceNameChannels[i].setText(String.format(Locale.getDefault(), "%s %d", name, i + 1));
                }
            }
        });

        final Button save = (Button) root.findViewById(R.id.save_device);
        save.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                saveDevice();
            }
        });

        final Button reset = (Button) root.findViewById(R.id.reset);
        reset.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                resetUI();
            }
        });

        return root;
    }

    /**
     * Builds a set of the ids currently in the room list and returns the lowest id from 1 up that
     * is not in it. With rooms 1, 2 and 4 plus the -1 entry, the result is 3. With no list loaded
     * yet, the result is 1, and with 1 to 127 all taken, the result is 0. The -1 entry never
     * matters, because the search starts at 1.
     */
    private int findNewRoomId() {
        final SparseArray<Boolean> roomsId = new SparseArray<>();

        final List<Room> rooms = mRoomsAdapter.getRooms();

        if (rooms != null) {
            for (int i = 0; i < rooms.size(); i++) {
                final Room room = rooms.get(i);

                roomsId.put(room.getId(), true);
            }
        }

        for (int i = 1; i < MAX_ROOMS; i++) {
            if (!roomsId.get(i, false)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Requires mRFBuffer to be non-null; it runs only from the RF callback right after that field
     * is set.
     */
    private void updateUI() {
        final Model model = mRFBuffer.getModel();

        // Selecting by ordinal works because the model adapter's positions are Model ordinals.
        mDeviceModel.setSelection(model.ordinal());
        mDeviceModel.setEnabled(false);
        // Disabling alone is backed by a touch listener that consumes every touch. Together they
        // keep the captured model from being changed until resetUI clears both.
        mDeviceModel.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {return true;}
        });
        mDeviceId.setText(mRFBuffer.getDeviceId());

        // Destroying the loader stops the auto-refresh, so no further frames are read until
        // resetUI starts it again.
        getLoaderManager().destroyLoader(RF_BUFFER_LOADER);
    }

    /**
     * Unlocks and rewinds the model spinner, forgets the captured frame, then clears the buffer.
     * Polling restarts only once the clear task has finished, so the loader cannot start before
     * the clear is done. restartLoader is used because updateUI destroyed the previous loader, or
     * one may still be running.
     */
    private void resetUI() {
        mDeviceModel.setEnabled(true);
        mDeviceModel.setOnTouchListener(null);
        mDeviceModel.setSelection(0);
        mDeviceId.setText(null);

        mRFBuffer = null;

        mAsyncTaskManager.newTask(EasylinkProvider.clearRFBuffer(), new OnPostExecute<Void>() {

            @Override
            public void onPostExecute(final Response<Void> result) {

                final Bundle args = new Bundle();
                args.putParcelable("ARG_CALLABLE", EasylinkProvider.getRFBuffer());
                args.putLong("ARG_AUTOREFRESH_DELAY", 1000L);

                getLoaderManager().restartLoader(RF_BUFFER_LOADER, args, mRFBufferLoaderCallback);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Undoes what onCreateView set up: the broadcast receiver registration and the task
        // manager start.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshRoomsBroadcastReceiver);
        mAsyncTaskManager.onStop(getActivity());
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle args = new Bundle();
        args.putParcelable("ARG_CALLABLE", EasylinkProvider.getRooms());

        // initLoader reuses an existing rooms loader after recreation and delivers its last result
        // again, instead of fetching anew.
        getLoaderManager().initLoader(ROOMS_LOADER, args, mRoomsLoaderCallback);

        // On a fresh start the buffer is cleared before polling begins. After recreation, the RF
        // loader is reattached only if it still exists. If updateUI already destroyed it after a
        // capture, polling does not resume.
        if (savedInstanceState == null) {
            mAsyncTaskManager.newTask(EasylinkProvider.clearRFBuffer(), new OnPostExecute<Void>() {

                @Override
                public void onPostExecute(final Response<Void> result) {
                    final Bundle args = new Bundle();
                    args.putParcelable("ARG_CALLABLE", EasylinkProvider.getRFBuffer());
                    args.putLong("ARG_AUTOREFRESH_DELAY", 1000L);

                    getLoaderManager().initLoader(RF_BUFFER_LOADER, args, mRFBufferLoaderCallback);
                }
            });

        } else {
            final Loader<Response<RFBuffer>> rFBufferLoader = getLoaderManager().getLoader(RF_BUFFER_LOADER);

            if (rFBufferLoader != null) {
                final Bundle rfargs = new Bundle();
                rfargs.putParcelable("ARG_CALLABLE", EasylinkProvider.getRFBuffer());
                rfargs.putLong("ARG_AUTOREFRESH_DELAY", 1000L);

                // The loader exists here, so initLoader reconnects it to the new callback object
                // and ignores these args.
                getLoaderManager().initLoader(RF_BUFFER_LOADER, rfargs, mRFBufferLoaderCallback);
            }
        }
    }

    /**
     * Does nothing until a device buffer has been captured, as before the first frame or after a
     * reset. Multi-channel types create one device per non-null channel, all sharing the device
     * id. Other types create a single device on channel 1.
     */
    private void saveDevice() {
        if (mRFBuffer == null) {
            return;
        }
        // getChannelTypes decides the branch. The Type.NULL placeholder is read like any other
        // type.
        final Device.Type type = (Device.Type) mDeviceType.getSelectedItem();
        final Device.Type[] channelTypes = type.getChannelTypes();
        final Model model = mRFBuffer.getModel();
        final String deviceId = mRFBuffer.getDeviceId();

        if (channelTypes.length != 0) {
            final List<Callable<Void>> callableList = new ArrayList<>();

            for (int i = 0; i < channelTypes.length; i++) {
                final Device.Type channelType = channelTypes[i];

                if (channelType != null) {
                    // Slot i is channel i + 1; the module's type vouches for the channel, then the
                    // device takes the channel's own type.
                    final Device device = new Device(deviceId, (byte) (i + 1), model, type);
                    device.setType(channelType);
                    final Room room = (Room) mDeviceRoomChannels[i].getSelectedItem();
                    device.setName(mDeviceNameChannels[i].getText().toString());
                    device.setRoomId(room.getId());
                    callableList.add(EasylinkProvider.addDevice(device));
                }
            }
            // The zero-length array only gives toArray its runtime component type; toArray returns
            // a new array sized to the list.
            Callable<Void>[] callables = new Callable[0];
            final VectorCallable<Void> vectorCallable = new VectorCallable<>(callableList.toArray(callables));

            // The VectorCallable runs every add request in one task and yields one result for the
            // whole batch. The activity is finished with RESULT_OK only when that result's error
            // code is 0; otherwise the screen stays open.
            mAsyncTaskManager.newTask(vectorCallable, new OnPostExecute<List<Void>>() {

                @Override
                public void onPostExecute(final Response<List<Void>> result) {
                    if (result.error == 0) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }
            });

        } else {
            // The single-channel case uses the main name field and main room spinner, not the
            // per-channel ones.
            final Device device = new Device(deviceId, (byte) 1, model, type);
            device.setName(mDeviceName.getText().toString());
            final Room room = (Room) mDeviceRoom.getSelectedItem();
            device.setRoomId(room.getId());

            mAsyncTaskManager.newTask(EasylinkProvider.addDevice(device), new OnPostExecute<Void>() {

                @Override
                public void onPostExecute(final Response<Void> result) {
                    if (result.error == 0) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }
            });
        }
    }

    /**
     * The parent's tag holds the item id from the last call, and a call only acts when the id has
     * changed. For rooms that id is the room id, so reselecting the same room does nothing.
     * Choosing the -1 entry opens the add-room dialog with the next free id, and that dialog's
     * target is this fragment. Choosing a real room copies the position to all four channel
     * spinners.
     */
    private OnItemSelectedListener mRoomSpinnerOnItemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            final Long previousId = (Long) parent.getTag();
            if (previousId == null || id != previousId) {
                final Room room = (Room) parent.getItemAtPosition(position);
                if (room.getId() == -1) {
                    final AddRoomDialogFragment dialogFragment = AddRoomDialogFragment.newInstance(findNewRoomId());
                    dialogFragment.setTargetFragment(AddDeviceFragment.this, 0);
                    dialogFragment.show(getFragmentManager(), AddDeviceFragment.class.getName());
                } else {
                    for (int i = 0; i < mDeviceRoomChannels.length; i++) {
                        // Copying by position is sound only because all five spinners share one
                        // adapter. Each channel spinner then calls its own listener, which only
                        // records the id when the room is real.
                        mDeviceRoomChannels[i].setSelection(position);
                    }
                }
            }

            // The tag is written on every call, including the one that opened the dialog. While -1
            // stays recorded, the dialog does not open again until another room has been chosen in
            // between.
            parent.setTag(id);
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {}
    };

    /**
     * Same id check and add-room dialog as the main room listener, but a real room choice stays
     * local to its own channel.
     */
    private OnItemSelectedListener mRoomChannelSpinnerOnItemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            final Long previousId = (Long) parent.getTag();

            if (previousId == null || id != previousId) {
                final Room room = (Room) parent.getItemAtPosition(position);
                if (room.getId() == -1) {
                    final AddRoomDialogFragment dialogFragment = AddRoomDialogFragment.newInstance(findNewRoomId());
                    dialogFragment.setTargetFragment(AddDeviceFragment.this, 0);
                    dialogFragment.show(getFragmentManager(), AddDeviceFragment.class.getName());
                }
            }
            parent.setTag(id);
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {}
    };

    /**
     * Lists every Model in declaration order, so position, ordinal and item id are all equal.
     */
    private class DeviceModelAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public DeviceModelAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            // Model.values() returns a new array on each call; only its length and element order
            // matter here.
            return Model.values().length;
        }

        @Override
        public Model getItem(final int position) {
            return Model.values()[position];
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            final Model model = getItem(position);
            if (convertView == null) {
                // Views are reused through convertView and inflated only when none is handed in.
                // The three adapters in this fragment all follow this pattern.
                convertView = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }

            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(model.getName(getActivity()));

            return convertView;
        }

        @Override
        public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
            final Model model = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(model.getName(getActivity()));

            return convertView;
        }
    }

    private class DeviceTypeAdapter extends BaseAdapter {

        /**
         * Starts as the single Type.NULL placeholder, so the type spinner has an item before any
         * model is picked.
         */
        private List<Type> mDeviceTypes;

        private LayoutInflater mInflater;

        public DeviceTypeAdapter() {
            mDeviceTypes = Arrays.asList(new Type[] {Type.NULL});
            mInflater = LayoutInflater.from(getActivity());
        }

        public void setTypes(final Type[] types) {
            // This wraps the given array without copying it, so the caller's array backs the
            // adapter. A model that lists no types keeps the Type.NULL placeholder.
            mDeviceTypes = Arrays.asList(types != null ? types : new Type[] {Type.NULL});

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDeviceTypes.size();
        }

        @Override
        public Type getItem(final int position) {
            return mDeviceTypes.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Ids are type ordinals, so the same type keeps its id across different models' lists,
            // which matches hasStableIds.
            return getItem(position).ordinal();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            final Type type = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }

            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(type.getName(getActivity()));

            return convertView;
        }

        @Override
        public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
            final Type type = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(type.getName(getActivity()));

            return convertView;
        }
    }

    private class RoomSpinnerAdapter extends BaseAdapter {

        /**
         * Null until the first rooms load, when getCount reports 0. After that, it holds the
         * loaded rooms followed by the add-room entry with id -1.
         */
        private List<Room> mRooms;

        private LayoutInflater mInflater;

        public RoomSpinnerAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        public void setRooms(final List<Room> rooms) {
            // The list is stored without copying, so getRooms hands back this same list, add-room
            // entry included.
            mRooms = rooms;

            notifyDataSetChanged();
        }

        public List<Room> getRooms() {
            return mRooms;
        }

        @Override
        public int getCount() {
            return mRooms != null ? mRooms.size() : 0;
        }

        @Override
        public Room getItem(final int position) {
            return mRooms.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Item ids are room ids, not positions; the room listeners compare these ids through
            // the spinner tag.
            return mRooms.get(position).getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            final Room room = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }

            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(room.getName());

            return convertView;
        }

        @Override
        public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
            final Room room = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(room.getName());

            return convertView;
        }
    }
}
