/*
 * Helpers that prepare a Robolectric run. startDataService launches the data service script under
 * stubs/ once per JVM on PORT and appends its output to LOG. phone grants permissions and sets a
 * device id, and fix delivers a location. The wait methods spin the main looper until the app's
 * background work shows its effects. Tests tell their requests apart in the shared log by giving
 * each phone its own device id.
 */
package com.cq.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper, the host's part: the data-service stand-in of stubs/ on the port the app's strings
 * name (started once, its request lines in target/data-service.log), a stand-in phone, location
 * fixes, and waits for the app's background work.
 */
public final class TestHost {

	private static final int PORT = 8480;
	private static final File LOG = new File("target/data-service.log");

	private TestHost() {
	}

	public static synchronized void startDataService() throws Exception {
		// A successful TCP connect means something already listens on the port, from an earlier
		// test or another process, and it is reused.
		if (listening()) {
			return;
		}
		Process process = new ProcessBuilder("python3", "stubs/cq_data_service.py", String.valueOf(PORT))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(LOG)).start();
		// The hook destroys the child process when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		waitFor(TestHost::listening);
	}

	private static boolean listening() {
		try (Socket socket = new Socket("localhost", PORT)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The request lines the stand-in has printed. */
	public static String log() throws IOException {
		// LOG is appended across runs, so it can hold lines from earlier runs; a missing file
		// reads as empty.
		return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), "UTF-8") : "";
	}

	/** Starts the stand-in and gives the phone a device id, READ_PHONE_STATE and location. */
	public static Application phone(String deviceId) throws Exception {
		startDataService();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
		return app;
	}

	/** Delivers a GPS fix to the listeners of the phone's LocationManager. */
	public static void fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
		// Idling runs any callbacks the fix posted to the main thread before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the AsyncTasks queued so far finish, then runs what they posted to the main thread. */
	public static void finishAsyncTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in submission order, so the latch counts down
		// only after every task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue("timed out", done.await(15, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread's work until the condition holds; fails after 15 seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 300 rounds of 50 ms, about 15 seconds, idling the main looper each round so that
		// posted callbacks can make the condition true.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Waits until the stand-in has answered a request whose line holds the text. */
	public static void waitForRequest(String text) throws InterruptedException {
		waitFor(() -> {
			try {
				return log().contains(text);
			} catch (IOException e) {
				return false;
			}
		});
	}
}
