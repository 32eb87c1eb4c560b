/*
 * Lets tests wait on the app and read its screen. Robolectric's main looper runs nothing unless
 * idled, so waitFor idles it, checks a condition and sleeps 20 ms between tries, and fails after
 * 20 seconds. settle uses waitFor to wait for a fragment with a view in R.id.container while pd is
 * hidden. texts walks a view tree depth first and lists the text a user would read, and dialogs
 * lists each open alert as its title and message.
 */
package com.mivevik.youvegotmoney;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until the app reaches a state, and reads what the screen shows.
 */
public class Screen {

	/** Idles the main looper while the app's requests are answered, until done holds. */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling runs the tasks that background work has posted to the main thread, so the
			// condition sees their effects.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			// The condition is tested before the deadline, so a state reached on the last pass
			// still counts.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not get there in time");
			}
			try {
				// The pause gives background threads time to answer before the next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the activity shows a screen and nothing is loading. */
	public static void settle(final MainActivity activity) {
		waitFor(() -> {
			Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
			// getView stays null until onCreateView has run, so this needs a fragment that is laid
			// out, not just one that was added.
			return shown != null && shown.getView() != null && !activity.pd.isShowing();
		});
	}

	/** The texts (and empty fields' hints) of the visible views below root, in order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// isShown is false when this view or any ancestor is not visible, so a hidden subtree is
		// skipped as a whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().toString();
			// An empty EditText is listed as its hint in brackets, so a hint Key gives [Key].
			if (shown.isEmpty() && text instanceof EditText && text.getHint() != null) {
				shown = "[" + text.getHint() + "]";
			}
			// Text that is empty or only whitespace is left out.
			if (!shown.trim().isEmpty()) {
				out.add(shown);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Every dialog still showing, each as its title and message. */
	public static List<String> dialogs() {
		List<String> out = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only dialogs still open count, because the shown list can also hold dialogs that
			// were closed later.
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
				// A null title or message is printed as the word null.
				out.add(shadow.getTitle() + ": " + shadow.getMessage());
			}
		}
		return out;
	}
}
