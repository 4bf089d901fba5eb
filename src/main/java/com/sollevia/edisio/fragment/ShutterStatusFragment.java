/*
 * Displays a shutter's position as an image. The device comes from the arguments in onCreate and
 * the image view from onCreateView. Each status update passed to onDeviceStatusUpdated is
 * converted by the device type's reader, which picks the drawable to show.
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
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;

public class ShutterStatusFragment extends Fragment implements DeviceFragment.DeviceStatusUpdate {

	private static final String ARG_DEVICE = "ARG_DEVICE";

	public static ShutterStatusFragment newInstance(Device device) {
		ShutterStatusFragment fragment = new ShutterStatusFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_DEVICE, device);
		fragment.setArguments(args);
		return fragment;
	}

	private Device mDevice;

	private ImageView mShutterPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDevice = getArguments()
				.getParcelable(ARG_DEVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_status_shutter, container, false);

		mShutterPosition = (ImageView) v.findViewById(R.id.shutter_position);

		return v;
	}

	@Override
	public void onDeviceStatusUpdated(DeviceStatus deviceStatus) {
		// Does nothing when the device type has no reader factory; otherwise the factory's reader
		// is assumed to be a ShutterReader.
		if (mDevice != null && mDevice.getType().getStatusReaderFactory() != null) {
			DeviceStatus.ShutterReader reader = (DeviceStatus.ShutterReader) mDevice.getType().getStatusReaderFactory().createReader(deviceStatus);
			// The reader maps the status to a drawable resource, so the image follows each new
			// status.
			mShutterPosition.setImageResource(reader.getPositionDrawableResId());
		}
	}
}
