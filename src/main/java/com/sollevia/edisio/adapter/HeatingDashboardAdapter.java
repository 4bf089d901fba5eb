/*
 * Shows the heating section of the dashboard as one row per thermostat that reports itself as
 * used. loadData starts a loader whose callback filters the result and hands it to setThermostats,
 * which either drops the section from its parent or refreshes the rows. Each row starts blank and
 * is filled in later from status broadcasts: a receiver is registered when a row is attached to
 * the window and unregistered when it is detached. Tapping a row opens the detail screen for the
 * thermostat it currently shows.
 */
package com.sollevia.edisio.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.st.edisio.R;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.model.ThermostatStatus;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.activity.MainActivity;
import com.sollevia.edisio.activity.ThermostatActivity;
import com.sollevia.edisio.loader.EasyLinkLoaderCallback;
import com.sollevia.edisio.service.StatusUpdateService;

import java.util.ArrayList;
import java.util.List;

public class HeatingDashboardAdapter extends MainActivity.SectionDashboardAdapter {
	private Activity mActivity;
	private List<Thermostat> mThermostats;

	public HeatingDashboardAdapter(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void loadData(LoaderManager loaderManager, FragmentManager fragmentManager) {
		// The superclass callback runs first, then the result is turned into the adapter's list;
		// the callback is rebuilt on every loadData call because it captures this adapter.
		EasyLinkLoaderCallback<List<Thermostat>> thermostatsLoaderCallback = new EasyLinkLoaderCallback<List<Thermostat>>(mActivity, fragmentManager) {
			@Override
			public void onLoadFinished(Loader<Response<List<Thermostat>>> responseLoader, Response<List<Thermostat>> response) {
				super.onLoadFinished(responseLoader, response);

				// A non-zero error code or missing data is treated like an empty result, so the
				// section disappears rather than showing stale rows.
				if (response.data != null && response.error == 0) {
					List<Thermostat> thermostatList = new ArrayList<>();

					// Only thermostats with isUsed() true are kept; for example, a response of
					// three thermostats with one unused yields two rows.
					for (Thermostat thermostat : response.data)
						if (thermostat.isUsed())
							thermostatList.add(thermostat);

					setThermostats(thermostatList);
				} else
					setThermostats(null);
			}
		};

		Bundle args = new Bundle();
		args.putParcelable("ARG_CALLABLE", EasylinkProvider.getThermostats());
		// restartLoader discards any earlier loader with this id and runs a new load; adding the
		// section ordinal to the base id keeps each dashboard section on its own loader id.
		loaderManager.restartLoader(MainActivity.Section.HEATING.ordinal()+MainActivity.BASE_DASHBOARD_LOADER_ID, args, thermostatsLoaderCallback);
	}

	private void setThermostats(List<Thermostat> thermostats) {
		// Both null and an empty list give a count of zero, so either one removes the section
		// instead of notifying an empty list.
		mThermostats = thermostats;
		if (getItemCount() == 0)
			removeFromParent();
		else
			notifyDataSetChanged();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView =  LayoutInflater.from(mActivity).inflate(R.layout.item_heating_dashboard, parent, false);
		final HeatingViewHolder viewHolder = new HeatingViewHolder(itemView);
		// The listener reads viewHolder.thermostat at click time, so a recycled holder opens
		// whichever thermostat was bound to it most recently.
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.startActivity(ThermostatActivity.newIntent(mActivity, viewHolder.thermostat));
			}
		});
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Thermostat thermostat = mThermostats.get(position);
		HeatingViewHolder heatingViewHolder = (HeatingViewHolder) holder;
		heatingViewHolder.bind(thermostat);
	}

	@Override
	public int getItemCount() {
		// Null stands for "no data", which setThermostats relies on to hide the section.
		return mThermostats != null ? mThermostats.size() : 0;
	}



	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		// A new receiver is made on each attach and kept on the holder, so that the matching
		// detach can unregister exactly that instance.
		StatusUpdateBroadcastReceiver receiver = new StatusUpdateBroadcastReceiver((HeatingViewHolder) holder);
		StatusUpdateService.registerThermostatStatusUpdateReceiver(receiver);
		((HeatingViewHolder) holder).setBroadcastReceiver(receiver);
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		// Unregistering happens before the superclass call and uses the receiver stored at attach
		// time.
		BroadcastReceiver receiver = ((HeatingViewHolder) holder).getBroadcastReceiver();
		StatusUpdateService.unregisterThermostatStatusUpdateReceiver(receiver);
		super.onViewDetachedFromWindow(holder);
	}

	class HeatingViewHolder extends RecyclerView.ViewHolder {
		private Thermostat thermostat;
		private TextView name;
		private TextView current_temp;
		private ImageView mode;
		private ImageView state;
		private StatusUpdateBroadcastReceiver receiver;

		public HeatingViewHolder(View itemView) {
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.name);

			current_temp = (TextView) itemView.findViewById(R.id.current_temp);

			mode = (ImageView) itemView.findViewById(R.id.mode);

			state = (ImageView) itemView.findViewById(R.id.state);

		}

		/**
		 * Clears the temperature text and both icons so that a reused row never shows another
		 * thermostat's status until a broadcast for this id arrives; the temperature is hidden
		 * entirely when the thermostat has no sensor.
		 */
		public void bind(Thermostat thermostat) {
			this.thermostat = thermostat;
			name.setText(thermostat.getName());
			current_temp.setVisibility(thermostat.hasSensor() ? View.VISIBLE : View.GONE);
			current_temp.setText(null);
			state.setImageDrawable(null);
			mode.setImageDrawable(null);
		}

		public void onStatusUpdated(int thermostatId, ThermostatStatus status) {
			// Every registered row receives every thermostat broadcast, so the id check makes each
			// row react only to its own thermostat; updates with a null status are ignored.
			if (thermostat.getId() == thermostatId && status != null) {
				current_temp.setText(mActivity.getString(R.string.temperature_format, status.getSensorTemperature()));
				// The state icon depends on both the state and the work mode, while the mode icon
				// depends only on the mode.
				state.setImageResource(status.getState().getSmallDrawableResId(status.getWorkMode()));
				mode.setImageResource(status.getMode().getSmallDrawableResId());
			}

		}

		public void setBroadcastReceiver(StatusUpdateBroadcastReceiver receiver) {
			this.receiver = receiver;
		}

		public BroadcastReceiver getBroadcastReceiver() {
			return receiver;
		}
	}

	private static class StatusUpdateBroadcastReceiver extends BroadcastReceiver {
		private HeatingViewHolder viewHolder;

		public StatusUpdateBroadcastReceiver(HeatingViewHolder viewHolder) {
			this.viewHolder = viewHolder;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// When the id extra is missing it reads as 0, which then only matches a thermostat
			// whose id is 0.
			int thermostatId = intent.getIntExtra("ARG_THERMOSTAT_ID", 0);
			ThermostatStatus status = intent.getParcelableExtra("ARG_THERMOSTAT_STATUS");
			viewHolder.onStatusUpdated(thermostatId, status);
		}
	}
}
