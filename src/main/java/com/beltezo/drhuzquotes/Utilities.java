/*
 * Offers static helpers for server calls, app login and logout, and small device checks. Every
 * request here goes through getRemoteFile, which sends form data on a new thread and hands the
 * reply text to a listener on that same thread. checkForAppAuth hides the guarded view under a
 * login overlay wired by prepareRunnableAuth, sends the credentials, and moves the outcome to the
 * main thread with prepareRunnableMainThread before it touches views. Login state is kept through
 * AppsBuilderApplication and its shared preferences, which logout clears.
 */
package com.beltezo.drhuzquotes;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.beltezo.drhuzquotes.AppsBuilderApplication.ABResult;
import com.beltezo.drhuzquotes.AppsBuilderApplication.DownloadData;
import com.beltezo.drhuzquotes.AppsBuilderApplication.OnABAuthListener;
import com.beltezo.drhuzquotes.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.facebook.Session;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

	public static class FileRequestQueue {
	}

	public static void registerDevice(final Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		String url = app.getServer() + String.format(activity.getString(R.string.register_device), AppsBuilderApplication.getAppId(activity));
		HashMap<String, String> data = new HashMap<String, String>();

		data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
		data.put("device", Build.MODEL);

		getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				// Runs on the download thread. An empty or malformed reply makes JSONObject throw,
				// and the stored id then stays unchanged.
				try {
					AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("appsbuilderid"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, false);
	}

	/**
	 * Each call starts its own thread and returns at once. The listener always gets a
	 * DownloadData; after an IOException its _result is still the empty string set first, so a
	 * failure reaches callers as empty text.
	 */
	public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, boolean cache) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DownloadData response = new DownloadData();
				response._result = "";

				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

					// The data goes out as key=value pairs, each URL-encoded and joined by &, and
					// setDoOutput turns the request into a POST; null data leaves a GET. For
					// example, {email: "a b"} becomes email=a+b.
					if (data != null) {
						StringBuilder body = new StringBuilder();

						for (Map.Entry<String, String> entry : data.entrySet()) {
							body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
						}

						connection.setDoOutput(true);
						connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
					}

					response._result = read(connection.getInputStream());
					connection.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The listener is called off the main thread, so any listener that changes views
				// must post that work to the main thread.
				if (listener != null) {
					listener.onAsyncDownloadComplete(response);
				}
			}
		}).start();
	}

	private static String read(InputStream stream) {
		// The \A delimiter matches only the start of input, so next returns the whole stream as
		// one token; an empty stream has no token and gives the empty string.
		Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	public static String getCacheJsonFile(Context context) {
		try {
			return read(context.getAssets().open("app.json"));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();

		return info != null && info.isConnected();
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view's window token lets the keyboard close whichever view in the window has
		// focus.
		manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		// Gives null when pageoption or its mailing_list object is absent; the app JSON itself
		// must already be loaded.
		JSONObject pageoption = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption");

		return pageoption == null ? null : pageoption.optJSONObject("mailing_list");
	}

	public static View inflateLoginView(Activity activity) {
		// Passing false keeps the view detached, with content used only for layout parameters, so
		// callers must add the view themselves, as prepareRunnableAuth does.
		return activity.getLayoutInflater().inflate(R.layout.login, activity.findViewById(android.R.id.content), false);
	}

	public static void prepareDialogStyle(Activity activity, View view) {
		// ARGB 0xE0000000 is black at alpha 224 of 255, about 88% opaque. Making the overlay
		// clickable lets it consume touches, so the views behind it can't be reached.
		view.setBackgroundColor(0xE0000000);
		view.setClickable(true);
	}

	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yesClick, final Runnable noClick, boolean fixedViews) {
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);

		// Yes leaves the form in place, so a refused attempt can be retried; detaching the form is
		// up to yesClick.
		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				yesClick.run();
			}
		});
		view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.setVisibility(View.GONE);
				noClick.run();
			}
		});
	}

	public static void checkForAppAuth(final Activity activity, final View view, final OnABAuthListener listener, boolean fixedViews) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

		// Any stored timeout other than -1 counts as logged in, so success is reported at once and
		// no form is built.
		if (app.getTimeoutAuthentication(activity) != -1) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}

		// Both pageoption and auth must exist in the app JSON, since their lookups are
		// dereferenced directly.
		JSONObject auth = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption").optJSONObject("auth");
		final View loginView = inflateLoginView(activity);
		final EditText emailView = loginView.findViewById(R.id.email);
		final EditText passwordView = loginView.findViewById(R.id.password);
		final String facebookId = auth.optString("facebook_id");

		// Shared by the password and Facebook paths, it ignores its argument and always reports
		// SUCCESS. It changes views, so it must run on the main thread. It stores the auth
		// timeout, enables logout and invalidates the options menu so the menu is prepared again,
		// then detaches the form and shows the guarded view.
		final OnABAuthListener accepted = new OnABAuthListener() {
			@Override
			public void onAuthListener(ABResult result) {
				app.setTimeoutAuthentication(activity);
				app.setButtonLogout(activity, true, false);
				activity.invalidateOptionsMenu();
				((ViewGroup) loginView.getParent()).removeView(loginView);
				view.setVisibility(View.VISIBLE);
				listener.onAuthListener(ABResult.SUCCESS);
			}
		};

		// The guarded view stays hidden until the login is accepted; cancelling does not restore
		// it.
		view.setVisibility(View.GONE);
		prepareDialogStyle(activity, loginView);
		((TextView) loginView.findViewById(R.id.message)).setText(auth.optString("message"));
		emailView.setVisibility(View.VISIBLE);
		passwordView.setVisibility(View.VISIBLE);

		if (facebookId.length() > 0) {
			loginView.findViewById(R.id.facebook).setVisibility(View.VISIBLE);
			loginView.findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					app.facebookLoginClicked(activity, facebookId, null, accepted);
				}
			});
		}

		Runnable yesClick = new Runnable() {
			@Override
			public void run() {
				hideSoftwareKeyboard(activity);
				HashMap<String, String> data = new HashMap<String, String>();
				String url = app.getServer() + String.format(activity.getString(R.string.login), AppsBuilderApplication.getAppId(activity));

				data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
				data.put("email", emailView.getText().toString());
				data.put("password", passwordView.getText().toString());

				getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(DownloadData response) {
						// Stays false when the reply is empty or malformed or has no usable
						// success field, since each of these throws before the assignment.
						boolean success = false;

						try {
							success = new JSONObject(response._result).getBoolean("success");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						final boolean accept = success;
						// The outcome is handed to the main thread before any view changes; a
						// refusal leaves the form up for another try.
						AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
							@Override
							public void run() {
								if (accept) {
									accepted.onAuthListener(ABResult.SUCCESS);
								} else {
									app.getAbMessageBar(activity, false).show("Wrong email or password.", "OK", -1, null);
								}
							}
						});
					}
				}, false);
			}
		};

		Runnable noClick = new Runnable() {
			@Override
			public void run() {
				listener.onAuthListener(ABResult.FAILED);
			}
		};

		prepareRunnableAuth(activity, loginView, yesClick, noClick, fixedViews);
	}

	public static void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		Session session = Session.getActiveSession();
		HashMap<String, String> data = new HashMap<String, String>();
		String url = app.getServer() + String.format(activity.getString(R.string.logout), AppsBuilderApplication.getAppId(activity));

		// Local login state is cleared first, and synchronously with commit, so clearing it does
		// not depend on the request below succeeding.
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
		app.setUserProfile(activity, "");
		app.setButtonLogout(activity, false, false);

		if (session != null && session.isOpened()) {
			app.onClickLogout(activity);
		}

		data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
		getRemoteFile(activity, url, data, listener, false);
	}

	public static void verifyBluetooth(Activity activity, AppsBuilderApplication.OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		// Reports false both on hardware without a Bluetooth adapter, where getDefaultAdapter
		// gives null, and when the adapter is off; the listener is called synchronously.
		listener.callback(adapter != null && adapter.isEnabled());
	}
}
