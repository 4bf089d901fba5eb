package com.sollevia.edisio;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollevia.chacondio.api.model.Easylink;
import com.sollevia.chacondio.api.model.LocalEasylink;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

import com.sollevia.edisio.service.StatusUpdateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.CloudStandIn;
import stubs.HubStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the cloud and hub stand-ins on this machine, waiting on the main looper while
 * background calls run, following started activities, and a text dump of a screen.
 */
public final class TestSupport {

	public static final String HUB_ADDRESS = "127.0.0.2";
	public static final String LOGIN = "demo@example.com";
	public static final String PASSWORD = "demo1234";
	private static final Path HUB_DATA = Paths.get("stubs/data/hub.json");
	private static final Path CLOUD_DATA = Paths.get("stubs/data/cloud.json");

	/**
	 * The infos screen shows it without dashes, as 0004A312ABCD.
	 */
	public static final String HUB_MAC = "00-04-A3-12-AB-CD";
	/**
	 * Kept in the temp directory, so every run on this machine shares the same lock file.
	 */
	private static final File LOCK = new File(System.getProperty("java.io.tmpdir"), "standins.lock");

	public static HubStandIn hub;
	public static CloudStandIn cloud;
	private static FileLock sLock;

	private TestSupport() {
	}

	/**
	 * Starts both stand-ins with fresh state from their data files. Their ports are fixed, so a
	 * lock file keeps two test runs on one machine from using them at once.
	 */
	public static void startStandIns() throws IOException {
		// lock() blocks while another process holds the file. Within one JVM, a second start
		// before stopStandIns throws OverlappingFileLockException, so each start needs its stop.
		sLock = FileChannel.open(LOCK.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
		cloud = CloudStandIn.start(CLOUD_DATA);
		hub = HubStandIn.start(HUB_ADDRESS, 80, HUB_DATA);
	}

	public static void stopStandIns() {
		if (hub != null) {
			hub.stop();
		}
		if (cloud != null) {
			cloud.stop();
		}
		try {
			// Closing the channel releases the lock. sLock is only set by startStandIns, so that
			// must have run first.
			sLock.channel().close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * Robolectric binds no real service: this creates StatusUpdateService as Android would on the
	 * first bind, and hands its binder to every bindService call.
	 */
	public static StatusUpdateService serveStatusUpdateService() {
		Application app = RuntimeEnvironment.getApplication();
		StatusUpdateService service = Robolectric.setupService(StatusUpdateService.class);
		// The binder is taken once here, so every bind gets this same service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StatusUpdateService.class),
				service.onBind(new Intent(app, StatusUpdateService.class)));
		return service;
	}

	/** Connects the provider to the hub stand-in's local address, as the discovery screen does. */
	public static void connect(FragmentActivity activity) {
		// A one-element array, because the anonymous callback can only capture effectively final
		// locals.
		final boolean[] done = new boolean[1];
		EasylinkProvider.setEasylink(activity, activity.getSupportFragmentManager(),
				LocalEasylink.create("HomeHub", HUB_ADDRESS, HUB_MAC), new EasylinkProvider.EasylinkConnectionCallback() {
					@Override
					public void onSuccess(Easylink easylink, String localServerAddress) {
						done[0] = true;
					}

					@Override
					public void onFailure(Easylink easylink) {
						throw new AssertionError("hub stand-in not reached");
					}
				});
		waitUntil(() -> done[0]);
	}

	/** Runs the main looper and its clock until the condition holds, for at most 15 s. */
	public static void waitUntil(BooleanSupplier condition) {
		// The limit is wall time, so background threads get a real 15 s no matter how far the
		// looper clock runs.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			// Each round moves the looper clock 50 ms and sleeps 10 ms, which lets background
			// threads post their results. The looper clock runs up to five times faster than wall
			// time: at most 1500 rounds, or 75 s of looper time, in 15 s.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper while the given wall time passes, where a test has nothing on screen to wait on. */
	public static void waitWallTime(long ms) {
		long end = System.currentTimeMillis() + ms;
		// Wall time for background work that needs real time. The looper clock moves on too, about
		// five times as fast.
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** Runs the main looper for the given time of its clock. */
	public static void idle(long ms) {
		// Looper time only: background threads get no extra wall time, so work they do needs
		// waitUntil.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Creates, starts and resumes the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		// This takes the intent off the queue, unlike peekNextStartedActivity. A second call for
		// the same start fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity started by " + from);
		}
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// Built with the start intent, so the new activity sees its extras.
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts (or hints) of the shown views of a screen, one per line. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder();
		dump(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void dump(View view, StringBuilder sb) {
		// A hidden view is left out together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field shows its hint instead, so form labels appear before any input. A
			// null hint is skipped.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				sb.append(shown).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Depth-first in tree order: the tests' multi-line contains checks depend on this
				// order.
				dump(group.getChildAt(i), sb);
			}
		}
	}
}
