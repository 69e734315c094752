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

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

// this class handles refresh of location using GMS as well as provides option for Tracking
public class MyLocationFragment extends BaseFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    Button myLocationButton, refreshButton, shareLocationButton, trackingToggleButton, trackingHistoryButton,
            shareTrackMeButton;
    TextView latitudeText, longitudeText, addressText, timeText, accuracyText,
            altitudeText, speedText, trackingHintText, trackingHintText2;
    View rootView;
    private final String logTag4 = "MyLocationService";
    ArrayList locationList = new ArrayList();
    private OnFragmentInteractionListener listener;
    private double previousLatitude = 0, previousLongitude = 0;
    private Activity activity;
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("message");
            refreshData();
        }
    };
    private String param1, param2;
    private double accuracyThreshold = 20;
    private boolean refreshInProgress = false;
    private Q1.b_2 fusedLocationClient;
    private Q1.i_2 locationCallback;
    private LocationRequest locationRequest;
    Location lastLocation = null;
    final String pingHost = "www.google.com";

    public MyLocationFragment() {
        // Required empty public constructor
    }

    // -----------------------------------------------
    private void setupViews() {
        AppUtils.addCrashKey(logTag + "" + "_initialize", "initialize", "string");
        final Integer alertIcon = AppUtils.getAvailableIconId();

        // These groups are loaded before refreshData below reads the coordinates, distance unit
        // and tracking flags they provide.
        loadMasterData("defaults");
        loadMasterData("HelpRequestData");
        loadMasterData("subscription");
        loadMasterData("HelpRegistrationData");
        loadMasterData("admin_Data");

        myLocationButton = rootView.findViewById(AppResources.Ids.myLocationButton);
        refreshButton = rootView.findViewById(AppResources.Ids.refreshButton);

        shareLocationButton = rootView.findViewById(AppResources.Ids.shareLocationButton);
        trackingToggleButton = rootView.findViewById(AppResources.Ids.trackingToggleButton);
        shareTrackMeButton = rootView.findViewById(AppResources.Ids.shareTrackMeButton);
        trackingHistoryButton = rootView.findViewById(AppResources.Ids.trackingHistoryButton);

        latitudeText = rootView.findViewById(AppResources.Ids.latitudeText);
        longitudeText = rootView.findViewById(AppResources.Ids.longitudeText);
        altitudeText = rootView.findViewById(AppResources.Ids.altitudeText);
        accuracyText = rootView.findViewById(AppResources.Ids.accuracyText);
        speedText = rootView.findViewById(AppResources.Ids.speedText);
        timeText = rootView.findViewById(AppResources.Ids.timeText);
        addressText = rootView.findViewById(AppResources.Ids.addressText);
        trackingHintText = rootView.findViewById(AppResources.Ids.trackingHintText);
        trackingHintText2 = rootView.findViewById(AppResources.Ids.trackingHintText2);

        refreshData();

        // isActive is set true here and in refreshData, and false in H0, J0, K0 and S0. The
        // location callback checks it before redrawing.
        isActive = true;

        saveMasterData("HelpRequestData");

        AppUtils.checkLocationService(false);

        myLocationButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                loadMasterData("location");

                // Builds a query like "&x=12.5&y=77.1&n=<name>&m=myLocation&s=p". It is sent
                // Base64-encoded as the k parameter, so the page that decodes it must accept this
                // key order and the leading "&".
                String params = "&x=" + latitude;
                params = params + "&y=" + longitude;
                params = params + "&n=" + myName;
                params = params + "&m=" + "myLocation";

                // "&s=p" marks a server URL containing "/prod/src/", compared case-insensitively.
                // Every other server URL gets "&s=d".
                if (serverUrl.toLowerCase().contains("/prod/src/".toLowerCase())) params = params + "&s=p";
                else params = params + "&s=d";

                // NO_PADDING drops the trailing "=" and NO_WRAP keeps the value on one line, so it
                // can be appended directly to the URL.
                String param = Base64.encodeToString(params.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                String locationLink = trackMeServerUrl + "my_location.html?k=" + param;

                String titleBar = "My Location: " + myName;

                // When isOnline is not set it counts as online. Only an explicit false blocks
                // opening the map.
                if (prefs.getBoolean("isOnline", true)) {
                    Intent intent = new Intent(getActivity(), map.class);
                    intent.putExtra("url", locationLink);
                    intent.putExtra("title", titleBar);
                    startActivity(intent);
                } else {
                    statusMessage = "Please check your internet connection!!\nCannot get the related map!!";
                    AppUtils.showToast("Please check your internet connection!!\nCannot get the related map!!", 1);
                }
            }
        });

        refreshButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                requestLocationRefresh();
            }
        });

        shareLocationButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                loadMasterData("HelpRegistrationData");
                // Sharing a plain location is blocked only by subsExpired. limitedFunctionality
                // still allows it.
                if (prefs.getBoolean("subsExpired", false)) {
                    TextView tv = new TextView(getActivity());
                    tv.setText(AppUtils.fromHtml(d0(AppResources.StringRes.subscriptionMessage)
                            + "<br/> If you would like to purchase the full version then please visit:<br/> " + d0(AppResources.StringRes.purchaseLink)));
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    Dialog d = new AlertDialog.Builder(getActivity(), AppResources.StyleIds.dialogTheme).setTitle("Paid Subscription/Pro Version Required:")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(alertIcon)
                            .setView(tv).create();
                    d.show();
                    ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    loadMasterData("location");

                    String params = "&x=" + latitude;
                    params = params + "&y=" + longitude;
                    params = params + "&n=" + myName;
                    params = params + "&m=" + "Yes";

                    if (serverUrl.toLowerCase().contains("/prod/src/".toLowerCase())) params = params + "&s=p";
                    else params = params + "&s=d";

                    String param = Base64.encodeToString(params.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);

                    // The shared text carries both the encoded link and the approximate address
                    // from the last lookup, which may be empty.
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    String body = "Citizen's Patrol - An app you can trust!!\n\n" + myName + " has shared his Location:\n";
                    body = body + trackMeServerUrl + "my_location.html?k=" + param;
                    body = body + "\n\nHis Approximate Address:\n" + approximateAddress;
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, myName + ": My Location");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                    startActivity(Intent.createChooser(sendIntent, "Share my location link!"));
                }
            }
        });

        shareTrackMeButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                loadMasterData("HelpRegistrationData");
                loadMasterData("TrackMeSummary");

                String webPageURL;
                if (prefs.getBoolean("subsExpired", false) || prefs.getBoolean("limitedFunctionality", false)) {
                    TextView tv = new TextView(getActivity());
                    tv.setText(AppUtils.fromHtml(d0(AppResources.StringRes.subscriptionMessage)
                            + "<br/> If you would like to purchase the full version then please visit:<br/> " + d0(AppResources.StringRes.purchaseLink)));
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    Dialog d = new AlertDialog.Builder(getActivity(), AppResources.StyleIds.dialogTheme).setTitle("Paid Subscription/Pro Version Required:")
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

                    // The distance and time fields are added only when there is at least one
                    // history row. They are always taken from row 0.
                    if (trackCount > 0) {
                        params = params + "&d=" + trackHistory[0][2];
                        params = params + "&t=" + trackHistory[0][3];
                    }

                    if (serverUrl.toLowerCase().contains("/prod/src/".toLowerCase())) params = params + "&s=p";
                    else params = params + "&s=d";

                    String param = Base64.encodeToString(params.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                    webPageURL = trackMeServerUrl + "trackme.html?k=" + param;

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

                // Three cases. Start only when neither TrackMe nor vehicle tracking is on. Refuse
                // while a help request or vehicle tracking is active. Otherwise stop. While a help
                // request is active, a running TrackMe cannot be stopped from here.
                if (!trackMeActive && !vehicleTrackerFlag) {
                    // TrackMe is gated on both subsExpired and limitedFunctionality, while sharing
                    // a plain location checks only subsExpired. refreshData greys out the buttons
                    // by the same rules, so keep the two in step.
                    if (prefs.getBoolean("subsExpired", false) || prefs.getBoolean("limitedFunctionality", false)) {
                        loadMasterData("HelpRequestData");
                        pendingFlag = false;

                        saveMasterData("HelpRequestData");

                        TextView tv = new TextView(getActivity());
                        tv.setText(AppUtils.fromHtml(d0(AppResources.StringRes.subscriptionMessage)
                                + "<br/> If you would like to purchase the full version then please visit:<br/> " + d0(AppResources.StringRes.purchaseLink)));
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        tv.setGravity(Gravity.CENTER_HORIZONTAL);
                        Dialog d = new AlertDialog.Builder(getActivity(), AppResources.StyleIds.dialogTheme).setTitle("Paid Subscription/Pro Version Required:")
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(alertIcon)
                                .setView(tv).create();
                        d.show();
                        ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        if (!AppUtils.gpsEnabled && !AppUtils.networkEnabled) {
                            statusMessage = "Location disabled in Settings!!\nCannot initiate tracking!!";
                            AppUtils.showToast("Location disabled in Settings!!\nCannot initiate tracking!!", 0);
                        } else {
                            trackMeActive = true;
                            trackMeNew = true;
                            trackMeStatus = "new";
                            trackingToggleButton.setBackgroundResource(AppResources.DrawableIds.stopButtonBg);
                            trackingToggleButton.setText("STOP TRACKING");

                            // The new tracking state is saved before updateTrackMe runs and before
                            // the route map is scheduled.
                            saveMasterData("HelpRequestData");
                            updateTrackMe();

                            shareTrackMeButton.setVisibility(View.VISIBLE);
                            trackingHintText.setVisibility(View.GONE);
                            trackingHintText2.setVisibility(View.GONE);
                            shareTrackMeButton.setBackgroundResource(AppResources.DrawableIds.stopButtonBg);

                            showRouteMap();
                        }
                    }
                } else if (myHelpStatus || vehicleTrackerFlag) {
                    if (myHelpStatus) {
                        statusMessage = "Your Help request is active. Please try again after help request is successfully closed!!";
                        AppUtils.showToast("Your Help request is active. Please try again after help request is successfully closed!!", 0);
                    }
                    if (vehicleTrackerFlag) {
                        statusMessage = "Your Vehicle Tracking is active. Please stop tracking from Vehicle tracking options!!";
                        AppUtils.showToast("Your Vehicle Tracking is active. Please stop tracking from Vehicle tracking options!!", 0);
                    }
                } else {
                    trackMeActive = false;
                    pendingNote = "";
                    trackMeStatus = "closed";

                    saveMasterData("HelpRequestData");
                    updateTrackMe();

                    trackingToggleButton.setBackgroundResource(AppResources.DrawableIds.startButtonBg);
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
                // With no history rows, only a toast is shown. Otherwise the summary screen opens
                // and this activity is finished.
                if (trackCount < 1) {
                    statusMessage = "Tracking history is empty!!";
                    AppUtils.showToast("Tracking history is empty!!", 0);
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
        AppUtils.addCrashKey(logTag + "" + "_routeMap", "routeMap", "string");

        android.os.Handler mHandler = new android.os.Handler();
        // Runs 3000 ms after tracking starts. It reads row 0 of the stored history and does
        // nothing when the history is empty.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                String params;

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                loadMasterData("TrackMeSummary");
                loadMasterData("defaults");
                loadMasterData("HelpRegistrationData");

                if (trackCount > 0) {
                    params = "";
                    // The link prefix depends on the row type: "V" gives "vt", "R" gives "na", a
                    // single space gives the device name, and any other value gives no prefix, so
                    // the string starts with "&x=".
                    switch (trackHistory[0][5]) {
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
                    params = params + "&n=" + trackHistory[0][1];
                    params = params + "&d=" + trackHistory[0][2];
                    params = params + "&t=" + trackHistory[0][3];
                    params = params + "&u=" + distanceUnit;

                    if (serverUrl.toLowerCase().contains("/prod/src/".toLowerCase())) params = params + "&s=p";
                    else params = params + "&s=d";

                    String param = Base64.encodeToString(params.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                    String locationLink = trackMeServerUrl + "trackMe.html?k=" + param;

                    String titleBar = "Tracking: " + trackHistory[0][1];

                    if (prefs.getBoolean("isOnline", true)) {
                        Intent i = new Intent(AppUtils.getAppContext(), map.class);
                        i.putExtra("url", locationLink);
                        i.putExtra("title", titleBar);
                        startActivity(i);
                    } else {
                        statusMessage = "Please check your internet connection!!\nCannot get the related map!!";
                        AppUtils.showToast("Please check your internet connection!!\nCannot get the related map!!", 1);
                    }

                } // if count>0
            }
        }, 3000);
    }

    // -----------------------------------------------
    private void setupAds() {
        adContainer = rootView.findViewById(AppResources.Ids.adContainer);

        // Ads run only when runAds is explicitly true. Otherwise the container is emptied and made
        // INVISIBLE, so it keeps its space in the layout.
        if (prefs.getBoolean("runAds", false)) {
            adContainer.setVisibility(View.VISIBLE);
            AppUtils.loadBannerAd(adContainer, AdConstants.AdIds.banner);
        } else {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.INVISIBLE);
        }
    }

    // -------------------------------------------------------------
    private void requestLocationRefresh() {
        // Only one refresh may run at a time. A second tap, or the automatic click from
        // refreshData, gets a toast instead of a second callback.
        if (refreshInProgress) {
            statusMessage = "Refresh request already under process!!";
            AppUtils.showToast("Refresh request already under process!!", 1);
            return;
        }

        // When Play services are unavailable, only a log line is written and refreshInProgress is
        // left unchanged.
        if (checkPlayServices()) {
            refreshInProgress = true;
            try {
                if (androidx.core.content.a_2.a(getActivity().getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && androidx.core.content.a_2.a(getActivity().getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                locationCallback = new Q1.i_2() {
                    @Override
                    public void b(LocationResult locationResult) {
                        if (locationResult != null) {
                            loadMasterData("location");
                            // Keep the stored coordinates as the previous ones before overwriting
                            // them. The delayed address lookup in refreshData only runs when
                            // previous and current differ, so this makes each new fix fetch a
                            // fresh address.
                            previousLatitude = latitude;
                            previousLongitude = longitude;

                            lastLocation = locationResult.getLastLocation();
                            if (lastLocation != null) {
                                Log.e(logTag4, "position: " + lastLocation.getLatitude() + ", " + lastLocation.getLongitude() + " accuracy: " + lastLocation.getAccuracy());

                                latitude = lastLocation.getLatitude();
                                longitude = lastLocation.getLongitude();
                                altitude = lastLocation.getAltitude();
                                speed = lastLocation.getSpeed();
                                accuracy = lastLocation.getAccuracy();
                                // Locale.US keeps English month abbreviations whatever the device
                                // language. The format uses a two-digit year and a 24-hour clock.
                                lastUpdateTime = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US).format(lastLocation.getTime());

                                saveMasterData("location");
                                loadMasterData("HelpRegistrationData");
                                loadMasterData("HelpRequestData");
                                // The screen is redrawn only while isActive is set. The new
                                // position is saved before this either way.
                                if (isActive) refreshData(); // refreshing mylocation fragment

                                //------------
                                processUpdateLocation();
                                // A refresh takes a single result: updates stop after the first
                                // fix that has a location, and that also clears refreshInProgress.
                                stopLocationUpdates();

                                // Any fix less precise than 50 m still replaces the stored
                                // position; the user is only warned.
                                if (lastLocation.getAccuracy() > 50) {
                                    statusMessage = "Location Accuracy is very low!! Please change Permission to High Accuracy OR try again from outdoors!!";
                                    AppUtils.showToast("Location Accuracy is very low!! Please change Permission to High Accuracy OR try again from outdoors!!", 1);
                                }

                                // scheduling job
                                AppUtils.setupJobService(59279489, false, 60, false, logTag);
                            }
                        }
                    }
                };

                fusedLocationClient.e(locationRequest, locationCallback, null);
            } catch (final Exception e) {
                AppUtils.recordException(e);
            }
        } else {
            Log.e(logTag4, "unable to connect to google play services.");
        }
    }

    // -------------------------------------------------------------
    private void stopLocationUpdates() {
        try {
            if (fusedLocationClient != null) fusedLocationClient.h(locationCallback);
        } catch (final Exception e) {
            AppUtils.recordException(e);
        }
        // Cleared even when removing the callback throws, so a failed removal does not lock out
        // later refreshes.
        refreshInProgress = false;
    }

    // -----------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logTag = "myLocation";

        // Reads the same private "RunTimeVariables" preferences as the other screens, so flags
        // like subsExpired and isOnline are shared with them.
        prefs = AppUtils.getAppContext().getSharedPreferences(
                "RunTimeVariables", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        if (getArguments() != null) {
            param1 = getArguments().getString(ARG_PARAM1);
            param2 = getArguments().getString(ARG_PARAM2);
        }

        // for keeping screen on
        try {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            AppUtils.recordException(e);
        }

        // Must be created before createLocationRequest and any refresh, since stopLocationUpdates
        // and requestLocationRefresh both use it.
        fusedLocationClient = Q1.j_2.a(AppUtils.getAppContext());

        // Built once here from the current interval, priority and distance settings, and reused by
        // every refresh. Later changes to those settings do not reach it until this is called
        // again.
        createLocationRequest();

        Q1(true);
    }

    // -----------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppUtils.addCrashKey(logTag + "_onCreateView", "onCreateView", "string");

        // The inflated view is kept and reused when onCreateView runs again. setupViews then
        // attaches fresh listeners to the same views.
        if (rootView == null) rootView = inflater.inflate(AppResources.Layouts.myLocation, container, false);

        // to keep the screen on when active
        rootView.setKeepScreenOn(true);

        // initialize adContainer
        setupAds();
        setupViews();

        return rootView;
    }

    // -----------------------------------------------
    @Override
    public void H0() {
        super.H0();

        loadMasterData("HelpRequestData");
        isActive = false;
        saveMasterData("HelpRequestData");
    }

    // -----------------------------------------
    @Override
    public void J0() {
        super.J0();

        loadMasterData("HelpRequestData");
        isActive = false;
        saveMasterData("HelpRequestData");
    }

    // -----------------------------------------------
    public void refreshData() {
        AppUtils.addCrashKey(logTag + "_refreshData", "refreshData", "string");

        try {
            loadMasterData("location");
        } catch (Exception e) {
            AppUtils.recordException(e);
        }

        // Zero in either coordinate is taken as having no fix yet, so a refresh is started; a real
        // position exactly on the equator or prime meridian also triggers it. The click is posted
        // so it runs after this pass finishes, and requestLocationRefresh refuses it if a refresh
        // is already running.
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
        // CEILING rounds up at two decimals: an altitude of 12.341 shows as "12.35 m". Trailing
        // zeros are dropped, so 5.0 shows as "5 m".
        DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.CEILING);

        String altitudeUnit = " m";
        String altitudeString = df.format(altitude) + altitudeUnit;

        String speedUnit;
        double tempSpeed = 0;
        String speedString;

        if (distanceUnit.equals("Km")) {
            speedUnit = " Kmph";
            // Metres per second to km/h: 10 m/s × 3.6 = 36 Kmph.
            tempSpeed = AppUtils.round(speed * 3.6, 2);
            speedString = df.format(tempSpeed) + speedUnit;
        } else {
            speedUnit = " mph";
            // Metres per second to mph: 10 m/s × 2.23694 = 22.3694, rounded to 22.37 mph.
            tempSpeed = AppUtils.round(speed * 2.23694, 2);
            speedString = df.format(tempSpeed) + speedUnit;
        }

        String accuracyUnit = " m";
        String accuracyString = df.format(accuracy) + accuracyUnit;

        String timeString = lastUpdateTime;

        // Both coordinates are formatted with 4 decimals. The two strings are also kept in
        // fragmentName and fragmentTag.
        fragmentName = AppUtils.formatLocationInDegree(latitude, longitude, 4, true);
        fragmentTag = AppUtils.formatLocationInDegree(latitude, longitude, 4, false);

        latitudeText.setText(fragmentName);
        longitudeText.setText(fragmentTag);
        accuracyText.setText(accuracyString);
        altitudeText.setText(altitudeString);
        speedText.setText(speedString);
        timeText.setText(timeString);

        // The HelpRequestData group is loaded before isActive is changed and saved back. This
        // load, change, save order is used everywhere isActive is written.
        if (getActivity() != null) {
            loadMasterData("HelpRequestData");
            isActive = true;
            saveMasterData("HelpRequestData");
            loadMasterData("location");

            android.os.Handler mHandler = new android.os.Handler();
            // Runs one second later so the address lookup does not delay drawing the coordinate
            // fields above.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    try {
                        // following method is been called to track changes in latitude and longitude
                        if (prefs.getBoolean("isOnline", true)) {
                            // The address is looked up only when the position has moved since the
                            // last lookup. Both fields start at 0, so the first non-zero position
                            // always triggers a lookup.
                            if ((previousLatitude != latitude || previousLongitude != longitude)) {
                                previousLatitude = latitude;
                                previousLongitude = longitude;

                                ArrayList list = AppUtils.getUserAddress(AppUtils.getAppContext(), latitude, longitude);
                                addressPart0 = (String) list.get(0);
                                addressPart1 = (String) list.get(1);
                                addressPart2 = (String) list.get(2);
                                approximateAddress = (String) list.get(3);

                                // activity is set in X0 and cleared in S0. After S0 the address
                                // field shows "NOT AVAILABLE" instead of the looked-up text.
                                if (activity == null || !n0()) {
                                    addressText.setText("NOT AVAILABLE");
                                } else {
                                    // An empty address from the lookup also shows "NOT AVAILABLE"
                                    // rather than a blank field.
                                    if (!approximateAddress.isEmpty()) {
                                        addressText.setText(approximateAddress);
                                    } else {
                                        addressText.setText("NOT AVAILABLE");
                                    }
                                }
                            }
                        } else {
                            if (activity != null && n0()) {
                                addressText.setText("NOT AVAILABLE");
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.recordException(e);
                    }
                }
            }, 1000);
        }

        if (trackMeActive) {
            trackingToggleButton.setBackgroundResource(AppResources.DrawableIds.stopButtonBg);
            trackingToggleButton.setText("STOP TRACKING");

            shareTrackMeButton.setVisibility(View.VISIBLE);
            trackingHintText.setVisibility(View.GONE);
            trackingHintText2.setVisibility(View.GONE);
            shareTrackMeButton.setBackgroundResource(AppResources.DrawableIds.stopButtonBg);
        } else {
            trackingToggleButton.setBackgroundResource(AppResources.DrawableIds.startButtonBg);
            trackingToggleButton.setText("START TRACKING");

            shareTrackMeButton.setVisibility(View.GONE);
            trackingHintText.setVisibility(View.VISIBLE);
            trackingHintText2.setVisibility(View.VISIBLE);
        }

        // These greyed backgrounds are applied after the tracking state colours, so they win over
        // them. The flags must match the gates in the click handlers.
        if (prefs.getBoolean("subsExpired", false) || prefs.getBoolean("limitedFunctionality", false)) {
            shareTrackMeButton.setBackgroundResource(AppResources.DrawableIds.disabledButtonBg);
            trackingToggleButton.setBackgroundResource(AppResources.DrawableIds.disabledButtonBg);
        }

        if (prefs.getBoolean("subsExpired", false)) {
            shareLocationButton.setBackgroundResource(AppResources.DrawableIds.disabledButtonBg);
        }
    }

    // -----------------------------------------------
    @Override
    public void K0() {
        super.K0();
        listener = null;
        loadMasterData("HelpRequestData");
        isActive = false;
        saveMasterData("HelpRequestData");
    }

    // -----------------------------------------------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    // -----------------------------------------------
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement OnFragmentInteractionListener. Attaching to any other context
        // throws at once.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    // --------------------------------------------
    public interface OnFragmentInteractionListener {
    }

    public void createLocationRequest() {
        locationRequest = new LocationRequest.Builder(locationPriority, locationInterval)
                .k(false)
                .i(locationMinInterval)
                .f(locationMaxDelay)
                .h(locationMinDistance)
                .build();
    }

    // -----------------------------------------------
    @Override
    public void S0() {
        super.S0();

        // Unregistering when nothing is registered throws. That is recorded and teardown goes on.
        try {
            B().unregisterReceiver(locationReceiver);
        } catch (final Exception e) {
            AppUtils.recordException(e);
        }

        isActive = false;

        activity = null;
    }

    // -----------------------------------------------
    @Override
    public void X0() {
        super.X0();

        activity = getActivity();

        // A pending alert opens its own screen as a new task, started from the application context
        // before this screen refreshes.
        if (AppUtils.alertPending) {
            Intent intent = new Intent(AppUtils.getAppContext(), generic_alert.class);
            intent.putExtra("alertType", "alert8");
            intent.putExtra("id", -1);
            intent.putExtra("type", "myLocation");
            intent.putExtra("subType", "");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppUtils.getAppContext().startActivity(intent);
        }

        refreshData();

        try {
            // Registered here and unregistered in S0. A "refresh_location" broadcast redraws the
            // screen from the stored location.
            B().registerReceiver(locationReceiver, new IntentFilter("refresh_location"));
        } catch (final Exception e) {
            AppUtils.recordException(e);
        }
    }
} // fragment code END
