package com.cq.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cq.android.ecom.activity.R;

import java.util.Map;

/**
 * Static helpers that build data-service URLs from string resources. Every URL getter delegates to
 * withURLParams, so they all share its placeholder and null-on-failure rules.
 */
public class CQConfiguration {
	
	private static String TAG = CQConfiguration.class.getName();
	
	/*************************************
	 * Returns the API key.
	 * 
	 * @param context - Application context.
	 * @return - The API key.
	 ************************************/
	public static String getAPIKey(Context context) {
		return context.getResources().getString(R.string.cq_data_service_key);
	}

	/*************************************
	 * Returns the URL used for BLE data.
	 * 
	 * @param context - Application context.
	 * @param params - The parameter values.
	 * @return - The BLE data service URL.
	 ************************************/
	public static String getBLEDataServiceURL(Context context, Map<String,String> params) {
		String url = context.getResources().getString(R.string.cq_data_service_url_ble);
		return withURLParams(context, params, url);
	}

	/*************************************
	 * Returns the URL used for GPS data.
	 * 
	 * @param context - Application context.
	 * @param params - The parameter values.
	 * @return - The GPS proximity data service URL.
	 ************************************/
	public static String getProximityDataServiceURL(Context context, Map<String,String> params) {
		String url = context.getResources().getString(R.string.cq_data_service_url_gps);
		return withURLParams(context, params, url);
	}

	/*************************************
	 * Returns the URL to search by keyword or zip code.
	 * 
	 * @param context - Application context.
	 * @param params - The parameter values.
	 * @return - The keyword data service URL.
	 ************************************/
	public static String getKeywordDataServiceURL(Context context, Map<String,String> params) {
		String url = context.getResources().getString(R.string.cq_data_service_url_zip_search);
		return withURLParams(context, params, url);
	}

	/*************************************
	 * Returns the URL to redeem loyalty programs.
	 * 
	 * @param context - Application context.
	 * @param params - The parameter values.
	 * @return - The loyalty program data service URL.
	 ************************************/
	public static String getRedeemLoyaltyProgramDataServiceURL(Context context, Map<String,String> params) {
		String url = context.getResources().getString(R.string.cq_data_service_url_loyalty);
		return withURLParams(context, params, url);
	}

	/*************************************
	 * Returns the URL to redeem loyalty store programs.
	 * 
	 * @param context - Application context.
	 * @param params - The parameter values.
	 * @return - The loyalty store program data service URL.
	 ************************************/
	public static String getRedeemLoyaltyStoreProgramDataServiceURL(Context context, Map<String,String> params) {
		String url = context.getResources().getString(R.string.cq_data_service_url_loyalty_store);
		return withURLParams(context, params, url);
	}

	/*************************************
	 * Returns the URL to send analytics.
	 * 
	 * @param context - Application context.
	 * @param params - The parameter values.
	 * @return - The analytics URL.
	 ************************************/
	public static String getAnalyticsURL(Context context, Map<String,String> params) {
		String url = context.getResources().getString(R.string.cq_data_service_url_analytics);
		return withURLParams(context, params, url);
	}

	/*************************************
	 * Returns the URL to get file downloads.
	 * 
	 * @param context - Application context.
	 * @param params - The parameter values.
	 * @return - The downloads URL.
	 ************************************/
	public static String getDownloadsURL(Context context, Map<String,String> params) {
		String url = context.getResources().getString(R.string.cq_data_service_url_downloads);
		return withURLParams(context, params, url);
	}

	/*************************************
	 * Returns the URL used for geofence data.
	 * 
	 * @param context - Application context.
	 * @param params - The parameter values.
	 * @return - The geofence data service URL.
	 ************************************/
	public static String getGeoFenceDataServiceURL(Context context, Map<String,String> params) {
		String url = context.getResources().getString(R.string.cq_data_service_url_geofence);
		return withURLParams(context, params, url);
	}

	/*************************************
	 * Generate the URL with the parameter values.
	 * 
	 * @param context - Application context.
	 * @param params - The parameter values.
	 * @param url - The URL template.
	 * @return - The URL, or null on failure.
	 ************************************/
	private static String withURLParams(Context context, Map<String,String> params, String url) {
		// Returns null, never a partial URL, if anything in the try block throws, for example a
		// null device id, null params or a null value. Callers must check for null.
		String s = null;
		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// {serialnumber} is filled first, so a params entry keyed "serialnumber" finds no
			// placeholder left. String.replace swaps every occurrence, not just the first.
			s = url.replace("{serialnumber}", tm.getDeviceId());
			// Each key k replaces all "{k}". For example, "a{zip}b" with zip=12345 gives
			// "a12345b". Placeholders with no matching key stay in the URL. Map order is
			// unspecified, so a value that itself contains "{other}" may or may not be replaced.
			for (String key : params.keySet())
			    s = s.replace(String.format("{%s}", key), params.get(key));
			// The finished URL, device id included, goes to the debug log.
			Log.d(TAG, String.format("withURLParams: %s", s));
		} catch (Exception ex) {
			Log.e(TAG, String.format("withURLParams Exception: %s", ex));
			return null;
		}
	    return s;
	}
}
