/*
 * Starts CQGeoFenceService when it receives its own heartbeat action, boot completion or a
 * user-unlock broadcast, and ignores any other action. The three heartbeat helper methods only
 * write debug log lines.
 */
package com.cq.android.service.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cq.android.ecom.activity.CQApplication;

public class CQGeoFenceBootReceiver extends BroadcastReceiver {

	public static final String LOCATION_UPDATE_INTENT_ACTION = "com.cq.android.service.gps.PERIODIC_LOCATION_HEART_BEAT";

	private static final String TAG = "CQGeoFenceBootReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without an action returns here, before the equals calls below would throw
		// NullPointerException.
		if(intent.getAction() == null) {
			return;
		}

		// Requires the application class to be CQApplication; otherwise this cast throws
		// ClassCastException before the service is started.
		CQApplication myApplication = (CQApplication) context.getApplicationContext();

		if(intent.getAction().equals(LOCATION_UPDATE_INTENT_ACTION) || //The application was asked to restart the timer.
				intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)    || //Device was just turned on. 
				intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {      //User unlocked the screen.				

			Intent geoFenceServiceIntent = new Intent(context, CQGeoFenceService.class);
				context.startService(geoFenceServiceIntent);
				Log.d(TAG, "Starting Service");
				

		}
	}
	
	private void doPeriodicTask(Context c, CQApplication application){
		
		Log.d(TAG, "doPeriodicTask.....");
	
	}
	
	public void restartPeriodicTaskHeartBeat(Context c, CQApplication application) {
		
		Log.d(TAG, "restartPeriodicTaskHeartBeat.....");
		
	}
	
	public void stopPeriodicTaskHeartBeat(Context c){
		Log.d(TAG, "stopPeriodicTaskHeartBeat.....");
	}
}
