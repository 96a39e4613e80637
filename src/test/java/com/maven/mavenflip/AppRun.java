package com.maven.mavenflip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import publisher.WebService;

/** Test support: the publisher's stand-in on loopback, the app as a device starts it, and waiting on it. */
public final class AppRun {
	public static final int PORT = 8642;
	private static WebService server;

	private AppRun() {
	}

	/** Starts the stand-in once per JVM; the register dialog's fixed host is reached through it as a proxy. */
	public static synchronized void startServer() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(PORT));
		if (server == null) {
			try {
				server = new WebService(PORT);
				server.start();
			} catch (IOException alreadyRunning) {
				// another sandbox of this JVM started it
			}
		}
	}

	/**
	 * The test's Application. Picasso keeps one instance per JVM while Robolectric makes an
	 * Application per test and drops its loopers' pending messages between tests: a retry that
	 * Picasso had pending then leaves its request open for good, and later loads of that image
	 * wait on it. So each test's Application gets its own Picasso, as each start of the app does.
	 */
	public static MavenFlipApp app() {
		MavenFlipApp app = (MavenFlipApp) RuntimeEnvironment.getApplication();
		try {
			Field singleton = Picasso.class.getDeclaredField("singleton"), context = Picasso.class.getDeclaredField("context");
			singleton.setAccessible(true);
			context.setAccessible(true);
			Picasso old = (Picasso) singleton.get(null);
			if (old != null && context.get(old) != app)
				singleton.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return app;
	}

	/** Makes the Play billing bind of NewsStandActivity reach the given stand-in. */
	public static void billing(IInAppBillingService.Stub service) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bind.setPackage("com.android.vending");
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), service);
	}

	public static void billing() {
		billing(new BillingServiceStandIn());
	}

	/** Runs the main looper until the condition holds (background work of the app goes on meanwhile). */
	public static void until(java.util.function.BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the catalog sync that MavenFlipApp.onCreate started. */
	public static MavenFlipApp synced() {
		MavenFlipApp app = app();
		until(() -> !app.loadingPublishs && !app.loadingIssues, 30000);
		return app;
	}

	public static void idleFor(long ms) {
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** The java.util.Timer threads alive now; a screen's polling timer is one of them. */
	public static java.util.Set<Thread> timers() {
		java.util.Set<Thread> out = new java.util.HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-") && t.isAlive())
				out.add(t);
		return out;
	}

	/** Waits until no Timer thread is alive but those of before. */
	public static void timersEnd(java.util.Set<Thread> before) {
		until(() -> before.containsAll(timers()), 5000);
	}

	/** Builds the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("no activity started");
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts shown in a view tree, in layout order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
