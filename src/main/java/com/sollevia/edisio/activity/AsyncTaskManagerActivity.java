/*
 * Implemented by activities that expose an AsyncTaskManager, such as MainActivity.
 */
package com.sollevia.edisio.activity;

import com.sollevia.chacondio.api.loader.AsyncTaskManager;

public interface AsyncTaskManagerActivity {

    AsyncTaskManager getAsyncTaskManager();
}
