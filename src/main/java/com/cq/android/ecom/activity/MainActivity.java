/*
 * Shows the stores that the geo search service reports near the phone, and opens a store's offer
 * screen on a tap. onCreate sets up an empty list, logs the app opening, starts the geofence and
 * search services and binds to the search service. Once bound, mSearchListener is registered. Each
 * handleItemsUpdated call arrives on a binder thread and is moved to the main thread, where
 * loadLatestSearchResult copies the newest result into mStores and the adapter. The list stays
 * empty until the first update after binding, and onDestroy removes the listener before unbinding.
 */
package com.cq.android.ecom.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cq.android.http.CQCloudData;
import com.cq.android.service.analytics.CQAnalyticsService;
import com.cq.android.service.api.CQWebServiceApi;
import com.cq.android.service.api.CQWebServiceListener;
import com.cq.android.service.gps.CQGeoFenceService;
import com.cq.android.service.gps.CQGeoSearchService;

import java.util.ArrayList;

/**
 * The app's start: lists the stores the background search finds near the phone; a tap opens
 * the store's offers.
 */
public class MainActivity extends Activity {

	private final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Kept in the same order as the adapter's rows, so a tapped position indexes the matching
	 * record; the adapter itself holds only display strings.
	 */
	private final ArrayList<CQCloudData> mStores = new ArrayList<CQCloudData>();
	private ArrayAdapter<String> mStoreAdapter;
	private CQWebServiceApi mSearchApi;

	private final CQWebServiceListener.Stub mSearchListener = new CQWebServiceListener.Stub() {
		@Override
		public void handleItemsUpdated() throws RemoteException {
			// Binder callbacks run off the main thread, and the adapter and mStores must only
			// change on it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadLatestSearchResult();
				}
			});
		}
	};

	private final ServiceConnection mSearchConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mSearchApi = CQWebServiceApi.Stub.asInterface(service);
			try {
				mSearchApi.addListener(mSearchListener);
			} catch (RemoteException e) {
				Log.e(TAG, "Error(s) adding the search listener: " + e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mSearchApi = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mStoreAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView storeList = (ListView) findViewById(R.id.store_list);
		storeList.setAdapter(mStoreAdapter);
		storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MainActivity.this, OfferActivity.class);
				intent.putExtra("SelectedCoupon", mStores.get(position));
				startActivity(intent);
			}
		});

		CQAnalyticsService.registerUserOpeningTheApp(this);

		startService(new Intent(this, CQGeoFenceService.class));
		startService(new Intent(this, CQGeoSearchService.class));
		// A started service keeps running after this activity unbinds; BIND_AUTO_CREATE creates it
		// if the start has not done so yet.
		bindService(new Intent(this, CQGeoSearchService.class), mSearchConnection, Context.BIND_AUTO_CREATE);
	}

	private void loadLatestSearchResult() {
		// Null before the connection arrives or after the service goes away; an update in that
		// window is dropped.
		if (mSearchApi == null) {
			return;
		}
		try {
			ArrayList<CQCloudData> stores = mSearchApi.getLatestSearchResult().getCloudData();
			mStores.clear();
			mStores.addAll(stores);
			// Each row is name, " - ", distance string, " mi", so a store named A with distance
			// string 0.4 reads "A - 0.4 mi".
			mStoreAdapter.clear();
			for (CQCloudData store : stores) {
				mStoreAdapter.add(String.format("%s - %s mi", store.getStoreName(), store.getDistanceString()));
			}
		} catch (RemoteException e) {
			Log.e(TAG, "Error(s) reading the latest search result: " + e);
		}
	}

	@Override
	protected void onDestroy() {
		if (mSearchApi != null) {
			try {
				mSearchApi.removeListener(mSearchListener);
			} catch (RemoteException e) {
				Log.e(TAG, "Error(s) removing the search listener: " + e);
			}
		}
		unbindService(mSearchConnection);
		super.onDestroy();
	}
}
