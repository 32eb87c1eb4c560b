/*
 * Fills a LinearLayout with one inflated row per stored Domain as soon as it is constructed; each
 * row shows the domain name and a delete text whose tag holds the row position. Tapping delete
 * looks the Domain up again by that position and hands it to the hosting MainActivity's
 * unRegisterDevice. The context passed in must be a MainActivity, or the cast in the constructor
 * fails.
 */
package com.mivevik.youvegotmoney.data;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevik.youvegotmoney.MainActivity;
import com.mivevik.youvegotmoney.R;

public class DomainsAdapter {

	private MainActivity activity;
	private LayoutInflater inflater;
	private Domains mDomains;
	private LinearLayout mList;

	public DomainsAdapter(Activity context, Domains domains, LinearLayout list) {
		this.activity = (MainActivity) context;
		mDomains = domains;
		mList = list;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}
	
	public void init() {
		// Rows are appended without clearing mList first, so calling init again adds a second set
		// of rows.
		int count = mDomains.getDomains().size();
		for (int i = 0; i < count; i++) {
			View v = getView(i);
			mList.addView(v);
		}
	}
	
	public Domain getItem(int position) {
		return mDomains.getDomain(position);
	}

	public View getView(int position) {
		View v = inflater.inflate(R.layout.domain_list_1, null);
		TextView domainTxt = (TextView) v.findViewById(R.id.textView1);
		TextView deleteTxt = (TextView) v.findViewById(R.id.textView2);
		
		deleteTxt.setTag(position);
		deleteTxt.setOnClickListener(new deleteAction());

		Domain d = getItem(position);

		domainTxt.setText(d.name);

		return v;
	}
	
	public class deleteAction implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			int position = (Integer) view.getTag();
			Domain domain = getItem(position);
			activity.unRegisterDevice(domain);
		}
	}
}
