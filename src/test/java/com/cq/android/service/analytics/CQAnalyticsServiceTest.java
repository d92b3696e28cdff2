/*
 * Checks that the two analytics calls reach the data service. Opening the app reports the zip of
 * the address the geocoder shadow returns. Downloading reports the coordinates saved in default
 * preferences. The checks go through TestHost.waitForRequest with the request's path, its
 * parameters in alphabetical order, and the response the service gave.
 */
package com.cq.android.service.analytics;

import android.app.Application;
import android.location.Address;
import android.preference.PreferenceManager;

import com.cq.android.GeocoderAnswers;
import com.cq.android.TestHost;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Analytics of opening and downloading the app (no geocoder answer: see MainActivityTest). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderAnswers.class)
public class CQAnalyticsServiceTest {

	@Test
	public void openingSendsTheZipAndDownloadingTheSavedCoordinates() throws Exception {
		// The serial number given here is the one that must appear as serialnumber in both
		// requests.
		Application app = TestHost.phone("analytics-phone");
		// The keys lat_geoservice and lon_geoservice hold the coordinates that the download call
		// sends.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("lat_geoservice", "41.766").putString("lon_geoservice", "-72.6745").commit();
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "12 Riverside Ave, Hartford, CT 06103");
		address.setPostalCode("06103");
		// Clearing first leaves this address as the geocoder shadow's only answer, and the opening
		// call takes its zip from it.
		GeocoderAnswers.ANSWERS.clear();
		GeocoderAnswers.ANSWERS.add(address);

		CQAnalyticsService.registerUserOpeningTheApp(app);
		// No store or coupon is involved in opening the app, so both go out as n/a.
		TestHost.waitForRequest("/analytics coupon=n/a platform=android serialnumber=analytics-phone store=n/a tag=open_app zip=06103 -> 200 ok");

		CQAnalyticsService.registerUserDownloadedTheApp(app);
		TestHost.waitForRequest("/downloads geo_lat=41.766 geo_lon=-72.6745 platform=android serialnumber=analytics-phone tag=open_app -> 200 ok");
	}
}
