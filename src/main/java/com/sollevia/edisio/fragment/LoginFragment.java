/*
 * Shows a login form prefilled with the saved login and checks the credentials through an
 * AuthLoader run by the LoaderManager. Empty fields fail at once, without a request. A successful
 * check saves the login and moves on through SplashActivity, and a failed one shakes both fields.
 * Because the callback is re-attached in onActivityCreated, a check started before a configuration
 * change still delivers its result.
 */
package com.sollevia.edisio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.st.edisio.R;
import com.sollevia.edisio.activity.SplashActivity;
import com.sollevia.edisio.cloud.loader.AuthLoader;
import com.sollevia.edisio.helper.PreferencesHelper;

public class LoginFragment extends Fragment {
    /**
     * The single loader id, shared by the first start in login() and the reconnect in
     * onActivityCreated.
     */
    private static final int LOGIN_LOADER_ID = 0;

    private static final String ARG_LOGIN = "ARG_LOGIN";
    private static final String ARG_PASSWORD = "ARG_PASSWORD";

    /**
     * Holds the two form fields. It is valid only between onCreateView and onDestroyView.
     */
    private static class Holder {
        EditText login;
        EditText password;

        private Holder(View view) {
            login = (EditText) view.findViewById(R.id.login);
            password = (EditText) view.findViewById(R.id.password);
        }
    }

    private Holder mHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        mHolder = new Holder(view);

        // Only the login is prefilled; the password is always typed again.
        mHolder.login.setText(PreferencesHelper.getLogin(getActivity()));

        view.findViewById(R.id.signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A check still running from before a rotation reports to this instance from now on.
        if (getLoaderManager().getLoader(LOGIN_LOADER_ID) != null) {
            getLoaderManager().initLoader(LOGIN_LOADER_ID, null, new AuthLoaderCallback());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the view references so that they are not kept after the view is gone.
        mHolder = null;
    }

    private void login() {
        String login = mHolder.login.getText().toString();
        String password = mHolder.password.getText().toString();

        // If either field is empty, the fields shake and no toast is shown, because the message is
        // null.
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            loginFailed(null);
        } else {
            Bundle args = new Bundle();
            args.putString(ARG_LOGIN, login);
            args.putString(ARG_PASSWORD, password);
            // restartLoader discards any earlier attempt and starts a new check with these
            // credentials.
            getLoaderManager().restartLoader(LOGIN_LOADER_ID, args, new AuthLoaderCallback());
        }
    }

    /**
     * A null or empty message only shakes the fields. Every call in this class passes null.
     */
    private void loginFailed(String message) {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        mHolder.login.startAnimation(anim);
        mHolder.password.startAnimation(anim);

        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private void loginSucceeded() {
        // The login is saved only after a successful check. The password is not stored here.
        PreferencesHelper.setLogin(getActivity(), mHolder.login.getText().toString());
        SplashActivity.moveToNextScreen(getActivity());
    }

    private class AuthLoaderCallback implements LoaderManager.LoaderCallbacks<Boolean> {
        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            // args is never null here. Only restartLoader creates the loader, and the initLoader
            // call with null args only reconnects to a loader that already exists.
            return new AuthLoader(getActivity(), args.getString(ARG_LOGIN), args.getString(ARG_PASSWORD));
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
            // Any false result gets the same shake, whatever the cause of the failure.
            if (data) {
                loginSucceeded();
            } else {
                loginFailed(null);
            }
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }
    }
}
