/*
 * Lets the user check one or more devices that have the THERMAL feature and returns their ids to
 * the target fragment set in newInstance. Devices are fetched through a loader. When they arrive,
 * the list adapter is set and check marks are restored from ids saved at rotation or, failing
 * that, from the ids passed in the arguments. onSaveInstanceState stores the checked ids so they
 * survive re-creation. Ok converts the checked positions back to ids, sends them through
 * ReceiversSelected, and pops the back stack.
 */
package com.sollevia.edisio.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.st.edisio.R;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.loader.EasyLinkLoaderCallback;

import java.util.ArrayList;
import java.util.List;

public class ThermalSelectReceiversFragment extends Fragment {

	private static String ARG_SELECTED_IDS = "ARG_SELECTED_IDS";

	private static String STATE_SELECTED_IDS = "STATE_SELECTED_IDS";

	/**
	 * The bound makes the target both a Fragment and a ReceiversSelected, so the cast in the Ok
	 * listener holds for targets set here.
	 */
	public static <T extends Fragment & ReceiversSelected> ThermalSelectReceiversFragment newInstance(T receiversSelected, List<String> selectedIds) {
		ThermalSelectReceiversFragment fragment = new ThermalSelectReceiversFragment();
		fragment.setTargetFragment(receiversSelected, 0);

		Bundle args = new Bundle();

		// With null ids the key is left out, getStringArrayList later returns null, and nothing
		// starts checked.
		if (selectedIds != null) {
			ArrayList<String> arrayList = new ArrayList<>(selectedIds);
			args.putStringArrayList(ARG_SELECTED_IDS, arrayList);
		}

		fragment.setArguments(args);

		return fragment;
	}

	public interface ReceiversSelected {
		void onReceiversSelected(List<String> selectedIds);
	}

	private EasyLinkLoaderCallback<List<Device>> mDevicesLoaderCallbacks;

	private Button mOk;
	private ListView mReceivers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDevicesLoaderCallbacks = new EasyLinkLoaderCallback<List<Device>>(getActivity(), getFragmentManager()) {

			@Override
			public void onLoadFinished(Loader<Response<List<Device>>> responseLoader, Response<List<Device>> response) {
				super.onLoadFinished(responseLoader, response);
				// Stays null when the response failed or has no thermal devices, so setAdapter
				// clears the list.
				ListAdapter adapter = null;
				List<Device> devices = new ArrayList<Device>();
				if (response.data != null && response.error == 0) {
					for (Device device : response.data) {
						if (device.hasFeature(Device.Feature.THERMAL)) {
							devices.add(device);
						}
					}
					if (devices.size() > 0) {
						// The adapter holds the Device objects themselves, and ArrayAdapter shows
						// each row with the device's toString().
						adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, devices.toArray());
					}
				}
				mReceivers.setAdapter(adapter);
				// restore checked states
				if (devices.size() > 0) {
					List<String> selectedIds;
					// This is the savedInstanceState from onCreate, so ids saved at rotation
					// override the initial arguments; none are saved before the list has loaded.
					if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SELECTED_IDS)) {
						selectedIds = savedInstanceState.getStringArrayList(STATE_SELECTED_IDS);
					} else {
						selectedIds = getArguments().getStringArrayList(ARG_SELECTED_IDS);
					}

					if (selectedIds != null) {
						for (String id : selectedIds) {
							for (int i = 0; i < devices.size(); i++) {
								Device device = devices.get(i);
								// Every selected id is checked against every device, ignoring
								// case; for example, "ab12" checks a device whose id is "AB12".
								// Ids with no matching device are ignored.
								if (device.getId().equalsIgnoreCase(id)) {
									mReceivers.setItemChecked(i, true);
								}
							}
						}
					}
				}
			}
		};
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves checked ids, not positions, because the reloaded list can come back in a different
		// order. Before the list has loaded nothing is checked yet, so nothing is saved.
		if (mReceivers.getAdapter() != null) {
			ArrayList<String> selectedIds = getSelectedIds();
			outState.putStringArrayList(STATE_SELECTED_IDS, selectedIds);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = new Bundle();
		bundle.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
		// Runs after onCreateView, so mReceivers already exists when onLoadFinished writes to it.
		getLoaderManager().initLoader(0, bundle, mDevicesLoaderCallbacks);
	}

	/**
	 * Builds the id list in list order from the checked positions, or returns an empty list when
	 * there is no adapter.
	 */
	private ArrayList<String> getSelectedIds() {
		ArrayList<String> selectedIds = new ArrayList<String>();
		// no adapter while loading or when there is no thermal device
		if (mReceivers.getAdapter() == null) {
			return selectedIds;
		}
		SparseBooleanArray checkedPositions = mReceivers.getCheckedItemPositions();
		for (int i = 0; i < mReceivers.getAdapter().getCount(); i++) {
			// Positions that were never recorded read as false, so only rows that are currently
			// checked count.
			if (checkedPositions.get(i)) {
				// This cast depends on the adapter built in onLoadFinished, which holds Device
				// objects.
				Device device = (Device) mReceivers.getAdapter().getItem(i);
				selectedIds.add(device.getId());
			}
		}
		return selectedIds;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_select_receiver, container, false);

		mOk = (Button) v.findViewById(R.id.ok);
		mReceivers = (ListView) v.findViewById(R.id.receivers);

		mOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ReceiversSelected) getTargetFragment())
						.onReceiversSelected(getSelectedIds());
				// Leaves this screen only after the target has received the ids.
				getFragmentManager().popBackStack();
			}
		});

		return v;
	}
}
