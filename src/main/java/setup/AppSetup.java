package setup;

import android.app.Activity;

import com.google.firebase.FirebaseApp;

/**
 * One-time set-up run by the launcher activity when it is created.
 */
public final class AppSetup {

    private AppSetup() {
    }

    /**
     * Makes sure Firebase (crash reporting, messaging) is initialised for the application before
     * the screens use it. Calling it again does nothing.
     */
    public static void initialize(Activity activity) {
        if (FirebaseApp.getApps(activity.getApplicationContext()).isEmpty())
            FirebaseApp.initializeApp(activity.getApplicationContext());
    }
}
