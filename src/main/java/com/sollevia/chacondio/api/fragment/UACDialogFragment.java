/*
 * Shows a password dialog for one AuthType and reports the outcome through local broadcasts. The
 * static helpers find each dialog by a tag built from its auth type, and showNewInstance uses that
 * tag to avoid adding a second dialog for a type it can already find. Pressing login restarts
 * loader 0 with the typed password, and LoginLoader calls EasylinkProvider.login off the main
 * thread. On success the callbacks set mLoginSuccess, broadcast ACTION_LOGIN and dismiss. Any
 * dismissal without that flag set broadcasts ACTION_LOGIN_CANCEL; both broadcasts carry the type's
 * ordinal.
 */
package com.sollevia.chacondio.api.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sollevia.chacondio.api.R;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.AuthType;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.common.loader.AbstractAsyncTaskLoader;

import java.util.Locale;

public class UACDialogFragment extends DialogFragment
{

	public static final String ACTION_LOGIN = "ACTION_LOGIN";
	public static final String ACTION_LOGIN_CANCEL = "ACTION_LOGIN_CANCEL";
	public static final String ARG_AUTH_TYPE = "ARG_AUTH_TYPE";
	private static final String TAG = "UACDialogFragment";
	private AuthType mAuthType;
	private boolean mLoginSuccess = false;
	/**
	 * The tag is TAG followed by the AuthType's string form, so each type gets its own tag and its
	 * own dialog can be looked up.
	 */
	private static String makeTag(AuthType authType)
	{
		return String.format(Locale.getDefault(), "%s%s", TAG, authType);
	}
	/**
	 * Only the ordinal is stored, so onCreate and onCreateDialog rebuild the type by indexing
	 * AuthType.values(); changing the enum's order changes which type a saved ordinal means.
	 */
	public static UACDialogFragment newInstance(AuthType authType)
	{
		UACDialogFragment uacDialogFragment = new UACDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_AUTH_TYPE, authType.ordinal());
		uacDialogFragment.setArguments(args);
		return uacDialogFragment;
	}

	/**
	 * Does nothing when no dialog with that type's tag is attached. Because state loss is allowed,
	 * this can still be called after the host has saved its state.
	 */
	public static void dismissAllowingStateLoss(AuthType authType, FragmentManager fragmentManager)
	{
		UACDialogFragment uacDialog = (UACDialogFragment) fragmentManager.findFragmentByTag(makeTag(authType));
		if (uacDialog != null)
		{
			uacDialog.dismissAllowingStateLoss();
		}
	}

	public static void showNewInstance(AuthType authType, FragmentManager fragmentManager)
	{
		if (!isShown(authType, fragmentManager))
			newInstance(authType).show(fragmentManager, makeTag(authType));
	}

	public static boolean isShown(AuthType authType, FragmentManager fragmentManager)
	{
		return fragmentManager.findFragmentByTag(makeTag(authType))!=null;		
	}


	/**
	 * onCreateLoader reads the type and password from the bundle that the login click handler
	 * builds.
	 */
	private LoaderManager.LoaderCallbacks<Response<Void>> mLoginLoaderCallbacks = new LoaderManager.LoaderCallbacks<Response<Void>>()
					{

						@Override
						public Loader<Response<Void>> onCreateLoader(int id, Bundle args)
						{
							int ordinal = args.getInt(ARG_AUTH_TYPE);					
							String password = args.getString(LoginLoader.ARG_PASSWORD);
							AuthType authType = AuthType.values()[ordinal];
							return new LoginLoader(getActivity(), password, authType);
						}

						@Override
						public void onLoadFinished(Loader<Response<Void>> loader, Response<Void> response)
						{
							// Only success acts. Any other error leaves the dialog open, so the
							// user can type again and press login to restart the loader.
							if (response.error == Response.ERROR_SUCCESS)
							{
								// This is set before the dismissal so that onDismiss skips the
								// cancel broadcast.
								mLoginSuccess = true;
								Intent intent = new Intent();
								intent.setAction(ACTION_LOGIN);
								intent.putExtra(ARG_AUTH_TYPE, mAuthType.ordinal());
								LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
								dismissAllowingStateLoss();
							}
						}

						@Override
						public void onLoaderReset(Loader<Response<Void>> loader)
						{
						}
					};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// This needs the arguments from newInstance; without them getArguments() is null and this
		// line throws.
		mAuthType = AuthType.values()[args.getInt(ARG_AUTH_TYPE)];
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// There is no parent because the AlertDialog supplies the container through setView.
		View dialogView = inflater.inflate(R.layout.dialog_uac, null, false);
		final EditText password = (EditText) dialogView.findViewById(R.id.password);
		Bundle args = getArguments();
		AuthType authType = AuthType.values()[args.getInt(ARG_AUTH_TYPE)];
		TextView passwordLabel = (TextView) dialogView.findViewById(R.id.password_label);
		passwordLabel.setText(getString(authType.getPasswordLabelResId()));
		dialogView.findViewById(R.id.login).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Bundle args = new Bundle();
				args.putString(LoginLoader.ARG_PASSWORD, password.getText().toString());
				args.putInt(ARG_AUTH_TYPE, mAuthType.ordinal());
				// restartLoader drops any load still running under id 0, so after repeated taps
				// only the last password's result reaches onLoadFinished.
				getLoaderManager().restartLoader(0, args, mLoginLoaderCallbacks);
			}
		});
		dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// A plain dismiss leaves mLoginSuccess false, so onDismiss broadcasts
				// ACTION_LOGIN_CANCEL.
				dismiss();
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_dialog_alert_holo_light);
		builder.setTitle(R.string.uac_dialog_title);
		builder.setView(dialogView);
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if (!mLoginSuccess)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_LOGIN_CANCEL);
			intent.putExtra(ARG_AUTH_TYPE, mAuthType.ordinal());
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		}
	}

	/**
	 * Runs the login call on the loader's background thread, and its result goes to onLoadFinished
	 * above.
	 */
	private static class LoginLoader extends AbstractAsyncTaskLoader<Response<Void>>
	{
		public static final String ARG_AUTH_TYPE = "ARG_AUTH_TYPE";
		public static final String ARG_PASSWORD = "ARG_PASSWORD";
		private String mPassword;
		private AuthType mAuthType;

		public LoginLoader(Context context,String password, AuthType authType)
		{
			super(context);
			mAuthType=authType;
			mPassword=password;
		}

		@Override
		public Response<Void> loadInBackground()
		{
			return EasylinkProvider.login(mAuthType, mPassword).call();
			
		}

	}
}
