/*
 * Shows one toggle button for the device passed in the arguments. A click pauses the parent
 * DeviceFragment's status loader, then sends the toggle command as a background task. The fragment
 * must be a child of DeviceFragment, because the parent is cast to it. Status updates arrive
 * through the DeviceStatusUpdate interface but change nothing here.
 */
package com.sollevia.edisio.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

public class ToggleControlsFragment extends Fragment implements DeviceFragment.DeviceStatusUpdate {

    private static final String ARG_DEVICE = "ARG_DEVICE";
    private Device mDevice;
    private AsyncTaskManager mAsyncTaskManager;
    private Button mToggle;
    private View.OnClickListener mToggleOnClickListener;

    /**
     * The device travels in the arguments, so onCreate can read it again when the fragment is
     * recreated.
     */
    public static ToggleControlsFragment newInstance(Device device) {
        ToggleControlsFragment fragment = new ToggleControlsFragment();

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

        mToggleOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceFragment deviceFragment = (DeviceFragment) getParentFragment();
                // The parent's status loader is paused before the command is sent.
                deviceFragment.pauseDeviceStatusLoader();

                mAsyncTaskManager.newTask(EasylinkProvider.sendCmd(mDevice, Device.Command.TOGGLE), null);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_controls_toggle, container, false);

        mToggle = (Button) root.findViewById(R.id.toggle_control);
        mToggle.setOnClickListener(mToggleOnClickListener);

        // Paired with onStop in onDestroyView, so tasks only run while this view exists.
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
    }

}
