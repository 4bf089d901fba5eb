/*
 * Main screen. The navigation drawer picks one of the Section values, and each pick swaps the
 * fragment in R.id.container, reusing an earlier fragment tagged with that section's name. The
 * activity also owns an AsyncTaskManager, created in onCreate and told of onStart and onStop,
 * which it exposes through AsyncTaskManagerActivity. Section also supplies dashboard adapters,
 * built on SectionDashboardAdapter, for the sections that have one.
 */
package com.sollevia.edisio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.edisio.ChaconDioApplication;
import com.sollevia.edisio.adapter.HeatingDashboardAdapter;
import com.sollevia.edisio.adapter.LightningDashboardAdapter;
import com.sollevia.edisio.adapter.ScenariiDashboardAdapter;
import com.sollevia.edisio.adapter.ShutterDashboardAdapter;
import com.sollevia.edisio.fragment.HomeFragment;
import com.sollevia.edisio.fragment.InfoFragment;
import com.sollevia.edisio.fragment.NavigationDrawerFragment;
import com.sollevia.edisio.fragment.RoomsFragment;
import com.sollevia.edisio.fragment.ScenariiFragment;
import com.sollevia.edisio.fragment.StatusFragment;
import com.sollevia.edisio.fragment.ThermostatsFragment;

public class MainActivity extends BaseEasylinkActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, AsyncTaskManagerActivity {

    public static final int BASE_DASHBOARD_LOADER_ID = 1000;
    private NavigationDrawerFragment mNavigationDrawerFragment;

    private AsyncTaskManager mAsyncTaskManager;

    @Override
    public AsyncTaskManager getAsyncTaskManager() {
        return mAsyncTaskManager;
    }

    /**
     * Base for per-section adapters that live inside a parent dashboard adapter. setParentAdapter
     * must be called before removeFromParent, since both fields start null.
     */
    public abstract static class SectionDashboardAdapter extends RecyclerView.Adapter {

        private HomeFragment.DashboardAdapter mParentAdapter;
        private Section mSection;

        public void setParentAdapter(HomeFragment.DashboardAdapter parentAdapter, Section section) {
            mSection = section;
            mParentAdapter = parentAdapter;
        }

        protected void removeFromParent() {
            mParentAdapter.removeFromParent(mSection);
        }

        public abstract void loadData(LoaderManager loaderManager, FragmentManager fm);
    }

    /**
     * Constants are listed in drawer order: onNavigationDrawerItemSelected turns a drawer position
     * into Section.values()[position]. Reordering or inserting constants therefore changes which
     * screen each position opens.
     */
    public enum Section {
        HOME(R.string.title_section6, HomeFragment.class, false),
        SCENARII(R.string.title_section2, ScenariiFragment.class, true) {
            @Override
            public SectionDashboardAdapter getDashboardAdapter(Activity context) {
                return new ScenariiDashboardAdapter(context);
            }
        },
        ROOMS(R.string.title_section1, RoomsFragment.class, false),
        HEATING(R.string.title_section4, ThermostatsFragment.class, true) {
            @Override
            public SectionDashboardAdapter getDashboardAdapter(Activity context) {
                return new HeatingDashboardAdapter(context);
            }
        },
        /**
         * SHUTTERS, LIGHTNING and STATUS all use StatusFragment. The first two differ by the
         * feature in their fragment arguments. Because fragments are tagged by section name, each
         * of the three gets its own instance.
         */
        SHUTTERS(R.string.title_section5, StatusFragment.class, true) {
            @Override
            public SectionDashboardAdapter getDashboardAdapter(Activity context) {
                return new ShutterDashboardAdapter(context);
            }

            @Override
            public Bundle getFragmentArgs() {
                return StatusFragment.makeArgs(Device.Feature.SHUTTER);
            }
        },
        LIGHTNING(R.string.title_section7, StatusFragment.class, true) {
            @Override
            public SectionDashboardAdapter getDashboardAdapter(Activity context) {
                return new LightningDashboardAdapter(context);
            }

            @Override
            public Bundle getFragmentArgs() {
                return StatusFragment.makeArgs(Device.Feature.LIGHT);
            }
        },
        STATUS(R.string.title_section3, StatusFragment.class, false),
        INFOS(R.string.title_section8, InfoFragment.class, false);

        private int mTitleId;
        private Class mFragmentClass;
        /**
         * True for exactly SCENARII, HEATING, SHUTTERS and LIGHTNING, the same four constants that
         * override getDashboardAdapter.
         */
        private boolean mCanBeChecked;

        Section(int titleId, Class fragmentClass, boolean canbeChecked) {
            mTitleId = titleId;
            mFragmentClass = fragmentClass;
            mCanBeChecked = canbeChecked;
        }

        public Class getFragmentClass() {
            return mFragmentClass;
        }

        public boolean canBeChecked() {
            return mCanBeChecked;
        }

        @Override
        public String toString() {
            // Reads the title through the static application instance, so
            // ChaconDioApplication.onCreate must already have run.
            return ChaconDioApplication.getApplication().getString(mTitleId);
        }

        /**
         * Default for sections without a dashboard: HOME, ROOMS, STATUS and INFOS return null
         * here.
         */
        public SectionDashboardAdapter getDashboardAdapter(Activity context) {
            return null;
        }

        /**
         * Null arguments for every section except SHUTTERS and LIGHTNING.
         */
        public Bundle getFragmentArgs() {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar)findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        // Looked up by ID after setContentView, so the activity_main layout must declare this
        // fragment for setUp to work.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        mAsyncTaskManager = new AsyncTaskManager(getSupportFragmentManager());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The manager receives this activity at each start and stop, which bounds the period in
        // which the activity is visible.
        mAsyncTaskManager.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAsyncTaskManager.onStop(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and leaves the activity only when the drawer is
        // already closed.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Section section = Section.values()[position];

        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.container);
        Class fragmentClass = section.getFragmentClass();

        if(f != null) {
            // Selecting the section already shown leaves the fragments untouched, though the title
            // is still set below.
            if(!section.name().equals(f.getTag())) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Detaching rather than removing keeps the old fragment in the manager under its
                // tag. Returning to that section then reattaches it instead of creating a new one.
                ft.detach(f);

                f = fm.findFragmentByTag(section.name());
                if(f == null) {
                    f = Fragment.instantiate(this, fragmentClass.getName(), section.getFragmentArgs());
                    ft.add(R.id.container, f, section.name());
                } else {
                    ft.attach(f);
                }

                ft.commit();
            }
        } else {
            // First selection, when the container is empty: the section's fragment class is
            // instantiated with its arguments and tagged with the section name.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            f = Fragment.instantiate(this, fragmentClass.getName(), section.getFragmentArgs());
            ft.add(R.id.container, f, section.name());
            ft.commit();
        }

        // Uses the title resource ID directly rather than going through Section.toString.
        getSupportActionBar().setTitle(section.mTitleId);
    }

    public void changeSection(Section section) {
        // Goes through the drawer fragment rather than swapping fragments here.
        mNavigationDrawerFragment.selectSection(section);
    }

    public boolean isDrawerOpen() {
        return mNavigationDrawerFragment.isDrawerOpen();
    }
}
