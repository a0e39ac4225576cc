/*
 * Prepares each Robolectric test and waits on the app's background work. start() creates one
 * StubServer per JVM, points both service roots at it, grants permissions, sets the device id and
 * clears static singletons, so every test begins like a fresh process. Tests call start() in setUp
 * before building any activity. settle() and until() are then called after actions that queue
 * work; they pump the main looper so results posted from other threads reach the activities.
 */
package com.bi.giantlm;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.content.Processor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.service.UpdateService;
import com.bi.util.TaskExecutor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: the stand-in server with the app pointed at it, the install-time
 * permissions, a device id, a fresh app process, and waiting for the app's background work.
 */
public final class Host {
	public static final String DEVICE_ID = "358240051111110";
	/**
	 * Created only while still null, so later start() calls in the same JVM reuse the same server
	 * object rather than starting another.
	 */
	public static StubServer server;

	public static Application start() throws Exception {
		if (server == null)
			server = StubServer.start();
		// Both roots are rewritten on every start, which undoes any test that pointed them
		// elsewhere and did not put them back.
		String[] roots = server.roots();
		Processor.SERVICE_ROOTS[0] = roots[0];
		Processor.SERVICE_ROOTS[1] = roots[1];
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
		// a new process: no singletons left from an earlier run
		ReflectionHelpers.setStaticField(Storage.class, "instance", null);
		// Cleared together with Storage.instance so that state cached for an earlier test's
		// application is not reused.
		ReflectionHelpers.setStaticField(Class.forName("com.bi.giantlm.content.NewStorage$StorageBackend"), "safeDirs", null);
		ReflectionHelpers.setStaticField(ProcessorFragment.class, "executor", null);
		// Both flags are set back to true because a previous test may have switched them off.
		ReflectionHelpers.setStaticField(UpdateService.class, "promoNotificationEnabled", true);
		ReflectionHelpers.setStaticField(UpdateService.class, "newsNotificationEnabled", true);
		return app;
	}

	/** Lets the processors queued so far run and deliver their results, then what those queued. */
	public static void settle() throws InterruptedException {
		// Each round queues a marker task on the processor executor and waits for it to start; the
		// main looper is then idled so finished tasks deliver their onPostExecute results, which
		// may queue further work. Four rounds therefore cover chains up to four steps deep. The
		// await result is ignored, so a stalled executor costs up to 20 seconds per round and the
		// loop carries on.
		for (int i = 0; i < 4; i++) {
			final CountDownLatch reached = new CountDownLatch(1);
			ProcessorFragment.getExecutor().execute(new TaskExecutor.Task() {
				@Override public void doInBackground() { reached.countDown(); }
				@Override public void onPostExecute() { }
			});
			reached.await(20, TimeUnit.SECONDS);
			// Gives background threads a moment to post to the main looper before it is idled.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Idles the main looper until the condition holds (other background threads, e.g. images). */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times at 20 ms, about ten seconds, idling the looper each time; the
		// final assert fails the test if the condition never became true.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
