/*
 * Shows the hub's connection details at once, then fills the model, version, build date, locale
 * and the four limits from an info call run through a loader. onCreate builds the callbacks,
 * onCreateView finds the text views, and onActivityCreated starts the loader. This order matters
 * because the callbacks write into views that onCreateView sets. The fields stay empty unless the
 * response carries data with error 0.
 */
package com.sollevia.edisio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.st.edisio.R;
import com.sollevia.chacondio.api.model.EasylinkInfo;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.loader.EasyLinkLoaderCallback;

/**
 * INFOS section: the connected hub's addresses, then the model, version and limits it reports.
 */
public class InfoFragment extends Fragment {

    /**
     * Built once in onCreate and handed to initLoader, so a redelivered result reaches the same
     * callbacks.
     */
    private EasyLinkLoaderCallback<EasylinkInfo> mInfoLoaderCallbacks;
    private TextView mProductModel, mVersion, mBuildDate, mLocale;
    private TextView mMaxRooms, mMaxCameras, mMaxDevices, mMaxScenarios;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This fragment's own manager is passed to the callback base class, together with the
        // activity.
        mInfoLoaderCallbacks = new EasyLinkLoaderCallback<EasylinkInfo>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<EasylinkInfo>> loader, Response<EasylinkInfo> response) {
                super.onLoadFinished(loader, response);
                // A failed load leaves the fields empty.
                if (response.data != null && response.error == 0) {
                    showInfo(response.data);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_info, container, false);

        ((TextView) root.findViewById(R.id.hub_info)).setText(EasylinkProvider.getEasylink().getInfo());

        mProductModel = (TextView) root.findViewById(R.id.product_model);
        mVersion = (TextView) root.findViewById(R.id.version);
        mBuildDate = (TextView) root.findViewById(R.id.build_date);
        mLocale = (TextView) root.findViewById(R.id.locale);
        mMaxRooms = (TextView) root.findViewById(R.id.max_rooms);
        mMaxCameras = (TextView) root.findViewById(R.id.max_cameras);
        mMaxDevices = (TextView) root.findViewById(R.id.max_devices);
        mMaxScenarios = (TextView) root.findViewById(R.id.max_scenarios);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = new Bundle();
        // The loader takes the call to run from its arguments under ARG_CALLABLE.
        args.putParcelable(EasyLinkLoaderCallback.ARG_CALLABLE, EasylinkProvider.getEasylinkInfo());
        // initLoader redelivers the last result when the view is recreated.
        getLoaderManager().initLoader(0, args, mInfoLoaderCallbacks);
    }

    private void showInfo(EasylinkInfo info) {
        mProductModel.setText(info.productModel);
        mVersion.setText(info.version);
        mBuildDate.setText(info.buildDate);
        mLocale.setText(info.locale);
        // The limits are ints and are turned into strings first, because TextView.setText(int)
        // would read the number as a string resource id. For example, a maxRooms of 16 is shown as
        // "16".
        mMaxRooms.setText(String.valueOf(info.maxRooms));
        mMaxCameras.setText(String.valueOf(info.maxCameras));
        mMaxDevices.setText(String.valueOf(info.maxDevices));
        mMaxScenarios.setText(String.valueOf(info.maxScenarios));
    }
}
