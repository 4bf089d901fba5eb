/*
 * Lets the user pick, for each device, one command to run as part of a scenario, editing the
 * ScenarioDetail passed in the arguments. Devices are fetched through a loader using
 * EasylinkProvider.getDevices(). Only devices whose type has a command group are kept, and they
 * are shown in a RecyclerView in which each row has a spinner of that type's user commands.
 * Spinner events add or remove actions directly on mScenarioDetail, and binding a row preselects
 * the command of any action the scenario already holds for that device. Save hands the scenario's
 * actions to the target fragment and pops the back stack.
 */
package com.sollevia.edisio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.st.edisio.R;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.loader.EasyLinkLoaderCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScenarioSelectActionsFragment extends Fragment {

	private static final String ARG_SCENARIO_DETAILS = "ARG_SCENARIO_DETAILS";

	/**
	 * Implemented by the target fragment, the edit and the add screens alike.
	 */
	public interface OnActionsSelected {
		/**
		 * Receives the scenario's actions on save; the fragment casts its target fragment to this
		 * interface, so a target that does not implement it fails with a ClassCastException.
		 */
		void updateActions(List<ScenarioDetail.Action> actions);
	}

	/**
	 * The scenario travels as a Parcelable argument so onCreate can read it back, including after
	 * the fragment is re-created.
	 */
	public static ScenarioSelectActionsFragment newInstance(ScenarioDetail scenarioDetail) {
		ScenarioSelectActionsFragment fragment = new ScenarioSelectActionsFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_SCENARIO_DETAILS, scenarioDetail);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Shared mutable state: the spinner listeners add and remove actions on this object, and save
	 * passes its action list on.
	 */
	private ScenarioDetail mScenarioDetail;

	private EasyLinkLoaderCallback<List<Device>> mDevicesLoaderCallbacks;

	private DevicesAdapter mDevicesAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mScenarioDetail = getArguments().getParcelable(ARG_SCENARIO_DETAILS);

		mDevicesAdapter = new DevicesAdapter(getActivity());

		// Created in onCreate so it already exists when onActivityCreated hands it to initLoader.
		mDevicesLoaderCallbacks = new EasyLinkLoaderCallback<List<Device>>(getActivity(), getFragmentManager()) {

			@Override
			public void onLoadFinished(Loader<Response<List<Device>>> responseLoader, Response<List<Device>> response) {
				super.onLoadFinished(responseLoader, response);
				// Only a response with data and error code 0 updates the list; any other response
				// leaves the adapter as it was, which is empty before the first success.
				if (response.data != null && response.error == 0) {
					List<Device> devices = new ArrayList<>();
					for (Device device : response.data) {
						// Devices without a command group are dropped here, which onBindViewHolder
						// relies on because it calls getUserCommands on the group without a null
						// check.
						if (device.getType().getCommandGroup() != null) {
							devices.add(device);
						}
					}
					mDevicesAdapter.setDevices(devices);
				}
			}
		};
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = new Bundle();
		bundle.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
		// Loader id 0, with the devices call passed under "ARG_CALLABLE"; initLoader reuses an
		// existing loader with this id, for example after rotation, instead of starting a new one.
		getLoaderManager().initLoader(0, bundle, mDevicesLoaderCallbacks);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_scenario_select_actions, container, false);

		RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.devices_list);
		// The adapter comes from onCreate and reports 0 items until the first successful load.
		recyclerView.setAdapter(mDevicesAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

		Button save = (Button) v.findViewById(R.id.save);
		// The spinners have already written their choices into mScenarioDetail, so save only
		// forwards its current actions to the target fragment.
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((OnActionsSelected)getTargetFragment()).updateActions(mScenarioDetail.getActions());
				getFragmentManager().popBackStack();
			}
		});

		return v;
	}

	private class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {

		/**
		 * Supplies one device type's commands to a row's spinner; getItemId returns 0 for every
		 * row, so ids do not identify items.
		 */
		class ActionsAdapter extends BaseAdapter {

			private List<Device.Command> mCommands;

			public void setCommands(List<Device.Command> commands) {
				mCommands = commands;
				notifyDataSetChanged();
			}

			@Override
			public int getCount() {
				// Null-safe so the spinner shows nothing until setCommands is called.
				return (mCommands != null) ? mCommands.size() : 0;
			}

			@Override
			public Device.Command getItem(int position) {
				return mCommands.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Device.Command command = getItem(position);

				if (convertView == null) {
					convertView = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
					// Caches the text view in the tag so recycled views skip findViewById.
					convertView.setTag(convertView.findViewById(android.R.id.text1));
				}

				TextView text = (TextView) convertView.getTag();
				text.setText(command.getLabel(getActivity()));

				return convertView;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				Device.Command command = getItem(position);

				if (convertView == null) {
					// The drop-down list uses its own layout, so its views are cached separately
					// from the closed-spinner view.
					convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
					convertView.setTag(convertView.findViewById(android.R.id.text1));
				}

				TextView text = (TextView) convertView.getTag();
				text.setText(command.getLabel(getActivity()));

				return convertView;
			}
		}

		/**
		 * Each holder owns its own ActionsAdapter, so rows with different device types never share
		 * a command list.
		 */
		class ViewHolder extends RecyclerView.ViewHolder {

			private TextView name;
			private Spinner spinner;
			private ActionsAdapter adapter;

			public ViewHolder(View itemView) {
				super(itemView);

				adapter = new ActionsAdapter();

				name = (TextView) itemView.findViewById(R.id.device_name);
				spinner = (Spinner) itemView.findViewById(R.id.actions_spinner);
				spinner.setAdapter(adapter);
			}
		}

		private LayoutInflater mInflater;

		private List<Device> mDevices;

		public DevicesAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Replaces the whole list, and notifyDataSetChanged rebinds every row.
		 */
		public void setDevices(List<Device> devices) {
			mDevices = devices;
			notifyDataSetChanged();
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = mInflater.inflate(R.layout.item_device_action, parent, false);

			final ViewHolder holder = new ViewHolder(view);
			// Attached once per holder. It looks up the device by the holder's position when the
			// event fires, so it follows the holder as the holder is rebound to other rows.
			holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Device device = mDevices.get(holder.getPosition());
					Device.Command command = (Device.Command) holder.spinner.getSelectedItem();
					// Command.NULL means no action, so that device's action is removed. Any other
					// command is stored as an action keyed by the device id.
					if(command != Device.Command.NULL) {
						ScenarioDetail.Action action = ScenarioDetail.Action.create(device.getId(), command);
						mScenarioDetail.addAction(action);
					} else {
						mScenarioDetail.removeAction(device.getId());
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// With no selection at all, the device's action is dropped as well.
					Device device = mDevices.get(holder.getPosition());
					mScenarioDetail.removeAction(device.getId());
				}
			});

			return holder;
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, int position) {
			Device device = mDevices.get(position);
			// The existing action, if any, decides which command the spinner shows.
			ScenarioDetail.Action action = mScenarioDetail.getActionForDevice(device);

			viewHolder.name.setText(device.getName());

			List<Device.Command> commands = Arrays.asList(device.getType().getCommandGroup().getUserCommands());
			viewHolder.adapter.setCommands(commands);

			if(action != null) {
				for(int i = 0; i < commands.size(); i++) {
					// Compares by reference, so only the same Command instance matches. The loop
					// does not stop at the first match, so if a command appears twice the later
					// index is the one selected.
					if(commands.get(i) == action.getCommand()) {
						viewHolder.spinner.setSelection(i);
					}
				}
			} else {
				// A device without an action shows index 0, the first user command of its type.
				viewHolder.spinner.setSelection(0);
			}
		}

		@Override
		public int getItemCount() {
			// Reports 0 before the first successful load sets mDevices.
			return (mDevices != null) ? mDevices.size() : 0;
		}
	}
}
