/*
 * Progress dialog titled "Loading..." that spins indefinitely and cannot be cancelled by the user.
 */
package com.mivevik.youvegotmoney;

import android.app.ProgressDialog;
import android.content.Context;

public class Spinner extends ProgressDialog {

	public Spinner(Context context) {
		super(context);
		
		setTitle("Loading...");
		setCancelable(false);
		setIndeterminate(true);
	}
	
}
