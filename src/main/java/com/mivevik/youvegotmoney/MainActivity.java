/*
 * MainActivity hosts one fragment container and drives push registration, a domain list kept as
 * JSON in SharedPreferences, and HTTP calls to several backends. onCreate checks connectivity,
 * then gets a GCM registration id in a background task or reuses the stored one, and only then
 * calls init. init loads the domains (from the server on first run, otherwise from preferences)
 * and picks the first screen. registerDevice and unRegisterDevice add or remove a domain, choosing
 * an endpoint by substrings of its key, then rewrite the stored JSON and post a backup copy.
 * prefs, editor, pd, FLAG and the static regid are shared by every method, and the Leads tab's
 * integer tag records which of four icon states it shows.
 */
package com.mivevik.youvegotmoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mivevik.youvegotmoney.data.Domain;
import com.mivevik.youvegotmoney.data.Domains;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

	/**
	 * Preference keys under which storeRegistrationId saves the GCM id together with the app
	 * versionCode it was obtained for; getRegistrationId reads both back.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code handed to the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Created on the first attempt inside gcmRegister's background task, then reused by the
	 * remaining attempts.
	 */
	public GoogleCloudMessaging gcm;
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Listens for ACTION_NOTIFY only between onStart and onStop. Unless the stored "loadingList"
	 * flag is set, it rereads FLAG from preferences and opens the leads list for that domain. It
	 * relies on prefs, which onCreate sets only when a network is available.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!prefs.getBoolean("loadingList", false)) {
				pd = new Spinner(MainActivity.this);
				FLAG = prefs.getString("FLAG", "");
				pd.show();
				// FLAG holds a domain name; unRegisterDevice compares it with d.name.
				Domain d = mDomains.getDomain(FLAG);
				openLeadsList(d);
			}
		}
	};
	/**
	 * Used both as the preference key for the JSON form of mDomains and as a request parameter
	 * name in getDeviceState.
	 */
	public static final String DOMAINS = "DOMAINS";
	/**
	 * In-memory domain list. init and restoreDomains fill it from JSON, and registerDevice,
	 * wordpressRegistration and unRegisterDevice change it, each followed by rewriting the DOMAINS
	 * preference.
	 */
	public Domains mDomains = new Domains();
	/**
	 * Only openGrabbedLead uses it, to serialize a lead node.
	 */
	public ObjectMapper mMapper = new ObjectMapper();

	/**
	 * Values stored as the Leads tab ImageView's tag. ON and OFF say whether the tab is selected,
	 * and the _FLAG variants mean the dot icon is shown. For example, showDot turns 1 into 3 and 2
	 * into 4, and hideDot turns them back.
	 */
	public static final int LEADS_OFF = 1;
	public static final int LEADS_OFF_FLAG = 3;
	public static final int LEADS_ON = 2;
	public static final int LEADS_ON_FLAG = 4;

	/**
	 * Static, so the AsyncTask and every response handler read the same id. It is empty until
	 * registration finishes or a valid stored id is loaded.
	 */
	public static String regid;
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;
	/**
	 * Name of the flagged domain, persisted under "FLAG"; while it is non-empty the Leads tab
	 * shows the dot icon.
	 */
	public String FLAG;
	/**
	 * Progress spinner shared by all network flows; a flow shows it, and its callback cancels or
	 * dismisses it.
	 */
	public Spinner pd;
	public Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Check Network Status
		if (!isNetworkAvailable()) {
			// In this branch nothing else is initialized, so prefs, editor and pd stay null; the
			// alert's button finishes the activity.
			showAlert("Internet connection is mandatory.",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.finish();
						}
					});
		} else {

			// The result is ignored: if the check fails a dialog appears, but startup continues.
			checkPlayServices();

			context = getApplicationContext();
			// getGCMPreferences ignores its argument and always opens the same private file named
			// after this class, so every preferences lookup in this activity hits one store.
			prefs = getGCMPreferences(context);
			editor = prefs.edit();
			pd = new Spinner(this);
			FLAG = prefs.getString("FLAG", "");

			// The result is empty both when no id is stored and when the stored versionCode
			// differs from the current one. Either case forces a fresh registration.
			regid = getRegistrationId(context);
			// init runs either here or from gcmRegister's onPostExecute, so it always sees a
			// non-empty regid.
			if (regid.isEmpty()) {
				gcmRegister(savedInstanceState);
			} else {
				init(savedInstanceState);
			}

		}
	}

	/**
	 * Posts a snapshot of the device model and of the stored registration, domain and lead state
	 * to the licence server. The response is ignored. It is called at the end of init and whenever
	 * a backend rejects the token or key.
	 */
	public void getDeviceState() {

		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		boolean firstRun = prefs.getBoolean("firstRun", true);
		String jsonString = prefs.getString(DOMAINS, null);
		boolean loadingList = prefs.getBoolean("loadingList", false);
		// Integer.MIN_VALUE is the same "never stored" default that getRegistrationId uses.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		String dName = prefs.getString("active_domain", "");
		String active_lid = prefs.getString("active_lid", "0");

		String url = "https://www.licence-server.example/licence/device_state.php?token=YOUR_DEVICE_STATE_TOKEN";

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("manufacturer", manufacturer);
		params.put("model", model);
		params.put("FLAG", FLAG);
		params.put("regid", regid);
		params.put("firstRun", firstRun);
		// This is null when no domain list has been stored yet.
		params.put(DOMAINS, jsonString);
		params.put("loadingList", loadingList);
		params.put("PROPERTY_APP_VERSION", registeredVersion);
		params.put("active_domain", dName);
		params.put("active_lid", active_lid);

		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int code, String response) {
			}

			@Override
			public void onFailure(Throwable e, String response) {
			}
		};

		client.post(url, params, handler);

	}

	/**
	 * Calls gcm.register off the main thread, up to five times. After each IOException it sleeps
	 * i*2000 ms, i.e. 2, 4, 6, 8 and then 10 s, including the wait after the fifth failure, so the
	 * worst case sleeps 30 s in total.
	 */
	private void gcmRegister(Bundle savedInstanceState) {
		pd.show();
		System.out.println("gcmRegister begin");
		// A final copy, so the anonymous task can hand the bundle to init.
		final Bundle sis = savedInstanceState;
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				int noAttempts = 5;
				for (int i = 1; i <= noAttempts; i++) {
					try {
						if (gcm == null) {
							gcm = GoogleCloudMessaging.getInstance(context);
						}
						// A blocking call; it writes the shared static regid that onPostExecute
						// checks afterwards.
						regid = gcm.register(SENDER_ID);
						if (!regid.isEmpty()) {
							// Stores the id with the current versionCode, so getRegistrationId
							// accepts it on the next launch.
							storeRegistrationId(context, regid);
							return msg;
						}
					} catch (IOException ex) {
						try {
							Thread.sleep(i * 2000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							showAlert("Google services are not responding.",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											MainActivity.this.finish();
										}
									});
						}
					}
				}
				// msg is always empty; onPostExecute decides by regid instead.
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				super.onPostExecute(msg);
				pd.cancel();
				System.out.println("gcmRegister end");
				// If every attempt threw, regid still holds the empty value from
				// getRegistrationId, and the alert finishes the activity.
				if (regid.isEmpty()) {
					showAlert("Google services are not responding.",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									MainActivity.this.finish();
								}
							});
				} else {
					init(sis);
				}
			}
		}.execute(null, null, null);
	}

	/**
	 * Loads the domains and, only on a fresh start (no saved state), chooses the first screen. On
	 * recreation the fragment manager restores the existing fragments. The device report is sent
	 * in both cases.
	 */
	public void init(Bundle savedInstanceState) {

		System.out.println("init");

		// The default is true, so a new install restores its domains from the server.
		boolean firstRun = prefs.getBoolean("firstRun", true);
		String jsonString = prefs.getString(DOMAINS, null);

		if (firstRun) {
			// restoreDomains returns before its response arrives. The screen choice below
			// therefore sees mDomains before any restored JSON is parsed.
			restoreDomains();
		} else {
			if (jsonString != null && !TextUtils.isEmpty(jsonString)) {
				mDomains.fromJSON(jsonString);
			}
		}

		// Clears the flag so a value left from an earlier run cannot make mReceiver ignore
		// notifications.
		editor.putBoolean("loadingList", false);
		editor.commit();

		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			// Without extras, without domains, or without a FLAG, the screen follows the domain
			// count: 0 shows Settings, 1 opens that domain's leads directly, 2 or more show the
			// leads tab list.
			if (extras == null || mDomains.size() <= 0
					|| TextUtils.isEmpty(FLAG)) {
				if (mDomains.size() == 0) {
					getSupportFragmentManager()
							.beginTransaction()
							.add(R.id.container, new SettingsTabFragment(),
									null).commitAllowingStateLoss();
				} else if (mDomains.size() == 1) {
					pd.show();
					Domain d = mDomains.getDomain(0);
					openLeadsList(d);
				} else if (mDomains.size() > 1) {
					getSupportFragmentManager()
							.beginTransaction()
							.add(R.id.container, new LeadsTabFragment(), null)
							.commitAllowingStateLoss();
				}

				// A domain is flagged, so the Leads tab gets the dot icon.
				if (!TextUtils.isEmpty(FLAG)) {
					showDot();
				}
			} else {
				// This is reached only with extras, at least one domain and a non-empty FLAG, so
				// the flagged domain's leads open directly.
				pd.show();
				Domain d = mDomains.getDomain(FLAG);
				openLeadsList(d);
			}
		}

		// Notify backend to update/check device status
		getDeviceState();

	}

	/**
	 * Requests this device's saved domain JSON from store.php, the same URL backup posts to. This
	 * request sends only device_token, without a json parameter.
	 */
	public void restoreDomains() {
		pd.show();
		System.out.println("restoreDomains begin");

		// Tracking
		EasyTracker easyTracker = EasyTracker.getInstance(MainActivity.this);
		easyTracker.send(MapBuilder.createEvent("Restore", "restore", "Restore",
				null).build());

		String url = "https://www.licence-server.example/licence/store.php";

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("device_token", regid);

		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int code, String jsonString) {
				// Only a 200 with a non-empty body counts. Any other outcome leaves firstRun true,
				// so the next launch asks the server again.
				if (code == 200) {
					if (jsonString != null && !TextUtils.isEmpty(jsonString)) {
						editor.putString(DOMAINS, jsonString);
						editor.putBoolean("firstRun", false);
						editor.commit();
						mDomains.fromJSON(jsonString);
						// Replaces the Settings screen that init added while the restore ran.
						getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.container, new SettingsTabFragment(),
										null).commitAllowingStateLoss();

						// Sends the current token to each restored domain's backend, because the
						// saved domains may have been registered under an older token.
						restoreRegistration();
					}
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
			}
		};
		// Not synchronous: the handler is posted back to the main looper, which owns the domain
		// list and the fragments. client.post returns at once, so the spinner is cancelled below
		// before any response arrives.
		handler.setUseSynchronousMode(false);
		client.post(url, params, handler);

		pd.cancel();
		System.out.println("restoreDomains end");
	}

	/**
	 * Re-registers regid with every stored domain. The backend is chosen by key substring: "itax"
	 * first, then "biz", otherwise the domain's own admin-ajax URL. A key containing both
	 * substrings takes the itax branch. All requests share one client and run concurrently with no
	 * ordering.
	 */
	public void restoreRegistration() {
		System.out.println("restoreRegistration begin");
		if (mDomains.size() > 0) {
			AsyncHttpClient client = new AsyncHttpClient();
			List<Domain> doms = mDomains.getDomains();
			for (Domain dm : doms) {
				// The itax and biz backends answer with JSON whose "status" must be "1". The third
				// branch expects the literal body "success".
				if (dm.key.contains("itax")) {
					// DO itax call
					String url = "https://www.backend-two.example/backend/api/device";
					RequestParams params = new RequestParams();
					params.put("token", regid);
					params.put("type", "android");
					params.put("key", dm.key);
					AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int code, String response) {
							System.out.println(response);
							if (code == 200) {
								try {
									JSONObject jObject = new JSONObject(response);
									String status = jObject.getString("status");
									// Any other status shows the server's "errors" text and
									// reports device state. If either key is missing, getString
									// throws, and the exception is only logged.
									if (!TextUtils.equals(status, "1")) {
										showAlert(jObject.getString("errors"));
										// Notify backend to update/check device
										// status
										getDeviceState();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(Throwable e, String response) {
							e.printStackTrace();
						}
					};
					handler.setUseSynchronousMode(false);
					client.post(url, params, handler);
				} else if (dm.key.contains("biz")) {
					// DO biz backend call
					String url = "https://www.backend-one.example/backend/api/device";
					RequestParams params = new RequestParams();
					params.put("token", regid);
					params.put("type", "android");
					params.put("key", dm.key);
					AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int code, String response) {
							System.out.println(response);
							if (code == 200) {
								try {
									JSONObject jObject = new JSONObject(response);
									String status = jObject.getString("status");
									if (!TextUtils.equals(status, "1")) {
										showAlert(jObject.getString("errors"));
										// Notify backend to update/check device
										// status
										getDeviceState();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(Throwable e, String response) {
							e.printStackTrace();
						}
					};
					handler.setUseSynchronousMode(false);
					client.post(url, params, handler);
				} else {
					// DO other call
					String url = dm.name
							+ "/wp-admin/admin-ajax.php?action=59sec_save_tokens";
					RequestParams params = new RequestParams();
					params.put("device_token", regid);
					params.put("type", "android");
					params.put("key", dm.key);
					AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int code, String response) {
							System.out.println(response);
							if (!TextUtils.equals(response, "success")) {
								// Notify backend to update/check device status
								getDeviceState();
								showAlert("Missing google registration");
							}
						}

						@Override
						public void onFailure(Throwable e, String response) {
							e.printStackTrace();
						}
					};
					handler.setUseSynchronousMode(false);
					client.post(url, params, handler);

				}
			}
		}
		System.out.println("restoreRegistration end");
	}

	/**
	 * Posts the whole domain JSON with the device token to store.php, where restoreDomains reads
	 * it back on a first run. The response is ignored. It is called after each local change to the
	 * list.
	 */
	public void backup(String jsonString) {

		// Tracking
		EasyTracker easyTracker = EasyTracker.getInstance(MainActivity.this);
		easyTracker.send(MapBuilder.createEvent("Backup", "backup", "Backup",
				null).build());

		// Also send a copy to the backup server
		String url = "https://www.licence-server.example/licence/store.php";
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("device_token", regid);
		params.put("json", jsonString);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int code, String response) {
			}

			@Override
			public void onFailure(Throwable e, String response) {
			}
		});
	}

	/**
	 * Adds a domain from a user-entered key. The itax and biz backends return the domain name in
	 * "data" and the domain is added at once. The default licence server only validates the key,
	 * and wordpressRegistration completes the registration.
	 */
	public void registerDevice(final String inputValue) {

		// Strips line breaks and spaces anywhere in the key, e.g. " ab c\n" becomes "abc", before
		// it is sent or matched.
		final String rKey = inputValue.replace("\n", "").replace("\r", "")
				.replace(" ", "");

		// Signup
		pd.show();
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("token", regid);
		params.put("type", "android");
		params.put("key", rKey);
		if (rKey.contains("itax")) {
			// DO itax call
			client.post("https://www.backend-two.example/backend/api/device", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int code, String response) {
							if (code == 200) {
								try {
									JSONObject jObject = new JSONObject(response);
									String status = jObject.getString("status");
									if (!TextUtils.equals(status, "1")) {
										showAlert(jObject.getString("errors"));
										// Notify backend to update/check device
										// status
										getDeviceState();
										pd.dismiss();
									} else {
										String rDomain = jObject
												.getString("data");

										// An empty "data" is treated as a domain that is already
										// registered, and nothing is added.
										if (!TextUtils.isEmpty(rDomain)) {
											Domain domain = mDomains
													.addDomain(rDomain, rKey);
											String jsonString = mDomains
													.toJSON();
											if (jsonString != null
													&& !TextUtils
															.isEmpty(jsonString)) {
												editor.putString(DOMAINS,
														jsonString);
												editor.commit();
											}

											// backup
											backup(jsonString);

											// Shows Settings for the new domain; replaceFragment
											// puts it on the back stack.
											SettingsTabFragment fragment = new SettingsTabFragment();
											fragment.setDomain(domain);
											replaceFragment(fragment);
											pd.dismiss();
										} else {
											pd.dismiss();
											showAlert("Domain already added!");
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									pd.dismiss();
									showAlert("Server communication failure!");
								}
							}
						}

						@Override
						public void onFailure(Throwable e, String response) {
							pd.dismiss();
							System.out.println(response);
							showAlert("Server error occured");
						}
					});
		} else if (rKey.contains("biz")) {
			// DO biz backend call
			client.post("https://www.backend-one.example/backend/api/device", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int code, String response) {
							if (code == 200) {
								try {
									JSONObject jObject = new JSONObject(response);
									String status = jObject.getString("status");
									if (!TextUtils.equals(status, "1")) {
										showAlert(jObject.getString("errors"));
										// Notify backend to update/check device
										// status
										getDeviceState();
										pd.dismiss();
									} else {
										String rDomain = jObject
												.getString("data");

										if (!TextUtils.isEmpty(rDomain)) {
											Domain domain = mDomains
													.addDomain(rDomain, rKey);
											String jsonString = mDomains
													.toJSON();
											if (jsonString != null
													&& !TextUtils
															.isEmpty(jsonString)) {
												editor.putString(DOMAINS,
														jsonString);
												editor.commit();
											}

											// backup
											backup(jsonString);

											SettingsTabFragment fragment = new SettingsTabFragment();
											fragment.setDomain(domain);
											replaceFragment(fragment);
											pd.dismiss();
										} else {
											pd.dismiss();
											showAlert("Domain already added!");
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									pd.dismiss();
									showAlert("Server communication failure!");
								}
							}
						}

						@Override
						public void onFailure(Throwable e, String response) {
							pd.dismiss();
							showAlert("Server error occured");
						}
					});
		} else {
			// DO default licence server call
			client.post("https://licence-server.example/licence/device.php", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int code, String response) {
							if (code == 200) {
								try {
									JSONObject jObject = new JSONObject(response);
									// getBoolean and getString throw when a key is missing, so
									// "error", "domain" and "reason" must all be present even on
									// errors; otherwise the catch shows "Server communication
									// failure!".
									boolean rError = jObject.getBoolean("error");
									String rDomain = jObject
											.getString("domain");
									String rReason = jObject
											.getString("reason");

									if (rError) {
										showAlert(rReason);
										pd.dismiss();
									} else {
										if (!TextUtils.isEmpty(rDomain)) {
											Domain domain = new Domain();
											domain.name = rDomain;
											domain.key = rKey;
											domain.notifications = 0;
											// pd is left showing here; wordpressRegistration
											// dismisses it when its call completes.
											wordpressRegistration(domain);
										} else {
											pd.dismiss();
											showAlert("Domain already added!");
										}
									}
								} catch (JSONException e) {
									pd.dismiss();
									showAlert("Server communication failure!");
								}
							}
						}

						@Override
						public void onFailure(Throwable e, String response) {
							pd.dismiss();
							showAlert("Server communication failure!");
						}
					});
		}

	}

	/**
	 * Second step of the default registration, which registers the token on the domain's own
	 * admin-ajax URL. The domain is added, saved and backed up only when the body is exactly
	 * "success". A SettingsTabFragment is shown either way, but it gets the domain only on
	 * success.
	 */
	private void wordpressRegistration(final Domain d) {

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("device_token", regid);
		params.put("type", "android");
		params.put("key", d.key);
		String url = d.name
				+ "/wp-admin/admin-ajax.php?action=59sec_save_tokens";
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int code, String response) {
				if (code == 200) {
					SettingsTabFragment fragment = new SettingsTabFragment();
					if (!TextUtils.equals(response, "success")) {
						// The raw response body is shown as the alert message.
						showAlert(response);
						// Notify backend to update/check
						// device state
						getDeviceState();
					} else {
						mDomains.addDomain(d.name, d.key);
						String jsonString = mDomains.toJSON();
						if (jsonString != null && !TextUtils.isEmpty(jsonString)) {
							editor.putString(DOMAINS, jsonString);
							editor.commit();
						}

						// backup
						backup(jsonString);

						fragment.setDomain(d);

					}
					replaceFragment(fragment);
					pd.dismiss();
				} else {
					showAlert("Server error");
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				pd.dismiss();
				showAlert("API call failed");
			}
		});

	}

	/**
	 * Removes a domain on its backend, then locally. Keys containing "biz" post to the domain's
	 * delete-token API and check a JSON status. All other keys, including itax ones, post to
	 * admin-ajax, and any 200 counts as success.
	 */
	public void unRegisterDevice(final Domain d) {

		pd.show();

		AsyncHttpClient client = new AsyncHttpClient();

		if (d.key.contains("biz")) {
			String url = d.name + "/backend/api/delete-token";
			RequestParams params = new RequestParams();
			params.put("device_token", regid);
			params.put("key", d.key);
			client.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int code, String response) {
					if (code == 200) {
						// The defaults apply when parsing fails. A body that is not JSON leaves
						// status "1", so the domain is still removed. If "status" parses but
						// "errors" is missing, the default message is kept.
						String status = "1";
						String message = "Server communication failure!";
						try {
							JSONObject jObject = new JSONObject(response);
							status = jObject.getString("status");
							message = jObject.getString("errors");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (!TextUtils.equals(status, "1")) {
							showAlert(message);
						} else {
							// Unlike the registration flows, backup here runs only when the new
							// JSON is non-empty.
							mDomains.removeDomain(d);

							String jsonString = mDomains.toJSON();
							if (jsonString != null
									&& !TextUtils.isEmpty(jsonString)) {
								editor.putString(DOMAINS, jsonString);
								editor.commit();

								// backup
								backup(jsonString);
							}

							// If the removed domain was the flagged one, its dot is cleared.
							if (d.name.equals(FLAG)) {
								editor.putString("FLAG", "");
								editor.commit();
								FLAG = "";
								hideDot();
							}

							SettingsTabFragment fragment = new SettingsTabFragment();
							replaceFragment(fragment);
						}
					}
					// Runs for any code, so the spinner never stays up after a successful
					// response.
					pd.dismiss();
				}

				@Override
				public void onFailure(Throwable e, String response) {
					e.printStackTrace();
					pd.dismiss();
				}
			});
		} else {
			String url = d.name
					+ "/wp-admin/admin-ajax.php?action=59sec_delete_tokens";
			RequestParams params = new RequestParams();
			params.put("device_token", regid);
			params.put("type", "android");
			client.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int code, String response) {
					if (code == 200) {
						// No body check is done: a 200 alone removes the domain.
						mDomains.removeDomain(d);

						String jsonString = mDomains.toJSON();
						if (jsonString != null
								&& !TextUtils.isEmpty(jsonString)) {
							editor.putString(DOMAINS, jsonString);
							editor.commit();

							// backup
							backup(jsonString);
						}

						if (d.name.equals(FLAG)) {
							editor.putString("FLAG", "");
							editor.commit();
							FLAG = "";
							hideDot();
						}

						SettingsTabFragment fragment = new SettingsTabFragment();
						replaceFragment(fragment);
					}
					pd.dismiss();
				}

				@Override
				public void onFailure(Throwable e, String response) {
					e.printStackTrace();
					pd.dismiss();
				}
			});
		}
	}

	/**
	 * Clears FLAG in preferences and in the field, then swaps the Leads icon to its plain variant
	 * while keeping the selection: tag 3 becomes 1, and tag 4 becomes 2. Other tags are left
	 * unchanged.
	 */
	public void hideDot() {
		editor.putString("FLAG", "");
		editor.commit();
		FLAG = "";

		// Change the Leads button
		ImageView leadsTab = (ImageView) findViewById(R.id.tabbutton1);
		// The tag is written as an Integer by setTag and possibly set differently in the layout,
		// so it is parsed from its string form.
		int tag = Integer.parseInt(leadsTab.getTag().toString());
		if (tag == LEADS_OFF_FLAG) {
			leadsTab.setImageResource(R.drawable.leads_off);
			leadsTab.setTag(LEADS_OFF);
			leadsTab.setSelected(false);
		} else if (tag == LEADS_ON_FLAG) {
			leadsTab.setImageResource(R.drawable.leads_on);
			leadsTab.setTag(LEADS_ON);
			leadsTab.setSelected(true);
		}

	}

	/**
	 * Every screen change goes onto the back stack, so Back returns to the previous fragment in
	 * the container.
	 */
	public void replaceFragment(Fragment f) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.container, f);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * The reverse of hideDot: tag 1 becomes 3 and tag 2 becomes 4, with the flagged icon; tags
	 * already flagged are left as they are.
	 */
	public void showDot() {
		// Change the Leads button
		ImageView leadsTab = (ImageView) findViewById(R.id.tabbutton1);
		int tag = Integer.parseInt(leadsTab.getTag().toString());
		if (tag == LEADS_OFF) {
			leadsTab.setImageResource(R.drawable.leads_off_flag);
			leadsTab.setTag(LEADS_OFF_FLAG);
			leadsTab.setSelected(false);
		} else if (tag == LEADS_ON) {
			leadsTab.setImageResource(R.drawable.leads_on_flag);
			leadsTab.setTag(LEADS_ON_FLAG);
			leadsTab.setSelected(true);
		}
	}

	public void hideDecorations() {
		RelativeLayout wrapper_tabs = (RelativeLayout) findViewById(R.id.wrapper_tabs);
		// Only the tab wrapper is null-checked; the logo lookup below is not.
		if (wrapper_tabs != null) {
			wrapper_tabs.setVisibility(View.GONE);
		}

		ImageView logo = (ImageView) findViewById(R.id.imageView1);
		logo.setVisibility(View.GONE);
	}

	public void showDecorations() {
		RelativeLayout wrapper_tabs = (RelativeLayout) findViewById(R.id.wrapper_tabs);
		if (wrapper_tabs != null) {
			wrapper_tabs.setVisibility(View.VISIBLE);
		}

		ImageView logo = (ImageView) findViewById(R.id.imageView1);
		logo.setVisibility(View.VISIBLE);
	}

	/**
	 * Each alert is added under the tag "alert", so several can be on screen at once.
	 */
	public Alert showAlert(String message) {
		Alert dialog = new Alert();
		dialog.setMessage(message);
		dialog.show(getSupportFragmentManager(), "alert");
		return dialog;
	}

	public Alert showAlert(String message, DialogInterface.OnClickListener oc) {
		Alert dialog = new Alert();
		dialog.setMessage(message);
		// A null listener leaves the dialog without a click handler.
		if (oc != null) {
			dialog.setOnclick(oc);
		}

		dialog.show(getSupportFragmentManager(), "alert");
		return dialog;
	}

	/**
	 * A recoverable problem shows the Play Services dialog; any other problem shows an alert whose
	 * button finishes the activity. Both cases return false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				showAlert("This device is not supported.",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MainActivity.this.finish();
							}
						});
			}
			return false;
		}
		return true;
	}

	/**
	 * For example, an id stored with versionCode 5 is dropped once the app runs as versionCode 6,
	 * and onCreate then calls gcmRegister.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			return "";
		}

		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);

		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}

		return registrationId;
	}

	/**
	 * The context argument is unused; the file name comes from the class's simple name.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Saves the version next to the id so getRegistrationId can detect an app update.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * This is the package's versionCode, read from PackageManager for this app's own package name.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public void openCrm(Domain d) {
		CrmFragment f = new CrmFragment();
		f.setDomain(d);
		replaceFragment(f);
	}

	/**
	 * Shows the lead and records it under "active_lead" and its id under "active_lid", which
	 * getDeviceState reports. If serializing fails, the old "active_lead" stays while "active_lid"
	 * is still updated.
	 */
	public void openGrabbedLead(Domain d, JsonNode lead, String leadId) {
		LeadFragment f = new LeadFragment();
		f.setDomain(d);
		f.setLead(lead);
		replaceFragment(f);

		try {
			editor.putString("active_lead", mMapper.writeValueAsString(lead));
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		editor.putString("active_lid", leadId);
		editor.commit();
	}

	/**
	 * Opens the leads screen and records the domain name under "active_domain" for getDeviceState.
	 * Callers show pd before calling, and this method does not dismiss it.
	 */
	public void openLeadsList(Domain d) {
		LeadsFragment f = new LeadsFragment();
		f.setDomain(d);
		replaceFragment(f);

		editor.putString("active_domain", d.name);
		editor.commit();

		// Tracking
		EasyTracker easyTracker = EasyTracker.getInstance(MainActivity.this);
		easyTracker.send(MapBuilder.createEvent("Tab Clicked", "tab_clicked",
				"Leads", null).build());
	}

	/**
	 * Click handler for the Leads tab. With no domains it shows NoLeadsFragment, whereas init
	 * shows Settings in that case. With one domain it opens that domain directly, and with more it
	 * shows the tab list.
	 */
	public void openLeads(View v) {
		if (mDomains.size() == 0) {
			NoLeadsFragment f = new NoLeadsFragment();
			replaceFragment(f);
		} else if (mDomains.size() == 1) {
			pd.show();
			Domain d = mDomains.getDomain(0);
			openLeadsList(d);
		} else {
			replaceFragment(new LeadsTabFragment());

			// Tracking
			EasyTracker easyTracker = EasyTracker.getInstance(MainActivity.this);
			easyTracker.send(MapBuilder.createEvent("Tab Clicked",
					"tab_clicked", "Leads", null).build());
		}
	}

	public void openFAQ(View v) {
		replaceFragment(new FaqTabFragment());

		// Tracking
		EasyTracker easyTracker = EasyTracker.getInstance(MainActivity.this);
		easyTracker.send(MapBuilder.createEvent("Tab Clicked", "tab_clicked",
				"FAQ", null).build());
	}

	public void openSettings(View v) {
		replaceFragment(new SettingsTabFragment());

		// Tracking
		EasyTracker easyTracker = EasyTracker.getInstance(MainActivity.this);
		easyTracker.send(MapBuilder.createEvent("Tab Clicked", "tab_clicked",
				"Settings", null).build());
	}

	/**
	 * Sets all three tabs to their unselected icons; Leads keeps the dot variant, tag 3, while
	 * FLAG is non-empty.
	 */
	public void tabsReset() {
		ImageView leadsTab = (ImageView) findViewById(R.id.tabbutton1);
		if (!TextUtils.isEmpty(FLAG)) {
			leadsTab.setImageResource(R.drawable.leads_off_flag);
			leadsTab.setTag(LEADS_OFF_FLAG);
		} else {
			leadsTab.setImageResource(R.drawable.leads_off);
			leadsTab.setTag(LEADS_OFF);
		}
		leadsTab.setSelected(false);
		ImageView faqTab = (ImageView) findViewById(R.id.tabbutton2);
		faqTab.setImageResource(R.drawable.faq_off);
		faqTab.setSelected(false);
		ImageView settingsTab = (ImageView) findViewById(R.id.tabbutton3);
		settingsTab.setImageResource(R.drawable.settings_off);
		settingsTab.setSelected(false);
	}

	/**
	 * Resets the tabs and shows Leads as the selected one. The icon and tag depend on whether FLAG
	 * is non-empty.
	 */
	public void selectLeadsTab() {
		tabsReset();
		ImageView leadsTab = (ImageView) findViewById(R.id.tabbutton1);
		if (!TextUtils.isEmpty(FLAG)) {
			leadsTab.setImageResource(R.drawable.leads_on_flag);
			leadsTab.setTag(LEADS_ON_FLAG);
		} else {
			leadsTab.setImageResource(R.drawable.leads_on);
			leadsTab.setTag(LEADS_ON);
		}
		leadsTab.setSelected(true);
	}

	/**
	 * A network that is still connecting counts as available.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null
				&& activeNetworkInfo.isConnectedOrConnecting();
	}

	@Override
	protected void onResume() {
		// Checked again on every resume, so losing the network while paused finishes the activity
		// through the alert.
		if (!isNetworkAvailable()) {
			showAlert("Internet connection is mandatory.",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.finish();
						}
					});
		}
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The item is consumed, but no action is taken.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The action string must match the one used by whoever broadcasts notifications, or mReceiver
	 * never fires.
	 */
	private static final String ACTION_NOTIFY = "com.mivevik.fiftyninesec.action.notify";

	@Override
	public void onStart() {
		super.onStart();

		// Register mReceiver to receive messages.
		LocalBroadcastManager broadcaster = LocalBroadcastManager
				.getInstance(MainActivity.this);
		// Registered here and unregistered in onStop, so notifications only reopen leads while the
		// activity is visible.
		if (broadcaster != null) {
			broadcaster.registerReceiver(mReceiver, new IntentFilter(
					ACTION_NOTIFY));
		}

		// Start Tracking
		EasyTracker.getInstance(MainActivity.this).activityStart(this);
	}

	@Override
	public void onStop() {
		// Stop Tracking
		EasyTracker.getInstance(MainActivity.this).activityStop(this);

		// Unregister since the activity is not visible
		LocalBroadcastManager broadcaster = LocalBroadcastManager
				.getInstance(MainActivity.this);
		if (broadcaster != null) {
			// Mirrors the registration in onStart, so mReceiver is never left registered after
			// onStop.
			broadcaster.unregisterReceiver(mReceiver);
		}
		super.onStop();
	}

}
