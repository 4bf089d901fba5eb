/*
 * Shows the controls for one dimmer device passed in as a parcel: On and Off buttons and a level
 * seek bar. Each control sends a single command through a task manager and first pauses the parent
 * DeviceFragment's status loader. The parent pushes status back through onDeviceStatusUpdated,
 * which moves the seek bar and marks the active button. Every handler casts getParentFragment(),
 * so this fragment must sit inside a DeviceFragment.
 */
package com.sollevia.edisio.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

public class DimmerControlsFragment extends Fragment implements DeviceFragment.DeviceStatusUpdate {
    private static final String ARG_DEVICE = "ARG_DEVICE";
    private Device mDevice;
    private AsyncTaskManager mAsyncTaskManager;

    private SeekBar mSeekBar;
    private Button mOn;
    private Button mOff;

    /**
     * Created in onCreate and attached to the buttons each time the view is inflated.
     */
    private View.OnClickListener mOnOnClickListener;
    private View.OnClickListener mOffOnClickListener;

    public static DimmerControlsFragment newInstance(Device device) {
        DimmerControlsFragment fragment = new DimmerControlsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DEVICE, device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDevice = getArguments().getParcelable(ARG_DEVICE);
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());

        mOnOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DeviceFragment) getParentFragment()).pauseDeviceStatusLoader();
                // No result callback is given, so the outcome of the command is not handled here.
                mAsyncTaskManager.newTask(EasylinkProvider.sendCmd(mDevice, Device.Command.ON), null);
            }
        };

        mOffOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DeviceFragment) getParentFragment()).pauseDeviceStatusLoader();
                mAsyncTaskManager.newTask(EasylinkProvider.sendCmd(mDevice, Device.Command.OFF), null);
            }
        };


    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_controls_dimmer, container, false);
        mSeekBar = (SeekBar) root.findViewById(R.id.dimmer_control);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Sends only when the user lets go, not for every intermediate progress change.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ((DeviceFragment) getParentFragment()).pauseDeviceStatusLoader();
                int progress = seekBar.getProgress();
                // A zero level switches the dimmer off instead of dimming it
                if (progress == 0) {
                    mAsyncTaskManager.newTask(EasylinkProvider.sendCmd(mDevice, Device.Command.OFF), null);
                } else {
                    // The cast keeps the low eight bits of the progress, so a progress of 200 goes
                    // out as the byte -56.
                    mAsyncTaskManager.newTask(EasylinkProvider.sendCmd(mDevice, Device.Command.DIM, (byte) progress), null);
                }

            }
        });

        mOn = (Button) root.findViewById(R.id.switch_control_on);
        mOn.setOnClickListener(mOnOnClickListener);

        mOff = (Button) root.findViewById(R.id.switch_control_off);
        mOff.setOnClickListener(mOffOnClickListener);

        // The task manager is started with the view and stopped in onDestroyView, so command tasks
        // are tied to the view's lifetime.
        mAsyncTaskManager.onStart(getActivity());

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAsyncTaskManager.onStop(getActivity());
    }

    @Override
    public void onDeviceStatusUpdated(DeviceStatus deviceStatus) {
        // The status is applied only when the device type reads as a dimmer; the DimmerReader cast
        // on the next line relies on this check.
        if (mDevice != null && mDevice.getType().getStatusReaderFactory() == Device.StatusReaderFactory.DIMMER) {
            DeviceStatus.DimmerReader dimmerReader = (DeviceStatus.DimmerReader) mDevice.getType().getStatusReaderFactory().createReader(deviceStatus);

            // An off dimmer shows 0 whatever its stored level, which matches the seek bar rule
            // where 0 sends OFF.
            mSeekBar.setProgress(dimmerReader.isOn() ? dimmerReader.getDimmerValue() : 0);

            mOn.setActivated(dimmerReader.isOn());
            mOff.setActivated(!dimmerReader.isOn());
        }
    }
}
