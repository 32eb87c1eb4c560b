/*
 * Shows the settings tab, where the user enters a domain key, sees the connected domains and can
 * open two external pages. Touching the key field hides the activity's decorations and four text
 * views to make room for the keyboard. Send restores them and passes the typed key to
 * activity.registerDevice. When setDomain supplied a domain with a name, a green connection
 * message shows for five seconds before the usual test-key hint replaces it. A DomainsAdapter over
 * the activity's mDomains renders the domain list.
 */
package com.mivevik.youvegotmoney;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevik.youvegotmoney.data.Domain;
import com.mivevik.youvegotmoney.data.DomainsAdapter;
import com.mivevik.youvegotmoney.utils.Utils;

public class SettingsTabFragment extends Fragment {

	private MainActivity activity;
	private TextView subscribeLink;
	private TextView hintText;
	private TextView countText;
	private TextView titleText;
	private TextView websiteLink;
	private EditText keyField;
	/**
	 * Optional domain, set through setDomain before the view is created; only its name is read,
	 * for the connection message.
	 */
	private Domain mDomain;
	
	public void setDomain(Domain d){
		mDomain = d;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
        View rootView = inflater.inflate(R.layout.fragment_key_form, container, false);
        activity = (MainActivity)getActivity();
        
        // Resets the tabs through the activity, then marks the settings tab selected with its on
        // icon.
        activity.tabsReset();
        ImageView tab = (ImageView)activity.findViewById(R.id.tabbutton3);
        tab.setImageResource(R.drawable.settings_on);
        tab.setSelected(true);
        
		subscribeLink = (TextView)rootView.findViewById(R.id.textView1);
		titleText = (TextView)rootView.findViewById(R.id.textView5);
		websiteLink = (TextView)rootView.findViewById(R.id.textView6);
		
		subscribeLink.setMovementMethod(LinkMovementMethod.getInstance());
		// Re-parses the view's own text as HTML so its markup renders; the movement method set
		// above lets links in it respond to taps.
		subscribeLink.setText(Html.fromHtml(subscribeLink.getText().toString()));
		// A tap anywhere on the text also opens the subscription page through Utils.openUrl.
		subscribeLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.openUrl(getActivity(), "https://www.leadapp.example/subscribe");
			}
		});
		
		websiteLink.setText(Html.fromHtml(websiteLink.getText().toString()));
		websiteLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.openUrl(getActivity(), "https://www.leadapp.example");
			}
		});
		
		
		hintText = (TextView)rootView.findViewById(R.id.textView2);
		countText = (TextView)rootView.findViewById(R.id.textView3);
		
		// Example: with three stored domains this reads "3 connected domain(s):".
		countText.setText(activity.mDomains.size() + " connected domain(s):");
		
		// Needs both a set domain and a non-empty name; otherwise the hint appears at once in the
		// layout's colour.
		if (mDomain != null && !TextUtils.isEmpty(mDomain.name)) {
			hintText.setText("59sec app is connected to "+mDomain.name+"!");
			hintText.setTextColor(Color.GREEN);
			
			// after five seconds, switch back to the test-key hint
			new CountDownTimer(5000, 1000) {
						
				@Override
				public void onTick(long millisUntilFinished) {
					
				}
						
				@Override
				public void onFinish() {
					// Same hint as the else branch below; the colour returns to white after the
					// green message.
					hintText.setText(Html.fromHtml("Or you can use key <b>biz1234</b> to test<br>notifications coming from<br><b>https://leadapp-demo.example/test</b>. Enjoy!"));
					hintText.setTextColor(Color.WHITE);
				}
			}.start();
		} else {
			hintText.setText(Html.fromHtml("Or you can use key <b>biz1234</b> to test<br>notifications coming from<br><b>https://leadapp-demo.example/test</b>. Enjoy!"));
		}
		
		keyField = (EditText)rootView.findViewById(R.id.editText1);
		// Only the IME Send action is handled; other actions return false and are left to the
		// default handling.
		keyField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					activity.showDecorations();
					
					subscribeLink.setVisibility(View.VISIBLE);
					hintText.setVisibility(View.VISIBLE);
					titleText.setVisibility(View.VISIBLE);
					websiteLink.setVisibility(View.VISIBLE);
			        
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(keyField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					// Runs after the layout is restored and the keyboard is hidden.
					activity.registerDevice(v.getText().toString());
					
					handled = true;
				}
				return handled;
			}
		});
		
		// Fires for every motion event on the field, not just the first press, and each one hides
		// the surrounding text.
		keyField.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch( View view, MotionEvent event){
            	activity.hideDecorations();
            	
            	subscribeLink.setVisibility(View.GONE);
            	hintText.setVisibility(View.GONE);
            	titleText.setVisibility(View.GONE);
    			websiteLink.setVisibility(View.GONE);
            	
            	keyField.requestFocus();
            	InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            	imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                // Returning false lets the EditText still handle the touch itself, such as placing
                // the cursor.
                return false;
            }
        });
		
		// A touch elsewhere brings back the decorations and only subscribeLink and hintText.
		// titleText and websiteLink return only after Send.
		rootView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch( View view, MotionEvent event){
            	activity.showDecorations();
            	
            	subscribeLink.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.VISIBLE);
				
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(keyField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });
		
		LinearLayout listView = (LinearLayout)rootView.findViewById(R.id.listView1);
		// The adapter renders the domain rows from the same mDomains that the count above reads.
		new DomainsAdapter(activity, activity.mDomains, listView);
        return rootView;
        
    }
	
}
