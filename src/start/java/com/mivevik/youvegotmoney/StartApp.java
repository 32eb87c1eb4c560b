/*
 * Works as a printout rather than a test with checks. It starts Servers with sites.json loaded,
 * runs MainActivity through setup, waits for Screen.settle, and then prints the shown fragment's
 * class, every visible text in the window and each open alert.
 */
package com.mivevik.youvegotmoney;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.servers.Servers;

/**
 * Starts the app: the server stand-ins serve the data file stubs/servers/.../sites.json, then
 * MainActivity is launched in Robolectric and the screen it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Servers.start();
		Servers.load("sites.json");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.settle(activity);
		// This is not null, because settle only returns once a fragment is in the container.
		System.out.println("==== 59sec: " + activity.getSupportFragmentManager()
				.findFragmentById(R.id.container).getClass().getSimpleName());
		for (String text : Screen.texts(activity.getWindow().getDecorView())) {
			System.out.println(text);
		}
		for (String dialog : Screen.dialogs()) {
			System.out.println("[dialog] " + dialog);
		}
	}
}
