/*
 * Checks the background proximity search. CQSearchServiceReceiver starts CQGeoSearchService at
 * boot only when the AUTO_START preference is true. Once the service is started, a GPS fix is
 * saved to default preferences and triggers a search. Its results become the latest search result,
 * and every registered listener is told of them.
 */
package com.cq.android.service.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.cq.android.TestHost;
import com.cq.android.service.api.CQWebServiceApi;
import com.cq.android.service.api.CQWebServiceListener;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The background proximity search, started at boot when AUTO_START is set. */
@RunWith(RobolectricTestRunner.class)
public class CQGeoSearchServiceTest {

	@Test
	public void bootStartsTheSearchOnlyWithAutoStart() {
		Application app = RuntimeEnvironment.getApplication();
		// With no AUTO_START preference, boot starts no service.
		new CQSearchServiceReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
		// The flag lives in a private preferences file named AUTO_START, under a key with the same
		// name.
		app.getSharedPreferences("AUTO_START", Context.MODE_PRIVATE).edit().putBoolean("AUTO_START", true).commit();
		new CQSearchServiceReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(CQGeoSearchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aFixSavesItSearchesAndTellsEveryListener() throws Exception {
		Application app = TestHost.phone("search-phone");
		CQGeoSearchService service = Robolectric.buildService(CQGeoSearchService.class).create().get();
		CQWebServiceApi api = CQWebServiceApi.Stub.asInterface(service.onBind(new Intent()));
		AtomicInteger told = new AtomicInteger();
		// Two listeners are registered, so the final count of 2 shows that each one is told once.
		for (int i = 0; i < 2; i++) {
			api.addListener(new CQWebServiceListener.Stub() {
				@Override
				public void handleItemsUpdated() {
					told.incrementAndGet();
				}
			});
		}
		service.onStartCommand(new Intent(), 0, 1);
		LocationManager locations = app.getSystemService(LocationManager.class);
		// The fix must wait until the service has registered a GPS listener, or it would reach no
		// one.
		TestHost.waitFor(() -> !shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

		TestHost.fix(41.3079, -72.9268);
		// The search runs as an async task, so its results only land after the pending tasks
		// finish.
		TestHost.finishAsyncTasks();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// The fix is saved as strings under lat_geoservice and lon_geoservice, the keys the
		// analytics download call reads.
		assertEquals("41.3079,-72.9268", preferences.getString("lat_geoservice", "") + "," + preferences.getString("lon_geoservice", ""));
		assertEquals("Elm City Bakery", api.getLatestSearchResult().getCloudData().get(0).getStoreName());
		// The search near this fix returns two stores, and the named one comes first.
		assertEquals(2, api.getLatestSearchResult().getCloudData().size());
		assertEquals(2, told.get());
	}
}
