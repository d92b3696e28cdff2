package com.cq.android.http;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

/**
 * Background service call to retrieve coupons for a given proximity of a phone
 * Must be run in background as a separate thread from the UI
 * 
 */
public class CQCouponsReceiver extends AsyncTask<String, Void, ArrayList<CQCloudData>> {

	/**
	 * Runs off the UI thread; data[0] is the URL or query passed to CQHttpManager.getData, and any
	 * further arguments are ignored.
	 */
	@Override 
	protected ArrayList<CQCloudData> doInBackground(String... data) { 
		// Starts empty so any failure, including a missing argument, returns an empty list rather
		// than null.
		ArrayList<CQCloudData> result = new ArrayList<CQCloudData>();

		// Create Http Manager and parser object
		CQHttpManager hmConnect = new CQHttpManager();
		CQFileParser fpParser = new CQFileParser();

		try{
			// get json data from the cloud
			String jsonLastFiles = hmConnect.getData(data[0]);

			// parse the json cloud data and save to arrayList of beans
			result = fpParser.parse(jsonLastFiles);
		}
		catch(Exception e) {
			Log.e("CouponsReceiver", "Exception: " + e.toString());
		}

		return result;
	}
}
