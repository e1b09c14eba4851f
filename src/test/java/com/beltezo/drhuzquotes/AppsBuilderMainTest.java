package com.beltezo.drhuzquotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.beltezo.drhuzquotes.AppsBuilderApplication.ABResult;
import com.facebook.Session;

import contentserver.ContentServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderMainTest {

	/**
	 * write puts the server's files in this folder, and the server reads them on each request, so
	 * they may be written after the server starts.
	 */
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private ContentServer server;
	private AppsBuilderApplication app;
	private final List<ABResult> results = new ArrayList<ABResult>();

	@Before
	public void setUp() throws Exception {
		server = new ContentServer(data.getRoot(), 8765);
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		// jsonApp and mLocationClient are static and would carry over between tests. jsonApp is
		// private, so reflection clears it, with a null target because the field is static.
		Field jsonApp = AppsBuilderApplication.class.getDeclaredField("jsonApp");
		jsonApp.setAccessible(true);
		jsonApp.set(null, null);
		AppsBuilderApplication.mLocationClient = null;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private AppsBuilderMain launch(String json) throws Exception {
		AppsBuilderApplication.setJsonApp(app, new JSONObject(json));
		return Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Runs up to 100 rounds of a 50 ms sleep plus 50 ms of main-looper time, about 5 s of real
		// time. The sleep lets download threads finish, and idleFor runs the work they post. The
		// final assert fails the test on a timeout.
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(done.call());
	}

	private static String bar(Activity activity) {
		TextView message = activity.findViewById(R.id.mbMessage);
		// Takes the message view's parent as the bar and gives null when no bar was inflated or
		// the bar is hidden, so a hidden bar can be told apart from an empty message.
		return message != null && ((View) message.getParent()).getVisibility() == View.VISIBLE ? message.getText().toString() : null;
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private void write(String name, String text) throws Exception {
		Files.writeString(new File(data.getRoot(), name).toPath(), text);
	}

	@Test
	public void launchRegistersTheDeviceAndRunsTheChainToThePromo() throws Exception {
		// The server answers with promo_<last path segment>.html, so this file is found only when
		// the app id in the promo URL is 1234.
		write("promo_1234.html", "<b>Quote of the day</b>");
		AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();

		waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
		// A non-empty id shows that the server's register_device answer was stored; this server
		// gives a device that has no id a random UUID.
		assertFalse(AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
		assertTrue(app.isEnabledBluetoothNotification(app));
	}

	@Test
	public void pushShowsItsTextAndStartsNothingElse() {
		Intent intent = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "New quote");
		AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();

		assertEquals("New quote", bar(activity));
		// The location client staying null is how this test sees that the startup chain did not
		// run.
		assertNull(AppsBuilderApplication.mLocationClient);
	}

	@Test
	public void integrityFailedStopsTheChain() throws Exception {
		// Startup stops at the empty categories array, before the enabled mailing list can put up
		// its form.
		AppsBuilderMain activity = launch("{\"categories\": [], \"pageoption\": {\"mailing_list\": {\"enable\": true}}}");

		assertEquals("The app content is not available.", bar(activity));
		assertNull(activity.findViewById(R.id.login));
	}

	@Test
	public void contentFallsBackToTheShippedFileAndWalksTheTree() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// Each list is a path of indexes, one per tree level; [0, 5] names a child that the
		// content lacks and gives null rather than throwing.
		assertEquals("Love", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 1))).getString("title"));
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 5))));
		assertFalse(AppsBuilderApplication.hasBeacons(activity));

		// Adds the array as children of top-level entry 1, which the path [1, 0] then reaches.
		app.addContentToTree(activity, new ArrayList<Integer>(Arrays.asList(1)), new JSONArray("[{\"title\": \"Contact\"}]"));
		assertEquals("Contact", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(1, 0))).getString("title"));
	}

	@Test
	public void settingsHandOnAFeedOnceAndKnowTheFirstStart() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String key = app.setNextFeed(activity, new JSONObject("{\"title\": \"Life\"}"));

		assertEquals("Life", app.getFeed(activity, key).getString("title"));
		// getFeed hands the feed over only once: the key is gone from the shared preferences after
		// the read.
		assertFalse(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(key));
		assertTrue(app.isFirstStart(app));
		assertFalse(app.isFirstStart(app));
	}

	@Test
	public void imagesLoadFromTheServerAndStayInTheCache() throws Exception {
		new File(data.getRoot(), "files").mkdir();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", new File(data.getRoot(), "files/quote.png"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Bitmap[] loaded = new Bitmap[1];
		ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// Volley first calls this synchronously with a null bitmap when the image isn't
				// cached, so waitFor checks for a bitmap rather than for a call.
				loaded[0] = response.getBitmap();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};

		AppsBuilderApplication.getImageLoader(activity).get("http://127.0.0.1:8765/files/quote.png", listener);
		waitFor(() -> loaded[0] != null);
		assertEquals(3, loaded[0].getWidth());
		// A maximum width and height of 0 ask for the unscaled entry, which is the key the load
		// above was cached under.
		assertTrue(AppsBuilderApplication.getImageLoader(activity).isCached("http://127.0.0.1:8765/files/quote.png", 0, 0));
	}

	@Test
	public void messageBarButtonHidesItAndCallsTheListener() throws Exception {
		AppsBuilderMain activity = launch("{\"categories\": [{}]}");
		app.getAbMessageBar(activity, true).show("Saved", "UNDO", -1, () -> results.add(ABResult.SUCCESS));
		assertEquals("Saved", bar(activity));

		// The button hides the bar before calling the listener, so both checks hold straight after
		// the synchronous click.
		click(activity, R.id.mbButton);
		assertNull(bar(activity));
		assertEquals(1, results.size());

		app.getAbMessageBar(activity, false).show("Done", "OK", -1, null);
		click(activity, R.id.mbButton);
		assertNull(bar(activity));
	}

	@Test
	public void locationClientAnswersTheLastKnownLocation() throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(45.5);
		// The LocationClient used here asks the GPS provider first, so this location is the one
		// returned.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		AppsBuilderMain activity = launch("{\"categories\": [{}]}");

		// That client gives null until connect is called, so a value here also shows that startup
		// connected it; a delta of 0 demands exactly 45.5.
		assertEquals(45.5, AppsBuilderApplication.getGoogleServicesLocationClient(activity).getLastLocation().getLatitude(), 0);
	}

	@Test
	public void loginRefusedThenAcceptedAndLogoutAsksAgain() throws Exception {
		// The server accepts a login when a line equals the email, a space and the password.
		write("accounts.txt", "ann@example.com secret\n");
		AppsBuilderMain activity = launch("{\"categories\": [{}], \"pageoption\": {\"auth\": {\"message\": \"Members only\"}}}");
		assertEquals("Members only", ((TextView) activity.findViewById(R.id.message)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.main).getVisibility());

		type(activity, R.id.email, "ann@example.com");
		type(activity, R.id.password, "wrong");
		click(activity, R.id.yes);
		// The refusal comes back on a download thread and is shown from the main looper, hence the
		// wait.
		waitFor(() -> "Wrong email or password.".equals(bar(activity)));
		assertFalse(app.getButtonLogoutEnabled(activity));

		type(activity, R.id.password, "secret");
		click(activity, R.id.yes);
		// Acceptance removes the form from its parent, so a lookup by id then finds nothing.
		waitFor(() -> activity.findViewById(R.id.login) == null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main).getVisibility());
		assertTrue(app.getTimeoutAuthentication(activity) != -1);

		RoboMenu menu = new RoboMenu(activity);
		// The logout item can only be found after onPrepareOptionsMenu has run; the second call
		// shows the item is gone after logout.
		activity.onPrepareOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(AppsBuilderApplication.MENU_LOGOUT));
		waitFor(() -> activity.findViewById(R.id.login) != null);
		assertEquals(-1, app.getTimeoutAuthentication(activity));
		activity.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(AppsBuilderApplication.MENU_LOGOUT));
	}

	@Test
	public void loginCancelledFailsAndAStoredLoginSucceedsAtOnce() throws Exception {
		JSONObject json = new JSONObject("{\"categories\": [{}], \"pageoption\": {\"auth\": {}}}");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppsBuilderApplication.setJsonApp(app, json);

		// Neither the cancel path nor the stored-timeout path waits on the server, so no waitFor
		// is used.
		app.checkAuthApp(activity, new View(activity), json, result -> results.add(result), false);
		click(activity, R.id.no);
		// Cancelling hides the form but leaves it attached, so it is still found by id.
		assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());

		app.setTimeoutAuthentication(activity);
		app.checkAuthApp(activity, new View(activity), json, result -> results.add(result), false);
		assertEquals(Arrays.asList(ABResult.FAILED, ABResult.SUCCESS), results);

		// Without an auth object, checkForAuth turns off the logout button that was just turned
		// on.
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"pageoption\": {}}"));
		app.setButtonLogout(activity, true, false);
		app.checkForAuth(activity);
		assertFalse(app.getButtonLogoutEnabled(activity));
	}

	@Test
	public void mailingListRefusesABadEmailThenRegistersAGoodOne() throws Exception {
		write("promo_1234.html", "Hello");
		AppsBuilderMain activity = launch("{\"categories\": [{}], \"pageoption\": {\"mailing_list\": {\"enable\": true, \"message\": \"Join us\", \"message_thx\": \"Thanks!\"}}}");
		assertEquals("Join us", ((TextView) activity.findViewById(R.id.message)).getText().toString());

		// The bad address is refused before any request, so the message is there straight after
		// the click.
		type(activity, R.id.email, "ann@");
		click(activity, R.id.yes);
		assertEquals("Please insert a valid email.", bar(activity));
		assertFalse(app.getMailingListRegistered());

		type(activity, R.id.email, "ann@example.com");
		click(activity, R.id.yes);
		assertEquals("Thanks!", bar(activity));
		click(activity, R.id.mbButton);
		waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
		// The server appends each posted email with a newline, so exactly one line shows that the
		// refused address was never sent.
		assertEquals("ann@example.com\n", Files.readString(new File(data.getRoot(), "mailing_list.txt").toPath()));
	}

	@Test
	public void mailingListNoGoesOnAndIsRemembered() throws Exception {
		write("promo_1234.html", "Hello");
		AppsBuilderMain activity = launch("{\"categories\": [{}], \"pageoption\": {\"mailing_list\": {\"enable\": true}}}");

		click(activity, R.id.no);
		// Declining still sets the registered flag, and the file never being created shows that no
		// email was posted.
		assertTrue(app.getMailingListRegistered());
		waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
		assertFalse(new File(data.getRoot(), "mailing_list.txt").exists());
	}

	@Test
	public void promoShowsTheServerMessageAndAnEmptyOneGoesOnAtOnce() throws Exception {
		write("promo_1234.html", "<b>Quote of the day</b>");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		app.promoPopup(activity, result -> results.add(result));
		waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
		WebView webView = activity.findViewById(R.id.content);
		// The server escapes the HTML into a JSON string, and the WebView must get the original
		// markup back.
		assertEquals("<b>Quote of the day</b>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
		assertTrue(results.isEmpty());
		click(activity, R.id.mbButton);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.promopopupContainer).getVisibility());

		new File(data.getRoot(), "promo_1234.html").delete();
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		app.promoPopup(other, result -> results.add(result));
		// A missing promo file makes the server answer with an empty message. A count of two shows
		// that the first popup reported once on dismissal and the empty one reported without
		// showing anything.
		waitFor(() -> results.size() == 2);
		assertNull(other.findViewById(R.id.promopopupContainer));
	}

	@Test
	public void facebookLoginStoresTheServerProfileAndLogoutClosesTheSession() throws Exception {
		AppsBuilderMain activity = launch("{\"categories\": [{}], \"pageoption\": {\"auth\": {\"facebook_id\": \"42\"}}}");

		click(activity, R.id.facebook);
		String token = Session.getActiveSession().getAccessToken();
		// The server's facebook_register reply echoes the posted token inside user_profile, which
		// becomes the stored profile text.
		waitFor(() -> app.getUserProfile(app).contains(token));
		assertNull(activity.findViewById(R.id.login));

		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(AppsBuilderApplication.MENU_LOGOUT));
		// Both are asserted without waiting, so closing the session and clearing the profile must
		// happen synchronously on selection.
		assertTrue(Session.getActiveSession().isClosed());
		assertEquals("", app.getUserProfile(app));
	}

	@Test
	public void facebookLoginWithoutNetworkSaysSo() throws Exception {
		AppsBuilderMain activity = launch("{\"categories\": [{}], \"pageoption\": {\"auth\": {\"facebook_id\": \"42\"}}}");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		click(activity, R.id.facebook);
		assertEquals("Check your internet connection", bar(activity));
	}

	@Test
	public void beaconsAreWrittenThenUpdatedAndTheGoneOneDisabled() throws Exception {
		write("promo_1234.html", "Hello");
		AppsBuilderMain activity = launch("{\"categories\": [{}], \"beacons\": [{\"id\": 1, \"enabled\": true, \"uuid\": \"a\"}, {\"id\": 2, \"enabled\": true, \"uuid\": \"b\"}]}");
		waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
		click(activity, R.id.mbButton);
		assertEquals(2, new DBBeaconsAdapter(app).open().getAllBeacons().getCount());

		// Beacon 1 changes its uuid, and beacon 2 is left out of the new JSON.
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\": [{\"id\": 1, \"enabled\": true, \"uuid\": \"c\"}]}"));
		app.beacons(activity, result -> results.add(result));
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);

		Cursor cursor = new DBBeaconsAdapter(app).open().getAllBeacons();
		cursor.moveToFirst();
		// The test expects rows in id order; the missing beacon 2 keeps its row, but with enabled
		// set to 0.
		assertEquals("c", cursor.getString(cursor.getColumnIndex("uuid")));
		assertEquals(1, cursor.getInt(cursor.getColumnIndex("enabled")));
		cursor.moveToNext();
		assertEquals("b", cursor.getString(cursor.getColumnIndex("uuid")));
		assertEquals(0, cursor.getInt(cursor.getColumnIndex("enabled")));
	}
}
