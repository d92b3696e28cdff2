/*
 * Checks how CQConfiguration builds data-service URLs from string templates. Each template gets
 * serialnumber set to the phone's device id, and each {name} placeholder is filled from the params
 * map. Params the template doesn't use are ignored. A placeholder without a param stays literal.
 * The result is null when there is no device id or when a used param is null.
 */
package com.cq.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Data-service URLs from the string templates. */
@RunWith(RobolectricTestRunner.class)
public class CQConfigurationTest {

	/**
	 * READ_PHONE_STATE has to be granted before the device id can be read, and that id becomes
	 * serialnumber in every URL.
	 */
	private static Context phone() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("cfg-phone");
		return context;
	}

	@Test
	public void everyTemplateGetsTheDeviceIdAndItsParams() {
		Context context = phone();
		Map<String, String> params = new HashMap<String, String>();
		// Each key maps to its own upper case, for example geo_lat to GEO_LAT, so the URL shows
		// which placeholder took which value.
		for (String key : new String[] {"geo_lat", "geo_lon", "radius", "zip", "store_id", "code", "offerID",
				"store", "coupon", "platform", "tag", "mac_address"}) {
			params.put(key, key.toUpperCase());
		}
		String base = "http://localhost:8480/";
		// Every key is in the map, yet each URL carries only its own template's placeholders, in
		// the template's order.
		assertEquals(base + "gps?serialnumber=cfg-phone&geo_lat=GEO_LAT&geo_lon=GEO_LON&radius=RADIUS",
				CQConfiguration.getProximityDataServiceURL(context, params));
		assertEquals(base + "geofence?serialnumber=cfg-phone&geo_lat=GEO_LAT&geo_lon=GEO_LON",
				CQConfiguration.getGeoFenceDataServiceURL(context, params));
		assertEquals(base + "zip_search?serialnumber=cfg-phone&zip=ZIP", CQConfiguration.getKeywordDataServiceURL(context, params));
		assertEquals(base + "loyalty?serialnumber=cfg-phone&store_id=STORE_ID&code=CODE&offerID=OFFERID",
				CQConfiguration.getRedeemLoyaltyProgramDataServiceURL(context, params));
		assertEquals(base + "loyalty_store?serialnumber=cfg-phone&store_id=STORE_ID",
				CQConfiguration.getRedeemLoyaltyStoreProgramDataServiceURL(context, params));
		assertEquals(base + "analytics?serialnumber=cfg-phone&store=STORE&coupon=COUPON&platform=PLATFORM&tag=TAG&zip=ZIP",
				CQConfiguration.getAnalyticsURL(context, params));
		assertEquals(base + "downloads?serialnumber=cfg-phone&platform=PLATFORM&tag=TAG&geo_lat=GEO_LAT&geo_lon=GEO_LON",
				CQConfiguration.getDownloadsURL(context, params));
		assertEquals(base + "ble?serialnumber=cfg-phone&mac_address=MAC_ADDRESS", CQConfiguration.getBLEDataServiceURL(context, params));
		assertEquals("local-stand-in", CQConfiguration.getAPIKey(context));
	}

	@Test
	public void placeholdersWithoutAParamStay() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("zip", "06103");
		params.put("other", "x");
		// Neither zip nor other appears in this template, and with no mac_address param the
		// placeholder stays as {mac_address}.
		assertEquals("http://localhost:8480/ble?serialnumber=cfg-phone&mac_address={mac_address}",
				CQConfiguration.getBLEDataServiceURL(phone(), params));
	}

	@Test
	public void noDeviceIdOrANullValueGivesNoUrl() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("zip", "06103");
		// Without calling phone(), the application has no device id, and the URL is null.
		assertNull(CQConfiguration.getKeywordDataServiceURL(RuntimeEnvironment.getApplication(), params));
		// Even with a device id, a null value for a placeholder the template uses gives null.
		params.put("zip", null);
		assertNull(CQConfiguration.getKeywordDataServiceURL(phone(), params));
	}
}
