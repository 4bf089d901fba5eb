/*
 * Runs EasylinkProvider callables on background AsyncTasks. When a call comes back not authorized,
 * it parks a copy of the task under its AuthType and shows the login dialog for that type. Running
 * tasks are held in mAsyncTasks and parked ones in mPendingAuthTasks. The ACTION_LOGIN receiver
 * sends a type's parked tasks back through addTask to run again. The ACTION_LOGIN_CANCEL receiver
 * hands each parked task's stored not-authed response to its callback. The owner must call onStart
 * to register the receivers, and onStop to cancel running tasks, drop parked ones and dismiss the
 * dialogs.
 */
package com.sollevia.chacondio.api.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevia.chacondio.api.fragment.UACDialogFragment;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.AuthType;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AsyncTaskManager
{

	private FragmentManager mFragmentManager;
	/**
	 * The constructor puts a set here for every AuthType, so get does not return null for a valid
	 * type. A nonempty set means a login for that type is awaited.
	 */
	private Map<AuthType, Set<AsyncTask>> mPendingAuthTasks = new HashMap<AuthType, Set<AsyncTask>>();
	private Set<AsyncTask> mAsyncTasks = new HashSet<AsyncTask>();
	private BroadcastReceiver mLoginBroadcastReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (UACDialogFragment.ACTION_LOGIN.equals(intent.getAction()) && intent.hasExtra(UACDialogFragment.ARG_AUTH_TYPE))
			{
				int ordinal =  intent.getIntExtra(UACDialogFragment.ARG_AUTH_TYPE,0);
				AuthType authType =AuthType.values()[ordinal];
				if (hasPendingAuthType(authType))
				{
					 Set<AsyncTask> pendingAuthTasks = mPendingAuthTasks.get(authType);
					// The set is copied and cleared before re-adding, because addTask would
					// otherwise still see the type as pending and park the tasks again instead of
					// running them.
					List<AsyncTask> tasks = new ArrayList<AsyncTask>(pendingAuthTasks);
					pendingAuthTasks.clear();
					for (AsyncTask task : tasks)
					{
						addTask(task);
					}
				}
			}

		}
	};
	private BroadcastReceiver mLoginCancelBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (UACDialogFragment.ACTION_LOGIN_CANCEL.equals(intent.getAction()) && intent.hasExtra(UACDialogFragment.ARG_AUTH_TYPE))
			{
				int ordinal = intent.getIntExtra(UACDialogFragment.ARG_AUTH_TYPE,0);
				AuthType authType = AuthType.values()[ordinal];
				// A cancel for a type with nothing parked does nothing.
				if (hasPendingAuthType(authType))
				{
					onLoginCancelled(authType);
				}
			}

		}
	};

	public AsyncTaskManager(FragmentManager fragmentManager)
	{
		for (AuthType authType : AuthType.values())
		{
			mPendingAuthTasks.put(authType,new HashSet<AsyncTask>());
		}
		mFragmentManager = fragmentManager;
	}

	/**
	 * Tasks whose callback is null are dropped without notice.
	 */
	public void onLoginCancelled(AuthType authType)
	{
		// Copied and cleared first, as after login, so a callback may start a task of this type.
		Set<AsyncTask> pendingAuthTasks = mPendingAuthTasks.get(authType);
		List<AsyncTask> tasks = new ArrayList<AsyncTask>(pendingAuthTasks);
		pendingAuthTasks.clear();
		for (AsyncTask task : tasks)
		{
			if (task.mOnPostExecute != null)
			{
				task.mOnPostExecute.onPostExecute(task.mResult);
			}
		}

	}

	private void addTask(AsyncTask task)
	{
		// While a login for the callable's type is awaited, a new task joins the wait instead of
		// running, and it starts once ACTION_LOGIN arrives.
		EasylinkProvider.Callable callable = task.getCallable();
		AuthType authType = callable.getAuthType();
		if (hasPendingAuthType(authType))
		{
			// It borrows a parked task's not-authed response for the case the login is cancelled.
			task.mResult = mPendingAuthTasks.get(authType).iterator().next().mResult;
			mPendingAuthTasks.get(authType).add(task);
		} else
		{
			mAsyncTasks.add(task);
			// From Honeycomb on, plain execute() is serial, so the thread pool is chosen to let
			// tasks run in parallel. task is raw, so an empty varargs call would pass an Object[]
			// that doInBackground(Void...) cannot take; a Void[] is passed instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else
			{
				task.execute(new Void[0]);
			}
		}
	}
	Set<AsyncTask> getPendingAuthTasks(AuthType authType)
	{
		return mPendingAuthTasks.get(authType);
	}
	public FragmentManager getFragmentManager()
	{
		return mFragmentManager;
	}

	/**
	 * True only when at least one task of this type is parked.
	 */
	boolean hasPendingAuthType(AuthType authType)
	{
		Set<AsyncTask> pendingAuthTasks = getPendingAuthTasks(authType);
		return pendingAuthTasks != null && pendingAuthTasks.size() > 0;
	}

	/**
	 * Called from both onPostExecute and onCancelled, so mAsyncTasks holds only tasks still in
	 * flight.
	 */
	void removeTask(AsyncTask asyncTask)
	{
		mAsyncTasks.remove(asyncTask);
	}

	public void onStart(Context context)
	{
		LocalBroadcastManager.getInstance(context).registerReceiver(mLoginBroadcastReceiver, new IntentFilter(UACDialogFragment.ACTION_LOGIN));
		LocalBroadcastManager.getInstance(context).registerReceiver(mLoginCancelBroadcastReceiver,
						new IntentFilter(UACDialogFragment.ACTION_LOGIN_CANCEL));
	}

	public void onStop(Context context)
	{
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so callbacks of running
		// tasks are not invoked after stop.
		for (AsyncTask task : mAsyncTasks)
		{
			task.cancel(true);
		}
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mLoginBroadcastReceiver);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mLoginCancelBroadcastReceiver);
		for (AuthType authType : AuthType.values())
		{
			
			// The receivers are already unregistered and the parked sets cleared before the
			// dismissal, so the cancel broadcast that the dismissal sends runs no parked
			// callbacks.
			mPendingAuthTasks.get(authType).clear();
			UACDialogFragment.dismissAllowingStateLoss(authType, mFragmentManager);
		}
	}

	public <Result> void newTask(EasylinkProvider.Callable<Result> callable, OnPostExecute<Result> onPostExecute)
	{
		newTask(callable, onPostExecute, 0);
	}

	public <Result> void newTask(EasylinkProvider.Callable<Result> callable, OnPostExecute<Result> onPostExecute, int connectTimeout)
	{
		AsyncTask<Result> task = new AsyncTask<Result>(callable, onPostExecute, this, connectTimeout);
		addTask(task);
	}

	public static interface AsyncTaskManagerHolder
	{
		AsyncTaskManager getAsyncTaskManager();

	}

	public static interface OnPostExecute<Result>
	{
		void onPostExecute(Response<Result> response);
	}

	/**
	 * Runs one callable once. mResult holds its response, and onPostExecute copies that response
	 * onto the clone it parks.
	 */
	private static class AsyncTask<Result> extends android.os.AsyncTask<Void, Void, Response<Result>>
	{
		private OnPostExecute<Result> mOnPostExecute;
		private EasylinkProvider.Callable<Result> mCallable;
		private int mConnectTimeout;
		private AsyncTaskManager mManager;
		private Response<Result> mResult;
		public EasylinkProvider.Callable<Result> getCallable()
		{
			return mCallable;
		}

		private AsyncTask(EasylinkProvider.Callable<Result> callable, OnPostExecute<Result> onPostExecute, AsyncTaskManager asyncTaskManager, int connectTimeout)
		{
			mManager = asyncTaskManager;
			this.mCallable = callable;
			this.mOnPostExecute = onPostExecute;
			this.mConnectTimeout = connectTimeout;
		}

		@Override
		protected Response<Result> doInBackground(Void... params)
		{
			return mCallable.call(mConnectTimeout);
		}

		@Override
		protected void onPostExecute(Response<Result> response)
		{
			super.onPostExecute(response);
			mResult = response;
			mManager.removeTask(this);
			// The error code and the message must both match; any other response goes straight to
			// the callback.
			if (response.error == Response.ERROR_API_NOT_AUTHED && response.message.equals("API_NOT_AUTHED"))
			{
				// The dialog is shown only when no task of this type is parked and no dialog for
				// it is attached. For example, if two tasks fail, the first parks and shows the
				// dialog, and the second sees a nonempty set and only parks.
				boolean authAlreadyShown = true;
				AuthType authType = mCallable.getAuthType();
				if (!mManager.hasPendingAuthType(authType) && !UACDialogFragment.isShown(mCallable.getAuthType(),mManager.getFragmentManager()))
				{
					authAlreadyShown = false;
				}
				
				// Queue a copy of this task so it runs again once the user has logged in. It keeps
				// the not-authed response, which a cancelled login hands to the callback.
				AsyncTask<Result> clone = new AsyncTask<Result>(mCallable, mOnPostExecute, mManager, mConnectTimeout);
				clone.mResult = response;
				// The clone is added after authAlreadyShown is worked out, so the first failure of
				// a type still finds the set empty.
				mManager.getPendingAuthTasks(authType).add(clone);
				if (!authAlreadyShown)
				{
					UACDialogFragment.showNewInstance(mCallable.getAuthType(), mManager.getFragmentManager());
				}
			} else
			{
				if (mOnPostExecute != null)
				{
					mOnPostExecute.onPostExecute(response);
				}
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			mManager.removeTask(this);
		}
	}
}
