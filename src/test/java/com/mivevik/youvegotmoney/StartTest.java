/*
 * Checks a first launch with no saved domains, the bottom tabs, the settings screen's links and
 * key field, and what happens with no network. Each test launches MainActivity through AppTest and
 * checks the shown fragment, its texts, the intents it starts or what Servers recorded.
 */
package com.mivevik.youvegotmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.servers.Servers;

public class StartTest extends AppTest {

	@Test
	public void freshStartShowsSettingsAndReportsTheDevice() {
		start();
		assertTrue(shown() instanceof SettingsTabFragment);
		System.out.println("TEXTS " + texts());
		assertTrue(texts().contains("0 connected domain(s):"));
		// The settings text must mention the demo key biz1234.
		assertTrue(texts().toString().contains("use key biz1234"));
		// RoboMenu lets the options menu be built and an item chosen without a real toolbar.
		// Choosing action_settings must return true and send this device's state, with its regid,
		// to Servers.
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
		Screen.waitFor(() -> !Servers.deviceStates().isEmpty());
		assertEquals(MainActivity.regid, Servers.deviceStates().get(0).get("regid"));
		// No backup was found, so the next start tries the restore again.
		assertFalse(prefs().contains("firstRun"));
	}

	@Test
	public void tabsOpenNoLeadsFaqAndSettings() {
		start();
		click(R.id.tabbutton1);
		assertTrue(shown() instanceof NoLeadsFragment);
		// NoLeadsFragment calls selectLeadsTab when it is created, which is what turns the tab's
		// tag to LEADS_ON.
		assertEquals(MainActivity.LEADS_ON, activity.findViewById(R.id.tabbutton1).getTag());

		click(R.id.tabbutton2);
		assertTrue(shown() instanceof FaqTabFragment);
		WebView faq = (WebView) shown().getView().findViewById(R.id.webview);
		// The FAQ is a bundled asset page, and Robolectric records its URL instead of loading it.
		assertEquals("file:///android_asset/faq.html", shadowOf(faq).getLastLoadedUrl());

		click(R.id.tabbutton3);
		assertTrue(shown() instanceof SettingsTabFragment);
	}

	@Test
	public void settingsLinksOpenTheBrowser() {
		start();
		shown().getView().findViewById(R.id.textView1).performClick();
		Intent subscribe = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, subscribe.getAction());
		// textView1 opens the subscribe page and textView6 the home page, each as an ACTION_VIEW
		// intent.
		assertEquals("https://www.leadapp.example/subscribe", subscribe.getDataString());
		shown().getView().findViewById(R.id.textView6).performClick();
		assertEquals("https://www.leadapp.example",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void touchingTheKeyFieldHidesTheDecorations() {
		start();
		shown().getView().findViewById(R.id.editText1)
				.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1, 1, 0));
		assertEquals(android.view.View.GONE, activity.findViewById(R.id.wrapper_tabs).getVisibility());
		assertEquals(android.view.View.GONE, activity.findViewById(R.id.textView1).getVisibility());
	}

	@Test
	public void withoutNetworkTheAlertClosesTheApp() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the app sees itself as offline from the first start.
		shadowOf(cm).setActiveNetworkInfo(null);
		// This controller is built outside start, so it is not in started, and the test destroys
		// it itself at the end.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		activity = controller.setup().get();
		Screen.waitFor(() -> alert() != null);
		assertEquals("Internet connection is mandatory.", alert());
		Fragment alert = activity.getSupportFragmentManager().findFragmentByTag("alert");
		((android.app.AlertDialog) ((Alert) alert).getDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.waitFor(() -> activity.isFinishing());
		controller.pause().stop().destroy();
	}
}
