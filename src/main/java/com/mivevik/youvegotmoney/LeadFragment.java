/*
 * Shows one lead as rows of label and value, with a button below that opens the CRM screen. The
 * lead JSON and domain come from setLead and setDomain; when no lead was set, they are read back
 * from the activity's "active_domain" and "active_lead" prefs. Every top-level field becomes a
 * row, except "TIME PASSED", which becomes elapsed time on the clock view, and "grab_it_button",
 * which is dropped.
 */
package com.mivevik.youvegotmoney;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivevik.youvegotmoney.data.Domain;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class LeadFragment extends Fragment {
	private Domain domain;
	private JsonNode mLead;
	private MainActivity activity;
	private LayoutInflater inf;
    
	public void setDomain(Domain d){
		this.domain=d;
	}
	public void setLead(JsonNode lead){
		this.mLead=lead;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    	View rootView = inflater.inflate(R.layout.fragment_lead, container, false);
    	activity=(MainActivity)getActivity();
    	inf=inflater;

    	if(mLead==null){
    		
    		/*
    		 * Recover domain and lead
    		 */
    		String dName=activity.prefs.getString("active_domain", "");
			domain=activity.mDomains.getDomain(dName);
			
    		String active_lead=activity.prefs.getString("active_lead", "");
    		ObjectMapper mapper = new ObjectMapper();
    		try {
    			// A parse failure prints the stack trace and leaves mLead null, so the empty
    			// layout below is returned.
    			mLead=mapper.readTree(active_lead);
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
    		if(mLead==null) return rootView; //Return blank view
		}
        
		/*
		 * Set Lead data
		 */
		
		TextView clock=(TextView) rootView.findViewById(R.id.chronometer1);
    	String column,value;
    	View vi;
    	LinearLayout form_body=(LinearLayout) rootView.findViewById(R.id.body);
    	
    	/*
    	 * Build and fill form rows
    	 */
    	
    	Iterator<Map.Entry<String, JsonNode>> keys= mLead.fields();
    	while(keys.hasNext()){
    		Map.Entry<String, JsonNode> data= keys.next();
    		column=data.getKey();
    		// textValue gives null for any field that is not a string, such as a number, so that
    		// row's value text is null.
    		value=data.getValue().textValue();
    		
    		vi=inf.inflate(R.layout.form_column, null);
            TextView titleKey=(TextView) vi.findViewById(R.id.textView1);
            TextView titleValue  = (TextView) vi.findViewById(R.id.textView2);


    		if(column.equals("TIME PASSED") || column.equals("grab_it_button")) //Special case
    		{
    			if(column.equals("TIME PASSED"))
    			{
    				// The value is read as Unix seconds, and asText also accepts a number node; a
    				// time 90 seconds ago gives 90000 ms, shown as "01:30". Text that is not a
    				// number makes parseLong throw, and nothing here catches it.
    				long leadTime= System.currentTimeMillis() - Long.parseLong(data.getValue().asText())*1000;
    				clock.setText(formatTime(leadTime));
    			}
    			else if(column.equals("grab_it_button"))
    			{
    			}
    		}
    		else
    		{
    			titleKey.setText(column);
		    	titleValue.setText(value);
				form_body.addView(vi);
    		}
    	}
    	
		/*
		 * Handle button
		 */
    	vi=inf.inflate(R.layout.form_gotocrm, null);
    	Button button=(Button) vi.findViewById(R.id.button1);
    	button.setOnClickListener(new crmClick());
	 	form_body.addView(vi);
						
			
		// The progress dialog is hidden only after the rows are built; the blank-view return above
		// leaves it as it is.
		activity.pd.hide();
        return rootView;
    }    
    
    /**
     * Milliseconds are cut to whole seconds, then split into hours, minutes and seconds; 3725000
     * ms gives 3725 s, which is 1 h, 2 min and 5 s, so "01:02:05", while anything under an hour
     * drops the hours and prints only "MM:SS".
     */
    public String formatTime(long timePassed){
	    long time=timePassed/1000;
	    long hours=time/3600;
	    time%=3600;
	    long minutes = time/60;
        time%=60;
    	String timespend="";
    	if(hours>0){
        	timespend=String.format("%02d", hours) + ":" +
        	String.format("%02d", minutes) + ":" +
        	String.format("%02d", time) ;
    	}
    	else{
        	timespend=String.format("%02d", minutes) + ":" +
        	String.format("%02d", time) ;
    	}
    	return timespend;
	}
    
    public class crmClick implements View.OnClickListener{
    	@Override
    	public void onClick(View vi) {
			// The dialog stays up until the CRM page finishes loading, where CrmFragment's client
			// hides it.
			activity.pd.show();
			activity.openCrm(domain);
		}
    }
    
}
