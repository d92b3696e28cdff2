/*
 * Runs the app's start end to end under Robolectric against the data service script. It sets up a
 * phone with permissions, binds the real search service to MainActivity and sends a location fix
 * near a store in the fixture data. It then checks the store list, the analytics request and the
 * first store's offer screen. Robolectric only records startService and bindService, so the test
 * supplies the bound binder and runs each started service's startCommand itself.
 */
package com.cq.android.ecom.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cq.android.TestHost;
import com.cq.android.service.gps.CQGeoFenceService;
import com.cq.android.service.gps.CQGeoSearchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start (README): MainActivity on a stand-in phone near a Hartford store of
 * stubs/stores.json, its services started and bound as Android would; prints the list and the
 * offer screen of the first store, with the size of its map image.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void appStartListsNearbyStoresAndOpensTheFirst() throws Exception {
		Application app = TestHost.phone("start-phone");
		ServiceController<CQGeoSearchService> search = Robolectric.buildService(CQGeoSearchService.class).create();
		// Without this, bindService never connects and MainActivity never registers its listener.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, CQGeoSearchService.class), search.get().onBind(null));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Android starts the services MainActivity asked for.
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(CQGeoSearchService.class.getName())) {
				// Started through the controller already bound, so the instance that searches is
				// the one holding MainActivity's listener; the geofence service gets a fresh
				// instance.
				search.withIntent(started).startCommand(0, 1);
			} else {
				Robolectric.buildService(CQGeoFenceService.class, started).create().startCommand(0, 1);
			}
		}
		// The search service asks for fixes from its own thread's first tick.
		LocationManager locations = app.getSystemService(LocationManager.class);
		// The fix below is sent only once the service has asked for location updates, so that it
		// is listening when the fix arrives.
		TestHost.waitFor(() -> !shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		TestHost.fix(41.7660, -72.6745);

		ListView list = (ListView) main.findViewById(R.id.store_list);
		TestHost.waitFor(() -> list.getAdapter().getCount() > 0);
		System.out.println("Stores near 41.7660,-72.6745:");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + list.getAdapter().getItem(i));
		}
		assertEquals(3, list.getAdapter().getCount());
		// The first row reads distance string 0.0 at this fix, formatted as name, " - ", distance,
		// " mi".
		assertEquals("Riverside Coffee - 0.0 mi", list.getAdapter().getItem(0));
		// Opening the app sends an open_app request carrying the device id as serial number and
		// n/a for store and zip.
		TestHost.waitForRequest("serialnumber=start-phone store=n/a tag=open_app zip=n/a");

		shadowOf(list).performItemClick(0);
		// The click only records the started intent; building the activity from it hands
		// OfferActivity the SelectedCoupon extra.
		OfferActivity screen = Robolectric.buildActivity(OfferActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		System.out.println("Offer screen of the first store:");
		printTexts(screen.findViewById(android.R.id.content));
		ImageView map = (ImageView) screen.findViewById(R.id.ImageViewMap);
		TestHost.waitFor(() -> map.getDrawable() != null);
		System.out.println("  map " + map.getDrawable().getIntrinsicWidth() + "x" + map.getDrawable().getIntrinsicHeight());
		assertEquals("Riverside Coffee", ((TextView) screen.findViewById(R.id.store_name)).getText().toString());
		// Offer rows show points as the number followed by "pts - ", so a 4-point offer reads
		// "4pts - ".
		assertEquals("4pts - ", ((TextView) screen.findViewById(R.id.TextViewOfferPoints1)).getText().toString());
	}

	/**
	 * Prints the text of visible TextViews, buttons included, depth first; a hidden view is
	 * skipped with all its children, and empty text prints nothing.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
