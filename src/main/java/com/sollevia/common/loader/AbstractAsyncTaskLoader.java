package com.sollevia.common.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader that keeps its last result: it hands the cached result back when started, and
 * loads again when nothing is cached or the content has changed.
 */
public abstract class AbstractAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

	private D mData;

	public AbstractAsyncTaskLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(D data) {
		// A result that arrives after reset is dropped, not cached.
		if (isReset()) {
			return;
		}
		mData = data;
		// Cached while stopped and handed back on the next start.
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mData != null) {
			deliverResult(mData);
		}
		// A null result is never kept, so starting again always loads again.
		if (takeContentChanged() || mData == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		// A load still running is cancelled before the cache is cleared.
		onStopLoading();
		mData = null;
	}
}
