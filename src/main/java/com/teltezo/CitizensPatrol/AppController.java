/*
 * Stores this instance in a static field when onCreate runs, so getInstance can return it, and
 * records a startup crash key.
 */
package com.teltezo.CitizensPatrol;

public class AppController extends AppUtils {

	public final String tag = AppController.class.getSimpleName();
	private static AppController instance;

	public static synchronized AppController getInstance() {
		// Returns null until onCreate has run.
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		logTag = AppController.class.getSimpleName();
		addCrashKey(logTag + "_onCreate", "onCreate", "string");

		instance = this;
	}
}
