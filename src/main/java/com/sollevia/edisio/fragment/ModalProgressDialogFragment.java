package com.sollevia.edisio.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Blocking indeterminate progress dialog that shows a message given by string resource id.
 */
public class ModalProgressDialogFragment extends DialogFragment {

	public static ModalProgressDialogFragment newInstance(int titleResId) {
		ModalProgressDialogFragment f = new ModalProgressDialogFragment();

		// Supply title input as an argument to this and retrieve it in
		// onCreateDialog()
		Bundle args = new Bundle();
		args.putInt("titleResId", titleResId);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Do not cancel with touch
		setCancelable(false);

		// Show title from supplied argument
		ProgressDialog dialog = new ProgressDialog(getActivity());
		// The argument must be a valid string resource id; getString throws otherwise.
		dialog.setMessage(getString(getArguments().getInt("titleResId")));
		dialog.setIndeterminate(true);
		return dialog;
	}
}
