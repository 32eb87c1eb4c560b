/*
 * Checks how MainActivity connects, refuses, saves, deletes and restores domains against Servers.
 * Each test sets up sites and keys on Servers and types keys through connect. It then checks the
 * settings texts, the alert message, the saved domains JSON in preferences, and the tokens and
 * backups that Servers records under MainActivity.regid.
 */
package com.mivevik.youvegotmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.servers.Servers;

public class DomainsTest extends AppTest {

	private String savedDomains() {
		// Gives an empty string when nothing is saved, so the contains checks simply fail.
		return prefs().getString(MainActivity.DOMAINS, "");
	}

	@Test
	public void backendKeysConnectSaveAndBackUpTheirSites() {
		Servers.site(DEMO).key("biz1234");
		Servers.site(SHOP).key("itax77");
		start();
		// The leading space and the trailing CRLF check that the key is trimmed: the saved key
		// must be exactly biz1234.
		connect(" biz1234\r\n");
		assertTrue(texts().contains("59sec app is connected to " + DEMO + "!"));
		assertTrue(texts().contains("1 connected domain(s):"));
		assertTrue(savedDomains().contains("\"key\":\"biz1234\",\"name\":\"" + DEMO + "\""));
		// regid is this device's token, and a connect must register it with the site it joined.
		assertTrue(Servers.site(DEMO).tokens.contains(MainActivity.regid));

		connect("itax77");
		assertTrue(texts().contains("59sec app is connected to " + SHOP + "!"));
		assertTrue(texts().contains("2 connected domain(s):"));
		assertTrue(texts().contains(SHOP));
		// The backup is written in the background, so the test polls for it, and String.valueOf
		// keeps a null result from throwing while it waits.
		Screen.waitFor(() -> String.valueOf(Servers.backup(MainActivity.regid)).contains(SHOP));
		assertTrue(Servers.backup(MainActivity.regid).contains(DEMO));
	}

	@Test
	public void refusedKeysShowTheServersText() {
		Servers.site(DEMO).key("biz1234");
		start();
		connect("biz9999");
		assertEquals(Servers.INVALID_KEY, alert());

		connect("biz1234");
		// Connecting the same key a second time is refused by the app with its own message, and
		// the count stays at one.
		connect("biz1234");
		assertEquals("Domain already added!", alert());
		assertTrue(texts().contains("1 connected domain(s):"));

		// Other keys go to the licence server, whose check refuses.
		connect("wp-key");
		assertEquals(Servers.LICENCE_REFUSED, alert());
		assertTrue(texts().contains("1 connected domain(s):"));
	}

	@Test
	public void aBackendPageThatIsNotJsonEndsTheSpinnerWithAnAlert() {
		start();
		// Set after start, so the startup requests are not affected. Both keys then get the HTML
		// page back and must end with the same alert.
		Servers.maintenance = "<html><body>Down for maintenance</body></html>";
		connect("biz1234");
		assertEquals("Server communication failure!", alert());
		connect("itax77");
		assertEquals("Server communication failure!", alert());
	}

	@Test
	public void deletingDomainsDropsTheirTokensAndUpdatesTheSavedList() {
		Servers.site(DEMO).key("biz1234").tokens.add("placeholder");
		Servers.site(WP).key("wp-key");
		saved(DEMO, "biz1234", WP, "wp-key");
		// FLAG names a domain, and deleting that domain must clear it to an empty string.
		prefs().edit().putString("FLAG", DEMO).commit();
		start();
		// regid is only known after start, so the tokens are added now, as if registration had
		// already happened.
		Servers.site(DEMO).tokens.add(MainActivity.regid);
		Servers.site(WP).tokens.add(MainActivity.regid);
		click(R.id.tabbutton3);
		assertTrue(texts().contains("2 connected domain(s):"));

		LinearLayout rows = (LinearLayout) shown().getView().findViewById(R.id.listView1);
		// textView2 in a row deletes that row's domain. Child 0 is DEMO here, and after that
		// deletion it is WP.
		rows.getChildAt(0).findViewById(R.id.textView2).performClick();
		settle();
		assertTrue(texts().contains("1 connected domain(s):"));
		assertFalse(texts().contains(DEMO));
		assertFalse(savedDomains().contains(DEMO));
		assertFalse(Servers.site(DEMO).tokens.contains(MainActivity.regid));
		assertEquals("", prefs().getString("FLAG", null));
		// Once FLAG is cleared, the leads tab's tag must be LEADS_OFF.
		assertEquals(MainActivity.LEADS_OFF, activity.findViewById(R.id.tabbutton1).getTag());
		Screen.waitFor(() -> !String.valueOf(Servers.backup(MainActivity.regid)).contains(DEMO));

		rows = (LinearLayout) shown().getView().findViewById(R.id.listView1);
		rows.getChildAt(0).findViewById(R.id.textView2).performClick();
		settle();
		assertTrue(texts().contains("0 connected domain(s):"));
		// When every domain is deleted, the saved value is an empty JSON array rather than
		// missing.
		assertEquals("[]", savedDomains());
		assertTrue(Servers.site(WP).tokens.isEmpty());
	}

	@Test
	public void firstRunRestoresTheBackupAndRegistersAgain() throws Exception {
		start();
		// The first start gets the device token, and a backup stored under it is what the second
		// activity must find.
		String token = MainActivity.regid;
		Servers.site(DEMO).key("biz1234");
		Servers.site(WP).key("wp-key");
		Servers.backup(token, "[{\"key\":\"biz1234\",\"name\":\"" + DEMO + "\",\"notifications\":0},"
				+ "{\"key\":\"wp-key\",\"name\":\"" + WP + "\",\"notifications\":0}]");

		// The restored list is taken in on the main thread, which owns it and the screens.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		started.add(controller);
		activity = controller.create().get();
		Thread.sleep(1000);
		// The count is still zero after a second because nothing has idled the main looper, so the
		// restored list has not been taken in yet.
		assertEquals(0, activity.mDomains.size());
		// The remaining lifecycle steps are run by hand, in the order setup would use.
		controller.start().postCreate(null).resume().visible();
		Screen.waitFor(() -> Servers.site(DEMO).tokens.contains(token)
				&& Servers.site(WP).tokens.contains(token));
		Screen.waitFor(() -> texts().contains("2 connected domain(s):"));
		// Exactly one child shows that restoring did not stack a second screen in the container.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.container)).getChildCount());
		// A backup that is found marks the first run as done, unlike the start with no backup in
		// StartTest.
		assertFalse(prefs().getBoolean("firstRun", true));
		assertTrue(savedDomains().contains(WP));
	}
}
