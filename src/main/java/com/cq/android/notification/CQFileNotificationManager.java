package com.cq.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import com.cq.android.ecom.activity.MainActivity;
import com.cq.android.ecom.activity.R;
import com.cq.android.http.CQCloudData;

import java.util.ArrayList;

/**
 * This class has all the methods required for the notifications that happen 
 */
public class CQFileNotificationManager {

	//notification_id for different scenarios
	private int onGoingNotificationId = 0x100;
	/**
	 * Distinct ids let each notification be replaced or cancelled on its own; removeNotification
	 * cancels all three.
	 */
	private int notificationCouponsId = 0x101;
	private int notificationBTId = 0x102;
	private int finalNotificationId;
	
	
	//used for the notifications settings
	private int notificationIcon = R.drawable.icon;
	/**
	 * Captured once when the manager is created, so every notification from this instance shows
	 * that time.
	 */
	private long time = System.currentTimeMillis();
	private CharSequence fileTicker = "ConnectQuest";
	private String LOG = "FileNotificationManager";
	
	//used to save the data of the file when its found
	private ArrayList<CQCloudData> listOfFileBean = new ArrayList<CQCloudData>();

	
	/**
	 * kick in the app with an active download button notification
	 * @param context : used for notification manager
	 */
	public void startTheApp(Context context){
		//initialize notification manager
    	NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	Notification notification = new Notification(notificationIcon, fileTicker, time);
    	CharSequence contentTitle = "ConnectQuest";
    	CharSequence contentText = "Your Search Ends Here";
    	
    	// An ongoing notification cannot be swiped away; only removeNotification clears it.
    	notification.flags = Notification.FLAG_ONGOING_EVENT;
    	
    	Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        notificationIntent.putExtra("is_active_download_btn", true);
        // PendingIntent identity ignores intent flags and extras, so this one takes its own request
        // code: raiseNotification's FLAG_UPDATE_CURRENT would otherwise clear its extra.
        PendingIntent contentIntent = PendingIntent.getActivity(context, onGoingNotificationId,
                        notificationIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, contentText,
                        contentIntent);

        manager.notify(onGoingNotificationId, notification);
	}
	
	
	/**
	 * raise notification for the user for more coupons
	 * @param context : used for notification manager
	 */
	public void raiseNotification(Context context){
		
    	Notification notification = new Notification(notificationIcon, fileTicker, time);
    	// The custom layout replaces the standard title and text view.
    	RemoteViews contentView = new RemoteViews(context.getPackageName(),R.layout.cq_notification);
    	notification.contentView = contentView;
    	
    	notification.defaults |= Notification.DEFAULT_VIBRATE;
    	notification.defaults |= Notification.DEFAULT_SOUND;
    	notification.defaults |= Notification.DEFAULT_LIGHTS;
    	

        Intent notificationIntent = new Intent(context, MainActivity.class);
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 
	    
	    // Failure to set lights or vibrate is only logged; the notification is still posted.
	    try {
	        // flag set for LED blinking
	        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
	        notification.ledARGB = Color.WHITE;
	        notification.ledOnMS=1000;
	        // One second on, four seconds off, a five-second blink cycle.
	        notification.ledOffMS=4000;

	        // make the phone vibrate
	        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	        // Vibrates immediately, separately from the DEFAULT_VIBRATE the notification plays.
	        v.vibrate(800); // Vibrate for 800 milliseconds
	    } catch (Exception ex) {
	    	Log.e(LOG, "Exception while playing phone ringtone: " + ex);
	    }
	    
	    // FLAG_UPDATE_CURRENT replaces the extras of any matching existing PendingIntent.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    notification.contentIntent = contentIntent;
	    
	    // Always the same id, so repeated alerts replace the previous one rather than stacking.
	    finalNotificationId = notificationBTId;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(finalNotificationId, notification);
		
	}

	/**
	 * Remove all notifications
	 * @param context : used for notification manager
	 */
	public void removeNotification(Context context){
		// Cancelling an id that is not showing does nothing.
		try {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(onGoingNotificationId);
			manager.cancel(notificationCouponsId);
			manager.cancel(notificationBTId);
		} catch (Exception ex) {
			Log.e(LOG, "Exception while trying to remove notificaion: " + ex);
		}
	}
	
	
}
