/*
 * Shows one scenario fetched by id through a loader, and offers play and planning on/off actions.
 * newInstance keeps only the scenario's id. onActivityCreated starts loader 0 with the provider's
 * getScenario call, and its callback stores the loaded detail and calls updateUI. The three
 * buttons send tasks through the AsyncTaskManager without reading the reply; it is started in
 * onCreateView and stopped in onDestroyView.
 */
package com.sollevia.edisio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.loader.EasyLinkLoaderCallback;

public class ScenarioDetailsFragment extends Fragment {

    private static final String ARG_SCENARIO_ID = "ARG_SCENARIO_ID";

    private EasyLinkLoaderCallback<ScenarioDetail> mScenarioLoaderCallbacks;
    /**
     * Null until the first successful load, and updateUI does nothing until then.
     */
    private ScenarioDetail mScenarioDetail;
    private View mPlay;
    private View mEnabled;
    private View mDisabled;
    private View mCalendar;
    private View mHours;
    private View mWeather;
    private AsyncTaskManager mAsyncTaskManager;

    public static ScenarioDetailsFragment newInstance(ScenarioDetail scenarioDetail) {
        ScenarioDetailsFragment scenarioDetailsFragment = new ScenarioDetailsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SCENARIO_ID, scenarioDetail.getId());
        scenarioDetailsFragment.setArguments(args);
        return scenarioDetailsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mScenarioLoaderCallbacks = new EasyLinkLoaderCallback<ScenarioDetail>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<ScenarioDetail>> responseLoader, Response<ScenarioDetail> response) {
                super.onLoadFinished(responseLoader, response);
                // super.onLoadFinished runs first for every result, but only a non-null response
                // with error 0 replaces the shown detail.
                if (response != null && response.error == 0) {
                    mScenarioDetail = response.data;
                    updateUI();
                }
            }
        };

        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_scenario_details, container, false);

        mPlay = root.findViewById(R.id.play);
        mEnabled = root.findViewById(R.id.enabled);
        mDisabled = root.findViewById(R.id.disabled);
        mCalendar = root.findViewById(R.id.calendar);
        mHours = root.findViewById(R.id.hours);
        mWeather = root.findViewById(R.id.weather);

        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No callback is passed, so the response to the play request is not read.
                mAsyncTaskManager.newTask(EasylinkProvider.playScenario(getArguments().getInt(ARG_SCENARIO_ID)), null);
            }
        });

        mEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAsyncTaskManager.newTask(EasylinkProvider.setScenarioPlanningEnabled(getArguments().getInt(ARG_SCENARIO_ID), true), null);
                // The buttons show the requested state at once rather than waiting for the
                // server's answer.
                mEnabled.setActivated(true);
                mDisabled.setActivated(false);
            }
        });

        mDisabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAsyncTaskManager.newTask(EasylinkProvider.setScenarioPlanningEnabled(getArguments().getInt(ARG_SCENARIO_ID), false), null);
                mEnabled.setActivated(false);
                mDisabled.setActivated(true);
            }
        });
        mAsyncTaskManager.onStart(getActivity());
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAsyncTaskManager.onStop(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = new Bundle();
        // initLoader reuses an existing loader with id 0 when the fragment is recreated, so the
        // fetch is not started again then.
        args.putParcelable("ARG_CALLABLE", EasylinkProvider.getScenario(getArguments().getInt(ARG_SCENARIO_ID)));
        getLoaderManager().initLoader(0, args, mScenarioLoaderCallbacks);
    }

    public void updateUI() {
        if (mScenarioDetail != null) {
            mEnabled.setActivated(mScenarioDetail.isPlanningEnabled());
            mDisabled.setActivated(!mScenarioDetail.isPlanningEnabled());
            // Each section shows only when that part of the schedule is set: any day, the time, or
            // any weather other than OFF.
            mCalendar.setVisibility(mScenarioDetail.hasDays() ? View.VISIBLE : View.GONE);
            mHours.setVisibility(mScenarioDetail.isTimeEnabled() ? View.VISIBLE : View.GONE);
            mWeather.setVisibility(mScenarioDetail.getWeather() != ScenarioDetail.Weather.OFF ? View.VISIBLE : View.GONE);
        }
    }
}
