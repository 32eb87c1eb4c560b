// Stand-in for Google Cloud Messaging (not served by any registry). register gives a
// registration id that stays the same for one device and sender; getMessageType reads the
// message type that the delivering intent carries, a plain message when it names none.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	/**
	 * A new instance each call; the library shares one.
	 */
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		// Built locally from device, package and senders; the library fetches it over the network.
		String device = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID) + "/" + context.getPackageName();
		String seed = device + "/" + String.join(",", senderIds);
		return "APA91" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString()
				.replace("-", "");
	}

	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
