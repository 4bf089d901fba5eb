/*
 * Runs a login check off the main thread: the login and password given at construction go to
 * DataProvider.auth, whose Boolean becomes the loader's result.
 */
package com.sollevia.edisio.cloud.loader;

import android.content.Context;

import com.sollevia.common.loader.AbstractAsyncTaskLoader;
import com.sollevia.edisio.cloud.DataProvider;

public class AuthLoader extends AbstractAsyncTaskLoader<Boolean> {
    private String mLogin;
    private String mPassword;

    public AuthLoader(Context context, String login, String password) {
        super(context);
        this.mLogin = login;
        this.mPassword = password;
    }

    @Override
    public Boolean loadInBackground() {
        return DataProvider.auth(mLogin, mPassword);
    }
}
