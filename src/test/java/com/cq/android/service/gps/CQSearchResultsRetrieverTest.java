/*
 * Runs CQSearchResultsRetriever against the local data service with a CQSearchableService that
 * only records what it is handed. The raw JSON goes to postRawReturnData, and the parsed list goes
 * to handleDataUpdate. A search request POSTs its parameters. The three-argument constructor shows
 * a progress dialog that is dismissed afterwards. setDoNotParseResults skips the parsed delivery.
 * An error or an empty answer delivers only "[]".
 */
package com.cq.android.service.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;

import com.cq.android.TestHost;
import com.cq.android.http.CQCloudData;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** CQSearchResultsRetriever, parsed or raw-only, with or without a progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class CQSearchResultsRetrieverTest {

	/**
	 * A proximity query for which the data service answers with a non-empty JSON array.
	 */
	private static final String NEAR_HARTFORD =
			"http://localhost:8480/gps?serialnumber=retriever-phone&geo_lat=41.7660&geo_lon=-72.6745&radius=0.094";

	/** What the retriever hands its service. */
	private static class Results implements CQSearchableService {
		String raw;
		ArrayList<CQCloudData> parsed;

		@Override
		public void postRawReturnData(String returnedJSONData) {
			raw = returnedJSONData;
		}

		@Override
		public void handleDataUpdate(ArrayList<CQCloudData> sortedListOfSync) {
			parsed = sortedListOfSync;
		}
	}

	@Test
	public void postsTheSearchParamsBehindADialogAndDeliversRawAndParsed() throws Exception {
		TestHost.startDataService();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Results results = new Results();
		// This constructor form shows a ProgressDialog. The two-argument form used below shows
		// none.
		CQSearchResultsRetriever retriever = new CQSearchResultsRetriever(results, activity, activity);
		retriever.setIsSearchRequest(true);
		// As a search request, these parameters go in the POST body, and the logged request lists
		// zip=06510 next to the query's serialnumber.
		retriever.setSearchParams(Collections.<NameValuePair>singletonList(new BasicNameValuePair("zip", "06510")));
		retriever.execute("http://localhost:8480/zip_search?serialnumber=retriever-phone");
		TestHost.finishAsyncTasks();
		// The raw text is checked as the server wrote it, including the space after the colon.
		assertTrue(results.raw.contains("\"store_name\": \"Elm City Bakery\""));
		assertEquals(1, results.parsed.size());
		assertEquals("Elm City Bakery", results.parsed.get(0).getStoreName());
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertFalse(dialog.isShowing());
		// The dialog was shown and then dismissed once the results had been delivered.
		assertTrue(shadowOf(dialog).hasBeenDismissed());
		TestHost.waitForRequest("POST /zip_search serialnumber=retriever-phone zip=06510 -> 200 1 stores");
	}

	@Test
	public void rawOnlyDeliversNoParsedList() throws Exception {
		TestHost.startDataService();
		Results results = new Results();
		CQSearchResultsRetriever retriever = new CQSearchResultsRetriever(results, Robolectric.buildActivity(Activity.class).setup().get());
		// With parsing off, only the raw text is delivered, and handleDataUpdate is never called.
		retriever.setDoNotParseResults(true);
		retriever.execute(NEAR_HARTFORD);
		TestHost.finishAsyncTasks();
		assertTrue(results.raw.startsWith("[{"));
		assertNull(results.parsed);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void anErrorOrNoStoresDeliversNothing() throws Exception {
		TestHost.startDataService();
		Results results = new Results();
		new CQSearchResultsRetriever(results, Robolectric.buildActivity(Activity.class).setup().get())
				.execute("http://localhost:8480/nowhere");
		// Both retrievers share one Results. Whichever finished last left raw as "[]", and neither
		// delivered a parsed list.
		new CQSearchResultsRetriever(results, Robolectric.buildActivity(Activity.class).setup().get())
				.execute("http://localhost:8480/zip_search?serialnumber=retriever-phone&zip=00000");
		TestHost.finishAsyncTasks();
		assertEquals("[]", results.raw);
		assertNull(results.parsed);
	}
}
