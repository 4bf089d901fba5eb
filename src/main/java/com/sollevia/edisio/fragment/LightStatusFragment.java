/*
 * Shows one device as a large light icon and sends a command to it when the icon is tapped. Device
 * status arrives through onDeviceStatusUpdated. That call updates the icon and records the last
 * on/off state, which decides the next command. Commands go through an AsyncTaskManager that is
 * started in onStart and stopped in onStop.
 */
package com.sollevia.edisio.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

public class LightStatusFragment extends Fragment implements DeviceFragment.DeviceStatusUpdate {
    private static final String ARG_DEVICE = "ARG_DEVICE";

    private ImageView mImage;
    private Device mDevice;
    /**
     * Last switch state received. It stays null until a status arrives that yields a SwitchReader.
     */
    private DeviceStatus.SwitchReader mReader;
    private AsyncTaskManager mAsyncTaskManager;

    public static LightStatusFragment newInstance(Device device) {
        LightStatusFragment fragment = new LightStatusFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DEVICE, device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevice = getArguments().getParcelable(ARG_DEVICE);
        // Created with this fragment's FragmentManager, then started and stopped together with the
        // fragment.
        mAsyncTaskManager = new AsyncTaskManager(getFragmentManager());
    }

    @Override
    public void onStart() {
        super.onResume();
        mAsyncTaskManager.onStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onPause();
        mAsyncTaskManager.onStop(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_status_light, container, false);
        mImage = (ImageView) root.findViewById(R.id.light_image);
        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TOGGLE is sent while no state is known. Otherwise the opposite of the last known
                // state is sent explicitly; for example, a light reported on gets OFF.
                Device.Command cmd = Device.Command.TOGGLE;
                if (mReader != null) {
                    if (mReader.isOn()) {
                        cmd = Device.Command.OFF;
                    } else {
                        cmd = Device.Command.ON;
                    }
                }
                // With no callback the result is ignored, so the icon changes only when the next
                // status update arrives.
                mAsyncTaskManager.newTask(EasylinkProvider.sendCmd(mDevice, cmd), null);
            }
        });
        return root;
    }

    @Override
    public void onDeviceStatusUpdated(DeviceStatus deviceStatus) {
        // Devices whose type has no reader factory, or whose reader is not a SwitchReader (an RGB
        // dimmer), leave the image unchanged.
        if (mDevice != null && mDevice.getType().getStatusReaderFactory() != null) {
            // The device type's factory turns the raw status into a typed reader.
            DeviceStatus.Reader reader = mDevice.getType().getStatusReaderFactory().createReader(deviceStatus);
            if (reader instanceof DeviceStatus.SwitchReader) {
                mReader = (DeviceStatus.SwitchReader) reader;
                // Assumes onCreateView has already set mImage.
                mImage.setImageResource(mReader.isOn() ? R.drawable.icon_big_light_on : R.drawable.icon_big_light_off);
            }
        }
    }
}
