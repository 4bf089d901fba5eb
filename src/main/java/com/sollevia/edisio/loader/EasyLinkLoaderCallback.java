/*
 * Acts as the LoaderManager callbacks for EasyLinkLoader. It builds each loader from Bundle
 * arguments: a Parcelable callable under ARG_CALLABLE, and an optional refresh delay under
 * ARG_AUTOREFRESH_DELAY that defaults to -1 (no auto-refresh). When a result reports
 * ERROR_API_NOT_AUTHED, it shows a UACDialogFragment for the callable's auth type unless one is
 * already showing.
 */
package com.sollevia.edisio.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.sollevia.chacondio.api.fragment.UACDialogFragment;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

public class EasyLinkLoaderCallback<T> implements LoaderManager.LoaderCallbacks<Response<T>>
{

	public static final String ARG_CALLABLE = "ARG_CALLABLE";

	public static final String ARG_AUTOREFRESH_DELAY = "ARG_AUTOREFRESH_DELAY";

	private Context mContext;

	private FragmentManager mFragmentManager;

	private EasylinkProvider.Callable<T> mCallable;

	private Handler mHandler = new Handler();

	private long mAutoRefreshDelay = -1;

	public EasyLinkLoaderCallback(final Context context, final FragmentManager fragmentManager)
	{
		mContext = context;
		mFragmentManager = fragmentManager;
	}

	@Override
	public Loader<Response<T>> onCreateLoader(int id, Bundle args)
	{
		// args must be non-null. The callable is kept because onLoadFinished and its posted
		// runnable read its auth type.
		mCallable = args.getParcelable(ARG_CALLABLE);
		mAutoRefreshDelay = args.getLong(ARG_AUTOREFRESH_DELAY, -1);

		return new EasyLinkLoader<T>(mContext, mCallable, mAutoRefreshDelay);
	}

	@Override
	public void onLoadFinished(Loader<Response<T>> loader, final Response<T> data)
	{
		if(data != null && data.error == Response.ERROR_API_NOT_AUTHED
		        && !UACDialogFragment.isShown(mCallable.getAuthType(), mFragmentManager))
		{
			// Posting moves the fragment transaction out of onLoadFinished, where the support
			// LoaderManager does not allow it.
			mHandler.post(new Runnable()
			{

				@Override
				public void run()
				{
					UACDialogFragment.showNewInstance(mCallable.getAuthType(), mFragmentManager);
				}

			});

		}

	}

	@Override
	public void onLoaderReset(Loader<Response<T>> loader)
	{
		// Drops any dialog post still queued, since its runnable would read mCallable, which is
		// nulled next.
		mHandler.removeCallbacksAndMessages(null);
		mCallable = null;
		mAutoRefreshDelay = -1;
	}
}
