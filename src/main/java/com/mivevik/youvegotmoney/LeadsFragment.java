/*
 * Shows the leads of one domain as a list and lets the user grab a lead or go to the CRM.
 * onCreateView picks the domain and posts its key to one of two endpoint families, chosen by
 * substrings of the key. The response handler walks the JSON: each form becomes a title, each lead
 * in a form becomes a card built by addLeads and addLead, and all of it is appended to listView.
 * Each card's grabClick posts that lead's id, then asks MainActivity to open either the grabbed
 * lead or the leads list again. The activity's editor holds a loadingList flag that is true while
 * the list request is in flight, and the activity's pd progress dialog is hidden when that request
 * ends.
 */
package com.mivevik.youvegotmoney;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivevik.youvegotmoney.data.Domain;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class LeadsFragment extends Fragment {
	
	/**
	 * Set in onCreateView; every response handler and click listener below dereferences it, so
	 * they rely on onCreateView having run first.
	 */
	private MainActivity activity;
	/**
	 * The domain whose leads are shown: its name is the base of every request URL, and its key is
	 * sent with every request and picks the endpoint family.
	 */
	private Domain domain;
	/**
	 * Kept so the asynchronous callbacks and the add methods can inflate rows after onCreateView
	 * has returned.
	 */
	private LayoutInflater inf;
	/**
	 * Receives the form titles, lead cards and footer in the order the response lists them.
	 */
	protected LinearLayout listView;
	
	/**
	 * Only takes effect if called before onCreateView; a non-null domain there skips the
	 * saved-preference fallback.
	 */
	public void setDomain(Domain d){
		domain = d;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_leads_list, container, false);
        activity = (MainActivity)getActivity();
        
        inf = inflater;
        // Marks the list as loading before the request starts; each completion path of the
        // handlers below writes it back to false, including success with any code, failure and the
        // status-0 early return.
        activity.editor.putBoolean("loadingList", true);
        activity.editor.commit();
        
        activity.selectLeadsTab();
        
        // Used when setDomain was not called: the domain named by the active_domain preference,
        // else the first stored one. For example, an empty preference picks getDomain(0).
        if (domain == null){
            String dName = activity.prefs.getString("active_domain", "");
            if (!TextUtils.isEmpty(dName))
            	domain = activity.mDomains.getDomain(dName);
            else
            	domain = activity.mDomains.getDomain(0);
        }
        TextView domainTitle = (TextView)rootView.findViewById(R.id.textView1);
    	domainTitle.setText(domain.name);
        
        listView = (LinearLayout)rootView.findViewById(R.id.listView1);
        
        AsyncHttpClient client = new AsyncHttpClient();
        // Keys containing "biz" or "itax" use the /backend/api endpoints and a status-wrapped
        // reply; any other key uses the admin-ajax action endpoints. grabClick repeats the same
        // test, so the list and grab requests for a domain go to the same family.
        if (!domain.key.contains("biz") && !domain.key.contains("itax")) {
	        final String url = domain.name + "/wp-admin/admin-ajax.php?action=59sec_leads";

        	RequestParams params = new RequestParams();
        	params.put("key", domain.key);
        	
        	// The post is asynchronous, so onCreateView returns the bare layout first and rows are
        	// appended when the reply arrives.
        	client.post(url, params, new AsyncHttpResponseHandler() {
	    	    
	    	    @Override
	    	    public void onSuccess(int code, String response) {
	    	        if (code == 200) {
	    	        	// An empty body, an empty array or an empty object all count as no leads
	    	        	// and show the empty-state view, whose button still opens the CRM.
	    	        	if (!TextUtils.isEmpty(response) && !response.equals("[]") && !response.equals("{}")) {
	    	        		try {
	    	        		    
	    	        		    ObjectMapper mapper = new ObjectMapper();
	    	        		    JsonNode rootNode = mapper.readTree(response);
	    	        		    
	    	        		    // Expected shape: an object whose keys are form titles and whose
	    	        		    // values are objects of leads keyed by lead id; each form adds its
	    	        		    // title row, then its lead cards.
	    	        		    Iterator<Map.Entry<String, JsonNode>> keys = rootNode.fields();
	    	        		    while(keys.hasNext())
	    	        		    {
	    	        		        Map.Entry<String, JsonNode> data = keys.next();
	    	        		        String key = data.getKey();
	    	        		        
	    	        		        JsonNode form = data.getValue();
	    	        		        
	    	        		        addTitle(key);
	    	        		        addLeads(form);
	    	        		        
	    	        		    }
	    	        		    
	    	        		    // The CRM footer is appended once, after all forms.
	    	        		    View vi = inf.inflate(R.layout.form_gotocrm_table, null);
		    	        		Button button = (Button)vi.findViewById(R.id.button1);
		    	        		
		    	        		button.setOnClickListener(new crmClick());
		    	        		listView.addView(vi);
	    	        		} catch (IOException e) {
	    	        		    e.printStackTrace();
	    	        		    activity.showAlert("Server communication failure!");
	    	        		} catch (JSONException e) {
	    	        		    e.printStackTrace();
	    	        		}
	    	        	} else {
	    	        		View vi = inf.inflate(R.layout.form_empty, null);
	    	        		Button button = (Button)vi.findViewById(R.id.button1);
	    	        		
	    	        		button.setOnClickListener(new crmClick());
	    	        		listView.addView(vi);
	    	        	}
	    	        	
	    	        }
	        		// Reached after every onSuccess, including non-200 codes and caught parse
	        		// errors, so the dialog and the loading flag are cleared in each of them.
	        		activity.pd.hide();
	        		
	        		activity.editor.putBoolean("loadingList", false);
			        activity.editor.commit();
	    	    }
	    	    
	    	    @Override
	    	    public void onFailure(Throwable e, String response) {
	    	        e.printStackTrace();
	    	        
	        		// Network or HTTP failures end here without adding any view, so the list stays
	        		// empty.
	        		activity.pd.hide();
	    	    	
	    	    	activity.editor.putBoolean("loadingList", false);
			        activity.editor.commit();
	    	    }
	    	    
	    	});
        } else {
        	final String url = domain.name + "/backend/api/leads";
        	
        	RequestParams params = new RequestParams();
        	params.put("key", domain.key);
        	
        	client.post(url, params, new AsyncHttpResponseHandler() {
	    	    
	    	    @Override
	    	    public void onSuccess(int code, String response) {
	    	        if (code == 200) {
	    	        	if (!TextUtils.isEmpty(response) && !response.equals("[]") && !response.equals("{}")) {
	    	        		try {
	    	        		    
	    	        		    ObjectMapper mapper = new ObjectMapper();
	    	        		    JsonNode rootNode = mapper.readTree(response);
	    	        		    
	    	        		    // A reply with no status field skips this check and is read as
	    	        		    // form data, as with the other endpoint.
	    	        		    JsonNode status = rootNode.get("status");
	    	        		    // Status "0" is an error reply. Its "errors" text is shown and the
	    	        		    // empty-state view is added. Returning here skips the shared
	    	        		    // cleanup below, so it is done first.
	    	        		    if (status != null && status.asText().equals("0")){
	    	        		    	activity.pd.hide();
	    	        		    	activity.editor.putBoolean("loadingList", false);
	    	        		    	activity.editor.commit();
	
		    	        		    String message = rootNode.get("errors").asText();
		    			    		activity.showAlert(message);
		    			    		
		    	        			View vi = inf.inflate(R.layout.form_empty, null);
		    	        			Button button = (Button)vi.findViewById(R.id.button1);
		    	        			
		    	        			button.setOnClickListener(new crmClick());
		    	        			listView.addView(vi);
		    	        			return;
	    	        		    }
	    	        		    
	    	        		    Iterator<Map.Entry<String, JsonNode>> keys = rootNode.fields();
	    	        		    while(keys.hasNext())
	    	        		    {
	    	        		        Map.Entry<String, JsonNode> data = keys.next();
	    	        		        String key = data.getKey();
	    	        		        
	    	        		        JsonNode form = data.getValue();
	    	        		        
	    	        		        addTitle(key);
	    	        		        addLeads(form);
	    	        		    }
	    	        		    
	    	        		    View vi = inf.inflate(R.layout.form_gotocrm_table, null);
		    	        		Button button = (Button)vi.findViewById(R.id.button1);
		    	        		
		    	        		button.setOnClickListener(new crmClick());
		    	        		listView.addView(vi);
	    	        		} catch (IOException e) {
	    	        		    e.printStackTrace();
	    	        		    activity.showAlert("Server communication failure!");
	    	        		} catch (JSONException e) {
	    	        		    e.printStackTrace();
	    	        		}
	    	        	} else {
	    	        		View vi = inf.inflate(R.layout.form_empty, null);
	    	        		Button button = (Button)vi.findViewById(R.id.button1);
	    	        		
	    	        		button.setOnClickListener(new crmClick());
	    	        		listView.addView(vi);
	    	        	}
	    	        	
	    	        }
	        		activity.pd.hide();
	        		
	        		activity.editor.putBoolean("loadingList", false);
			        activity.editor.commit();
	    	    }
	    	    
	    	    @Override
	    	    public void onFailure(Throwable e, String response) {
	    	        e.printStackTrace();
	    	        
	        		activity.pd.hide();
	    	    	
	    	    	activity.editor.putBoolean("loadingList", false);
			        activity.editor.commit();
	    	    }
	    	    
	    	});
        }
    	
    	// Runs as soon as the request is queued, not when it completes.
    	activity.hideDot();
    	
    	// Persists the current domain list under MainActivity.DOMAINS; LeadsTabFragment reads the
    	// same key back in onResume.
    	String jsonString = activity.mDomains.toJSON();
		if (jsonString != null && !TextUtils.isEmpty(jsonString)){
        	activity.editor.putString(MainActivity.DOMAINS, jsonString);
	        activity.editor.commit();
        }
    	    
    	return rootView;
    	
    }
	
	/**
	 * Adds one section heading for a form, using textView1 from the form_title layout.
	 */
	public void addTitle(String title){
		View vi = inf.inflate(R.layout.form_title, null);
		TextView titleView = (TextView)vi.findViewById(R.id.textView1);
		titleView.setText(title);
		listView.addView(titleView);
	}
	
	/**
	 * Each field name in the form is a lead id and its value is that lead's column object; addLead
	 * turns it into a card, which is appended in order. A node that is not an object has no fields
	 * and adds nothing.
	 */
	public void addLeads(JsonNode form) throws JSONException{
		Iterator<Map.Entry<String, JsonNode>> keys = form.fields();
		
		while(keys.hasNext())
		{
			Map.Entry<String, JsonNode> data = keys.next();
			String lid = data.getKey();
	        
	        JsonNode lead = data.getValue();
	        
	        LinearLayout formLead = addLead(lead, lid);
	    	listView.addView(formLead);
	    	
		}
		
	}
	
	/**
	 * Builds one lead card: every column except the two control columns becomes a label-value row,
	 * and a grab button or its disabled variant is appended last.
	 */
	public LinearLayout addLead(JsonNode lead, String lid) throws JSONException{
		View fb = inf.inflate(R.layout.form_body, null);
		Chronometer clock = (Chronometer)fb.findViewById(R.id.chronometer1);
		LinearLayout form_body = (LinearLayout)fb.findViewById(R.id.body);
		
		// Defaults to an active button; only a grab_it_button column whose text is exactly "False"
		// turns it off, so "false" or a missing column keeps it active.
		boolean buttonActive = true;
		Iterator<Map.Entry<String, JsonNode>> keys = lead.fields();
		while(keys.hasNext())
		{
			Map.Entry<String, JsonNode> data = keys.next();
			String column = data.getKey();
	        // textValue returns the text only for JSON string nodes and null for numbers or other
	        // types, which is why the time column reads asText instead.
	        String value = data.getValue().textValue();
	        
			View vi = inf.inflate(R.layout.form_column, null);
			TextView titleKey = (TextView)vi.findViewById(R.id.textView1);
			TextView titleValue = (TextView)vi.findViewById(R.id.textView2);
			
			// These two columns drive the clock and the button and are never shown as rows.
			if (column.equals("TIME PASSED") || column.equals("grab_it_button")){
				if (column.equals("TIME PASSED")) {
					// value is the lead's creation time in seconds
					long leadTime = System.currentTimeMillis() - Long.parseLong(data.getValue().asText()) * 1000;
					clock.setBase(SystemClock.elapsedRealtime() - leadTime);
				    clock.start();
				} else if (column.equals("grab_it_button")) {
					if (value.equals("False")) {
						buttonActive = false;
					}
				}
				continue;
			}
			
			titleKey.setText(column);
			titleValue.setText(value);
			form_body.addView(vi);
		}
		
		View vi;
		if (buttonActive) {
			vi = inf.inflate(R.layout.form_grab, null);
			Button button = (Button)vi.findViewById(R.id.button1);
			
			// Each card gets its own listener holding this lead's id and JSON, so a click grabs
			// exactly that lead.
			grabClick event = new grabClick();
			event.setLeadId(lid);
			event.setLead(lead);
			
			button.setOnClickListener(event);
		} else {
			vi = inf.inflate(R.layout.form_grab_disabled, null);
		}
		
		form_body.addView(vi);
		
		// Returns the body container, which already holds the rows and the button.
		return form_body;
	}
	
	/**
	 * Click handler for one lead's grab button; setLeadId and setLead are called before it is
	 * attached, because onClick sends leadId and passes mLead on.
	 */
	public class grabClick implements View.OnClickListener {
		
		private String leadId;
		private JsonNode mLead;
		
		public void setLeadId(String lid){
			leadId = lid;
		}

		public void setLead(JsonNode lead) {
			mLead = lead;
		}
		
		@Override
		public void onClick(View vi) {
			activity.pd.show();
			AsyncHttpClient client = new AsyncHttpClient();
			
			if (!domain.key.contains("biz") && !domain.key.contains("itax")) {
				String url = domain.name + "/wp-admin/admin-ajax.php?action=59sec_grab";
				
				RequestParams params = new RequestParams();
				params.put("key", domain.key);
				params.put("id", leadId);
				
				client.post(url, params, new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int code, String response) {
						if (code == 200) {
							
							ObjectMapper om = new ObjectMapper();
							JsonNode json;
							// These defaults stay when the reply cannot be parsed; with status
							// left at "error", the list is reopened and the generic error alert is
							// shown.
							String status = "error";
							String message = "Server error";
							String title = "Error";
							try {
								json = om.readTree(response);
								status = json.get("status").asText();
								message = json.get("message").asText();
								title = json.get("title").asText();
							} catch (JsonProcessingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							// Only the exact status "success" opens the grabbed lead; any other
							// value reloads the leads list.
							if (status.equals("success")){
								activity.openGrabbedLead(domain, mLead, leadId);
								activity.pd.hide();
							} else {
								activity.openLeadsList(domain);
							}
							
							// The alert is shown on both outcomes, with the server's title and
							// message or the defaults.
							Alert dialog = new Alert();
							dialog.setTitle(title);
							dialog.setMessage(message);
							dialog.show(activity.getSupportFragmentManager(), "alert");
							
						} else {
							activity.pd.hide();
						}
					}
					
					@Override
					public void onFailure(Throwable e, String response) {
						e.printStackTrace();
						
						activity.pd.hide();
					}
					
				});
			} else {
				String url = domain.name + "/backend/api/grab-lead";
				
				RequestParams params = new RequestParams();
				params.put("key", domain.key);
				params.put("id", leadId);
				
				client.post(url, params, new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int code, String response) {
						if (code == 200) {
							
							ObjectMapper om = new ObjectMapper();
							// json stays null when parsing fails, which skips both branches below,
							// so there is no screen change and only the default alert is shown.
							JsonNode json = null;
							String status = "0";
							String message = "Server error";
							String title = "Error";
							
							try {
								
								json = om.readTree(response);
								
								status = json.get("status").asText();
								
							} catch (JsonProcessingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							// On this endpoint, status "1" means success and the message comes
							// from "data"; any other status reads "errors" and reloads the list.
							if (json != null && status.equals("1")){
								message = json.get("data").asText();
								title = json.get("title").asText();
								
								activity.openGrabbedLead(domain, mLead, leadId);
								activity.pd.hide();
							} else if (json != null) {
								message = json.get("errors").asText();
								
								activity.openLeadsList(domain);
							}
							
							Alert dialog = new Alert();
							dialog.setTitle(title);
							dialog.setMessage(message);
							dialog.show(activity.getSupportFragmentManager(), "alert");
							
						} else {
							// Non-200 codes get a fixed failure alert instead of the dialog.
							activity.pd.hide();
							activity.showAlert("Server communication failure!");
						}
					}
					
					@Override
					public void onFailure(Throwable e, String response) {
						e.printStackTrace();
						
						activity.pd.hide();
						
						activity.showAlert("Server communication failure!");
					}
					
				});
			}			
		}
		
	}
	
	/**
	 * Handles the footer and empty-state buttons: shows the progress dialog, then asks the
	 * activity to open the CRM for the current domain.
	 */
	public class crmClick implements View.OnClickListener {
		
		@Override
		public void onClick(View vi) {
			activity.pd.show();
			
			activity.openCrm(domain);
		}
		
	}
	
}
