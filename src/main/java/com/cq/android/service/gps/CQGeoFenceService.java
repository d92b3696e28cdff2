/*
 * Background service that turns GPS fixes into geofence checks and shows at most one notification
 * per store per day. Starting it runs the default onStartCommand, which calls the deprecated
 * onStart to register gpsLocationListener with a minimum of 60000 ms and 50 metres between
 * updates. When some network is connected, each fix is sent as geo_lat and geo_lon to the geofence
 * URL through CQSearchResultsRetriever. The raw JSON reply is parsed in postRawReturnData, and a
 * matching zone goes to invokeAndroidNotification, where a shared-preferences flag keyed by store
 * id and day blocks repeats. onDestroy removes the location updates.
 */
package com.cq.android.service.gps;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cq.android.ecom.activity.MainActivity;
import com.cq.android.ecom.activity.R;
import com.cq.android.http.CQCloudData;
import com.cq.android.util.CQConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CQGeoFenceService extends Service {
	private String TAG = "CQGeoFenceService";	
	private int countDownCounterSeconds;
	/**
	 * In seconds; reset to this value in onCreate and on each start command.
	 */
	protected final int INITIAL_SEARCH_INTERVAL = 600;
	/**
	 * In milliseconds; passed in onStart as the minimum time between GPS updates.
	 */
	protected final int LOCATION_UPDATE_INTERVAL = 60000;
	private boolean isSearchEnabled = false;
	private PowerManager.WakeLock wakeLock;
	private LocationManager locationManager;
	private SharedPreferences appPrefs= null;

	@Override
	public IBinder onBind(final Intent arg0) {	
		return null;
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager mgr = (PowerManager)getSystemService(POWER_SERVICE);
		wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DoNotSleep");
		Log.e(TAG, "Service Created");
		
		countDownCounterSeconds = INITIAL_SEARCH_INTERVAL ;
		appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	/* @see android.app.Service#onStartCommand(android.content.Intent, int, int) */
	@Override
 	public int onStartCommand(final Intent intent, final int flags, final int startId) {
 		// The default implementation calls onStart, which is where location updates are
 		// registered; dropping this call would leave the service without GPS fixes.
 		super.onStartCommand(intent, flags, startId);
 
 		// Runs after onStart, so the search flag and countdown are reset on every start, including
 		// a sticky restart with a null intent.
 		startSearchService();
 
 		// We want this service to continue running until it is explicitly
 		// stopped, so return sticky.
 		return START_STICKY;
 	}	
	
 	private void startSearchService() {
 		Log.d(TAG, "GeoFenceService: onStart");
 		isSearchEnabled = true;
		countDownCounterSeconds = INITIAL_SEARCH_INTERVAL;
 	}	

	@Deprecated
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
		Log.e(TAG, "Service Started");

		locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		// Runs on every start with the same listener object, and needs location permission,
		// otherwise the platform throws SecurityException.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_INTERVAL, 50, gpsLocationListener);
	}

	public void removeGPSLocationUpdates() {
		locationManager.removeUpdates(networkLocationListener);
		locationManager.removeUpdates(gpsLocationListener);
	}

	public void onDestroy() {
 		Log.d(TAG, "GeoFenceService: onDestroy");
 		super.onDestroy();
 		// The wake lock is never acquired here, so only release it if held.
 		if (wakeLock.isHeld()) {
 			wakeLock.release();
 		}
 		// Stops location callbacks, so handleGPSUpdate is no longer triggered after the service is
 		// gone.
 		removeGPSLocationUpdates();
 		isSearchEnabled = false;
 	}	

	private final LocationListener networkLocationListener =  new LocationListener(){
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				Log.d(TAG, "Network location out of service\n");
				break;

			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				Log.d(TAG, "Network location temporarily unavailable\n");
				break;

			case LocationProvider.AVAILABLE:
				Log.d(TAG, "Network location available again");
				break;
			}
		}

		@Override
		public void onProviderEnabled(final String provider) {
			Log.d(TAG, "Network Provider Enabled\n");
		}

		@Override
		public void onProviderDisabled(final String provider) {
			Log.d(TAG, "Network Provider Disabled\n");                                            
		}

		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, "New GPS location: " + String.format("%9.6f", location.getLatitude()) + ", " + String.format("%9.6f", location.getLongitude())
					+ "\n");

			// Passes full-precision String.valueOf text; the six-decimal formatting above is only
			// for the log.
			handleGPSUpdate(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
		}
	};


	private LocationListener gpsLocationListener =  new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				Log.d(TAG, "GPS out of service\n");
				break;

			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				Log.d(TAG, "GPS temporarily unavailable\n");
				break;

			case LocationProvider.AVAILABLE:
				Log.d(TAG, "GPS available again\n");
				break;
			}
		}

		public void onProviderDisabled(String provider) {}

		/**
		 * @param provider the name of the location provider.
		 */
		public void onProviderEnabled(String provider) {}

		@Override
		public void onLocationChanged(Location location) {

			Log.e(TAG, "Location Changed");

			// Null fixes, and fixes that arrive while no network is connected, are dropped, not
			// queued, so a fix during an outage is lost.
			if ((location != null) && (isConnectingToInternet(getApplicationContext()))) {
				try {
					Log.e("latitude", location.getLatitude() + "");
					Log.e("longitude", location.getLongitude() + "");

					// Exceptions from setting up the request are caught and printed, so the
					// listener keeps receiving later fixes.
					handleGPSUpdate(location.getLatitude() + "", location.getLongitude() + "");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	};


	public void handleGPSUpdate(final String lat, final String lon) {
		Log.d(TAG, "handleGPSUpdate: Lat=" + lat + ". Lon=" + lon);

		Map<String, String> requestParams = new HashMap<String, String>(2);

		// Testing, to force a geofence
		boolean useStaticGeo = false;
		// The fixed-coordinate branch runs only when this local flag is true; as written, the real
		// coordinates are always sent.
		if (useStaticGeo) {
			requestParams.put("geo_lat", "41.768315");
			requestParams.put("geo_lon", "-72.678036");

		} else {

			requestParams.put("geo_lat", lat);
			requestParams.put("geo_lon", lon);
		}						

		// handleDataUpdate does nothing here; the reply is handled as raw text in
		// postRawReturnData.
		CQSearchResultsRetriever downloadFileAsync = new CQSearchResultsRetriever(new CQSearchableService() {

			@Override
			public void handleDataUpdate(ArrayList<CQCloudData> sortedListOfSync) {
				// N/A for this service 
			}

			@Override
			public void postRawReturnData(String data) {
				Log.d(TAG, "Web Service Returned: " + data);	

				try {								

					JSONObject objEnvelope = new JSONObject(data);

					// Only a status of exactly "ok" counts as a hit; getString throws
					// JSONException when a key is missing, and the catch below logs it.
					if (objEnvelope.getString("status") != null && objEnvelope.getString("status").equals("ok")) {	

						// The zone is read as text and parsed again, so geofence-zone must hold a
						// JSON object. Its id and message become the store id and message of the
						// notification.
						JSONObject objMessage = new JSONObject(objEnvelope.getString("geofence-zone"));
						
						Log.d(TAG, "ID:" + objMessage.getInt("id") + "| Message: " + objMessage.getString("message"));							
						
						CQCloudData cloudItem = new CQCloudData();
						
						cloudItem.setStoreId(objMessage.getInt("id"));
						cloudItem.setStoreMessage(objMessage.getString("message"));
						
						invokeAndroidNotification(cloudItem, lat+":"+lon);

					} else {
						Log.d(TAG, "No GeoFence Found...");

					}

				} catch (Exception ex) {
					Log.e(TAG, "Error(s) Parsing JSON: " + ex);						
				}
			}				
		}, getApplicationContext());

		downloadFileAsync.setDoNotParseResults(true);
		downloadFileAsync.setIsSearchRequest(true);
		downloadFileAsync.setSilentSearch(true);

		// Each fix creates and executes a new retriever; the reply is handled in the callback
		// above and is never returned from this method.
		downloadFileAsync.execute(CQConfiguration.getGeoFenceDataServiceURL(getApplicationContext(), requestParams));
	}	
	
	
	private void invokeAndroidNotification(CQCloudData cloudItem, String gpsLatLonString) {
			
			if (cloudItem != null) {
				try {						
					
					String currentStoreVisits = null;					
										
					// Reloads the preferences if the field is null; onCreate normally sets it.
					if (this.appPrefs == null) {
						this.appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					}
					
					Date date = new Date();
					// The date comes from the default time zone, so for store id 12 the key is
					// "geofence-message-12-" followed by today's yyyy/MM/dd. A new key starts at
					// local midnight, letting the store notify again.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
					
					// Only show one message per store, per day
					String itemKey = "geofence-message-" + cloudItem.getStoreId() + "-" + sdf.format(date);	
					
					Log.d(TAG, "Using Key: " + itemKey);
					
					// A missing key means no notification has been shown for this store today; the
					// stored value is only checked for null.
					currentStoreVisits = this.appPrefs.getString(itemKey, null);
					
					if (currentStoreVisits == null) {					
					
						// Put up the notification				
						int icon = R.drawable.icon;							
						
						String ns = Context.NOTIFICATION_SERVICE;
						NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
						Context context = getApplicationContext();											
				
						Intent notificationIntent = new Intent(context, MainActivity.class);  	
					    // Request code 0 and no flags, so these notifications get a matching
					    // PendingIntent that opens MainActivity.
					    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,	0);
						
						String contentTitle = "CQ";	
						String contentMessage = cloudItem.getStoreMessage();
						
						// Uses the legacy Notification constructor and setLatestEventInfo, and the
						// store message serves as both ticker text and body.
						Notification notification = new Notification(icon, contentMessage, System.currentTimeMillis());
					    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
					    
					    notification.ledARGB = Color.WHITE;
					    // The white LED blinks one second on and four seconds off, on devices that
					    // support notification lights.
					    notification.ledOnMS = 1000;
					    notification.ledOffMS=4000;
					    
					    notification.defaults |= Notification.DEFAULT_SOUND;
					    notification.defaults |= Notification.DEFAULT_VIBRATE;
					    
					    notification.setLatestEventInfo(context, contentTitle, contentMessage, contentIntent);
						
						// The store id is the notification id, so a later notification for the
						// same store replaces one still shown.
						notificationManager.notify(cloudItem.getStoreId(), notification);		
						
						SharedPreferences.Editor editor = this.appPrefs.edit();				

						// The flag is written only after notify returns; if building or posting
						// throws, nothing is saved and the next fix for that store tries again.
						editor.putString(itemKey, "1");				
						
					    // commit writes synchronously and returns only once the write has
					    // finished.
					    editor.commit();
					    
					} else {
					 // Do Nothing. Message already shown for this store on this day ...
						Log.d(TAG, "Message already shown to the user for key " + itemKey);
					}				  
					    
				} catch (Exception ex) {
					Log.e(TAG, "Exception displaying Notification: " + ex);
				}
			}
	}
	
	/**
	 * Returns true as soon as any network reports CONNECTED; a missing ConnectivityManager or a
	 * null network list gives false.
	 */
	public static boolean isConnectingToInternet(Context _context) {
		ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
