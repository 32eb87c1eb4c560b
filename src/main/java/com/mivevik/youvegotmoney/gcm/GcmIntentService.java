/*
 * Handles incoming cloud messages by reading the saved domain list from MainActivity's
 * preferences. It matches the message's domain against that list with http and https prefixes
 * removed, and posts a sound-and-vibration notification for each match. A matched domain's name is
 * written to the FLAG preference, and a local ACTION_NOTIFY broadcast tells the interface a
 * notification arrived. If no saved domain matches, the device token is posted synchronously to
 * the sender's delete-tokens endpoint. Each return path in onHandleIntent releases the wakeful
 * receiver's wake lock through completeWakefulIntent.
 */
package com.mivevik.youvegotmoney.gcm;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mivevik.youvegotmoney.MainActivity;
import com.mivevik.youvegotmoney.R;
import com.mivevik.youvegotmoney.data.Domain;
import com.mivevik.youvegotmoney.data.Domains;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

public class GcmIntentService extends IntentService {

	/**
	 * Action of the local broadcast sent after each posted notification; receivers must register
	 * for this exact string.
	 */
	private static final String ACTION_NOTIFY = "com.mivevik.fiftyninesec.action.notify";

	private NotificationManager mNotificationManager;
	private SharedPreferences prefs;
	private Domains mDomains = new Domains();

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// get domains list from preferences
		prefs = getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
		String jsonList = prefs.getString(MainActivity.DOMAINS, null);

		// With no stored JSON list there is nothing to match, so the wake lock is released and the
		// message dropped.
		if (jsonList == null || TextUtils.isEmpty(jsonList)) {
			GcmBroadcastReceiver.completeWakefulIntent(intent);
			return;
		}

		if (jsonList != null && !TextUtils.isEmpty(jsonList)) {
			mDomains.fromJSON(jsonList);
		}

		// Size counts the key list that fromJSON rebuilds from the parsed entries, so an empty
		// array ends handling here.
		if (mDomains.size() == 0) {
			GcmBroadcastReceiver.completeWakefulIntent(intent);
			return;
		}

		Bundle extras = intent.getExtras();
		boolean isInList = false;
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if ((extras != null) && (!extras.isEmpty())) { // has effect of
			// unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Messages without a domain extra cannot be matched, so they are dropped after
				// releasing the wake lock.
				String outDomain = extras.getString("domain");

				if (outDomain == null) {
					GcmBroadcastReceiver.completeWakefulIntent(intent);
					return;
				}
				
				// strip the scheme from the domain
				outDomain = outDomain.replace("http://", "")
						.replace("https://", "");

				if (outDomain == null) {
					GcmBroadcastReceiver.completeWakefulIntent(intent);
					return;
				}
				for (Domain domain : mDomains.getDomains()) {
					String inDomain = domain.name.replace("http://", "")
							.replace("https://", "");

					if (outDomain != null && inDomain.equals(outDomain)) {
						// Passes the saved domain's name, which is what gets saved as FLAG.
						sendNotification(extras.getString("message"), domain.name, extras.getString("sound"));
						isInList = true;
					}
				}

				// The unmatched domain is passed with its scheme intact, since it becomes the base
				// of the delete-tokens URL.
				if (!isInList) {
					unRegisterDevice(extras.getString("domain"), intent);
				}

			}
		}

		// Reached by any intent that gets past the domain-list checks, matched or not, so each one
		// is counted as an event.
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		Map<String, String> eventMap = MapBuilder.createEvent(
				"Notification", // Event category (required)
				"notification", // Event action (required)
				"Notification", // Event label
				null) // Event value
				.build();
		easyTracker.send(eventMap);

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	@SuppressLint("InlinedApi")
	private void sendNotification(String msg, String domain, String sound) {
		String title = "59sec";
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

		int soundResID;
		
		// Only the two named .aif sounds select alternate raw resources; null, empty or any other
		// name falls back to cash_register.
		if(sound != null && !sound.isEmpty()) {
			if(sound.equals("cashregister3.aif")) {
				soundResID = R.raw.cash_register3;
			} else 
				if(sound.equals("cashregister2.aif")) {
					soundResID = R.raw.cash_register2;
				} else {
					soundResID = R.raw.cash_register;
				}
		}else {
			soundResID = R.raw.cash_register;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_notification).setTicker(title)
				.setContentTitle(title).setContentText(msg)
				.setContentIntent(contentIntent)
				.setLights(Color.BLUE, 100, 3000)
				.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + soundResID))
				.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 })
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setAutoCancel(true);

		Notification notification = builder.build();
		// The id is the current time truncated to int, so successive notifications normally get
		// distinct ids and stack rather than replace each other.
		mNotificationManager.notify((int) System.currentTimeMillis(), notification);

		// save current domain with notification to "blink" the icon
		SharedPreferences.Editor edit = prefs.edit();
		// Each call overwrites FLAG, so only the last matched domain stays stored; commit writes
		// synchronously on this worker thread.
		edit.putString("FLAG", domain);
		edit.commit();

		// communicate to the interface that a new notification has arrived
		Intent notify = new Intent(ACTION_NOTIFY);
		LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
		if (broadcaster != null) {
			broadcaster.sendBroadcast(notify);
		}
	}

	public void unRegisterDevice(String domain, final Intent intent) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("device_token", MainActivity.regid);
		params.put("type", "android");

		String link = domain + "/wp-admin/admin-ajax.php?action=59sec_delete_tokens";

		// Domains containing either of these two hosts are never sent a delete request.
		if (domain.contains("leads-service.example") || domain.contains("customer-site.example"))
			return;

		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, String content) {
				GcmBroadcastReceiver.completeWakefulIntent(intent);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				error.printStackTrace();
				GcmBroadcastReceiver.completeWakefulIntent(intent);
			}
		};

		// Synchronous mode makes post run the request and its callbacks on this worker thread
		// before returning, so onHandleIntent continues only afterwards.
		handler.setUseSynchronousMode(true);
		client.post(link, params, handler);
	}
}
