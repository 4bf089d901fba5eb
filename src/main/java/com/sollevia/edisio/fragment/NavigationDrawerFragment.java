/*
 * Drawer that lists the sections in a ListView, remembers the checked row across recreation and
 * reports each selection to the host through NavigationDrawerCallbacks. onAttach takes the host as
 * the callback, onCreate restores the saved position, and onCreateView builds the list with that
 * row checked. setUp then wires the DrawerLayout and the ActionBarDrawerToggle and reports the
 * current position. Every selection, whether from a row click or from selectSection, goes through
 * selectItem, which uses the drawer layout. A selection therefore only works after setUp.
 */
package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.st.edisio.R;
import com.sollevia.edisio.activity.MainActivity;

/**
 * Drawer listing the MainActivity sections in declaration order, so a row position is the
 * section ordinal. The host activity must implement NavigationDrawerCallbacks and call setUp.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Bundle key for mCurrentSelectedPosition; onSaveInstanceState writes it and onCreate reads it
     * back.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Implemented by the host activity; position is a MainActivity.Section ordinal.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    /**
     * Starts at 0, the first section. It is replaced by the saved value on recreation and by every
     * selectItem call.
     */
    private int mCurrentSelectedPosition = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when attached to an activity that does not implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment holds no reference to a finished activity.
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
        // The first selection is reported from setUp, once the activity has its action bar.
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets onOptionsItemSelected drive the toolbar's drawer toggle.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // Each row shows a Section's toString(), in values() order, which is what lets a row
        // position stand for a section ordinal.
        mDrawerListView.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1,
                MainActivity.Section.values()));
        // Restores the check mark of the saved row when the view is rebuilt after recreation.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        // Both drawer methods use fields that setUp assigns, so they may only be called after it.
        return mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    /**
     * Wires the drawer and the action bar toggle, then reports the current section (HOME at
     * first start) so the container gets its fragment.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The view found here is the drawer pane that isDrawerOpen and closeDrawer act on.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is removed, and getActivity() would
                // then be null, so the menu is only redrawn while the fragment is added.
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Posted so syncState runs after the drawer layout has laid out and restored its open
        // state, letting the toggle icon match the real drawer.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Reports the restored or default position, so the host fills its container once on each
        // setUp.
        selectItem(mCurrentSelectedPosition);
    }

    /**
     * Checks the section's row, reports it to the activity and closes the drawer.
     */
    public void selectSection(MainActivity.Section section) {
        selectItem(section.ordinal());
    }

    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        mDrawerListView.setItemChecked(position, true);
        closeDrawer();
        // The callback runs last, after the row is checked and the drawer is closed.
        mCallbacks.onNavigationDrawerItemSelected(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle updates its state after a configuration change.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle claims the home or up press and opens or closes the drawer; other items go to
        // the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private ActionBar getActionBar() {
        // The cast requires the host to be an ActionBarActivity with a support action bar set
        // before setUp.
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }
}
