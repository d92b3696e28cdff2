/*
 * Checks that CQGeoFenceBootReceiver starts CQGeoFenceService on boot, on user presence and on its
 * own location-update action. It also checks that the service turns a location fix inside a
 * store's zone into a notification keyed by the store id. A preference key made of the store id
 * and the date allows at most one alert per store per day. Each fix also sends a geofence request
 * whose logged response shows whether any zone matched.
 */
package com.cq.android.service.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cq.android.TestHost;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CQGeoFenceBootReceiver starts CQGeoFenceService, whose fixes raise geofence alerts. */
@RunWith(RobolectricTestRunner.class)
public class CQGeoFenceTest {

	/** Broadcasts the action through the manifest's receivers; the class of the first service started. */
	private static String startedBy(Application app, String action) {
		// The broadcast is only delivered through the manifest receivers once the main looper is
		// idled.
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).peekNextStartedService();
		// Drains every started service, so the next call of this helper sees only the starts
		// caused by its own broadcast.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void bootUserPresentAndHeartBeatStartTheService() {
		Application app = RuntimeEnvironment.getApplication();
		for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT,
				CQGeoFenceBootReceiver.LOCATION_UPDATE_INTENT_ACTION}) {
			assertEquals(CQGeoFenceService.class.getName(), startedBy(app, action));
		}
		// An intent with no action must start nothing.
		new CQGeoFenceBootReceiver().onReceive(app, new Intent());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void aFixInAStoreZoneAlertsOncePerStorePerDay() throws Exception {
		Application app = TestHost.phone("fence-phone");
		// startCommand must run before the fix is sent, or the service would not be listening for
		// locations yet.
		CQGeoFenceService service = Robolectric.buildService(CQGeoFenceService.class).create().startCommand(0, 1).get();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);

		TestHost.fix(41.7660, -72.6745);
		// The zone lookup runs as an async task, so the alert only exists after the pending tasks
		// have finished.
		TestHost.finishAsyncTasks();
		assertEquals("Riverside Coffee is right here: a refill is on us today",
				shadowOf(shadowOf(notifications).getNotification(101)).getContentText());
		// The per-day key combines the store id (101) with today's date in yyyy/MM/dd form. A
		// value of "1" marks that the store has already been alerted today.
		String key = "geofence-message-101-" + new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString(key, null));

		notifications.cancelAll();
		// A second fix a little way off, on the same day, still sends a request, but the key
		// stored above suppresses a second alert.
		service.handleGPSUpdate("41.7661", "-72.6744");
		TestHost.finishAsyncTasks();
		assertEquals(0, shadowOf(notifications).size());
		TestHost.waitForRequest("/geofence geo_lat=41.7661 geo_lon=-72.6744 serialnumber=fence-phone -> 200 ok");
	}

	@Test
	public void aFixOutsideEveryZoneAlertsNothing() throws Exception {
		Application app = TestHost.phone("outside-phone");
		Robolectric.buildService(CQGeoFenceService.class).create().startCommand(0, 1);
		// A fix outside every zone: the service answers "none" and no notification is posted.
		TestHost.fix(41.5, -72.5);
		TestHost.finishAsyncTasks();
		TestHost.waitForRequest("serialnumber=outside-phone -> 200 none");
		assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
	}
}
