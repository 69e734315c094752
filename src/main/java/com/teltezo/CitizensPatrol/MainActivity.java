/*
 * Main tabbed screen: on creation it refreshes stored runtime flags, subscription state, ad
 * settings and registration data, then builds a ViewPager of feature fragments. onCreate does most
 * of the work in a fixed order: load master data, check the certificate file, read the requested
 * tab, re-evaluate the subscription, show warning dialogs, and set ad and subscription flags. Only
 * after that does it build the toolbar, pager and tabs. Runtime state is shared through the
 * "RunTimeVariables" preferences via one editor, which the lifecycle callbacks and
 * onPause/onResume also write. Menu items mostly open MiscActivity at a given tab and finish this
 * activity.
 */
package com.teltezo.CitizensPatrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.tabs.TabLayout;

import resources.CertificateDownloader;
import setup.AppSetup;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MainActivity extends CitizenBaseActivity implements MainFragment.OnMainFragmentInteractionListener,
        BroadcastFragment.OnFragmentInteractionListener,
        MyLocationFragment.OnFragmentInteractionListener,
        GeofenceFragment.FragmentInteractionListener,
        VehicleListFragment.FragmentListener,
        Application.ActivityLifecycleCallbacks {

    //region Global Variables
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private String statusActive = "Active";
    private String statusInactive = "Inactive";
    private String statusValidating = "Validating";
    private String statusRejected = "Rejected";
    private String statusExpired = "Expired";

    /**
     * Index of the tab to show once the pager exists; -1 means none was requested, and together
     * with an unregistered app that sends the user to the welcome screen.
     */
    private int pendingTabNumber = -1;

    private ViewPager viewPager;
    /**
     * Number of activities currently started as seen by the lifecycle callbacks. The transitions
     * 0→1 and 1→0 mark FOREGROUND and BACKGROUND in appVisibilityState.
     */
    private int startedActivityCount;
    /**
     * Single editor shared by onCreate, the lifecycle callbacks and onPause/onResume. It is
     * created in onCreate before the callbacks are registered, so the callbacks always find it
     * set.
     */
    private SharedPreferences.Editor editor;
    private boolean isActivityVisible;
    //endregion

    //region Utility methods
    private void setupViewPager(ViewPager viewPager) {
        // Tabs are added in a fixed order, so page positions are Home=0, My Location=1,
        // Geofence=2, Group Broadcast=3 and, when enabled, Vehicle Tracker=4. Tab constants and
        // pendingTabNumber index into this order.
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        tabPagerAdapter.addFragment(new MainFragment(), "Home");
        tabPagerAdapter.addFragment(new MyLocationFragment(), "My Location");
        tabPagerAdapter.addFragment(new GeofenceFragment(), "Geofence");
        tabPagerAdapter.addFragment(new BroadcastFragment(), "Group Broadcast");
        // vehicleTrackerOption is read here, after onCreate may already have cleared it for an
        // expired subscription, so the Vehicle Tracker tab is omitted in that case.
        if (vehicleTrackerOption)
            tabPagerAdapter.addFragment(new VehicleListFragment(), "Vehicle Tracker");

        viewPager.setAdapter(tabPagerAdapter);
    }

    /**
     * Pager adapter backed by two parallel lists. addFragment keeps them the same length, so
     * getPageTitle and getItem use the same index; each fragment instance is created up front and
     * returned as is.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            // Behavior 1: only the current fragment is resumed
            super(fm, 1);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * Once-per-process start-up hook. No start-up task is defined, so it does nothing.
     */
    private void runStartupTasks() {
    }
    //endregion

    //region Application Life Cycle Callbacks
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Writes FOREGROUND only when the created activity's local class name is exactly
        // main.TabsActivity; any other activity is ignored here.
        if (activity.getLocalClassName().equals("main.TabsActivity")) {
            Log.d("lifecycle " + "MainActivity ", "APP_STATE_FOREGROUND");
            editor.putString("appVisibilityState", "FOREGROUND");
            editor.apply();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Every destroy-phase callback (pre, main and post) writes TERMINATED, so whichever of
        // them runs leaves the same final state.
        Log.d("lifecycle " + "MainActivity ", "ActivityDestroyed APP_STATE_TERMINATED");
        editor.putString("appVisibilityState", "TERMINATED");
        editor.apply();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        String x = "APP_STATE_Paused";
        Log.d("lifecycle " + "MainActivity ", x);
    }

    @Override
    public void onActivityPostDestroyed(Activity activity) {
        Log.d("lifecycle " + "MainActivity ", "ActivityPostDestroyed APP_STATE_TERMINATED");
        editor.putString("appVisibilityState", "TERMINATED");
        editor.apply();
        // Delegates to the interface's default method after recording the state.
        Application.ActivityLifecycleCallbacks.super.onActivityPostDestroyed(activity);
    }

    @Override
    public void onActivityPreDestroyed(Activity activity) {
        Log.d("lifecycle " + "MainActivity ", "ActivityPreDestroyed APP_STATE_TERMINATED");
        editor.putString("appVisibilityState", "TERMINATED");
        editor.apply();
        Application.ActivityLifecycleCallbacks.super.onActivityPreDestroyed(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String x = "APP_STATE_Resumed";
        Log.d("lifecycle " + "MainActivity ", x);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the first start marks FOREGROUND; later starts while one is already started just
        // raise the count.
        if (startedActivityCount == 0) {
            Log.d("lifecycle " + "MainActivity ", "APP_STATE_FOREGROUND");
            editor.putString("appVisibilityState", "FOREGROUND");
            editor.apply();
        }
        startedActivityCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Decrements first, so stopping the last started activity brings the count from 1 to 0 and
        // records BACKGROUND.
        startedActivityCount--;
        if (startedActivityCount == 0) {
            Log.d("lifecycle " + "MainActivity ", "APP_STATE_BACKGROUND");
            editor.putString("appVisibilityState", "BACKGROUND");
            editor.apply();
        }
    }
    //endregion

    //region On Create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // logTag and appContext are set before anything else, since the crash key and the dialogs
        // below use them.
        logTag = "MainActivity";
        appContext = this;
        AppSetup.initialize(this);

        preferences = getSharedPreferences("RunTimeVariables", MODE_PRIVATE);
        editor = preferences.edit();

        // The lifecycle callbacks are registered only on API 29 (Q) and above. On older devices
        // appVisibilityState is written only by onCreate in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            registerActivityLifecycleCallbacks(this);

        // Resets the state to TERMINATED at each creation; onActivityStarted later moves it to
        // FOREGROUND when the count rises from 0.
        editor.putString("appVisibilityState", "TERMINATED");

        editor.apply();

        AppUtils.addCrashKey(logTag + "_onCreate", "onCreate", "string");

        int themeId, layoutId;
        themeId = R.style.appTheme;
        setTheme(themeId);

        layoutId = R.layout.main_activity;
        setContentView(layoutId);

        loadMaster("defaults");

        // Download the certificate chain when it is missing or incomplete
        String[] params = {"chain.pem", "chain.pem", "https://www.company.example/CitizensPatrol/prod/src/", ""};
        File fileChain = new File(AppUtils.getAppContext().getFilesDir(), "chain.pem");
        // isOnline here is the value stored by an earlier launch (default true), because this
        // launch updates it only further down. A chain.pem that is missing or shorter than 1000
        // bytes triggers a download.
        if (preferences.getBoolean("isOnline", true)) {
            if (!fileChain.exists() || fileChain.length() < 1000)
                new CertificateDownloader(AppUtils.getAppContext()).execute(params);
        }

        final Intent intent = getIntent();
        // The TabNumber extra is the base value; a known action name below overrides it, and any
        // other action leaves it unchanged.
        pendingTabNumber = intent.getIntExtra("TabNumber", -1);
        if (intent.getAction() != null) {
            if (intent.getAction().equals("position_home"))
                pendingTabNumber = homeTab;
            if (intent.getAction().equals("position_myLocation"))
                pendingTabNumber = myLocationTab;
            if (intent.getAction().equals("position_geofence"))
                pendingTabNumber = geofenceTab;
            if (intent.getAction().equals("position_group"))
                pendingTabNumber = groupTab;
            if (intent.getAction().equals("position_vehicleTracker"))
                pendingTabNumber = vehicleTrackerTab;
        }

        // Allow disk and network access on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // The thread policy is relaxed before the raw database query and the server registration
        // post, both of which run on this thread during onCreate.
        StrictMode.setThreadPolicy(policy);

        Cursor resLoc = databaseHelper.queryRaw("Select * From cp_master");
        int resLocCount = resLoc.getCount();
        resLoc.close();
        // The stored data is refreshed only when cp_master has at least one row; with an empty
        // table the subscription values are not re-evaluated.
        if (resLocCount > 0) {

            loadMaster("HelpRegistrationData");
            versionName = AppUtils.getVersion();
            // Persists the freshly read app version into the registration data group.
            updateMaster("HelpRegistrationData");

            loadMaster("HelpRequestData");
            loadMaster("defaults");
            loadMaster("subscription");

            // Only Active and Expired statuses are re-evaluated against the end date; Validating
            // or Rejected statuses are left as stored.
            if (subsStatus.equals(statusActive) || subsStatus.equals(statusExpired)) {

                try {
                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date strDate = sdf.parse(endDate, new ParsePosition(0));
                    // Formatting and re-parsing today's date drops the time, so the comparison is
                    // by calendar day. An end date of yesterday is before today and gives Expired;
                    // an end date of today is not before it and stays Active.
                    Date todaysDate = sdf.parse(sdf.format(new Date()));
                    if (strDate.before(todaysDate)) {
                        subsStatus = statusExpired;
                        message = "Your subscription has expired. Please subscribe again OR reach out to your group administrator for renewal.";
                        updateMaster("subscription");
                    } else {
                        subsStatus = statusActive;
                        message = "";
                        updateMaster("subscription");
                    }
                } catch (ParseException e) {
                    AppUtils.recordException(e);
                }
            }

        }

        String lastFcmDate = preferences.getString("lastFcmNotificationDate", "01-Jan-00 00:00:00");
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US);
        Calendar cal = Calendar.getInstance();
        String strDate = sdf.format(cal.getTime());
        Objects.requireNonNull(lastFcmDate);
        String daysPattern = "LongLoc";
        String timePattern = "days";
        // Days since the last stored FCM notification; a registered app with more than 3 elapsed
        // days gets a server connectivity warning.
        int elapsedDays = AppUtils.getElapsedDays(lastFcmDate, strDate, daysPattern, timePattern);
        if (appRegistered && elapsedDays > 3) {
            AppUtils.showAlertDialog(appContext, "Server Connectivity Issue!", "Your connectivity with server cannot be verified!!!\n" +
                    "It's recommended to factory reset your app from settings and then restore your data!");
        }

        String bkupRestoreStatus = preferences.getString("bkupRestoreStatus", "none");
        Objects.requireNonNull(bkupRestoreStatus);
        // Only "Backup" and "Restore" show a dialog; "none" and any other stored value show
        // nothing.
        switch (bkupRestoreStatus) {
            case "none":
                break;
            case "Backup":
                AppUtils.showAlertDialog(appContext, "Data Backup in Progress!", "Please try after some time!!!");
                break;
            case "Restore":
                AppUtils.showAlertDialog(appContext, "Data Restore in Progress!", "Please try after some time!!!");
                break;
        }

        // Records the current connectivity for later checks, including the certificate check on
        // the next launch.
        if (AppUtils.isNetworkConnected()) {
            editor.putBoolean("isOnline", true);
            editor.apply();
        } else {
            editor.putBoolean("isOnline", false);
            editor.apply();
            AppUtils.showAlertDialog(appContext, "Internet Error!", "Please check your internet access!!!");
        }

        try {
            // startupTasksDone lives in AppUtils, so the tasks run once per process rather than
            // once per activity creation. It is set only when runStartupTasks returns without
            // throwing.
            if (!AppUtils.startupTasksDone) {
                runStartupTasks();
                AppUtils.startupTasksDone = true;
            }
        } catch (Exception e) {
            AppUtils.recordException(e);
        }

        //region What's New
        if (!appRegistered && pendingTabNumber == -1) {
            // User is not a registered group member; ShowWelcomeScreen
            Intent i = new Intent(getApplicationContext(), MiscActivity.class);
            i.putExtra("TabNumber", welcomeTab);
            startActivity(i);
            // finish() does not stop this method: the toolbar, pager and tabs below are still set
            // up before the activity closes.
            finish();
        } else {
            //endregion

            if (AppUtils.isFreeVersion && !isPremium && !subsStatus.equals("Active"))
                editor.putBoolean("subsExpired", true);
            else
                editor.putBoolean("subsExpired", false);
            editor.apply();

            // runAds is false for a paid version, or for an Active subscription that has not set
            // enableAds. Free with status Expired gives true, and free, Active with enableAds true
            // also gives true.
            if (!AppUtils.isFreeVersion || (subsStatus.equals("Active") && !preferences.getBoolean("enableAds", false)))
                editor.putBoolean("runAds", false);
            else
                editor.putBoolean("runAds", true);
            editor.apply();

            // Production ad unit ids are used only in the free version for emails other than the
            // two listed; every other case uses the test ids.
            if (AppUtils.isFreeVersion && !myEmail.equals("support@company.example") && !myEmail.equals("owner@company.example") ) {
                AppUtils.adsAppId = getString(R.string.adsAppId);
                AppUtils.adUnitId = getString(R.string.adUnitId);
                AppUtils.interstitialAdUnitId = getString(R.string.interstitialAdUnitId);
                AppUtils.rewardedAdUnitId = getString(R.string.rewardedAdUnitId);
            } else {
                AppUtils.adsAppId = getString(R.string.testAdsAppId);
                AppUtils.adUnitId = getString(R.string.testAdUnitId);
                AppUtils.interstitialAdUnitId = getString(R.string.testInterstitialAdUnitId);
                AppUtils.rewardedAdUnitId = getString(R.string.testRewardedAdUnitId);
            }

            // Ads are initialized and an interstitial is requested only when the flag just written
            // is true.
            if (preferences.getBoolean("runAds", false)) {
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus b_) {

                    }
                });
                AppUtils.loadInterstitialAd();
            }

            // Invoke Reminder
            if (myHelpStatus || meAsHelperStatus) {
                DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                String endDate = dateFormat.format(Calendar.getInstance().getTime());
                // Days since helpDate, compared with today in dd-MMM-yyyy form; a reminder appears
                // after more than one day.
                elapsedDays = AppUtils.getElapsedDays(helpDate, endDate, "Short", "days");
                // The else belongs to the inner if: the requester message is shown when
                // myHelpStatus is true, otherwise the helper message naming helpRequesterName.
                if (elapsedDays > 1)
                    if (myHelpStatus)
                        AppUtils.showAlertDialog(this, "Help Request!", "Your help request is active since last " + elapsedDays +
                                " days. Please Cancel if no longer required!!!\n" +
                                "System will automatically cancel it after 30 Days!!");
                    else
                        AppUtils.showAlertDialog(this, "Help Request!", "You are helping " + helpRequesterName + " since last " + elapsedDays +
                                " days. Please Cancel if no longer helping!!!");
            }

            //region Paid Subscription
            updateMaster("HelpRegistrationData");
            // The expiry path runs only when the user has no active help role as requester, helper
            // or help requester. That keeps an ongoing help session usable after expiry.
            if (preferences.getBoolean("subsExpired", true)) {
                if (!myHelpStatus && !meAsHelperStatus && !helpRequesterStatus) {

                    loadMaster("HelpRequestData");
                    // Clearing vehicleTrackerOption and saving it happens before setupViewPager
                    // and before the menu is built, so both the Vehicle Tracker tab and the
                    // vehicle settings menu item disappear.
                    vehicleTrackerOption = false;
                    updateMaster("HelpRequestData");

                    TextView textView = new TextView(appContext);
                    textView.setText(AppUtils.fromHtml("Please subscribe OR if you would like to purchase the full version then please visit:<br/><br/>" + getString(R.string.paidSiteURL)));

                    // Make the textview clickable.
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);

                    Dialog dialog;
                    // The icon is set only when AppUtils reports an available icon id; otherwise
                    // the same dialog is built without one.
                    Integer availIconId = AppUtils.getAvailableIconId();
                    if (availIconId != null) {
                        dialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                                .setTitle("Paid Subscription/Pro Version Required:")
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(availIconId)
                                .setView(textView)
                                .create();
                        dialog.show();
                        // Must be called after show, otherwise the view is null.
                        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        dialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                                .setTitle("Paid Subscription/Pro Version Required:")
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, null)
                                .setView(textView)
                                .create();
                        dialog.show();
                        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            }
            //endregion

            // Update last location date time once in 3 days
            String strDateTime;
            SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
            Calendar calDateTime = Calendar.getInstance();
            strDateTime = sdfDateTime.format(calDateTime.getTime());
            // Elapsed days since registerDate; registration data is re-posted only after more than
            // 3 days.
            elapsedDays = AppUtils.getElapsedDays(registerDate, strDateTime, "Long", "days");
            if (elapsedDays > 3) {
                loadMaster("location");
                // locationDate is converted from dd-MMM-yy HH:mm:ss to yyyy-MM-dd HH:mm:ss for the
                // registration post.
                String reformdatetime = AppUtils.reformatDate(locationDate, "dd-MMM-yy HH:mm:ss",
                        "yyyy-MM-dd HH:mm:ss");
                // Both coordinates must be non-zero; otherwise nothing is posted and registerDate
                // is not advanced, so the check repeats on the next launch.
                if (locationLatitude != 0.0 && locationLongitude != 0.0) {
                    countryId = AppUtils.getSimCountryCode();
                    loadMaster("subscription");
                    try {
                        if (appRegistered) {
                            // The post is sent only for a registered app with a non-empty
                            // registrationId.
                            if (registrationId!=null && !registrationId.equals(""))
                                ServerUtilities.postRegister(AppUtils.getAppContext(), defaultServer, myName, myPhone, myEmail, myDevice, registrationId,
                                        myF1Name, myF1Phone, myF1Email, myF2Name, myF2Phone, myF2Email, myCountry,
                                        Double.toString(locationLatitude), Double.toString(locationLongitude), Boolean.toString(sharePhone),
                                        "Yes", versionName, countryId, subsGrpId, reformdatetime, "false");
                        }
                    } catch (IOException e) {
                        AppUtils.recordException(e);
                    }

                    // registerDate is advanced even when the post failed with an IOException or
                    // was skipped, which restarts the 3-day wait.
                    registerDate = sdfDateTime.format(Calendar.getInstance().getTime());
                    updateMaster("HelpRegistrationData");
                }
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            // The action bar colour is set inside a try, so a failure is recorded instead of
            // stopping onCreate.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FF5722")));
        } catch (Exception e) {
            AppUtils.recordException(e);
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // The requested tab is applied only after the adapter and TabLayout are attached; the -1
        // sentinel keeps the default first page.
        if (pendingTabNumber != -1) viewPager.setCurrentItem(pendingTabNumber);

        // Rebuilds the options menu so that onCreateOptionsMenu sees the vehicleTrackerOption
        // value settled above.
        invalidateOptionsMenu();

    }
    //endregion

    //region On Options Properties
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // The subscription entry is shown only in the free version.
        if (!AppUtils.isFreeVersion) {
            menu.findItem(R.id.menuSubscription).setVisible(false);
        }

        // Vehicle settings is hidden whenever vehicle tracking is off, which matches whether the
        // pager has a Vehicle Tracker tab.
        if (!vehicleTrackerOption){
            menu.findItem(R.id.menuVehicleSettings).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each check is a separate if, but the menu ids are distinct, so at most one branch acts.
        // Most branches open MiscActivity at a tab and finish this activity.
        if (id == android.R.id.home) {
            viewPager.setCurrentItem(homeTab);
        }
        if (id == R.id.menuSettings) {
            Intent i = new Intent(getApplicationContext(), MiscActivity.class);
            i.putExtra("TabNumber", settingsTab);
            startActivity(i);
            finish();
        }
        if (id == R.id.menuVehicleSettings) {
            Intent i = new Intent(getApplicationContext(), MiscActivity.class);
            i.putExtra("TabNumber", vehicleSettingsTab);
            startActivity(i);
            finish();
        }
        if (id == R.id.menuProfile) {
            Intent i = new Intent(getApplicationContext(), MiscActivity.class);
            i.putExtra("TabNumber", profileTab);
            startActivity(i);
            finish();
        }
        if (id == R.id.menuSubscription) {
            Intent i = new Intent(getApplicationContext(), MiscActivity.class);
            i.putExtra("TabNumber", subscriptionTab);
            startActivity(i);
            finish();
        }
        if (id == R.id.menuHelp) {
            Intent i = new Intent(getApplicationContext(), MiscActivity.class);
            i.putExtra("TabNumber", helpTab);
            startActivity(i);
            finish();
        }
        if (id == R.id.menuStatistics) {
            // Reloads the statistics group so the dialog shows the current stored counts.
            loadMaster("StatisticsData");
            String resp = "            Initiated:        " + statHelpInitiated;
            resp += "\n            Received:      " + statHelpRequestReceived;
            resp += "\n            Accepted:     " + statHelpRequestAccepted;
            resp += "\n            Rejected:       " + statHelpRequestRejected;

            AppUtils.showAlertDialog(MainActivity.this, "Help Request Statistics", resp);
        }
        if (id == R.id.menuWelcome) {
            Intent i = new Intent(getApplicationContext(), MiscActivity.class);
            i.putExtra("TabNumber", welcomeTab);
            startActivity(i);
            finish();
        }
        if (id == R.id.menuAbout) {
            Intent i = new Intent(getApplicationContext(), MiscActivity.class);
            i.putExtra("TabNumber", aboutTab);
            startActivity(i);
            finish();
        }
        if (id == R.id.menuPrivacy) {
            Intent i = new Intent(getApplicationContext(), MiscActivity.class);
            i.putExtra("TabNumber", privacyTab);
            startActivity(i);
            finish();
        }
        if (id == R.id.menuShare) {
            final String appName = getPackageName();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // FLAG_ACTIVITY_NEW_DOCUMENT opens the share chooser as its own document task.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            String shareMessage = "Citizen's Patrol - An app you can trust!!";
            shareMessage = shareMessage + "\n\n Web Link:\n\n";
            shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=" + appName;
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Citizen's Patrol Link");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(sendIntent, "Citizen's Patrol link!"));
        }
        if (id == R.id.menuRateApp) {
            final String appName = getPackageName();
            try {
                // Tries the store app's market: URI first; if no activity handles it,
                // ActivityNotFoundException falls back to the web details URL.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
            }
        }

        // The superclass is always called, whether or not an item was handled above.
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Life Cycle Methods
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Reloads the HelpRequestData group, clears the location and map flags, and saves the
        // group back. onDestroy repeats the same steps.
        loadMaster("HelpRequestData");
        myLocationActive = false;
        mapActive = false;
        updateMaster("HelpRequestData");

        Log.d("lifecycle " + "MainActivity ", "onBackPressed invoked");
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityVisible = false;
        // isVisible mirrors isActivityVisible in preferences, so code outside this activity can
        // read it.
        editor.putBoolean("isVisible", false);
        editor.apply();
        Log.d("lifecycle " + "MainActivity ", "onPause invoked");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("lifecycle " + "MainActivity ", "onRestart invoked");
    }

    @Override
    public void onResume() {
        super.onResume();
        isActivityVisible = true;
        editor.putBoolean("isVisible", true);
        editor.apply();
        // Refreshes the location values on each resume.
        loadMaster("location");
        Log.d("lifecycle " + "MainActivity ", "onResume invoked");

        // Repeats the welcome-screen redirect from onCreate, so an unregistered app with no
        // requested tab is sent there again on every resume.
        if (!appRegistered && pendingTabNumber == -1) {
            // User is not a registered group member; ShowWelcomeScreen
            Intent i = new Intent(getApplicationContext(), MiscActivity.class);
            i.putExtra("TabNumber", welcomeTab);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("lifecycle " + "MainActivity ", "onStart invoked");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("lifecycle " + "MainActivity ", "onStop invoked");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Same reset as onBackPressed, so the location and map flags end up false however the
        // activity closes.
        loadMaster("HelpRequestData");
        myLocationActive = false;
        mapActive = false;
        updateMaster("HelpRequestData");

        Log.d("lifecycle " + "MainActivity", "onDestroy invoked");
    }
    //endregion
}
