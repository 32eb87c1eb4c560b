/*
 * Shows the leads tab as a list of domains, filled by a LeadsAdapter built over the activity's
 * domain list. onCreateView builds it once if any domains exist; onResume reloads the domains from
 * the saved JSON and builds a new adapter over the same container.
 */
package com.mivevik.youvegotmoney;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mivevik.youvegotmoney.data.LeadsAdapter;

public class LeadsTabFragment extends Fragment {
	
	private MainActivity activity;
	protected LinearLayout listView;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_leads, container, false);
        activity = (MainActivity)getActivity();
        
        activity.selectLeadsTab();
        
        // The list is found even with no domains, so that onResume rebuilds it from the saved ones.
        listView = (LinearLayout)rootView.findViewById(R.id.listView1);
        if (activity.mDomains.size() > 0){
			new LeadsAdapter(activity, activity.mDomains, listView);
        }
        return rootView;
        
    }
	
	@Override
	public void onResume(){
		super.onResume();
		
		if (listView != null){
			// Reads the JSON that LeadsFragment saves under MainActivity.DOMAINS, so changes made
			// there show here; a missing or empty value keeps the in-memory list.
			String jsonString = activity.prefs.getString(MainActivity.DOMAINS, null);
	        if (jsonString != null && !TextUtils.isEmpty(jsonString))
	        	activity.mDomains.fromJSON(jsonString);
	        
			new LeadsAdapter(activity, activity.mDomains, listView);
		}
		getView().invalidate();
	}
	
}
