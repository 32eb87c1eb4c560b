/*
 * Shows the leads tab's placeholder for when no domain is connected. Creating the view first calls
 * selectLeadsTab on the host MainActivity, then returns a TextView with the no-domains string and
 * 32-pixel padding on each side, with no layout inflated.
 */
package com.mivevik.youvegotmoney;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Leads tab shown while no domain is connected.
 */
public class NoLeadsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be a MainActivity, or this cast throws.
		MainActivity activity = (MainActivity) getActivity();

		activity.selectLeadsTab();

		TextView text = new TextView(activity);
		text.setPadding(32, 32, 32, 32);
		text.setText(R.string.no_domains);
		return text;
	}
}
