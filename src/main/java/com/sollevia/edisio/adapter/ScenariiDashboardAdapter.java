/*
 * Shows the scenario section of the dashboard, with a row for each scenario detail that shows its
 * name, whether it is planned, and icons for its weather, day and time conditions. loadData runs a
 * cascaded callable that starts from the scenario list and uses a details executor; the resulting
 * list goes to setScenarii, which removes the section when it is empty or refreshes the rows. On a
 * row, tapping the planning label switches the planning flag at once and sends the change, a long
 * press plays the scenario and briefly flashes the background, and a tap opens the scenario's
 * detail screen.
 */
package com.sollevia.edisio.adapter;

import android.app.Activity;
import android.graphics.drawable.TransitionDrawable;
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
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.activity.AsyncTaskManagerActivity;
import com.sollevia.edisio.activity.MainActivity;
import com.sollevia.edisio.activity.ScenarioDetailsActivity;
import com.sollevia.edisio.executor.GetScenariosDetailsExecutor;
import com.sollevia.edisio.loader.EasyLinkLoaderCallback;

import java.util.List;

public class ScenariiDashboardAdapter extends MainActivity.SectionDashboardAdapter {
	private Activity mActivity;
	private List<ScenarioDetail> mScenarii;

	public ScenariiDashboardAdapter(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void loadData(LoaderManager loaderManager, FragmentManager fragmentManager) {
		EasyLinkLoaderCallback<List<ScenarioDetail>> scenariiLoaderCallbacks = new EasyLinkLoaderCallback<List<ScenarioDetail>>(mActivity, fragmentManager) {
			@Override
			public void onLoadFinished(Loader<Response<List<ScenarioDetail>>> responseLoader, Response<List<ScenarioDetail>> response) {
				super.onLoadFinished(responseLoader, response);

				// Unlike the other sections, a null response is also checked here; any failure or
				// missing data goes to null, which removes the section.
				if (response != null && response.data != null && response.error == 0)
					setScenarii(response.data);
				else
					setScenarii(null);
			}
		};

		Bundle args = new Bundle();
		// The callable given to the loader pairs the scenario-list request with
		// GetScenariosDetailsExecutor, and the loader result is handled as a list of
		// ScenarioDetail.
		args.putParcelable("ARG_CALLABLE",
				EasylinkProvider.CascadeCallable.create(
						EasylinkProvider.getScenarii(),
						null,
						GetScenariosDetailsExecutor.class));

		loaderManager.restartLoader(MainActivity.Section.SCENARII.ordinal() + MainActivity.BASE_DASHBOARD_LOADER_ID, args, scenariiLoaderCallbacks);
	}

	private void setScenarii(List<ScenarioDetail> scenarii) {
		mScenarii = scenarii;
		if (getItemCount() == 0)
			removeFromParent();
		else
			notifyDataSetChanged();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view =  LayoutInflater.from(mActivity).inflate(R.layout.item_scenario_dashboard, parent, false);
		return new ScenarioViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ScenarioDetail scenario = mScenarii.get(position);
		ScenarioViewHolder scenarioViewHolder = (ScenarioViewHolder) holder;
		scenarioViewHolder.bind(scenario);
	}

	@Override
	public int getItemCount() {
		return mScenarii != null ? mScenarii.size() : 0;
	}

	class ScenarioViewHolder extends RecyclerView.ViewHolder {
		private ScenarioDetail scenarioDetail;
		private TextView name, enabled;
		private ImageView weather, calendar, hours;

		public ScenarioViewHolder(View itemView) {
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.name);
			enabled = (TextView) itemView.findViewById(R.id.enabled);
			// Does nothing when no task manager is available. Otherwise the local model and the
			// label are flipped before the request is sent, so the label shows the new value at
			// once and does not wait for the server.
			enabled.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AsyncTaskManager asyncTaskManager = ((AsyncTaskManagerActivity) mActivity).getAsyncTaskManager();
					if (asyncTaskManager != null) {
						scenarioDetail.setPlanningEnabled(!scenarioDetail.isPlanningEnabled());
						enabled.setText(scenarioDetail.isPlanningEnabled() ? R.string.enabled : R.string.disabled);
						asyncTaskManager.newTask(EasylinkProvider.setScenarioPlanningEnabled(scenarioDetail.getId(), scenarioDetail.isPlanningEnabled()), null);
					}
				}
			});

			weather = (ImageView) itemView.findViewById(R.id.weather);

			calendar = (ImageView) itemView.findViewById(R.id.calendar);

			hours = (ImageView) itemView.findViewById(R.id.hours);

			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The scenario is only played when a task manager exists, but the background
					// flash below runs either way.
					AsyncTaskManager asyncTaskManager = ((AsyncTaskManagerActivity) mActivity).getAsyncTaskManager();
					if (asyncTaskManager != null) {
						asyncTaskManager.newTask(EasylinkProvider.playScenario(scenarioDetail.getId()), null);
					}
					((TransitionDrawable)itemView.getBackground()).startTransition(500);
					itemView.postDelayed(new Runnable() {
						@Override
						public void run() {
							((TransitionDrawable)itemView.getBackground()).reverseTransition(500);
						}
					}, 500);

					// Returning true consumes the long press, so the tap listener does not also
					// open the detail screen.
					return true;
				}
			});
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.startActivity(ScenarioDetailsActivity.newIntent(mActivity, scenarioDetail));
				}
			});
		}

		/**
		 * Each icon follows its own rule: weather is hidden only when it is OFF, the calendar
		 * shows when days are set, and hours show when the time condition is enabled.
		 */
		public void bind(ScenarioDetail details) {
			scenarioDetail = details;
			name.setText(details.getName());
			weather.setVisibility(details.getWeather() == ScenarioDetail.Weather.OFF ? View.GONE : View.VISIBLE);
			calendar.setVisibility(details.hasDays() ? View.VISIBLE : View.GONE);
			hours.setVisibility(!details.isTimeEnabled() ? View.GONE : View.VISIBLE);
			enabled.setText(details.isPlanningEnabled() ? R.string.enabled : R.string.disabled);
		}
	}
}
