/*
 * Drives CQFileNotificationManager through start, raise and remove, using Robolectric's shadow
 * notification manager. startTheApp posts an ongoing notification under id 0x100.
 * raiseNotification posts an alert with a custom layout under id 0x102 and vibrates the phone.
 * Both notifications open MainActivity. removeNotification clears them. The steps must run in this
 * order, because the final size check counts everything posted before it.
 */
package com.cq.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import com.cq.android.ecom.activity.MainActivity;
import com.cq.android.ecom.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's notifications. */
@RunWith(RobolectricTestRunner.class)
public class CQFileNotificationManagerTest {

	@Test
	public void startRaiseAndRemove() {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		CQFileNotificationManager manager = new CQFileNotificationManager();

		manager.startTheApp(app);
		// The ongoing notification is looked up by the id it was posted under.
		Notification ongoing = shadowOf(notifications).getNotification(0x100);
		// FLAG_ONGOING_EVENT must be set, so the user can't swipe the notification away.
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Your Search Ends Here", shadowOf(ongoing).getContentText());
		// The saved intent behind the content PendingIntent must target MainActivity.
		assertEquals(MainActivity.class.getName(),
				shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());

		manager.raiseNotification(app);
		Notification alert = shadowOf(notifications).getNotification(0x102);
		// The alert uses a RemoteViews built from cq_notification instead of the standard text.
		assertEquals(R.layout.cq_notification, alert.contentView.getLayoutId());
		assertEquals(MainActivity.class.getName(),
				shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
		// The shadow vibrator records the last vibration length, which here must be 800 ms.
		assertEquals(800, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// A PendingIntent shared with the alert would lose the ongoing one's extra to FLAG_UPDATE_CURRENT.
		assertNotSame(ongoing.contentIntent, alert.contentIntent);

		manager.removeNotification(app);
		// Removal must leave no notification at all, neither the ongoing one nor the alert.
		assertEquals(0, shadowOf(notifications).size());
	}
}
