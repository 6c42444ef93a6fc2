/*
 * Receives GCM broadcasts and forwards each one, under a wake lock, to DeliveriesIntentService in
 * this app's package.
 */
package com.zalrirex.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * 
 * Hands incoming GCM messages over to DeliveriesIntentService
 *
 */
public class DeliveriesBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		ComponentName comp = new ComponentName(context.getPackageName(), DeliveriesIntentService.class.getName());
		// startWakefulService holds a wake lock until the service calls completeWakefulIntent with
		// this same intent.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
