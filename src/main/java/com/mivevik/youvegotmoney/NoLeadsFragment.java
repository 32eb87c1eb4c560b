package com.mivevik.youvegotmoney;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Leads tab shown while no domain is connected.
 */
public class NoLeadsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MainActivity activity = (MainActivity) getActivity();

		activity.tabsReset();
		ImageView leadsTab = (ImageView) activity.findViewById(R.id.tabbutton1);
		if (!TextUtils.isEmpty(activity.FLAG)) {
			leadsTab.setImageResource(R.drawable.leads_on_flag);
			leadsTab.setTag(MainActivity.LEADS_ON_FLAG);
		} else {
			leadsTab.setImageResource(R.drawable.leads_on);
			leadsTab.setTag(MainActivity.LEADS_ON);
		}
		leadsTab.setSelected(true);

		TextView text = new TextView(activity);
		text.setPadding(32, 32, 32, 32);
		text.setText(R.string.no_domains);
		return text;
	}
}
