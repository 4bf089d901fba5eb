/*
 * Builds a new scenario from a form and sends it to the Easylink provider. The form's listeners
 * write straight into the one shared mScenarioDetail, while updateUI copies that object back into
 * the widgets. onActivityCreated restores a saved detail and then calls updateUI, which relies on
 * onCreateView having already bound every view. The time picker and the actions screen are opened
 * with this fragment as target, and their results come back through onTimeSet and updateActions.
 * Save posts the detail through the AsyncTaskManager and closes the activity with RESULT_OK when
 * the response has error 0.
 */
package com.sollevia.edisio.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

import java.util.List;

public class ScenarioAddFragment extends Fragment implements TimePickerFragment.OnTimeSet, ScenarioSelectActionsFragment.OnActionsSelected {

    /**
     * Key for the id passed to newInstance(int); it is read back only when Save is pressed.
     */
    private static final String ARG_NEW_SCENARIO_ID = "ARG_NEW_SCENARIO_ID";
    /**
     * Bundle key under which the whole edited detail is parcelled across fragment recreation.
     */
    private static final String STATE_SCENARIO_DETAIL = "STATE_SCENARIO_DETAIL";

    private Button mDelete;
    private Button mSave;
    private Button mSelectActions;

    private EditText mName;
    private CheckBox mEnablePlanning;
    private CheckBox mTuesday;
    private CheckBox mWednesday;
    private CheckBox mThursday;
    private CheckBox mFriday;
    private CheckBox mSaturday;
    private CheckBox mSunday;
    private CheckBox mEnableTime;
    private TextView mTime;
    private CheckBox mMonday;

    private View mTimeLayout;
    private View mPlanningLayout;

    /**
     * Starts as an empty detail and is edited in place. The listeners read this field on each
     * event rather than keeping a captured copy, so replacing it on restore takes effect for them
     * too.
     */
    private ScenarioDetail mScenarioDetail = new ScenarioDetail();
    private Spinner mWeatherSpinner;
    private LinearLayout mWeatherLayout;
    private WeatherAdapter mWeatherAdapter;
    private AsyncTaskManager mAsyncTaskManager;

    /**
     * The id given here overwrites the detail's own id just before the scenario is sent.
     */
    public static ScenarioAddFragment newInstance(int newScenarioId) {
        ScenarioAddFragment scenarioAddFragment = new ScenarioAddFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_NEW_SCENARIO_ID, newScenarioId);
        scenarioAddFragment.setArguments(args);
        return scenarioAddFragment;
    }

    /**
     * Sets no arguments, so an instance made here saves the scenario under the detail's own id.
     */
    public static ScenarioAddFragment newInstance() {
        return new ScenarioAddFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made here rather than in onCreateView, so both exist before any view is bound and
        // outlive a recreation of the view.
        mWeatherAdapter = new WeatherAdapter(getActivity());
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a bundle holding the key replaces the detail; on first launch the empty detail from
        // the field initializer stays.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SCENARIO_DETAIL))
            mScenarioDetail = savedInstanceState.getParcelable(STATE_SCENARIO_DETAIL);
        // Must run after onCreateView, since updateUI touches every bound view.
        updateUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_SCENARIO_DETAIL, mScenarioDetail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_scenario_edit, container, false);

        // Paired with onStop in onDestroyView, so the manager runs while this view exists.
        mAsyncTaskManager.onStart(getActivity());

        mPlanningLayout = root.findViewById(R.id.planning_layout);
        mEnablePlanning = (CheckBox) root.findViewById(R.id.enable_planning);
        mEnablePlanning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPlanningLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                mScenarioDetail.setPlanningEnabled(isChecked);
            }
        });

        mMonday = (CheckBox) root.findViewById(R.id.monday);
        mMonday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggles only when the box and the detail disagree. The setChecked calls in
                // updateUI leave the two already matching, so they do not flip the day a second
                // time; the other six days follow the same rule.
                if (isChecked != mScenarioDetail.hasDay(ScenarioDetail.Day.MONDAY))
                    mScenarioDetail.toggleDay(ScenarioDetail.Day.MONDAY);
            }
        });

        mTuesday = (CheckBox) root.findViewById(R.id.tuesday);
        mTuesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != mScenarioDetail.hasDay(ScenarioDetail.Day.TUESDAY))
                    mScenarioDetail.toggleDay(ScenarioDetail.Day.TUESDAY);
            }
        });

        mWednesday = (CheckBox) root.findViewById(R.id.wednesday);
        mWednesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != mScenarioDetail.hasDay(ScenarioDetail.Day.WEDNESDAY))
                    mScenarioDetail.toggleDay(ScenarioDetail.Day.WEDNESDAY);
            }
        });

        mThursday = (CheckBox) root.findViewById(R.id.thursday);
        mThursday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != mScenarioDetail.hasDay(ScenarioDetail.Day.THURSDAY))
                    mScenarioDetail.toggleDay(ScenarioDetail.Day.THURSDAY);
            }
        });

        mFriday = (CheckBox) root.findViewById(R.id.friday);
        mFriday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != mScenarioDetail.hasDay(ScenarioDetail.Day.FRIDAY))
                    mScenarioDetail.toggleDay(ScenarioDetail.Day.FRIDAY);
            }
        });

        mSaturday = (CheckBox) root.findViewById(R.id.saturday);
        mSaturday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != mScenarioDetail.hasDay(ScenarioDetail.Day.SATURDAY))
                    mScenarioDetail.toggleDay(ScenarioDetail.Day.SATURDAY);
            }
        });

        mSunday = (CheckBox) root.findViewById(R.id.sunday);
        mSunday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != mScenarioDetail.hasDay(ScenarioDetail.Day.SUNDAY))
                    mScenarioDetail.toggleDay(ScenarioDetail.Day.SUNDAY);
            }
        });

        mTimeLayout = root.findViewById(R.id.time_layout);
        mEnableTime = (CheckBox) root.findViewById(R.id.enable_time);
        mEnableTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mTimeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                mScenarioDetail.setTimeEnabled(isChecked);
            }
        });

        mTime = (TextView) root.findViewById(R.id.time);
        mTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fragment is set as target so the picker has a fragment to hand the chosen
                // time to; the time is then stored in onTimeSet.
                DialogFragment newFragment = new TimePickerFragment();
                newFragment.setTargetFragment(ScenarioAddFragment.this, 0);
                newFragment.show(getChildFragmentManager(), "timePicker");
            }
        });

        mWeatherSpinner = (Spinner) root.findViewById(R.id.weather);
        mWeatherSpinner.setAdapter(mWeatherAdapter);
        mWeatherLayout = (LinearLayout) root.findViewById(R.id.weather_layout);
        mWeatherSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // Positions match Weather ordinals because WeatherAdapter lists Weather.values()
                // in order, and updateUI selects by ordinal.
                final ScenarioDetail.Weather weather = ScenarioDetail.Weather.values()[position];
                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                // Drops the rows of the previous weather and builds one row per value of the new
                // one. Row i edits value i of the detail, and a rebuild starts from the detail's
                // current values.
                mWeatherLayout.removeAllViews();
                for (int i = 0; i < weather.getValuesCount(); i++) {
                    final int index = i;
                    View item = layoutInflater.inflate(R.layout.item_weather_value, mWeatherLayout, false);
                    final TextView label = (TextView) item.findViewById(R.id.label);
                    final String labelText = weather.getValueLabel(getActivity(), i);
                    // A fixed label is used when it is non-empty. Otherwise the label shows the
                    // quantity text for the current value and is refreshed as the bar moves.
                    label.setText(TextUtils.isEmpty(labelText) ? weather.getQuantity(getActivity(), mScenarioDetail.getWeatherValue(i)) : labelText);

                    final TextView value = (TextView) item.findViewById(R.id.value);
                    value.setText(Integer.toString(mScenarioDetail.getWeatherValue(i)));

                    final SeekBar seekBar = (SeekBar) item.findViewById(R.id.seek_bar);
                    // The bar runs from 0 to max - min, and the stored value is offset by half
                    // that span. For max 10 and min -10 the span is 20, so value 0 sits at
                    // progress 10 and value -3 at progress 7.
                    final int seekBarMax = weather.getMax() - weather.getMin();
                    seekBar.setMax(seekBarMax);
                    int seekBarProgress = mScenarioDetail.getWeatherValue(i) + seekBarMax / 2;
                    seekBar.setProgress(seekBarProgress);
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Reverses the offset: with a span of 20, progress 15 gives quantity
                            // 5. The byte cast keeps only the low eight bits, so quantities
                            // outside -128..127 would wrap.
                            int quantity = progress - seekBarMax / 2;
                            mScenarioDetail.setWeatherValue(index, (byte) quantity);
                            value.setText(Integer.toString(quantity));
                            if (TextUtils.isEmpty(labelText))
                                label.setText(weather.getQuantity(getActivity(), quantity));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            //Not used
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            //Not used
                        }
                    });
                    mWeatherLayout.addView(item);
                }
                // Records the chosen weather in the detail; the per-value numbers are written
                // separately by the seek bars.
                mScenarioDetail.setWeather(weather);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Not used
            }
        });

        mName = (EditText) root.findViewById(R.id.scenario_name);
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Not used
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit rewrites the whole name. This includes the setText in updateUI, which
                // writes the same name back.
                mScenarioDetail.setName(s.toString());
            }
        });

        mSave = (Button) root.findViewById(R.id.save);
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills in the id handed to the factory; getArguments() is null when the fragment
                // was made with newInstance(), and the detail keeps its own id.
                if (getArguments() != null) {
                    mScenarioDetail.setId(getArguments().getInt(ARG_NEW_SCENARIO_ID));
                }

                // A null result or a non-zero error leaves the form open and shows nothing; only
                // error 0 closes it.
                mAsyncTaskManager.newTask(EasylinkProvider.addScenario(mScenarioDetail), new AsyncTaskManager.OnPostExecute<Void>() {
                            @Override
                            public void onPostExecute(Response<Void> result) {
                                if (result != null && result.error == 0) {
                                    // RESULT_OK tells the calling activity that a scenario was
                                    // added before this one finishes.
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            }
                        }
                );
            }
        });

        mDelete = (Button) root.findViewById(R.id.delete);
        // Kept hidden on this screen. updateUI still enables it, which has no visible effect while
        // it stays GONE.
        mDelete.setVisibility(View.GONE);

        mSelectActions = (Button) root.findViewById(R.id.select_actions);
        mSelectActions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action picker gets the current detail, with this fragment as target. It
                // replaces the whole content area and is put on the back stack, so Back returns to
                // this form.
                ScenarioSelectActionsFragment scenarioSelectActionsFragment = ScenarioSelectActionsFragment.newInstance(mScenarioDetail);
                scenarioSelectActionsFragment.setTargetFragment(ScenarioAddFragment.this, 0);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, scenarioSelectActionsFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
        return root;
    }

    /**
     * Replaces rather than merges: all existing actions are removed first, so an empty list leaves
     * the scenario with none.
     */
    public void updateActions(List<ScenarioDetail.Action> actionList) {
        mScenarioDetail.removeAllActions();
        for (ScenarioDetail.Action action : actionList) {
            mScenarioDetail.addAction(action);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAsyncTaskManager.onStop(getActivity());
    }

    /**
     * Pushes every field of the detail into the widgets and enables the editable ones.
     */
    private void updateUI() {
        mSave.setEnabled(true);

        mDelete.setEnabled(true);

        mSelectActions.setEnabled(true);

        mName.setEnabled(true);
        mName.setText(mScenarioDetail.getName());

        // setChecked fires the listener only when the state changes. The visibility is therefore
        // also set directly, for the case where the box already matched.
        mEnablePlanning.setChecked(mScenarioDetail.isPlanningEnabled());
        mEnablePlanning.setEnabled(true);
        mPlanningLayout.setVisibility(mScenarioDetail.isPlanningEnabled() ? View.VISIBLE : View.GONE);

        mMonday.setChecked(mScenarioDetail.hasDay(ScenarioDetail.Day.MONDAY));
        mTuesday.setChecked(mScenarioDetail.hasDay(ScenarioDetail.Day.TUESDAY));
        mWednesday.setChecked(mScenarioDetail.hasDay(ScenarioDetail.Day.WEDNESDAY));
        mThursday.setChecked(mScenarioDetail.hasDay(ScenarioDetail.Day.THURSDAY));
        mFriday.setChecked(mScenarioDetail.hasDay(ScenarioDetail.Day.FRIDAY));
        mSaturday.setChecked(mScenarioDetail.hasDay(ScenarioDetail.Day.SATURDAY));
        mSunday.setChecked(mScenarioDetail.hasDay(ScenarioDetail.Day.SUNDAY));

        mEnableTime.setChecked(mScenarioDetail.isTimeEnabled());
        mTimeLayout.setVisibility(mScenarioDetail.isTimeEnabled() ? View.VISIBLE : View.GONE);
        // Minutes are padded to two digits, so 9:05 shows as 9:05.
        mTime.setText(String.format("%d:%02d", mScenarioDetail.getHour(), mScenarioDetail.getMinute()));

        mWeatherSpinner.setSelection(mScenarioDetail.getWeather().ordinal());
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        mScenarioDetail.setHour(hourOfDay);
        mScenarioDetail.setMinute(minute);
        mTime.setText(String.format("%d:%02d", hourOfDay, minute));
    }

    /**
     * Lists every Weather constant in declaration order, so a position equals an ordinal; every
     * item reports id 0.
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScenarioDetail.Weather weather = getItem(position);

            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
                // Caching the text view in the tag spares a lookup when the row is reused.
                convertView.setTag(convertView.findViewById(android.R.id.text1));
            }

            TextView text = (TextView) convertView.getTag();
            text.setText(weather.getTitle(mContext));

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ScenarioDetail.Weather weather = getItem(position);

            if (convertView == null) {
                // Same as getView, but with the platform's drop-down row layout.
                convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                convertView.setTag(convertView.findViewById(android.R.id.text1));
            }

            TextView text = (TextView) convertView.getTag();
            text.setText(weather.getTitle(mContext));

            return convertView;
        }
    }
}
