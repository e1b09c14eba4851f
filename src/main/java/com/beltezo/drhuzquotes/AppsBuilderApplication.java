/*
 * Application-wide state and startup logic for a content app. Most settings are kept as keys in
 * one private SharedPreferences file named by AB_SHARED_PREFERENCES, while a few hot values (demo
 * flag, app id, the app JSON, the image queue and loader) sit in static fields for process-wide
 * reuse. An activity calls init first, which picks PUSH, DEMO or RELEASE mode and reports it
 * through the listener. Later steps such as checkAuthApp, mailingList, promoPopup and beacons each
 * finish by calling back, so callers can run them one after another. The app JSON's "categories"
 * tree is read and extended by position paths.
 */
package com.beltezo.drhuzquotes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.beltezo.drhuzquotes.Other.MessageBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderApplication extends Application implements Session.StatusCallback {

	public static final int AB_NOTIFICATION_PUSH = 1;
	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int MENU_LOGOUT = 16777201;
	public static final int MENU_PROFILE = 16777202;
	public static final String AB_SERVICES = "com.beltezo.drhuzquotes.intent.action.services";
	public static final String AB_BROADCAST = "com.beltezo.drhuzquotes.intent.action.broadcast";
	public static final String AB_BEACONS_SERVICES = "com.beltezo.drhuzquotes.intent.action.beacons_services";
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.beltezo.drhuzquotes.PUSH_INTENT";
	public static final String AB_SHARED_PREFERENCES = "com.beltezo.drhuzquotes.AB_SHARED_PREFERENCES";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	private static final String TAG = "AppsBuilderApplication";
	/**
	 * Shared by every caller and read back by getGoogleServicesLocationClient.
	 */
	public static LocationClient   mLocationClient;
	
	/**
	 * 1024 * 1024 * 4 = 4,194,304, handed to BitmapLruImageCache as its size limit.
	 */
	private static final int MEMORY_CACHE = 1024 * 1024 * 4; // 4 MB
	private static RequestQueue requestImgQueue;
	private static ImageLoader mImageLoader;
	private static ImageLoader.ImageCache mImageCache;
	private static WebView advWebView;

	private static boolean demo = false;
	
	/**
	 * Zero means not yet known; getAppId then fills it lazily from the app_id string resource.
	 */
	private static int APP_ID;
	private String server;
	/**
	 * Holds the last feed parsed by getFeed, which returns it.
	 */
	private JSONObject feeds;
	/**
	 * In-memory copy of the app JSON, mirrored under the "json" preference key by setJsonApp.
	 */
	private static JSONObject jsonApp;
	private boolean gpsEnabled;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTab;
	private boolean isLayoutTabSlide;
	private boolean noLandscape;
	private MediaPlayer player;
	
	public interface OnJobCompleteListener {
		void callback(ABResult result);
	}

    public interface OnABAuthListener {
        void onAuthListener(ABResult result);
    }

    public interface OnSuccessListener {
        void callback(boolean response);
    }

    public interface ABSwipeToRefreshListener {
        public void onRefresh();
    }

    public static enum ABResult {
		SUCCESS,
		FAILED
	}
	
	public enum ABMode {
		DEMO,
		RELEASE,
		PUSH
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Reads the stored Parse settings from preferences at process start.
		registerToExternalPushService(getApplicationContext());
	}

	public void registerToExternalPushService(Context context){
		getParseInfo(context);
	}
	
	/**
	 * A launch from a push notification carries AB_NOTIFICATION_PUSH_INTENT, and then only the
	 * PUSH callback runs and none of the setup below happens. Otherwise the layout flags are
	 * reset, demo and GPS come from string resources equal to "1", the server is set to the
	 * baseurl resource and saved, location and device registration start, and bluetooth
	 * notifications are switched on before the mode callback. In RELEASE mode the app id is parsed
	 * from the app_id resource, so a non-numeric value throws NumberFormatException.
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener listener) {
		if (activity.getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT) != null) {
			listener.callback(ABMode.PUSH);
		} else {
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			setAppDemo(activity.getString(R.string.demo).equals("1"));
			setServer(activity, null);
			setGpsEnabled(activity.getString(R.string.gps).equals("1"));
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.initUserLocationRetrieve(activity, this);
			Utilities.registerDevice(activity);
			enableBluetoothNotification(getApplicationContext(), true);
			
			if (isDemoApp()) {
				listener.callback(ABMode.DEMO);
			} else {
				setAppId(activity, Integer.parseInt(activity.getString(R.string.app_id)));
				listener.callback(ABMode.RELEASE);
			}
		}
	}
	
	/**
	 * True only when the app JSON has a "beacons" array with at least one entry.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean hasBeacons = false;
		
		if (getJsonApp(activity).has("beacons")) {
			JSONArray jsbeacons = getJsonApp(activity).optJSONArray("beacons");
			
			if (jsbeacons.length() > 0) {
				hasBeacons = true;
			}
		}
		
        return hasBeacons;		
	}

	/**
	 * MessageBar.getInstance is called for each request, and init runs again every time with the
	 * given activity and keyboard flag.
	 */
	public MessageBar getAbMessageBar(Activity activity, boolean noKeyboard) {
		MessageBar mMessageBar = MessageBar.getInstance(activity);
		mMessageBar.init(activity, noKeyboard);

		return mMessageBar;
	}

	/**
	 * When no client exists yet, AppsBuilderExtra.setUserLocationRetrieve is asked to set one up,
	 * and the method returns whatever the static field holds after that call.
	 */
	public static LocationClient getGoogleServicesLocationClient(Context context) {
		if (mLocationClient == null) {
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.setUserLocationRetrieve(context);
		}
		
		return mLocationClient;
	}
	
	private void setAppDemo(boolean demoEnabled) {
		demo = demoEnabled;
	}
	
	public static boolean isDemoApp() {
		return demo;
	}
	
	/**
	 * Built once per process from the first activity's cache directory, using the path_cache
	 * format filled with the app_id resource plus "/images", and started right away so requests
	 * added later get processed.
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
        if (requestImgQueue == null) {
        	requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images")), new BasicNetwork(new HurlStack()));
        	requestImgQueue.start();
        }
        
        return requestImgQueue;
	} 
	
	public static void addImageRequest(Activity activity, ImageRequest imageRequest) {
		getRequestImgQueue(activity).add(imageRequest);
	}
	
	/**
	 * Built once, the loader shares the image request queue and a 4 MB in-memory bitmap cache, so
	 * every screen hits the same memory and disk caches.
	 */
	public static ImageLoader getImageLoader(Activity activity) {
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
	    	mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		  
	    }
	    
	    return mImageLoader;
	} 
	
	public boolean noLandscape() {
		return noLandscape;
	}
	
	public void setNoLandscape(boolean noland) {
		noLandscape = noland;
	}
	
	private void setGpsEnabled(Boolean enabled) {
		gpsEnabled = enabled;
	}
	
	public boolean getGpsEnabled() {
		return gpsEnabled;
	}
	
	/**
	 * Each flag is committed on its own; both are read back by the two getters below, which
	 * default to false.
	 */
	public void setButtonLogout(Context context, boolean enabled, boolean isHome) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", isHome).commit();
	}
	
	public boolean getButtonLogoutEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}
	
	public boolean isButtonMenuLogoutHome(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}

	public void enableBluetoothNotification(Context context, boolean enabled) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("enabled_bluetooth_notification", enabled).commit();
	}
	
	public boolean isEnabledBluetoothNotification(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("enabled_bluetooth_notification", false);
	}

	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}
	
	public void setAppLayoutFixedMenu(Boolean enabled) {
		isLayoutFixedMenu = enabled;
	}
	
	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}
	
	public void setAppLayoutTab(Boolean enabled) {
		isLayoutTab = enabled;
	}
	
	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}
	
	public void setAppLayoutTabSlide(Boolean enabled) {
		isLayoutTabSlide = enabled;
	}

	/**
	 * Builds a JSON object with keys gcm_sender, app_key and app_secret and stores its string
	 * under "urbanairship".
	 */
	public static void setUrbanairshipInfo(Context context, String gcmSenderId, String appKey, String appSecret) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		if(gcmSenderId == null && appKey == null && appSecret == null) {
			editor.remove("urbanairship").commit();
		}
		
		JSONObject infos = new JSONObject();
		
		try {
            infos.put("gcm_sender", gcmSenderId);
            infos.put("app_key", appKey);
            infos.put("app_secret", appSecret);
		} catch (JSONException e) {			
			e.printStackTrace();
		}
		
		editor.putString("urbanairship", infos.toString()).commit();
	}
	
	/**
	 * A stored value that cannot be parsed makes this return null, while a missing key parses the
	 * "{}" default into an empty object.
	 */
	public JSONObject getUrbanairshipInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		JSONObject urbanairshipInfo = null;
		
		try {
			urbanairshipInfo = new JSONObject(settings.getString("urbanairship", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return urbanairshipInfo;
	}
	
	/**
	 * When both values are null the "parse" key is removed. Otherwise the object is stored, and
	 * since org.json's put drops a name whose value is null, passing only a client key saves
	 * {"client_key": ...}.
	 */
	public static void setParseInfo(Context context, String applicationId, String clientKey) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		if(applicationId == null && clientKey == null) {
			editor.remove("parse").commit();
		} else {
			JSONObject infos = new JSONObject();
			
			try {
				infos.put("application_id", applicationId);
				infos.put("client_key", clientKey);
			} catch (JSONException e) {			
				e.printStackTrace();
			}
			
			editor.putString("parse", infos.toString()).commit();
		}
	}
	
	/**
	 * Returns an empty object both when nothing is stored and when the stored string fails to
	 * parse.
	 */
	public JSONObject getParseInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		JSONObject	parseInfo = new JSONObject();
		
		try {
			parseInfo = new JSONObject(settings.getString("parse", "{}"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return parseInfo;
	}
	
	/**
	 * Stores the current time in epoch milliseconds; the getter returns -1 when this has never
	 * run.
	 */
	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}
	
	public long getTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
	}
	
	/**
	 * Returns true only on the first call after install or data clear, because that call writes
	 * false back before returning.
	 */
	public boolean isFirstStart(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Boolean firstStart = settings.getBoolean("first_start", true);
        
        if (firstStart) {
        	settings.edit().putBoolean("first_start", false).commit();
        }
        
    	return firstStart;
	}
	
	public static void setAppsBuilderId(Context context, String appsbuilderid) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", appsbuilderid).commit();
	}
	
	/**
	 * Returns an empty string when no id has been saved.
	 */
	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String appsbuilderid = settings.getString("appsbuilderid", "");

		return appsbuilderid;
	}
	
	public void setAppId(Activity activity, int appId) {
		APP_ID = appId;
	}

	/**
	 * A null or empty server falls back to the baseurl string resource, and the chosen value is
	 * saved under "server" for getServer's demo path.
	 */
	public void setServer(Activity activity, String server) {
		if (server != null && !TextUtils.isEmpty(server)) {
			this.server = server;
		} else {
			this.server = activity.getString(R.string.baseurl);
		}
		
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", this.server).commit();
	}
	
	/**
	 * Outside demo mode the baseurl resource always wins, whatever was set before. In demo mode
	 * the field is kept, and only when it is null is it reloaded from the saved "server"
	 * preference, defaulting to baseurl.
	 */
	public String getServer() {
		if (!isDemoApp()) {
			server = getString(R.string.baseurl);
		} else if (server == null) {
			SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			server  = settings.getString("server", getString(R.string.baseurl));
		}
		
		return server ;
	}
	
	/**
	 * Parses the app_id resource on first use, so a value of 0 is re-parsed on every call.
	 */
	public static int getAppId(Context context) {
		if (APP_ID == 0) {
			APP_ID = Integer.parseInt(context.getString(R.string.app_id));
		}
		
		return APP_ID;
	}

	/**
	 * Hands a feed across activities through preferences: the object is saved under the current
	 * time in milliseconds, and that key is returned for getFeed.
	 */
	public String setNextFeed(Activity activity, JSONObject feeds) {
		String key = String.valueOf(System.currentTimeMillis());
		
		try {
			activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, feeds.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return key;
	}

	/**
	 * Reads and removes the key in one go, so each key can be used once. A missing key yields "",
	 * which fails to parse, and the last successfully parsed feed is returned unchanged.
	 */
	public JSONObject getFeed(Activity activity, String key) {
		String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
		activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();
		
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return feeds;
	}
	
	/**
	 * Null input is ignored, so neither the cache nor the saved copy is cleared by it.
	 */
	public static void setJsonApp(Context context, JSONObject infos) {
		if (infos != null) {
			jsonApp = infos;
			
			SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("json", infos.toString()).commit();
		}
	}
	
	/**
	 * Loads lazily. The saved "json" preference comes first, then Utilities.getCacheJsonFile when
	 * that is empty. If parsing fails the field stays null and is returned as null. With a
	 * non-zero app id the parsed object is saved back to preferences.
	 */
	public static JSONObject getJsonApp(Context context) {
		if (jsonApp == null) {
			String sInfos = "";
			sInfos = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("json", "");
			
			if (TextUtils.isEmpty(sInfos)) {
				sInfos = Utilities.getCacheJsonFile(context);
			}
			
			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (getAppId(context) != 0) {
				setJsonApp(context, jsonApp);
			}
		}

		return jsonApp;
	}
	
	public void setFacebookPreferences(boolean authentication) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}

	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}

	public void setMailingListRegistered(boolean registered) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", registered).commit();
	}	
	
	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}
	
	public MediaPlayer getMediaPlayer() {
		if (player == null) {
			player = new MediaPlayer();
		}
		
		return player;
	}

	/**
	 * Succeeds only when the JSON is non-null and has a non-empty "categories" array; the activity
	 * argument is not consulted.
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject json) {
		if (json != null) {
			if (json.has("categories")) {
				JSONArray jcategories = json.optJSONArray("categories");
				if (jcategories.length() > 0) {
					return ABResult.SUCCESS;
				} else {
					return ABResult.FAILED;
				}
			}
		}
		
		return ABResult.FAILED;
	}
	
	public void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
		Utilities.logout(activity, listener);
	}
	
	/**
	 * Auth is active when json.pageoption.auth exists and its "enable" flag is true, a missing
	 * flag counting as true. Then Utilities.checkForAppAuth runs on the UI thread and is left to
	 * call the listener. In every other case the listener gets SUCCESS at once on the calling
	 * thread.
	 */
	public void checkAuthApp(final Activity activity, final View view, JSONObject json, final OnABAuthListener listener, final boolean fixedViews) {
		JSONObject auth = null;
		boolean enable = false;
		
		try {
			if (json != null) {
				if (json.has("pageoption")) {
					auth = json.optJSONObject("pageoption").optJSONObject("auth");
				}
			}
			if (auth != null) {
				enable = auth.optBoolean("enable", true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		if (auth != null && enable) {
			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, fixedViews);
				}
			});
		} else {
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}
	
	/**
	 * With a null activity the runnable is silently dropped.
	 */
	public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
		if (parent != null) {
			parent.runOnUiThread(runnable);
		}
	}
	
	/**
	 * When pageoption exists but has no "auth" entry, the saved logout-button flags are reset to
	 * false. A missing pageoption leaves them as they are.
	 */
	public void checkForAuth(Activity activity) {
		JSONObject jsonApp = getJsonApp(activity);

		try {
			JSONObject pageoption = jsonApp.optJSONObject("pageoption");
			
			if (pageoption != null) {
				if (!pageoption.has("auth")) {
					setButtonLogout(activity, false, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Offers sign-up only when the mailing-list config is enabled and the user has not answered
	 * before. Either answer marks the user as registered, so the dialog appears at most until an
	 * answer is given. Without the offer the callback fires at once with SUCCESS.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		JSONObject mailingList = Utilities.getMailingListEnabled(activity);

		if (mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()) {
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");
			
			// Handler for the confirm button. An empty or invalid address shows a retry message
			// and does not call back, so the dialog stays open. A valid one hides the login view,
			// posts the email to the mailing_list_register endpoint with no response listener, and
			// calls back with SUCCESS only after the user taps OK on the thanks message.
			final Runnable yesClick = new Runnable() {
				@Override
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);					
					boolean cancel = false;
					// Looked up on the activity, so this relies on the dialog view having been
					// attached to the activity's hierarchy by prepareRunnableAuth.
					EditText emailView = activity.findViewById(R.id.email);

					String emailSet = emailView.getText().toString();
					EmailValidator ev = EmailValidator.getInstance();

					if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
						cancel = true;
					}

					MessageBar mMessageBar = getAbMessageBar(activity, false);
					if (cancel) {
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
							}
						});						
					} else {
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);

						HashMap<String, String> data = new HashMap<String, String>();
						String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
						
						data.put("email", emailSet);

						Utilities.getRemoteFile(activity, sUrl, data, null, false);
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);
							}
						});
					}
				}
			};

			// Declining also counts as registered, so the user is not asked again.
			final Runnable noClick = new Runnable() {
				@Override
				public void run() {
					AppsBuilderApplication.this.setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};

			// Views are inflated and filled on the UI thread, then Utilities.prepareRunnableAuth
			// wires the two handlers above to the dialog.
			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					View view = Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity, view);

					TextView messageView = view.findViewById(R.id.message);
					EditText emailView = view.findViewById(R.id.email);

					messageView.setText(mailingListMessage);
					emailView.setHint("email@");

					emailView.setText("");
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);

					Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
				}
			});
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}

	/**
	 * Fetches the promo for this app id from the get_promo_popup endpoint. An empty "message" and
	 * any failure, including unparsable JSON, both report SUCCESS, so the startup chain always
	 * goes on. A non-empty message is shown as HTML in an overlay.
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);

		AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));
		
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					final String content = new JSONObject(response._result).optString("message");

					if (TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					} else {
						final LayoutInflater inflater = activity.getLayoutInflater();
						final ViewGroup container = activity.findViewById(android.R.id.content);

						// Posted to the content view, so inflating and loading the page happen on
						// the UI thread whatever thread delivered the download.
						container.post(new Runnable() {
							@Override
							public void run() {
								// Inflating with the content view as parent attaches the popup
								// over the current screen.
								final View mContainer = inflater.inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);

								mContainer.setVisibility(View.VISIBLE);
								WebView mWebView = mContainer.findViewById(R.id.content);
								TextView mButton = mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});

								// The server URL serves as base, so relative links and images in
								// the promo HTML resolve against it.
								mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);
	}

	/**
	 * Walks the category tree by index path and attaches childCategories as the "child" array of
	 * the last node. For path [2, 0] it goes categories[2].child, then sets child on entry 0 of
	 * that array. Only the in-memory app JSON changes; nothing is saved to preferences here, and a
	 * bad index is caught and printed.
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
		if (position != null && position.size() != 0) {
			try {
				JSONArray categories = getJsonApp(activity).getJSONArray("categories");
				int i = 0;
				
				for (i = 0; i < position.size() - 1; i++) {
					categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
				}

				categories.getJSONObject(position.get(i)).put("child", childCategories);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Uses the same index-path walk as addContentToTree but returns the node reached. A null or
	 * empty path returns the whole app JSON, and a broken path returns null.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> positions) {
        JSONObject json = getJsonApp(activity);
        
		if (positions != null && positions.size() != 0) {
			try {
				JSONArray categories = json.getJSONArray("categories");
				int i = 0;

				for (i = 0; i < positions.size() - 1; i++) {
					categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");
				}
				
				json = categories.getJSONObject(positions.get(i));
			} catch (NullPointerException e){
				e.printStackTrace();
				json = null;
			} catch (JSONException e) {
				e.printStackTrace();
				json = null;
			}			
		}
		
		return json;
	}
	
	/**
	 * Saved by facebookLoginClicked for use when the session callback arrives later in call.
	 */
	private OnABAuthListener authCallback;
	private Activity activity;
	/**
	 * Set once a login attempt actually opens or requests a session.
	 */
	public boolean facebookSessionStarted = false;
	
	/**
	 * Keeps the activity and callback for the asynchronous session result. A session is restored
	 * from saved state when possible, otherwise built with the given app id, then made active. A
	 * cached token opens it straight away. A session that is new, closed or failed is opened only
	 * when the network is available; without it a message bar is shown and the callback is never
	 * called.
	 */
	public void facebookLoginClicked(Activity activity, String facebookId, Bundle savedInstanceState, OnABAuthListener callback){
		this.activity = activity;
		this.authCallback = callback;
		
		Session session = null;
		
		if (session == null) {
		    if (savedInstanceState != null) {
		        session = Session.restoreSession(activity, null, this, savedInstanceState);
		    }
		    if (session == null) {
		        session = new Session.Builder(activity).setApplicationId(facebookId).build();
		    }
		    Session.setActiveSession(session);
		    if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
		        session.openForRead(new Session.OpenRequest(activity).setCallback(this));
		    }
		}
		if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
			if (Utilities.isNetworkAvailable(activity)) {
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				} else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}
			} else {
				AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();
				app.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
			}
		}
	}
	
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	}

	/**
	 * An opened session marks Facebook auth in preferences and reports SUCCESS right away. The
	 * access token is posted to the facebook_register endpoint on a background thread, and the
	 * returned user_profile is saved when it arrives, so the profile may not be stored yet when
	 * the callback runs. Any error while reading the response is ignored.
	 */
	private void facebookView(final Session session) {
        if (session.isOpened()) {
        	setFacebookPreferences(true);
        	
        	new Thread(new Runnable() {
				@Override
				public void run() {
					final AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();
					HashMap<String, String> data = new HashMap<String, String>();
					String url = app.getServer() + String.format(getString(R.string.facebook_register), getAppId(activity));
					
					data.put("token", session.getAccessToken());
					
					Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;

							try {
								JSONObject jResponse = new JSONObject(sResponse);
			    				app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {
							}
						}
					}, false);
				}
			}).start();
        	
        	authCallback.onAuthListener(ABResult.SUCCESS);
        } else if (facebookSessionStarted && session.isClosed()) {
        } 
	}

	/**
	 * Closes the active session and clears its token and the Facebook auth flag, but only when the
	 * session is not already closed.
	 */
	public void onClickLogout(Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();
		Session session = Session.getActiveSession();
		   
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);
		}
	}
	
	/**
	 * Syncs the beacons listed in the app JSON into the local database. All stored beacons are
	 * disabled first, then each listed id is updated when already stored or added otherwise.
	 * Beacons missing from the list stay in the table but disabled. After the database is closed,
	 * Utilities.verifyBluetooth runs, and the callback fires once it answers, with SUCCESS
	 * whatever the response.
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		if (!hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		} else {
			JSONObject json = getJsonApp(getApplicationContext());
			JSONObject ibeacon;
			JSONArray ibeacons = json.optJSONArray("beacons");
			
			if (ibeacons != null && ibeacons.length() > 0) {
				List<Integer> ids = new ArrayList<Integer>();

				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				dbHelper.disableAllBeacons();
				
				Cursor cursor = dbHelper.getAllBeacons();
				
				// Existing ids are gathered first, so each JSON entry can be sent to updateBeacon
				// or addBeacon.
				while (cursor.moveToNext()) {
					ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
				}
				
				for (int x = 0; x < ibeacons.length(); x++) {
					ibeacon = ibeacons.optJSONObject(x);
					
					if (ids.contains(ibeacon.optInt("id"))) {
						dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					} else {
						dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					}
				}

				dbHelper.close();
				
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					@Override
					public void callback(boolean response) {
						callback.callback(ABResult.SUCCESS);
					}
				});
			}
		}
	}
	
	public void setUserProfile(Context context, String profile) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", profile).commit();
	}

	public String getUserProfile(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}
	
	/**
	 * A profile counts as present only when its stored string is longer than three characters: ""
	 * or "{}" give false, while {"a":1} (seven characters) gives true.
	 */
	public boolean enabledUserProfile(Context context) {
		String profile = getUserProfile(context);
		return profile.length() > 3;
	}
	
	/**
	 * Result of a remote download: _result holds the response body as text, which promoPopup and
	 * facebookView parse as JSON.
	 */
	static final class DownloadData {
	    public String _result;
	    public Bundle _args;
	}
	
	public interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData response);
	}
	
	public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject json);
	}
	
	public interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue response);
	}
}
