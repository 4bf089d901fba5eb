/*
 * Lists Easylink gateways found from two sources, merged into mMap by MAC address and shown
 * through an ArrayAdapter. One source is a cloud loader returning the account's devices; the other
 * is a local broadcast discovery. Nothing is shown until the cloud load succeeds with a device
 * list, so local finds alone stay hidden. Choosing a row and pressing connect switches the
 * ViewSwitcher to its connecting child and calls EasylinkProvider.setEasylink; success opens
 * MainActivity and failure returns to the list. Rescan clears everything and restarts both
 * sources, and local discovery runs only while the fragment is resumed.
 */
package com.sollevia.edisio.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.st.edisio.R;
import com.sollevia.chacondio.api.model.Easylink;
import com.sollevia.chacondio.api.model.LocalEasylink;
import com.sollevia.chacondio.api.provider.BroadcastDiscovery;
import com.sollevia.chacondio.api.provider.EasylinkDiscovery;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.activity.LoginActivity;
import com.sollevia.edisio.activity.MainActivity;
import com.sollevia.edisio.cloud.loader.GetDevicesLoader;
import com.sollevia.edisio.cloud.model.GetDeviceResponse;
import com.sollevia.edisio.cloud.model.RemoteEasylink;

import java.util.HashMap;

public class DiscoveryFragment extends Fragment {

    /**
     * Child indices of the ViewSwitcher: the list and the connecting view.
     */
    private static final int VIEW_SWITCHER_LIST = 0;
    private static final int VIEW_SWITCHER_CONNECTION = 1;

    /**
     * One entry per MAC address; the adapter is always rebuilt from these values.
     */
    private HashMap<String, Easylink> mMap;
    private ArrayAdapter<Easylink> mDevicesAdapter;
    private EasylinkDiscovery mEasylinkDiscovery;

    private Holder mHolder;

    private static final int GET_DEVICES_LOADER_ID = 0;

    private LoaderManager.LoaderCallbacks<GetDeviceResponse> mGetDevicesLoaderCallbacks = new LoaderManager.LoaderCallbacks<GetDeviceResponse>() {
        @Override
        public Loader<GetDeviceResponse> onCreateLoader(int id, Bundle args) {
            return new GetDevicesLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<GetDeviceResponse> loader, GetDeviceResponse data) {
            if (data != null) {
                // A successful response with devices turns display on first, then merges each
                // remote gateway into the map.
                if (!data.error) {
                    if (data.devices != null) {
                        setDisplayResults(true);
                        for (Easylink easylink : data.devices) {
                            onEasylinkDiscovered(easylink);
                        }
                    }
                } else {
                    // Codes 401 and 500 send the user to LoginActivity and close this activity;
                    // any other error is ignored.
                    if (data.code == 401 || data.code == 500) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<GetDeviceResponse> loader) {

        }
    };

    // Merges local and remote entries of the same device, keyed by MAC address
    private void onEasylinkDiscovered(Easylink discovered) {
        // Cases: local over local replaces the entry; a local find over a remote entry copies its
        // host into the remote entry's local_ip and keeps the remote one; remote over local takes
        // the local host and replaces the entry; remote over remote replaces it.
        Easylink existing = mMap.get(discovered.getMacAddress());
        if (existing != null) {
            if (discovered instanceof LocalEasylink) {
                if (existing instanceof LocalEasylink) {
                    mMap.put(discovered.getMacAddress(), discovered);
                } else if (existing instanceof RemoteEasylink) {
                    ((RemoteEasylink) existing).local_ip = Uri.parse(discovered.getLocalServerAddress()).getHost();
                }
            } else if (discovered instanceof RemoteEasylink) {
                if (existing instanceof LocalEasylink) {
                    ((RemoteEasylink) discovered).local_ip = Uri.parse(existing.getLocalServerAddress()).getHost();
                    mMap.put(discovered.getMacAddress(), discovered);
                } else if (existing instanceof RemoteEasylink) {
                    mMap.put(discovered.getMacAddress(), discovered);
                }
            }
        } else {
            mMap.put(discovered.getMacAddress(), discovered);
        }
        // Every single discovery clears and refills the whole adapter.
        refreshAdapter();
    }

    /**
     * Stays false until the cloud load succeeds; while false the list is kept empty, so the empty
     * view shows.
     */
    private boolean mDisplayResults = false;

    private void setDisplayResults(boolean value) {
        // The adapter is rebuilt only when the flag actually changes.
        if (mDisplayResults != value) {
            mDisplayResults = value;
            refreshAdapter();
        }
    }

    private void clearDevices() {
        mMap.clear();
        refreshAdapter();
    }

    private void refreshAdapter() {
        mDevicesAdapter.clear();
        if (mDisplayResults) {
            mDevicesAdapter.addAll(mMap.values());
        }
    }


    /**
     * Showing the connecting child disables the list and both buttons; returning to the list
     * enables them again.
     */
    private void setDisplayedChild(int child) {
        setControlsEnabled(child == VIEW_SWITCHER_LIST);
        if (mHolder != null) {
            mHolder.viewSwitcher.setDisplayedChild(child);
        }
    }

    private void setControlsEnabled(boolean value) {
        if (mHolder != null) {
            mHolder.list.setEnabled(value);
            mHolder.connectButton.setEnabled(value);
            mHolder.rescanButton.setEnabled(value);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mMap = new HashMap<>();

        // With no text view id, ArrayAdapter uses the whole item layout as a TextView and shows
        // each gateway's toString.
        mDevicesAdapter = new ArrayAdapter<Easylink>(getActivity(), R.layout.item_easylink);

        // Each gateway found on the local network goes through the same MAC-keyed merge as the
        // cloud results.
        mEasylinkDiscovery = new EasylinkDiscovery(getActivity(), new BroadcastDiscovery.Listener<LocalEasylink>() {
            @Override
            public void onDiscoveryStarted() {
            }

            @Override
            public void onDeviceDiscovered(LocalEasylink easylink) {
                onEasylinkDiscovered(easylink);
            }

            @Override
            public void onDiscoveryStopped() {
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.discovery, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();
        if (id == R.id.action_logout) {
            LogoutConfirmationDialogFragment.showNewInstance(getFragmentManager());
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader's result, so returning to this screen does not
        // fetch the cloud list again.
        scan(false);
    }

    /**
     * A forced scan hides and clears the current results and restarts the cloud loader, so the
     * list stays empty until that load succeeds again; both paths restart local discovery.
     */
    public void scan(boolean force) {
        if (force) {
            setDisplayResults(false);
            clearDevices();
            getLoaderManager().restartLoader(GET_DEVICES_LOADER_ID, null, mGetDevicesLoaderCallbacks);

        } else {
            getLoaderManager().initLoader(GET_DEVICES_LOADER_ID, null, mGetDevicesLoaderCallbacks);

        }
        mEasylinkDiscovery.restartDiscovery();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mHolder = new Holder();
        View root = inflater.inflate(R.layout.fragment_discovery, container, false);
        mHolder.list = (ListView) root.findViewById(R.id.easylink_list);
        mHolder.emptyView = root.findViewById(android.R.id.empty);
        mHolder.list.setEmptyView(mHolder.emptyView);
        mHolder.viewSwitcher = (ViewSwitcher) root.findViewById(R.id.view_switcher);
        mHolder.connectButton = (Button) root.findViewById(R.id.connect);
        mHolder.rescanButton = (Button) root.findViewById(R.id.rescan);

        mHolder.list.setAdapter(mDevicesAdapter);

        mHolder.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A row click enables connect; the chosen gateway is read back from the list's
                // checked position when connect is pressed.
                mHolder.connectButton.setEnabled(true);
            }
        });

        mHolder.list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Easylink easylink = mDevicesAdapter.getItem(position);
                Toast.makeText(getActivity(), easylink.getInfo(), Toast.LENGTH_LONG).show();
                // Returning true consumes the long press, so it does not also act as a normal
                // click.
                return true;
            }
        });

        mHolder.connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Easylink easylink = mDevicesAdapter.getItem(mHolder.list.getCheckedItemPosition());
                if (easylink != null && mHolder != null) {
                    setDisplayedChild(VIEW_SWITCHER_CONNECTION);
                    EasylinkProvider.setEasylink(getActivity(), getFragmentManager(), easylink, new EasylinkProvider.EasylinkConnectionCallback() {
                        @Override
                        public void onSuccess(Easylink easylink, String localServerAddress) {
                            // The user may have left the screen while connecting.
                            if (isAdded()) {
                                startActivity(new Intent(getActivity(), MainActivity.class));
                                getActivity().finish();
                            }
                        }

                        @Override
                        public void onFailure(Easylink easylink) {
                            // The list view is restored even if the fragment has left the screen,
                            // since setDisplayedChild skips the views once mHolder is null.
                            setDisplayedChild(VIEW_SWITCHER_LIST);
                            if (isAdded()) {
                                Toast.makeText(getActivity(), getString(R.string.easylink_connection_error, easylink.getName()), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        mHolder.rescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan(true);
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the holder makes every view helper skip its work until the view is created
        // again.
        mHolder = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Local discovery runs only between onResume and onPause.
        mEasylinkDiscovery.startDiscovery();
    }

    @Override
    public void onPause() {
        super.onPause();
        mEasylinkDiscovery.stopDiscovery();
    }

    /**
     * Holds the views of the current layout; it is rebuilt in each onCreateView and cleared in
     * onDestroyView.
     */
    private static class Holder {
        ListView list;
        View emptyView;
        ViewSwitcher viewSwitcher;
        Button connectButton;
        Button rescanButton;
    }

}
