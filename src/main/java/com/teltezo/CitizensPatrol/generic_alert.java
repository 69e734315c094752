/*
 * Runs one dialog-style screen whose text, visible sections and button actions all depend on the
 * alertType extra. The types cover app-update and help-request prompts, saving a location,
 * broadcast messages, unregister, reset, restore and contact tracking. onCreate binds the views,
 * reads the extras and wires the radio and spinner listeners, then updateAlertView fills the
 * screen for that type. acceptHelp, rejectHelp and onBackPressed switch on the same alertType to
 * apply the user's choice. Most state lives in inherited fields that loadMaster reads and
 * updateMaster saves. Several handlers post to the server and open another screen before
 * finishing.
 */
package com.teltezo.CitizensPatrol;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import db.CitizensPatrolServer;

/**
 * The activity also registers itself as its own lifecycle callbacks on API 29 and up, so it can
 * record an app visibility state in preferences. The onClick required by View.OnClickListener has
 * an empty body.
 */
public class generic_alert extends CitizenBaseActivity implements Application.ActivityLifecycleCallbacks, View.OnClickListener {

    /**
     * One database helper, built from the application context when the class loads, is shared by
     * every instance and used for table clearing, deletes and table checks.
     */
    public static CitizensPatrolServer databaseHelper = CitizensPatrolServer.getInstance(AppUtils.getAppContext());
    /**
     * Kept as a final Context so the anonymous Runnables and the server calls can pass this
     * activity without qualifying this.
     */
    final Context activityContext = this;
    private String requestAction = "";
    /**
     * Value written to subsStatus when alert6 unregisters the device and clears an existing
     * subscription.
     */
    private String subscriptionStatus = "Inactive";
    /**
     * Set only by the edit branch of the contact form, when the record is Active and has a stored
     * expiry. It lets the duration radio listener show the expiry row again when the user switches
     * back to Duration.
     */
    private boolean durationEnabled = false;
    String helpMapUrl = "", mapTitle = "";
    /**
     * A server address that contains this path, compared with both sides lowercased, marks the map
     * links with s=p, and any other address gets s=d. For example, a path holding /Prod/Src/ still
     * matches.
     */
    String prodPathMarker = "/prod/src/";
    String contactRequestType;
    /**
     * Record id from the id extra. It stays -1 only when the intent carries no extras at all,
     * because Bundle.getInt gives 0 for a missing key.
     */
    private int selectedId = -1;
    /**
     * requestType comes from the type extra and tells callers apart (Settings, ContactTracking,
     * myLocation, updated, add, edit). For alert7 it is the broadcast type. subType seeds the
     * contact request type.
     */
    private String requestType = "", subType = "";
    String paramString = "";
    /**
     * durationType holds the checked duration radio text (Duration or Till Cancelled) and
     * durationUnit holds the spinner text. Both are reset by updateAlertView for alert11 and read
     * by acceptHelp.
     */
    String durationType;
    String durationUnit;
    /**
     * Net count of onActivityStarted minus onActivityStopped. Going from 0 to 1 writes FOREGROUND,
     * and going from 1 back to 0 writes BACKGROUND.
     */
    private int startedCount;
    LinearLayout actionLayout, locationTypeLayout, durationLayout, durationInfoLayout, contactDetailsLayout, contactEditLayout, contactNameLayout;
    Button primaryButton, secondaryButton, tertiaryButton;
    RadioButton selectedLocationRadio, spareRadio, contactTypeRadio, durationModeRadio;
    RadioGroup locationTypeGroup, locationSourceGroup, contactTypeGroup, durationModeGroup;
    ImageView helpImage;
    TextView titleText, contactNameText, contactStatusText, pendingText, messageText, latitudeText, longitudeText, addressText, expiryText, extraText;
    private String locationLabel, messageBody, distanceLabel;
    EditText otherLocationEdit,durationEdit,phoneEdit;
    Spinner durationSpinner;
    /**
     * The one alert type that onResume does not rebuild, so the contact form keeps what the user
     * has entered.
     */
    public final String defaultAlertType = "alert11";

    ArrayAdapter durationAdapter;
    String encodedParams = "";
    String selectedLocationName = "";
    Intent mapIntent;
    String toastMessage = "", locationSource = "", formattedLatitude = "", formattedLongitude = "";
    String country = "", state = "", city = "", address = "";
    boolean isVisible, notificationShown, isRequestClosed, helpServiceEnabled;
    /**
     * Tab indices of the screens this dialog returns to, copied from inherited values into finals.
     */
    final int TAB_LOCATIONS = geofenceTab, TAB_MISC_SETTING = settingsTab, TAB_MISC_BACKUP_AND_RESTORE = profileTab;

    /**
     * Sends the queued server requests (help request posts) now.
     */
    void syncServerRequests() {
        ServerUtilities.processServerRequests(activityContext);
    }

    /**
     * Starts the user's own help request after it was posted: the TrackMe session, the
     * emergency call and the background job, as the Home tab does.
     */
    void startHelpRequest() {
        processTrackMe();
        callEmergencyServices();
        AppUtils.setupJobService(55279487, false, 10, true, logTag);
    }

    /**
     * Handles the positive choice for the current alertType. Each case updates inherited state,
     * saves it with updateMaster, and may post to the server and open another screen. Afterwards a
     * Settings requestType reopens the settings tab and the activity finishes. Only alert11 can
     * return early, leaving the form open so the user can correct the input.
     */
    public void acceptHelp(View view) {
        Intent mainIntent;
        switch (alertType) {
            case "alert1":
                final String appPackageName = this.getPackageName(); // getPackageName() from Context or Activity object
                // Opens the store listing through its app scheme. When no activity handles that
                // scheme, the web page for the same package name opens instead.
                try {
                    this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;
            case "alert2":
                // Accepting a help request makes the user a helper and raises the accepted
                // counter. Statistics and request data are saved before the helper status is
                // posted.
                meAsHelperStatus = true;
                statHelpRequestAccepted++;
                helpRequesterStatus=false;
                updateMaster("StatisticsData");
                updateMaster("HelpRequestData");
                loadMaster("HelpRegistrationData");
                ServerUtilities.postHelperStatusUpdate(activityContext, defaultServer, "acceptHelp", helpRequestId, Boolean.toString(myHelpStatus), myDevice, myPhone);
                loadMaster("location");
                // Builds the key for the requester tracking page: device id, then r=request id, x
                // and y=coordinates, n=requester name and the s flag. Example: device D, request 7
                // at 1.5, 2.5, requester A on a production server gives D&r=7&x=1.5&y=2.5&n=A&s=p.
                paramString = myDevice;
                paramString += "&r=" + helpRequestId;
                paramString += "&x=" + locationLatitude;
                paramString += "&y=" + locationLongitude;
                paramString += "&n=" + helpRequesterName;
                if (defaultServer.toLowerCase().contains(prodPathMarker.toLowerCase())) {
                    paramString += "&s=p";
                } else {
                    paramString += "&s=d";
                }
                // Base64 without padding or line breaks keeps the encoded key as one unbroken
                // value after k= in the page address.
                encodedParams = Base64.encodeToString(paramString.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                helpMapUrl = (trackmeServer + "helpRequesterData.html?k=" + encodedParams);
                mapTitle = "Tracking: " + helpRequesterName;
                // isOnline defaults to true, so the map opens unless the preference was stored as
                // false. Offline, only a toast is shown.
                if (preferences.getBoolean("isOnline", true)) {
                    mapIntent = new Intent(this, map.class);
                    mapIntent.putExtra("url", helpMapUrl);
                    mapIntent.putExtra("title", mapTitle);
                    this.startActivity(mapIntent);
                } else {
                    toastMessage = "Please check your internet connection!!\nCannot get the related map!!";
                    AppUtils.showToast("Please check your internet connection!!\nCannot get the related map!!", Toast.LENGTH_LONG);
                }
                finish();
                break;
            case "alert3":
                // Acts only when the user has an open request of their own and is not helping.
                // Continue Request keeps the request and returns to the first Home tab.
                if (myHelpStatus && !meAsHelperStatus) {
                    helpRequesterStatus = false;
                    updateMaster("HelpRequestData");
                    mainIntent = new Intent(this, MainActivity.class);
                    mainIntent.putExtra("TabNumber", 0);
                    this.startActivity(mainIntent);
                }
                break;
            case "alert4":
                // Continue Helping clears myHelpStatus and helpRequesterStatus and saves them. It
                // then reopens the requester's tracking page, built the same way as for alert2.
                if (myHelpStatus && meAsHelperStatus) {
                    myHelpStatus = false;
                    helpRequesterStatus = false;
                    updateMaster("HelpRequestData");
                    loadMaster("location");
                    paramString = myDevice;
                    paramString += "&r=" + helpRequestId;
                    paramString += "&x=" + locationLatitude;
                    paramString += "&y=" + locationLongitude;
                    paramString += "&n=" + helpRequesterName;
                    if (defaultServer.toLowerCase().contains(prodPathMarker.toLowerCase())) {
                        paramString += "&s=p";
                    } else {
                        paramString += "&s=d";
                    }
                    encodedParams = Base64.encodeToString(paramString.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                    helpMapUrl = (trackmeServer + "helpRequesterData.html?k=" + encodedParams);
                    mapTitle = "Tracking: " + helpRequesterName;
                    if (preferences.getBoolean("isOnline", true)) {
                        mapIntent = new Intent(this, map.class);
                        mapIntent.putExtra("url", helpMapUrl);
                        mapIntent.putExtra("title", mapTitle);
                        this.startActivity(mapIntent);
                    } else {
                        toastMessage = "Please check your internet connection!!\nCannot get the related map!!";
                        AppUtils.showToast("Please check your internet connection!!\nCannot get the related map!!", Toast.LENGTH_LONG);
                    }
                }
                break;
            case "alert5":
                // Applies only while helping without an own request. It saves the cleared
                // requester flag and reopens the same tracking page.
                if (!myHelpStatus && meAsHelperStatus) {
                    helpRequesterStatus = false;
                    updateMaster("HelpRequestData");
                    loadMaster("location");
                    paramString = myDevice;
                    paramString += "&r=" + helpRequestId;
                    paramString += "&x=" + locationLatitude;
                    paramString += "&y=" + locationLongitude;
                    paramString += "&n=" + helpRequesterName;
                    if (defaultServer.toLowerCase().contains(prodPathMarker.toLowerCase())) {
                        paramString += "&s=p";
                    } else {
                        paramString += "&s=d";
                    }
                    encodedParams = Base64.encodeToString(paramString.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                    helpMapUrl = (trackmeServer + "helpRequesterData.html?k=" + encodedParams);
                    mapTitle = "Tracking: " + helpRequesterName;
                    if (preferences.getBoolean("isOnline", true)) {
                        mapIntent = new Intent(this, map.class);
                        mapIntent.putExtra("url", helpMapUrl);
                        mapIntent.putExtra("title", mapTitle);
                        this.startActivity(mapIntent);
                    } else {
                        toastMessage = "Please check your internet connection!!\nCannot get the related map!!";
                        AppUtils.showToast("Please check your internet connection!!\nCannot get the related map!!", Toast.LENGTH_LONG);
                    }
                }
                break;
            // Unregistering loads every record it may clear and wipes the tracking tables. It then
            // resets admin, driver and subscription data only where each was set, so empty records
            // are not rewritten.
            case "alert6":
                loadMaster("location");
                loadMaster("HelpRegistrationData");
                loadMaster("admin_Data");
                loadMaster("driver_Data");
                loadMaster("subscription");
                databaseHelper.clearVehicleTracking();
                databaseHelper.clearTrackmeTables();
                if (!adminOrg.equals("")) {
                    databaseHelper.deleteAdminRoutes();
                    databaseHelper.deleteAdminVehicles();
                    databaseHelper.deleteAdminDrivers();
                    databaseHelper.deleteAdminCapacity();
                    adminOrg = "";
                    adminOrgNme = "";
                    adminCode = "";
                    adminActive = "False";
                    updateMaster("admin_Data");
                }
                if (!vehicleDriverCode.equals("")) {
                    vehicleDriverOrg = "";
                    vehicleDriverLicense = "";
                    vehicleDriverCode = "";
                    vehicleDriverValidity = "";
                    updateMaster("driver_Data");
                }
                // The subscription goes back to the Inactive status held in subscriptionStatus,
                // with a zero amount and empty fields.
                if (!subsGrpId.equals("")) {
                    subsStatus = subscriptionStatus;
                    subsType = "";
                    startDate = "";
                    subsGrpId = "";
                    endDate = "";
                    subsAmountPaid = 0.0;
                    subsFreq = "";
                    subsEmail = "";
                    subsOrgName = "";
                    subsOrgCode = "";
                    subsPaidDate = "";
                    updateMaster("subscription");
                }
                loadMaster("HelpRequestData");
                helpServiceEnabled = false;
                updateMaster("HelpRequestData");
                // The server is told before appRegistered is cleared and saved, using the
                // registration values still held in memory.
                ServerUtilities.postUnregister(activityContext, defaultServer, myDevice, myPhone, myEmail, registrationId, Double.toString(locationLatitude), Double.toString(locationLongitude), myName);
                appRegistered = false;
                updateMaster("HelpRegistrationData");
                break;
            case "alert7":
                // A free build without premium needs an Active subscription to open the broadcast
                // list; otherwise the screen just finishes.
                if (AppUtils.isFreeVersion && !isPremium) {
                    if (!subsStatus.equals("Active")) {
                        finish();
                        break;
                    }
                }
                Intent groupMessageIntent = new Intent(this, group_message_list.class);
                groupMessageIntent.putExtra("type", broadcastMessageType);
                startActivity(groupMessageIntent);
                break;
            case "alert8":
                // Other saves the typed name only when neither limitedFunctionality nor
                // subsExpired is set in preferences. The type radio listener checks the same flags
                // but only dims the Save button, so this check is the one that blocks the save.
                if (currentLocationName.equals("Other")) {
                    if (!preferences.getBoolean("limitedFunctionality", false) && !preferences.getBoolean("subsExpired", false)) {
                        currentLocationName = otherLocationEdit.getText().toString();
                        // Date and time are formatted with Locale.US, as dd-MMM-yyyy and HH:mm:ss,
                        // so the stored strings do not change with the device language.
                        currentLocationDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(Calendar.getInstance().getTime());
                        currentLocationTime = new SimpleDateFormat("HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
                        currentLocationLatitude = locationLatitude;
                        currentLocationLongitude = locationLongitude;
                        // New locations are stored with geofence off, which is why the toast tells
                        // the user to enable it in the locations screen.
                        currentLocationGeofence = "false";
                        currentLocationGeoradius = geoRadiusPersonal;
                        currentLocationAltitude = locationAltitude;
                        updateMaster("CurrentLocation");
                        toastMessage = "Location Added!! Activate Geofence under Manage Locations!!";
                        AppUtils.showToast("Location Added!! Activate Geofence under Manage Locations!!", Toast.LENGTH_LONG);
                    } else {
                        toastMessage = getString(R.string.limited_functionality_message);
                        AppUtils.showToast(toastMessage, Toast.LENGTH_LONG);
                    }
                } else {
                    currentLocationDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(Calendar.getInstance().getTime());
                    currentLocationTime = new SimpleDateFormat("HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
                    currentLocationLatitude = locationLatitude;
                    currentLocationLongitude = locationLongitude;
                    currentLocationGeofence = "false";
                    currentLocationGeoradius = geoRadiusPersonal;
                    // Named types other than Parking get twice the personal radius, while Other
                    // keeps the plain value. Example: geoRadiusPersonal 100 gives 100 for Parking
                    // and 200 for any other named type.
                    if (!currentLocationName.equals("Parking")) {
                        currentLocationGeoradius = geoRadiusPersonal * 2;
                    }
                    currentLocationAltitude = locationAltitude;
                    updateMaster("CurrentLocation");
                    toastMessage = "Location Added!! Activate Geofence for this location in Saved Locations!!";
                    AppUtils.showToast("Location Added!! Activate Geofence for this location in Saved Locations!!", Toast.LENGTH_LONG);
                }
                // Clears the map pick so the next alert8 starts from the stored location again.
                // Callers from contact tracking or my-location are not sent to the Locations tab.
                AppUtils.mapLocationSelected = false;
                if (!requestType.equals("ContactTracking") && !requestType.equals("myLocation")) {
                    mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    mainIntent.putExtra("TabNumber", TAB_LOCATIONS);
                    this.startActivity(mainIntent);
                }
                break;
            case "alert9":
                // A factory reset is handed entirely to AppUtils.deleteAppData; the activity then
                // finishes like the other cases.
                AppUtils.deleteAppData();
                break;
            case "alert10":
                toastMessage = "Restore Data Initiated!!";
                AppUtils.showToast("Restore Data Initiated!!", Toast.LENGTH_LONG);
                // After the restore, each table the app queries is created when absent, so a
                // backup that lacks one of them still leaves that table in place.
                AppUtils.restoreData();
                if (!databaseHelper.tableExists("server_requests")) {
                    databaseHelper.createTable("server_requests", null);
                }
                if (!databaseHelper.tableExists("cp_master")) {
                    databaseHelper.createTable("cp_master", null);
                }
                if (!databaseHelper.tableExists("group_broadcast")) {
                    databaseHelper.createTable("group_broadcast", null);
                }
                if (!databaseHelper.tableExists("helper_data")) {
                    databaseHelper.createTable("helper_data", null);
                }
                if (!databaseHelper.tableExists("trackme_summary")) {
                    databaseHelper.createTable("trackme_summary", null);
                }
                if (!databaseHelper.tableExists("trackme_detail")) {
                    databaseHelper.createTable("trackme_detail", null);
                }
                if (!databaseHelper.tableExists("location_list")) {
                    databaseHelper.createTable("location_list", null);
                }
                if (!databaseHelper.tableExists("contact_tracking")) {
                    databaseHelper.createTable("contact_tracking", null);
                }
                if (!databaseHelper.tableExists("vehicle_tracking")) {
                    databaseHelper.createTable("vehicle_tracking", null);
                }
                if (!databaseHelper.tableExists("admin_route")) {
                    databaseHelper.createTable("admin_route", null);
                }
                if (!databaseHelper.tableExists("admin_vehicle")) {
                    databaseHelper.createTable("admin_vehicle", null);
                }
                if (!databaseHelper.tableExists("admin_driver")) {
                    databaseHelper.createTable("admin_driver", null);
                }
                if (!databaseHelper.tableExists("admin_capacity")) {
                    databaseHelper.createTable("admin_capacity", null);
                }
                if (!databaseHelper.tableExists("waypoints")) {
                    databaseHelper.createTable("waypoints", null);
                }

                loadMaster("HelpRegistrationData");
                // Only with a saved fcmToken are the registration id and device id replaced by
                // this install's values and saved. Without a token, the job below is still
                // scheduled but no completion toast appears.
                String token = preferences.getString("fcmToken", "");
                if (token != null && !token.isEmpty()) {
                    registrationId = token;
                    myDevice = Settings.Secure.getString(AppUtils.getAppContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    Log.i("RegisterActivity: ", "My Device ID = " + myDevice);
                    updateMaster("HelpRegistrationData");
                    try {
                        loadMaster("HelpRequestData");
                        loadMaster("location");
                        versionName = AppUtils.getVersion();
                        loadMaster("subscription");
                        // The location date is turned from dd-MMM-yy HH:mm:ss into yyyy-MM-dd
                        // HH:mm:ss for the registration post.
                        String formatedDate = AppUtils.reformatDate(locationDate, "dd-MMM-yy HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                        countryId = AppUtils.getSimCountryCode();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
                        registerDate = dateFormat.format(Calendar.getInstance().getTime());
                        try {
                            // Re-registration is posted only for a registered device with a
                            // non-empty registration id. An IOException here, or any other failure
                            // caught by the outer block, is recorded and the restore still
                            // completes.
                            if (appRegistered && (registrationId != null && !registrationId.equals(""))) {
                                ServerUtilities.postRegister(AppUtils.getAppContext(), defaultServer, myName, myPhone, myEmail, myDevice, registrationId, myF1Name, myF1Phone, myF1Email, myF2Name, myF2Phone, myF2Email, myCountry, Double.toString(locationLatitude), Double.toString(locationLongitude), Boolean.toString(sharePhone), "Yes", versionName, countryId, subsGrpId, formatedDate, "false");
                            }
                        } catch (IOException exceptionIOL) {
                            AppUtils.recordException(exceptionIOL);
                        }
                    } catch (Exception exceptionL) {
                        AppUtils.recordException(exceptionL);
                    }
                    toastMessage = "Restore Data Completed!!";
                    AppUtils.showToast("Restore Data Completed!!", Toast.LENGTH_LONG);
                }
                AppUtils.setupJobService(55279487, false, 5, false, logTag);
                break;
            case "alert11":
                // Builds the contact tracking record from the form: the phone comes from the edit
                // box, the request type from the checked radio and the duration from the duration
                // controls.
                loadMaster("ContactTracking");
                loadMaster("HelpRegistrationData");
                recordId = selectedId;
                trackingSprpKey = "";
                trackingType = contactRequestType;
                trackingName = "";
                trackingPhone = phoneEdit.getText().toString();
                trackingDate = "";
                trackingTime = "";
                trackingLatitude = 0.0;
                trackingLongitude = 0.0;
                trackingAltitude = 0.0;
                // Duration needs a number in the box. Till Cancelled is stored as 999 Year, the
                // pair that the edit view reads back as Till Cancelled.
                if (durationType.equals("Duration")) {
                    if (durationEdit.getText().toString().isEmpty()) {
                        toastMessage = "Duration for location sharing is required!!";
                        AppUtils.showToast("Duration for location sharing is required!!", Toast.LENGTH_LONG);
                        return;
                    }
                    trackingDuration = Integer.parseInt(durationEdit.getText().toString());
                    // get the duration unit from spinner
                    trackingUnit = durationUnit;
                } else {
                    trackingDuration = 999;
                    trackingUnit = "Year";
                }
                // The user's own number is rejected before the empty check. Each rejection shows a
                // toast and returns with the dialog still open.
                if (trackingPhone.equals(myPhone)) {
                    toastMessage = "You cannot track yourself!!";
                    AppUtils.showToast("You cannot track yourself!!", Toast.LENGTH_LONG);
                    return;
                }
                if (trackingPhone.isEmpty()) {
                    toastMessage = "Contact Phone number is required!!";
                    AppUtils.showToast("Contact Phone number is required!!", Toast.LENGTH_LONG);
                    return;
                }
                // Looks for an existing row with the same type and phone. On a match, the record
                // takes that row's id and stored fields, so it carries that row's id instead of
                // selectedId. Row columns used: 0 id, 1 key, 2 type, 3 name, 4 phone, 5 date, 6
                // time, 7 to 9 coordinates, 10 status, 13 request time, 14 validity.
                for (int z = 0; z < contactTrackingRowCount; z++) {
                    if (trackingType.equals(contactTrackingRows[z][2])) {
                        if (trackingPhone.equals(contactTrackingRows[z][4])) {
                            if (contactTrackingRows[z][2] == null || contactTrackingRows[z][2].length() == 0) {
                                contactTrackingRows[z][2] = "";
                            }
                            recordId = Integer.parseInt(contactTrackingRows[z][0]);
                            trackingSprpKey = contactTrackingRows[z][1];
                            trackingType = contactTrackingRows[z][2];
                            trackingName = contactTrackingRows[z][3];
                            trackingPhone = contactTrackingRows[z][4];
                            trackingDate = contactTrackingRows[z][5];
                            trackingTime = contactTrackingRows[z][6];
                            trackingLatitude = Double.parseDouble(contactTrackingRows[z][7]);
                            trackingLongitude = Double.parseDouble(contactTrackingRows[z][8]);
                            trackingAltitude = Double.parseDouble(contactTrackingRows[z][9]);
                            trackingStatus = contactTrackingRows[z][10];
                            trackingRequestDtm = contactTrackingRows[z][13];
                            trackingValidityDtm = contactTrackingRows[z][14];
                            break;
                        }
                    }
                }
                // Share becomes Active at once; any other type waits as InApproval, whatever
                // status a matched row had.
                if (contactRequestType.equals("Share")) {
                    trackingStatus = "Active";
                } else {
                    trackingStatus = "InApproval";
                }
                // Request and validity times use yyyy-MMM-dd HH:mm:ss. The edit view parses the
                // validity back with this same pattern, so the two must change together.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
                Date requestDate = new Date();
                trackingRequestDtm = dateFormat.format(requestDate);
                // Validity is the request time plus the duration, placed in the AppUtils.addToDate
                // slot for its unit. The slots used are years, months, days, hours and minutes in
                // that order, and Week adds seven days per unit. Example: 3 Week adds 21 days, and
                // 999 Year adds 999 years. A unit outside these six leaves the previous validity
                // in place.
                switch (trackingUnit) {
                    case "Minute":
                        trackingValidityDtm = dateFormat.format(AppUtils.addToDate(requestDate, 0, 0, 0, 0, trackingDuration, 0));
                        break;
                    case "Hour":
                        trackingValidityDtm = dateFormat.format(AppUtils.addToDate(requestDate, 0, 0, 0, trackingDuration, 0, 0));
                        break;
                    case "Day":
                        trackingValidityDtm = dateFormat.format(AppUtils.addToDate(requestDate, 0, 0, trackingDuration, 0, 0, 0));
                        break;
                    case "Week":
                        trackingValidityDtm = dateFormat.format(AppUtils.addToDate(requestDate, 0, 0, 7 * trackingDuration, 0, 0, 0));
                        break;
                    case "Month":
                        trackingValidityDtm = dateFormat.format(AppUtils.addToDate(requestDate, 0, trackingDuration, 0, 0, 0, 0));
                        break;
                    case "Year":
                        trackingValidityDtm = dateFormat.format(AppUtils.addToDate(requestDate, trackingDuration, 0, 0, 0, 0, 0));
                }
                // The record is saved locally before it is posted. An IOException from the post is
                // only recorded.
                updateMaster("ContactTracking");
                try {
                    ServerUtilities.postContactTracker(AppUtils.getAppContext(), defaultServer, myName, myPhone, myEmail, myDevice, registrationId, myCountry, versionName, String.valueOf(recordId), trackingType, trackingStatus, trackingPhone, String.valueOf(trackingDuration), trackingUnit, trackingRequestDtm, trackingValidityDtm,requestType);
                } catch (IOException exceptionContactTracking) {
                    AppUtils.recordException(exceptionContactTracking);
                }
        }
        // Callers from settings are sent back to the settings tab, whatever the alert type.
        if (requestType.equals("Settings")) {
            mainIntent = new Intent(getApplicationContext(), MiscActivity.class);
            mainIntent.putExtra("TabNumber", TAB_MISC_SETTING);
            this.startActivity(mainIntent);
        }
        finish();
    }

    /**
     * Opens a chooser for an email to the developer address from resources, with its spaces
     * removed and the subject Feedback.
     */
    public void contactDeveloper(View view) {
        String to[] = {getString(R.string.developer_email).replace(" ", "")};
        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("text/html");
        mail.putExtra(Intent.EXTRA_EMAIL, to);
        mail.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        startActivity(Intent.createChooser(mail, "Send Email"));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        String name = activity.getLocalClassName();
        if (name.equals("main.TabsActivity")) {
            Log.d("lifecycle genericAlert ", "APP_STATE_FOREGROUND");
            preferencesEditor.putString("appVisibilityState", "FOREGROUND");
            preferencesEditor.apply();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d("lifecycle genericAlert ", "ActivityDestroyed APP_STATE_TERMINATED");
        preferencesEditor.putString("appVisibilityState", "TERMINATED");
        preferencesEditor.apply();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d("lifecycle genericAlert ", "APP_STATE_Paused");
    }

    @Override
    public void onActivityPostDestroyed(Activity activity) {
        Log.d("lifecycle genericAlert ", "ActivityPostDestroyed APP_STATE_TERMINATED");
        preferencesEditor.putString("appVisibilityState", "TERMINATED");
        preferencesEditor.apply();
        Application.ActivityLifecycleCallbacks.super.onActivityPostDestroyed(activity);
    }

    @Override
    public void onActivityPreDestroyed(Activity activity) {
        Log.d("lifecycle genericAlert ", "ActivityPreDestroyed APP_STATE_TERMINATED");
        preferencesEditor.putString("appVisibilityState", "TERMINATED");
        preferencesEditor.apply();
        Application.ActivityLifecycleCallbacks.super.onActivityPreDestroyed(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d("lifecycle genericAlert ", "APP_STATE_Resumed");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedCount == 0) {
            Log.d("lifecycle genericAlert ", "APP_STATE_FOREGROUND");
            preferencesEditor.putString("appVisibilityState", "FOREGROUND");
            preferencesEditor.apply();
        }
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement: the stop that brings the count back to zero marks BACKGROUND. Example:
        // two starts followed by two stops end at BACKGROUND.
        if (--startedCount == 0) {
            Log.d("lifecycle genericAlert ", "APP_STATE_BACKGROUND");
            preferencesEditor.putString("appVisibilityState", "BACKGROUND");
            preferencesEditor.apply();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent mainIntent;
        switch (alertType) {
            case "alert1":
                finish();
                break;
            case "alert2":
                mainIntent = new Intent(this, MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                this.startActivity(mainIntent);
                break;
            case "alert3":
                mainIntent = new Intent(this, MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                this.startActivity(mainIntent);
                break;
            case "alert4":
                mainIntent = new Intent(this, MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                this.startActivity(mainIntent);
                break;
            case "alert5":
                mainIntent = new Intent(this, MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                this.startActivity(mainIntent);
                break;
            case "alert6":
                mainIntent = new Intent(this, MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                this.startActivity(mainIntent);
                break;
            // Uses the same subscription gate as acceptHelp. When allowed, the broadcast list
            // opens without the type extra.
            case "alert7":
                if (AppUtils.isFreeVersion && !isPremium) {
                    if (!subsStatus.equals("Active")) {
                        finish();
                        break;
                    }
                }
                this.startActivity(new Intent(this, group_message_list.class));
                finish();
                break;
            // Clears the map pick; the Main screen opens only for callers other than contact
            // tracking and my-location.
            case "alert8":
                AppUtils.mapLocationSelected = false;
                mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                if (!requestType.equals("ContactTracking") && !requestType.equals("myLocation")) {
                    mainIntent.putExtra("TabNumber", TAB_LOCATIONS);
                    this.startActivity(mainIntent);
                }
                finish();
                break;
            case "alert9":
                mainIntent = new Intent(getApplicationContext(), MiscActivity.class);
                mainIntent.putExtra("TabNumber", TAB_MISC_SETTING);
                this.startActivity(mainIntent);
                finish();
                break;
            // Restore returns to the settings tab when called from settings, and otherwise to the
            // backup and restore tab.
            case "alert10":
                Intent restoreIntent = new Intent(getApplicationContext(), MiscActivity.class);
                if (requestType.equals("Settings")) {
                    restoreIntent.putExtra("TabNumber", TAB_MISC_SETTING);
                } else {
                    restoreIntent.putExtra("TabNumber", TAB_MISC_BACKUP_AND_RESTORE);
                }
                this.startActivity(restoreIntent);
                finish();
                break;
            case "alert11":
                finish();
                break;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        logTag = "generic_alert";
        // Records a crash key with the alert type, id and type as they stand before the extras are
        // read below.
        AppUtils.addCrashKey(logTag+ "_onCreate", alertType + " " + selectedId + " " + requestType, "string");
        preferences = getSharedPreferences("RunTimeVariables", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // Activity-level lifecycle callback registration exists only from API 29, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            registerActivityLifecycleCallbacks(this);
        }
        // Visibility starts as TERMINATED, and the lifecycle callbacks replace it as activities
        // start and stop.
        preferencesEditor.putString("appVisibilityState", "TERMINATED");
        preferencesEditor.apply();
        loadMaster("HelpRequestData");
        loadMaster("StatisticsData");
        loadMaster("HelpRegistrationData");
        loadMaster("subscription");
        loadMaster("defaults");
        loadMaster("location");

        setContentView(R.layout.generic_alert);
        primaryButton = (Button) findViewById(R.id.pos_button);
        secondaryButton = (Button) findViewById(R.id.neg_button);
        tertiaryButton = (Button) findViewById(R.id.neu_button);
        spareRadio = (RadioButton) findViewById(R.id.regExp);
        locationTypeLayout = (LinearLayout) findViewById(R.id.ga_type);
        contactDetailsLayout = (LinearLayout) findViewById(R.id.contact_details);
        durationLayout = (LinearLayout) findViewById(R.id.durationLayout);
        contactEditLayout = (LinearLayout) findViewById(R.id.contactEditLayout);
        actionLayout = (LinearLayout) findViewById(R.id.rf_actions);
        durationInfoLayout = (LinearLayout) findViewById(R.id.contactExpiryInfoLayout);
        titleText = (TextView) findViewById(R.id.rf_question);
        contactNameLayout = (LinearLayout) findViewById(R.id.contactNameLayout);
        contactNameText = (TextView) findViewById(R.id.contactNameText);
        phoneEdit = (EditText) findViewById(R.id.fd_edit);
        durationEdit = (EditText) findViewById(R.id.durationEdit);
        contactStatusText = (TextView) findViewById(R.id.contactStatusText);
        pendingText = (TextView) findViewById(R.id.pendingText);
        messageText = (TextView) findViewById(R.id.rf_details);
        latitudeText = (TextView) findViewById(R.id.ga_latitudeT);
        longitudeText = (TextView) findViewById(R.id.ga_longitudeT);
        addressText = (TextView) findViewById(R.id.ga_addressT);
        extraText = (TextView) findViewById(R.id.extraInfo);
        otherLocationEdit = (EditText) findViewById(R.id.ga_other);
        locationTypeGroup = (RadioGroup) findViewById(R.id.location_type);
        locationSourceGroup = (RadioGroup) findViewById(R.id.location_data_from);
        contactTypeGroup = (RadioGroup) findViewById(R.id.contact_type);
        durationModeGroup = (RadioGroup) findViewById(R.id.duration_type);
        expiryText = (TextView) findViewById(R.id.contactExpiryDate);


        helpImage = (ImageView) findViewById(R.id.helpImageView);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A failure while reading the extras is recorded, and the screen then builds with
            // whatever values were already set.
            try {
                alertType = extras.getString("alertType");
                selectedId = extras.getInt("id");
                requestType = extras.getString("type");
                subType = extras.getString("subType");
            } catch (Exception e) {
                AppUtils.recordException(e);
            }
        }
        // The help icon opens the help address from resources in a viewing app.
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generic_alert.this.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.help_url))));
            }
        });
        contactTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked radio's text becomes contactRequestType, replacing the subType
                // default that updateAlertView sets just before checking a radio.
                contactTypeRadio = (RadioButton) findViewById(checkedId);
                contactRequestType = (String) contactTypeRadio.getText();
            }
        });
        durationModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Duration shows the amount and unit row, and the expiry row returns only when the
                // edit view has set durationEnabled. Any other choice hides both rows.
                durationModeRadio = (RadioButton) findViewById(checkedId);
                durationType = (String) durationModeRadio.getText();
                if (durationType.equals("Duration")) {
                    durationLayout.setVisibility(View.VISIBLE);
                    if(durationEnabled) {
                        durationInfoLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    durationLayout.setVisibility(View.GONE);
                    durationInfoLayout.setVisibility(View.GONE);
                }
            }
        });
        durationSpinner = (Spinner) findViewById(R.id.duration_spinner);
        // These entries must match the unit names that acceptHelp switches on to compute the
        // validity date.
        String[] frequency_items = new String[]{"Minute", "Hour", "Day", "Week", "Month", "Year"};
        durationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, frequency_items);
        durationSpinner.setAdapter(durationAdapter);
        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                durationUnit = String.valueOf(parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        locationSourceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // While a map pick is held, any choice other than Current Location is ignored, so
                // checking the map radio from updateAlertView does not reopen the map. Choosing
                // Current Location drops the pick. When skipLocationSourceChange is set, it
                // swallows one event and is cleared.
                selectedLocationRadio = (RadioButton) findViewById(checkedId);
                selectedLocationName = (String) selectedLocationRadio.getText();
                if (AppUtils.mapLocationSelected || (selectedLocationName.equals("Current Location") && AppUtils.skipLocationSourceChange)) {
                    if (AppUtils.skipLocationSourceChange) {
                        AppUtils.skipLocationSourceChange = false;
                        return;
                    } else {
                        if (selectedLocationName.equals("Current Location")) {
                            AppUtils.mapLocationSelected = false;
                        } else {
                            return;
                        }
                    }
                }
                switch (selectedLocationName) {
                    case "Select from Map":
                        // Map page key: x and y are the start coordinates, m=Save_Loc, then the s
                        // flag, encoded in Base64 the same way as the tracking page key.
                        String paramStringMap = "&x=" + locationLatitude;
                        paramStringMap += "&y=" + locationLongitude;
                        paramStringMap += "&m=Save_Loc";
                        if (defaultServer.toLowerCase().contains(prodPathMarker.toLowerCase())) {
                            paramStringMap += "&s=p";
                        } else {
                            paramStringMap += "&s=d";
                        }
                        String encodedMapParams = Base64.encodeToString(paramStringMap.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                        String mapUrl = (trackmeServer + "my_location.html?k=" + encodedMapParams);
                        if (preferences.getBoolean("isOnline", true)) {
                            Intent intent = new Intent(AppUtils.getAppContext(), map.class);
                            intent.putExtra("url", mapUrl);
                            intent.putExtra("title", "Select Location to save: ");
                            startActivity(intent);
                        } else {
                            toastMessage = "Please check your internet connection!!\nCannot get the related map!!";
                            AppUtils.showToast("Please check your internet connection!!\nCannot get the related map!!", Toast.LENGTH_LONG);
                        }
                        break;
                    // Current Location rebuilds the view from the stored location.
                    case "Current Location":
                        AppUtils.mapLocationSelected = false;
                        updateAlertView();
                        break;
                }

            }
        });

        locationTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked type's text becomes currentLocationName, which acceptHelp saves;
                // Other also needs a typed name.
                selectedLocationRadio = (RadioButton) findViewById(checkedId);
                currentLocationName = (String) selectedLocationRadio.getText();
                if (currentLocationName.equals("Other")) {
                    if (!preferences.getBoolean("limitedFunctionality", false) && !preferences.getBoolean("subsExpired", false)) {
                        otherLocationEdit.setVisibility(View.VISIBLE);
                    } else {
                        toastMessage = getString(R.string.limited_functionality_message);
                        AppUtils.showToast(toastMessage, Toast.LENGTH_LONG);
                        otherLocationEdit.setVisibility(View.GONE);
                        primaryButton.setBackgroundResource(R.drawable.disabled_button);
                    }
                } else {
                    otherLocationEdit.setVisibility(View.GONE);
                    primaryButton.setBackgroundResource(R.drawable.normal_button_with_blue_text);
                }
            }
        });
        if (testMode) {
            messageBody = "***THIS IS TEST REQUEST***\n";
        } else {
            messageBody = "";
        }
        updateAlertView();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
        preferencesEditor.putBoolean("isVisible", isVisible);
        preferencesEditor.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        preferencesEditor.putBoolean("isVisible", isVisible);
        preferencesEditor.apply();
        // Every type but alert11 is rebuilt on resume, which also refreshes alert8 after returning
        // from the map. The contact form is skipped because rebuilding resets its duration, unit
        // and type to their defaults.
        if (!alertType.equals(defaultAlertType)) {
            updateAlertView();
        }
    }

    /**
     * Handles the negative choice for the current alertType. Cases save state, may post to the
     * server and open another screen, and the method ends with finish on every path.
     */
    public void rejectHelp(View view) {
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        switch (alertType) {
            case "alert1":
                finish();
                break;
            case "alert2":
                // Declining stops the user being a helper, clears test mode and raises the
                // rejected count before the status is posted.
                requestAction = "rejectHelp";
                meAsHelperStatus = false;
                testMode = false;
                helpRequesterStatus = false;
                statHelpRequestRejected++;
                updateMaster("StatisticsData");
                updateMaster("HelpRequestData");
                loadMaster("HelpRegistrationData");
                ServerUtilities.postHelperStatusUpdate(activityContext, defaultServer, requestAction, helpRequestId, Boolean.toString(myHelpStatus), myDevice, myPhone);
                finish();
                break;
            case "alert3":
                // Cancels the user's own request. A running TrackMe session is closed as
                // help_closed, or as help_closed_test when testMode is still on, before testMode
                // and the other flags are cleared.
                loadMaster("HelpRequestData");
                if (myHelpStatus && !meAsHelperStatus) {
                    myHelpStatus = false;
                    loadMaster("location");
                    String formatedDate = AppUtils.reformatDate(locationDate, "dd-MMM-yy HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                    if (trackMeActive) {
                        trackMeActive = false;
                        notificationShown = false;
                        if (testMode) {
                            trackMeStatus = "help_closed_test";
                        } else {
                            trackMeStatus = "help_closed";
                        }
                        trackMeNew = false;
                    }
                    helpRequesterStatus = false;
                    testMode = false;
                    friendOnly = false;
                    isRequestClosed = true;
                    alertType = "";
                    final String finalFormatedDate = formatedDate;
                    updateMaster("HelpRequestData");
                    // run() is called directly, so the cancel is posted and the queue flushed
                    // right here. This happens before the counter is saved and the helper data
                    // deleted.
                    new Runnable() {
                        @Override
                        public void run() {

                            requestAction = "i_need_help_cancel";
                            ServerUtilities.postHelpRequest(activityContext, defaultServer, Boolean.toString(testMode), requestAction, myDevice, myPhone, myCountry, myName, myF1Phone, myF2Phone, registrationId, Double.toString(locationLatitude), Double.toString(locationLongitude), Boolean.toString(friendOnly), Boolean.toString(sharePhone), finalFormatedDate);
                            syncServerRequests();
                        }
                    }.run();
                    statHelpCancelled++;
                    updateMaster("StatisticsData");
                    databaseHelper.deleteHelperData();

                    mainIntent = new Intent(this, MainActivity.class);
                    mainIntent.putExtra("TabNumber", 0);
                    this.startActivity(mainIntent);
                }
                finish();
                break;
            case "alert4":
                if (myHelpStatus && meAsHelperStatus) {
                    String formatedDate;
                    loadMaster("location");
                    // A new request needs a non-zero latitude and longitude; otherwise only a
                    // toast is shown. Either way, the Home tab opens afterwards.
                    if (locationLatitude != 0 && locationLongitude != 0) {
                        formatedDate = AppUtils.reformatDate(locationDate, "dd-MMM-yy HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                        meAsHelperStatus = false;
                        helpRequesterStatus = false;
                        testMode = false;

                        // An already active TrackMe session is kept and only marked as not new;
                        // otherwise a new session starts as help_new.
                        if (trackMeActive) {
                            trackMeNew = false;
                        } else {
                            trackMeActive = true;
                            trackMeStatus = "help_new";
                            trackMeNew = true;
                        }
                        final String finalFormatedDate = formatedDate;
                        new Runnable() {
                            @Override
                            public void run() {
                                if (preferences.getBoolean("isOnline", true)) {
                                    ArrayList myAddressList = AppUtils.getUserAddress(AppUtils.getAppContext(), locationLatitude, locationLongitude);
                                    country = (String) myAddressList.get(0);
                                    state = (String) myAddressList.get(1);
                                    city = (String) myAddressList.get(2);
                                    address = (String) myAddressList.get(3);
                                } else {
                                    address = "NOT AVAILABLE";
                                    country = "";
                                }
                                myAddress = address;
                                myCountry = country;
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                                helpDate = dateFormat.format(Calendar.getInstance().getTime());
                                dateFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                                helpTime = dateFormat.format(Calendar.getInstance().getTime());
                                countryId = AppUtils.getSimCountryCode();
                                updateMaster("HelpRequestData");
                                updateMaster("HelpRegistrationData");
                                // Posts the helper status change first, then the new i_need_help
                                // request, then flushes the queue.
                                requestAction = "acceptRejectHelp";
                                ServerUtilities.postHelperStatusUpdate(activityContext, defaultServer, requestAction, helpRequestId, Boolean.toString(myHelpStatus), myDevice, myPhone);
                                requestAction = "i_need_help";
                                ServerUtilities.postHelpRequest(activityContext, defaultServer, Boolean.toString(testMode), requestAction, myDevice, myPhone, myCountry, myName, myF1Phone, myF2Phone, registrationId, Double.toString(locationLatitude), Double.toString(locationLongitude), Boolean.toString(friendOnly), Boolean.toString(sharePhone), finalFormatedDate);
                                syncServerRequests();
                            }
                        }.run();
                        // The earlier acceptance is turned into a rejection, and one new initiated
                        // request is counted.
                        statHelpRequestAccepted--;
                        statHelpRequestRejected++;
                        statHelpInitiated++;
                        updateMaster("StatisticsData");
                        // With defaultEmergency set, the default police, ambulance and fire
                        // numbers are copied in before startHelpRequest places the emergency call.
                        if (defaultEmergency) {
                            emerPolice = defEmerPolice;
                            emerAmbulance = defEmerAmbulance;
                            emerFire = defEmerFire;
                        }
                        startHelpRequest();
                    } else {
                        toastMessage = "Unable to determine your location and hence cannot send Help Request!!";
                        AppUtils.showToast("Unable to determine your location and hence cannot send Help Request!!", Toast.LENGTH_LONG);
                    }
                }
                Intent mainActivity = new Intent(this, MainActivity.class);
                mainActivity.putExtra("TabNumber", 0);
                this.startActivity(mainActivity);
                finish();
                break;
            case "alert5":
                if (!myHelpStatus && meAsHelperStatus) {
                    requestAction = "rejectHelp";
                    meAsHelperStatus = false;
                    helpRequesterStatus = false;
                    statHelpRequestRejected++;
                    testMode = false;
                    updateMaster("StatisticsData");
                    updateMaster("HelpRequestData");
                    loadMaster("HelpRegistrationData");
                    ServerUtilities.postHelperStatusUpdate(activityContext, defaultServer, requestAction, helpRequestId, Boolean.toString(myHelpStatus), myDevice, myPhone);
                }
                finish();
                break;
            case "alert6":
                finish();
                break;
            case "alert7":
                // DELETE removes the shown broadcast by the recordId that updateAlertView set,
                // then returns to the list of the same type.
                databaseHelper.deleteGroupBroadcast(recordId);
                Intent backToMainGroup = new Intent(this, group_message_list.class);
                backToMainGroup.putExtra("type", broadcastMessageType);
                startActivity(backToMainGroup);
                finish();
                break;
            case "alert8":
                AppUtils.mapLocationSelected = false;
                if (!requestType.equals("ContactTracking") && !requestType.equals("myLocation")) {
                    mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    mainIntent.putExtra("TabNumber", TAB_LOCATIONS);
                    this.startActivity(mainIntent);
                }
                finish();
                break;
            case "alert9":
                mainIntent = new Intent(getApplicationContext(), MiscActivity.class);
                mainIntent.putExtra("TabNumber", TAB_MISC_SETTING);
                this.startActivity(mainIntent);
                finish();
                break;
            case "alert10":
                Intent restoreIntent = new Intent(getApplicationContext(), MiscActivity.class);
                if (requestType.equals("Settings")) {
                    restoreIntent.putExtra("TabNumber", TAB_MISC_SETTING);
                } else {
                    restoreIntent.putExtra("TabNumber", TAB_MISC_BACKUP_AND_RESTORE);
                }
                this.startActivity(restoreIntent);
                finish();
                break;
            case "alert11":
                finish();
                break;
        }
        finish();
    }

    /**
     * Fills the screen for the current alertType: title, message body, visible sections and button
     * labels. It runs from onCreate, from onResume for every type but alert11, and on the Current
     * Location choice, so each branch must tolerate running again. Types without a case leave the
     * layout as inflated.
     */
    public void updateAlertView() {
        switch (alertType) {
            case "alert1":
                actionLayout.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.VISIBLE);
                // updated shows the stored updateVerMsg with only an OK button. Otherwise the new
                // version text appears with Update Now and Update Later.
                if (requestType.equals("updated")) {
                    titleText.setText("New Version Updated");
                    String str = preferences.getString("updateVerMsg", "");
                    messageText.setText(str);
                    primaryButton.setVisibility(View.INVISIBLE);
                    secondaryButton.setText("OK");
                } else {
                    titleText.setText("New Version Notification");
                    messageText.setText(newVersionMsg);
                    primaryButton.setText("Update Now");
                    secondaryButton.setText("Update Later");
                }
                break;
            case "alert2":
                messageText.setVisibility(View.VISIBLE);
                // run() is called directly, so this body runs in place on the calling thread
                // before the switch ends.
                new Runnable() {
                    public void run() {
                        loadMaster("location");
                        // Distance runs between the current coordinate pair and the stored
                        // location. It is shown in Km (divided by 1000) or otherwise divided by
                        // 1609.344, rounded to two places. Example: 3218.688 gives 3.22 Km, or 2.0
                        // in the other unit.
                        double distance = AppUtils.calculateDistance(currentLatitude, currentLongitude, locationLatitude, locationLongitude);
                        if (distanceUnit.equals("Km")) {
                            distanceLabel = AppUtils.round(distance / 1000, 2) + " " + distanceUnit;
                        } else {
                            distanceLabel = AppUtils.round(distance / 1609.344, 2) + " " + distanceUnit;
                        }
                        // The current coordinate pair then becomes the location used for the
                        // address lookup.
                        locationLatitude = currentLatitude;
                        locationLongitude = currentLongitude;
                        if (preferences.getBoolean("isOnline", true)) {
                            // Online, the returned list is read as country, state, city and
                            // address at indices 0 to 3. Offline, the address is NOT AVAILABLE and
                            // the country is empty.
                            ArrayList myAddressList = AppUtils.getUserAddress(AppUtils.getAppContext(), locationLatitude, locationLongitude);
                            country = (String) myAddressList.get(0);
                            state = (String) myAddressList.get(1);
                            city = (String) myAddressList.get(2);
                            address = (String) myAddressList.get(3);
                        } else {
                            address = "NOT AVAILABLE";
                            country = "";
                        }
                        locationLabel = address;
                        messageBody = "";
                        messageBody += "<b>" + "<br>Help Requester:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "</b> " + helpRequesterName;
                        messageBody += "<b>" + "<br><br>Help Request Date:&nbsp;" + "</b> " + helpDate;
                        messageBody += "<b>" + "<br><br>Help Request Time:&nbsp;" + "</b> " + helpTime;
                        messageBody += "<b>" + "<br><br>Distance from you:&nbsp;&nbsp;" + "</b> " + distanceLabel;
                        messageBody += "<b>" + "<br><br>Location:<br>" + "</b> " + locationLabel;
                        messageText.setText(AppUtils.fromHtml(messageBody));
                    }
                }.run();
                break;
            case "alert8":
                helpImage.setVisibility(View.GONE);
                actionLayout.setVisibility(View.VISIBLE);
                locationTypeLayout.setVisibility((View.VISIBLE));
                new Runnable() {
                    public void run() {
                        // A map pick checks the map radio and uses the picked coordinates with
                        // zero altitude; otherwise the stored location is loaded.
                        if (AppUtils.mapLocationSelected) {
                            selectedLocationRadio = (RadioButton) findViewById(R.id.my_location);
                            selectedLocationName = (String) selectedLocationRadio.getText();
                            locationSourceGroup.check(R.id.my_location);
                            locationSource = "User";
                            titleText.setText("Save Map Location");
                            locationLatitude = Double.parseDouble(AppUtils.mapLatitude);
                            locationLongitude = Double.parseDouble(AppUtils.mapLongitude);
                            locationAltitude = 0;
                        } else {
                            titleText.setText("Save Location");
                            loadMaster("location");
                        }
                        // Checking the first type fires the type listener, which sets
                        // currentLocationName, so Save works even if the user never touches the
                        // radios.
                        locationTypeGroup.check(locationTypeGroup.getChildAt(0).getId());
                        if (preferences.getBoolean("isOnline", true)) {
                            ArrayList myAddressList = AppUtils.getUserAddress(AppUtils.getAppContext(), locationLatitude, locationLongitude);
                            country = (String) myAddressList.get(0);
                            state = (String) myAddressList.get(1);
                            city = (String) myAddressList.get(2);
                            address = (String) myAddressList.get(3);
                        } else {
                            address = "NOT AVAILABLE";
                            country = "";
                        }
                        DecimalFormat decimalFormat = new DecimalFormat("#.#######");
                        decimalFormat.setRoundingMode(RoundingMode.CEILING);
                        // Coordinates are formatted in degrees with 4 as the precision argument;
                        // true selects the latitude text and false the longitude text.
                        formattedLatitude = AppUtils.formatLocationInDegree(locationLatitude, locationLongitude, 4, true);
                        formattedLongitude = AppUtils.formatLocationInDegree(locationLatitude, locationLongitude, 4, false);
                        latitudeText.setText(formattedLatitude);
                        longitudeText.setText(formattedLongitude);
                        addressText.setText(address);
                        primaryButton.setText("Save");
                        secondaryButton.setText("Cancel");
                    }
                }.run();
                break;
            case "alert3":
                actionLayout.setVisibility(View.VISIBLE);
                titleText.setText("Cancel Request");
                messageText.setVisibility(View.VISIBLE);
                // Text and buttons are set only when the help flags match this prompt; otherwise
                // the layout's defaults stay.
                if (myHelpStatus && !meAsHelperStatus) {
                    messageBody = "";
                    messageBody += "Do you want to close your help request?";
                    messageText.setText(messageBody);
                    messageText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    primaryButton.setText("Continue Request");
                    secondaryButton.setText("Cancel Help");
                }
                break;
            case "alert4":
                messageText.setVisibility(View.VISIBLE);
                if (myHelpStatus && meAsHelperStatus) {
                    messageBody = "";
                    messageBody += "<b>" + "<br>Currently you are helping:" + "</b> " + helpRequesterName;
                    messageText.setText(AppUtils.fromHtml(messageBody));
                    messageText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    primaryButton.setText("Continue Helping");
                    secondaryButton.setText("Request Help");
                }
                break;
            case "alert5":
                messageText.setVisibility(View.VISIBLE);
                if (!myHelpStatus && meAsHelperStatus) {
                    messageBody = "";
                    messageBody += "<b>" + "<br>Currently you are helping:" + "</b> " + helpRequesterName;
                    messageText.setText(AppUtils.fromHtml(messageBody));
                    messageText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    primaryButton.setText("Continue Helping");
                    secondaryButton.setText("Cancel Help");
                }
                break;
            case "alert6":
                actionLayout.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.VISIBLE);
                titleText.setText("Unregister Device");
                messageBody = "";
                messageBody += "We are sorry to see that you want to deactivate your Citizen's Patrol account.";
                messageBody += "\nIf you have any specific reason to deactivate, then please contact developer using the link provided in 'About' menu";
                messageText.setText(messageBody);
                primaryButton.setText("UnRegister");
                secondaryButton.setText("Cancel Request");
                // The third button is shown only for unregister; the broadcast view hides it
                // again.
                tertiaryButton.setVisibility(View.VISIBLE);
                break;
            case "alert7":
                actionLayout.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.VISIBLE);
                // An empty type is treated as Received. With a negative record id, the last loaded
                // row, the newest broadcast, is shown. In both paths the message is marked Old and
                // saved.
                recordId = selectedId;
                broadcastMessageType = requestType;
                if (broadcastMessageType.equals("")) {
                    broadcastMessageType = "Received";
                }
                loadMaster("Broadcast");
                // no message id given: show the latest broadcast
                if (recordId < 0) {
                    // Row columns used: 0 id, 1 type, 2 message, 3 from, 4 group, 5 date, 6 time,
                    // 7 phone, 8 and 9 coordinates, 10 recipient count, 13 help id.
                    int lastRow = broadcastRowCount - 1;
                    recordId = Integer.parseInt(broadcastRows[lastRow][0]);
                    broadcastMessageType = broadcastRows[lastRow][1];
                    broadcastMessage = broadcastRows[lastRow][2];
                    broadcastFrom = broadcastRows[lastRow][3];
                    broadcastGroup = broadcastRows[lastRow][4];
                    broadcastDate = broadcastRows[lastRow][5];
                    broadcastTime = broadcastRows[lastRow][6];
                    broadcastPhone = broadcastRows[lastRow][7];
                    broadcastLat = broadcastRows[lastRow][8];
                    broadcastLong = broadcastRows[lastRow][9];
                    broadcastCount = broadcastRows[lastRow][10];
                    broadcastRStatus = "Old";
                    broadcastDStatus = "";
                    broadcastHelpId = broadcastRows[lastRow][13];
                } else {
                    broadcastRStatus = "Old";
                }
                updateMaster("Broadcast");
                // Sent shows the group and recipient count. Any other type is shown as received,
                // with sender, group, date and time.
                if (broadcastMessageType.equals("Sent")) {
                    titleText.setText("BroadCast Message Sent");
                    messageBody = "Your broadcast message to group: <b>" + broadcastGroup + "</b> has been sent to <b>" + broadcastCount + "</b> citizens!!<br>";
                    messageBody += "<br><br><b>" + "****** Your Message Start ******" + "</b><br>" + broadcastMessage;
                    messageBody += "<br>" + "<b>******&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Message End&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;******" + "</b><br>";
                } else {
                    titleText.setText("BroadCast Message Received");
                    messageBody = "<br><b>You have received broadcast message:</b><br>";
                    messageBody += "<br>" + "<b>From:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "</b>" + broadcastFrom;
                    messageBody += "<br>" + "<b>Group:" + "</b>&nbsp;&nbsp;&nbsp;" + broadcastGroup;
                    messageBody += "<br>" + "<b>Date:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "</b>" + broadcastDate;
                    messageBody += "<br>" + "<b>Time:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "</b>" + broadcastTime;
                    messageBody += "<br><br>" + "<b>****** Your Message Start ******" + "</b><br>" + broadcastMessage;
                    messageBody += "<br>" + "<b>******&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Message End&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;******" + "</b><br>";
                }
                messageText.setText(AppUtils.fromHtml(messageBody));
                primaryButton.setText("OK");
                secondaryButton.setText("DELETE");
                tertiaryButton.setVisibility(View.GONE);
                break;
            case "alert9":
                actionLayout.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.VISIBLE);
                titleText.setText("Factory Reset");
                messageBody = "";
                messageBody += "         ****************************";
                messageBody += "\n         ********* WARNING  *******";
                messageBody += "\n         ****************************";
                messageBody += "\nAre you sure that you want to factory Reset your device?";
                messageBody += "\nThe deleted data cannot be retrieved back!!";
                messageBody += "\nIt is recommended that you backup your data before resetting your App for future!!";
                messageText.setText(messageBody);
                primaryButton.setText("Reset");
                secondaryButton.setText("Cancel");
                break;
            case "alert10":
                actionLayout.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.VISIBLE);
                titleText.setText("Restore Data from Backup");
                messageBody = "";
                messageBody += "         ****************************";
                messageBody += "\n         ********* WARNING  *******";
                messageBody += "\n         ****************************";
                // From settings, the text warns that all data will be overwritten; otherwise it
                // offers the backup that was found.
                if (requestType.equals("Settings")) {
                    messageBody += "\nAre you sure that you want to Restore your device?";
                    messageBody += "\nThis will overwrite all existing data!!";
                    messageBody += "\nThe data overwritten cannot be retrieved back!!";
                } else {
                    messageBody += "\nA Backup of Data has been found!!";
                    messageBody += "\nDo you want to restore earlier data to your device?";
                }
                messageText.setText(messageBody);
                primaryButton.setText("Restore");
                secondaryButton.setText("Cancel");
                break;
            case "alert11":
                helpImage.setVisibility(View.GONE);
                actionLayout.setVisibility(View.VISIBLE);
                contactDetailsLayout.setVisibility(View.VISIBLE);
                // Form defaults are reset on every call: Duration, Minute, and the request type
                // from subType. The type radio listener then replaces the request type when a
                // radio is checked below.
                durationType = "Duration";
                durationUnit = "Minute";
                contactRequestType = subType;
                if (requestType.equals("add")) {
                    titleText.setText("Add Contact");
                    // Request checks the first type radio; anything else checks the second.
                    if(subType.equals("Request")) {
                        contactTypeGroup.check(contactTypeGroup.getChildAt(0).getId());
                    } else {
                        contactTypeGroup.check(contactTypeGroup.getChildAt(1).getId());
                    }
                    primaryButton.setText("OK");
                    secondaryButton.setText("Cancel");
                } else if (requestType.equals("edit")) {
                    // Edit loads the stored contacts and finds the row whose id equals selectedId.
                    // It locks the phone box and the type radios, so acceptHelp's match by type
                    // and phone finds this same row again.
                    titleText.setText("Edit Contact");
                    loadMaster("ContactTracking");
                    phoneEdit.setTextColor(Color.GRAY);
                    phoneEdit.setEnabled(false);
                    contactEditLayout.setVisibility(View.VISIBLE);
                    for (int z = 0; z < contactTrackingRowCount; z++) {
                        if (selectedId == Integer.parseInt(contactTrackingRows[z][0])) {
                            if (!contactTrackingRows[z][3].isEmpty()) {
                                contactNameLayout.setVisibility(View.VISIBLE);
                                contactNameText.setText(contactTrackingRows[z][3]);
                            }
                            phoneEdit.setText(contactTrackingRows[z][4]);
                            contactStatusText.setText(contactTrackingRows[z][10]);
                            // Active shows in blue and, for Request, also shows the pending note.
                            // InApproval shows in green and any other status in red.
                            if (contactTrackingRows[z][10].equals("Active")) {
                                contactStatusText.setTextColor(Color.BLUE);
                                if (contactTrackingRows[z][2].equals("Request")) {
                                    pendingText.setVisibility(View.VISIBLE);
                                }
                            } else if (contactTrackingRows[z][10].equals("InApproval")){
                                contactStatusText.setTextColor(Color.GREEN);
                            } else {
                                contactStatusText.setTextColor(Color.RED);
                            }
                            if (contactTrackingRows[z][2].equals("Request")) {
                                contactTypeGroup.check(contactTypeGroup.getChildAt(0).getId());
                            } else {
                                contactTypeGroup.check(contactTypeGroup.getChildAt(1).getId());
                            }
                            for (int c = 0; c < contactTypeGroup.getChildCount(); c++) {
                                contactTypeGroup.getChildAt(c).setEnabled(false);
                            }
                            // 999 with Year is read as Till Cancelled (the second duration radio).
                            // Otherwise the first radio, the stored amount and the stored unit
                            // fill the form.
                            if(contactTrackingRows[z][11].equals("999") && contactTrackingRows[z][12].equals("Year")){
                                durationModeGroup.check(durationModeGroup.getChildAt(1).getId());
                                durationType = "Till Cancelled";
                            } else {
                                durationModeGroup.check(durationModeGroup.getChildAt(0).getId());
                                durationEdit.setText(contactTrackingRows[z][11]);
                                durationType = "Duration";
                                int position;
                                trackingUnit = contactTrackingRows[z][12];
                                position = durationAdapter.getPosition(trackingUnit);
                                durationSpinner.setSelection(position);
                            }
                            // The expiry row shows only for an Active Duration record with a
                            // stored validity, reformatted from yyyy-MMM-dd to dd-MMM-yyyy.
                            // durationEnabled remembers this for the duration listener.
                            if(durationType.equals("Duration") && !contactTrackingRows[z][14].isEmpty() && contactTrackingRows[z][10].equals("Active")) {
                                durationEnabled = true;
                                durationInfoLayout.setVisibility(View.VISIBLE);
                                String expiryDate = AppUtils.reformatDate(contactTrackingRows[z][14], "yyyy-MMM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm:ss");
                                expiryText.setText(expiryDate);
                                expiryText.setTextColor(Color.BLUE);
                            } else {
                                durationEnabled = false;
                            }
                            break;
                        }
                    }
                    primaryButton.setText("Update");
                    secondaryButton.setText("Cancel");
                }
                break;
            default:
        }
    }
}
