/*
 * Runs CQCouponsReceiver and CouponsReceiver against the local data service that TestHost starts.
 * Both must return the same stores in the same distance order, and both must return an empty list
 * when the fetch fails. execute(...).get() blocks the test until the background task has produced
 * its list.
 */
package com.cq.android.http;

import static org.junit.Assert.assertEquals;

import com.cq.android.TestHost;
import com.cq.android.util.CouponsReceiver;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CQCouponsReceiver and CouponsReceiver fetch and parse coupons off the main thread. */
@RunWith(RobolectricTestRunner.class)
public class CouponsReceiversTest {

	/**
	 * A small-radius proximity query for which the data service answers with three stores.
	 */
	private static final String NEAR_HARTFORD =
			"http://localhost:8480/gps?serialnumber=coupons-phone&geo_lat=41.7660&geo_lon=-72.6745&radius=0.094";

	/**
	 * Puts ";" after every name so that one string comparison checks both the membership and the
	 * order of the list.
	 */
	private static String names(ArrayList<CQCloudData> stores) {
		String names = "";
		for (CQCloudData store : stores) {
			names += store.getStoreName() + ";";
		}
		return names;
	}

	@Test
	public void bothReceiversFetchTheStoresSortedByDistance() throws Exception {
		TestHost.startDataService();
		String expected = "Riverside Coffee;Main Street Books;Capitol Pizza;";
		assertEquals(expected, names(new CQCouponsReceiver().execute(NEAR_HARTFORD).get()));
		assertEquals(expected, names(new CouponsReceiver().execute(NEAR_HARTFORD).get()));
	}

	@Test
	public void aFailedFetchGivesAnEmptyList() throws Exception {
		TestHost.startDataService();
		// An unknown path gives an empty list rather than an exception or null.
		assertEquals(0, new CQCouponsReceiver().execute("http://localhost:8480/nowhere").get().size());
		// With no URL argument at all, the result is still an empty list.
		assertEquals(0, new CouponsReceiver().execute(new String[0]).get().size());
	}
}
