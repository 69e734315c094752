/*
 * Handles the boot-completed broadcast by queuing work on sharedLocationJobIntentService with a
 * "boot" extra; any exception thrown is passed to AppUtils.recordException.
 */
package com.teltezo.CitizensPatrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BroadcastReceiver_Boot extends BroadcastReceiver {

	// Never read; left unset, as the host may build receivers before the Application initialises Firebase
	static com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics;

	@Override
	public void onReceive(Context context, Intent intent) {

		// Logged for every intent received, before the action is checked.
		Log.i(AppUtils.appName, "Boot Completed!!");

		try {
			// Any other action does nothing.
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

				Intent serviceIntent = new Intent(AppUtils.getAppContext(), sharedLocationJobIntentService.class);
				serviceIntent.putExtra("boot", "boot");

				// Job id 1000 matches the location receiver's, because JobIntentService expects
				// one job id for all work queued to the same service class.
				androidx.core.app.JobIntentService.enqueueWork(AppUtils.getAppContext(), sharedLocationJobIntentService.class, 1000, serviceIntent);
			}
		} catch (Exception e) {
			AppUtils.recordException(e);
		}
	}
}
