/*
 * Shows open, stop and close buttons for one shutter device, and reflects the motor direction
 * reported in status updates. Each button click queues the matching shutter command through an
 * AsyncTaskManager that is built on the child fragment manager in onCreate. The manager is started
 * in onCreateView and stopped in onDestroyView, so it runs only while the view exists.
 * onDeviceStatusUpdated reads the status with the device type's reader and highlights the open or
 * close button.
 */
package com.sollevia.edisio.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

public class ShutterControlsFragment extends Fragment implements DeviceFragment.DeviceStatusUpdate {

	private static final String ARG_DEVICE = "ARG_DEVICE";

	public static ShutterControlsFragment newInstance(Device device) {
		ShutterControlsFragment fragment = new ShutterControlsFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_DEVICE, device);
		fragment.setArguments(args);
		return fragment;
	}

	private Device mDevice;

	/**
	 * Built on the child fragment manager, so the tasks it manages belong to this fragment rather
	 * than to its host.
	 */
	private AsyncTaskManager mAsyncTaskManager;

	private View mOpen, mStop, mClose;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDevice = getArguments().getParcelable(ARG_DEVICE);
		mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_controls_shutter, container, false);

		mOpen = v.findViewById(R.id.open_shutter);
		mOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAsyncTaskManager.newTask(EasylinkProvider.sendCmd(mDevice, Device.Command.SHUTTER_OPEN), null);
			}
		});

		mStop = v.findViewById(R.id.stop_shutter);
		mStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAsyncTaskManager.newTask(EasylinkProvider.sendCmd(mDevice, Device.Command.SHUTTER_STOP), null);
			}
		});

		mClose = v.findViewById(R.id.close_shutter);
		mClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAsyncTaskManager.newTask(EasylinkProvider.sendCmd(mDevice, Device.Command.SHUTTER_CLOSE), null);
			}
		});

		// Started after the listeners are in place and paired with onStop in onDestroyView; a
		// re-created view starts it again.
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
		// Runs only when the device type has a status reader factory, and the cast assumes that
		// factory produces a ShutterReader.
		if (mDevice != null && mDevice.getType().getStatusReaderFactory() != null) {
			DeviceStatus.ShutterReader reader = (DeviceStatus.ShutterReader) mDevice.getType().getStatusReaderFactory().createReader(deviceStatus);
			// FORWARD highlights open and BACKWARD highlights close. Any other status clears both,
			// and the stop button is never highlighted.
			mOpen.setActivated(reader.getStatus() == DeviceStatus.ShutterReader.ShutterMotorStatus.FORWARD);
			mClose.setActivated(reader.getStatus() == DeviceStatus.ShutterReader.ShutterMotorStatus.BACKWARD);
		}
	}
}
