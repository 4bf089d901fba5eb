/*
 * Shows the account's devices from a loader, sorted and numbered by position, and lets the user
 * reorder them by dragging while a sort mode is on. The sort menu item turns the mode on or off,
 * and a back press turns it off. Turning it off compares each device's stored order with its
 * current index and sends one update per moved device, bundled into a single call. That call runs
 * in a retained headless fragment while a modal progress dialog is shown. The adapter wraps
 * mDevices itself, so a drop changes mDevices directly, and saveOrder then reads it.
 */
package com.sollevia.edisio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mobeta.android.dslv.DragSortListView;
import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.loader.EasyLinkLoaderCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DevicesFragment extends Fragment {

    /**
     * Fragment manager tags for the progress dialog and for the worker fragment that sends the new
     * order.
     */
    private static final String TAG_DIALOG_UPDATING_ORDER = "TAG_DIALOG_UPDATING_ORDER";
    private static final String TAG_UPDATING_ORDER = "TAG_UPDATING_ORDER";

    private DragSortListView mListView;

    private EasyLinkLoaderCallback<List<Device>> mDevicesLoaderCallbacks;

    private ArrayList<Device> mDevices;
    private DeviceAdapter mAdapter;

    /**
     * True while drag mode is on; getView reads it to show the drag handles, and onBackPressed
     * reads it to decide whether to consume the press.
     */
    private boolean mSorting;

    public static DevicesFragment newInstance() {
        return new DevicesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Built in onCreate so that it already exists when onActivityCreated starts the loader
        // with it.
        mDevicesLoaderCallbacks = new EasyLinkLoaderCallback<List<Device>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Device>>> responseLoader, Response<List<Device>> response) {
                super.onLoadFinished(responseLoader, response);
                // Only a response with data and error 0 replaces the list; any other response
                // keeps the current adapter as it is.
                if (response.data != null && response.error == 0) {
                    Collections.sort(response.data);
                    mDevices = new ArrayList<>(response.data);
                    // Renumbers locally without sending anything, so every device starts equal to
                    // its index; stored orders 3, 7, 9 become 0, 1, 2, and saveOrder then only
                    // reports real moves.
                    for (int i = 0; i < mDevices.size(); i++) {
                        mDevices.get(i).setOrder(i);
                    }
                    // ArrayAdapter keeps the list it is given as its backing store, so remove and
                    // insert on the adapter reorder mDevices.
                    mAdapter = new DeviceAdapter(getActivity(), R.layout.item_device, android.R.id.text1, mDevices);
                    mListView.setAdapter(mAdapter);
                }
            }
        };
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle deviceLoaderArgs = new Bundle();
        // The loader receives the request to run as a Parcelable; initLoader with id 0 reuses an
        // existing loader's result instead of fetching again.
        deviceLoaderArgs.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
        getLoaderManager().initLoader(0, deviceLoaderArgs, mDevicesLoaderCallbacks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_devices, container, false);
        mListView = (DragSortListView) root.findViewById(R.id.list);

        mListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // A drop onto its own position leaves the list untouched.
                if (from != to) {
                    Device item = mAdapter.getItem(from);
                    // Removing and then inserting at the target index moves one item; from 0 to 2
                    // on [A, B, C] gives [B, C, A].
                    mAdapter.remove(item);
                    mAdapter.insert(item, to);
                }
            }
        });

        return root;
    }

    /**
     * Returns true only when the press ended sort mode, which also saves the order, so the caller
     * can skip its own back handling.
     */
    public boolean onBackPressed() {
        boolean consumed = false;
        if (mSorting) {
            toggleSorting();
            consumed = true;
        }
        return consumed;
    }

    /**
     * Turning sorting off saves first, while mSorting is still true; the redraw shows or hides the
     * drag handles. Before the devices have loaded there is nothing to save or redraw, and the
     * list built later reads mSorting.
     */
    private void toggleSorting() {
        if (mSorting && mDevices != null) {
            saveOrder();
        }
        mSorting = !mSorting;
        mListView.setDragEnabled(mSorting);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * After a move every shifted index counts; dragging A from 0 to 2 in [A, B, C] changes B 1→0,
     * C 2→1 and A 0→2, so three updates are queued.
     */
    private void saveOrder() {
        List<EasylinkProvider.Callable<Void>> callables = new ArrayList<>();
        for (int i = 0; i < mDevices.size(); i++) {
            Device device = mDevices.get(i);
            if (device.getOrder() != i) {
                device.setOrder(i);
                callables.add(EasylinkProvider.updateDevice(device));
            }
        }

        // Nothing is shown or sent when no device changed position.
        if (callables.size() > 0) {
            final EasylinkProvider.Callable callable = new EasylinkProvider.VectorCallable<>(callables);
            ModalProgressDialogFragment dialogFragment = ModalProgressDialogFragment.newInstance(R.string.updating_order);
            UpdateOrderingFragment fragment = UpdateOrderingFragment.newInstance(callable);
            // The worker keeps the dialog as its target so it can dismiss it once the batch
            // finishes.
            fragment.setTargetFragment(dialogFragment, 0);
            dialogFragment.show(getFragmentManager(), TAG_DIALOG_UPDATING_ORDER);
            getFragmentManager().beginTransaction().add(fragment, TAG_UPDATING_ORDER).commit();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.devices, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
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
     * Each row is the default ArrayAdapter text bound into android.R.id.text1, plus a drag handle
     * view.
     */
    private class DeviceAdapter extends ArrayAdapter<Device> {

        final int INVALID_ID = -1;

        private List<Device> items;

        public DeviceAdapter(Context context, int resource, int textViewResourceId, List<Device> objects) {
            super(context, resource, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The handle follows mSorting, which is why toggleSorting calls notifyDataSetChanged
            // after flipping it.
            view.findViewById(R.id.drag_handle).setVisibility(mSorting ? View.VISIBLE : View.GONE);
            return view;
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids let the list view follow rows by device identity while they are dragged.
            return true;
        }

        @Override
        public long getItemId(int position) {
            // Positions outside the list map to -1, so a lookup never reaches getItem with a bad
            // index.
            if (position < 0 || position >= items.size()) {
                return INVALID_ID;
            }
            Device item = getItem(position);
            return item.getId().hashCode();
        }
    }

    /**
     * Runs the batched update once and then cleans up after itself: when the task returns, it
     * dismisses its target dialog and removes itself from the fragment manager.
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
            // Retained, so a configuration change keeps this instance and onCreate, which starts
            // the task, is not run a second time.
            fragment.setRetainInstance(true);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
            mAsyncTaskManager.onStart(getActivity());

            callable = getArguments().getParcelable(ARG_CALLABLE);
            mAsyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<List<Void>>() {
                @Override
                public void onPostExecute(Response<List<Void>> result) {
                    ModalProgressDialogFragment dialogFragment = (ModalProgressDialogFragment) getTargetFragment();
                    dialogFragment.dismissAllowingStateLoss();

                    // The AllowingStateLoss variants let cleanup proceed even if the result
                    // arrives after the activity has saved its state.
                    getFragmentManager().beginTransaction().remove(UpdateOrderingFragment.this).commitAllowingStateLoss();
                }
            });

            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // onCreateView runs on every attachment, including after the activity is recreated, so
            // the task manager is given the current activity here.
            mAsyncTaskManager.onStart(getActivity());
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onDestroy() {
            // Stops the task manager only when the fragment is finally destroyed, which for a
            // retained fragment means when it is removed.
            mAsyncTaskManager.onStop(getActivity());
            super.onDestroy();
        }
    }

}
