package com.cq.android.http;

import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class used to parse json data from the cloud to an array list of beans
 */
public class CQFileParser{

	/**
	 * Held in a field, so a second parse call on the same instance appends to and re-sorts earlier
	 * results; CQCouponsReceiver uses a fresh parser per request.
	 */
	private ArrayList<CQCloudData> parsedData;
	private final String TAG = CQFileParser.class.getName();

	// constructor
	public CQFileParser()
	{
		parsedData = new ArrayList<CQCloudData>();
	}

	/**
	 * Parse the received data from json data and for each item create bean instance and add to
	 * parsedData array list
	 * Sort list on distance and return array
	 * @param inputData string data to parse
	 * @return parsedData arrayList of beans
	 */
	public ArrayList<CQCloudData> parse(String inputData)
	{
		// A malformed array or non-object element ends the loop; items already added are still
		// sorted and returned.
		try
		{
			// Create and parse json array of json objects
			JSONArray   jArray = new JSONArray(inputData);

			for (int jObjectIndex = 0; jObjectIndex < jArray.length(); jObjectIndex++) {
				JSONObject jObject = jArray.getJSONObject(jObjectIndex);
				CQCloudData tempCQCloudData = new CQCloudData();

				// Details
				tempCQCloudData.setType(this.jsonGetSafeString(jObject,"service_type"));
				tempCQCloudData.setSubText(this.jsonGetSafeString(jObject,"subtext"));
				tempCQCloudData.setMACAddress(this.jsonGetSafeString(jObject,"mac_address"));
				tempCQCloudData.setText(this.jsonGetSafeString(jObject, "text"));
				tempCQCloudData.setCouponName(this.jsonGetSafeString(jObject, "name"));
				tempCQCloudData.setHTMLValue(this.jsonGetSafeString(jObject, "namehtml"));
				tempCQCloudData.setStoreId(this.jsonGetSafeInt(jObject, "store_id"));
				tempCQCloudData.setAddress1(this.jsonGetSafeString(jObject, "address1"));
				tempCQCloudData.setAddress2(this.jsonGetSafeString(jObject, "address2"));
				tempCQCloudData.setCity(this.jsonGetSafeString(jObject, "city"));
				tempCQCloudData.setState(this.jsonGetSafeString(jObject, "state"));
				tempCQCloudData.setZip(this.jsonGetSafeString(jObject, "zip"));
				tempCQCloudData.setPhone(this.jsonGetSafeString(jObject, "phone"));
				tempCQCloudData.setEmail(this.jsonGetSafeString(jObject, "email"));
				tempCQCloudData.setStoreName(this.jsonGetSafeString(jObject, "store_name"));
				tempCQCloudData.setOperationHours(this.jsonGetSafeString(jObject, "operation_hours"));
				tempCQCloudData.setStoreMessage(this.jsonGetSafeString(jObject, "storeMessage"));
				tempCQCloudData.setRedeemCode(this.jsonGetSafeString(jObject, "code"));
				// Missing or non-numeric int fields become 0 and string fields become "", so
				// absent keys never abort an item.
				tempCQCloudData.setUserPoints(this.jsonGetSafeInt(jObject,  "points"));

				// analytics
				tempCQCloudData.setDisplayAnalytics(this.jsonGetSafeInt(jObject, "display_analytics"));
				tempCQCloudData.setTotalVisits(this.jsonGetSafeInt(jObject, "total_visits"));
				tempCQCloudData.setUniqueVisits(this.jsonGetSafeInt(jObject, "total_unique_visits"));				

				String message = String.format("Processing store '%s'", tempCQCloudData.getStoreName());
				Log.d(TAG, message);

				// loyalty
				try {
					// A missing or non-array loyalty field leaves offer info unset but keeps the
					// store.
					tempCQCloudData.setOfferInfo(jObject.getJSONArray("loyalty_info_objects"));
				} catch(Exception e) {
					Log.e(TAG, String.format("Error(s) parsing 'loyalty_info_objects': %s", e));
				}

				// distance
				try {
					String distance = jsonGetSafeString(jObject,"distance");

					// default distance when none is given
					if (distance == null || distance.equals("")) distance = "0.111"; 

					double distanceAsDouble = Double.parseDouble(distance);
					// Rounds the exact binary value of the double: "2.25" gives 2.3, but "0.15" is
					// stored as 0.14999... and gives 0.1.
					BigDecimal bg = new BigDecimal(distanceAsDouble).setScale(1, BigDecimal.ROUND_HALF_UP);
					// String form comes from the rounded double, so 2 shows as "2.0".
					tempCQCloudData.setDistanceString(String.valueOf(bg.doubleValue()));
					tempCQCloudData.setDistance(bg.doubleValue());

				} catch (Exception e) {
					// Non-numeric text or NaN lands here, putting that store among the nearest
					// after sorting.
					Log.e(TAG, String.format("Error(s) parsing 'distance' data: %s", e));
					tempCQCloudData.setDistanceString("0.1");
					tempCQCloudData.setDistance(0.1);
				}

				this.parsedData.add(tempCQCloudData);
			}
		}
		catch(Exception e) {
			Log.e("FileParser", e.getMessage(), e);
		}
		// Sort parsed data by distance
		Collections.sort(parsedData, new CQFileParserListComparator() );

		// return parsed data json values
		return this.parsedData;
	}

	/**
	 * Extract string from json object with a check for null values
	 * @param jsonObj jsonobject to extract from
	 * @param key name of data to retrieve
	 * @return string value of the key extracted
	 */
	private String jsonGetSafeString(JSONObject jsonObj, String key) {
		String outputText = "";
		try { outputText = jsonObj.getString(key); }
		catch(Exception e) { /*  Exception occurred but this is okay, outputText is declared as string so it will return it as a blank string  */ }
		return outputText; 
	}

	/**
	 * Extract int from json object with a check for null values
	 * @param jsonObj jsonobject to extract from
	 * @param key name of data to retrieve
	 * @return int value of the key extracted
	 */
	private int jsonGetSafeInt (JSONObject jsonObj, String key) {
		int outputInt = 0;
		try { outputInt = jsonObj.getInt(key); }
		catch(Exception e) { /*  Exception occurred but this is okay, outputInt is declared as int so it will return it as zero  */ }
		return outputInt; 
	}
	
	/**
	 * Class for sorting the arraylist based on distance value
	 */
	public static class CQFileParserListComparator implements Comparator<CQCloudData>
	{
		public int compare(CQCloudData a, CQCloudData b) {
			double x = a.getDistance();
			double y = b.getDistance();
			// Ascending by distance; ties return 0 and Collections.sort is stable, so equal
			// distances keep server order.
			return (x < y) ? -1 : ((x == y) ? 0 : 1);
		}
	}

}//end of class
