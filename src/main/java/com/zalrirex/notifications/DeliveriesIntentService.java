/*
 * Turns GCM data messages into a status-bar notification that opens DeliveryActivity when tapped.
 * The broadcast receiver starts this service while holding a wake lock. onHandleIntent checks the
 * message type and builds the notification text from the "message" extra. Its finally block then
 * releases the receiver's lock on every path. After posting, sendNotification acquires a separate
 * full wake lock with a timeout, which turns the screen on briefly.
 */
package com.zalrirex.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalrirex.R;
import com.zalrirex.activities.delivery.DeliveryActivity;

public class DeliveriesIntentService extends IntentService {

	/**
	 * A fixed ID, so each new message replaces the previous notification instead of adding
	 * another.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	public static final String TAG = "DeliveriesIntentService";

	/**
	 * 
	 * Manages notification sending
	 *
	 */
	public DeliveriesIntentService() {
		super("DeliveriesIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		try {
			// Only regular data messages that carry extras produce a notification; other GCM
			// message types are just released. A null extras bundle throws NullPointerException,
			// which the catch below logs.
			if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				sendNotification(extras.getString("message"));
				Log.i(TAG, "Received: " + extras.toString());
			}
			
		} catch (NullPointerException e) {
			Log.e(TAG, "Notification not sent", e);
		} finally {
			// This must run on every path, or the wake lock taken by DeliveriesBroadcastReceiver
			// would stay held.
			DeliveriesBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	private void sendNotification(String msg) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent clickIntent = new Intent(this, DeliveryActivity.class);
		clickIntent.putExtra("actionClear", true);
		// The tapped notification opens DeliveryActivity with actionClear set to true.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, clickIntent, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Loading Spot")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setVibrate(new long[] { 0, 100, 200, 300 })
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"TAG");
		// The timeout is in milliseconds, so the lock releases itself after 15 seconds without an
		// explicit release call.
		wl.acquire(15000);
		
	}
}
