package com.cq.android.service.gps;

import com.cq.android.http.CQCloudData;

import java.util.ArrayList;

/**
 * Receives the results of a search run by CQSearchResultsRetriever.
 */
public interface CQSearchableService {
	/** Receives the raw JSON payload */
	public void postRawReturnData(String returnedJSONData);
	/** Handles when the search is finished and a result is returned. */
	public void handleDataUpdate(ArrayList<CQCloudData> sortedListOfSync);
}
