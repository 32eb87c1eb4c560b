/*
 * Checks the leads screens. These are the per-domain leads tab, a domain's lead list with form
 * headings, fields, running clocks and Grab buttons, grabbing a lead, and the CRM WebView.
 * PostedWebView is installed as a shadow, so the CRM screen's autologin POST is kept in static
 * fields. The test then replays that POST over HTTP to read the page's links. demoLeads puts three
 * leads on DEMO, one of them already grabbed, and most tests load them through saved and start.
 */
package com.mivevik.youvegotmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.servers.Servers;

@Config(shadows = LeadsTest.PostedWebView.class)
public class LeadsTest extends AppTest {

	/** Records what the WebView posts, which Robolectric's WebView does not load. */
	@Implements(WebView.class)
	public static class PostedWebView extends ShadowWebView {
		/**
		 * These are static so a test can read them without the shadow instance. They keep the last
		 * post until another one overwrites them.
		 */
		static String url;
		static byte[] data;

		@Implementation
		protected void postUrl(String postUrl, byte[] postData) {
			url = postUrl;
			data = postData;
		}
	}

	private void demoLeads() {
		// The number is the lead's age in seconds. 125 seconds is 2 minutes 5 seconds, which is
		// the 02:05 clock checked later.
		Servers.site(DEMO).key("biz1234")
				.lead("Contact us", "101", 125, "Name", "Ana Pop", "Phone", "+40 700 000 101")
				.lead("Contact us", "102", 30, "Name", "Dan Ionescu")
				.lead("Newsletter", "201", 60, "Email", "reader@mail.example");
		// Lead 102 is already taken on the server, so its Grab button must be disabled.
		Servers.site(DEMO).grab("102");
	}

	/**
	 * Collects the Buttons that sit directly in each row of listView1, in screen order. Index 0 is
	 * lead 101, index 1 is lead 102 and index 2 is lead 201.
	 */
	private List<Button> buttons() {
		List<Button> found = new ArrayList<Button>();
		LinearLayout list = (LinearLayout) shown().getView().findViewById(R.id.listView1);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof LinearLayout) {
				LinearLayout row = (LinearLayout) list.getChildAt(i);
				for (int j = 0; j < row.getChildCount(); j++) {
					if (row.getChildAt(j) instanceof Button) {
						found.add((Button) row.getChildAt(j));
					}
				}
			}
		}
		return found;
	}

	@Test
	public void leadsTabListsEachDomainWithItsUnansweredCount() {
		demoLeads();
		Servers.site(SHOP).key("itax77").lead("Quote", "7", 10, "Name", "Ion");
		saved(DEMO, "biz1234", SHOP, "itax77");
		start();
		assertTrue(shown() instanceof LeadsTabFragment);
		// The counts arrive after the names. DEMO shows 2, for leads 101 and 201, because 102 is
		// grabbed, and SHOP shows 1.
		Screen.waitFor(() -> texts().contains("2") && texts().contains("1"));
		assertEquals(List.of(DEMO, "2", SHOP, "1"), texts());

		TextView shop = (TextView) ((LinearLayout) shown().getView().findViewById(R.id.listView1))
				.getChildAt(1).findViewById(R.id.textView1);
		// A touch that starts a scroll opens nothing; a tap opens the domain's leads.
		shop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(activity.pd.isShowing());
		shop.performClick();
		settle();
		assertTrue(shown() instanceof LeadsFragment);
		// withoutClock removes the mm:ss clock, whose value depends on timing.
		assertEquals(List.of(SHOP, "Quote", "Name", "Ion", "Grab", "Go to CRM"), withoutClock(texts()));
	}

	@Test
	public void anEmptyLeadsTabListsTheDomainsSavedWhileItWasAway() {
		Servers.site(WP).key("wp-key");
		Servers.site(SHOP).key("wp-two");
		saved(WP, "wp-key", SHOP, "wp-two");
		start();
		click(R.id.tabbutton3);
		// Deletes both domains, always through the first row.
		for (int i = 0; i < 2; i++) {
			((LinearLayout) shown().getView().findViewById(R.id.listView1)).getChildAt(0)
					.findViewById(R.id.textView2).performClick();
			settle();
		}
		// Backs out until the leads tab shows, now with no domains and so no text.
		for (int i = 0; i < 3; i++) {
			activity.onBackPressed();
			settle();
		}
		assertTrue(shown() instanceof LeadsTabFragment);
		assertTrue(texts().isEmpty());

		// Another window of the app saves a domain while this one is away.
		started.get(0).pause().stop();
		// The first activity is paused and stopped, preferences change, and then it comes back.
		// This shows the leads tab reads the saved domains again on return instead of keeping its
		// empty list.
		saved(WP, "wp-key");
		started.get(0).restart().resume();
		assertEquals(WP, texts().get(0));
	}

	/** The texts without the running clock. */
	private static List<String> withoutClock(List<String> texts) {
		List<String> out = new ArrayList<String>();
		for (String text : texts) {
			// Only exactly two digits, a colon and two digits match, such as 02:05. A clock of
			// 100:00 or more would stay in the list.
			if (!text.matches("\\d\\d:\\d\\d")) {
				out.add(text);
			}
		}
		return out;
	}

	@Test
	public void leadsListShowsFormsCardsClockAndGrabButtons() {
		demoLeads();
		saved(DEMO, "biz1234");
		start();
		assertTrue(shown() instanceof LeadsFragment);
		assertEquals(List.of(DEMO, "Contact us", "Name", "Ana Pop", "Phone", "+40 700 000 101", "Grab",
				"Name", "Dan Ionescu", "Grab", "Newsletter", "Email", "reader@mail.example", "Grab",
				"Go to CRM"), withoutClock(texts()));
		// Index 2 is the first lead's clock. 125 seconds gives 02:05, and values up to 02:09 allow
		// for time spent in the test.
		assertTrue(texts().get(2).matches("02:0[5-9]"));
		List<Button> grabs = buttons();
		assertTrue(grabs.get(0).isEnabled());
		assertFalse(grabs.get(1).isEnabled());
	}

	@Test
	public void aNumericTimePassedStartsTheClocks() throws Exception {
		Servers.site(DEMO).key("biz1234");
		saved(DEMO, "biz1234");
		start();
		// TIME PASSED carries the lead's arrival time in epoch seconds, here 125 seconds ago. The
		// clock base must then be elapsedRealtime minus that age.
		JsonNode lead = new ObjectMapper().readTree("{\"Name\":\"Ana Pop\",\"TIME PASSED\":"
				+ (System.currentTimeMillis() / 1000 - 125) + "}");
		Chronometer clock = (Chronometer) ((LeadsFragment) shown()).addLead(lead, "9")
				.findViewById(R.id.chronometer1);
		// With a delta of 5, (now minus base) divided by 1000 must be between 120 and 130.
		assertEquals(125, (SystemClock.elapsedRealtime() - clock.getBase()) / 1000, 5);

		// The grabbed-lead screen must show the same age, between 02:05 and 02:09.
		activity.openGrabbedLead(activity.mDomains.getDomain(0), lead, "9");
		settle();
		assertTrue(texts().get(0).matches("02:0[5-9]"));
	}

	@Test
	public void emptyListAndRefusedKeyShowTheEmptyView() {
		Servers.site(DEMO).key("biz1234");
		saved(DEMO, "biz1234");
		start();
		assertEquals(List.of(DEMO, "There are no leads yet.", "Go to CRM"), texts());

		// A second start with a wrong key for the same site looks the same, but an alert shows the
		// server's refusal.
		saved(DEMO, "biz0000");
		start();
		assertEquals(List.of(DEMO, "There are no leads yet.", "Go to CRM"), texts());
		assertEquals(Servers.INVALID_KEY, alert());
	}

	@Test
	public void grabOpensTheLeadAndARefusalReturnsToTheList() {
		demoLeads();
		saved(DEMO, "biz1234");
		start();
		// Lead 201 is taken on the server after the list has loaded, so its still-enabled button
		// gets a refusal.
		Servers.site(DEMO).grab("201");
		buttons().get(2).performClick();
		settle();
		assertTrue(shown() instanceof LeadsFragment);
		assertEquals(Servers.ALREADY_GRABBED, alert());
		assertFalse(buttons().get(2).isEnabled());

		buttons().get(0).performClick();
		settle();
		assertTrue(shown() instanceof LeadFragment);
		assertEquals("The lead is yours.", alert());
		Alert shownAlert = (Alert) activity.getSupportFragmentManager().findFragmentByTag("alert");
		assertEquals("Lead grabbed", shadowOf((android.app.AlertDialog) shownAlert.getDialog()).getTitle());
		List<String> lead = texts();
		assertTrue(lead.get(0).matches("02:0[5-9]"));
		assertEquals(List.of("Name", "Ana Pop", "Phone", "+40 700 000 101", "Go to CRM"),
				lead.subList(1, lead.size()));
		// The grabbed lead's id is saved under active_lid.
		assertEquals("101", prefs().getString("active_lid", null));

		// A later alert has its own title.
		click(R.id.tabbutton3);
		connect("biz0000");
		assertTrue(Screen.dialogs().contains("Error: " + Servers.INVALID_KEY));
	}

	@Test
	public void crmLogsInAndFollowsTheDialerAndHomeLinks() throws Exception {
		demoLeads();
		saved(DEMO, "biz1234");
		start();
		buttons().get(0).performClick();
		settle();
		// Opens the CRM screen, whose WebView posts the site key and the lead id to the site's
		// autologin address.
		shown().getView().findViewById(R.id.button1).performClick();
		Screen.waitFor(() -> shown() instanceof CrmFragment && shown().getView() != null);
		assertEquals(DEMO + "/backend/api/autologin", PostedWebView.url);
		String posted = new String(PostedWebView.data, StandardCharsets.UTF_8);
		// The body is form-encoded: the site's key biz1234 and the grabbed lead's id 101.
		assertEquals("key=biz1234&id=101", posted);

		// The page the site answers to that post, and its links as the user follows them.
		HttpURLConnection page = (HttpURLConnection) new URL(PostedWebView.url).openConnection();
		page.setDoOutput(true);
		try (OutputStream out = page.getOutputStream()) {
			out.write(PostedWebView.data);
		}
		String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		List<String> links = new ArrayList<String>();
		Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		while (href.find()) {
			links.add(href.group(1));
		}
		assertTrue(links.contains("tel:+40700000101"));

		WebView web = (WebView) ((FrameLayout) shown().getView()).getChildAt(0);
		// The page never loads, so onPageFinished is called by hand, and it must hide pd.
		shadowOf(web).getWebViewClient().onPageFinished(web, PostedWebView.url);
		assertFalse(activity.pd.isShowing());
		// A tel: link must be handled (returning true) by starting ACTION_DIAL with the same URI.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+40700000101"));
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+40700000101", dial.getDataString());

		// The page's first link must return to the lead list, with its view visible.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(0)));
		settle();
		assertTrue(shown() instanceof LeadsFragment);
		assertEquals(View.VISIBLE, shown().getView().getVisibility());
	}
}
