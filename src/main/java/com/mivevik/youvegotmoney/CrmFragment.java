/*
 * Shows the active domain's web back end, already logged in, inside this fragment's layout. When
 * no WebView was handed in through setWebView, it looks up the Domain saved under "active_domain",
 * builds a WebView, gives it one of two clients chosen by the domain key, and posts the key and
 * the saved lead id to that domain's autologin address. Both clients hide the activity's progress
 * dialog when a page finishes, report load errors through activity.showAlert, send tel: links to
 * the dialer, and turn the site's leads-list pages into a call to activity.openLeadsList. The
 * domain field must be set before any link is clicked, because the link checks build on
 * domain.name.
 */
package com.mivevik.youvegotmoney;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.mivevik.youvegotmoney.data.Domain;

import org.apache.http.util.EncodingUtils;

public class CrmFragment extends Fragment {
	private Domain domain;
	private WebView webView;
	private MainActivity activity;
	public void setDomain(Domain d){
		this.domain=d;
	}
	public void setWebView(WebView webView){
		this.webView=webView;
	}
	
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    
	    	View rootView = inflater.inflate(R.layout.fragment_leads_crm, container, false);
	    	activity=(MainActivity)getActivity();
	        
	    	// A page is built and loaded only when no WebView was handed in; a handed-in view is
	    	// added to the layout as it is, with no client set up here.
	    	if(webView==null){
	    		
	    		/*
	    		 * Recover domain
	    		 */
	    		String dName=activity.prefs.getString("active_domain", "");
				// The name comes from the activity's prefs, with an empty string when none was
				// saved, and is resolved through the activity's domain list.
				domain=activity.mDomains.getDomain(dName);
	    		
	    		// The key's content picks the site type: a key containing either marker posts to
	    		// the /backend/api/autologin path and uses prepareBizview, and any other key posts
	    		// to the admin-ajax path and uses prepareWebview.
	    		if(domain.key.contains("biz") || domain.key.contains("itax"))
	    		{
		    		/*
		    		 * build url
		    		 */
					String url=domain.name+"/backend/api/autologin";
		    		
					/*
					 * Start webview
					 */
					
					webView = new WebView(activity);

					// The client must be set before postUrl so that the first page's finish and
					// errors go to these handlers.
					prepareBizview(webView); //Handles events
	
					// The body is form-encoded from the domain key and the saved "active_lid",
					// with "0" when none was saved; for example key k1 and lead 42 give
					// "key=k1&id=42".
					String postData="key="+domain.key+"&id="+activity.prefs.getString("active_lid","0");
	
					webView.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
	    		}
	    		else
	    		{
		    		/*
		    		 * build url
		    		 */
					String url=domain.name+"/wp-admin/admin-ajax.php?action=59sec_autologin";
		    		
					/*
					 * Start webview
					 */
					
					webView = new WebView(activity);
	
					prepareWebview(webView); //Handles events
	
					String postData="key="+domain.key+"&id="+activity.prefs.getString("active_lid","0");
	
					webView.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
	    		}
			}	
	    	
	    	// The WebView is placed into the wrapper of the newly inflated layout each time the
	    	// view is created.
	    	FrameLayout webWrapper=(FrameLayout)rootView.findViewById(R.id.web_wrapper);
	        
			/*
			 * Set layout
			 */
			
			
			webWrapper.addView(webView);
			
	        return rootView;
	}
	
	public void prepareWebview(WebView webview){
		/*
		 * Web deck
		 */

		 webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		 // No cache is used, so every page is fetched again from the server.
		 webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		 webview.getSettings().setJavaScriptEnabled(true);
		 // Cookies stay on because the autologin response has to carry the session on to later
		 // pages; the CookieManager is shared by every WebView in the app.
		 CookieManager.getInstance().setAcceptCookie(true);
		 webview.setWebViewClient(new WebViewClient()
		 {
		    
				@Override
			 public void onPageFinished(WebView view, String url) 
			 {
		         // This hides the progress dialog that is shown before the CRM screen is opened.
		         activity.pd.hide();
		         super.onPageFinished(view, url);
			 }

				@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
					activity.showAlert("Error: "+errorCode + " " + description);
					super.onReceivedError(view, errorCode, description, failingUrl);
				}

				@Override
	         public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            // Returning true stops the WebView from loading the URL itself; false lets it load
	            // as usual.
	            boolean overriding=false;
				// Phone links open the dialer with the number filled in instead of loading in the
				// page.
				if(url.startsWith("tel:")){
	        	  overriding=true;
	              Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	              startActivity(intent);
	              view.reload(); 
	            }else{
	        		/*
	        		 * Check for home links
	        		 */
		            if(url.equals(domain.name+"/wp-admin/admin.php?page=59sec_leads") 
	        		|| url.equals(domain.name+"/wp-admin/admin.php?page=59sec_leads_boss")){
		        		// Only an exact match with either leads-page address is caught, so the
		        		// same page with extra query parameters still loads inside the WebView.
		        		overriding=true;
	        			activity.openLeadsList(domain);
		        	}
	            }
	        	return overriding;
         	}
		 	
		});  
	}
	
/**
 * Same setup as prepareWebview, except that the home links caught are domain.name plus "/lead" or
 * "/lead/index".
 */
public void prepareBizview(WebView webview){
		/*
		 * Web deck
		 */

		 webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		 webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		 webview.getSettings().setJavaScriptEnabled(true);
		 CookieManager.getInstance().setAcceptCookie(true);
		 webview.setWebViewClient(new WebViewClient()
		 {
		    
				@Override
			 public void onPageFinished(WebView view, String url) 
			 {
		         activity.pd.hide();
		         super.onPageFinished(view, url);
			 }

				@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
					activity.showAlert("Error: "+errorCode + " " + description);
					super.onReceivedError(view, errorCode, description, failingUrl);
				}

				@Override
	         public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            boolean overriding=false;
				if(url.startsWith("tel:")){
	        	  overriding=true;
	              Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	              startActivity(intent);
	              view.reload(); 
	            }else{
	        		/*
	        		 * Check for home links
	        		 */
		            if(url.equals(domain.name+"/lead") || url.equals(domain.name+"/lead/index")){
		        		// Going back to the leads list replaces loading that page in the WebView.
		        		overriding=true;
	        			activity.openLeadsList(domain);
		        	}
	            }
	        	return overriding;
         	}
		 	
		});  
	}	
}
