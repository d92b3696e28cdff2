package com.cq.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the data-service stand-in of stubs/ on the port the app's strings name,
 * once for the run; its request lines go to target/data-service.log.
 */
public final class DataServiceStandIn {

	private static final int PORT = 8480;
	private static final File LOG = new File("target/data-service.log");

	private DataServiceStandIn() {
	}

	public static synchronized void start() throws Exception {
		if (listening()) {
			return;
		}
		final Process process = new ProcessBuilder("python3", "stubs/cq_data_service.py", String.valueOf(PORT))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(LOG)).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		waitFor(DataServiceStandIn::listening);
	}

	private static boolean listening() {
		try (Socket socket = new Socket("localhost", PORT)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The request lines the stand-in has printed. */
	public static String log() {
		try {
			return new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/** Runs the main looper's work until the condition holds; fails after 15 seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
