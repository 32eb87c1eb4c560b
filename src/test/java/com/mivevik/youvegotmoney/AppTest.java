/*
 * Gives the app's Robolectric tests a common setup. Before each test it starts and resets Servers.
 * Helpers seed the shared preferences MainActivity reads, launch the activity and wait for it to
 * settle, and drive or read its views. Each controller that start builds is kept in started, and
 * stop tears it down after the test. Subclasses call saved before start to begin with domains,
 * then use click, connect, texts and alert to act and check.
 */
package com.mivevik.youvegotmoney;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubs.servers.Servers;

/**
 * Starts MainActivity as the device does, against fresh server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String DEMO = "https://leadapp-demo.example/test";
	protected static final String SHOP = "https://shop-two.example";
	protected static final String WP = "https://wp-shop.example";

	protected MainActivity activity;
	/**
	 * Only controllers made through start are listed here, so a test that builds its own
	 * controller must add it or destroy it itself.
	 */
	protected final List<ActivityController<MainActivity>> started = new ArrayList<ActivityController<MainActivity>>();

	@Before
	public void servers() throws Exception {
		Servers.start();
		Servers.reset();
	}

	/** Stops what a test started, so that no activity of it hears a later test's broadcasts. */
	@After
	public void stop() {
		for (ActivityController<MainActivity> controller : started) {
			controller.pause().stop().destroy();
		}
	}

	protected static SharedPreferences prefs() {
		// Tests read and write the app's saved state (firstRun, FLAG, domains, active_lid) through
		// this preferences file.
		return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity",
				Context.MODE_PRIVATE);
	}

	/** Domains as the app saves them after its first run: name, key pairs. */
	protected static void saved(String... domains) {
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < domains.length; i += 2) {
			json.append(i == 0 ? "" : ",").append("{\"key\":\"").append(domains[i + 1])
					.append("\",\"name\":\"").append(domains[i]).append("\",\"notifications\":0}");
		}
		// firstRun set to false marks the first run as done, and commit writes at once, so the
		// activity started next reads these values.
		prefs().edit().putBoolean("firstRun", false).putString(MainActivity.DOMAINS, json + "]")
				.commit();
	}

	protected MainActivity start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	protected MainActivity start(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
		started.add(controller);
		// setup runs create, start, postCreate, resume and visible, and settle then waits for the
		// first screen.
		activity = controller.setup().get();
		settle();
		return activity;
	}

	/** Waits until a screen is up and nothing is loading. */
	protected void settle() {
		Screen.settle(activity);
	}

	protected Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	protected List<String> texts() {
		return Screen.texts(shown().getView());
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	protected void connect(String key) {
		EditText field = (EditText) activity.findViewById(R.id.editText1);
		field.setText(key);
		// Sending IME_ACTION_SEND stands for the keyboard's send key, so the key goes through the
		// same editor-action path the user triggers.
		field.onEditorAction(EditorInfo.IME_ACTION_SEND);
		settle();
	}

	/** The newest alert's message, or null when none shows. */
	protected String alert() {
		Alert alert = (Alert) activity.getSupportFragmentManager().findFragmentByTag("alert");
		// Returns null when no fragment is tagged alert, its dialog was never created, or it has
		// been closed.
		if (alert == null || alert.getDialog() == null || !alert.getDialog().isShowing()) {
			return null;
		}
		// String.valueOf turns a null message into the text null instead of throwing.
		return String.valueOf(shadowOf((AlertDialog) alert.getDialog()).getMessage());
	}
}
