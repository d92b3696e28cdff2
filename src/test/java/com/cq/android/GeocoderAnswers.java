/*
 * Robolectric shadow of Geocoder; both lookups return a copy of ANSWERS whatever coordinates, name
 * or maxResults they are given.
 */
package com.cq.android;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test helper, the host's part: the phone's geocoder, answering every Geocoder the app creates
 * with the addresses a test gives.
 */
@Implements(Geocoder.class)
public class GeocoderAnswers {

	/**
	 * Static and shared by every test, so each test sets or clears it before the app queries.
	 */
	public static final List<Address> ANSWERS = new ArrayList<Address>();

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return new ArrayList<Address>(ANSWERS);
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		return new ArrayList<Address>(ANSWERS);
	}
}
