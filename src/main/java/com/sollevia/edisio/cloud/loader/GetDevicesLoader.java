/*
 * Fetches the remote boxes in the background by handing off to DataProvider.getRemoteBoxes; its
 * GetDeviceResponse, error flag included, is the loader's result.
 */
package com.sollevia.edisio.cloud.loader;

import android.content.Context;

import com.sollevia.edisio.cloud.DataProvider;
import com.sollevia.edisio.cloud.model.GetDeviceResponse;
import com.sollevia.common.loader.AbstractAsyncTaskLoader;

public final class GetDevicesLoader extends AbstractAsyncTaskLoader<GetDeviceResponse> {
    public GetDevicesLoader(Context context) {
        super(context);
    }

    @Override
    public GetDeviceResponse loadInBackground() {
        return DataProvider.getRemoteBoxes();
    }
}
