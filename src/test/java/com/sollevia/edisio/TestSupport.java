package com.sollevia.edisio;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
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

	public static HubStandIn hub;
	public static CloudStandIn cloud;

	private TestSupport() {
	}

	/** Starts both stand-ins with fresh state from their data files. */
	public static void startStandIns() throws IOException {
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
	}

	/** Runs the main looper and its clock until the condition holds, for at most 15 s. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper for the given time of its clock. */
	public static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Creates, starts and resumes the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity started by " + from);
		}
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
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
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				sb.append(shown).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), sb);
			}
		}
	}
}
