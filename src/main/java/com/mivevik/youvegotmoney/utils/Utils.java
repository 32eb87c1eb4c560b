/*
 * Holds one helper, which opens a URL by sending an ACTION_VIEW intent for the parsed address.
 */
package com.mivevik.youvegotmoney.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Utils {

	/**
	 * Opens the page in the browser.
	 */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
