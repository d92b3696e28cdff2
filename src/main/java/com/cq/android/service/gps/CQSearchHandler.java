/*
 * Wraps the system LocationManager for CQGeoSearchService. requestGPSLocationUpdates registers one
 * listener with the network provider and one with the GPS provider, and removeGPSLocationUpdates
 * drops both. Each fix from either listener becomes latitude and longitude strings passed to the
 * service's handleGPSUpdate, which saves them and starts a search. The first GPS fix unregisters
 * the network listener, so after that only GPS fixes drive searches until the next request.
 */
package com.cq.android.service.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class CQSearchHandler {
	private static final String TAG = "SearchService";
	
	private LocationManager locationManager;
    private Context mContext;
    /**
     * Set in the constructor and called on every fix, so it must be non-null.
     */
    private CQGeoSearchService mSearchService = null; 
	
    
    /**
     * Callbacks arrive on the looper of the thread that registered the listener, which is the
     * service's main thread.
     */
    private final LocationListener gpsLocationListener = new LocationListener() {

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

   	  public void onProviderEnabled(String provider) {
   		Log.d(TAG, "GPS Provider Enabled\n");
   	  }

   	  public void onProviderDisabled(String provider) {
         Log.d(TAG, "GPS Provider Disabled\n");
         Toast.makeText(mContext, "Location (GPS) is not available. Please enable in Settings.", Toast.LENGTH_LONG).show();    	    
   	  }

   	  public void onLocationChanged(Location l) {
   		// Once GPS has a fix, removing the network listener stops network fixes from starting
   		// extra searches. Removing a listener that is not registered does nothing.
   		locationManager.removeUpdates(networkLocationListener); // Since it's been found, remove it
   	    Log.d(TAG, "New GPS location: " + String.format("%9.6f", l.getLatitude()) + ", " + String.format("%9.6f", l.getLongitude()) + "\n");
   	
		handleLocationUpdate(String.valueOf(l.getLatitude()), String.valueOf(l.getLongitude()));
   	  }
   	}; // locationListener
	 
   
   
private final LocationListener networkLocationListener = new LocationListener() {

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

	  public void onProviderEnabled(String provider) {
	   Log.d(TAG, "Network Provider Enabled\n");
	  }

	  public void onProviderDisabled(String provider) {
	   Log.d(TAG, "Network Provider Disabled\n");
	  }

	  public void onLocationChanged(Location l) {
	    Log.d(TAG, "New GPS location: " + String.format("%9.6f", l.getLatitude()) + ", " + String.format("%9.6f", l.getLongitude()) + "\n");
	
		// Keeps forwarding network fixes until a GPS fix arrives or the updates are removed.
		handleLocationUpdate(String.valueOf(l.getLatitude()), String.valueOf(l.getLongitude()));
	  }
	}; // locationListener

   
	
    
    
    /**
     * The context is used for the location system service and for toasts; the service passes its
     * application context.
     */
    public CQSearchHandler(CQGeoSearchService gpsService, Context currentContext) {
		// Get the current context
		mContext = currentContext;
		
		// Get the location manager.
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		// Reference the current service.
		mSearchService = gpsService;
    }
    
    
    public void removeGPSLocationUpdates() {
     // Remove the GPS & Network Listeners
     locationManager.removeUpdates(networkLocationListener);
     locationManager.removeUpdates(gpsLocationListener);
 
    }
	
	
    public void requestGPSLocationUpdates() {
	   // Get an update every 30 seconds / 50 meters
	   locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 50, networkLocationListener);
	   // No Looper is passed, so this must run on a thread that has one. The service calls it from
	   // its main-thread handler.
	   locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 50, gpsLocationListener); 	    
	}
    
    
	/**
	 * Runs on the thread that delivers the location callback and forwards the strings unchanged.
	 */
	public void handleLocationUpdate(String lat, String lon) {
		// Pass the update up to the parent service.
		mSearchService.handleGPSUpdate(lat, lon);
	}
	
}
