/*
 * Runs a UDP broadcast discovery that subclasses adapt through the port, the message and a reply
 * parser. startDiscovery starts a thread with a DiscoveryRunnable. That thread holds a Wi-Fi
 * multicast lock, binds a socket, resends the message on a timer and hands each reply to
 * processResponse. New non-null results go into mDevices and reach the Listener through mHandler.
 * A time limit or an I/O failure posts MSG_STOP_DISCOVERY, so stopDiscovery then runs on the
 * handler thread. The runnable's mRunning flag, changed under the outer instance lock, ends the
 * loop within one read timeout.
 */
package com.sollevia.chacondio.api.provider;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BroadcastDiscovery<T> {
	// The system property points discovery at another address, e.g. this machine in runs and tests.
	private static final String LOCAL_BROADCAST_ADDRESS = System.getProperty("easylink.discovery.address", "255.255.255.255");

	/**
	 * You can tune these values for your specific needs
	 */
	private static final int DEFAULT_SOCKET_READ_TIMEOUT = 300;
	/**
	 * All delays and timeouts are in milliseconds; the read timeout also bounds how long the loop
	 * takes to notice a stop.
	 */
	private static final int DEFAULT_SOCKET_SEND_RETRY_DELAY = 3000;
	private static final int DEFAULT_SOCKET_BIND_RETRY_DELAY = 100;
	private static final int DEFAULT_SOCKET_BIND_RETRY_COUNT = 3;
	private static final int DEFAULT_MAX_RESPONSE_SIZE = 1024;

	private static final int MSG_STOP_DISCOVERY = 1;
	private static final int MSG_NOTIFY_DISCOVERY = 2;

	/**
	 * Built on the constructing thread's Looper; every listener callback and every stop caused by
	 * the time limit or a failure runs on that thread.
	 */
	private final Handler mHandler;

	private WifiManager mWifiManager;

	private volatile CopyOnWriteArrayList<T> mDevices;

	/**
	 * Non-null from startDiscovery until stopDiscovery; while it is non-null, startDiscovery does
	 * nothing.
	 */
	private BroadcastDiscovery<T>.DiscoveryRunnable mDiscoveryRunnable = null;

	private Listener<T> mListener;

	public BroadcastDiscovery(Context context) {
		this(context, null);
	}

	public BroadcastDiscovery(Context context, Listener<T> listener) {
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mHandler = new Handler(new HandlerCallback());
		setListener(listener);
	}

	public void setListener(Listener<T> listener) {
		mListener = listener;
	}

	public void startDiscovery() {
		startDiscovery(0);
	}

	/**
	 * timeLimit is in ms: startDiscovery(10000) posts a stop that fires after 10 s, and 0 or less
	 * runs until stopDiscovery is called. Each start replaces the device list with a new, empty
	 * one.
	 */
	public void startDiscovery(int timeLimit) {
		if (mDiscoveryRunnable == null) {

			// reset list of devices
			mDevices = new CopyOnWriteArrayList<>();

			mDiscoveryRunnable = new DiscoveryRunnable();
			new Thread(mDiscoveryRunnable).start();

			if (timeLimit > 0) {
				mHandler.sendEmptyMessageDelayed(MSG_STOP_DISCOVERY, timeLimit);
			}

			if (mListener != null) {
				mListener.onDiscoveryStarted();
			}
		}
	}

	public void stopDiscovery() {
		if (mDiscoveryRunnable != null) {
			mDiscoveryRunnable.stop();
			mDiscoveryRunnable = null;

			// Drops queued device notifications and any pending time-limit stop, so none reaches
			// the listener after onDiscoveryStopped or cuts short a later run.
			mHandler.removeCallbacksAndMessages(null);

			if (mListener != null) {
				mListener.onDiscoveryStopped();
			}
		}
	}

	public void restartDiscovery() {
		if (isRunning()) {
			stopDiscovery();
		}
		startDiscovery();
	}

	/**
	 * mDevices is null until the first start. The view wraps a single run's list, so a view taken
	 * earlier keeps the old devices after a restart.
	 */
	public List<T> getDiscoveredDevices() {
		return Collections.unmodifiableList(mDevices);
	}

	public boolean isRunning() {
		return (mDiscoveryRunnable != null && mDiscoveryRunnable.isRunning());
	}

	/**
	 * Called on the discovery thread for each reply; return null to ignore the reply. Results are
	 * deduplicated with equals before they are listed.
	 */
	protected abstract T processResponse(String hostAddress, int port, String response);

	protected abstract byte[] getMessage();

	protected abstract int getPort();

	protected int getSocketReadTimeOut() {
		return DEFAULT_SOCKET_READ_TIMEOUT;
	}

	protected int getSocketSendRetryDelay() {
		return DEFAULT_SOCKET_SEND_RETRY_DELAY;
	}

	protected int getSocketBindRetryDelay() {
		return DEFAULT_SOCKET_BIND_RETRY_DELAY;
	}

	protected int getSocketBindRetryCount() {
		return DEFAULT_SOCKET_BIND_RETRY_COUNT;
	}

	protected int getMaxResponseSize() {
		return DEFAULT_MAX_RESPONSE_SIZE;
	}

	private void addDiscoveredDevices(T device) {
		if (device != null && !mDevices.contains(device)) {
			mDevices.add(device);

			Message msg = Message.obtain(mHandler, MSG_NOTIFY_DISCOVERY, device);
			mHandler.sendMessage(msg);
		}
	}

	private class DiscoveryRunnable implements Runnable {

		// Set from creation, so a stop that comes before run begins is not overwritten.
		private volatile boolean mRunning = true;

		@Override
		public void run() {
			WifiManager.MulticastLock lock = null;
			DatagramSocket socket = null;

			try {
				// Lets the Wi-Fi interface pass broadcast replies; because it is not
				// reference-counted, the single release in finally frees it.
				lock = mWifiManager.createMulticastLock(BroadcastDiscovery.class.getSimpleName());
				lock.setReferenceCounted(false);
				lock.acquire();

				int socketBindCount = 0;
				// With the default count of 3, binding is tried up to four times with 100 ms
				// pauses between tries; the fourth BindException is rethrown and ends the run.
				while (socket == null) {
					socketBindCount++;
					try {
						socket = new DatagramSocket(getPort());
					} catch (BindException exception) {
						if (socketBindCount > getSocketBindRetryCount()) {
							throw exception;
						}
						try {
							Thread.sleep(getSocketBindRetryDelay());
						} catch (InterruptedException e) {
						}
					}
				}

				socket.setSoTimeout(getSocketReadTimeOut());
				// One buffer serves every receive; with the default size, a reply longer than 1024
				// bytes is cut to that length.
				DatagramPacket readPacket = new DatagramPacket(new byte[getMaxResponseSize()], getMaxResponseSize());

				long sentTime = 0;

				while (mRunning) {

					// sentTime starts at 0, so the first pass sends at once. Since receive waits
					// at most 300 ms, resends come from 3000 to about 3300 ms apart.
					if ((SystemClock.elapsedRealtime() - sentTime) > getSocketSendRetryDelay()) {
						byte[] message = getMessage();

						DatagramPacket sendPacket = new DatagramPacket(message, message.length, InetAddress.getByName(LOCAL_BROADCAST_ADDRESS), getPort());
						socket.send(sendPacket);
						sentTime = SystemClock.elapsedRealtime();
					}

					try {
						socket.receive(readPacket);
						String response = new String(readPacket.getData(), 0, readPacket.getLength());
						onResponseReceived(readPacket.getAddress().getHostAddress(), readPacket.getPort(), response);
					} catch (SocketTimeoutException ignored) {
					}
				}

			} catch (IOException e) {
				// the finally block stops the discovery if it is still running
			} finally {
				if (lock != null && lock.isHeld()) {
					lock.release();
				}
				if (socket != null) {
					if (socket.isConnected()) {
						socket.disconnect();
					}
					if (socket.isBound()) {
						socket.close();
					}
				}
				// mRunning is still true only when an exception ended the loop; the posted message
				// lets stopDiscovery run on the handler thread and tell the listener.
				if (mRunning) {
					// still running and error occurred? stopDiscovery!
					mHandler.sendEmptyMessage(MSG_STOP_DISCOVERY);
				}
			}
		}

		private void onResponseReceived(String hostAddress, int port, String response) {
			// Parsing runs outside the lock, so a slow processResponse does not hold up stop().
			T device = processResponse(hostAddress, port, response);
			// Under the lock stop() takes, so a stopped run neither lists nor announces a device.
			synchronized (BroadcastDiscovery.this) {
				if (mRunning) {
					addDiscoveredDevices(device);
				}
			}
		}

		public void stop() {
			synchronized (BroadcastDiscovery.this) {
				mRunning = false;
			}
		}

		public boolean isRunning() {
			return mRunning;
		}
	}

	public interface Listener<T> {
		void onDiscoveryStarted();

		void onDiscoveryStopped();

		void onDeviceDiscovered(T device);
	}

	private class HandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			boolean handled = true;
			switch (msg.what) {
				case MSG_NOTIFY_DISCOVERY:
					@SuppressWarnings("unchecked")
					T device = (T) msg.obj;
					if (mListener != null) {
						mListener.onDeviceDiscovered(device);
					}
					break;
				case MSG_STOP_DISCOVERY:
					stopDiscovery();
					break;
				default:
					handled = false;
					break;
			}
			return handled;
		}
	}

}
