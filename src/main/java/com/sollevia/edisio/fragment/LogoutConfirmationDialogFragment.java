/*
 * showNewInstance opens at most one confirmation dialog per FragmentManager, because it first
 * looks for a fragment with this class's tag. The positive button signs out by clearing the saved
 * cloud token and login. It then lets SplashActivity choose the next screen. The negative button
 * just closes the dialog.
 */
package com.sollevia.edisio.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.st.edisio.R;
import com.sollevia.edisio.activity.SplashActivity;
import com.sollevia.edisio.helper.PreferencesHelper;

/**
 * Provides the dialog used to confirm a logout.
 */
public class LogoutConfirmationDialogFragment extends DialogFragment {
	/**
	 * Fragment tag that isShown and showNewInstance use to find an existing instance.
	 */
	private static final String sTag = LogoutConfirmationDialogFragment.class.getSimpleName();

	public static LogoutConfirmationDialogFragment newInstance() {
		return new LogoutConfirmationDialogFragment();
	}

	public static boolean isShown(FragmentManager fragmentManager) {
		return fragmentManager.findFragmentByTag(sTag) != null;
	}

	public static void showNewInstance(FragmentManager fragmentManager) {
		// If a dialog is already added under the tag, this call does nothing, so repeated taps do
		// not stack dialogs.
		if (!isShown(fragmentManager)) {
			newInstance().show(fragmentManager, sTag);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Context context = getActivity();

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.logout_dialog_title);

		builder.setMessage(R.string.logout_dialog_message);

		final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int option) {
				/* Clear the cloud token and login, then move on to the next screen */
				PreferencesHelper.setCloudToken(getActivity(), null);
				PreferencesHelper.setLogin(getActivity(), null);
				// Called after both values are cleared, so the next screen is chosen with no token
				// and no login saved.
				SplashActivity.moveToNextScreen(getActivity());
			}
		};

		builder.setPositiveButton(R.string.logout_dialog_positive, positiveListener);

		final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int option) {
				// Dismisses even after the activity state has been saved, where a plain dismiss
				// would throw.
				dismissAllowingStateLoss();
			}
		};

		builder.setNegativeButton(R.string.logout_dialog_negative, negativeListener);

		return builder.create();
	}
}
