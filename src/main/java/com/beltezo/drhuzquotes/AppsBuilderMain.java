/*
 * Launch activity that runs the app's start-up. A push-notification launch only shows the
 * notification text in a message bar. Any other mode checks the bundled app JSON and then
 * authenticates. A successful sign-in starts mailing-list, promo popup and beacon steps, each
 * begun from the previous step's callback so they run strictly one after another. The menu offers
 * Logout when enabled, and logging out runs authentication again.
 */
package com.beltezo.drhuzquotes;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.beltezo.drhuzquotes.AppsBuilderApplication.ABMode;
import com.beltezo.drhuzquotes.AppsBuilderApplication.ABResult;

import org.json.JSONObject;

public class AppsBuilderMain extends Activity {

	private AppsBuilderApplication app;

	public interface OnABModeListener {
		void callback(ABMode mode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		app = (AppsBuilderApplication) getApplication();
		// The start-up work runs inside this listener, so nothing below depends on init having
		// returned first.
		app.init(this, new OnABModeListener() {
			@Override
			public void callback(ABMode mode) {
				if (mode == ABMode.PUSH) {
					app.getAbMessageBar(AppsBuilderMain.this, true).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
				} else {
					start();
				}
			}
		});
	}

	private void start() {
		JSONObject json = AppsBuilderApplication.getJsonApp(this);

		// On FAILED only the message is shown and auth is never called, so no later start-up step
		// runs.
		if (app.checkForIntegrity(this, json) == ABResult.FAILED) {
			app.getAbMessageBar(this, true).show("The app content is not available.", "OK", -1, null);
		} else {
			app.checkForAuth(this);
			auth();
		}
	}

	private void auth() {
		app.checkAuthApp(this, findViewById(R.id.main), AppsBuilderApplication.getJsonApp(this), new AppsBuilderApplication.OnABAuthListener() {
			@Override
			public void onAuthListener(ABResult result) {
				// Any result other than SUCCESS ends the chain here with nothing further done.
				if (result == ABResult.SUCCESS) {
					// Each later step is started from the previous one's callback without checking
					// its result, so a failed mailing-list step still leads to the promo popup and
					// then beacons.
					app.mailingList(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {
						@Override
						public void callback(ABResult result) {
							app.promoPopup(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {
								@Override
								public void callback(ABResult result) {
									app.beacons(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {
										@Override
										public void callback(ABResult result) {
											// the start-up chain ends here
										}
									});
								}
							});
						}
					});
				}
			}
		}, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs each time the menu is shown, so the item is removed first;
		// without this a second Logout entry would be added on every opening.
		menu.removeItem(AppsBuilderApplication.MENU_LOGOUT);

		if (app.getButtonLogoutEnabled(this)) {
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_LOGOUT, Menu.NONE, "Logout");
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != AppsBuilderApplication.MENU_LOGOUT) {
			return super.onOptionsItemSelected(item);
		}

		app.logout(this, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
				// After logout, auth() is run again through prepareRunnableMainThread instead of
				// being called directly inside this download listener.
				AppsBuilderApplication.prepareRunnableMainThread(AppsBuilderMain.this, new Runnable() {
					@Override
					public void run() {
						auth();
					}
				});
			}
		});

		// True marks the Logout selection as handled while the logout itself is still in progress.
		return true;
	}
}
