/*
 * Shows a door sensor's state on one text view, coloured and marked activated by whether the door
 * is open, closed or unknown. The device comes from the arguments in onCreate, and its type's
 * status reader factory turns each pushed DeviceStatus into a door reading. Updates are only drawn
 * while the view exists: onCreateView sets the text view field and onDestroyView clears it again.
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
 * Shows a door sensor's open/closed state from status updates the parent pushes in.
 */
public class DoorSensorStatusFragment extends Fragment implements DeviceFragment.DeviceStatusUpdate {

	/**
	 * Key for the Device in the arguments; onCreate reads it back under the same key.
	 */
	private static final String ARG_DEVICE = "ARG_DEVICE";

	/**
	 * Create the fragment through this factory so the device is in the arguments, which are kept
	 * across recreation; onCreate reads the device from them with no null check.
	 */
	public static DoorSensorStatusFragment newInstance(Device device) {
		DoorSensorStatusFragment fragment = new DoorSensorStatusFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_DEVICE, device);
		fragment.setArguments(args);
		return fragment;
	}

	private Device mDevice;

	private TextView mStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate rather than onCreateView, so mDevice is set before any view exists and
		// stays set after the view is destroyed.
		mDevice = getArguments().getParcelable(ARG_DEVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_status_door, container, false);

		mStatus = (TextView) v.findViewById(R.id.door_status);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that updates arriving after the view is torn down hit the null guard below
		// and are dropped.
		mStatus = null;
	}

	@Override
	public void onDeviceStatusUpdated(DeviceStatus deviceStatus) {
		// The child commit is asynchronous, so an update may arrive before the view exists.
		if (mStatus == null) {
			return;
		}
		// The cast holds only if this device's type builds a DoorReader; a reader of any other
		// kind throws ClassCastException here.
		DeviceStatus.DoorReader.DoorStatus status = ((DeviceStatus.DoorReader) mDevice.getType().getStatusReaderFactory().createReader(deviceStatus)).getStatus();
		// Same colours as the door row of the status list.
		if (status == DeviceStatus.DoorReader.DoorStatus.OPENED) {
			mStatus.setTextColor(getResources().getColorStateList(R.color.switch_on));
			mStatus.setActivated(true);
		} else if (status == DeviceStatus.DoorReader.DoorStatus.CLOSED) {
			mStatus.setTextColor(getResources().getColorStateList(R.color.switch_off));
			// Open and closed both mark the view activated, so the two known states share the
			// activated background and differ only in text colour.
			mStatus.setActivated(true);
		} else {
			mStatus.setTextColor(getResources().getColorStateList(R.color.button_text_color));
			// Any other state uses the neutral button text colour and clears the activated mark.
			mStatus.setActivated(false);
		}
		mStatus.setText(status.getTextResId());
	}
}
