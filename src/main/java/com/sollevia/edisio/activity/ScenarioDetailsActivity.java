package com.sollevia.edisio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.st.edisio.R;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.edisio.fragment.ScenarioAddFragment;
import com.sollevia.edisio.fragment.ScenarioDetailsFragment;
import com.sollevia.edisio.fragment.ScenarioEditFragment;

/**
 * Shows a ScenarioDetailsFragment for one scenario, titled with its name. The "edit" action puts a
 * ScenarioEditFragment on top, which finishes this activity with RESULT_OK after a save or delete.
 * Started with newAddIntent, it shows a ScenarioAddFragment instead, with no "edit" action.
 */
public class ScenarioDetailsActivity extends SingleFragmentActivity {

    private static final String ARG_SCENARIO = "ARG_SCENARIO";
    /**
     * Which of the two extras is present decides the mode: ARG_SCENARIO shows details, and without
     * it the add screen is shown.
     */
    private static final String ARG_NEW_SCENARIO_ID = "ARG_NEW_SCENARIO_ID";

    /**
     * Null when started with newAddIntent.
     */
    private ScenarioDetail mScenario;

    public static Intent newIntent(Context context, ScenarioDetail scenario) {
        Intent i = new Intent(context, ScenarioDetailsActivity.class);
        i.putExtra(ARG_SCENARIO, scenario);
        return i;
    }

    public static Intent newAddIntent(Context context, int newScenarioId) {
        Intent i = new Intent(context, ScenarioDetailsActivity.class);
        i.putExtra(ARG_NEW_SCENARIO_ID, newScenarioId);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read first: the title and the fragment depend on it.
        mScenario = getIntent().getParcelableExtra(ARG_SCENARIO);
        super.onCreate(savedInstanceState);

        // The edit action is offered only while the details are on screen.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Rebuilds the menu so onPrepareOptionsMenu checks the back stack again.
                supportInvalidateOptionsMenu();
            }
        });
    }

    @Override
    protected CharSequence getScreenTitle() {
        // The add screen has no scenario yet, so it gets a fixed title.
        return mScenario != null ? mScenario.getName() : getString(R.string.action_add_scenario);
    }

    @Override
    protected Fragment createFragment() {
        // Without the extra, the new scenario id is 0.
        return mScenario != null ? ScenarioDetailsFragment.newInstance(mScenario)
                : ScenarioAddFragment.newInstance(getIntent().getIntExtra(ARG_NEW_SCENARIO_ID, 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scenario_details, menu);
        // Always inflated; onPrepareOptionsMenu decides whether the edit item shows.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A back stack of 0 means the details fragment is showing, since the edit fragment is the
        // only entry ever pushed.
        menu.findItem(R.id.action_edit_scenario).setVisible(mScenario != null && getSupportFragmentManager().getBackStackEntryCount() == 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit_scenario) {
            // On the back stack, so Back returns to the details and the listener brings the edit
            // action back.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, ScenarioEditFragment.newInstance(mScenario))
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
