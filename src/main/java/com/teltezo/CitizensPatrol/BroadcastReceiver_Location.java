/*
 * Turns three kinds of broadcast into work for sharedLocationJobIntentService. A fused location
 * result is copied into string extras. A "wakeup" intent is forwarded with all its extras. A
 * "geofence" intent is forwarded with a geofence marker plus its extras. The branches are tested
 * in that order, so a location result takes precedence, and an intent matching none is dropped.
 */
package com.teltezo.CitizensPatrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.LocationResult;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class BroadcastReceiver_Location extends BroadcastReceiver {

	private final String tag = "Location_Listener";

	@Override
	public void onReceive(Context context, Intent intent) {
		// May be null when the intent carries no extras; only the wakeup and geofence branches
		// read it.
		Bundle bundle = intent.getExtras();
		if (LocationResult.hasResult(intent)) {
			LocationResult locationResult = LocationResult.extractResult(intent);
			// The newest fix in the batch; if it is null, nothing is queued.
			Location location = locationResult.getLastLocation();
			if (location != null) {
				Intent serviceIntent = new Intent(context, sharedLocationJobIntentService.class);
				serviceIntent.putExtra("lat", String.valueOf(location.getLatitude()));
				serviceIntent.putExtra("long", String.valueOf(location.getLongitude()));
				serviceIntent.putExtra("alt", String.valueOf(location.getAltitude()));
				serviceIntent.putExtra("acc", String.valueOf(location.getAccuracy()));
				serviceIntent.putExtra("spd", String.valueOf(location.getSpeed()));
				// Formatted in the device's default time zone; Locale.US keeps the month
				// abbreviations in English.
				serviceIntent.putExtra("date", String.valueOf(new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US)
						.format(Long.valueOf(location.getTime()))));

				androidx.core.app.JobIntentService.enqueueWork(context, sharedLocationJobIntentService.class, 1000, serviceIntent);
			}
		} else if (intent.hasExtra("wakeup")) {
			Intent serviceIntent = new Intent(AppUtils.getAppContext(), sharedLocationJobIntentService.class);
			if (bundle != null)
				serviceIntent.putExtras(bundle);

			androidx.core.app.JobIntentService.enqueueWork(AppUtils.getAppContext(), sharedLocationJobIntentService.class, 1000, serviceIntent);
		} else if (intent.hasExtra("geofence")) {
			Intent serviceIntent = new Intent(AppUtils.getAppContext(), sharedLocationJobIntentService.class);
			// Overwritten by the value from the incoming bundle, which must already hold a
			// "geofence" key to reach this branch.
			serviceIntent.putExtra("geofence", "geofence");
			if (bundle != null)
				serviceIntent.putExtras(bundle);

			androidx.core.app.JobIntentService.enqueueWork(AppUtils.getAppContext(), sharedLocationJobIntentService.class, 1000, serviceIntent);
		}
	}
}
