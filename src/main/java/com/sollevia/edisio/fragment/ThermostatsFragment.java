/*
 * Lists the used thermostats and offers a row of mode buttons that push one mode to every listed
 * thermostat. onResume binds StatusUpdateService, and each connection restarts the thermostat
 * loader. The loader's result, filtered to used thermostats, is stored in the adapter. That list
 * is shared state: the mode handler, the holiday date handler and the new-id search all read it. A
 * non-holiday mode is written into each thermostat's status from the service and sent. HOLIDAY
 * first opens a date picker, and onDateSet then sends a cascade per thermostat that reads the
 * device time before setting a holiday timeout. Each row listens for status broadcasts while it is
 * attached to the window.
 */
package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.DateTime;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.model.ThermostatStatus;
import com.sollevia.chacondio.api.model.ThermostatStatus.Mode;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.api.provider.EasylinkProvider.Callable;
import com.sollevia.chacondio.api.provider.EasylinkProvider.CascadeCallable;
import com.sollevia.chacondio.api.provider.EasylinkProvider.CascadeExecutor;
import com.sollevia.edisio.activity.ThermostatActivity;
import com.sollevia.edisio.loader.EasyLinkLoaderCallback;
import com.sollevia.edisio.service.StatusUpdateService;
import com.sollevia.edisio.widget.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ThermostatsFragment extends Fragment implements DatePickerDialog.OnDateSetListener, DialogInterface.OnCancelListener {

	private static final int THERMOSTATS_LOADER_ID = 0;
	/**
	 * findNewThermostatId only tries ids 1 to 3, because its loop stops below this value.
	 */
	private static final int MAX_THERMOSTATS = 4;

	private StatusUpdateService mStatusUpdateService;
	/**
	 * Set from the bindService result in onResume, not only on connect, so onPause unbinds a
	 * request that was accepted but has not connected yet.
	 */
	private boolean mBound = false;
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			StatusUpdateService.LocalBinder binder = (StatusUpdateService.LocalBinder) service;
			// Stays null until connected and again after unbind or disconnect; both send paths
			// check it before reading statuses.
			mStatusUpdateService = binder.getService();
			mBound = true;

			// Start loader
			Bundle thermostatsLoaderArgs = new Bundle();
			// The loader starts only once the service is bound, because the mode and holiday
			// handlers read each thermostat's status from the service. It restarts on every bind,
			// so coming back from adding a thermostat lists it.
			thermostatsLoaderArgs.putParcelable("ARG_CALLABLE", EasylinkProvider.getThermostats());
			getLoaderManager().restartLoader(THERMOSTATS_LOADER_ID, thermostatsLoaderArgs, mThermostatsLoaderCallbacks);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect the handlers see a null service and send nothing until the next
			// connection.
			mBound = false;
			mStatusUpdateService = null;
		}
	};

	private AsyncTaskManager mAsyncTaskManager;
	private ThermostatAdapter mThermostatAdapter;
	private RadioGroup mModes;
	private EasyLinkLoaderCallback<List<Thermostat>> mThermostatsLoaderCallbacks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mThermostatAdapter = new ThermostatAdapter(getActivity());
		// Started in onCreateView and stopped in onDestroyView, so tasks are only created while
		// the view exists.
		mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());

		// Built once here and reused by every restartLoader call from onServiceConnected.
		mThermostatsLoaderCallbacks = new EasyLinkLoaderCallback<List<Thermostat>>(getActivity(), getFragmentManager()) {
			@Override
			public void onLoadFinished(Loader<Response<List<Thermostat>>> loader, Response<List<Thermostat>> data) {
				super.onLoadFinished(loader, data);
				// On a non-zero error the adapter keeps its previous list. A null data list clears
				// it, so the row count drops to 0 and both send paths return early.
				if (data.error == 0) {
					if (data.data == null) {
						mThermostatAdapter.setThermostats(null);
					} else {
						// Filter thermostats not in use
						List<Thermostat> thermostatList = new ArrayList<Thermostat>();
						for (Thermostat thermostat : data.data) {
							// For example, four entries of which two are used leave two rows, and
							// the ids of the unused ones count as free in findNewThermostatId.
							if (thermostat.isUsed()) {
								thermostatList.add(thermostat);
							}
						}

						// Update list
						mThermostatAdapter.setThermostats(thermostatList);
					}
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_thermostats, container, false);

		mAsyncTaskManager.onStart(getActivity());

		RecyclerView statusList = (RecyclerView) root.findViewById(R.id.thermostats_list);
		statusList.setAdapter(mThermostatAdapter);
		statusList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		statusList.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

		mModes = (RadioGroup) root.findViewById(R.id.modes);
		// Each multi-selection mode gets one button, with a filler between neighbours: three modes
		// give three buttons and two fillers, five children in all.
		Mode[] MODES = Mode.multiSelectionValues();
		for (int i = 0; i < MODES.length; i++) {
			Mode mode = MODES[i];

			RadioButton button = (RadioButton) inflater.inflate(R.layout.thermostat_mode, mModes, false);
			button.setTag(mode); // For dispatch when checked
			// The ordinal doubles as the view id, so the checkedId handed to the listener finds
			// this button again, and its tag gives back the mode.
			button.setId(mode.ordinal());
			button.setBackgroundResource(mode.getDrawableResId());
			button.setText(mode.getText(getActivity()));
			// With state saving off, a recreated view starts with no mode checked instead of
			// restoring an old check.
			button.setSaveEnabled(false);
			mModes.addView(button);

			if (i != MODES.length - 1) {
				View filler = inflater.inflate(R.layout.horizontal_filler, mModes, false);
				mModes.addView(filler);
			}
		}
		mModes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// No button is checked after a cancelled holiday date: nothing to send.
				if (checkedId == View.NO_ID) {
					return;
				}
				RadioButton button = (RadioButton) mModes.findViewById(checkedId);
				Mode mode = (Mode) button.getTag();

				// HOLIDAY needs an end date, so nothing is sent here. The send happens in
				// onDateSet, and onCancel unchecks the button.
				if (mode == Mode.HOLIDAY) {
					FutureDatePickerDialogFragment datePickerDialogFragment = new FutureDatePickerDialogFragment();
					// The dialog gets this fragment as its target; this fragment implements both
					// the date-set and the cancel listener.
					datePickerDialogFragment.setTargetFragment(ThermostatsFragment.this, 0);
					datePickerDialogFragment.show(getFragmentManager(), FutureDatePickerDialogFragment.TAG);
				} else if (mThermostatAdapter.getThermostats() != null && mStatusUpdateService != null) {
					// Nothing is sent before the first load or while the service is unbound, and a
					// thermostat whose status the service has not read yet is skipped.
					for (Thermostat thermostat : mThermostatAdapter.getThermostats()) {
						// The status object returned by the service is changed with setMode and
						// then sent as it is, so its other fields keep the values the service last
						// read.
						ThermostatStatus status = mStatusUpdateService.getThermostatStatus(thermostat.getId());
						if (status == null) {
							continue;
						}
						status.setMode(mode);

						// Set new state
						mAsyncTaskManager.newTask(EasylinkProvider.setThermostatStatus(status), null);
					}
				}
			}
		});

		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mAsyncTaskManager.onStop(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Bind to the status update service; bound from here on, even before it connects.
		Intent intent = new Intent(getActivity(), StatusUpdateService.class);
		// bindService returns true when the request is accepted; the connection callback may
		// arrive later.
		mBound = getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unbind from the service
		if (mBound) {
			// Unbinding on pause and rebinding on resume means every return to this screen reloads
			// the list through onServiceConnected.
			getActivity().unbindService(mServiceConnection);
			mBound = false;
			mStatusUpdateService = null;
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.thermostats, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_add_thermostat) {
			// Returns 0 when ids 1 to 3 are all taken.
			startActivity(ThermostatActivity.newAddIntent(getActivity(), findNewThermostatId()));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the lowest id from 1 up to MAX_THERMOSTATS - 1 that no listed thermostat uses.
	 * Listed ids {1, 3} give 2, listed ids {1, 2, 3} give 0, and a null list gives 1.
	 */
	private int findNewThermostatId() {
		SparseArray<Boolean> thermostatsId = new SparseArray<Boolean>();
		List<Thermostat> thermostats = mThermostatAdapter.getThermostats();
		if (thermostats != null) {
			for (int i = 0; i < thermostats.size(); i++) {
				Thermostat thermostat = thermostats.get(i);
				thermostatsId.put(thermostat.getId(), true);
			}
		}
		for (int i = 1; i < MAX_THERMOSTATS; i++) {
			if (!thermostatsId.get(i, false)) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Calculate delay
		Calendar date = Calendar.getInstance();
		// Only the date fields are replaced, so the time of day stays the current time and the
		// delay comes out in whole days. Picking the day two days ahead gives 172,800,000 ms. The
		// month is zero-based, as DatePicker delivers it.
		date.set(Calendar.YEAR, year);
		date.set(Calendar.MONTH, monthOfYear);
		date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		Date now = new Date();
		// A past date gives a negative delay; it is passed on unchanged.
		long delay = date.getTimeInMillis() - now.getTime();

		// As for the other modes: nothing is sent before the first load or while unbound.
		if (mThermostatAdapter.getThermostats() == null || mStatusUpdateService == null) {
			return;
		}
		for (Thermostat thermostat : mThermostatAdapter.getThermostats()) {
			ThermostatStatus status = mStatusUpdateService.getThermostatStatus(thermostat.getId());
			if (status == null) {
				continue;
			}

			// Cascade Timestamp + Status
			Bundle args = new Bundle();
			// Converted to seconds here, because the executor adds it to the device timestamp,
			// which is in seconds. 172,800,000 ms becomes 172800.
			args.putLong("delay", delay / 1000);
			args.putParcelable("status", status);
			// The cascade runs getDateTime first, then hands that response and these args to
			// SetTimeoutExecutor. The executor is passed by class, not by instance.
			CascadeCallable<DateTime, Void> cascadeCallable = CascadeCallable.create(EasylinkProvider.getDateTime(), args, SetTimeoutExecutor.class);
			mAsyncTaskManager.newTask(cascadeCallable, null);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Unchecks HOLIDAY, so it can be picked again; nothing is sent.
		mModes.clearCheck();
	}

	/**
	 * Both row holders implement this, so the adapter can attach and detach receivers without
	 * knowing the row type.
	 */
	private interface OnStatusUpdate {

		void onStatusUpdated(int thermostatId, ThermostatStatus status);

		void setBroadcastReceiver(StatusUpdateBroadcastReceiver receiver);

		BroadcastReceiver getBroadcastReceiver();
	}

	private class ThermostatAdapter extends RecyclerView.Adapter<ViewHolder> {

		private static final int NORMAL_VIEW_TYPE = 0;
		private static final int PILOT_VIEW_TYPE = 1;
		private Activity mActivity;
		private LayoutInflater mInflater;
		/**
		 * Null until the first successful load and after a load that returned no data;
		 * getItemCount treats null as 0 rows.
		 */
		private List<Thermostat> mThermostats;

		public ThermostatAdapter(Activity activity) {
			mActivity = activity;
			mInflater = LayoutInflater.from(activity);
		}

		public void setThermostats(List<Thermostat> thermostats) {
			mThermostats = thermostats;
			notifyDataSetChanged();
		}

		public List<Thermostat> getThermostats() {
			return mThermostats;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			ViewHolder holder = null;
			switch (viewType) {
			case NORMAL_VIEW_TYPE:
				final View itemView = mInflater.inflate(R.layout.item_normal_thermostat, parent, false);
				holder = new NormalViewHolder(itemView);

				final ViewHolder viewHolder = holder;
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Start thermostat activity
						Thermostat thermostat = getThermostat(viewHolder.getPosition());
						startActivity(ThermostatActivity.newIntent(getActivity(), thermostat));
					}
				});
				break;

			case PILOT_VIEW_TYPE:
				final View itemViewPilot = mInflater.inflate(R.layout.item_pilot_thermostat, parent, false);
				holder = new PilotViewHolder(itemViewPilot);

				final ViewHolder viewHolderPilot = holder;
				itemViewPilot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Start thermostat activity
						Thermostat thermostat = getThermostat(viewHolderPilot.getPosition());
						startActivity(ThermostatActivity.newIntent(getActivity(), thermostat));
					}
				});
				break;
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, int position) {
			// The row's type is decided by getItemViewType from the same list, so the cast below
			// matches the holder onCreateViewHolder created.
			Thermostat thermostat = mThermostats.get(position);

			int viewType = getItemViewType(position);
			switch (viewType) {
			case NORMAL_VIEW_TYPE:
				NormalViewHolder normalHolder = (NormalViewHolder) viewHolder;
				normalHolder.setName(thermostat.getName());
				break;

			case PILOT_VIEW_TYPE:
				PilotViewHolder pilotHolder = (PilotViewHolder) viewHolder;
				pilotHolder.setName(thermostat.getName());
				break;
			}
		}

		@Override
		public int getItemViewType(int position) {
			Thermostat thermostat = mThermostats.get(position);
			// Thermostats with a sensor get the normal row, which shows temperatures; the others
			// get the pilot row, which shows only mode and state.
			return thermostat.hasSensor() ? NORMAL_VIEW_TYPE : PILOT_VIEW_TYPE;
		}

		@Override
		public int getItemCount() {
			return mThermostats != null ? mThermostats.size() : 0;
		}

		public Thermostat getThermostat(int position) {
			return mThermostats.get(position);
		}

		@Override
		public void onViewAttachedToWindow(ViewHolder holder) {
			super.onViewAttachedToWindow(holder);

			// Register receiver for status events
			StatusUpdateBroadcastReceiver receiver = new StatusUpdateBroadcastReceiver((OnStatusUpdate) holder);
			StatusUpdateService.registerThermostatStatusUpdateReceiver(receiver);
			((OnStatusUpdate) holder).setBroadcastReceiver(receiver);
		}

		@Override
		public void onViewDetachedFromWindow(ViewHolder holder) {
			// Unregister receiver for status events
			BroadcastReceiver receiver = ((OnStatusUpdate) holder).getBroadcastReceiver();
			// Unregistering here stops broadcasts from reaching a holder that is detached and may
			// be rebound to another thermostat.
			StatusUpdateService.unregisterThermostatStatusUpdateReceiver(receiver);
			super.onViewDetachedFromWindow(holder);
		}

		public class NormalViewHolder extends ViewHolder implements OnStatusUpdate {

			private TextView mName;
			private TextView mTemperature;
			private ImageView mMode;
			private ImageView mState;
			private TextView mTargetTemperature;
			private StatusUpdateBroadcastReceiver receiver;

			public NormalViewHolder(View itemView) {
				super(itemView);
			}

			public void setName(String name) {
				// Each view is looked up on its first use and then cached in the holder.
				if (mName == null) {
					mName = (TextView) itemView.findViewById(R.id.name);
				}
				mName.setText(name);
			}

			public void setTemperature(String temperature) {
				if (mTemperature == null) {
					mTemperature = (TextView) itemView.findViewById(R.id.temp);
				}
				mTemperature.setText(temperature);
			}

			public void setMode(int resourceId) {
				if (mMode == null) {
					mMode = (ImageView) itemView.findViewById(R.id.mode);
				}
				mMode.setImageResource(resourceId);
			}

			public void setState(int resourceId) {
				if (mState == null) {
					mState = (ImageView) itemView.findViewById(R.id.state);
				}
				mState.setImageResource(resourceId);
			}

			public void setTargetTemperature(String targetTemperature) {
				if (mTargetTemperature == null) {
					mTargetTemperature = (TextView) itemView.findViewById(R.id.target_temp);
				}
				mTargetTemperature.setText(targetTemperature);
			}

			@Override
			public void onStatusUpdated(int thermostatId, ThermostatStatus status) {
				// Every row's receiver gets updates for all thermostats. Updates for another id,
				// or with a null status, leave the row unchanged.
				Thermostat thermostat = mThermostatAdapter.getThermostat(getPosition());
				if (thermostat.getId() == thermostatId && status != null) {
					setTemperature(mActivity.getString(R.string.temperature_format, status.getSensorTemperature()));
					setMode(status.getMode().getDrawableResId());
					// The state icon depends on both the state and the work mode.
					setState(status.getState().getDrawableResId(status.getWorkMode()));
					setTargetTemperature(mActivity.getString(R.string.target_temperature_format, status.getTargetTemperature()));
				}
			}

			@Override
			public void setBroadcastReceiver(StatusUpdateBroadcastReceiver receiver) {
				this.receiver = receiver;
			}

			@Override
			public BroadcastReceiver getBroadcastReceiver() {
				return receiver;
			}
		}

		public class PilotViewHolder extends ViewHolder implements OnStatusUpdate {

			private TextView mName;
			private ImageView mMode;
			private ImageView mState;
			private StatusUpdateBroadcastReceiver receiver;

			public PilotViewHolder(View itemView) {
				super(itemView);
			}

			public void setName(String name) {
				if (mName == null) {
					mName = (TextView) itemView.findViewById(R.id.name);
				}
				mName.setText(name);
			}

			public void setMode(int resourceId) {
				if (mMode == null) {
					mMode = (ImageView) itemView.findViewById(R.id.mode);
				}
				mMode.setImageResource(resourceId);
			}

			public void setState(int resourceId) {
				if (mState == null) {
					mState = (ImageView) itemView.findViewById(R.id.state);
				}
				mState.setImageResource(resourceId);
			}

			@Override
			public void onStatusUpdated(int thermostatId, ThermostatStatus status) {
				// Same id and null checks as the normal row, but only mode and state are shown,
				// since this row has no temperature views.
				Thermostat thermostat = mThermostatAdapter.getThermostat(getPosition());
				if (thermostat.getId() == thermostatId && status != null) {
					setMode(status.getMode().getDrawableResId());
					setState(status.getState().getDrawableResId(status.getWorkMode()));
				}
			}

			@Override
			public void setBroadcastReceiver(StatusUpdateBroadcastReceiver receiver) {
				this.receiver = receiver;
			}

			@Override
			public BroadcastReceiver getBroadcastReceiver() {
				return receiver;
			}
		}
	}

	private class StatusUpdateBroadcastReceiver extends BroadcastReceiver {

		private OnStatusUpdate viewHolder;

		public StatusUpdateBroadcastReceiver(OnStatusUpdate viewHolder) {
			this.viewHolder = viewHolder;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent without the id extra gets 0, which matches no listed thermostat unless one
			// has id 0.
			int thermostatId = intent.getIntExtra("ARG_THERMOSTAT_ID", 0);
			ThermostatStatus status = intent.getParcelableExtra("ARG_THERMOSTAT_STATUS");

			viewHolder.onStatusUpdated(thermostatId, status);
		}
	}

	public static class SetTimeoutExecutor implements CascadeExecutor<DateTime, Void> {

		@Override
		public Response<Void> execute(Callable<DateTime> first, Parcelable parcelable, int connectTimeout) {
			Bundle args = (Bundle) parcelable;

			Response<Void> response = null;

			Response<DateTime> dateTimeResponse = first.call(connectTimeout);
			if (dateTimeResponse.error == 0) {
				long delay = args.getLong("delay");
				ThermostatStatus status = args.getParcelable("status");

				// Both values are narrowed to int before they are stored in the status.
				status.setTimeout((int) (dateTimeResponse.data.timestampInSeconds + delay));
				status.setDelay((int) delay);
				status.setMode(ThermostatStatus.Mode.HOLIDAY);
				response = EasylinkProvider.setThermostatStatus(status).call(connectTimeout);
			}
			return response;
		}
	}

}
