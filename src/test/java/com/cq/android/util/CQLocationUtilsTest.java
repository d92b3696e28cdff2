/*
 * Checks the CQLocationUtils helpers against a shadowed last-known GPS fix and the geocoder
 * answers held in GeocoderAnswers. The current coordinates come from the fix. Coordinates, address
 * and zip come from the geocoder's first answer. Distance is measured from the fix to the geocoded
 * point. Clearing sets the search coordinates to empty strings. When the geocoder has no answer,
 * the helpers give empty or "cannot resolve" results.
 */
package com.cq.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.cq.android.GeocoderAnswers;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The location helpers over the phone's last fix and geocoder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderAnswers.class)
public class CQLocationUtilsTest {

	/**
	 * Sets the last GPS fix and clears the geocoder answers, so each test must add its answers
	 * after calling this.
	 */
	private static Context phoneAt(double lat, double lon) {
		Context context = RuntimeEnvironment.getApplication();
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(lat);
		last.setLongitude(lon);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		GeocoderAnswers.ANSWERS.clear();
		return context;
	}

	@Test
	public void helpersAnswerFromTheFixAndTheGeocoder() {
		Context context = phoneAt(41.7660, -72.6745);
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "240 Main St");
		address.setAddressLine(1, "Hartford, CT 06103");
		address.setPostalCode("06103");
		address.setLatitude(41.7950);
		address.setLongitude(-72.6745);
		GeocoderAnswers.ANSWERS.add(address);

		// The fix comes back as strings without trailing zeros: 41.7660 becomes "41.766".
		assertArrayEquals(new String[] {"41.766", "-72.6745"}, CQLocationUtils.getCurrentLocationCoordinates(context));
		assertArrayEquals(new String[] {"41.795", "-72.6745"}, CQLocationUtils.getCoordinates(context, "240 Main St"));
		// The address lines are joined with ", ".
		assertEquals("240 Main St, Hartford, CT 06103", CQLocationUtils.getAddress(context, new String[] {"41.795", "-72.6745"}));
		assertEquals("06103", CQLocationUtils.getZip(context, new String[] {"41.795", "-72.6745"}));
		// The two points share a longitude and are 0.029 degrees of latitude apart, about 3.2 km.
		// That shows as "2 miles".
		assertEquals("2 miles", CQLocationUtils.getDistanceTo(context, "240 Main St"));

		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lat", "41.7").putString("lon", "-72.6").commit();
		// Clearing writes "" to lat and lon rather than removing them, since the reads below use a
		// null default and still get "".
		CQLocationUtils.clearSearchLocationCoordinates(context);
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("lat", null));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("lon", null));
	}

	@Test
	public void anAddressTheGeocoderCannotFindIsUnresolved() {
		Context context = phoneAt(41.7660, -72.6745);
		// With no geocoder answer, the distance is "cannot resolve", the coordinates are two empty
		// strings, and empty coordinates give an empty zip.
		assertEquals("cannot resolve", CQLocationUtils.getDistanceTo(context, "nowhere"));
		assertArrayEquals(new String[] {"", ""}, CQLocationUtils.getCoordinates(context, "nowhere"));
		assertEquals("", CQLocationUtils.getZip(context, new String[] {"", ""}));
	}
}
