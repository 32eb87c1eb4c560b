/*
 * Renders one row per stored Domain in a LinearLayout and fetches each domain's unanswered count
 * over HTTP to show beside its name. Tapping a name opens the lead list through MainActivity. Keys
 * containing "biz" post the key and device token to a backend API path. Other keys post only the
 * token to a WordPress admin-ajax action.
 */
package com.mivevik.youvegotmoney.data;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivevik.youvegotmoney.MainActivity;
import com.mivevik.youvegotmoney.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

public class LeadsAdapter {

	private MainActivity activity;
	private LayoutInflater inflater;
	private Domains mDomains;
	private LinearLayout mList;

	public LeadsAdapter(MainActivity context, Domains domains, LinearLayout list) {
		this.activity = context;
		mDomains = domains;
		mList = list;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}
	
	public void init() {
		// Clearing first lets init be called again to rebuild the rows without duplicates.
		mList.removeAllViews();
		List<Domain> domainsList = mDomains.getDomains();
		int count = domainsList.size();
		for (int i = 0; i < count; i++) {
			View v = getView(i);
			mList.addView(v);
		}
	}

	public Domain getItem(int position) {
		return mDomains.getDomain(position);
	}

	public View getView(int position) {
		View v = inflater.inflate(R.layout.domain_list_2, null);
		TextView domainTxt = (TextView) v.findViewById(R.id.textView1);
		Domain d = getItem(position);
		
		setUnanswered(d, v);

		domainTxt.setText(d.name);

		OnItemClickedListener domainClick = new OnItemClickedListener();
		domainClick.setData(position);
		domainTxt.setOnClickListener(domainClick);
		return v;
	}
	
	private class OnItemClickedListener implements View.OnClickListener {
		private int position;
		
		public void setData(int pos) {
			this.position = pos;
		}
		@Override
		public void onClick(View view) {
			Domain domain = mDomains.getDomain(position);
			// The activity's progress dialog is shown before the lead list is opened.
			activity.pd.show();
			activity.openLeadsList(domain);
			// The dot is hidden only when the tapped domain's name equals activity.FLAG exactly.
			if(activity.FLAG.equals(domain.name)) activity.hideDot();
		}
	}
	
	private void setUnanswered(final Domain d, View v) {
		
		final TextView unansweredTxt = (TextView) v.findViewById(R.id.textView2);
		final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
				
		final AsyncHttpClient client = new AsyncHttpClient();
		final RequestParams params = new RequestParams();
		params.put("device_token", MainActivity.regid);
		
		String link;
		// For a key such as "x-biz-1" the request goes to name + "/backend/api/unanswered" with
		// the key attached; any other key uses the admin-ajax URL.
		if(d.key.contains("biz")) {
			params.put("key", d.key);
			link = d.name + "/backend/api/unanswered";
		} else {
			link = d.name + "/wp-admin/admin-ajax.php?action=59sec_unaswered";
		}
		
		client.post(link, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, String content) {
				// Only a 200 response hides the spinner; the body is shown as the count, or the
				// text is cleared when the body is empty.
				if (statusCode == 200) {
					progressBar.setVisibility(View.GONE);
					if(!TextUtils.isEmpty(content))
						unansweredTxt.setText(content);
					else
						unansweredTxt.setText("");
				}
			}
			
			// Failures are ignored, so the spinner stays visible and no count appears.
			@Override
			public void onFailure(Throwable error, String content) {
			}
		});
	}
}
