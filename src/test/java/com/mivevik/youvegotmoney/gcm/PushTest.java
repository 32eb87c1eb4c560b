/*
 * Tests push delivery from end to end. push builds a GCM RECEIVE broadcast and lets
 * GcmBroadcastReceiver start GcmIntentService with a wake lock. It then runs the service's
 * onHandleIntent directly and checks that the lock was released. The tests then check the posted
 * notifications, the FLAG preference naming the domain that got the push, and how a running or
 * freshly started MainActivity opens that domain's leads and sets the leads tab's tag.
 */
package com.mivevik.youvegotmoney.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mivevik.youvegotmoney.AppTest;
import com.mivevik.youvegotmoney.LeadsFragment;
import com.mivevik.youvegotmoney.LeadsTabFragment;
import com.mivevik.youvegotmoney.MainActivity;
import com.mivevik.youvegotmoney.R;
import com.mivevik.youvegotmoney.Screen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import stubs.servers.Servers;

public class PushTest extends AppTest {

	/** Delivers a GCM message the way the device does, through the receiver to the service. */
	private void push(String domain, String sound) {
		Application app = RuntimeEnvironment.getApplication();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app.getPackageName()).putExtra("domain", domain)
				.putExtra("message", "New lead on " + domain);
		if (sound != null) {
			message.putExtra("sound", sound);
		}
		app.sendBroadcast(message);
		// Idling delivers the broadcast. Robolectric only records the service start that the
		// receiver asks for, without running it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent work = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
		// onHandleIntent runs here on the test thread, so the service's work is done when it
		// returns.
		Robolectric.buildIntentService(GcmIntentService.class, work).create().get()
				.onHandleIntent(work);
		// The service must call completeWakefulIntent, which releases the lock startWakefulService
		// took.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private int leadsTab() {
		// An unset tag comes back as null, and unboxing it throws a NullPointerException.
		return (Integer) activity.findViewById(R.id.tabbutton1).getTag();
	}

	@Test
	public void messageForASavedDomainNotifiesFlagsAndOpensItsLeads() {
		Servers.site(DEMO).key("biz1234");
		Servers.site(SHOP).key("itax77");
		saved(DEMO, "biz1234", SHOP, "itax77");
		start();
		assertTrue(shown() instanceof LeadsTabFragment);

		// The pushed domain matches the saved one without its scheme.
		push("http://shop-two.example", "cashregister2.aif");
		Notification posted = notifications().get(0);
		assertEquals("59sec", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("New lead on http://shop-two.example", posted.extras.getString(Notification.EXTRA_TEXT));
		// The sound cashregister2.aif picks the raw resource cash_register2, and the sound URI
		// ends with that resource's id.
		assertTrue(posted.sound.toString().endsWith("/" + R.raw.cash_register2));

		// The visible activity opens the flagged domain's leads, which clears the flag.
		settle();
		assertTrue(shown() instanceof LeadsFragment);
		assertEquals(SHOP, texts().get(0));
		assertEquals("", prefs().getString("FLAG", null));
		assertEquals(MainActivity.LEADS_ON, leadsTab());
	}

	@Test
	public void unknownSoundFallsBackAndTheFlagShowsOnTheTab() {
		saved(DEMO, "biz1234", SHOP, "itax77");
		push("http://leadapp-demo.example/test", null);
		// With no sound extra, the default cash_register sound is used.
		assertTrue(notifications().get(0).sound.toString().endsWith("/" + R.raw.cash_register));
		// FLAG stores the saved name, DEMO with https, even though the push sent the http form.
		assertEquals(DEMO, prefs().getString("FLAG", null));

		start();
		// Starting with FLAG already set shows LEADS_ON_FLAG on the leads tab.
		assertEquals(MainActivity.LEADS_ON_FLAG, leadsTab());
	}

	@Test
	public void launchExtrasOpenTheFlaggedDomain() {
		Servers.site(DEMO).key("biz1234");
		Servers.site(SHOP).key("itax77");
		saved(DEMO, "biz1234", SHOP, "itax77");
		prefs().edit().putString("FLAG", SHOP).commit();
		start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("domain", SHOP));
		// The domain extra opens that domain's leads at once, and the tab then reads LEADS_ON
		// instead of LEADS_ON_FLAG.
		assertTrue(shown() instanceof LeadsFragment);
		assertEquals(SHOP, texts().get(0));
		assertEquals(MainActivity.LEADS_ON, leadsTab());
	}

	@Test
	public void messageForAnUnknownDomainDropsTheToken() {
		saved(DEMO, "biz1234");
		start();
		Servers.site(WP).tokens.add(MainActivity.regid);
		push(WP, null);
		// WP is not saved, so the service must have the site drop this device's token, and nothing
		// is posted or flagged.
		Screen.waitFor(() -> Servers.site(WP).tokens.isEmpty());
		assertTrue(notifications().isEmpty());
		assertEquals("", prefs().getString("FLAG", ""));
	}

	@Test
	public void withNoSavedDomainNothingIsPosted() {
		// With no saved domain, the push posts nothing and never writes FLAG.
		push(DEMO, null);
		assertTrue(notifications().isEmpty());
		assertNull(prefs().getString("FLAG", null));
	}
}
