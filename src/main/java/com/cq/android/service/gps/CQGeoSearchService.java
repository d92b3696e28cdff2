/*
 * Runs a started, bound Android service that repeatedly asks for the device location and, for each
 * fix, saves the coordinates to the default shared preferences and starts a silent proximity
 * search. onCreate builds the countdown thread and the CQSearchHandler, and onStartCommand starts
 * the thread. The thread posts to a main-thread Handler, which registers the location listeners at
 * once and then every INITIAL_SEARCH_INTERVAL seconds. Location fixes come back through
 * handleGPSUpdate, whose search task reports to handleDataUpdate; that method stores the newest
 * result and calls the bound listeners. Clients read the result and register listeners through the
 * binder from onBind, so the result and the listener list are guarded by locks.
 */
package com.cq.android.service.gps;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cq.android.http.CQCloudData;
import com.cq.android.service.api.CQWebServiceApi;
import com.cq.android.service.api.CQWebServiceListener;
import com.cq.android.service.api.CQWebServiceResult;
import com.cq.android.util.CQConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CQGeoSearchService extends Service implements CQSearchableService {
	private static final String TAG = CQGeoSearchService.class.getName();
	private SharedPreferences.Editor preferencesEditor; 

	
	protected final int INITIAL_SEARCH_INTERVAL = 300;
	/**
	 * Seconds left until the next location request. It is volatile because the search thread
	 * decrements it while the main thread resets it in onCreate and startSearchService.
	 */
	private volatile int countDownCounterSeconds;
	
	/**
	 * Only onDestroy clears this flag. Clearing it ends the countdown loop and stops queued
	 * handler messages from registering the listeners again.
	 */
	private volatile boolean isSearchEnabled = false;
	
	private CQSearchHandler searchHandler = null;
	private SearchThread mSearchThread;
	
	private final Object latestSearchResultLock = new Object();
	/**
	 * Starts as an empty result, so getLatestSearchResult returns a non-null result even before
	 * the first search finishes.
	 */
	private CQWebServiceResult latestSearchResult = new CQWebServiceResult();
	/**
	 * Binder threads and the main thread both use this list, so each add, remove and notify loop
	 * synchronizes on the list itself.
	 */
	private List<CQWebServiceListener> listeners = new ArrayList<CQWebServiceListener>();

	
	
	    private CQWebServiceApi.Stub apiEndpoint = new CQWebServiceApi.Stub() {
	    	
	        @Override
	        public CQWebServiceResult getLatestSearchResult() throws RemoteException {
	        	// Binder calls run on binder pool threads, so the read is locked against the swap
	        	// in handleDataUpdate. The caller gets whichever result object was current at that
	        	// moment.
	        	synchronized (latestSearchResultLock) {
	                return latestSearchResult;
	            }	            
	        }
	        
	        
	        @Override
	        public void addListener(CQWebServiceListener listener) throws RemoteException {	        	
	        	Log.d(TAG, "Adding listener...");
	            synchronized (listeners) {
	                listeners.add(listener);
	            }
	        }
	
	        @Override
	        public void removeListener(CQWebServiceListener listener) throws RemoteException {
	            synchronized (listeners) {
	                listeners.remove(listener);
	            }
	        }
	        	        
	    };		
	    
	    
		@Override
		public IBinder onBind(Intent intent) {
			return apiEndpoint;
		}
		
		

		@Override
		public void onCreate() {
			Log.d(TAG, "GeoSearchService: onCreate");
						
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Kept for updateGPSGeoSearchSettings, which skips the write while this is still null.
			preferencesEditor = preferences.edit();
			
			countDownCounterSeconds = INITIAL_SEARCH_INTERVAL;   // 300 seconds.
			
			if(mSearchThread == null) {
				// The thread is built here on the main thread, so the no-argument Handler field
				// inside SearchThread is bound to the main looper, and the location listeners are
				// registered from that looper.
				mSearchThread = new SearchThread();
			}

			if(searchHandler == null) {
				searchHandler = new CQSearchHandler(this, getApplicationContext());
			}
			
			
		}
		

		@Override
		public void onDestroy() {		
			Log.d(TAG, "GeoSearchService: onDestroy");	
			
			if(searchHandler != null) {
				// Unregisters both location listeners first, so no further fixes start searches
				// once the service is going away.
				searchHandler.removeGPSLocationUpdates();
			}
			
			try {
				// On Android, Thread.stop throws UnsupportedOperationException, hence the empty
				// catch. Clearing isSearchEnabled below is what ends the countdown loop.
				mSearchThread.stop();
			} catch (Exception e) {
			}
			
			isSearchEnabled = false;
		}
		
		
		private void startSearchService() {
			Log.d(TAG, "GeoSearchService: onStart");			
			
			isSearchEnabled = true;
			countDownCounterSeconds = INITIAL_SEARCH_INTERVAL;   // 300 seconds.
			
			// Start the thread
			try {
				// A Thread can only be started once. A second start command makes start throw
				// IllegalThreadStateException, which is only logged here; the first loop keeps
				// running with its counter reset to 300.
				mSearchThread.start();
			} catch (Exception ex) {
				Log.e(TAG, "onStart: " + ex);
			}
		}
		
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			super.onStartCommand(intent, flags, startId);
			
			startSearchService();
			
			 // START_STICKY asks the system to recreate the service after it is killed, which runs
			 // onCreate and this method again with a fresh thread.
			 return START_STICKY;
		}
		
		

		// Update the Geolocation settings
		public void updateGPSGeoSearchSettings(String lat, String lon) {
			if(preferencesEditor != null) {					
				Log.d(TAG, "Setting Geo Coordinates Settings: " + lat + "," + lon);
				preferencesEditor.putString("lat_geoservice",  lat);
				preferencesEditor.putString("lon_geoservice", lon);
				// commit writes synchronously on the calling thread, which is the main thread when
				// the call comes from a location callback.
				preferencesEditor.commit();
			}
		}		
		
		
		public void handleGPSUpdate(String lat, String lon) {
			Log.d(TAG, "handleGPSUpdate: Lat=" + lat + ". Lon=" + lon);
			
			// Save the update
			updateGPSGeoSearchSettings(lat, lon);
			
			// Use static lat/lon & radius?
			boolean doUseAutomaticRadius = false;
			
			
			Map<String, String> params = new HashMap<String, String>(2);
			if(doUseAutomaticRadius == true) {				
				params.put("radius", "0.189");    
				params.put("geo_lat", "41.562506");
				params.put("geo_lon", "-72.650937");
				
			} else {				
				// Use the device's GPS position
				params.put("radius", "0.094");
				params.put("geo_lat", lat);
				params.put("geo_lon", lon);				
			}
			
			// Start searching
			CQSearchResultsRetriever downloadFileAsync = new CQSearchResultsRetriever(this, getApplicationContext());
			downloadFileAsync.setIsSearchRequest(true);
			downloadFileAsync.setSilentSearch(true);
			
        	// The task is built without an Activity, so no progress dialog is shown. Its parsed
        	// results come back through handleDataUpdate in onPostExecute.
        	downloadFileAsync.execute(CQConfiguration.getProximityDataServiceURL(getApplicationContext(), params));	
		}



		/**
		 * The raw JSON is ignored here; only the parsed list passed to handleDataUpdate is used.
		 */
		@Override
		public void postRawReturnData(String returnedJSONData) {
			// Nothing to see here.			
		}



		/**
		 * A null or empty list is ignored. Listeners are called only after latestSearchResult has
		 * been replaced with a non-empty result.
		 */
		@Override
		public void handleDataUpdate(ArrayList<CQCloudData> sortedListOfSync) {
			// Post it
			if((sortedListOfSync != null) && (sortedListOfSync.size() > 0)) {				 
				 // Debug output
				Log.d(TAG, String.format("handleDataUpdate: Data Size=%d", sortedListOfSync.size()));

				// Update our results
				CQWebServiceResult newSearchResult = new CQWebServiceResult(sortedListOfSync); 

	            synchronized (latestSearchResultLock) {
	                latestSearchResult = newSearchResult;
	            }				
				
				Log.d(TAG, String.format("handleDataUpdate: Listeners Size=%d", listeners.size()));
				
				 //Notify each listener that new results are available
	            synchronized (listeners) {
	                // A listener whose process has died is dropped; one that throws another
	                // RemoteException is logged and kept. The remaining listeners are still notified.
	                for (Iterator<CQWebServiceListener> it = listeners.iterator(); it.hasNext();) {
	                    CQWebServiceListener listener = it.next();
	                    try {
	                    	// Let the listeners know we have results to parse.
	                    	Log.d(TAG, "Calling the CQWebServiceListener..");
	                        // handleItemsUpdated only signals; listeners fetch the data through
	                        // getLatestSearchResult.
	                        listener.handleItemsUpdated();
	                    } catch (DeadObjectException e) {
	                        it.remove();
	                    } catch (RemoteException e) {
	                        Log.w(TAG, "Failed to notify listener " + listener, e);
	                    }
	                } //for
	            }			
			} //if	
		}

		
		/**
		 * Counts down one second per loop pass. With INITIAL_SEARCH_INTERVAL at 300, the first
		 * location request is posted at start and later ones after roughly 300, 600 and 900
		 * seconds, until isSearchEnabled turns false.
		 */
		private class SearchThread extends Thread {		
			@Override
			public void run() {					  
				Log.d(TAG, "BEGIN GeoSearch Thread" + this);			 
			
				// Request the initial location
				new Thread(new Runnable() {		
				  // Although it is sent from a short-lived thread, the message is still handled on
				  // the main looper that the handler belongs to.
				  public void run() {				      
					  // Just do the initial post  
				      handler.sendEmptyMessage(1);				      
				  }
				}).start();
				
				
				// Check the status of the timer
				while ((countDownCounterSeconds > 0) && (isSearchEnabled == true)) {				
					// Stops once search is disabled.
					countDownCounterSeconds--;				
					try {
						// An interrupt only cuts this second short; the loop carries on.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					
					// Check if we have to fire off the event.
					if(countDownCounterSeconds == 0) {
						// The counter is reset before the next loop test, which keeps
						// countDownCounterSeconds > 0 true. Without the reset the loop would exit
						// after the first interval.
						Log.d(TAG, "Performing search");										
						
						// Reset timer to the search interval
						countDownCounterSeconds = INITIAL_SEARCH_INTERVAL;
						
						// Begin search
		    			new Thread(new Runnable() {		
		    			  public void run() {				      
		    				  // Post the next location request
		    			      handler.sendEmptyMessage(1);				      
		    			  }
		    			}).start();						
					} //endif					
				}
			}
			
			// Handle an incoming message
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Request location only, unless onDestroy has already removed the updates
					if (isSearchEnabled) {
						// Registering again each interval replaces the earlier registration of the
						// same listeners and brings back the network listener that a GPS fix
						// removed.
						searchHandler.requestGPSLocationUpdates();
					}
				}
			};			
			
		}
		
	

}
