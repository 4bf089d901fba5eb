/*
 * Shows the rooms in a list the user can drag to reorder, long-press to rename, or tap to open a
 * room's status screen. onCreate builds the task manager and the loader callbacks;
 * onActivityCreated starts loader 0 with the rooms callable; each finished load sorts the rooms,
 * numbers their order and attaches a fresh adapter. A local broadcast restarts the same loader.
 * The sort menu item toggles sorting mode, and leaving that mode sends any changed order through a
 * retained worker fragment while a progress dialog is shown.
 */
package com.sollevia.edisio.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.mobeta.android.dslv.DragSortListView;
import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Room;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.activity.MainActivity;
import com.sollevia.edisio.activity.StatusActivity;
import com.sollevia.edisio.loader.EasyLinkLoaderCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoomsFragment extends Fragment implements AsyncTaskManager.AsyncTaskManagerHolder {

    /**
     * Local broadcasts with this action reload the rooms, but only while the view exists: the
     * receiver is registered in onCreateView and unregistered in onDestroyView.
     */
    public static final String ACTION_REFRESH_ROOMS = "ACTION_REFRESH_ROOMS";
    private static final String TAG_UPDATING_ORDER = "TAG_UPDATING_ORDER";
    /**
     * The adapter is built on this same list, so the remove and insert done on a drop reorder it.
     * saveOrder then reads each room's new position from it.
     */
    private List<Room> mRooms;
    /**
     * True while in sorting mode. It enables dragging and makes each row show its drag handle.
     */
    private boolean mSorting;
    private RoomAdapter mAdapter;
    private DragSortListView mListView;
    private AsyncTaskManager mAsyncTaskManager;
    private static final String TAG_DIALOG_UPDATING_ORDER = "TAG_DIALOG_UPDATING_ORDER";
    private EasyLinkLoaderCallback<List<Room>> mRoomsLoaderCallbacks;
    /**
     * restartLoader discards any result already held by loader 0, so the rooms are fetched again.
     * It uses the same id and callbacks as the first load.
     */
    private BroadcastReceiver mRefreshRoomsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("ARG_CALLABLE", EasylinkProvider.getRooms());
            getLoaderManager().restartLoader(0, bundle, mRoomsLoaderCallbacks);
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = new Bundle();
        bundle.putParcelable("ARG_CALLABLE", EasylinkProvider.getRooms());
        // initLoader reuses loader 0 and its last result if one already exists, for example after
        // a configuration change, instead of fetching again.
        getLoaderManager().initLoader(0, bundle, mRoomsLoaderCallbacks);
    }

    @Override
    public AsyncTaskManager getAsyncTaskManager() {
        return mAsyncTaskManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Built on the child fragment manager. It is started in onCreateView and stopped in
        // onDestroyView, and getAsyncTaskManager hands it out to other fragments.
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
        // Built here so the callbacks exist before onActivityCreated passes them to the loader
        // manager.
        mRoomsLoaderCallbacks = new EasyLinkLoaderCallback<List<Room>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Room>>> responseLoader, Response<List<Room>> response) {
                super.onLoadFinished(responseLoader, response);
                // Only a successful load with data replaces the list; otherwise the current
                // adapter stays in place.
                if (response.data != null && response.error == 0) {
                    // Rooms are sorted by their natural ordering and copied, then each room's
                    // order is set to its index. For three rooms this gives orders 0, 1 and 2, the
                    // baseline saveOrder compares against.
                    Collections.sort(response.data);
                    mRooms = new ArrayList<>(response.data);
                    for (int i = 0; i < mRooms.size(); i++) {
                        mRooms.get(i).setOrder(i);
                    }
                    // A new adapter is created on every load. This relies on mListView having been
                    // set in onCreateView.
                    mAdapter = new RoomAdapter(getActivity(), R.layout.item_device, android.R.id.text1, mRooms);
                    mListView.setAdapter(mAdapter);
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Room room = (Room) parent.getItemAtPosition(position);
                            // Opens the status screen for the tapped room, passing null as the
                            // second argument.
                            startActivity(StatusActivity.newIntent(getActivity(), null, room));
                        }
                    });
                    // A long press renames the room; the dialog runs its call on this fragment's
                    // task manager, and the refresh broadcast reloads the list.
                    mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            EditRoomDialogFragment dialogFragment = EditRoomDialogFragment.newInstance((Room) parent.getItemAtPosition(position));
                            dialogFragment.setTargetFragment(RoomsFragment.this, 0);
                            dialogFragment.show(getFragmentManager(), EditRoomDialogFragment.class.getName());
                            return true;
                        }
                    });
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mAsyncTaskManager.onStart(getActivity());
        View root = inflater.inflate(R.layout.fragment_rooms, container, false);

        mListView = (DragSortListView) root.findViewById(R.id.list);
        mListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // A drop on the same row is ignored. Dragging from 0 to 2 removes the room at 0,
                // which shifts the others up, and then inserts it at 2, its final position.
                if (from != to) {
                    Room item = mAdapter.getItem(from);
                    mAdapter.remove(item);
                    mAdapter.insert(item, to);
                }
            }
        });

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshRoomsBroadcastReceiver,
                new IntentFilter(ACTION_REFRESH_ROOMS));

        return root;
    }


    /**
     * Leaving sorting mode saves first, while mRooms still holds the order the user dropped. The
     * adapter refresh then shows or hides the drag handles; before the rooms have loaded there is
     * no adapter, and the list built later reads mSorting.
     */
    private void toggleSorting() {
        if (mSorting) {
            saveOrder();
        }
        mSorting = !mSorting;
        mListView.setDragEnabled(mSorting);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Compares each room's stored order with its current position and renumbers any that differ.
     * Example: orders 0, 1, 2 and the third room dragged to the top give the list orders 2, 0, 1.
     * All three are set to 0, 1, 2 and the change is flagged. If nothing moved, no request is
     * sent, and after renumbering a second toggle sends nothing either.
     */
    private void saveOrder() {
        if (mRooms != null) {
            boolean hasChanged = false;
            for (int i = 0; i < mRooms.size(); i++) {
                Room room = mRooms.get(i);
                if (i != room.getOrder()) {
                    hasChanged = true;
                    room.setOrder(i);
                }
            }
            if (hasChanged) {
                // The callable is built from the whole reordered list, not only from the rooms
                // that moved.
                EasylinkProvider.Callable<Void> callable = EasylinkProvider.saveRoomOrders(mRooms);
                ModalProgressDialogFragment dialogFragment = ModalProgressDialogFragment.newInstance(R.string.updating_order);
                UpdateOrderingFragment fragment = UpdateOrderingFragment.newInstance(callable);
                // The worker gets the progress dialog as its target so it can dismiss the dialog
                // when the call finishes. Both go on the activity-level fragment manager under
                // their own tags.
                fragment.setTargetFragment(dialogFragment, 0);
                dialogFragment.show(getFragmentManager(), TAG_DIALOG_UPDATING_ORDER);
                getFragmentManager().beginTransaction().add(fragment, TAG_UPDATING_ORDER).commit();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the task manager and removes the receiver before the view is torn down, which
        // mirrors the setup done in onCreateView.
        mAsyncTaskManager.onStop(getActivity());
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshRoomsBroadcastReceiver);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The host must be MainActivity. The rooms menu is added only while the drawer is closed.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (!mainActivity.isDrawerOpen()) {
            inflater.inflate(R.menu.rooms, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        int id = item.getItemId();

        switch (id) {
            case R.id.action_sort:
                toggleSorting();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    /**
     * Array adapter over mRooms. Each row is identified by its room id so the list can follow rows
     * while they are dragged.
     */
    private class RoomAdapter extends ArrayAdapter<Room> {

        private List<Room> items;
        final int INVALID_ID = -1;

        public RoomAdapter(Context context, int resource, int textViewResourceId, List<Room> objects) {
            super(context, resource, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public long getItemId(int position) {
            // Out-of-range positions get -1 instead of throwing.
            if (position < 0 || position >= items.size()) {
                return INVALID_ID;
            }
            Room item = getItem(position);
            return item.getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);

            // The handle's visibility is read on each bind, which is why toggleSorting calls
            // notifyDataSetChanged.
            view.findViewById(R.id.drag_handle).setVisibility(mSorting ? View.VISIBLE : View.GONE);

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * A fragment with no view that sends the order request once and then removes itself.
     * setRetainInstance keeps the instance through configuration changes, so onCreate, and with it
     * the request, does not run again.
     */
    public static class UpdateOrderingFragment extends Fragment {

        private AsyncTaskManager mAsyncTaskManager;
        private static final String ARG_CALLABLE = "ARG_CALLABLE";
        private EasylinkProvider.Callable callable;

        public static UpdateOrderingFragment newInstance(EasylinkProvider.Callable callable) {
            Bundle args = new Bundle();
            args.putParcelable(ARG_CALLABLE, callable);
            UpdateOrderingFragment fragment = new UpdateOrderingFragment();
            fragment.setArguments(args);
            fragment.setRetainInstance(true);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
            mAsyncTaskManager.onStart(getActivity());
            callable = getArguments().getParcelable(ARG_CALLABLE);
            // The result is not inspected: the dialog is dismissed and the fragment removed
            // whether the call succeeded or failed. The state-loss variants let this happen even
            // if the activity has already saved its state.
            mAsyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<List<Void>>() {
                @Override
                public void onPostExecute(Response<List<Void>> result) {
                    ((ModalProgressDialogFragment) getTargetFragment()).dismissAllowingStateLoss();
                    getFragmentManager().beginTransaction().remove(UpdateOrderingFragment.this).commitAllowingStateLoss();
                }
            });
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            mAsyncTaskManager.onStart(getActivity());
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onDestroy() {
            // Stops the task manager only when the fragment itself is destroyed, which is after
            // its removal, not on configuration changes.
            mAsyncTaskManager.onStop(getActivity());
            super.onDestroy();
        }
    }
}
