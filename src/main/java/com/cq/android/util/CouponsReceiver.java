/*
 * Fetches JSON text from a URL on a background thread with CQHttpManager and parses it with
 * CQFileParser into a list of CQCloudData.
 */
package com.cq.android.util;

import android.os.AsyncTask;
import android.util.Log;

import com.cq.android.http.CQCloudData;
import com.cq.android.http.CQFileParser;
import com.cq.android.http.CQHttpManager;

import java.util.ArrayList;

public class CouponsReceiver extends AsyncTask<String, Void, ArrayList<CQCloudData>> {
	
	protected ArrayList<CQCloudData> doInBackground(String... urls) {
		ArrayList<CQCloudData> results = new ArrayList<CQCloudData>();
		CQHttpManager manager = new CQHttpManager();
		CQFileParser fileParser = new CQFileParser();
		try {
			// Only the first URL passed to execute is used; any others are ignored.
			String jsonData = manager.getData(urls[0]);
			results = fileParser.parse(jsonData);
		} catch (Exception ex) {
			Log.e("CouponsReceiver", "Exception: " + ex.toString());
		}
		// If fetching or parsing throws, the empty list created above is returned instead.
		return results;
	}

}
