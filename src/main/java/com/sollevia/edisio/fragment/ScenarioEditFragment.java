/*
 * Lets the user edit one scenario: its name, weekday planning, time of day, weather condition with
 * its values, and its list of actions. newInstance stores only the scenario id. onActivityCreated
 * either restores the parcelled detail from saved state or starts a loader for that id; the loader
 * callback keeps the result and calls updateUI. updateUI copies the detail into the widgets, and
 * the widget listeners write each user change back into that same mScenarioDetail object. Save
 * sends the detail and Delete sends the id through AsyncTaskManager, and a response with error 0
 * finishes the activity with RESULT_OK.
 */
package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Scenario;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.loader.EasyLinkLoaderCallback;

import java.util.List;

/**
 * onTimeSet receives the time from the TimePickerFragment this fragment opens, and updateActions
 * replaces the detail's action list with a given one.
 */
public class ScenarioEditFragment extends Fragment implements TimePickerFragment.OnTimeSet, ScenarioSelectActionsFragment.OnActionsSelected {
    /**
     * The scenario id is read from the arguments twice: once to build the load request and once
     * when Delete is clicked.
     */
    private static final String ARG_SCENARIO_ID = "ARG_SCENARIO_ID";
    /**
     * getLoaderManager().initLoader reuses an existing loader with this id, so a recreated
     * fragment reconnects to the pending or finished load instead of starting a new one.
     */
    private static final int LOAD_DETAILS_ID = 0;

    /**
     * The key under which the loaded detail is parcelled, so that a recreated fragment can skip
     * the network load.
     */
    private static final String STATE_SCENARIO_DETAIL = "STATE_SCENARIO_DETAIL";

    private View mPlanningLayout;
    private CheckBox mEnablePlanning;
    private CheckBox mMonday;
    private CheckBox mTuesday;
    private CheckBox mWednesday;
    private CheckBox mThursday;
    private CheckBox mFriday;
    private CheckBox mSaturday;
    private CheckBox mSunday;

    private View mTimeLayout;
    private CheckBox mEnableTime;
    private TextView mTime;
    private Spinner mWeatherSpinner;
    private WeatherAdapter mWeatherAdapter;
    private LinearLayout mWeatherLayout;
    private EditText mName;
    private Button mSave;
    private Button mDelete;
    private Button mSelectActions;

    /**
     * This is the one object that all listeners edit and that Save sends. It stays null until the
     * load finishes or state is restored.
     */
    private ScenarioDetail mScenarioDetail;
    private EasyLinkLoaderCallback<ScenarioDetail> mScenarioLoaderCallbacks;
    /**
     * Runs the save and delete requests. onStart is called in onCreateView and onStop in
     * onDestroyView, so each view lifetime is bracketed.
     */
    private AsyncTaskManager mAsyncTaskManager;

    /**
     * Only the id is passed in, so the editor always works on a freshly fetched or restored
     * detail, not on the given Scenario object.
     */
    public static ScenarioEditFragment newInstance(Scenario scenario) {
        ScenarioEditFragment fragment = new ScenarioEditFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_SCENARIO_ID, scenario.getId());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built once per fragment instance, so it outlives recreated views.
        mWeatherAdapter = new WeatherAdapter(getActivity());
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
        // The superclass handler runs first. Only a non-null response whose error is 0 replaces
        // the detail; any other result leaves mScenarioDetail as it was (null on a first load) and
        // leaves the widgets untouched.
        mScenarioLoaderCallbacks = new EasyLinkLoaderCallback<ScenarioDetail>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<ScenarioDetail>> scenarioLoader, Response<ScenarioDetail> data) {
                super.onLoadFinished(scenarioLoader, data);
                if (data != null && data.error == 0) {
                    mScenarioDetail = data.data;
                    updateUI();
                }
            }
        };
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so the widgets that updateUI fills already
        // exist on both paths.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SCENARIO_DETAIL)) {
            mScenarioDetail = savedInstanceState.getParcelable(STATE_SCENARIO_DETAIL);
            updateUI();
        } else {
            Bundle args = new Bundle();
            // The provider's request for this scenario id is parcelled into the loader arguments
            // under the ARG_CALLABLE key.
            args.putParcelable("ARG_CALLABLE", EasylinkProvider.getScenario(getArguments().getInt(ARG_SCENARIO_ID)));
            getLoaderManager().initLoader(LOAD_DETAILS_ID, args, mScenarioLoaderCallbacks);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored while the load has not finished, so after a rotation the detail comes
        // from the loader.
        if (mScenarioDetail != null) {
            outState.putParcelable(STATE_SCENARIO_DETAIL, mScenarioDetail);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_scenario_edit, container, false);

        // Registers the task manager with the activity every time a view is created. This is
        // undone in onDestroyView.
        mAsyncTaskManager.onStart(getActivity());

        mPlanningLayout = root.findViewById(R.id.planning_layout);
        mEnablePlanning = (CheckBox) root.findViewById(R.id.enable_planning);
        // Shows or hides the weekday checkboxes and records the flag. Because setChecked in
        // updateUI fires this listener when the state changes, loading also keeps the layout
        // visibility in step.
        mEnablePlanning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPlanningLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                mScenarioDetail.setPlanningEnabled(isChecked);
            }
        });

        mMonday = (CheckBox) root.findViewById(R.id.monday);
        // toggleDay flips a day, so it is called only when the checkbox and the detail disagree.
        // For example, when updateUI checks Monday because hasDay(MONDAY) is already true,
        // isChecked equals hasDay and nothing flips; an unconditional toggle would switch Monday
        // off again. The other six days follow the same pattern.
        mMonday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != mScenarioDetail.hasDay(ScenarioDetail.Day.MONDAY)) {
                    mScenarioDetail.toggleDay(ScenarioDetail.Day.MONDAY);
                }
            }
        });

        mTuesday = (CheckBox) root.findViewById(R.id.tuesday);
        mTuesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != mScenarioDetail.hasDay(ScenarioDetail.Day.TUESDAY)) {
                    mScenarioDetail.toggleDay(ScenarioDetail.Day.TUESDAY);
                }
            }
        });

        mWednesday = (CheckBox) root.findViewById(R.id.wednesday);
        mWednesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != mScenarioDetail.hasDay(ScenarioDetail.Day.WEDNESDAY)) {
                    mScenarioDetail.toggleDay(ScenarioDetail.Day.WEDNESDAY);
                }
            }
        });

        mThursday = (CheckBox) root.findViewById(R.id.thursday);
        mThursday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != mScenarioDetail.hasDay(ScenarioDetail.Day.THURSDAY)) {
                    mScenarioDetail.toggleDay(ScenarioDetail.Day.THURSDAY);
                }
            }
        });

        mFriday = (CheckBox) root.findViewById(R.id.friday);
        mFriday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != mScenarioDetail.hasDay(ScenarioDetail.Day.FRIDAY)) {
                    mScenarioDetail.toggleDay(ScenarioDetail.Day.FRIDAY);
                }
            }
        });

        mSaturday = (CheckBox) root.findViewById(R.id.saturday);
        mSaturday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != mScenarioDetail.hasDay(ScenarioDetail.Day.SATURDAY)) {
                    mScenarioDetail.toggleDay(ScenarioDetail.Day.SATURDAY);
                }
            }
        });

        mSunday = (CheckBox) root.findViewById(R.id.sunday);
        mSunday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != mScenarioDetail.hasDay(ScenarioDetail.Day.SUNDAY)) {
                    mScenarioDetail.toggleDay(ScenarioDetail.Day.SUNDAY);
                }
            }
        });

        mTimeLayout = root.findViewById(R.id.time_layout);
        mEnableTime = (CheckBox) root.findViewById(R.id.enable_time);
        // Like planning, this shows or hides the time row and records the time flag on the detail.
        mEnableTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mTimeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                mScenarioDetail.setTimeEnabled(isChecked);
            }
        });

        mTime = (TextView) root.findViewById(R.id.time);
        // The picker is shown in the child fragment manager with this fragment as its target. The
        // chosen time arrives through onTimeSet.
        mTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DialogFragment newFragment = new TimePickerFragment();
                newFragment.setTargetFragment(ScenarioEditFragment.this, 0);
                newFragment.show(getChildFragmentManager(), "timePicker");
            }
        });

        mWeatherSpinner = (Spinner) root.findViewById(R.id.weather);
        mWeatherSpinner.setAdapter(mWeatherAdapter);
        mWeatherLayout = (LinearLayout) root.findViewById(R.id.weather_layout);
        // Each selection rebuilds one row per value of the chosen weather, with a label, a number
        // and a seek bar. It then records that weather on the detail.
        mWeatherSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is used as the enum ordinal. This holds because
                // WeatherAdapter lists Weather.values() in that same order.
                final ScenarioDetail.Weather weather = ScenarioDetail.Weather.values()[position];
                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

                // Rows from the previously selected weather are dropped so that they don't pile up
                // below the new ones.
                mWeatherLayout.removeAllViews();

                for (int i = 0; i < weather.getValuesCount(); i++) {
                    final int index = i;
                    View item = layoutInflater.inflate(R.layout.item_weather_value, mWeatherLayout, false);
                    final TextView label = (TextView) item.findViewById(R.id.label);
                    final String labelText = weather.getValueLabel(getActivity(), i);
                    // If a value has no fixed label, the label shows the quantity text for the
                    // stored value instead, and it is refreshed as the bar moves.
                    label.setText(TextUtils.isEmpty(labelText) ? weather.getQuantity(getActivity(), mScenarioDetail.getWeatherValue(i)) : labelText);
                    final TextView value = (TextView) item.findViewById(R.id.value);
                    value.setText(Integer.toString(mScenarioDetail.getWeatherValue(i)));
                    SeekBar seekBar = (SeekBar) item.findViewById(R.id.seek_bar);
                    // The bar runs from 0 to max minus min, and the stored value is shifted by
                    // half that span. For example, a min of -10 and a max of 10 give seekBarMax
                    // 20, so a stored 3 becomes progress 13.
                    final int seekBarMax = weather.getMax() - weather.getMin();
                    seekBar.setMax(seekBarMax);
                    int seekBarProgress = mScenarioDetail.getWeatherValue(i) + seekBarMax / 2;
                    // The listener is attached only after the starting progress is set, so this
                    // initial setProgress does not write back to the detail.
                    seekBar.setProgress(seekBarProgress);
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // This reverses the shift. In the example above, progress 13 minus
                            // 20/2 gives back 3.
                            int quantity = progress - seekBarMax /2;
                            // The value is stored as a byte, so a quantity outside -128 to 127
                            // wraps under Java's narrowing conversion.
                            mScenarioDetail.setWeatherValue(index, (byte)quantity);
                            value.setText(Integer.toString(quantity));
                            if (TextUtils.isEmpty(labelText)) {
                                label.setText(weather.getQuantity(getActivity(), quantity));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });

                    mWeatherLayout.addView(item);
                }

                // The spinner selection made by updateUI also reaches this point, which writes
                // back the weather the detail already had.
                mScenarioDetail.setWeather(weather);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mName = (EditText) root.findViewById(R.id.scenario_name);
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke, as well as the setText call in updateUI, writes the name back
                // to the detail. The restored view state sets the text too, also before the load.
                if (mScenarioDetail != null) {
                    mScenarioDetail.setName(s.toString());
                }
            }
        });

        mSave = (Button) root.findViewById(R.id.save);
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole current detail is sent, including any edits already written by the
                // listeners.
                mAsyncTaskManager.newTask(EasylinkProvider.updateScenario(mScenarioDetail),
                        new AsyncTaskManager.OnPostExecute<Void>() {
                            @Override
                            public void onPostExecute(Response<Void> voidResponse) {
                                // On a null response or a non-zero error, the activity stays open
                                // so the user can try again.
                                if (voidResponse != null && voidResponse.error == 0) {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            }
                        });
            }
        });

        mDelete = (Button) root.findViewById(R.id.delete);
        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion uses the id from the arguments, not the loaded detail, so it does not
                // read the detail.
                mAsyncTaskManager.newTask(EasylinkProvider.deleteScenario(getArguments().getInt(ARG_SCENARIO_ID)),
                        new AsyncTaskManager.OnPostExecute<Void>() {
                            @Override
                            public void onPostExecute(Response<Void> voidResponse) {
                                if (voidResponse != null && voidResponse.error == 0) {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            }
                        });
            }
        });

        mSelectActions = (Button) root.findViewById(R.id.select_actions);
        mSelectActions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection fragment replaces everything in the activity's content container
                // and is put on the back stack, so Back returns to this editor. The target
                // fragment lets it report back here.
                ScenarioSelectActionsFragment fragment = ScenarioSelectActionsFragment.newInstance(mScenarioDetail);
                fragment.setTargetFragment(ScenarioEditFragment.this, 0);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        return root;
    }

    /**
     * The list is replaced wholesale: existing actions are cleared, then the given ones are added
     * in order. An empty list leaves the scenario with no actions.
     */
    public void updateActions(List<ScenarioDetail.Action> actions) {
        mScenarioDetail.removeAllActions();
        for(ScenarioDetail.Action action : actions) {
            mScenarioDetail.addAction(action);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the task manager that onCreateView registered, matching the view lifetime.
        mAsyncTaskManager.onStop(getActivity());
    }

    /**
     * Expects mScenarioDetail to be non-null and the views to exist. It enables the controls and
     * then copies every field into its widget.
     */
    private void updateUI() {
        mSave.setEnabled(true);
        mDelete.setEnabled(true);
        mSelectActions.setEnabled(true);

        mName.setEnabled(true);
        mName.setText(mScenarioDetail.getName());

        // setChecked fires the planning listener when the state changes. That listener writes the
        // same flag back and sets the visibility again, which the next line repeats
        // unconditionally.
        mEnablePlanning.setChecked(mScenarioDetail.isPlanningEnabled());
        mEnablePlanning.setEnabled(true);
        mPlanningLayout.setVisibility(mScenarioDetail.isPlanningEnabled() ? View.VISIBLE : View.GONE);

        // Each setChecked goes through its day listener, whose comparison keeps these calls from
        // changing the detail's days.
        mMonday.setChecked(mScenarioDetail.hasDay(ScenarioDetail.Day.MONDAY));
        mTuesday.setChecked(mScenarioDetail.hasDay(ScenarioDetail.Day.TUESDAY));
        mWednesday.setChecked(mScenarioDetail.hasDay(ScenarioDetail.Day.WEDNESDAY));
        mThursday.setChecked(mScenarioDetail.hasDay(ScenarioDetail.Day.THURSDAY));
        mFriday.setChecked(mScenarioDetail.hasDay(ScenarioDetail.Day.FRIDAY));
        mSaturday.setChecked(mScenarioDetail.hasDay(ScenarioDetail.Day.SATURDAY));
        mSunday.setChecked(mScenarioDetail.hasDay(ScenarioDetail.Day.SUNDAY));

        mEnableTime.setChecked(mScenarioDetail.isTimeEnabled());
        mTimeLayout.setVisibility(mScenarioDetail.isTimeEnabled() ? View.VISIBLE : View.GONE);

        // Minutes are padded to two digits, so 9:05 is shown as "9:05".
        mTime.setText(String.format("%d:%02d", mScenarioDetail.getHour(), mScenarioDetail.getMinute()));
        // Selecting by ordinal triggers the spinner listener, which builds the value rows for this
        // weather from the detail's stored values.
        mWeatherSpinner.setSelection(mScenarioDetail.getWeather().ordinal());
    }

    /**
     * Stores the picked hour and minute on the detail and uses the same text format as updateUI,
     * so 14 and 7 show as "14:07".
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        mScenarioDetail.setHour(hourOfDay);
        mScenarioDetail.setMinute(minute);
        mTime.setText(String.format("%d:%02d", hourOfDay, minute));
    }

    /**
     * Every entry of ScenarioDetail.Weather is listed in declaration order, so a position equals
     * the enum ordinal that the spinner listener and updateUI rely on.
     */
    private static class WeatherAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

        public WeatherAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return ScenarioDetail.Weather.values().length;
        }

        @Override
        public ScenarioDetail.Weather getItem(int position) {
            return ScenarioDetail.Weather.values()[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the code here works only with positions, never with item
            // ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScenarioDetail.Weather weather = getItem(position);

            if (convertView == null) {
                // If no convert view, create a new TextView that will be recycled
                convertView = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
                // Store a view holder to avoid successive calls to findViewById()
                convertView.setTag(convertView.findViewById(android.R.id.text1));
            }

            // The tag holds the text view found when the row was first inflated, so recycled rows
            // skip the lookup.
            TextView text = (TextView) convertView.getTag();
            text.setText(weather.getTitle(mContext));

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ScenarioDetail.Weather weather = getItem(position);

            if (convertView == null) {
                // If no convert view, create a new TextView that will be recycled
                convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                // Store a view holder to avoid successive calls to findViewById()
                convertView.setTag(convertView.findViewById(android.R.id.text1));
            }

            // The drop-down rows use the same tag scheme with the drop-down item layout, so they
            // show the same titles as the closed spinner.
            TextView text = (TextView) convertView.getTag();
            text.setText(weather.getTitle(mContext));

            return convertView;
        }
    }
}
