/*
 * Shows the FAQ page bundled with the app and marks the FAQ tab as the selected one. Each time the
 * view is created, it resets the activity's tab buttons, switches the second tab button to its
 * "on" image, and then loads faq.html from the app assets into a transparent WebView.
 */
package com.mivevik.youvegotmoney;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

public class FaqTabFragment extends Fragment {
	private MainActivity activity;
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    
	    	View rootView = inflater.inflate(R.layout.fragment_faq, container, false);
	    	activity=(MainActivity)getActivity();
			
			/*
			 * Set correct tab
			 */
	    	activity.tabsReset();
	        ImageView imageView = (ImageView) activity.findViewById(R.id.tabbutton2);
	        imageView.setImageResource(R.drawable.faq_on);
	        imageView.setSelected(true);
	        
	        WebView webView=(WebView)rootView.findViewById(R.id.webview);
	        // Transparent, so the layout's background shows behind the page.
	        webView.setBackgroundColor(Color.TRANSPARENT);
	        // Text with no declared charset is read as UTF-8.
	        webView.getSettings().setDefaultTextEncodingName("utf-8");
	        webView.loadUrl("file:///android_asset/faq.html");
	        return rootView;
	}
}
