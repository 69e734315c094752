/*
 * Shows the device's last stored position (coordinates, altitude, accuracy, speed, time and a
 * looked-up street address) and lets the user refresh it, open it on a map, share it as a link,
 * and start or stop TrackMe tracking. Location values and flags are inherited fields that are read
 * with loadMasterData and written back with updateMasterData, so most handlers load a store,
 * change a field and save it. A refresh asks the fused location client for updates, keeps only the
 * first fix, saves it and redraws the screen through refreshData. The lifecycle methods must run
 * in order: onCreate builds the client and request, onCreateView inflates and wires the views,
 * onResume redraws and registers for "refresh_location" broadcasts, and onPause unregisters and
 * clears the attached activity.
 */
package com.teltezo.CitizensPatrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

// this class handles refresh of location using GMS as well as provides option for Tracking
public class MyLocationFragment extends CitizenBaseFragment {

    /**
     * Argument keys that onCreate reads into param1 and param2 when the fragment was given a
     * bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bound in setupViews from the inflated layout; each gets its click listener there.
     */
    Button myLocationButton, refreshButton, shareLocationButton, trackingToggleButton, trackingHistoryButton,
            shareTrackMeButton;
    TextView latitudeText, longitudeText, addressText, timeText, accuracyText,
            altitudeText, speedText, trackingHintText, trackingHintText2;
    View rootView;
    private final String locationLogTag = "MyLocationService";
    ArrayList locationList = new ArrayList();
    private OnFragmentInteractionListener listener;
    /**
     * Coordinates for which the last address lookup ran. The background lookup in refreshData
     * skips the geocoder call while they equal the current latitude and longitude. The location
     * callback sets them to the old stored values before overwriting those, so a fix at a new spot
     * always triggers a fresh lookup.
     */
    private double previousLatitude = 0, previousLongitude = 0;
    private Activity activity;
    /**
     * Redraws the screen from the stored location whenever a "refresh_location" broadcast arrives;
     * the intent's payload does not change what is shown.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("message");
            refreshData();
        }
    };
    private String param1, param2;
    private double accuracyThreshold = 20;
    /**
     * Set just before location updates are requested and cleared by stopLocationUpdates, by a
     * missing permission or by a failed request. While it is true, a second refresh tap only shows
     * a toast, so at most one request is pending at a time.
     */
    private boolean refreshInProgress = false;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Built once in onCreate by createLocationRequest and reused for every refresh.
     */
    private LocationRequest locationRequest;
    /**
     * The most recent fix delivered to the location callback, or null before the first one.
     */
    Location lastLocation = null;
    final String pingHost = "www.google.com";
    private boolean pendingFlag;
    private String pendingNote;
    /**
     * Hold the two formatted coordinate strings that refreshData writes into latitudeText and
     * longitudeText.
     */
    private String fragmentName, fragmentTag;

    public MyLocationFragment() {
        // Required empty public constructor
    }

    // -----------------------------------------------
    private void setupViews() {
        // Records a crash key tagged with logTag before any loading or view lookup, so a crash
        // during setup can be traced to this method.
        AppUtils.addCrashKey(logTag + "" + "_initialize", "initialize", "string");
        // Final so the anonymous click listeners below can capture it for their dialogs.
        final Integer alertIcon = AppUtils.getAvailableIconId();

        // Each store is loaded before refreshData at the end of this method reads the inherited
        // location and tracking fields.
        loadMasterData("defaults");
        loadMasterData("HelpRequestData");
        loadMasterData("subscription");
        loadMasterData("HelpRegistrationData");
        loadMasterData("admin_Data");

        myLocationButton = rootView.findViewById(R.id.myLocationButton);
        refreshButton = rootView.findViewById(R.id.refreshButton);

        shareLocationButton = rootView.findViewById(R.id.shareLocationButton);
        trackingToggleButton = rootView.findViewById(R.id.trackingToggleButton);
        shareTrackMeButton = rootView.findViewById(R.id.shareTrackMeButton);
        trackingHistoryButton = rootView.findViewById(R.id.trackingHistoryButton);

        latitudeText = rootView.findViewById(R.id.latitudeText);
        longitudeText = rootView.findViewById(R.id.longitudeText);
        altitudeText = rootView.findViewById(R.id.altitudeText);
        accuracyText = rootView.findViewById(R.id.accuracyText);
        speedText = rootView.findViewById(R.id.speedText);
        timeText = rootView.findViewById(R.id.timeText);
        addressText = rootView.findViewById(R.id.addressText);
        trackingHintText = rootView.findViewById(R.id.trackingHintText);
        trackingHintText2 = rootView.findViewById(R.id.trackingHintText2);

        // Must come after every findViewById above, because refreshData writes to all of these
        // views. If it finds a zero coordinate it posts a refresh click, which runs after this
        // method returns, once the refresh listener below is attached.
        refreshData();

        // isActive is set true here and in refreshData, and false in onDestroy, onDestroyView,
        // onDetach and onPause. The location callback checks it before redrawing.
        isActive = true;

        // Saves isActive = true so other readers of HelpRequestData see the screen as active.
        updateMasterData("HelpRequestData");

        AppUtils.checkLocationService(false);

        // Builds a query string such as "&x=<lat>&y=<lon>&n=<name>&m=myLocation&s=p",
        // Base64-encodes it and opens it as the k parameter of my_location.html inside the map
        // activity.
        myLocationButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                loadMasterData("location");

                String params = "&x=" + latitude;
                params = params + "&y=" + longitude;
                params = params + "&n=" + myName;
                params = params + "&m=" + "myLocation";

                // The comparison ignores case, so a serverUrl containing "/PROD/SRC/" also yields
                // &s=p; any other server yields &s=d.
                if (serverUrl.toLowerCase().contains("/prod/src/".toLowerCase())) params = params + "&s=p";
                else params = params + "&s=d";

                // NO_WRAP keeps the encoded value on one line and NO_PADDING drops trailing '='
                // signs, so the value can be appended straight to the URL. getBytes uses the
                // platform default charset.
                String param = Base64.encodeToString(params.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                String locationLink = trackmeServerUrl + "my_location.html?k=" + param;

                String titleBar = "My Location: " + myName;

                // A missing "isOnline" key counts as online, so the map opens unless the flag was
                // explicitly saved as false.
                if (prefs.getBoolean("isOnline", true)) {
                    Intent intent = new Intent(getActivity(), map.class);
                    intent.putExtra("url", locationLink);
                    intent.putExtra("title", titleBar);
                    startActivity(intent);
                } else {
                    statusMessage = "Please check your internet connection!!\nCannot get the related map!!";
                    AppUtils.showToast("Please check your internet connection!!\nCannot get the related map!!", Toast.LENGTH_LONG);
                }
            }
        });

        refreshButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                requestLocationRefresh();
            }
        });

        // Only subsExpired blocks sharing a location; limitedFunctionality alone does not, unlike
        // the TrackMe buttons below. Otherwise the same encoded link as the map button is sent,
        // with m=Yes, through the system share chooser.
        shareLocationButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                loadMasterData("HelpRegistrationData");
                if (prefs.getBoolean("subsExpired", false)) {
                    TextView tv = new TextView(getActivity());
                    tv.setText(AppUtils.fromHtml(getString(R.string.subscriptionExpired)
                            + "<br/> If you would like to purchase the full version then please visit:<br/> " + getString(R.string.paidSiteURL)));
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    Dialog d = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom).setTitle("Paid Subscription/Pro Version Required:")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(alertIcon)
                            .setView(tv).create();
                    d.show();
                    ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    // Reloads the location so the link carries the latest saved coordinates rather
                    // than values from an earlier load.
                    loadMasterData("location");

                    String params = "&x=" + latitude;
                    params = params + "&y=" + longitude;
                    params = params + "&n=" + myName;
                    params = params + "&m=" + "Yes";

                    if (serverUrl.toLowerCase().contains("/prod/src/".toLowerCase())) params = params + "&s=p";
                    else params = params + "&s=d";

                    String param = Base64.encodeToString(params.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);

                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    String body = "Citizen's Patrol - An app you can trust!!\n\n" + myName + " has shared his Location:\n";
                    body = body + trackmeServerUrl + "my_location.html?k=" + param;
                    // geoAddress3 is whatever the background address lookup in refreshData last
                    // stored, so it may be empty or belong to an earlier fix if that lookup has
                    // not finished.
                    body = body + "\n\nHis Approximate Address:\n" + geoAddress3;
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, myName + ": My Location");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                    startActivity(Intent.createChooser(sendIntent, "Share my location link!"));
                }
            }
        });

        // Both subsExpired and limitedFunctionality block this button. Otherwise it shares a
        // trackme.html link whose query starts with deviceName and has no leading '&', followed by
        // position, distance unit and name.
        shareTrackMeButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                loadMasterData("HelpRegistrationData");
                loadMasterData("TrackMeSummary");

                String webPageURL;
                if (prefs.getBoolean("subsExpired", false) || prefs.getBoolean("limitedFunctionality", false)) {
                    TextView tv = new TextView(getActivity());
                    tv.setText(AppUtils.fromHtml(getString(R.string.subscriptionExpired)
                            + "<br/> If you would like to purchase the full version then please visit:<br/> " + getString(R.string.paidSiteURL)));
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    Dialog d = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom).setTitle("Paid Subscription/Pro Version Required:")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(alertIcon)
                            .setView(tv).create();
                    d.show();
                    ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);

                    String params = deviceName;
                    params = params + "&x=" + latitude;
                    params = params + "&y=" + longitude;
                    params = params + "&u=" + distanceUnit;
                    params = params + "&n=" + myName;

                    // Columns 2 and 3 of the first summary row are added as d and t. With no rows
                    // the link carries only position, unit, name and the server flag.
                    if (trackMeSummaryRowCount > 0) {
                        params = params + "&d=" + trackMeSummaryRows[0][2];
                        params = params + "&t=" + trackMeSummaryRows[0][3];
                    }

                    if (serverUrl.toLowerCase().contains("/prod/src/".toLowerCase())) params = params + "&s=p";
                    else params = params + "&s=d";

                    String param = Base64.encodeToString(params.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                    webPageURL = trackmeServerUrl + "trackme.html?k=" + param;

                    Uri webpage = Uri.parse(webPageURL);

                    sendIntent.setType("text/plain");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    String body = "Citizen's Patrol - An app you can trust!!\n\n" + myName + " has sent you the Web link to TrackMe:";
                    body = body + "\n" + webpage;
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, myName + ": My TrackMe Link via Citizen's Patrol");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                    startActivity(Intent.createChooser(sendIntent, "Share my TrackMe link!"));
                }
            }
        });

        trackingToggleButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                loadMasterData("HelpRequestData");

                // Three cases: start when neither TrackMe nor vehicle tracking is on; refuse when
                // a help request or vehicle tracking is active; otherwise stop. For example,
                // trackMeActive=true with both other flags false reaches the stop branch.
                if (!trackMeActive && !vehicleTrackerFlag) {
                    // The refusal also saves HelpRequestData, after clearing pendingFlag, before
                    // the purchase dialog is shown.
                    if (prefs.getBoolean("subsExpired", false) || prefs.getBoolean("limitedFunctionality", false)) {
                        loadMasterData("HelpRequestData");
                        pendingFlag = false;

                        updateMasterData("HelpRequestData");

                        TextView tv = new TextView(getActivity());
                        tv.setText(AppUtils.fromHtml(getString(R.string.subscriptionExpired)
                                + "<br/> If you would like to purchase the full version then please visit:<br/> " + getString(R.string.paidSiteURL)));
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        tv.setGravity(Gravity.CENTER_HORIZONTAL);
                        Dialog d = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom).setTitle("Paid Subscription/Pro Version Required:")
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(alertIcon)
                                .setView(tv).create();
                        d.show();
                        ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        // Tracking needs at least one provider; with GPS off but network location
                        // on, it still starts.
                        if (!AppUtils.gpsProviderEnabled && !AppUtils.networkProviderEnabled) {
                            statusMessage = "Location disabled in Settings!!\nCannot initiate tracking!!";
                            AppUtils.showToast("Location disabled in Settings!!\nCannot initiate tracking!!", Toast.LENGTH_SHORT);
                        } else {
                            // The flags are set and saved with updateMasterData before
                            // processTrackMe runs, and the UI is switched to the stop state only
                            // after that.
                            trackMeActive = true;
                            trackMeNew = true;
                            trackMeStatus = "new";
                            trackingToggleButton.setBackgroundResource(R.drawable.stop_button_bg);
                            trackingToggleButton.setText("STOP TRACKING");

                            updateMasterData("HelpRequestData");
                            processTrackMe();

                            shareTrackMeButton.setVisibility(View.VISIBLE);
                            trackingHintText.setVisibility(View.GONE);
                            trackingHintText2.setVisibility(View.GONE);
                            shareTrackMeButton.setBackgroundResource(R.drawable.stop_button_bg);

                            // Opens the route map after a 3-second delay; see showRouteMap.
                            showRouteMap();
                        }
                    }
                } else if (myHelpStatus || vehicleTrackerFlag) {
                    // Reached only when trackMeActive or vehicleTrackerFlag is already true. If
                    // both the help and vehicle flags are set, both toasts are shown and
                    // statusMessage ends up holding the vehicle message.
                    if (myHelpStatus) {
                        statusMessage = "Your Help request is active. Please try again after help request is successfully closed!!";
                        AppUtils.showToast("Your Help request is active. Please try again after help request is successfully closed!!", Toast.LENGTH_SHORT);
                    }
                    if (vehicleTrackerFlag) {
                        statusMessage = "Your Vehicle Tracking is active. Please stop tracking from Vehicle tracking options!!";
                        AppUtils.showToast("Your Vehicle Tracking is active. Please stop tracking from Vehicle tracking options!!", Toast.LENGTH_SHORT);
                    }
                } else {
                    // Stop branch: TrackMe is active and no help request or vehicle tracking
                    // blocks it. pendingNote is cleared and the closed status is saved before
                    // processTrackMe runs, then the UI returns to the start state.
                    trackMeActive = false;
                    pendingNote = "";
                    trackMeStatus = "closed";

                    updateMasterData("HelpRequestData");
                    processTrackMe();

                    trackingToggleButton.setBackgroundResource(R.drawable.start_button_bg);
                    trackingToggleButton.setText("START TRACKING");

                    shareTrackMeButton.setVisibility(View.GONE);
                    trackingHintText.setVisibility(View.VISIBLE);
                    trackingHintText2.setVisibility(View.VISIBLE);
                }
            }
        });

        trackingHistoryButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                loadMasterData("TrackMeSummary");
                // An empty history only shows a toast. Otherwise the summary screen opens and the
                // host activity is finished, so Back does not return here.
                if (trackMeSummaryRowCount < 1) {
                    statusMessage = "Tracking history is empty!!";
                    AppUtils.showToast("Tracking history is empty!!", Toast.LENGTH_SHORT);
                } else {
                    Intent intent = new Intent(getActivity(), trackMe_summary.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            }
        });

    }

    // -----------------------------------------------
    private void showRouteMap() {
        // Waits 3000 ms on a handler bound to the calling thread's looper, which is the main
        // thread when called from the toggle's click, then reloads the summary and opens the first
        // row's route in the map activity.
        AppUtils.addCrashKey(logTag + "" + "_routeMap", "routeMap", "string");

        android.os.Handler mHandler = new android.os.Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                String params;

                loadMasterData("TrackMeSummary");
                loadMasterData("defaults");
                loadMasterData("HelpRegistrationData");

                if (trackMeSummaryRowCount > 0) {
                    params = "";
                    // Column 5 of the first row picks the query prefix: "V" gives "vt", "R" gives
                    // "na", a single space gives deviceName, and any other value leaves it empty,
                    // so the query then starts with "&x=".
                    switch (trackMeSummaryRows[0][5]) {
                        case "V":
                            params = params + "vt";
                            break;
                        case "R":
                            params = params + "na";
                            break;
                        case " ":
                            params = params + deviceName;
                            break;
                        default:
                            break;
                    }

                    params = params + "&x=" + latitude;
                    params = params + "&y=" + longitude;
                    // Name, d and t come from the summary row rather than from myName, so the map
                    // shows the tracked session's own values.
                    params = params + "&n=" + trackMeSummaryRows[0][1];
                    params = params + "&d=" + trackMeSummaryRows[0][2];
                    params = params + "&t=" + trackMeSummaryRows[0][3];
                    params = params + "&u=" + distanceUnit;

                    if (serverUrl.toLowerCase().contains("/prod/src/".toLowerCase())) params = params + "&s=p";
                    else params = params + "&s=d";

                    String param = Base64.encodeToString(params.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                    String locationLink = trackmeServerUrl + "trackme.html?k=" + param;

                    String titleBar = "Tracking: " + trackMeSummaryRows[0][1];

                    if (prefs.getBoolean("isOnline", true)) {
                        Intent i = new Intent(AppUtils.getAppContext(), map.class);
                        i.putExtra("url", locationLink);
                        i.putExtra("title", titleBar);
                        // The fragment may have been detached during the 3-second delay;
                        // startActivity is skipped then, because a fragment that is not added
                        // cannot start activities.
                        if (isAdded()) startActivity(i);
                    } else {
                        statusMessage = "Please check your internet connection!!\nCannot get the related map!!";
                        AppUtils.showToast("Please check your internet connection!!\nCannot get the related map!!", Toast.LENGTH_LONG);
                    }

                } // if count>0
            }
        }, 3000);
    }

    // -----------------------------------------------
    private void setupAds() {
        // With "runAds" absent or false, the container is emptied and made INVISIBLE, which keeps
        // its layout space so the other views do not shift.
        adContainer = rootView.findViewById(R.id.adContainer);

        if (prefs.getBoolean("runAds", false)) {
            adContainer.setVisibility(View.VISIBLE);
            AppUtils.loadBannerAd(adContainer, AdSize.BANNER);
        } else {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.INVISIBLE);
        }
    }

    // -------------------------------------------------------------
    private void requestLocationRefresh() {
        // Guard against overlapping requests; refreshInProgress stays true until the first fix
        // arrives or the request fails.
        if (refreshInProgress) {
            statusMessage = "Refresh request already under process!!";
            AppUtils.showToast("Refresh request already under process!!", Toast.LENGTH_LONG);
            return;
        }

        // Without Play services nothing is requested and only a log line is written; the
        // in-progress flag is never set in that case.
        if (checkPlayServices()) {
            refreshInProgress = true;
            try {
                // Either fine or coarse permission is enough; the request is skipped only when
                // both are missing, and the flag is cleared so a later tap can retry.
                if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    refreshInProgress = false;
                    return;
                }

                // A new callback replaces the field on every refresh, so stopLocationUpdates
                // always removes the one just registered.
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult != null) {
                            loadMasterData("location");
                            // The old stored coordinates become the "previous" ones before the new
                            // fix overwrites them, so the address lookup in refreshData sees a
                            // change.
                            previousLatitude = latitude;
                            previousLongitude = longitude;

                            lastLocation = locationResult.getLastLocation();
                            if (lastLocation != null) {
                                Log.e(locationLogTag, "position: " + lastLocation.getLatitude() + ", " + lastLocation.getLongitude() + " accuracy: " + lastLocation.getAccuracy());

                                latitude = lastLocation.getLatitude();
                                longitude = lastLocation.getLongitude();
                                currentAltitude = lastLocation.getAltitude();
                                currentSpeed = lastLocation.getSpeed();
                                currentAccuracy = lastLocation.getAccuracy();
                                // Formats the fix time with two-digit day and year, an English
                                // month abbreviation (because of Locale.US) and a 24-hour clock.
                                currentDateTime = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US).format(lastLocation.getTime());

                                // The fix is saved before refreshData runs, because refreshData
                                // reloads "location" and draws from the stored values instead of
                                // from lastLocation.
                                updateMasterData("location");
                                loadMasterData("HelpRegistrationData");
                                loadMasterData("HelpRequestData");
                                if (isActive) refreshData(); // refreshing mylocation fragment

                                //------------
                                processUpdateLocation();
                                // Updates stop after the first delivered fix, which makes each
                                // refresh a single reading; this also clears refreshInProgress.
                                stopLocationUpdates();

                                // Accuracy is a radius in metres: a 65 m fix triggers the warning,
                                // a 30 m one does not. Either way the fix has already been saved
                                // and shown.
                                if (lastLocation.getAccuracy() > 50) {
                                    statusMessage = "Location Accuracy is very low!! Please change Permission to High Accuracy OR try again from outdoors!!";
                                    AppUtils.showToast("Location Accuracy is very low!! Please change Permission to High Accuracy OR try again from outdoors!!", Toast.LENGTH_LONG);
                                }

                                // scheduling job
                                AppUtils.setupJobService(59279489, false, 60, false, logTag);
                            }
                        }
                    }
                };

                // Updates follow locationRequest, which onCreate must have built before any
                // refresh can run.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            } catch (final Exception e) {
                // A failure to request updates is recorded and the guard is reset so the user can
                // retry.
                AppUtils.recordException(e);
                refreshInProgress = false;
            }
        } else {
            Log.e(locationLogTag, "unable to connect to google play services.");
        }
    }

    // -------------------------------------------------------------
    private void stopLocationUpdates() {
        try {
            // The callback removed here is the one held in the field at the time of the call; any
            // exception is recorded and the flag is still cleared below.
            if (fusedLocationClient != null) fusedLocationClient.removeLocationUpdates(locationCallback);
        } catch (final Exception e) {
            AppUtils.recordException(e);
        }
        refreshInProgress = false;
    }

    // -------------------------------------------------------------
    private void setAddressText(final String text) {
        // Posts to the view's queue so the text is set on the UI thread, since the address lookup
        // calls this from a background thread.
        addressText.post(new Runnable() {
            public void run() {
                addressText.setText(text);
            }
        });
    }

    // -----------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else because setupViews and refreshData build their crash-key names
        // from logTag.
        logTag = "myLocation";

        // Every method that reads flags such as "isOnline", "subsExpired" or "runAds" uses this
        // private "RunTimeVariables" preference file.
        prefs = AppUtils.getAppContext().getSharedPreferences(
                "RunTimeVariables", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        if (getArguments() != null) {
            param1 = getArguments().getString(ARG_PARAM1);
            param2 = getArguments().getString(ARG_PARAM2);
        }

        // for keeping screen on
        try {
            // getActivity can be null or lack a window here; the failure is recorded and setup
            // continues.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            AppUtils.recordException(e);
        }

        // The application context is used so the client does not hold on to the activity.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(AppUtils.getAppContext());

        // Must run before any refresh, because requestLocationRefresh passes locationRequest
        // straight to the client.
        createLocationRequest();

        setHasOptionsMenu(true);
    }

    // -----------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppUtils.addCrashKey(logTag + "_onCreateView", "onCreateView", "string");

        // The root view is inflated once and reused when the view is recreated. setupViews still
        // runs on every call, rebinding views and listeners and redrawing.
        if (rootView == null) rootView = inflater.inflate(R.layout.my_location, container, false);

        // to keep the screen on when active
        rootView.setKeepScreenOn(true);

        // initialize adContainer
        setupAds();
        setupViews();

        return rootView;
    }

    // -----------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Updates are only removed if a refresh ever created a callback.
        if (locationCallback != null) stopLocationUpdates();

        // Loads, changes and saves isActive in that order so the other HelpRequestData fields are
        // written back with their current values.
        loadMasterData("HelpRequestData");
        isActive = false;
        updateMasterData("HelpRequestData");
    }

    // -----------------------------------------
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        loadMasterData("HelpRequestData");
        isActive = false;
        updateMasterData("HelpRequestData");
    }

    // -----------------------------------------------
    public void refreshData() {
        AppUtils.addCrashKey(logTag + "_refreshData", "refreshData", "string");

        try {
            // A failed load is recorded and drawing continues with whatever values the inherited
            // fields already hold.
            loadMasterData("location");
        } catch (Exception e) {
            AppUtils.recordException(e);
        }

        // A zero latitude or longitude counts as "no fix yet" and triggers a refresh click. The
        // click is posted so it runs after the current layout pass; a real coordinate of exactly 0
        // triggers it too.
        if (latitude == 0 || longitude == 0) {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    refreshButton.performClick();
                }
            });
        }

        DecimalFormat dff = new DecimalFormat("#.#######");
        dff.setRoundingMode(RoundingMode.CEILING);
        // CEILING rounds toward positive infinity at two decimals: 12.341 becomes "12.35" and
        // -3.456 becomes "-3.45".
        DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.CEILING);

        String altitudeUnit = " m";
        String altitudeString = df.format(currentAltitude) + altitudeUnit;

        String speedUnit;
        double tempSpeed = 0;
        String speedString;

        // Stored speed is in metres per second. With "Km", 5 m/s × 3.6 shows "18 Kmph"; any other
        // unit uses × 2.23694, so 5 m/s shows about "11.18 mph".
        if (distanceUnit.equals("Km")) {
            speedUnit = " Kmph";
            tempSpeed = AppUtils.round(currentSpeed * 3.6, 2);
            speedString = df.format(tempSpeed) + speedUnit;
        } else {
            speedUnit = " mph";
            tempSpeed = AppUtils.round(currentSpeed * 2.23694, 2);
            speedString = df.format(tempSpeed) + speedUnit;
        }

        String accuracyUnit = " m";
        String accuracyString = df.format(currentAccuracy) + accuracyUnit;

        String timeString = currentDateTime;

        // Both strings come from the same call with four as the third argument; they differ only
        // in the last flag, and the true result goes to the latitude view.
        fragmentName = AppUtils.formatLocationInDegree(latitude, longitude, 4, true);
        fragmentTag = AppUtils.formatLocationInDegree(latitude, longitude, 4, false);

        latitudeText.setText(fragmentName);
        longitudeText.setText(fragmentTag);
        accuracyText.setText(accuracyString);
        altitudeText.setText(altitudeString);
        speedText.setText(speedString);
        timeText.setText(timeString);

        // Saving isActive and starting the address lookup need an attached activity; without one,
        // only the text and button state below are updated.
        if (getActivity() != null) {
            loadMasterData("HelpRequestData");
            isActive = true;
            updateMasterData("HelpRequestData");
            loadMasterData("location");

            // Waits one second, then runs the geocoder lookup on a new thread at background
            // priority so the blocking network call stays off the UI thread.
            android.os.Handler mHandler = new android.os.Handler();
            final Runnable addressLookup = new Runnable() {
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    try {
                        // following method is been called to track changes in latitude and longitude
                        if (prefs.getBoolean("isOnline", true)) {
                            // The lookup runs only when the coordinates have moved since the last
                            // lookup, which keeps repeated redraws from calling the geocoder each
                            // time.
                            if ((previousLatitude != latitude || previousLongitude != longitude)) {
                                previousLatitude = latitude;
                                previousLongitude = longitude;

                                // The four list entries are copied into geoAddress0..3; a shorter
                                // list throws, and the exception is caught and recorded below.
                                ArrayList list = AppUtils.getUserAddress(AppUtils.getAppContext(), latitude, longitude);
                                geoAddress0 = (String) list.get(0);
                                geoAddress1 = (String) list.get(1);
                                geoAddress2 = (String) list.get(2);
                                geoAddress3 = (String) list.get(3);

                                // activity is set in onResume and cleared in onPause. After
                                // onPause the address field shows "NOT AVAILABLE" instead of the
                                // looked-up text.
                                if (activity == null || !isAdded()) {
                                    setAddressText("NOT AVAILABLE");
                                } else {
                                    if (!geoAddress3.isEmpty()) {
                                        setAddressText(geoAddress3);
                                    } else {
                                        setAddressText("NOT AVAILABLE");
                                    }
                                }
                            }
                        } else {
                            // When offline, the address is replaced only while the fragment is
                            // resumed and added; otherwise the previous text stays.
                            if (activity != null && isAdded()) {
                                setAddressText("NOT AVAILABLE");
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.recordException(e);
                    }
                }
            };
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    new Thread(addressLookup).start();
                }
            }, 1000);
        }

        // The toggle and share buttons are redrawn from the saved trackMeActive, so the screen
        // matches tracking state that may have been changed elsewhere.
        if (trackMeActive) {
            trackingToggleButton.setBackgroundResource(R.drawable.stop_button_bg);
            trackingToggleButton.setText("STOP TRACKING");

            shareTrackMeButton.setVisibility(View.VISIBLE);
            trackingHintText.setVisibility(View.GONE);
            trackingHintText2.setVisibility(View.GONE);
            shareTrackMeButton.setBackgroundResource(R.drawable.stop_button_bg);
        } else {
            trackingToggleButton.setBackgroundResource(R.drawable.start_button_bg);
            trackingToggleButton.setText("START TRACKING");

            shareTrackMeButton.setVisibility(View.GONE);
            trackingHintText.setVisibility(View.VISIBLE);
            trackingHintText2.setVisibility(View.VISIBLE);
        }

        // These only change the backgrounds to look disabled; the buttons still respond, and their
        // click handlers check the same preferences before showing the purchase dialog.
        if (prefs.getBoolean("subsExpired", false) || prefs.getBoolean("limitedFunctionality", false)) {
            shareTrackMeButton.setBackgroundResource(R.drawable.disabled_button_bg);
            trackingToggleButton.setBackgroundResource(R.drawable.disabled_button_bg);
        }

        if (prefs.getBoolean("subsExpired", false)) {
            shareLocationButton.setBackgroundResource(R.drawable.disabled_button_bg);
        }
    }

    // -----------------------------------------------
    @Override
    public void onDetach() {
        super.onDetach();
        // isActive is saved as false so the location callback no longer redraws this screen.
        listener = null;
        loadMasterData("HelpRequestData");
        isActive = false;
        updateMasterData("HelpRequestData");
    }

    // -----------------------------------------------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    // -----------------------------------------------
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the listener interface, otherwise attaching fails with
        // a RuntimeException naming the context.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    // --------------------------------------------
    public interface OnFragmentInteractionListener {
    }

    public void createLocationRequest() {
        // Priority, interval, fastest interval, maximum delay and minimum distance all come from
        // the inherited active* fields. Not waiting for an accurate location lets the first fix
        // arrive sooner; the callback then warns if it is coarser than 50 m.
        locationRequest = new LocationRequest.Builder(activePriority, activeInt)
                .setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(activeFastInt)
                .setMaxUpdateDelayMillis(activeMaxWaitTime)
                .setMinUpdateDistanceMeters(activeDeltaLoc)
                .build();
    }

    // -----------------------------------------------
    @Override
    public void onPause() {
        super.onPause();

        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // for example when registration failed in onResume, so the error is recorded rather
            // than allowed to crash the pause.
            requireContext().unregisterReceiver(locationReceiver);
        } catch (final Exception e) {
            AppUtils.recordException(e);
        }

        isActive = false;

        // With activity null, the background address lookup shows "NOT AVAILABLE" instead of a
        // looked-up address.
        activity = null;
    }

    // -----------------------------------------------
    @Override
    public void onResume() {
        super.onResume();

        // Set before refreshData so an address lookup started by this resume can show its result.
        activity = getActivity();

        if (AppUtils.mapLocationSelected) {
            // Started from the application context, which is not an activity, so
            // FLAG_ACTIVITY_NEW_TASK is required.
            Intent intent = new Intent(AppUtils.getAppContext(), generic_alert.class);
            intent.putExtra("alertType", "alert8");
            intent.putExtra("id", -1);
            intent.putExtra("type", "myLocation");
            intent.putExtra("subType", "");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppUtils.getAppContext().startActivity(intent);
        }

        // Redraws once from the stored values before the receiver is registered, so changes saved
        // while paused are shown without waiting for a broadcast.
        refreshData();

        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        try {
            // Registered here and unregistered in onPause. A "refresh_location" broadcast redraws the
            // screen from the stored location.
            if (Build.VERSION.SDK_INT >= 33) requireContext().registerReceiver(locationReceiver, new IntentFilter("refresh_location"), Context.RECEIVER_NOT_EXPORTED);
            else requireContext().registerReceiver(locationReceiver, new IntentFilter("refresh_location"));
        } catch (final Exception e) {
            AppUtils.recordException(e);
        }
    }
} // fragment code END
