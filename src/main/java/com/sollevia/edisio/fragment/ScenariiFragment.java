/*
 * Lists scenarios with their details in a RecyclerView and lets the user open, play or add them.
 * Loader 0 runs a cascade that fetches the scenarios and then their details through
 * GetScenariosDetailsExecutor, and each successful result replaces the adapter's list. Tapping a
 * row opens the details screen and the add menu item opens it on a free id. Both use the same
 * request code, and a success result restarts the loader. A long press sends a play request
 * through the fragment's task manager.
 */
package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Scenario;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.activity.ScenarioDetailsActivity;
import com.sollevia.edisio.executor.GetScenariosDetailsExecutor;
import com.sollevia.edisio.loader.EasyLinkLoaderCallback;

import java.util.List;

public class ScenariiFragment extends Fragment {

    /**
     * Shared by editing and adding, so either success triggers a reload.
     */
    private static final int RC_SCENARIO = 1;
    /**
     * Free ids are searched from 1 up to 127. Id 0 is never handed out and marks that none is
     * left.
     */
    private static final int MAX_SCENARIOS = 128;
    private ScenariiAdapter mScenariiAdapter;
    private EasyLinkLoaderCallback<List<ScenarioDetail>> mScenariiLoaderCallbacks;
    private AsyncTaskManager mAsyncTaskManager;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData(false);
    }

    /**
     * With reload false, an existing loader's last result is reused. With reload true, the loader
     * is restarted and the data is fetched again.
     */
    private void loadData(boolean reload) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("ARG_CALLABLE", EasylinkProvider.CascadeCallable.create(EasylinkProvider.getScenarii(), null, GetScenariosDetailsExecutor.class));
        if (reload) {
            getLoaderManager().restartLoader(0, bundle, mScenariiLoaderCallbacks);
        } else {
            getLoaderManager().initLoader(0, bundle, mScenariiLoaderCallbacks);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScenariiAdapter = new ScenariiAdapter(getActivity());
        // Set before the adapter is attached, because RecyclerView refuses to change stable ids
        // once the adapter has observers. The adapter lives as long as the fragment, so a
        // recreated view gets the loaded list back.
        mScenariiAdapter.setHasStableIds(true);
        setHasOptionsMenu(true);
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
        mScenariiLoaderCallbacks = new EasyLinkLoaderCallback<List<ScenarioDetail>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<ScenarioDetail>>> responseLoader, Response<List<ScenarioDetail>> response) {
                super.onLoadFinished(responseLoader, response);
                // Failed or empty results leave the current list shown.
                if (response.data != null && response.error == 0) {
                    mScenariiAdapter.setScenarii(response.data);
                }
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the onStart done in onCreateView.
        mAsyncTaskManager.onStop(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_scenarii, container, false);

        RecyclerView scenariiList = (RecyclerView) root.findViewById(R.id.scenarii_list);
        scenariiList.setAdapter(mScenariiAdapter);
        scenariiList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mAsyncTaskManager.onStart(getActivity());

        return root;
    }

    // Returns the lowest scenario id not yet in use, or 0 when all are taken.
    private int findNewScenarioId() {
        // Marks each id already in use. Example: ids 1, 2 and 4 make the loop skip 1 and 2 and
        // return 3. With no list loaded yet, the result is 1.
        SparseArray<Boolean> scenariosId = new SparseArray<>();
        List<ScenarioDetail> scenarios = mScenariiAdapter.getScenarii();
        if (scenarios != null) {
            for (int i = 0; i < scenarios.size(); i++) {
                Scenario scenario = scenarios.get(i);
                scenariosId.put(scenario.getId(), true);
            }
        }
        for (int i = 1; i < MAX_SCENARIOS; i++) {
            if (!scenariosId.get(i, false)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.scenarii, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_scenario) {
            int newId = findNewScenarioId();
            // When no id is free nothing opens, but the menu event is still consumed.
            if (newId != 0) {
                startActivityForResult(ScenarioDetailsActivity.newAddIntent(getActivity(), newId), RC_SCENARIO);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is reloaded only when the details screen reports success. The loader is restarted,
        // so the list is fetched again rather than handed back from the existing loader.
        if (requestCode == RC_SCENARIO && resultCode == Activity.RESULT_OK) {
            loadData(true);
        }
    }

    private class ScenariiAdapter extends RecyclerView.Adapter<ScenariiAdapter.ViewHolder> {

        private List<ScenarioDetail> mScenarii;
        private LayoutInflater mInflater;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = mInflater.inflate(R.layout.item_scenario, viewGroup, false);
            final ViewHolder holder = new ViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the holder when the click happens, so a recycled
                    // row acts on the item it currently shows.
                    ScenarioDetail scenario = mScenarii.get(holder.getPosition());
                    Intent intent = ScenarioDetailsActivity.newIntent(getActivity(), scenario);
                    startActivityForResult(intent, RC_SCENARIO);
                }
            });
            // A long press plays the scenario right away.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Scenario scenario = mScenarii.get(holder.getPosition());
                    mAsyncTaskManager.newTask(EasylinkProvider.playScenario(scenario.getId()), null);
                    // Returning true consumes the event, so the release does not also open the details.
                    return true;
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            ScenarioDetail scenario = mScenarii.get(position);
            viewHolder.name.setText(scenario.getName());
            // The weather icon is hidden only when weather is OFF. The calendar icon shows when
            // days are set, and the hours icon when time is enabled.
            viewHolder.weather.setVisibility(scenario.getWeather() == ScenarioDetail.Weather.OFF ? View.GONE : View.VISIBLE);
            viewHolder.calendar.setVisibility(scenario.hasDays() ? View.VISIBLE : View.GONE);
            viewHolder.hours.setVisibility(!scenario.isTimeEnabled() ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            // Zero items before the first load, while the list is still null.
            return mScenarii != null ? mScenarii.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // Returns the scenario id, which keeps the stable ids requested in onCreate.
            Scenario scenario = mScenarii.get(position);
            return scenario.getId();
        }

        public ScenariiAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Swaps in the whole list and redraws every row. The list passed in is kept as is, not
         * copied.
         */
        public void setScenarii(List<ScenarioDetail> scenarii) {
            mScenarii = scenarii;
            notifyDataSetChanged();
        }

        public List<ScenarioDetail> getScenarii() {
            return mScenarii;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public TextView name;
            private ImageView weather;
            private ImageView calendar;
            private ImageView hours;

            public ViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                weather = (ImageView) itemView.findViewById(R.id.weather);
                calendar = (ImageView) itemView.findViewById(R.id.calendar);
                hours = (ImageView) itemView.findViewById(R.id.hours);
            }
        }
    }
}
