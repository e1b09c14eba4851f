/*
 * Creates a location client, stores it in a static field of AppsBuilderApplication and connects it
 * at once, but only when the app's GPS setting is on.
 */
package com.beltezo.drhuzquotes;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra {

	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		if (app.getGpsEnabled()) {
			setUserLocationRetrieve(activity);
		}
	}

	public void setUserLocationRetrieve(Context context) {
		AppsBuilderApplication.mLocationClient = new LocationClient(context);
		AppsBuilderApplication.mLocationClient.connect();
	}
}
