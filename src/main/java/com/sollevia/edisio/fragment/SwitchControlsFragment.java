/*
 * Shows on and off buttons for a switch device and highlights whichever matches the reported
 * state. Click listeners are built once in onCreate and reattached in onCreateView, so a
 * re-created view reuses them. Each click first pauses the parent DeviceFragment's status loader,
 * then queues the ON or OFF command through an AsyncTaskManager. That manager runs from
 * onCreateView until onDestroyView.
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

public class SwitchControlsFragment extends Fragment implements DeviceFragment.DeviceStatusUpdate {

	private static final String ARG_DEVICE = "ARG_DEVICE";

	public static SwitchControlsFragment newInstance(Device device) {
		SwitchControlsFragment fragment = new SwitchControlsFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_DEVICE, device);
		fragment.setArguments(args);
		return fragment;
	}

	private Device mDevice;

	private AsyncTaskManager mAsyncTaskManager;

	private Button mOn, mOff;

	private View.OnClickListener mOnOnClickListener;
	private View.OnClickListener mOffOnClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDevice = getArguments().getParcelable(ARG_DEVICE);

		mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());

		// Casts the parent fragment to DeviceFragment, so this fragment must be nested in one.
		// Status loading is paused before the command is queued.
		mOnOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DeviceFragment)getParentFragment()).pauseDeviceStatusLoader();
				mAsyncTaskManager.newTask(EasylinkProvider.sendCmd(mDevice, Device.Command.ON), null);
			}
		};

		mOffOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DeviceFragment)getParentFragment()).pauseDeviceStatusLoader();
				mAsyncTaskManager.newTask(EasylinkProvider.sendCmd(mDevice, Device.Command.OFF), null);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_controls_switch, container, false);

		mOn = (Button) v.findViewById(R.id.switch_control_on);
		mOn.setOnClickListener(mOnOnClickListener);

		mOff = (Button) v.findViewById(R.id.switch_control_off);
		mOff.setOnClickListener(mOffOnClickListener);

		// Paired with onStop in onDestroyView, so queued commands are handled only while the view
		// exists.
		mAsyncTaskManager.onStart(getActivity());

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		mAsyncTaskManager.onStop(getActivity());
	}

	@Override
	public void onDeviceStatusUpdated(DeviceStatus deviceStatus) {
		// Requires exactly the SWITCH factory, so devices with any other reader, or none, leave
		// the buttons unchanged.
		if(mDevice != null && mDevice.getType().getStatusReaderFactory() == Device.StatusReaderFactory.SWITCH) {
			DeviceStatus.SwitchReader switchReader = (DeviceStatus.SwitchReader) mDevice.getType().getStatusReaderFactory().createReader(deviceStatus);
			// Exactly one button is highlighted: on when isOn() is true, off otherwise.
			mOn.setActivated(switchReader.isOn());
			mOff.setActivated(!switchReader.isOn());
		}
	}
}
