/*
 * Shows a temperature sensor's reading as text, updated whenever the parent pushes a DeviceStatus.
 * The device comes from the arguments, and its type's status reader factory turns each status into
 * a TemperatureReader for display. The text view field exists only between onCreateView and
 * onDestroyView, and updates outside that time are dropped.
 */
package com.sollevia.edisio.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.st.edisio.R;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;

/**
 * Shows a temperature sensor's reading from status updates the parent pushes in.
 */
public class TemperatureSensorStatusFragment extends Fragment implements DeviceFragment.DeviceStatusUpdate {

	private static final String ARG_DEVICE = "ARG_DEVICE";

	/**
	 * Use this factory so the device goes into the arguments, which onCreate reads without a null
	 * check.
	 */
	public static TemperatureSensorStatusFragment newInstance(Device device) {
		TemperatureSensorStatusFragment fragment = new TemperatureSensorStatusFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_DEVICE, device);
		fragment.setArguments(args);
		return fragment;
	}

	private Device mDevice;

	private TextView mTemperature;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate so the device is known before the view exists.
		mDevice = getArguments().getParcelable(ARG_DEVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_status_temperature, container, false);

		mTemperature = (TextView) v.findViewById(R.id.temperature);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulled so that later updates fail the guard in onDeviceStatusUpdated instead of writing
		// to a detached view.
		mTemperature = null;
	}

	@Override
	public void onDeviceStatusUpdated(DeviceStatus deviceStatus) {
		// The child commit is asynchronous, so an update may arrive before the view exists.
		if (mTemperature == null) {
			return;
		}
		// This device's type must build a TemperatureReader for the cast to hold; any other reader
		// throws ClassCastException.
		DeviceStatus.TemperatureReader reader = (DeviceStatus.TemperatureReader) mDevice.getType().getStatusReaderFactory().createReader(deviceStatus);
		mTemperature.setText(reader.getTemperatureString());
	}
}
