/*
 * Shows a vertical dashboard with one row per checkable section, and each row holds a horizontal
 * list fed by that section's own dashboard adapter. The section list is built only after
 * StatusUpdateService is bound, which happens between onResume and onPause. It is rebuilt whenever
 * an ACTION_UPDATE_DASHBOARD broadcast arrives between onStart and onStop. Two options submenus
 * change preferences: one hides sections, stored as comma-separated ordinals, and one moves a
 * section up in a stored order. Every change sends that broadcast, and buildSectionsList then
 * reapplies both preferences.
 */
package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.st.edisio.R;
import com.sollevia.edisio.ChaconDioApplication;
import com.sollevia.edisio.activity.MainActivity;
import com.sollevia.edisio.helper.PreferencesHelper;
import com.sollevia.edisio.service.StatusUpdateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment {
    /**
     * Local broadcast action that asks every started instance to rebuild its section list.
     */
    private static final String ACTION_UPDATE_DASHBOARD = "ACTION_UPDATE_DASHBOARD";

    /**
     * Set from the binder on connect and cleared on disconnect.
     */
    private StatusUpdateService mStatusUpdateService;
    /**
     * True only from onServiceConnected until onPause or onServiceDisconnected. It gates
     * rebuilding the list.
     */
    private boolean mBound = false;
    private DashboardAdapter mAdapter;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the service connects are dropped. That is safe because
            // onServiceConnected builds the list anyway.
            if (mBound) {
                mAdapter.setSections(buildSectionsList());
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only because the service returns its LocalBinder, which means it runs
            // in this process.
            StatusUpdateService.LocalBinder binder = (StatusUpdateService.LocalBinder) service;
            mStatusUpdateService = binder.getService();
            mBound = true;

            mAdapter.setSections(buildSectionsList());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
            mStatusUpdateService = null;
        }
    };

    /**
     * Static and uses the application context, so any code can ask for a refresh without holding a
     * fragment.
     */
    public static void updateDashboard() {
        LocalBroadcastManager.getInstance(ChaconDioApplication.getApplication()).sendBroadcast(
                new Intent(ACTION_UPDATE_DASHBOARD));
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = new Intent(getActivity(), StatusUpdateService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running. The connection
        // callback fires later, not during this call.
        getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // onResume's bind is released even if it has not connected yet.
        getActivity().unbindService(mServiceConnection);
        // Cleared by hand because unbindService does not call onServiceDisconnected.
        mBound = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so a stopped fragment misses refreshes
        // until the next bind rebuilds the list.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_UPDATE_DASHBOARD));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter lives as long as the fragment, not the view, so its per-section adapter
        // cache survives view recreation.
        mAdapter = new DashboardAdapter(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home, menu);
        // One item per checkable section in each submenu; the item id is the section ordinal.
        List<String> hidden = getNotShownInDashboard();
        // Sections that cannot be checked get no menu entry in either submenu.
        for (MainActivity.Section section : MainActivity.Section.values()) {
            if (section.canBeChecked()) {
                // An entry starts checked unless its ordinal is in the hidden list.
                menu.findItem(R.id.action_show_sections).getSubMenu().add(R.id.action_show_sections, section.ordinal(), 0, section.toString())
                        .setCheckable(true).setChecked(!hidden.contains(String.valueOf(section.ordinal())));
                menu.findItem(R.id.action_move_up).getSubMenu().add(R.id.action_move_up, section.ordinal(), 0, section.toString());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items outside the two section groups go to the default handling.
        if (item.getGroupId() != R.id.action_show_sections && item.getGroupId() != R.id.action_move_up) {
            return super.onOptionsItemSelected(item);
        }
        // Maps the item id back to its section, using the ordinal set in onCreateOptionsMenu.
        MainActivity.Section section = MainActivity.Section.values()[item.getItemId()];
        if (item.getGroupId() == R.id.action_show_sections) {
            // The checkmark is flipped by hand here, and the new state decides what is stored.
            item.setChecked(!item.isChecked());
            List<String> hidden = getNotShownInDashboard();
            // Removing the ordinal first keeps it from being stored twice. With "1,3" stored,
            // checking section 3 stores "1"; unchecking section 2 then stores "1,2".
            hidden.remove(String.valueOf(section.ordinal()));
            if (!item.isChecked()) {
                hidden.add(String.valueOf(section.ordinal()));
            }
            PreferencesHelper.setNotShownInDashboard(getActivity(), TextUtils.join(",", hidden));
        } else {
            // Null means no order has been saved yet. The default is the enum order of the
            // checkable sections.
            List<MainActivity.Section> sections = PreferencesHelper.getOrderedSections(getActivity());
            if (sections == null) {
                sections = new ArrayList<>();
                for (MainActivity.Section checkable : MainActivity.Section.values()) {
                    if (checkable.canBeChecked()) {
                        sections.add(checkable);
                    }
                }
            }
            int index = sections.indexOf(section);
            // The first section stays where it is, and so does a section missing from a saved
            // order (index -1). For example, [A,B,C] with C chosen becomes [A,C,B].
            if (index > 0) {
                Collections.swap(sections, index, index - 1);
            }
            PreferencesHelper.setOrderedSections(getActivity(), sections);
        }
        // Triggers the broadcast receiver above, which rebuilds the list if the service is bound.
        updateDashboard();
        return true;
    }

    private List<String> getNotShownInDashboard() {
        String notShownInDashboard = PreferencesHelper.getNotShownInDashboard(getActivity());
        // Returns a new mutable list. An empty or null preference gives an empty list rather than
        // one holding a single empty string.
        return TextUtils.isEmpty(notShownInDashboard) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(notShownInDashboard.split(",")));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        RecyclerView dashboard = (RecyclerView) root.findViewById(R.id.dashboard);
        dashboard.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        dashboard.setAdapter(mAdapter);

        return root;
    }

    /**
     * Starts from every section, drops those that cannot be checked, then drops each hidden
     * ordinal. If an order is saved, only sections that are both still visible and in that order
     * are kept, in saved order. For example, visible [A,B,C] with saved order [B,A] gives [B,A],
     * so C is not shown.
     */
    private List<MainActivity.Section> buildSectionsList() {
        List<MainActivity.Section> sections = new ArrayList<>(Arrays.asList(MainActivity.Section.values()));

        String notShownInDashboard = PreferencesHelper.getNotShownInDashboard(getActivity());
        for (MainActivity.Section section : MainActivity.Section.values()) {
            if (!section.canBeChecked()) {
                sections.remove(section);
            }
        }
        if (!TextUtils.isEmpty(notShownInDashboard)) {
            String[] ids = notShownInDashboard.split(",");
            for (String id : ids) {
                // Each stored id is parsed as a section ordinal and removed. List.remove ignores
                // sections already removed.
                sections.remove(MainActivity.Section.values()[Integer.parseInt(id)]);
            }
        }

        List<MainActivity.Section> orderedSections = PreferencesHelper.getOrderedSections(getActivity());
        if (orderedSections != null) {
            List<MainActivity.Section> tmp = new ArrayList<>();
            for (MainActivity.Section section : orderedSections) {
                if (sections.contains(section)) {
                    tmp.add(section);
                }
            }
            sections = tmp;
        }
        return sections;
    }

    /**
     * Outer adapter with one item per section. It reuses one section adapter per section across
     * binds.
     */
    public class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.ViewHolder> {
        private Activity mActivity;
        /**
         * Section adapters that have already loaded their data, keyed by section.
         */
        private Map<MainActivity.Section, MainActivity.SectionDashboardAdapter> mAdapterMap;
        private List<MainActivity.Section> mSections;

        public DashboardAdapter(Activity activity) {
            mActivity = activity;
            mAdapterMap = new HashMap<>();
        }

        public void setSections(List<MainActivity.Section> sections) {
            // Keeps the given list itself, not a copy. removeFromParent later edits this same
            // list.
            mSections = sections;
            notifyDataSetChanged();
        }

        @Override
        public DashboardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.item_dashboard, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DashboardAdapter.ViewHolder holder, int position) {
            MainActivity.Section section = mSections.get(position);
            MainActivity.SectionDashboardAdapter adapter = getAdapterForSection(section, mActivity);
            // Hands this adapter and the section to the section adapter before it is attached to
            // the row.
            adapter.setParentAdapter(this, section);
            holder.setAdapter(adapter);
            holder.setName(section.toString());
        }

        private MainActivity.SectionDashboardAdapter getAdapterForSection(MainActivity.Section section, Activity activity) {
            MainActivity.SectionDashboardAdapter result = mAdapterMap.get(section);
            // On the first bind for a section, its adapter is created and starts loading through
            // this fragment's LoaderManager. Later binds reuse it, so each section loads once
            // until removeFromParent drops it.
            if (result == null) {
                result = section.getDashboardAdapter(activity);
                result.loadData(getLoaderManager(), getFragmentManager());
                mAdapterMap.put(section, result);
            }
            return result;
        }

        @Override
        public int getItemCount() {
            // Reports no items until the first setSections call, so the RecyclerView stays empty
            // until the service connects.
            return mSections != null ? mSections.size() : 0;
        }

        /**
         * Dropping the cache entry means that if the section comes back, a new adapter is created
         * and loads again. Requires setSections to have run first.
         */
        public void removeFromParent(MainActivity.Section section) {
            mAdapterMap.remove(section);
            mSections.remove(section);
            notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private RecyclerView mRecyclerView;
            private TextView mName;
            private MainActivity.SectionDashboardAdapter mAdapter;

            public ViewHolder(View itemView) {
                super(itemView);
                mRecyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerview);
                mName = (TextView) itemView.findViewById(R.id.name);
                // Each row scrolls its section's items horizontally inside the vertical dashboard.
                mRecyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            }

            public void setAdapter(MainActivity.SectionDashboardAdapter adapter) {
                mAdapter = adapter;
                mRecyclerView.setAdapter(mAdapter);
            }

            public void setName(String name) {
                mName.setText(name);
            }
        }
    }
}
