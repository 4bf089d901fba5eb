/*
 * Loads a Response from an EasylinkProvider.Callable on a background thread and, when given a
 * delay of zero or more, reloads it on a timer. After each delivery, a Handler on the constructing
 * thread posts the next reload, timed from when the previous background load started. pause and
 * resume stop and restart that cycle. When a load reports ERROR_API_NOT_AUTHED, the callable's
 * auth type is remembered and auto-refresh is paused until a local "ACTION_LOGIN" broadcast with
 * that auth type arrives.
 */
package com.sollevia.edisio.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.AuthType;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.common.loader.AbstractAsyncTaskLoader;

import java.util.concurrent.atomic.AtomicBoolean;

public class EasyLinkLoader<T> extends AbstractAsyncTaskLoader<Response<T>>
{

	private static final IntentFilter sLoginIntentFilter = new IntentFilter("ACTION_LOGIN");

	/**
	 * Auto-refresh period in milliseconds; any value above -1 enables it, so 0 means reload right
	 * after each delivery, and -1 or below disables it.
	 */
	private long mTimeout;

	private EasylinkProvider.Callable<T> mCallable;

	/**
	 * Set only while auto-refreshing, at the start of each background load.
	 */
	private long mLastLoadInBackground;

	/**
	 * Atomic because loadInBackground sets it on the worker thread while pause, resume and
	 * scheduleNextLoad use it on the Handler's thread.
	 */
	private AtomicBoolean mIsPaused = new AtomicBoolean(false);

	private Handler mHandler;

	/**
	 * onContentChanged forces a new load while the loader is started, or marks the content as
	 * changed for the next start.
	 */
	private final Runnable mTimeoutRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			onContentChanged();
		}

	};

	/**
	 * Non-null only after the latest load failed authentication; holds the auth type a login
	 * broadcast must carry to trigger a reload.
	 */
	private AuthType mPendingAuthType = null;

	private BroadcastReceiver mLoginBroadcastReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(mPendingAuthType != null && "ACTION_LOGIN".equals(intent.getAction())
			        && intent.hasExtra("ARG_AUTH_TYPE"))
			{
				// The extra is an AuthType ordinal; the default 0 is never used because hasExtra
				// was checked above.
				final AuthType authType = AuthType.values()[intent.getIntExtra("ARG_AUTH_TYPE", 0)];
				if(authType == mPendingAuthType)
				{
					mPendingAuthType = null;
					// Auto-refreshing loaders were paused in loadInBackground, so resume restarts
					// their cycle; other loaders need a single explicit reload.
					if(isAutoRefreshing())
					{
						resume();
					}
					else
					{
						onContentChanged();
					}
				}
			}
		}

	};

	public EasyLinkLoader(final Context context, final EasylinkProvider.Callable<T> callable, final long autoRefreshDelay)
	{
		super(context);
		mCallable = callable;
		mTimeout = autoRefreshDelay;

		// mHandler exists only when auto-refreshing, and every use of it is behind an
		// isAutoRefreshing check.
		if(isAutoRefreshing())
		{
			mHandler = new Handler();
		}

		// Registered for the loader's lifetime and removed only in onReset.
		registerLoginBroadcast();
	}

	@Override
	public Response<T> loadInBackground()
	{
		final boolean isAutoRefreshing = isAutoRefreshing();

		if(isAutoRefreshing)
		{
			mLastLoadInBackground = SystemClock.elapsedRealtime();
		}

		final Response<T> response = mCallable.call();
		// Any outcome other than not-authenticated, including a null response, clears the pending
		// auth type.
		mPendingAuthType = response != null && response.error == Response.ERROR_API_NOT_AUTHED ? mCallable.getAuthType() : null;
		if(mPendingAuthType != null && isAutoRefreshing)
		{
			// The callable keeps failing until the user logs in, so stop auto refreshing. The load
			// is not cancelled, so the auth error still reaches onLoadFinished and its dialog.
			mIsPaused.set(true);
		}

		return response;
	}

	@Override
	public void deliverResult(Response<T> data)
	{
		super.deliverResult(data);

		scheduleNextLoad();
	}

	private void scheduleNextLoad()
	{
		if(isAutoRefreshing() && !mIsPaused.get())
		{
			// Example: with a 5000 ms period and a load that started 1200 ms ago, the next load is
			// posted 3800 ms from now.
			final long elapsedSinceLastLoadInBackground = SystemClock.elapsedRealtime() - mLastLoadInBackground;
			long nextLoadInBackgroundDelay = mTimeout - elapsedSinceLastLoadInBackground;

			// A load slower than the period, say 7000 ms against 5000, gives -2000, which is
			// clamped to an immediate reload.
			if(nextLoadInBackgroundDelay < 0)
			{
				nextLoadInBackgroundDelay = 0;
			}

			// Removing first guarantees at most one reload is pending, even if results are
			// delivered repeatedly.
			mHandler.removeCallbacks(mTimeoutRunnable);
			mHandler.postDelayed(mTimeoutRunnable, nextLoadInBackgroundDelay);
		}
	}

	@Override
	protected void onForceLoad()
	{
		super.onForceLoad();
	}

	@Override
	protected void onReset()
	{
		super.onReset();

		unregisterLoginBroadcast();

		if(isAutoRefreshing())
		{
			mHandler.removeCallbacks(mTimeoutRunnable);
		}
	}

	@Override
	public void onCanceled(final Response<T> result)
	{
		super.onCanceled(result);

		// A load cancelled for any reason other than pause is restarted at once, so the refresh
		// cycle does not stall.
		if(isAutoRefreshing() && !mIsPaused.get())
		{
			onContentChanged();
		}
	}

	public void pause()
	{
		// compareAndSet makes repeated pause calls no-ops, and resume reverses only a real pause.
		if(isAutoRefreshing() && mIsPaused.compareAndSet(false, true))
		{
			mHandler.removeCallbacks(mTimeoutRunnable);
			cancelLoad();
		}
	}

	public void resume()
	{
		if(isAutoRefreshing() && mIsPaused.compareAndSet(true, false))
		{
			onContentChanged();
		}
	}

	private boolean isAutoRefreshing()
	{
		return mTimeout > -1;
	}

	private void registerLoginBroadcast()
	{
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mLoginBroadcastReceiver, sLoginIntentFilter);
	}

	private void unregisterLoginBroadcast()
	{
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mLoginBroadcastReceiver);
	}

}
