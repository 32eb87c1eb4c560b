/*
 * Sends each broadcast it receives on to GcmIntentService in this app's package. It keeps the
 * original action and extras and only replaces the intent's component, and startWakefulService
 * holds a wake lock until the service releases it.
 */
package com.mivevik.youvegotmoney.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM message and hands it, with a wake lock, to GcmIntentService, which releases
 * it with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName service = new ComponentName(context.getPackageName(),
				GcmIntentService.class.getName());
		startWakefulService(context, intent.setComponent(service));
	}
}
