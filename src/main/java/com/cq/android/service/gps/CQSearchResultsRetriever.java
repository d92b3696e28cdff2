package com.cq.android.service.gps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cq.android.http.CQCloudData;
import com.cq.android.http.CQFileParser;
import com.cq.android.http.CQHttpManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * This AsyncTask class retrieves JSON search results from the given URL
 * and passes them to the calling service.
 */
public class CQSearchResultsRetriever extends AsyncTask<String, Void, Void> {
	private String fileUrl;
	private final String TAG = "SearchResultsRetriever";
	private Context mContext = null;
	private Activity mActivity = null;
	private ProgressDialog m_ProgressDialog;
	private ArrayList<CQCloudData> listOfSync = new ArrayList<CQCloudData>();
	/**
	 * Items from listOfSync that pass the isSessionFileAvailable check; only this list reaches
	 * handleDataUpdate.
	 */
	private ArrayList<CQCloudData> sortedListOfSync = new ArrayList<CQCloudData>();
	private boolean hasError = false;
	private boolean isSearch = false;
	private List<NameValuePair> searchParams = null;
	
	private boolean isSilentSearch = false; // Should the progress dialog be displayed in the UI? 
	
	// Boolean should we parse the results?
	private boolean doNotParseResults = false;
	
	// Reference to the parent calling service/intent.
    private CQSearchableService mSearchService = null;
    
    
	/**
	 * With an Activity, a non-silent run can show a progress dialog on that Activity's UI thread.
	 */
	public CQSearchResultsRetriever(CQSearchableService searchService, Activity activity, Context context) {
		mActivity = activity;
		mContext  = context;
		mSearchService = searchService;
	}
	
	public CQSearchResultsRetriever(CQSearchableService searchService, Context context) {
		mContext = context;
		mSearchService = searchService;
	}	
	
	
	
	public void setDoNotParseResults(boolean paramIgnoreParse) {
		doNotParseResults = paramIgnoreParse;
	}	
	
	
	public void setSilentSearch(boolean silentSearch) {
		// Set the silent search param.
		isSilentSearch = silentSearch;
	}
	
	
	public void setIsSearchRequest(boolean isSearchParam) {
		isSearch = isSearchParam; 
	}
	
	
	public void setSearchParams(List<NameValuePair> searchParamsParam) {
		this.searchParams = searchParamsParam; 
	}
	
	

    @Override
    protected Void doInBackground(String... url) {     
    	// The dialog needs a Context and an Activity to post to; without either, the search runs
    	// with no dialog.
    	if((isSilentSearch == false) && (mContext != null) && (mActivity != null)) {
	    	// Run on ui in the activity calling the class
	    	mActivity.runOnUiThread(new Runnable() {
			    public void run() {
			    	m_ProgressDialog = ProgressDialog.show(mContext, "Searching", "Please wait...", true);
				}
			});		      
    	}

		// Only the first URL is used.
		fileUrl = url[0];
		
		// Created objects
		CQHttpManager manager = new CQHttpManager();
		CQFileParser fileParser = new CQFileParser();
		
		try {
			String jsonResults = null; 
			// isSearch selects getDataParams with searchParams; otherwise a plain getData is used.
			if(isSearch == false) {
				// Get data
				jsonResults = manager.getData(fileUrl);	
			} else {
				// Get data using search parameters
				jsonResults = manager.getDataParams(fileUrl, searchParams);				
			}
			
			// Post the raw JSON data to the listener
			mSearchService.postRawReturnData(jsonResults);
			
			// Let's just let the UI layer parse this if we don't want it here.
			if(doNotParseResults == false) {			
		
				Log.d(TAG, String.format("Got JSON Data: %s", jsonResults));
				listOfSync = fileParser.parse(jsonResults);				
		
				// Parse the content
				if(listOfSync.size() != 0) {
					// Loop through the object and check if we already have the session file locally
					CQCloudData cloudDataBean;
					
					for(int w=0; w < listOfSync.size(); w++) {
						cloudDataBean = listOfSync.get(w);
						
						if(isSessionFileAvailable(cloudDataBean)) {
							// Already available locally; skip it
						} else {
							sortedListOfSync.add(listOfSync.get(w));
						} //endif2							
					} //for
					
					
					// Debug
					Log.d(TAG, "We have " + sortedListOfSync.size() + " sorted results");
					
				} else {
					// Error - either nothing was returned, no internet connection, etc.
					hasError = true;
				}			
			} //endif
			
		} catch (Exception e) {
			// Any failure in the fetch, the raw-data callback or the parse becomes hasError, and
			// onPostExecute then delivers nothing.
			hasError = true;
			e.printStackTrace();
			Log.e(TAG, "Exception: " + e.toString());
		}
        
        return null;
    }
    
    
	
	private boolean isSessionFileAvailable(CQCloudData cloudDataBean) {		
		return false;
	}

	
	

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);	
		
		// Dismiss the progress dialog
		if(isSilentSearch == false && m_ProgressDialog != null) {
			m_ProgressDialog.dismiss();
		}
		
		// Bare - just return the resultset.
		if(hasError == true) {
			Log.d(TAG, "There was an error. What error?");
			Log.d(TAG, "No results returned or error?");
		} else {
			// With doNotParseResults set, this list stays empty and nothing is delivered.
			if(sortedListOfSync.size() > 0) {
				// Tell the activity to handle the data
				mSearchService.handleDataUpdate(sortedListOfSync);
			}
		}			    
	}	
	
}
