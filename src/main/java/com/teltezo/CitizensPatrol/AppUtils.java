/*
 * Shared static helpers kept on an abstract Application subclass. Its onCreate fills the static
 * context, the "RunTimeVariables" preferences and the Crashlytics handle that the helpers read, so
 * it must run before any of them. Many helpers first call logCrashKey, which keeps a rolling list
 * of the last 64 calls in those preferences; recordException replays that list as Crashlytics
 * custom keys, clears it and records the throwable. The other helpers cover ads, date parsing and
 * arithmetic, a database backup and restore guarded by a stored status flag, starting the location
 * service, scheduling jobs and alarms, and turning coordinates into addresses through the platform
 * Geocoder with a web geocoding fallback.
 */
package com.teltezo.CitizensPatrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import AppResources.ObjectSerializer;

@SuppressWarnings("ALL")
public abstract class AppUtils extends Application {
    /**
     * Prefix joined to each method's crash-key tag, so onCreate logs the tag
     * "CommonUtils_onCreate".
     */
    static String logTag = "CommonUtils";
    public static String versionSuffixA = "";
    /**
     * Ad unit given to every banner that loadBannerAd builds; it starts as an empty string here.
     */
    public static String adUnitId = "";
    /**
     * Ad unit used by loadInterstitialAd for each load request; it starts as an empty string here.
     */
    public static String interstitialAdUnitId = "";
    /**
     * Written by checkLocationService from its argument; when it is false and the service flag is
     * set, that method returns without starting the service.
     */
    public static boolean locationServiceActive = true;
    public static String unusedStringD = "";
    @SuppressLint("StaticFieldLeak")
    static Context appContext;
    public static boolean unusedFlagI;
    public static String unusedStringJ = "";
    public static String unusedStringK = "";
    /**
     * Assigned in onCreate; recordException and setCrashKey dereference it without a null check.
     */
    public static FirebaseCrashlytics crashlytics;
    public static String unusedStringU = "";
    /**
     * The single loaded interstitial, or null while none is ready. loadInterstitialAd fills it,
     * and showInterstitialAd uses it once and then clears it.
     */
    public static InterstitialAd interstitialAd;
    public static boolean unusedFlagQ;
    public static boolean unusedFlagR;
    public static boolean unusedFlagS;
    public static boolean unusedFlagT;
    public static boolean unusedFlagV;
    public static boolean unusedFlagY;
    /**
     * "RunTimeVariables" preferences opened in onCreate. They hold the crash-key lists, the backup
     * and restore status, the service flags and the last run dates.
     */
    static SharedPreferences prefs;
    /**
     * One editor shared by every helper. Each change is committed with apply, which updates the
     * in-memory values at once and writes them to disk in the background.
     */
    static SharedPreferences.Editor prefsEditor;
    /**
     * When false, getVersion appends " Pro" to the version string.
     */
    public static boolean isFreeVersion = true;
    public static String appName = "CITIZEN'S PATROL";
    /**
     * Bitmap cached by getNotificationIcon and reused until it is recycled.
     */
    public static Bitmap notificationIcon;
    public static String adsAppId = "";
    public static String rewardedAdUnitId = "";
    public static boolean startupTasksDone;
    // Map pick for generic_alert alert8: set by MapWebAppInterface, cleared by generic_alert
    public static boolean mapLocationSelected;
    public static String mapLatitude = "";
    public static String mapLongitude = "";
    public static boolean skipLocationSourceChange;
    public static boolean warningShown;
    public static boolean gpsProviderEnabled;
    public static boolean networkProviderEnabled;
    // Help-request id of the latest alert, fallback for the track-me summary
    public static String alertHelpRequestId = "";

    /**
     * Runs once per process before any activity, service or receiver is created, so the static
     * state set here is ready for them.
     */
    @Override

    public void onCreate() {
        super.onCreate();
        // Stored first, because Firebase initialization and every later preference or crash-key
        // call reach the context through this field.
        appContext = getApplicationContext();
        FirebaseApp.initializeApp(appContext);
        // The preferences and their editor must exist before the logCrashKey call below, which
        // reads and writes them.
        prefs = getSharedPreferences("RunTimeVariables", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Crashlytics instance used for crash keys and recorded exceptions
        crashlytics = FirebaseCrashlytics.getInstance();
        // Adds the first entry of this process to the rolling crash-key list.
        logCrashKey(logTag + "_onCreate", "onCreate", "string");
    }

    /**
     * Looks up a drawable by resource name. getIdentifier returns 0 when this package has no
     * drawable of that name, so true means one was found, for example for "circular_icon".
     */
    public static boolean hasDrawableResource(String drawableName) {
        int resourceId = appContext
                .getResources()
                .getIdentifier(drawableName, "drawable", appContext.getPackageName());
        return resourceId != 0;
    }

    /**
     * True only for non-empty text that matches the platform e-mail pattern; null and "" give
     * false. The checked text is also stored as a crash key.
     */
    public static boolean isValidEmail(CharSequence target) {
        logCrashKey(logTag + "_isValidEmail", String.valueOf(target), "string");
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Replaces whatever the container holds with a new AdView for adUnitId at the given size, then
     * requests an ad. The view is built with the application context, not the container's
     * activity.
     */
    public static void loadBannerAd(LinearLayout adContainerView, AdSize googleAdSize) {
        // Create a new ad view.
        AdView adView = new AdView(AppUtils.getAppContext());
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(googleAdSize);
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        // Start loading the ad.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(adRequest);
    }

    /**
     * Asynchronous: the call returns at once, and the callback later sets interstitialAd to the
     * loaded ad, or to null on failure. A showInterstitialAd call made right after this one may
     * therefore find nothing ready.
     */
    public static void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(AppUtils.getAppContext(), interstitialAdUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.d("adMob_Interstitial", adError.toString());
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        onLoaded(ad);
                    }

                    // Called from onAdLoaded to keep the loaded ad in the static field.
                    public void onLoaded(InterstitialAd thisAD) {
                        interstitialAd = thisAD;
                        Log.i("adMob_Interstitial", "onAdLoaded");
                    }
                });
    }

    /**
     * Each interstitial is shown once. The reference is dropped after show and a new load starts,
     * so a second call made before that load finishes only logs.
     */
    public static void showInterstitialAd(Activity activity) {
        if (interstitialAd != null) {
            interstitialAd.show(activity);
            interstitialAd = null;
            loadInterstitialAd();
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }

    // Sends the stored crash keys to Crashlytics, clears them and records the exception
    public static void recordException(Throwable throwable) {
        // The lists start empty, so if deserializing throws IOException, any list not yet read
        // stays empty and the loop below replays fewer keys.
        ArrayList<String> crashKey_TAG = new ArrayList<>();
        ArrayList<String> crashKey_Param = new ArrayList<>();
        ArrayList<String> crashKey_Type = new ArrayList<>();
        try {
            // The default is a serialized empty list, so a missing key deserializes to an empty
            // list rather than null.
            String arrayString_KeyTAG = prefs.getString("crashKeys_TAG", ObjectSerializer.serialize(new ArrayList<>()));
            crashKey_TAG = (ArrayList<String>) ObjectSerializer.deserialize(arrayString_KeyTAG);
            String arrayString_keyParam = prefs.getString("crashKeys_Param", ObjectSerializer.serialize(new ArrayList<>()));
            crashKey_Param = (ArrayList<String>) ObjectSerializer.deserialize(arrayString_keyParam);
            String arrayString_keyType = prefs.getString("crashKeys_Type", ObjectSerializer.serialize(new ArrayList<>()));
            crashKey_Type = (ArrayList<String>) ObjectSerializer.deserialize(arrayString_keyType);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // param and keyType carry over from the previous index when a list is shorter than the tag
        // list. logCrashKey keeps all three lists the same length, so normally each index uses its
        // own values.
        String param = "";
        String keyType = "String";
        for (int i = 0; i < crashKey_TAG.size(); i++) {
            if (crashKey_Param.size() > i)
                param = crashKey_Param.get(i).toString();
            if (crashKey_Type.size() > i)
                keyType = crashKey_Type.get(i).toString();
            // The zero-padded index keeps the call order when keys are sorted by name. For
            // example, index 5 with the tag "CommonUtils_ping" becomes the key
            // "005_CommonUtils_ping".
            setCrashKey(String.format("%03d", i) + "_" + crashKey_TAG.get(i), param, keyType);
        }
        // The lists are cleared before the exception is recorded, so the next recorded exception
        // carries only the calls made after this one.
        try {
            crashKey_TAG.clear();
            crashKey_Param.clear();
            crashKey_Type.clear();
            prefsEditor.remove("crashKeys_TAG");
            prefsEditor.remove("crashKeys_Param");
            prefsEditor.remove("crashKeys_Type");
            prefsEditor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        crashlytics.recordException(throwable);
    }

    public static void addCrashKey(String tag, String param, String type) {
        logCrashKey(tag, param, type);
    }

    // Keeps the last 64 calls in the preferences as crash keys for the next recorded exception
    public static void logCrashKey(String tag, String param, String type) {
        // Each list is stored as one serialized string. A missing key falls back to a serialized
        // empty list.
        ArrayList<String> crashKey_TAG = new ArrayList<>();
        ArrayList<String> crashKey_Param = new ArrayList<>();
        ArrayList<String> crashKey_Type = new ArrayList<>();
        try {
            crashKey_TAG = (ArrayList<String>) ObjectSerializer.deserialize(
                    prefs.getString("crashKeys_TAG", ObjectSerializer.serialize(new ArrayList<>())));
            crashKey_Param = (ArrayList<String>) ObjectSerializer.deserialize(
                    prefs.getString("crashKeys_Param", ObjectSerializer.serialize(new ArrayList<>())));
            crashKey_Type = (ArrayList<String>) ObjectSerializer.deserialize(
                    prefs.getString("crashKeys_Type", ObjectSerializer.serialize(new ArrayList<>())));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The three lists must stay aligned; start over when they are not
        if (crashKey_TAG.size() != crashKey_Param.size() || crashKey_Param.size() != crashKey_Type.size()
                || crashKey_TAG.size() != crashKey_Type.size()) {
            try {
                crashKey_TAG.clear();
                crashKey_Param.clear();
                crashKey_Type.clear();
                prefsEditor.remove("crashKeys_TAG");
                prefsEditor.remove("crashKeys_Param");
                prefsEditor.remove("crashKeys_Type");
                prefsEditor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Append, then trim. With 64 entries stored, the 65th call adds at index 64 and removes
        // index 0, so the size stays 64 and the oldest call is dropped.
        crashKey_TAG.add(tag);
        crashKey_Param.add(param);
        crashKey_Type.add(type);
        if (crashKey_TAG.size() > 64) {
            crashKey_TAG.remove(0);
            crashKey_Param.remove(0);
            crashKey_Type.remove(0);
        }
        // If serializing throws, the keys not yet put keep their previous stored strings. The
        // apply below still commits whatever was put before the failure.
        try {
            prefsEditor.putString("crashKeys_TAG", ObjectSerializer.serialize(crashKey_TAG));
            prefsEditor.putString("crashKeys_Param", ObjectSerializer.serialize(crashKey_Param));
            prefsEditor.putString("crashKeys_Type", ObjectSerializer.serialize(crashKey_Type));
        } catch (IOException e) {
            e.printStackTrace();
        }
        prefsEditor.apply();
    }

    /**
     * type picks the Crashlytics setter. "int", "double" and "float" parse value, so "int" with
     * "abc" throws NumberFormatException out of this method. "boolean" turns any text other than
     * "true" (in any case) into false. "log" writes value to the Crashlytics log and ignores key.
     * Any other type is dropped.
     */
    public static void setCrashKey(String key, String value, String type) {
        switch (type) {
            case "double":
                crashlytics.setCustomKey(key, Double.parseDouble(value));
                break;
            case "string":
                crashlytics.setCustomKey(key, value);
                break;
            case "int":
                crashlytics.setCustomKey(key, Integer.parseInt(value));
                break;
            case "log":
                crashlytics.log(value);
                break;
            case "boolean":
                crashlytics.setCustomKey(key, Boolean.parseBoolean(value));
                break;
            case "float":
                crashlytics.setCustomKey(key, Float.parseFloat(value));
                break;
            default:
                break;
        }
    }

    // Checks that a date string strictly matches the given format
    public static boolean isValidDate(String dobString, String dateFormat) {
        logCrashKey(logTag + "_isThisDateValid", dobString + "_" + dateFormat, "string");
        // a null date string is invalid
        if (dobString == null) return false;
        // Locale.US keeps month and day names in English whatever the device language is.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
        // Non-lenient parsing rejects out-of-range fields instead of rolling them over. For
        // example, day 30 in month 02 with "MM/dd/yyyy" fails rather than moving into March.
        sdf.setLenient(false);
        try {
            //if not valid, it will throw ParseException
            Date result = sdf.parse(dobString);
            System.out.println(result);
        } catch (ParseException e) {
            // Each rejected date is also sent to Crashlytics as a non-fatal exception, along with
            // the stored crash keys.
            recordException(e);
            return false;
        }
        return true;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isNetworkConnected() {
        logCrashKey(logTag + "_isNetworkConnected", "isNetworkConnected", "string");
        ConnectivityManager cm = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!(cm == null)) {
            Network activeNetwork = cm.getActiveNetwork();
            if (!(activeNetwork == null)) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
                return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns "20.1" when isFreeVersion is true and "20.1 Pro" when it is false.
     */
    public static String getVersion() {
        logCrashKey(logTag + "_getVersionDetails", "getVersionDetails", "string");
        String freeIndicator = "";
        if (!isFreeVersion) {
            freeIndicator = " Pro";
        }
        String originalVersion = "20.1";
        return originalVersion + freeIndicator;
    }

    /**
     * Runs the system ping binary for a single echo request and returns its whole standard output.
     * It returns "" when the process cannot start or reading fails. The read loop waits for the
     * output to end, so the calling thread blocks for the full round trip or timeout.
     */
    public static String ping(String url) {
        logCrashKey(logTag + "_ping", url, "string");
        String str = "";
        try {
            // host passed as a single argument so it cannot add options to the command
            Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "1", url});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int i;
            char[] buffer = new char[4096];
            StringBuilder output = new StringBuilder();
            try {
                // read returns -1 at the end of the stream, which ends the loop.
                while ((i = reader.read(buffer)) > 0) {
                    output.append(buffer, 0, i);
                }
            } finally {
                // Runs even when reading throws, so the reader is closed and the process is ended
                // on every path.
                reader.close();
                process.destroy();
            }
            str = output.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Parses with oldFormat and prints with newFormat, both in Locale.US. Empty input or a parse
     * failure returns "". dateStr must not be null, because isEmpty is called on it.
     */
    static String reformatDate(String dateStr, String oldFormat, String newFormat) {
        logCrashKey(logTag + "_reformatDate", "reformatDate", "string");
        DateFormat oldDateFormat;
        DateFormat newDateFormat;
        String reformattedStr = "";
        if (!dateStr.isEmpty()) {
            try {
                oldDateFormat = new SimpleDateFormat(oldFormat, Locale.US);
                newDateFormat = new SimpleDateFormat(newFormat, Locale.US);
                Date date = oldDateFormat.parse(dateStr);
                if (date != null) {
                    reformattedStr = newDateFormat.format(date);
                }
            } catch (ParseException e) {
                recordException(e);
            }
        }
        return reformattedStr;
    }

    /**
     * Marks the status "Backup" so restoreData refuses to start meanwhile. It then copies the live
     * database file into the private files directory under the same name, where restoreData looks
     * for it, and resets the status to "none" on success and on failure.
     */
    public static void backupData(String backupType) {
        logCrashKey(logTag + "_backupData", "backupData", "string"); // Log will be Saved locally for next crash
        try {
            //Key bkupRestoreStatus = none(Default),Backup,Restore
            prefsEditor.putString("bkupRestoreStatus", "Backup");
            prefsEditor.apply();
            // getDatabasePath only builds the path. If the file does not exist, FileInputStream
            // throws and the outer catch resets the status.
            File currentDB = getAppContext().getDatabasePath("MyDBName.db");
            // Each backup overwrites the single copy of the database in the app's private files
            // directory. The streams are closed whether or not the copy succeeds.
            try (FileInputStream fis = new FileInputStream(currentDB);
                 FileOutputStream fos = getAppContext().openFileOutput("MyDBName.db", MODE_PRIVATE);
                 DataOutputStream dos = new DataOutputStream(fos)) {
                // read the source file and write to destination.
                int nitems = 0, size = 1024;
                byte[] buffer = new byte[size];
                // Copies in 1024-byte chunks; read returns -1 at the end of the file.
                while ((nitems = fis.read(buffer)) > 0) {
                    dos.write(buffer, 0, nitems);
                }
                dos.flush();
            }
            showToast("Local Backup of Data is completed!!", Toast.LENGTH_LONG);
            //Key bkupRestoreStatus = Restore,Backup,None
            prefsEditor.putString("bkupRestoreStatus", "none");
            prefsEditor.apply();
        } catch (Exception e) {
            //Key bkupRestoreStatus = Restore,Backup,None
            prefsEditor.putString("bkupRestoreStatus", "none");
            prefsEditor.apply();
            recordException(e);
        }
    }

    /**
     * The stored status acts as a gate. "Restore" or "Backup" stops with a toast. "none" is
     * switched to "Restore" and the restore continues. Any other stored value continues without
     * changing the flag. Every path past the gate sets the status back to "none".
     */
    public static void restoreData() {
        logCrashKey(logTag + "_restoreData", "restoreData", "string");
        String keyLastFcmRegDate = prefs.getString("newFcmDate", "01-Jan-2000");
        String keyCurrentToken = prefs.getString("fcmToken", "");
        String keyRestoreStatus = prefs.getString("bkupRestoreStatus", "none");
        // Throws NullPointerException before the switch if the stored value is null; that
        // exception is not caught in this method.
        Objects.requireNonNull(keyRestoreStatus);
        switch (keyRestoreStatus) {
            case "Restore":
                showToast("Another Restore in progress!! Please try later.", Toast.LENGTH_LONG);
                return;
            case "none":
                //Key bkupRestoreStatus = Restore,Backup,None
                prefsEditor.putString("bkupRestoreStatus", "Restore");
                prefsEditor.apply();
                break;
            case "Backup":
                showToast("Another Backup in progress!! Please try later.", Toast.LENGTH_LONG);
                return;
        }
        try {
            // The same file that openFileOutput in backupData writes, because both use the app's
            // private files directory.
            String backup = getAppContext().getFilesDir().getAbsolutePath() + "/MyDBName.db";
            File backupDB = new File(backup);
            if (!backupDB.exists()) {
                //Key bkupRestoreStatus = Restore,Backup,None
                prefsEditor.putString("bkupRestoreStatus", "none");
                prefsEditor.apply();
                showToast("No Backups found!! Please try later.", Toast.LENGTH_LONG);
                return;
            }
            // The backup bytes are written straight over the database file at this path.
            String currentDB = getAppContext().getDatabasePath("MyDBName.db").getAbsolutePath();
            // The backup bytes overwrite the live database file in place. The streams are closed
            // whether or not the copy succeeds.
            try (FileInputStream fileInputStream = new FileInputStream(backupDB);
                 OutputStream outputStream = new FileOutputStream(currentDB)) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = fileInputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, len);
                }
                outputStream.flush();
            }
            //Key bkupRestoreStatus = Restore,Backup,None
            prefsEditor.putString("bkupRestoreStatus", "none");
            prefsEditor.apply();
        } catch (Exception e) {
            //Key bkupRestoreStatus = Restore,Backup,None
            prefsEditor.putString("bkupRestoreStatus", "none");
            prefsEditor.apply();
            recordException(e);
        }
    }

    /**
     * Parses both strings with the pattern chosen by typeOfDate: "Long" is MM/dd/yyyy HH:mm:ss,
     * "LongLoc" is dd-MMM-yy HH:mm:ss, "LongLoc_yyyyMMMddHHmmss" is yyyy-MMM-dd HH:mm:ss and
     * "Short" is dd-MMM-yyyy. It returns one component of currentDate minus prevDate as an int. An
     * empty prevDate, unparseable text or an unknown resultType gives 0, and an earlier
     * currentDate gives a negative value.
     */
    public static int getElapsedDays(String prevDate, String currentDate, String typeOfDate, String resultType) {
        logCrashKey(logTag + "_GetElapsedDays", prevDate + "_" + currentDate + "_" + typeOfDate + "_" + resultType, "string");
        SimpleDateFormat sdf_MM_dd_yyyy_HH_mm_ss = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        SimpleDateFormat format_Long = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US);
        // No locale is given, so month names follow the device's default locale, unlike the other
        // three patterns.
        SimpleDateFormat sdf_yyyy_MMM_dd_HH_mm_ss = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        SimpleDateFormat format_Short = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        long diffDays = 0;
        long diffMinutes = 0;
        long diffHours = 0;
        long diffSeconds = 0;
        if (!prevDate.isEmpty()) {
            try {
                Date a = null;
                Date b = null;
                // An unknown typeOfDate leaves a and b null. getTime then throws inside the inner
                // try, the exception is recorded and the result stays 0.
                switch (typeOfDate) {
                    case "Long":
                        a = sdf_MM_dd_yyyy_HH_mm_ss.parse(prevDate);
                        b = sdf_MM_dd_yyyy_HH_mm_ss.parse(currentDate);
                        break;
                    case "LongLoc_yyyyMMMddHHmmss":
                        a = sdf_yyyy_MMM_dd_HH_mm_ss.parse(prevDate);
                        b = sdf_yyyy_MMM_dd_HH_mm_ss.parse(currentDate);
                        break;
                    case "LongLoc":
                        a = format_Long.parse(prevDate);
                        b = format_Long.parse(currentDate);
                        break;
                    case "Short":
                        a = format_Short.parse(prevDate);
                        b = format_Short.parse(currentDate);
                        break;
                }
                try {
                    // Hours and seconds are remainders; days and minutes are totals. For example,
                    // 1 day 2 h 3 min 4 s (93784000 ms) gives days 1, hours 2, minutes 1563 and
                    // seconds 4. Every caller of "minutes" compares it with a total of minutes.
                    long millisecond = b.getTime() - a.getTime();
                    diffSeconds = millisecond / 1000 % 60;
                    diffMinutes = millisecond / (60 * 1000);
                    diffHours = millisecond / (60 * 60 * 1000) % 24;
                    diffDays = millisecond / (24 * 60 * 60 * 1000);
                } catch (Exception e) {
                    diffSeconds = 0;
                    diffMinutes = 0;
                    diffHours = 0;
                    diffSeconds = 0;
                    recordException(e);
                }
            } catch (Exception e) {
                recordException(e);
            }
        }
        // The resultType values are case-sensitive. The long result is cast to int, which drops
        // nothing for realistic spans of days or minutes.
        switch (resultType) {
            // days	, hours	, minutes,	seconds
            case "days":
                return (int) diffDays;
            case "hours":
                return (int) diffHours;
            case "minutes":
                return (int) diffMinutes;
            case "seconds":
                return (int) diffSeconds;
            default:
                return 0;
        }
    }

    /**
     * Fields are added from years down to seconds, and each step normalizes the date, so the order
     * matters. For example, the 31st of a month plus one month and one day first clamps to the
     * last day of the next month and then adds the day. Negative amounts subtract, and the
     * device's default time zone applies.
     */
    public static Date addToDate(Date originalDate, int yearsToAdd, int monthsToAdd, int daysToAdd
            , int hoursToAdd, int minutesToAdd, int secondsToAdd) {
        Calendar c = Calendar.getInstance();
        c.setTime(originalDate);
        c.add(Calendar.YEAR, yearsToAdd);
        c.add(Calendar.MONTH, monthsToAdd);
        c.add(Calendar.DATE, daysToAdd);
        c.add(Calendar.HOUR, hoursToAdd);
        c.add(Calendar.MINUTE, minutesToAdd);
        c.add(Calendar.SECOND, secondsToAdd);
        Date newDate = c.getTime();
        return newDate;
    }

    /**
     * clearApplicationUserData asks the system to erase all of the app's data, and the process may
     * end before the next line runs. getDataDir exists only from API 24, hence the version check
     * before the extra delete.
     */
    public static void deleteAppData() {
        logCrashKey(logTag + "_deleteAppData", "deleteAppData", "string");
        try {
            int sdkInt = Build.VERSION.SDK_INT;
            ActivityManager am = (ActivityManager) getAppContext().getSystemService(ACTIVITY_SERVICE);
            am.clearApplicationUserData();
            if (sdkInt >= Build.VERSION_CODES.N) {
                deleteDir(getAppContext().getDataDir());
            }
        } catch (Exception e) {
            recordException(e);
        }
    }

    /**
     * Deletes the cache directory itself along with its contents. The boolean result of deleteDir
     * is not checked.
     */
    public static void deleteCache() {
        logCrashKey(logTag + "_deleteCache", "deleteCache", "string");
        try {
            deleteDir(getAppContext().getCacheDir());
        } catch (Exception e) {
            recordException(e);
        }
    }

    /**
     * Works depth-first, because File.delete fails on a non-empty directory. It stops and returns
     * false at the first entry that cannot be deleted, leaving the remaining entries in place. A
     * null path or one that does not exist returns false.
     */
    public static boolean deleteDir(File dir) {
        logCrashKey(logTag + "_deleteDir", "deleteDir", "string");
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * The flag is cleared before the service is stopped, so it reads false even if stopService
     * throws. When the flag is already false, nothing is stopped.
     */
    public static void stopLocationService() {
        logCrashKey(logTag + "_stopLocationService", "stopLocationService", "string");
        boolean isFGserviceRunning = prefs.getBoolean("isFGserviceRunning", false);
        if (isFGserviceRunning) {
            try {
                prefsEditor.putBoolean("isFGserviceRunning", false);
                prefsEditor.apply();
                try {
                    Intent myIntent = new Intent(getAppContext(), sharedForegroundService.class);
                    getAppContext().stopService(myIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends an implicit broadcast with the given action. Receivers read "message", then the
     * coordinates, source, address and three status texts from extras "param1" to "param6", in
     * that order.
     */
    public static void sendUpdateBroadcast(Context context, String broadcastActionId, String message, String locationCoordinates
            , String locationSource, String address, String StatusText1, String StatusText2, String StatusText3) {
        logCrashKey(logTag + "_updateMyActivity", message, "string");
        Intent intent = new Intent(broadcastActionId);
        // You can also include some extra data.
        intent.putExtra("message", message);
        intent.putExtra("param1", locationCoordinates);
        intent.putExtra("param2", locationSource);
        intent.putExtra("param3", address);
        intent.putExtra("param4", StatusText1);
        intent.putExtra("param5", StatusText2);
        intent.putExtra("param6", StatusText3);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the distance in metres between the two points. distanceBetween puts the distance in
     * results[0] and the bearings in the other two slots, which are ignored here.
     */
    public static double calculateDistance(double lat1, double lng1, double lat2, double lng2) {
        logCrashKey(logTag + "_calculateDistance", lat1 + "_" + lng1 + "_" + lat2 + "_" + lng2, "string");
        float[] results = new float[3];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    /**
     * && short-circuits, so the TelephonyManager is asked for the SIM state only on devices with
     * telephony. The result is true only when a SIM is ready.
     */
    public static boolean isPhoneCapable() {
        logCrashKey(logTag + "_checkPhoneCapability", "checkPhoneCapability", "string");
        boolean hasAPI = getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        return hasAPI && ((TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimState()
                == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Returns the SIM's ISO country code in upper case, so "us" becomes "US". It returns "" when
     * there is no TelephonyManager.
     */
    public static String getSimCountryCode() {
        logCrashKey(logTag + "_GetCountryEmergency", "GetCountryEmergency", "string");
        TelephonyManager tm = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return (tm != null) ? tm.getSimCountryIso().toUpperCase() : "";
    }

    /**
     * Rounds half up through BigDecimal: round(3.14159, 2) gives 3.14 and round(2.5, 0) gives 3.0.
     * A negative places value throws IllegalArgumentException.
     */
    public static double round(double value, int places) {
        logCrashKey(logTag + "_round", value + "_" + places, "string");
        if (places < 0) {
            throw new IllegalArgumentException();
        }
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * When enableTrackingClicked is true, the running service is stopped first, which clears
     * isFGserviceRunning, so the read below sees false and the service is started again. When it
     * is false, a service already flagged as running is left alone.
     */
    public static void checkLocationService(boolean enableTrackingClicked) {
        logCrashKey(logTag + "_checkLocationService", String.valueOf(enableTrackingClicked), "string");
        locationServiceActive = enableTrackingClicked;
        if (enableTrackingClicked) {
            stopLocationService();
        }
        String lastDate_FG;
        boolean isFGserviceRunning = prefs.getBoolean("isFGserviceRunning", false);
        Intent intent = new Intent(getAppContext(), sharedForegroundService.class);
        // Execute Location service only if Not running OR Location Service active
        if (isFGserviceRunning && !locationServiceActive) return;
        // Stores the start time in the "dd-MMM-yy HH:mm:ss" form that shouldForceRunService reads
        // back through getElapsedDays with "LongLoc".
        lastDate_FG = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
        prefsEditor.putString("lastRunDate_FG", lastDate_FG);
        prefsEditor.apply();
        try {
            Log.d("lifecycle Commonutils ", "startForegroundService ");
            String appVisibilityState = prefs.getString("appVisibilityState", "");
            // In the foreground, or below Android O, a plain startService is allowed. From O
            // onward a background app must use startForegroundService. The "type" extra records
            // which of the two paths was taken.
            if (appVisibilityState.equals("FOREGROUND") || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                intent.putExtra("type", "background");
                getAppContext().startService(intent);
            } else {
                intent.putExtra("type", "foreground");
                getAppContext().startForegroundService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rate-limited. It acts only when more than one whole minute has passed since the time stored
     * in "lastSetupJobServiceExecution", and then only if persistReboot or forceRun is set, or the
     * job-running flag is false. On each run it records the new time, cancels and replaces the job
     * with the same id, and stops the job service if it is flagged as running.
     */
    public static void setupJobService(int jobID, boolean persistReboot, int jobIntervalSecs, boolean forceRun, String caller) {
        logCrashKey(logTag + "_setupJobService", jobID + "_" + persistReboot + "_" + jobIntervalSecs + "_" + forceRun + "_" + caller, "string");
        boolean isJobServiceRunning = prefs.getBoolean("isJobServiceRunning", false);
        String lastSetupJobServiceExecution = prefs.getString("lastSetupJobServiceExecution", "01-Jan-00 00:00:00");
        SimpleDateFormat longDateForm = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US);
        String SetDate = longDateForm.format(Calendar.getInstance().getTime());
        // The value here is the total count of minutes from getElapsedDays. On first use the
        // stored default falls back to the year-2000 date.
        long elapsedMinutes = getElapsedDays(lastSetupJobServiceExecution, SetDate, "LongLoc", "minutes");
        // getElapsedDays truncates to whole minutes, so 1 min 59 s gives 1 and is skipped, while 2
        // minutes passes.
        if ((elapsedMinutes > 1)) {
            if (persistReboot || !isJobServiceRunning || forceRun) {
                prefsEditor.putString("lastSetupJobServiceExecution", SetDate);
                prefsEditor.apply();
                @SuppressLint("ServiceCast") JobScheduler myJobScheduler = (JobScheduler) getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                Log.i(appName, "JobSchedule MainActivity: Location Job Initiated: " + jobID + " : " + jobIntervalSecs + " Seconds");
                // Cancelling the same id first makes the schedule below replace any earlier job
                // rather than add a second one.
                myJobScheduler.cancel(jobID);
                if (isJobServiceRunning) {
                    try {
                        Intent myIntent_FG = new Intent(getAppContext(), sharedJobService.class);
                        getAppContext().stopService(myIntent_FG);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                JobInfo.Builder builder = new JobInfo.Builder(jobID, new ComponentName(getAppContext().getPackageName(), sharedJobService.class.getName()));
                PersistableBundle extras = new PersistableBundle();
                if (persistReboot) {
                    // The interval is multiplied in int milliseconds, so jobIntervalSecs must stay
                    // at or below 2147483 here, and at or below 1073741 for the deadline below, to
                    // avoid overflow.
                    builder.setPeriodic(jobIntervalSecs * 1000);
                    builder.setPersisted(persistReboot); // persist through reboot
                    extras.putBoolean("forceRun", false);
                } else {
                    // A one-shot window. For example, 60 seconds lets the job run between 60000
                    // and 120000 ms after scheduling. The caller's forceRun is passed on as an
                    // extra.
                    builder.setMinimumLatency(jobIntervalSecs * 1000); // wait at least
                    builder.setOverrideDeadline(jobIntervalSecs * 2000); // maximum delay
                    extras.putBoolean("forceRun", forceRun);
                }
                builder.setExtras(extras);
                // After a failed run, the retry delay grows linearly, starting from one interval.
                builder.setBackoffCriteria(jobIntervalSecs * 1000,
                        JobInfo.BACKOFF_POLICY_LINEAR);
                JobInfo myJobInfo = builder.build();
                myJobScheduler.schedule(myJobInfo);
            }
        }
    }

    /**
     * Targets BroadcastReceiver_Location with a "wakeup" extra. requestCode both identifies the
     * PendingIntent and picks the alarm mode; FLAG_UPDATE_CURRENT makes a later call with the same
     * code reuse that PendingIntent with new extras. From Android S a mutability flag is required,
     * hence FLAG_IMMUTABLE there.
     */
    @SuppressLint("ScheduleExactAlarm")
    public static void setAlarm(int intervalMs, int requestCode) {
        logCrashKey(logTag + "_setAlarm", intervalMs + "_" + requestCode, "string");
        try {
            AlarmManager alarmManager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
            Intent intentToStartWithWakeUp = new Intent(getAppContext(), BroadcastReceiver_Location.class);
            intentToStartWithWakeUp.putExtra("wakeup", "wakeup"); //set the bundle to send
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(getAppContext(), requestCode, intentToStartWithWakeUp, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getBroadcast(getAppContext(), requestCode, intentToStartWithWakeUp, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // Set the alarm here.
            if (requestCode == 5365) {
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), intervalMs, pendingIntent);
            } else {
                if (alarmManager != null) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMs, pendingIntent);
                }
            }
        } catch (Exception e) {
            recordException(e);
        }
    }

    /**
     * Shows a toast built from R.layout.custom_toast with the application context, 150 px above
     * the bottom of the screen. setTextSize(18) is in sp. Any failure is recorded rather than
     * thrown.
     */
    public static void showToast(String TOAST, int LENGTH) {
        logCrashKey(logTag + "_showToast", TOAST + "-" + LENGTH, "string");
        try {
            // Calls Custom Toast Layout
            LayoutInflater toastLayoutInflater = LayoutInflater.from(appContext);
            @SuppressLint("InflateParams") View layout = toastLayoutInflater.inflate(R.layout.custom_toast, null);
            TextView textView = layout.findViewById(R.id.toastText);
            textView.setText(TOAST);
            textView.setPadding(20, 0, 20, 0); // left, top, right, bottom
            textView.setTextSize(18);
            textView.setTextColor(Color.WHITE); // (color)

            // Toast Constructor
            Toast toast = new Toast(appContext);
            toast.setGravity(Gravity.BOTTOM, 0, 150);
            toast.setDuration(LENGTH);
            layout.setBackgroundResource(R.drawable.toast_background);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
            recordException(e);
        }
    }

    /**
     * True when more than 15 minutes have passed since last_Loc_Date or more than 10 since
     * lastRunDate_FG. A missing date keeps the value 1000, so a fresh install returns true. An
     * unparseable date makes getElapsedDays return 0, which counts as not overdue.
     */
    public static boolean shouldForceRunService() {
        logCrashKey(logTag + "_forceRunService", "forceRunService", "string");

        String currentDate = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
        String lastRunDateFG = prefs.getString("lastRunDate_FG", "");
        String lastLocDate = prefs.getString("last_Loc_Date", "");

        int minutesSinceFGRun = 1000;
        int minutesSinceLocUpdate = 1000;

        try {
            Objects.requireNonNull(lastRunDateFG);
            if (!lastRunDateFG.isEmpty()) {
                minutesSinceFGRun = getElapsedDays(lastRunDateFG, currentDate, "LongLoc", "minutes");
            }
            Objects.requireNonNull(lastLocDate);
            if (!lastLocDate.isEmpty()) {
                minutesSinceLocUpdate = getElapsedDays(lastLocDate, currentDate, "LongLoc", "minutes");
            }
        } catch (Exception e) {
            recordException(e);
        }

        // True when the location update or the foreground service run is overdue
        return minutesSinceLocUpdate > 15 || minutesSinceFGRun > 10;
    }

    /**
     * FROM_HTML_MODE_LEGACY on N and later matches the behaviour of the one-argument call used on
     * older versions.
     */
    public static Spanned fromHtml(String html) {
        logCrashKey(logTag + "_fromHtml", html, "string");
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Asks the platform Geocoder for up to three results; this overload blocks until they arrive.
     * It returns country, state, locality and first address line, any of which may be null. It
     * returns null when there are no results or a call throws, for example IOException when no
     * geocoder service is reachable.
     */
    public static ArrayList getGeoAddress(Context context, double LATITUDE, double LONGITUDE) {
        logCrashKey(logTag + "_getGeoAddress", "getGeoAddress", "string");
        //Set Address
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 3);
            if (addresses != null && addresses.size() > 0) {
                int address_index = 0;
                // With a maximum of three results, more than two means exactly three, and the
                // third is used; otherwise the first is used.
                if (addresses.size() > 2) {
                    address_index = 2;
                }
                try {
                    String city_name = addresses.get(address_index).getLocality();
                    String state = addresses.get(address_index).getAdminArea();
                    String country = addresses.get(address_index).getCountryName();
                    String address = addresses.get(address_index).getAddressLine(0);
                    ArrayList allAddress = new ArrayList<>();
                    allAddress.add(country);
                    allAddress.add(state);
                    allAddress.add(city_name);
                    allAddress.add(address);
                    return allAddress;
                } catch (Exception e) {
                    recordException(e);
                }
            }
        } catch (Exception e) {
            recordException(e);
        }
        return null;
    }

    /**
     * Web fallback. It returns the same four-entry order as getGeoAddress, but with "" in place of
     * missing values and never null.
     */
    public static ArrayList getLocationAddress(double LATITUDE, double LONGITUDE) {
        logCrashKey(logTag + "_getLocationAddress", LATITUDE + " , " + LONGITUDE, "string");
        //Using Google API
        String latlng;
        latlng = LATITUDE + "," + LONGITUDE; //latlng is string argument
        JSONObject googleMapResponse = getLocationFromGoogle(latlng);
        return parseCityAddress(googleMapResponse);
    }

    /**
     * Tries the platform Geocoder first. If that returns null, an empty list, or an empty or null
     * address line at index 3, it falls back to the web lookup. The result is then non-null,
     * though all four entries may be "".
     */
    public static ArrayList getUserAddress(Context context, double LATITUDE, double LONGITUDE) {
        logCrashKey(logTag + "_getUserAddress", LATITUDE + " , " + LONGITUDE, "string");
        ArrayList address = getGeoAddress(context, LATITUDE, LONGITUDE);
        //check if geoAddress is Null or empty
        String count = "";
        if (address != null && address.size() > 0) {
            count = (String) address.get(3);
        }
        if (TextUtils.isEmpty(count)) {
            address = getLocationAddress(LATITUDE, LONGITUDE);
        }
        return address;
    }

    /**
     * Builds a Geocoding API request with the key from R.string.mapsApiKey and reads the whole
     * response body. It must run off the main thread, where Android rejects network access with a
     * runtime exception that is not caught here. Any read or parse failure returns an empty
     * JSONObject, which parseCityAddress turns into four empty strings.
     */
    private static JSONObject getLocationFromGoogle(String param) {
        logCrashKey(logTag + "_getLocationFromGoogle", param, "string");
        String API_key = getAppContext().getString(R.string.mapsApiKey);
        String geocodeUrl;
        geocodeUrl = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + param +
                "&key=" + API_key + "&sensor=false";

        JSONObject jsonobject = new JSONObject();
        InputStream inputstream = null;
        String urlString = null;
        URL url;

        HttpURLConnection urlConnection = null;
        BufferedReader bufferedReader = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            url = new URL(geocodeUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The wrapped connection must replace the original before getInputStream, so Firebase
            // Performance times the whole request.
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlConnection);
            inputstream = urlConnection.getInputStream();
            InputStreamReader isr = new InputStreamReader(inputstream);
            bufferedReader = new BufferedReader(isr);
            while ((urlString = bufferedReader.readLine()) != null) {
                stringBuilder.append(urlString + "\n");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed and the connection disconnected on every path, including after
            // an exception.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        try {
            // An empty body from a failed request throws JSONException here, leaving the empty
            // object created above.
            jsonobject = new JSONObject(stringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonobject;
    }

    /**
     * Picks the third result when there are more than two, otherwise the first, the same rule as
     * getGeoAddress. Each component's types are scanned: administrative_area_level_2 gives the
     * city, administrative_area_level_1 the state and country the country, and a later match
     * overwrites an earlier one. Values found before a JSONException are kept, and the list always
     * has four entries.
     */
    private static ArrayList parseCityAddress(JSONObject jsonobject) {
        logCrashKey(logTag + "_getCityAddress", "getCityAddress", "string");
        String city_name = "", state = "", country = "", address = "";
        try {
            if (jsonobject.has("results")) {
                JSONArray access_token = jsonobject.getJSONArray("results");
                if (access_token.length() > 0) {
                    JSONObject object;
                    if (access_token.length() > 2) {
                        object = access_token.getJSONObject(2);
                    } else {
                        object = access_token.getJSONObject(0);
                    }
                    JSONArray address_components = object.getJSONArray("address_components");
                    for (int j = 0; j < address_components.length(); j++) {
                        JSONObject obj_type = address_components.getJSONObject(j);
                        JSONArray typeArray = obj_type.getJSONArray("types");
                        for (int k = 0; k < typeArray.length(); k++) {
                            switch (typeArray.getString(k)) {
                                case "administrative_area_level_2":
                                    city_name = obj_type.getString("long_name");
                                    break;
                                case "administrative_area_level_1":
                                    state = obj_type.getString("long_name");
                                    break;
                                case "country":
                                    country = obj_type.getString("long_name");
                                    break;
                            }
                        }
                    }
                    address = object.getString("formatted_address");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //Country , State, City Name, address
        ArrayList locationDetails = new ArrayList();
        locationDetails.add(country);
        locationDetails.add(state);
        locationDetails.add(city_name);
        locationDetails.add(address);
        return locationDetails;
    }

    /**
     * The seconds get precisionDigits decimals for 1 to 5, and six for any other value.
     * DecimalFormat uses the default locale's decimal separator, so some devices print "45,00".
     */
    public static String formatLocationInDegree(double latitude, double longitude
            , int precisionDigits, boolean latNotLng) {
        logCrashKey(logTag + "_getFormattedLocationInDegree"
                , latitude + "_" + longitude + "_" + precisionDigits + "_" + latNotLng
                , "string");
        String output = "";
        NumberFormat numberFormat_SEC;
        switch (precisionDigits) {
            case 1:
                numberFormat_SEC = new DecimalFormat("0.0");
                break;
            case 2:
                numberFormat_SEC = new DecimalFormat("0.00");
                break;
            case 3:
                numberFormat_SEC = new DecimalFormat("0.000");
                break;
            case 4:
                numberFormat_SEC = new DecimalFormat("0.0000");
                break;
            case 5:
                numberFormat_SEC = new DecimalFormat("0.00000");
                break;
            default:
                numberFormat_SEC = new DecimalFormat("0.000000");
                break;
        }
        try {
            int deg;
            int minutes;
            double minutes_double;
            double seconds_double;
            String finalSeconds;
            // degrees, minutes and seconds are taken from the magnitude; the sign gives the hemisphere
            if (latNotLng) {
                deg = (int) Math.floor(Math.abs(latitude));
                minutes_double = (Math.abs(latitude) - deg) * 60;
                minutes = (int) Math.floor(minutes_double);
                seconds_double = (minutes_double - minutes) * 60;
                finalSeconds = numberFormat_SEC.format(seconds_double);
                output = deg + "°" + minutes + "'" + finalSeconds + "\""
                        + ((latitude >= 0) ? "N" : "S");
            } else {
                deg = (int) Math.floor(Math.abs(longitude));
                minutes_double = (Math.abs(longitude) - deg) * 60;
                minutes = (int) Math.floor(minutes_double);
                seconds_double = (minutes_double - minutes) * 60;
                finalSeconds = numberFormat_SEC.format(seconds_double);
                output = deg + "°" + minutes + "'" + finalSeconds + "\""
                        + ((longitude >= 0) ? "E" : "W");
            }
        } catch (Exception e) {
            recordException(e);
            output = "";
        }
        return output;
    }

    public static int getNotificationIconId() {
        int returnInt = 0;
        Integer iconId = getAvailableIconId();
        if (null == iconId) {
            returnInt = R.drawable.small_icon;
        } else {
            returnInt = R.drawable.small_icon;
        }
        return returnInt;
    }

    /**
     * Checks "circular_icon", then "large_icon", then the launcher entry, and returns the id of
     * the first that is found. When none match it returns null, and showAlertDialog then shows no
     * icon.
     */
    public static Integer getAvailableIconId() {
        Integer iconId = null;
        if (hasDrawableResource("circular_icon")) {
            iconId = R.drawable.circular_icon;
        } else if (hasDrawableResource("large_icon")) {
            iconId = R.drawable.large_icon;
        } else if (hasDrawableResource(String.valueOf(R.mipmap.ic_launcher))) {
            iconId = R.mipmap.ic_launcher;
        }
        return iconId;
    }

    /**
     * Returns the context stored by onCreate; it is null before onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Decodes large_icon and scales it to the system's large-icon size, using 128 px for any
     * dimension that cannot be read. If decoding gave null, the scaling call throws and is caught,
     * and the launcher icon is tried instead. If decoding worked but scaling threw, the unscaled
     * bitmap is kept. The result may be null when every attempt fails.
     */
    public static Bitmap getNotificationIcon() {
        // Cache bitmap to prevent recreation
        if (null != notificationIcon && !notificationIcon.isRecycled()) {
            return notificationIcon;
        }

        Resources res = appContext.getResources();
        notificationIcon = BitmapFactory.decodeResource(res, R.drawable.large_icon);

        int height = 128;
        try {
            height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();  //height remains at default value
        }
        int width = 128;
        try {
            width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();  //width remains at default value
        }
        try {
            // filter false selects nearest-neighbour scaling, without smoothing.
            notificationIcon =
                    Bitmap.createScaledBitmap(notificationIcon, width, height, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // last resort code in case notification icon is not created with above code
        if (null == notificationIcon) {
            try {
                notificationIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res,
                        R.mipmap.ic_launcher), width, height, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return notificationIcon;
    }

    /**
     * The context must be able to show a window, such as an Activity; the application context
     * makes show() throw, and that exception is recorded. The empty OK listener still closes the
     * dialog, because AlertDialog buttons dismiss it by default.
     */
    public static void showAlertDialog(final Context context, String title, String message) {
        logCrashKey(logTag + "_showAlertDialog", title + "_" + message, "string");
        final Integer iconId = getAvailableIconId();
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(
                    context, R.style.alertDialogTheme).create();
            // Setting Dialog Title
            alertDialog.setTitle(title);
            // Setting Dialog Icon
            if (iconId != null) {
                alertDialog.setIcon(iconId);
            }
            // Setting Dialog Message
            alertDialog.setMessage(message);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            // Showing Alert Message
            alertDialog.show();
        } catch (Exception e) {
            recordException(e);
        }
    }

    /**
     * Enables the boot receiver component at run time. DONT_KILL_APP keeps the running process
     * alive, and the enabled state persists across reboots.
     */
    public static void enableBootReceiver() {
        ComponentName receiver = new ComponentName(getAppContext(), BroadcastReceiver_Boot.class);
        PackageManager pm = getAppContext().getPackageManager();
        /* Enable BroadcastReceiver_Boot without killing the app */
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    @SuppressLint("DefaultLocale")
    public static String extractIntentData(Bundle bundle) {
        logCrashKey(logTag + "_extractIntentData", String.valueOf(bundle), "string");
        StringBuilder bundleData = new StringBuilder();
        bundleData.append("Extras:\n");

        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            bundleData.append(key).append(": ").append(value).append("\n");
        }

        return bundleData.toString();
    }
}
