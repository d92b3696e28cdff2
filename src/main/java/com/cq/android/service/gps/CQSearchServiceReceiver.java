package com.cq.android.service.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Starts CQGeoSearchService after boot, but only when the AUTO_START flag is set.
 */
public class CQSearchServiceReceiver extends BroadcastReceiver {
    private static final String TAG = "SearchServiceReceiver";
    private static final String ACTION = Intent.ACTION_BOOT_COMPLETED;

    @Override
    public void onReceive(Context context, Intent intent) {
        /**
         * When device is rebooted, new intent will be fired.
         * At that time, launch SearchService if Auto Start is true
         **/
        if (intent.getAction().equals(ACTION)) {
            // This is a separate preferences file named AUTO_START, not the default preferences
            // the service writes to; a missing key reads as false.
            SharedPreferences preference = context.getSharedPreferences("AUTO_START", Context.MODE_PRIVATE);
            boolean autoStart = preference.getBoolean("AUTO_START", false);
            
            /**
             * Check if Auto Start is enable. 
             * If not enable, just finish and do nothing
             * If enable, service will start
             **/
            if (!autoStart) {
                return;
            }

            Log.i(TAG, "SearchService Started");
            
            // Pass the context and start the service
            context.startService(new Intent(context, CQGeoSearchService.class));
        }

    }
}
