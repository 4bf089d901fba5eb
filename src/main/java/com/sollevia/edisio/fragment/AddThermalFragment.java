/*
 * Form for creating a thermostat under an id given to newInstance. onCreate builds or restores the
 * Thermostat model, onActivityCreated starts a loader that fills the sensor spinner with
 * temperature sensors behind a "-" placeholder, and onCreateView binds the widgets. The receivers
 * button replaces this fragment in the activity and hands back the picked receivers through
 * onReceiversSelected into the same model, which outlives the view. saveThermostat copies the form
 * into the model and sends it through the AsyncTaskManager, which is started in onCreateView and
 * stopped in onDestroyView.
 */
package com.sollevia.edisio.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.loader.AsyncTaskManager.OnPostExecute;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.loader.EasyLinkLoaderCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide UI for editing a Thermostat.
 *
 */
public class AddThermalFragment extends Fragment implements ThermalSelectReceiversFragment.ReceiversSelected {

    /**
     * Key under which the model is parceled so the chosen sensor and receivers survive
     * re-creation.
     */
    private static final String STATE_THERMAL = "STATE_THERMAL";
    private static final String ARG_NEW_THERMAL_ID = "ARG_NEW_THERMAL_ID";

    /**
     * Preheating delays offered in the spinner; saveThermostat parses the chosen one with
     * Integer.parseInt, so each entry must be an integer string.
     */
    private static final String[] mPreHeatingValues = new String[]{
        "0",
        "15",
        "30",
        "45",
        "60"
    };

    /**
     * Holds the choices made so far; it lives across view re-creation, so the sensor and receivers
     * set before visiting the receivers screen are still here on return.
     */
    private Thermostat mThermostat;

    private EasyLinkLoaderCallback<List<Device>> mDevicesLoaderCallbacks;
    private EditText mName;
    private Spinner mSensor;

    private TextView mSensorAdjustValue;
    private SeekBar mSensorAdjust;

    private Spinner mThermalPreheating;
    private Button mSave;
    private Button mSelectReceivers;
    private Button mThermostatTiming;

    private AsyncTaskManager mAsyncTaskManager;

    public static AddThermalFragment newInstance(final int newId) {
        final AddThermalFragment fragment = new AddThermalFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_NEW_THERMAL_ID, newId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the child fragment manager; it is started and stopped together with the view.
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());

        mDevicesLoaderCallbacks = new EasyLinkLoaderCallback<List<Device>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Device>>> responseLoader, Response<List<Device>> response) {
                super.onLoadFinished(responseLoader, response);

                // Index 0 is always a "-" placeholder, so the spinner is never empty once loaded
                // and the reselect loop below starts at 1.
                final List<Device> devices = new ArrayList<Device>();
                final Device dummy = new Device();
                dummy.setName("-");
                devices.add(dummy);

                // On an error or missing data only the placeholder is offered.
                if (response.data != null && response.error == 0) {
                    for (final Device device : response.data) {
                        // Only devices whose status reader is TEMPERATURE_SENSOR can serve as the
                        // thermostat sensor.
                        if (Device.StatusReaderFactory.TEMPERATURE_SENSOR == device.getType().getStatusReaderFactory()) {
                            devices.add(device);
                        }
                    }
                }
                // ArrayAdapter shows each Device through its toString.
                mSensor.setAdapter(new ArrayAdapter<Object>(getActivity(), android.R.layout.simple_spinner_dropdown_item, devices.toArray()));
                // Back from the receivers screen the view is new: the sensor chosen before is
                // selected again.
                for (int i = 1; i < devices.size(); i++) {
                    // When no sensor is stored, no id matches and the placeholder at 0 stays
                    // selected.
                    if (devices.get(i).getId().equals(mThermostat.getSensor())) {
                        mSensor.setSelection(i);
                    }
                }
            }
        };

        // A first start gets an empty model; a re-created fragment gets back the parceled one with
        // its sensor and receivers.
        if (savedInstanceState == null) {
            mThermostat = new Thermostat();
        } else {
            mThermostat = savedInstanceState.getParcelable(STATE_THERMAL);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_THERMAL, mThermostat);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = new Bundle();
        args.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
        // initLoader reuses an existing loader with id 0, so when the view is rebuilt the same
        // result is delivered again and the new spinner is refilled.
        getLoaderManager().initLoader(0, args, mDevicesLoaderCallbacks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Started here and stopped in onDestroyView, so tasks are tied to the lifetime of the
        // view.
        mAsyncTaskManager.onStart(getActivity());

        final View root = inflater.inflate(R.layout.fragment_add_thermal, container, false);

        mName = (EditText) root.findViewById(R.id.thermal_name);
        mSensor = (Spinner) root.findViewById(R.id.thermal_sensor);

        mSensorAdjustValue = (TextView) root.findViewById(R.id.thermal_sensor_adjust_value);
        mSensorAdjust = (SeekBar) root.findViewById(R.id.thermal_sensor_adjust);

        mThermalPreheating = (Spinner) root.findViewById(R.id.thermal_preheating);
        mSave = (Button) root.findViewById(R.id.save_thermal);
        mSelectReceivers = (Button) root.findViewById(R.id.select_receivers);
        mThermostatTiming = (Button) root.findViewById(R.id.thermostat_timing);


        mThermalPreheating.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mPreHeatingValues));

        mSensorAdjust.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress to a quarter-step offset around the middle; with a max of 20,
                // progress 14 shows (14 - 10) / 4 = 1.0 and progress 0 shows -2.5.
                mSensorAdjustValue.setText(String.valueOf((progress - seekBar.getMax() / 2) / 4.f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Start in the middle, i.e. with no adjustment.
        mSensorAdjust.setProgress(mSensorAdjust.getMax() / 2);

        mSelectReceivers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sensor is stored in the model before the view is replaced, so the loader
                // callback can select it again on return.
                final Device sensor = (Device) mSensor.getSelectedItem();
                mThermostat.setSensor(sensor != null ? sensor.getId() : null);
                // Passes this fragment as the receiver of the selection along with the receivers
                // already chosen.
                final ThermalSelectReceiversFragment selectReceivers = ThermalSelectReceiversFragment.newInstance(AddThermalFragment.this, mThermostat.getReceivers());
                // Added to the back stack so Back returns here; this fragment's view is destroyed
                // and rebuilt while the model is kept.
                getActivity().getSupportFragmentManager()
                    .beginTransaction().replace(R.id.content, selectReceivers)
                    .addToBackStack(null).commit();
            }
        });

        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveThermostat();
            }
        });

        return root;
    }

    /**
     * Writes the form into the thermostat under the id it was opened with and sends it; the host
     * finishes once the hub has it.
     */
    private void saveThermostat() {
        // The id always comes from the arguments given to newInstance.
        mThermostat.setId(getArguments().getInt(ARG_NEW_THERMAL_ID));
        mThermostat.setName(mName.getText().toString());
        // Before the device list has loaded no sensor is offered: the thermostat keeps its own.
        final Device sensor = (Device) mSensor.getSelectedItem();
        mThermostat.setSensor(sensor != null ? sensor.getId() : mThermostat.getSensor());
        // toMap needs a type: a sensor makes a normal thermostat, the "-" placeholder a pilot one.
        mThermostat.setType(mThermostat.hasSensor() ? Thermostat.Type.NORMAL : Thermostat.Type.PILOT);
        // The adjustment is read back from the label the seek bar listener writes, so the label's
        // format must stay parseable as a double.
        mThermostat.setAdjust(Double.parseDouble(mSensorAdjustValue.getText().toString()));
        mThermostat.setDelay(Integer.parseInt((String) mThermalPreheating.getSelectedItem()));
        mAsyncTaskManager.newTask(EasylinkProvider.saveThermostat(mThermostat), new OnPostExecute<Void>() {
            @Override
            public void onPostExecute(Response<Void> result) {
                // The host activity is finished only on a zero error code; on failure the form
                // stays open with its values.
                if (result.error == 0) {
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Stopped before the view goes away, pairing with onStart in onCreateView.
        mAsyncTaskManager.onStop(getActivity());
        super.onDestroyView();
    }

    @Override
    public void onReceiversSelected(List<String> receivers) {
        // Only the model is updated, because this fragment's view may not exist while the
        // receivers screen is shown.
        mThermostat.setReceivers(receivers);
    }
}
