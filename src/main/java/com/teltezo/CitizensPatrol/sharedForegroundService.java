/*
 * Runs a started Android service whose worker thread repeats processLoop: check connectivity,
 * reload settings from the local database, pick a service mode, re-register fused location updates
 * and refresh an ongoing notification. loadMaster carries the data. For a given tag it either
 * parses one stored JSON parameter record into the many public fields, or copies every row of a
 * table query into a String[][] array with a matching row count. onCreate loads registration and
 * defaults first, then may enqueue a background job or start a database upload. onStartCommand
 * builds the notification, decides whether a worker thread is needed and returns START_STICKY.
 * Shared state lives in the RunTimeVariables preferences, where isFGserviceRunning keeps the
 * worker looping and persistentMessage drives the notification text.
 */
package com.teltezo.CitizensPatrol;

import db.CitizensPatrolServer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;


import com.google.android.gms.location.LocationRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationCallback;

import com.google.android.gms.common.GoogleApiAvailability;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Service directly, so onStartCommand and the other lifecycle callbacks run on the main
 * thread. All repeated work, including database reads, pings and sleeps, is pushed onto the single
 * worker thread created in onStartCommand. That thread then reads and writes the plain instance
 * fields declared below.
 */
public class sharedForegroundService extends Service {

    /**
     * Static, so it lives as long as the process rather than one service instance. onStartCommand
     * sets it on the first start that reaches its start path. updateNotification clears it, on API
     * 26 and later, when the saved message is empty; this sends the next start through the start
     * path again. A fresh process begins with it false.
     */
    private static boolean serviceStarted;

    /**
     * Both point at the RunTimeVariables file opened in onCreate, and the one editor is reused by
     * every method. apply() updates the in-memory values at once, so a getBoolean placed right
     * after an apply() reads the value just put, even before it reaches disk.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Holds the most recently built notification. It is posted with notify or startForeground
     * inside the same method that builds it, and only there.
     */
    Notification notification;
    /**
     * Every post uses this one id, so notify and startForeground replace the same notification and
     * cancel removes it, instead of stacking several entries.
     */
    public static int notificationId = 100;
    String appTitle;
    NotificationManager notificationManager;
    /**
     * Shared by two unrelated uses. requestLocationUpdates stores the broadcast PendingIntent for
     * location results here, and the notification code stores the activity PendingIntent. Each
     * user assigns it immediately before use, so neither depends on what the other left behind.
     */
    PendingIntent pendingIntent;
    /**
     * Static launch settings read whenever a notification intent is built. launchAction becomes
     * the intent action, and alertType, alertId and alertKind travel as the extras alertType, id
     * and type. processLoop rewrites launchAction and activityClass on every pass; the alert
     * values are only read here.
     */
    public static String launchAction = "position_home";
    public static String alertType = "";
    public static int alertId = -1;
    public static String alertKind = "";
    /**
     * Activity the notification opens. Every branch of processLoop assigns MainActivity, and only
     * the action string differs between modes.
     */
    public static Class activityClass = MainActivity.class;
    /**
     * Refers to the service itself. It is used for system services and intents only from onCreate
     * onward, after the system has attached the base context that those calls need.
     */
    Context context = this;

    static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Created when the class is first loaded, so AppUtils.getAppContext() must already return a
     * usable context by then. It is shared by all instances and is the only database access path
     * in this class.
     */
    public static CitizensPatrolServer databaseHelper = CitizensPatrolServer.getInstance(AppUtils.getAppContext());

    /**
     * Used as the log tag for the loop trace and the Play services error message.
     */
    private final String logPrefix = "ForegroundService: ";

    /**
     * Created in onCreate. requestLocationUpdates calls it, so updateLocationRequest must not run
     * before onCreate has finished.
     */
    public FusedLocationProviderClient fusedClient;
    /**
     * Replaced by updateLocationRequest on every call, built from either the active or the
     * inactive parameter set depending on the quiet-mode test.
     */
    private LocationRequest locationRequest;
    private LocationCallback locationCallback = null;

    Location lastLocation = null;

    /**
     * serviceMode is chosen on every pass as help, nohelp, backupRestore or noConnection.
     * lastServiceMode remembers the previous choice, so processLoop rebuilds the activity
     * PendingIntent only when the mode changes. Both start as help, so a first pass in help mode
     * skips that rebuild.
     */
    private String serviceMode = "help";
    private String lastServiceMode = "help";
    /**
     * Holds the result of AppUtils.shouldForceRunService, refreshed in processLoop and
     * onStartCommand. While true it keeps processLoop in help mode and the location request on the
     * active parameters. In onStartCommand it also decides whether a worker thread is started.
     */
    private boolean forceRun = false;
    /**
     * Timestamp of the latest pass, written to preferences as lastRunDate_FG in the dd-MMM-yy
     * HH:mm:ss pattern.
     */
    String lastRunDate = "";

    /**
     * Pinged only when the app server does not answer, so a server outage can be told apart from a
     * lost internet connection.
     */
    final String googleHost = "www.google.com";

    public String notificationText = "";
    /**
     * lastNotificationText is the text most recently posted. updateNotification compares against
     * it and skips reposting identical text. persistentMessage is the text chosen by processLoop
     * and passed back and forth through preferences under the same name.
     */
    public String lastNotificationText = "";
    public String persistentMessage = "";

    int retryCount = 0;
    /**
     * Set to true in onCreate, onStartCommand and at the start of every pass, and set to false in
     * onDestroy and onTaskRemoved. The worker loop itself tests the preference flag, not this
     * field.
     */
    boolean running = false;
    /**
     * Holds the thread started by onStartCommand. Its isAlive check keeps a repeated start from
     * adding a second loop while the first one still runs.
     */
    private Thread workerThread = null;

    /**
     * Overwritten from the type extra whenever the start intent carries extras, and left unchanged
     * when it has none.
     */
    String intentType = "foreground";
    /**
     * Actual channel id given to setChannelId and NotificationChannel. The CHANNEL_ID locals in
     * the notification methods are only the channel's visible name.
     */
    String channelId = "CPNotify";
    /**
     * Multiplied by 60 before being passed to AppUtils.setAlarm. processLoop resets it to
     * serviceDelayMs times 5 or times 2, so with the default 30000 it becomes 150000 or 60000, and
     * setAlarm then receives 9000000 or 3600000. The product is int arithmetic and wraps for
     * values above 35791394.
     */
    public int loopInterval = 3000;

    /**
     * Prefix for the crash keys added in several methods. It is also passed to
     * AppUtils.setupJobService in onTaskRemoved.
     */
    String logTag = "sharedForegroundService";

    /**
     * Table and column names passed to getRowCount and getColumnIndexOrThrow.
     * getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no column of that
     * name. These strings therefore have to match the columns the database helper returns exactly,
     * or the matching loadMaster branch fails.
     */
    public final String serverRequestsTable = "server_requests";
    public final String serverRequestsIdColumn = "id";
    public final String serverRequestsServerColumn = "server";
    public final String serverRequestsParamColumn = "param";
    public final String serverRequestsTagColumn = "tag";

    /**
     * loadMaster reads the param column through the literal name param, which equals
     * cpMasterParamColumn. Renaming the column means changing both.
     */
    public final String cpMasterTable = "cp_master";
    public final String cpMasterIdColumn = "id";
    public final String cpMasterParamColumn = "param";
    public final String cpMasterTagColumn = "tag";

    /**
     * broadcastRows stores these columns at positions 0 to 13 in the order declared here, from the
     * id to the help id.
     */
    public final String groupBroadcastTable = "group_broadcast";
    public final String groupBroadcastIdColumn = "id";
    public final String groupBroadcastMessageTypeColumn = "messageType";
    public final String groupBroadcastMessageColumn = "broadcastMessage";
    public final String groupBroadcastFromColumn = "broadcastFrom";
    public final String groupBroadcastGroupColumn = "broadcastGroup";
    public final String groupBroadcastDateColumn = "broadcastDate";
    public final String groupBroadcastTimeColumn = "broadcastTime";
    public final String groupBroadcastPhoneColumn = "broadcastPhone";
    public final String groupBroadcastLatColumn = "broadcastLat";
    public final String groupBroadcastLongColumn = "broadcastLong";
    public final String groupBroadcastCountColumn = "broadcastCount";
    public final String groupBroadcastRStatusColumn = "broadcastRStatus";
    public final String groupBroadcastDStatusColumn = "broadcastDStatus";
    public final String groupBroadcastHelpIdColumn = "broadcastHelpID";

    /**
     * helperDataRows stores these ten columns at positions 0 to 9 in the order declared here.
     */
    public final String helperDataTable = "helper_data";
    public final String helperDataIdColumn = "id";
    public final String helperDataNameColumn = "name";
    public final String helperDataDeviceColumn = "device";
    public final String helperDataPhoneColumn = "phone";
    public final String helperDataLatitudeColumn = "latitude";
    public final String helperDataLongitudeColumn = "longitude";
    public final String helperDataRejectedColumn = "rejected";
    public final String helperDataIsFriendColumn = "is_friend";
    public final String helperDataStatusColumn = "status";
    public final String helperDataSharePhoneColumn = "share_phone";

    /**
     * loadMaster places these in a different order from the declaration. Id, name, date and time
     * go to positions 0 to 3, position 4 is always the text false, and type, help request id, org
     * and route follow at 5 to 8.
     */
    public final String trackmeSummaryTable = "trackme_summary";
    public final String trackmeSummaryIdColumn = "id";
    public final String trackmeSummaryNameColumn = "name";
    public final String trackmeSummaryDateColumn = "date";
    public final String trackmeSummaryTimeColumn = "time";
    public final String trackmeSummaryTypeColumn = "type";
    public final String trackmeSummaryOrgColumn = "org";
    public final String trackmeSummaryRouteColumn = "route";
    public final String trackmeSummaryHelpRequestIdColumn = "help_request_id";

    /**
     * detail_key is not copied into trackMeDetailRows. It is only the filter passed to
     * getTrackmeDetailByKey through trackMeDetailKeyValue.
     */
    public final String trackmeDetailTable = "trackme_detail";
    public final String trackmeDetailIdColumn = "id";
    public final String trackmeDetailKeyColumn = "detail_key";
    public final String trackmeDetailNameColumn = "name";
    public final String trackmeDetailDateColumn = "date";
    public final String trackmeDetailTimeColumn = "time";
    public final String trackmeDetailLatitudeColumn = "latitude";
    public final String trackmeDetailLongitudeColumn = "longitude";
    public final String trackmeDetailAltitudeColumn = "altitude";
    public final String trackmeDetailSpeedColumn = "speed";
    public final String trackmeDetailAccuracyColumn = "accuracy";

    /**
     * currentLocationRows puts id, name, date, time, latitude, longitude and altitude at 0 to 6
     * and a fixed false at 7. Geofence and georad go to 8 and 9, so the declaration order here is
     * not the array order.
     */
    public final String locationListTable = "location_list";
    public final String locationListIdColumn = "id";
    public final String locationListNameColumn = "name";
    public final String locationListDateColumn = "date";
    public final String locationListTimeColumn = "time";
    public final String locationListLatitudeColumn = "latitude";
    public final String locationListLongitudeColumn = "longitude";
    public final String locationListGeofenceColumn = "geofence";
    public final String locationListGeoradColumn = "georad";
    public final String locationListAltitudeColumn = "altitude";

    /**
     * contactTrackingRows stores all fifteen columns at positions 0 to 14 in the order declared
     * here.
     */
    public final String contactTrackingTable = "contact_tracking";
    public final String contactTrackingIdColumn = "id";
    public final String contactTrackingSprpKeyColumn = "sprp_key";
    public final String contactTrackingTypeColumn = "type";
    public final String contactTrackingNameColumn = "name";
    public final String contactTrackingPhoneColumn = "phone";
    public final String contactTrackingDateColumn = "date";
    public final String contactTrackingTimeColumn = "time";
    public final String contactTrackingLatitudeColumn = "latitude";
    public final String contactTrackingLongitudeColumn = "longitude";
    public final String contactTrackingAltitudeColumn = "altitude";
    public final String contactTrackingStatusColumn = "status";
    public final String contactTrackingDurationColumn = "duration";
    public final String contactTrackingUnitColumn = "unit";
    public final String contactTrackingRequestDtmColumn = "request_dtm";
    public final String contactTrackingValidityDtmColumn = "validity_dtm";

    /**
     * user_id lands at position 8 of vehicleDataRows, after track_active, rather than next to
     * user_type. user_key is not copied at all.
     */
    public final String vehicleTrackingTable = "vehicle_tracking";
    public final String vehicleTrackingIdColumn = "id";
    public final String vehicleTrackingUserTypeColumn = "user_type";
    public final String vehicleTrackingUserIdColumn = "user_id";
    public final String vehicleTrackingOrgColumn = "org";
    public final String vehicleTrackingOrgNameColumn = "org_name";
    public final String vehicleTrackingVehicleColumn = "vehicle";
    public final String vehicleTrackingRouteColumn = "route";
    public final String vehicleTrackingRouteDescColumn = "route_desc";
    public final String vehicleTrackingTrackActiveColumn = "track_active";
    public final String vehicleTrackingUserKeyColumn = "user_key";

    /**
     * adminRouteRows holds these four columns at positions 0 to 3, in order.
     */
    public final String adminRouteTable = "admin_route";
    public final String adminRouteIdColumn = "id";
    public final String adminRouteRouteColumn = "route";
    public final String adminRouteRouteDescColumn = "route_desc";
    public final String adminRouteTrackActiveColumn = "track_active";

    /**
     * adminVehicleRows holds these twelve columns at positions 0 to 11, in declaration order.
     */
    public final String adminVehicleTable = "admin_vehicle";
    public final String adminVehicleIdColumn = "id";
    public final String adminVehicleVehicleColumn = "vehicle";
    public final String adminVehicleVehicleTypeColumn = "vehicle_type";
    public final String adminVehicleCapacityMaxColumn = "capacity_max";
    public final String adminVehicleCapacityUtilizedColumn = "capacity_utilized";
    public final String adminVehicleLatitudeColumn = "latitude";
    public final String adminVehicleLongitudeColumn = "longitude";
    public final String adminVehicleAltitudeColumn = "altitude";
    public final String adminVehicleActiveRouteColumn = "active_route";
    public final String adminVehicleActiveDriverNameColumn = "active_driver_name";
    public final String adminVehicleActiveDriverPhoneColumn = "active_driver_phone";
    public final String adminVehicleActiveDriverEmailColumn = "active_driver_email";

    /**
     * adminDriverRows holds these nine columns at positions 0 to 8, in declaration order.
     */
    public final String adminDriverTable = "admin_driver";
    public final String adminDriverIdColumn = "id";
    public final String adminDriverCodeColumn = "code";
    public final String adminDriverNameColumn = "name";
    public final String adminDriverPhoneColumn = "phone";
    public final String adminDriverEmailColumn = "email";
    public final String adminDriverLicenseColumn = "license";
    public final String adminDriverValidityColumn = "validity";
    public final String adminDriverActiveVehicleColumn = "active_vehicle";
    public final String adminDriverActiveRouteColumn = "active_route";

    /**
     * adminCapacityRows holds these seven columns at positions 0 to 6, in declaration order.
     */
    public final String adminCapacityTable = "admin_capacity";
    public final String adminCapacityIdColumn = "id";
    public final String adminCapacityVehicleCodeColumn = "vehicle_code";
    public final String adminCapacityRouteCodeColumn = "route_code";
    public final String adminCapacityVehicleTypeColumn = "vehicle_type";
    public final String adminCapacityCapMaxColumn = "cap_max";
    public final String adminCapacityCapUtilColumn = "cap_util";
    public final String adminCapacityActiveColumn = "active";

    /**
     * waypointRows uses the waypoint index fields below for positions 0 to 4, and literal
     * positions 5 and 6 for latitude and longitude.
     */
    public final String waypointsTable = "waypoints";
    public final String waypointsIdColumn = "id";
    public final String waypointsOrgColumn = "org";
    public final String waypointsRouteColumn = "route";
    public final String waypointsCounterColumn = "counter";
    public final String waypointsNameColumn = "name";
    public final String waypointsLatitudeColumn = "latitude";
    public final String waypointsLongitudeColumn = "longitude";

    /**
     * Array positions used when filling the row arrays. columnIndex0 to columnIndex7 stand for
     * positions 0 to 7, and higher positions are written as literals. Changing one of these fields
     * moves where a column lands without changing the array width allocated in loadMaster.
     */
    public int waypointIdIndex = 0;
    public int waypointOrgIndex = 1;
    public int waypointRouteIndex = 2;
    public int waypointCounterIndex = 3;
    public int waypointNameIndex = 4;
    public int columnIndex0 = 0;
    public int columnIndex1 = 1;
    public int columnIndex2 = 2;
    public int columnIndex3 = 3;
    public int columnIndex4 = 4;
    public int columnIndex5 = 5;
    public int columnIndex6 = 6;
    public int columnIndex7 = 7;

    public final int maxAccuracy = 100;

    /**
     * Keys inside the JSON param records. Each is final with a literal initializer, which makes it
     * a compile-time constant, and that is what lets loadMaster use these instance fields as case
     * labels. Dropping final or computing the value would stop the switch from compiling.
     */
    public final String helpRegistrationDataKey = "HelpRegistrationData";
    public final String registrationIdKey = "registrationID";
    public final String prefAppRegisteredKey = "PrefAppRegistered";
    public final String prefMyDeviceKey = "PrefMyDevice";
    public final String prefMyNameKey = "PrefMyName";
    public final String prefMyPhoneKey = "PrefMyPhone";
    public final String prefMyEmailKey = "PrefMyEmail";
    public final String sharePhoneKey = "sharePhone";
    public final String myAddressKey = "myAddress";
    public final String myCityKey = "myCity";
    public final String myStateKey = "myState";
    public final String myCountryKey = "myCountry";
    public final String prefMyF1NameKey = "PrefMyF1Name";
    public final String prefMyF1PhoneKey = "PrefMyF1Phone";
    public final String prefMyF1EmailKey = "PrefMyF1Email";
    public final String prefMyF2NameKey = "PrefMyF2Name";
    public final String prefMyF2PhoneKey = "PrefMyF2Phone";
    public final String prefMyF2EmailKey = "PrefMyF2Email";
    public final String bGroup1Key = "BGroup1";
    public final String bGroup2Key = "BGroup2";
    public final String bGroup3Key = "BGroup3";
    public final String distanceUnitKey = "DistanceUnit";
    public final String versionNameKey = "VersionName";
    public final String isPremiumKey = "isPremium";
    public final String installDateKey = "installDate";
    public final String registerDateKey = "registerDate";
    public final String countryIdKey = "countryID";
    public final String defEmerPoliceKey = "defEmerPolice";
    public final String defEmerAmbulanceKey = "defEmerAmbulance";
    public final String defEmerFireKey = "defEmerFire";
    /**
     * Filled by loadMaster(helpRegistrationDataKey). A key missing from the stored JSON leaves its
     * field at the initializer shown here, or at whatever an earlier load set.
     */
    public String registrationId = "";
    public boolean appRegistered = false;
    public String myDevice = "";
    public String myName = "";
    public String myPhone = "";
    public String myEmail = "";
    public boolean sharePhone = true;
    public String myAddress = "";
    public String myCity = "";
    public String myState = "";
    public String myCountry = "";
    public String myF1Name = "";
    public String myF1Phone = "";
    public String myF1Email = "";
    public String myF2Name = "";
    public String myF2Phone = "";
    public String myF2Email = "";
    public String bGroup1 = "";
    public String bGroup2 = "";
    public String bGroup3 = "";
    public String distanceUnit = "Km";
    public String versionName = "";
    public boolean isPremium = true;
    public String installDate = "";
    public String registerDate = "01/01/2000 12:00:00 AM";
    public String countryId = "";
    public String defEmerPolice = "";
    public String defEmerAmbulance = "";
    public String defEmerFire = "";

    /**
     * Each array is replaced by loadMaster only when its query returns rows. On an empty or null
     * cursor the matching count drops to 0 while the array keeps its old contents, so readers must
     * stop at the count, not at the array length.
     */
    public String[][] adminRouteRows;
    public String[][] adminVehicleRows;
    public String[][] adminDriverRows;
    public String[][] adminCapacityRows;
    public String[][] waypointRows;
    public String[][] currentLocationRows;
    public String[][] contactTrackingRows;
    public String[][] vehicleDataRows;
    public String[][] broadcastRows;
    public String[][] trackMeDetailRows;
    public String[][] trackMeSummaryRows;

    public final String helpRequestDataKey = "HelpRequestData";
    public final String helpRequestLatitudeKey = "latitude";
    public final String helpRequestLongitudeKey = "longitude";
    public final String helpDateKey = "helpDate";
    public final String helpTimeKey = "helpTime";
    public final String helpRequestIdKey = "HelpRequestID";
    public final String helpRequesterNameKey = "HelpRequesterName";
    public final String helpRequesterPhoneKey = "HelpRequesterPhone";
    public final String helpRequesterStatusKey = "helpRequesterStatus";
    public final String meAsHelperStatusKey = "MeAsHelperStatus";
    public final String myHelpStatusKey = "myHelpStatus";
    public final String testModeKey = "testMode";
    public final String emergencyKey = "emergency";
    public final String defaultEmergencyKey = "defaultEmergency";
    public final String emerPoliceKey = "emerPolice";
    public final String emerAmbulanceKey = "emerAmbulance";
    public final String emerFireKey = "emerFire";
    public final String friendOnlyKey = "friendOnly";
    public final String noSmsKey = "noSMS";
    public final String callHelperPhoneKey = "callHelperPhone";
    public final String callHelperNameKey = "callHelperName";
    public final String alertTypeKey = "alertType";
    public final String helpDataChangedKey = "helpDataChanged";
    public final String trackMeNewKey = "TrackMeNew";
    public final String trackMeStatusKey = "TrackMeStatus";
    public final String trackMeActiveKey = "TrackMeActive";
    public final String trackMeActiveNameKey = "TrackMeActiveName";
    public final String trackMeActiveDateKey = "TrackMeActiveDate";
    public final String trackMeActiveTimeKey = "TrackMeActiveTime";
    public final String myLocationActiveKey = "MyLocationActive";
    public final String mapActiveKey = "MapActive";
    public final String vehicleTrackerFlagKey = "VehicleTrackerFlag";
    public final String vehicleTrackerOptionKey = "VehicleTrackerOption";
    public final String vehicleActiveNameKey = "VehicleActiveName";
    public final String vehicleActiveOrgCodeKey = "VehicleActive_OrgCode";
    public final String vehicleActiveVehCodeKey = "VehicleActive_VehCode";
    public final String vehicleActiveRouteCodeKey = "VehicleActive_RouteCode";
    public final String vehicleActiveDriverLicenseKey = "VehicleActive_DriverLicense";
    public final String geoFenceKey = "GeoFence";
    public final String geoFenceNotifyKey = "GeoFenceNotify";
    public final String geoFenceOptionKey = "GeoFenceOption";
    public final String geoFenceActiveKey = "GeoFenceActive";
    /**
     * Filled by loadMaster(helpRequestDataKey), which processLoop calls on every pass, so a change
     * to the stored record takes effect within one pass. The boolean flags here feed the
     * quiet-mode test in processLoop and updateLocationRequest.
     */
    public double helpLatitude = 0;
    public double helpLongitude = 0;
    public String helpDate = "";
    public String helpTime = "";
    public String helpRequestId = "";
    public String helpRequesterName = "";
    public String helpRequesterPhone = "";
    public boolean helpRequesterStatus = false;
    public boolean meAsHelperStatus = false;
    public boolean myHelpStatus = false;
    public boolean testMode = false;
    public boolean emergency = true;
    public boolean defaultEmergency = true;
    public boolean friendOnly = false;
    public boolean noSms = false;
    public String emerPolice = "";
    public String emerAmbulance = "";
    public String emerFire = "";
    public String callHelperPhone = "";
    public String callHelperName = "";
    public String alertTypeValue = "";
    public boolean helpDataChanged = false;
    public boolean trackMeNew = false;
    /**
     * Default to a single space, not an empty string, until the stored record supplies values.
     */
    public String trackMeActiveName = " ";
    public String trackMeActiveDate = " ";
    public String trackMeActiveTime = " ";
    public String trackMeStatus = "closed";
    public boolean trackMeActive = false;
    public boolean myLocationActive = false;
    public boolean mapActive = false;
    public boolean vehicleTrackerFlag = false;
    public boolean vehicleTrackerOption = false;
    public String vehicleActiveName = "";
    public String vehicleActiveOrgCode = "";
    public String vehicleActiveVehCode = "";
    public String vehicleActiveRouteCode = "";
    public String vehicleActiveDriverLicense = "";
    public boolean geoFence = true;
    public String geoFenceNotify = "All";
    public boolean geoFenceOption = true;
    public boolean geoFenceActive = false;

    public final String statisticsDataKey = "StatisticsData";
    public final String statHelpInitiatedKey = "StatHelpInitiated";
    public final String statHelpCancelledKey = "StatHelpCancelled";
    public final String statHelpRequestReceivedKey = "StatHelpRequestReceived";
    public final String statHelpRequestAcceptedKey = "StatHelpRequestAccepted";
    public final String statHelpRequestRejectedKey = "StatHelpRequestRejected";
    /**
     * Counters parsed with Integer.parseInt from the statistics record. Any value stored as
     * non-integer text stops that load.
     */
    public int statHelpInitiated = 0;
    public int statHelpCancelled = 0;
    public int statHelpRequestReceived = 0;
    public int statHelpRequestAccepted = 0;
    public int statHelpRequestRejected = 0;

    public final String helperDataKey = "HelperData";
    public String helperBuffer1 = "";
    public String helperBuffer2 = "";
    public String helperBuffer3 = "";
    public String helperBuffer4 = "";
    public String helperBuffer5 = "";
    public String helperBuffer6 = "";
    public String helperBuffer7 = "";
    public String helperBuffer8 = "";
    public String helperBuffer9 = "";
    public String helperBuffer10 = "";
    /**
     * Starts as an empty 12 by 10 array, so reads before the first load find null entries rather
     * than a null array. loadMaster replaces it with an array sized to the cursor.
     */
    public String[][] helperDataRows = new String[12][10];
    public int helperDataRowCount = 0;
    public String helperBuffer11 = "";
    public String helperBuffer12 = "";
    public String helperBuffer13 = "";
    public String helperBuffer14 = "";
    public String helperBuffer15 = "";
    public String helperBuffer16 = "";
    public String helperBuffer17 = "";
    public String helperBuffer18 = "";
    public String helperBuffer19 = "";
    public String defaultAlertType = "Police";
    public String helperBuffer20 = "";
    public String helperBuffer21 = "";
    public String helperBuffer22 = "";
    public int helperIndex = 0;
    public boolean helperFlag = false;

    public final String alert1Key = "alert1";
    public final String alert2Key = "alert2";
    public final String alert3Key = "alert3";
    public final String alert4Key = "alert4";
    public final String alert5Key = "alert5";
    public final String alert6Key = "alert6";
    public final String alert7Key = "alert7";
    public final String alert8Key = "alert8";
    public final String alert9Key = "alert9";
    public final String alert10Key = "alert10";
    public final String alert11Key = "alert11";
    public final String broadcastKey = "Broadcast";
    public final String broadcastTypeKey = "Broadcast";
    public final String broadcastSentKey = "BroadcastSent";
    public final String broadcastReceivedKey = "BroadcastReceived";
    public final String broadcastMessageTypeKey = "messageType";
    public final String broadcastMessageKey = "broadcastMessage";
    public final String broadcastFromKey = "broadcastFrom";
    public final String broadcastGroupKey = "broadcastGroup";
    public final String broadcastDateKey = "broadcastDate";
    public final String broadcastTimeKey = "broadcastTime";
    public final String broadcastPhoneKey = "broadcastPhone";
    public final String broadcastLatKey = "broadcastLat";
    public final String broadcastLongKey = "broadcastLong";
    public final String broadcastCountKey = "broadcastCount";
    public final String broadcastSCountKey = "broadcastSCount";
    public final String broadcastRCountKey = "broadcastRCount";
    public final String broadcastRStatusKey = "broadcastRStatus";
    public final String broadcastDStatusKey = "broadcastDStatus";
    public final String broadcastHelpIdKey = "broadcastHelpID";
    public String messageType = "";
    public String broadcastMessage = "";
    public String broadcastFrom = "";
    public String broadcastGroup = "";
    public String broadcastDate = "";
    public String broadcastTime = "";
    public String broadcastPhone = "";
    public String broadcastLat = "";
    public String broadcastLong = "";
    public String broadcastCount = "";
    public int broadcastRowCount = 0;
    public String broadcastRStatus = "New";
    public String broadcastDStatus = "No";
    public String broadcastHelpId = "";
    public int broadcastId = -1;
    public final String trackMeSummaryKey = "TrackMeSummary";
    public final String trackMeSummaryCountKey = "TrackMeSummaryCount";
    public final String trackMeSummaryDateKey = "TrackMeSummaryDate";
    public final String trackMeSummaryTimeKey = "TrackMeSummaryTime";
    public final String trackMeSummaryDeleteKey = "TrackMeSummaryDelete";
    public final String trackMeSummaryNameKey = "TrackMeSummaryName";
    public final String trackMeSummaryTypeKey = "TrackMeSummaryType";
    public final String trackMeSummaryOrgKey = "TrackMeSummaryOrg";
    public final String trackMeSummaryRouteKey = "TrackMeSummaryRoute";
    public final String trackMeSummaryDetailKey = "TrackMeSummaryDetail";
    public final String trackMeSummaryReqIdKey = "TrackMeSummaryReqID";
    public int trackMeSummaryCount = 0;
    public String summaryBuffer1 = "";
    public String summaryBuffer2 = "";
    public Boolean summaryFlag = false;
    public String summaryBuffer3 = "";
    public String summarySeparator = " ";
    public String summaryBuffer4 = "";
    public String summaryBuffer5 = "";
    public String summaryBuffer6 = "";
    public String summaryBuffer7 = "";
    public final String trackMeDetailKey = "TrackMeDetail";
    public final String trackMeDetailCountKey = "TrackMeDetailCount";
    public final String trackMeDetailDateKey = "TrackMeDetailDate";
    public final String trackMeDetailTimeKey = "TrackMeDetailTime";
    public final String trackMeDetailLatitudeKey = "TrackMeDetailLatitude";
    public final String trackMeDetailLongitudeKey = "TrackMeDetailLongitude";
    public final String trackMeDetailAltitudeKey = "TrackMeDetailAltitude";
    public final String trackMeDetailSpeedKey = "TrackMeDetailSpeed";
    public final String trackMeDetailAccuracyKey = "TrackMeDetailAccuracy";
    public final String trackMeDetailNameKey = "TrackMeDetailName";
    public final String trackMeDetailKeyKey = "TrackMeDetailKey";
    public int trackMeDetailRowCount = 0;
    public String trackMeDetailBuffer1 = "";
    public String trackMeDetailBuffer2 = "";
    public String trackMeDetailBuffer3 = "";
    public String trackMeDetailBuffer4 = "";
    public String trackMeDetailBuffer5 = "";
    public String trackMeDetailBuffer6 = "";
    public String trackMeDetailBuffer7 = "";
    public String trackMeDetailSeparator = " ";
    public String trackMeDetailKeyValue = "";
    public final String locationKey = "location";
    public final String locationLatitudeKey = "latitude";
    public final String locationLongitudeKey = "longitude";
    public final String locationAltitudeKey = "altitude";
    public final String locationSpeedKey = "speed";
    public final String locationAccuracyKey = "accuracy";
    public final String locationDateKey = "date";
    /**
     * Last stored position, read by loadMaster(locationKey) on every pass. processLoop and
     * updateLocationRequest treat a latitude or longitude of exactly 0 as no position yet, which
     * keeps the service in help mode.
     */
    public double latitude = 0;
    public double longitude = 0;
    public double altitude = 0;
    public double speed = 0;
    public double accuracy = 0;
    public String locationDate = "01-Jan-00 12:00:00";
    public final String subscriptionKey = "subscription";
    public final String subsTypeKey = "subs_type";
    public final String subsStatusKey = "subs_status";
    public final String subsEmailKey = "subs_email";
    public final String subsOrgNameKey = "subs_Org_Name";
    public final String subsOrgCodeKey = "subs_Org_Code";
    public final String subsGrpIdKey = "subs_grp_id";
    public final String subsAmountPaidKey = "subs_amount_paid";
    public final String subsPaidDateKey = "subs_paid_date";
    public final String subsFreqKey = "subs_freq";
    public final String startDateKey = "start_date";
    public final String endDateKey = "end_date";
    public final String messageKey = "message";
    public final String serverKey = "server";
    /**
     * Filled from the subscription record. Only subsAmountPaid is parsed as a number; the rest are
     * copied as text.
     */
    public String subsType = "Corporate";
    public String subsStatus = "Inactive";
    public String subsEmail = "";
    public String subsOrgName = "";
    public String subsOrgCode = "";
    public String subsGrpId = "";
    public double subsAmountPaid = 0.0;
    public String subsPaidDate = "";
    public String subsFreq = "";
    public String startDate = "";
    public String endDate = "";
    public String subsMessage = "";
    public String subsServer = "";

    public final String currentLocationKey = "CurrentLocation";
    public final String savedLocationCountKey = "SavedLocationCount";
    public final String savedLocationDateKey = "SavedLocationDate";
    public final String savedLocationTimeKey = "SavedLocationTime";
    public final String savedLocationLatitudeKey = "SavedLocationLatitude";
    public final String savedLocationLongitudeKey = "SavedLocationLongitude";
    public final String savedGeofenceStatusKey = "SavedGeofenceStatus";
    public final String savedGeofenceRadiusKey = "SavedGeofenceRadius";
    public final String savedLocationAltitudeKey = "SavedLocationAltitude";
    public final String savedLocationNameKey = "SavedLocationName";
    public int currentLocationCount = 0;
    public String currentLocationBuffer1 = "";
    public String currentLocationBuffer2 = "";
    public double savedLatitude = 0.0;
    public double savedLongitude = 0.0;
    public String currentLocationFlag = "false";
    public int savedRadius = 100;
    public double savedAltitude = 0.0;
    public String homeLocationName = "Home";
    public final String contactTrackingKey = "ContactTracking";
    public final String contactTrackingKeyName = "ContactTrackingKey";
    public final String contactTrackingTypeKey = "ContactTrackingType";
    public final String contactTrackingNameKey = "ContactTrackingName";
    public final String contactTrackingPhoneKey = "ContactTrackingPhone";
    public final String contactTrackingDateKey = "ContactTrackingDate";
    public final String contactTrackingTimeKey = "ContactTrackingTime";
    public final String contactTrackingLatKey = "ContactTrackingLat";
    public final String contactTrackingLongKey = "ContactTrackingLong";
    public final String contactTrackingAltKey = "ContactTrackingAlt";
    public final String contactTrackingStatusKey = "ContactTrackingStatus";
    public final String contactTrackingDurationKey = "ContactTrackingDuration";
    public final String contactTrackingUnitKey = "ContactTrackingUnit";
    public final String contactTrackingRequestDtmKey = "ContactTrackingRequestDTM";
    public final String contactTrackingValidityDtmKey = "ContactTrackingValidityDTM";
    public int contactTrackingRowCount = 0;
    public String contactTrackingBuffer1 = "";
    public String contactTrackingBuffer2 = "";
    public String contactTrackingBuffer3 = "";
    public String contactTrackingBuffer4 = "";
    public String contactTrackingBuffer5 = "";
    public String contactTrackingBuffer6 = "";
    public double contactValue1 = 0.0;
    public double contactValue2 = 0.0;
    public double contactValue3 = 0.0;
    public String activeStatus = "Active";
    public int defaultStatusCode = 1;
    public String dayUnit = "Day";
    public String unitBuffer1 = "";
    public String unitBuffer2 = "";
    public final String vehicleDataKey = "VehicleData";
    public final String vehicleOrgCodeKey = "VehicleOrgCode";
    public final String vehicleOrgNameKey = "VehicleOrgName";
    public final String vehicleAddressKey = "VehicleAddress";
    public final String vehicleCodeKey = "VehicleCode";
    public final String vehicleRouteKey = "VehicleRoute";
    public final String vehicleRouteDescKey = "VehicleRouteDesc";
    public final String vehicleTypeKey = "VehicleType";
    public final String vehicleUserIdKey = "VehicleUserid";
    public final String vehicleActiveKey = "VehicleActive";
    public final String vehicleOwnerCountKey = "VehicleOwnerCount";
    public final String vehicleUserCountKey = "VehicleUserCount";
    public String vehicleBuffer1 = "";
    public String vehicleBuffer2 = "";
    public String vehicleBuffer3 = "";
    public String vehicleBuffer4 = "";
    public String vehicleBuffer5 = "";
    public String vehicleBuffer6 = "";
    public String userType = "User";
    public String userIdValue = "Userid";
    public String falseString = "False";
    public int vehicleDataCount = 0;
    public final String driverDataKey = "driver_Data";
    public final String vehicleDriverOrgKey = "VehicleDriverOrg";
    public final String vehicleDriverCodeKey = "VehicleDriverCode";
    public final String vehicleDriverLicenseKey = "VehicleDriverLicense";
    public final String vehicleDriverValidityKey = "VehicleDriverValidity";
    public String driverOrg = "";
    public String driverCode = "";
    public String driverLicense = "";
    public String driverValidity = "";
    public final String adminDataKey = "admin_Data";
    public final String adminOrgKey = "adminOrg";
    public final String adminOrgNameKey = "adminOrgNme";
    public final String adminUserIdKey = "adminUserid";
    public final String adminCodeKey = "adminCode";
    public final String adminActiveKey = "adminActive";
    public String adminOrg = "";
    public String adminOrgName = "";
    public String adminUserId = "";
    public String adminCode = "";
    public String adminActive = "True";
    public final String adminRouteDataKey = "admin_Route_Data";
    public final String adminRouteCodeKey = "adminRouteCode";
    public final String adminRouteDescKey = "adminRouteDesc";
    public final String adminRouteActiveKey = "adminRouteActive";
    public String adminRouteBuffer1 = "";
    public String adminRouteBuffer2 = "";
    public String adminRouteDefault = "False";
    public int adminRouteCount = 0;
    public final String adminVehicleDataKey = "admin_Vehicle_Data";
    public final String adminVehicleCodeKey = "adminVehicleCode";
    public final String adminVehicleTypeKey = "adminVehicleType";
    public final String adminVehicleCapMaxKey = "adminVehicleCapMax";
    public final String adminVehicleCapUtilKey = "adminVehicleCapUtil";
    public final String adminVehicleLocLatKey = "adminVehicleLocLat";
    public final String adminVehicleLocLongKey = "adminVehicleLocLong";
    public final String adminVehicleLocAltKey = "adminVehicleLocAlt";
    public final String adminVehicleActiveRouteKey = "adminVehicleActiveRoute";
    public final String adminVehicleActiveDNameKey = "adminVehicleActiveDName";
    public final String adminVehicleActiveDPhoneKey = "adminVehicleActiveDPhone";
    public final String adminVehicleActiveDEmailKey = "adminVehicleActiveDEmail";
    public String adminVehicleBuffer1 = "";
    public String adminVehicleBuffer2 = "";
    public int adminVehicleCounter1 = 0;
    public int adminVehicleCounter2 = 0;
    public float adminVehicleFloat1 = 0.0f;
    public float adminVehicleFloat2 = 0.0f;
    public float adminVehicleFloat3 = 0.0f;
    public String adminVehicleBuffer3 = "";
    public String adminVehicleBuffer4 = "";
    public String adminVehicleBuffer5 = "";
    public String adminVehicleBuffer6 = "";
    public int adminVehicleRowCount = 0;
    public final String adminCapacityDataKey = "admin_Capacity_Data";
    public final String adminCapVehicleCodeKey = "adminCapVehicleCode";
    public final String adminCapRouteKey = "adminCapRoute";
    public final String adminCapVehicleTypeKey = "adminCapVehicleType";
    public final String adminCapMaxKey = "adminCapMax";
    public final String adminCapUtilKey = "adminCapUtil";
    public final String adminCapActiveKey = "adminCapActive";
    public String adminCapBuffer1 = "";
    public String adminCapBuffer2 = "";
    public String adminCapBuffer3 = "";
    public int adminCapCounter1 = 0;
    public int adminCapCounter2 = 0;
    public String adminCapBuffer4 = "";
    public int adminCapRowCount = 0;
    public final String adminDriverDataKey = "admin_Driver_Data";
    public final String adminDriverCodeKey = "adminDriverCode";
    public final String adminDriverNameKey = "adminDriverName";
    public final String adminDriverPhoneKey = "adminDriverPhone";
    public final String adminDriverEmailKey = "adminDriverEmail";
    public final String adminDriverLicenseKey = "adminDriverLicense";
    public final String adminDriverValidityKey = "adminDriverValidity";
    public final String adminDriverActiveVehicleKey = "adminDriverActiveVehicle";
    public final String adminDriverActiveRouteKey = "adminDriverActiveRoute";
    public String adminDriverBuffer1 = "";
    public String adminDriverBuffer2 = "";
    public String adminDriverBuffer3 = "";
    public String adminDriverBuffer4 = "";
    public String adminDriverBuffer5 = "";
    public String adminDriverBuffer6 = "";
    public String adminDriverBuffer7 = "";
    public String adminDriverBuffer8 = "";
    public int adminDriverRowCount = 0;
    public final String waypointsKey = "waypoints";
    public final String waypointsOrgKey = "org";
    public final String waypointsRouteKey = "route";
    public final String waypointsCounterKey = "counter";
    public final String waypointsNameKey = "name";
    public final String waypointsLatitudeKey = "latitude";
    public final String waypointsLongitudeKey = "longitude";
    public String waypointBuffer1 = "";
    public String waypointBuffer2 = "";
    public String waypointBuffer3 = "";
    public String waypointBuffer4 = "";
    public String waypointBuffer5 = "";
    public String waypointBuffer6 = "";
    public int waypointRowCount = 0;
    public final String defaultsKey = "defaults";
    public final String activeIntKey = "activeInt";
    public final String activeFastIntKey = "activeFastInt";
    public final String activePriorityKey = "activePriority";
    public final String activeMaxWaitKey = "activeMaxWaitTime";
    public final String activeDeltaLocKey = "activeDeltaLoc";
    public final String activeAccuracyKey = "activeAccuracy";
    public final String inactiveIntKey = "inactiveInt";
    public final String inactiveFastIntKey = "inactiveFastInt";
    public final String inactivePriorityKey = "inactivePriority";
    public final String inactiveMaxWaitKey = "inactiveMaxWaitTime";
    public final String inactiveDeltaLocKey = "inactiveDeltaLoc";
    public final String inactiveAccuracyKey = "inactiveAccuracy";
    public final String serviceDelayIntKey = "serviceDelayInt";
    public final String geoRadiusPersonalKey = "geoRadiusPersonal";
    public final String geoRadiusVehicleKey = "geoRadiusVehicle";
    public final String geoLoiterPersonalKey = "geoLoiterPersonal";
    public final String geoLoiterVehicleKey = "geoLoiterVehicle";
    public final String newVersionKey = "newVersion";
    public final String newVersionMsgKey = "newVersionMsg";
    public final String serverDefaultKey = "server";
    public final String prodServerKey = "prodServer";
    public final String devServerKey = "devServer";
    public final String trackmeServerKey = "trackmeServer";
    /**
     * Location and timing settings, overwritten from the defaults record. Fields ending in Ms are
     * milliseconds, as passed to LocationRequest.Builder and Thread.sleep. The DeltaLoc values are
     * minimum distances in metres between updates, and 0 turns distance filtering off.
     */
    public int activeIntervalMs = 5000;
    public int activeFastIntervalMs = 1000;
    public int activePriority = 100;
    public int activeMaxWaitMs = 15000;
    public int activeDeltaLoc = 0;
    public double activeAccuracy = 35.0;
    public int inactiveIntervalMs = 15000;
    public int inactiveFastIntervalMs = 5000;
    public int inactivePriority = 102;
    public int inactiveMaxWaitMs = 60000;
    public int inactiveDeltaLoc = 0;
    public double inactiveAccuracy = 100.0;
    public int serviceDelayMs = 30000;
    public int geoRadiusPersonal = 150;
    public int geoRadiusVehicle = 100;
    public int geoLoiterPersonal = 60000;
    public int geoLoiterVehicle = 5000;
    public int newVersion = 100;
    public String newVersionMsg = "";
    /**
     * Overwritten by the server key of the defaults record. processLoop pings its host and looks
     * for a dev path segment in it. onCreate builds the backup upload address from prodServerUrl,
     * not from this field.
     */
    public String serverUrl = "https://www.patrolserver.example/CitizensPatrol/prod/src/";
    public String prodServerUrl = "https://www.patrolserver.example/CitizensPatrol/prod/src/";
    public String devServerUrl = "https://www.patrolserver.example/CitizensPatrol/dev/src/";
    public String trackMeServerUrl = "https://www.patrolserver.example/CP/";

    /**
     * Registers the current locationRequest with the fused provider, delivering results as
     * broadcasts to BroadcastReceiver_Location rather than to a callback. The lint suppression
     * stands because the permission check is done by hand below.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        // Without Play services only an error is logged. No request is made and no earlier
        // registration is removed.
        if (checkPlayServices()) {
            try {
                // Coarse permission alone is enough to continue. With neither permission granted
                // the method returns without logging anything.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The request code and target component are the same on every call. With
                    // FLAG_UPDATE_CURRENT the system therefore returns the existing PendingIntent,
                    // and the fused client replaces the request already registered on it instead
                    // of adding another one every pass.
                    Intent intent = new Intent(AppUtils.getAppContext(), BroadcastReceiver_Location.class);
                    // From API 31 every PendingIntent must state its mutability. It has to be
                    // mutable here because the location results are added to the intent when it is
                    // sent.
                    if (Build.VERSION.SDK_INT >= 31) {
                        pendingIntent = PendingIntent.getBroadcast(AppUtils.getAppContext(), 54321, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getBroadcast(AppUtils.getAppContext(), 54321, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    fusedClient.requestLocationUpdates(locationRequest, pendingIntent);
                }
            } catch (Exception ex) {
                // Failures are only recorded, so a failed registration does not stop the worker
                // loop.
                AppUtils.recordException(ex);
            }
        } else
            Log.e(logPrefix, "unable to connect to google play services.");
    }

    /**
     * Returns false only when the availability check reports a code other than 0, the success
     * code. If the check throws, the exception is recorded and the method still returns true.
     */
    public boolean checkPlayServices() {
        AppUtils.addCrashKey(logTag + "_checkPlayServices", "checkPlayServices", "string");
        try {
            GoogleApiAvailability checker = GoogleApiAvailability.getInstance();
            int resultCode = checker.isGooglePlayServicesAvailable(this);

            if (resultCode != 0) {
                return false;
            }
        } catch (Exception ex) {
            AppUtils.recordException(ex);
        }
        return true;
    }

    /**
     * Refreshes the two static provider flags in AppUtils. Each probe has its own try, so a
     * failure in the GPS check still lets the network check run. A probe that throws leaves its
     * flag at the previous value.
     */
    public void checkLocationSettings() {
        AppUtils.addCrashKey(logTag + "_check_location_settings", "check_location_settings", "string");

        LocationManager locationManager = (LocationManager) AppUtils.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            AppUtils.gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            AppUtils.recordException(ex);
        }
        try {
            AppUtils.networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            AppUtils.recordException(ex);
        }
    }

    /**
     * Loads one group of state named by tag. JSON tags read the single param record for that tag
     * and copy each recognised key into its field. Table tags copy every row of a query into a
     * String[][] and set the matching count. A tag that matches no case leaves cur null and
     * changes nothing.
     */
    public void loadMaster(String tag) {
        AppUtils.addCrashKey(logTag + "_getMaster", tag, "string");
        Cursor cur = null;
        JSONObject jsonResponse;
        JSONArray jsonKeys;
        String jsonKey;
        int resultCount;

        // The case labels are the final key fields. Two keys holding equal text could not both be
        // labels, because the compiler rejects duplicate case labels.
        switch (tag) {
            case helpRequestDataKey:
                cur = databaseHelper.getCpParamByTag(tag);

                jsonResponse = new JSONObject();
                jsonKeys = new JSONArray();
                jsonKey = "";

                // The param column is read from the cursor's current row without any move call, so
                // the helper has to return the cursor already on its first row. If several rows
                // match the tag, only that row is used.
                if (cur != null) {
                    String cpParamRow;
                    if (cur.getCount() > 0) {
                        cpParamRow = cur.getString(cur.getColumnIndexOrThrow("param"));
                        try {
                            // A malformed param string is recorded. jsonResponse then stays the
                            // empty object and jsonKeys the empty array, so no field changes in
                            // this call.
                            jsonResponse = new JSONObject(cpParamRow);
                            // names() returns null for an object with no keys, which is why the
                            // count below checks for null before calling length.
                            jsonKeys = jsonResponse.names();
                        } catch (JSONException ex) {
                            AppUtils.recordException(ex);
                        }
                    }
                }
                // Example: a record {"myHelpStatus":"true","testMode":"no"} gives two keys.
                // Walking them sets myHelpStatus to true and testMode to false, and leaves every
                // other field untouched.
                resultCount = 0;
                if (jsonKeys != null && jsonKeys.length() > 0) resultCount = jsonKeys.length();
                for (int i = 0; i < resultCount; i++) {
                    try {
                        jsonKey = jsonKeys.getString(i);
                    } catch (JSONException ex) {
                        AppUtils.recordException(ex);
                    }
                    // Keys absent from the record are never visited, so their fields keep earlier
                    // values. Keys present but not listed below are skipped by the switch.
                    if (jsonResponse.opt(jsonKey) != null) {
                        switch (jsonKey) {
                            // Every value is cast to String, so the record must store strings.
                            // Boolean.parseBoolean yields true only for the text true in any
                            // letter case, and false for anything else.
                            case helpRequestIdKey:
                                helpRequestId = (String) jsonResponse.opt(jsonKey);
                                break;
                            case helpDateKey:
                                helpDate = (String) jsonResponse.opt(jsonKey);
                                break;
                            case helpTimeKey:
                                helpTime = (String) jsonResponse.opt(jsonKey);
                                break;
                            case helpRequestLatitudeKey:
                                // Double.parseDouble throws NumberFormatException on non-numeric
                                // text. The exception leaves loadMaster and reaches the caller; in
                                // processLoop that is the surrounding try. Fields set earlier in
                                // the same walk keep their new values.
                                helpLatitude = Double.parseDouble((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case helpRequestLongitudeKey:
                                helpLongitude = Double.parseDouble((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case helpRequesterNameKey:
                                helpRequesterName = (String) jsonResponse.opt(jsonKey);
                                break;
                            case helpRequesterPhoneKey:
                                helpRequesterPhone = (String) jsonResponse.opt(jsonKey);
                                break;
                            case meAsHelperStatusKey:
                                meAsHelperStatus = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case myHelpStatusKey:
                                myHelpStatus = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case trackMeNewKey:
                                trackMeNew = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case trackMeStatusKey:
                                trackMeStatus = (String) jsonResponse.opt(jsonKey);
                                break;
                            case trackMeActiveKey:
                                trackMeActive = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case trackMeActiveNameKey:
                                trackMeActiveName = (String) jsonResponse.opt(jsonKey);
                                break;
                            case trackMeActiveDateKey:
                                trackMeActiveDate = (String) jsonResponse.opt(jsonKey);
                                break;
                            case trackMeActiveTimeKey:
                                trackMeActiveTime = (String) jsonResponse.opt(jsonKey);
                                break;
                            case myLocationActiveKey:
                                myLocationActive = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case mapActiveKey:
                                mapActive = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case vehicleTrackerFlagKey:
                                vehicleTrackerFlag = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case vehicleTrackerOptionKey:
                                vehicleTrackerOption = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case vehicleActiveNameKey:
                                vehicleActiveName = (String) jsonResponse.opt(jsonKey);
                                break;
                            case vehicleActiveOrgCodeKey:
                                vehicleActiveOrgCode = (String) jsonResponse.opt(jsonKey);
                                break;
                            case vehicleActiveVehCodeKey:
                                vehicleActiveVehCode = (String) jsonResponse.opt(jsonKey);
                                break;
                            case vehicleActiveRouteCodeKey:
                                vehicleActiveRouteCode = (String) jsonResponse.opt(jsonKey);
                                break;
                            case vehicleActiveDriverLicenseKey:
                                vehicleActiveDriverLicense = (String) jsonResponse.opt(jsonKey);
                                break;
                            case helpRequesterStatusKey:
                                helpRequesterStatus = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case alertTypeKey:
                                alertTypeValue = (String) jsonResponse.opt(jsonKey);
                                break;
                            case testModeKey:
                                testMode = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case helpDataChangedKey:
                                helpDataChanged = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case emergencyKey:
                                emergency = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case defaultEmergencyKey:
                                defaultEmergency = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case emerPoliceKey:
                                emerPolice = (String) jsonResponse.opt(jsonKey);
                                break;
                            case emerAmbulanceKey:
                                emerAmbulance = (String) jsonResponse.opt(jsonKey);
                                break;
                            case emerFireKey:
                                emerFire = (String) jsonResponse.opt(jsonKey);
                                break;
                            case friendOnlyKey:
                                friendOnly = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case noSmsKey:
                                noSms = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case callHelperPhoneKey:
                                callHelperPhone = (String) jsonResponse.opt(jsonKey);
                                break;
                            case callHelperNameKey:
                                callHelperName = (String) jsonResponse.opt(jsonKey);
                                break;
                            case geoFenceKey:
                                geoFence = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case geoFenceNotifyKey:
                                geoFenceNotify = (String) jsonResponse.opt(jsonKey);
                                break;
                            case geoFenceOptionKey:
                                geoFenceOption = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case geoFenceActiveKey:
                                geoFenceActive = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                        }
                    }
                }
                break;
            // Same parse pattern as the help record, here filling identity, contact, group and
            // regional settings. onCreate relies on appRegistered and myPhone from this load when
            // deciding about the job and the backup upload.
            case helpRegistrationDataKey:
                cur = databaseHelper.getCpParamByTag(tag);

                jsonResponse = new JSONObject();
                jsonKeys = new JSONArray();
                jsonKey = "";

                if (cur != null) {
                    String cpParamRow;
                    if (cur.getCount() > 0) {
                        cpParamRow = cur.getString(cur.getColumnIndexOrThrow("param"));
                        try {
                            jsonResponse = new JSONObject(cpParamRow);
                            jsonKeys = jsonResponse.names();
                        } catch (JSONException ex) {
                            AppUtils.recordException(ex);
                        }
                    }
                }
                resultCount = 0;
                if (jsonKeys != null && jsonKeys.length() > 0) resultCount = jsonKeys.length();
                for (int i = 0; i < resultCount; i++) {
                    try {
                        jsonKey = jsonKeys.getString(i);
                    } catch (JSONException ex) {
                        AppUtils.recordException(ex);
                    }
                    if (jsonResponse.opt(jsonKey) != null) {
                        switch (jsonKey) {
                            case registrationIdKey:
                                registrationId = (String) jsonResponse.opt(jsonKey);
                                break;
                            case prefAppRegisteredKey:
                                appRegistered = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case prefMyDeviceKey:
                                myDevice = (String) jsonResponse.opt(jsonKey);
                                break;
                            case prefMyNameKey:
                                myName = (String) jsonResponse.opt(jsonKey);
                                break;
                            case prefMyPhoneKey:
                                myPhone = (String) jsonResponse.opt(jsonKey);
                                break;
                            case prefMyEmailKey:
                                myEmail = (String) jsonResponse.opt(jsonKey);
                                break;
                            case sharePhoneKey:
                                sharePhone = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case myAddressKey:
                                myAddress = (String) jsonResponse.opt(jsonKey);
                                break;
                            case myCityKey:
                                myCity = (String) jsonResponse.opt(jsonKey);
                                break;
                            case myStateKey:
                                myState = (String) jsonResponse.opt(jsonKey);
                                break;
                            case myCountryKey:
                                myCountry = (String) jsonResponse.opt(jsonKey);
                                break;
                            case prefMyF1NameKey:
                                myF1Name = (String) jsonResponse.opt(jsonKey);
                                break;
                            case prefMyF1PhoneKey:
                                myF1Phone = (String) jsonResponse.opt(jsonKey);
                                break;
                            case prefMyF1EmailKey:
                                myF1Email = (String) jsonResponse.opt(jsonKey);
                                break;
                            case prefMyF2NameKey:
                                myF2Name = (String) jsonResponse.opt(jsonKey);
                                break;
                            case prefMyF2PhoneKey:
                                myF2Phone = (String) jsonResponse.opt(jsonKey);
                                break;
                            case prefMyF2EmailKey:
                                myF2Email = (String) jsonResponse.opt(jsonKey);
                                break;
                            case bGroup1Key:
                                bGroup1 = (String) jsonResponse.opt(jsonKey);
                                break;
                            case bGroup2Key:
                                bGroup2 = (String) jsonResponse.opt(jsonKey);
                                break;
                            case bGroup3Key:
                                bGroup3 = (String) jsonResponse.opt(jsonKey);
                                break;
                            case distanceUnitKey:
                                distanceUnit = (String) jsonResponse.opt(jsonKey);
                                break;
                            case versionNameKey:
                                versionName = (String) jsonResponse.opt(jsonKey);
                                break;
                            case isPremiumKey:
                                isPremium = Boolean.parseBoolean((String) jsonResponse.opt(jsonKey));
                                break;
                            case installDateKey:
                                installDate = (String) jsonResponse.opt(jsonKey);
                                break;
                            case registerDateKey:
                                registerDate = (String) jsonResponse.opt(jsonKey);
                                break;
                            case countryIdKey:
                                countryId = (String) jsonResponse.opt(jsonKey);
                                break;
                            case defEmerPoliceKey:
                                defEmerPolice = (String) jsonResponse.opt(jsonKey);
                                break;
                            case defEmerAmbulanceKey:
                                defEmerAmbulance = (String) jsonResponse.opt(jsonKey);
                                break;
                            case defEmerFireKey:
                                defEmerFire = (String) jsonResponse.opt(jsonKey);
                                break;
                        }
                    }
                }
                break;
            case currentLocationKey:

                // Unlike the JSON branches, this one walks every row of the location list. The
                // count is reset first, so an empty or null result reports 0.
                cur = databaseHelper.getLocationList();
                currentLocationCount = 0;
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        // Width 10 fixes the layout. Position 7 is always the text false and never
                        // comes from the table, while geofence and georad land at 8 and 9.
                        currentLocationRows = new String[cur.getCount()][10];
                        resultCount = 0;
                        // The walk starts at the cursor's current position and stops at
                        // isAfterLast. The array has getCount() slots, so the cursor must start on
                        // its first row for every slot to be filled.
                        while (!cur.isAfterLast()) {
                            currentLocationRows[resultCount][columnIndex0] = cur.getString(cur.getColumnIndexOrThrow(locationListIdColumn));
                            currentLocationRows[resultCount][columnIndex1] = cur.getString(cur.getColumnIndexOrThrow(locationListNameColumn));
                            currentLocationRows[resultCount][columnIndex2] = cur.getString(cur.getColumnIndexOrThrow(locationListDateColumn));
                            currentLocationRows[resultCount][columnIndex3] = cur.getString(cur.getColumnIndexOrThrow(locationListTimeColumn));
                            currentLocationRows[resultCount][columnIndex4] = cur.getString(cur.getColumnIndexOrThrow(locationListLatitudeColumn));
                            currentLocationRows[resultCount][columnIndex5] = cur.getString(cur.getColumnIndexOrThrow(locationListLongitudeColumn));
                            currentLocationRows[resultCount][columnIndex6] = cur.getString(cur.getColumnIndexOrThrow(locationListAltitudeColumn));
                            currentLocationRows[resultCount][columnIndex7] = "false";
                            currentLocationRows[resultCount][8] = cur.getString(cur.getColumnIndexOrThrow(locationListGeofenceColumn));
                            currentLocationRows[resultCount][9] = cur.getString(cur.getColumnIndexOrThrow(locationListGeoradColumn));
                            resultCount += 1;
                            cur.moveToNext();
                        }
                        // The count comes from the cursor rather than the loop counter. The two
                        // agree only when the walk began on the first row.
                        currentLocationCount = cur.getCount();
                    }
                }
                break;
            case contactTrackingKey:

                // Fifteen columns per row; the id and the sprp_key text are kept as the first two
                // positions.
                cur = databaseHelper.getContactTrackingList();
                contactTrackingRowCount = 0;
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        contactTrackingRows = new String[cur.getCount()][15];
                        resultCount = 0;
                        while (!cur.isAfterLast()) {
                            contactTrackingRows[resultCount][columnIndex0] = cur.getString(cur.getColumnIndexOrThrow(contactTrackingIdColumn));
                            contactTrackingRows[resultCount][columnIndex1] = cur.getString(cur.getColumnIndexOrThrow(contactTrackingSprpKeyColumn));
                            contactTrackingRows[resultCount][columnIndex2] = cur.getString(cur.getColumnIndexOrThrow(contactTrackingTypeColumn));
                            contactTrackingRows[resultCount][columnIndex3] = cur.getString(cur.getColumnIndexOrThrow(contactTrackingNameColumn));
                            contactTrackingRows[resultCount][columnIndex4] = cur.getString(cur.getColumnIndexOrThrow(contactTrackingPhoneColumn));
                            contactTrackingRows[resultCount][columnIndex5] = cur.getString(cur.getColumnIndexOrThrow(contactTrackingDateColumn));
                            contactTrackingRows[resultCount][columnIndex6] = cur.getString(cur.getColumnIndexOrThrow(contactTrackingTimeColumn));
                            contactTrackingRows[resultCount][columnIndex7] = cur.getString(cur.getColumnIndexOrThrow(contactTrackingLatitudeColumn));
                            contactTrackingRows[resultCount][8] = cur.getString(cur.getColumnIndexOrThrow(contactTrackingLongitudeColumn));
                            contactTrackingRows[resultCount][9] = cur.getString(cur.getColumnIndexOrThrow(contactTrackingAltitudeColumn));
                            contactTrackingRows[resultCount][10] = cur.getString(cur.getColumnIndexOrThrow(contactTrackingStatusColumn));
                            contactTrackingRows[resultCount][11] = cur.getString(cur.getColumnIndexOrThrow(contactTrackingDurationColumn));
                            contactTrackingRows[resultCount][12] = cur.getString(cur.getColumnIndexOrThrow(contactTrackingUnitColumn));
                            contactTrackingRows[resultCount][13] = cur.getString(cur.getColumnIndexOrThrow(contactTrackingRequestDtmColumn));
                            contactTrackingRows[resultCount][14] = cur.getString(cur.getColumnIndexOrThrow(contactTrackingValidityDtmColumn));
                            resultCount += 1;
                            cur.moveToNext();
                        }
                        contactTrackingRowCount = cur.getCount();
                    }
                }
                break;
            case helperDataKey:

                // Replaces the initial 12 by 10 array with one sized to the helper list. An empty
                // list keeps whatever the array held before.
                cur = databaseHelper.getHelperDataList();
                helperDataRowCount = 0;
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        helperDataRows = new String[cur.getCount()][10];
                        resultCount = 0;
                        while (!cur.isAfterLast()) {
                            helperDataRows[resultCount][columnIndex0] = cur.getString(cur.getColumnIndexOrThrow(helperDataIdColumn));
                            helperDataRows[resultCount][columnIndex1] = cur.getString(cur.getColumnIndexOrThrow(helperDataNameColumn));
                            helperDataRows[resultCount][columnIndex2] = cur.getString(cur.getColumnIndexOrThrow(helperDataDeviceColumn));
                            helperDataRows[resultCount][columnIndex3] = cur.getString(cur.getColumnIndexOrThrow(helperDataPhoneColumn));
                            helperDataRows[resultCount][columnIndex4] = cur.getString(cur.getColumnIndexOrThrow(helperDataLatitudeColumn));
                            helperDataRows[resultCount][columnIndex5] = cur.getString(cur.getColumnIndexOrThrow(helperDataLongitudeColumn));
                            helperDataRows[resultCount][columnIndex6] = cur.getString(cur.getColumnIndexOrThrow(helperDataRejectedColumn));
                            helperDataRows[resultCount][columnIndex7] = cur.getString(cur.getColumnIndexOrThrow(helperDataIsFriendColumn));
                            helperDataRows[resultCount][8] = cur.getString(cur.getColumnIndexOrThrow(helperDataStatusColumn));
                            helperDataRows[resultCount][9] = cur.getString(cur.getColumnIndexOrThrow(helperDataSharePhoneColumn));
                            resultCount += 1;
                            cur.moveToNext();
                        }
                        helperDataRowCount = cur.getCount();
                    }
                }

                break;
            case locationKey:
                // Parses the stored position record. All five numeric keys go through
                // Double.parseDouble, and only the date key is kept as text.
                cur = databaseHelper.getCpParamByTag(tag);

                jsonResponse = new JSONObject();
                jsonKeys = new JSONArray();
                jsonKey = "";

                if (cur != null) {
                    String cpParamRow;
                    if (cur.getCount() > 0) {
                        cpParamRow = cur.getString(cur.getColumnIndexOrThrow("param"));
                        try {
                            jsonResponse = new JSONObject(cpParamRow);
                            jsonKeys = jsonResponse.names();
                        } catch (JSONException ex) {
                            AppUtils.recordException(ex);
                        }
                    }
                }
                resultCount = 0;
                if (jsonKeys != null && jsonKeys.length() > 0) resultCount = jsonKeys.length();
                for (int i = 0; i < resultCount; i++) {
                    try {
                        jsonKey = jsonKeys.getString(i);
                    } catch (JSONException ex) {
                        AppUtils.recordException(ex);
                    }
                    if (jsonResponse.opt(jsonKey) != null) {
                        switch (jsonKey) {
                            case locationDateKey:
                                locationDate = (String) jsonResponse.opt(jsonKey);
                                break;
                            case locationLatitudeKey:
                                latitude = Double.parseDouble((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case locationLongitudeKey:
                                longitude = Double.parseDouble((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case locationAltitudeKey:
                                altitude = Double.parseDouble((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case locationSpeedKey:
                                speed = Double.parseDouble((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case locationAccuracyKey:
                                accuracy = Double.parseDouble((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                        }
                    }
                }
                break;
            case broadcastKey:
                // The query is filtered by the current messageType field, so callers set
                // messageType, and optionally broadcastId, before calling with this tag.
                cur = databaseHelper.getGroupBroadcastByMessageType(messageType);
                broadcastRowCount = 0;
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        broadcastRows = new String[cur.getCount()][14];
                        resultCount = 0;
                        while (!cur.isAfterLast()) {
                            // With a positive broadcastId, the columns of the row whose id matches
                            // are copied into the scalar broadcast fields, messageType included,
                            // and broadcastRows receives nothing. Otherwise every row is copied
                            // into broadcastRows. Example: broadcastId 7 fills the scalars from
                            // the row whose id reads 7. An id text that is not an integer makes
                            // Integer.parseInt throw.
                            if (broadcastId > 0) {
                                if (broadcastId == Integer.parseInt(cur.getString(cur.getColumnIndexOrThrow(groupBroadcastIdColumn)))) {
                                    messageType = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastMessageTypeColumn));
                                    broadcastMessage = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastMessageColumn));
                                    broadcastFrom = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastFromColumn));
                                    broadcastGroup = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastGroupColumn));
                                    broadcastDate = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastDateColumn));
                                    broadcastTime = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastTimeColumn));
                                    broadcastPhone = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastPhoneColumn));
                                    broadcastLat = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastLatColumn));
                                    broadcastLong = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastLongColumn));
                                    broadcastCount = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastCountColumn));
                                    broadcastRStatus = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastRStatusColumn));
                                    broadcastDStatus = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastDStatusColumn));
                                    broadcastHelpId = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastHelpIdColumn));
                                }
                            } else {
                                broadcastRows[resultCount][columnIndex0] = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastIdColumn));
                                broadcastRows[resultCount][columnIndex1] = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastMessageTypeColumn));
                                broadcastRows[resultCount][columnIndex2] = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastMessageColumn));
                                broadcastRows[resultCount][columnIndex3] = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastFromColumn));
                                broadcastRows[resultCount][columnIndex4] = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastGroupColumn));
                                broadcastRows[resultCount][columnIndex5] = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastDateColumn));
                                broadcastRows[resultCount][columnIndex6] = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastTimeColumn));
                                broadcastRows[resultCount][columnIndex7] = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastPhoneColumn));
                                broadcastRows[resultCount][8] = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastLatColumn));
                                broadcastRows[resultCount][9] = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastLongColumn));
                                broadcastRows[resultCount][10] = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastCountColumn));
                                broadcastRows[resultCount][11] = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastRStatusColumn));
                                broadcastRows[resultCount][12] = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastDStatusColumn));
                                broadcastRows[resultCount][13] = cur.getString(cur.getColumnIndexOrThrow(groupBroadcastHelpIdColumn));
                                resultCount += 1;
                            }
                            cur.moveToNext();
                        }
                        // Set to the cursor's full count in both modes.
                        broadcastRowCount = cur.getCount();
                    }
                }
                break;
            case trackMeSummaryKey:
                // Position 4 of each summary row is the fixed text false; it is not read from the
                // table.
                cur = databaseHelper.getTrackmeSummaryList();
                trackMeSummaryCount = 0;
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        trackMeSummaryRows = new String[cur.getCount()][9];
                        resultCount = 0;
                        while (!cur.isAfterLast()) {
                            trackMeSummaryRows[resultCount][columnIndex0] = cur.getString(cur.getColumnIndexOrThrow(trackmeSummaryIdColumn));
                            trackMeSummaryRows[resultCount][columnIndex1] = cur.getString(cur.getColumnIndexOrThrow(trackmeSummaryNameColumn));
                            trackMeSummaryRows[resultCount][columnIndex2] = cur.getString(cur.getColumnIndexOrThrow(trackmeSummaryDateColumn));
                            trackMeSummaryRows[resultCount][columnIndex3] = cur.getString(cur.getColumnIndexOrThrow(trackmeSummaryTimeColumn));
                            trackMeSummaryRows[resultCount][columnIndex4] = "false";
                            trackMeSummaryRows[resultCount][columnIndex5] = cur.getString(cur.getColumnIndexOrThrow(trackmeSummaryTypeColumn));
                            trackMeSummaryRows[resultCount][columnIndex6] = cur.getString(cur.getColumnIndexOrThrow(trackmeSummaryHelpRequestIdColumn));
                            trackMeSummaryRows[resultCount][columnIndex7] = cur.getString(cur.getColumnIndexOrThrow(trackmeSummaryOrgColumn));
                            trackMeSummaryRows[resultCount][8] = cur.getString(cur.getColumnIndexOrThrow(trackmeSummaryRouteColumn));
                            resultCount += 1;
                            cur.moveToNext();
                        }
                        trackMeSummaryCount = cur.getCount();
                    }
                }
                break;
            case trackMeDetailKey:
                // Filtered by trackMeDetailKeyValue, which must be set before calling with this
                // tag. Nine positions hold id, name, date, time and the five numeric readings as
                // text.
                cur = databaseHelper.getTrackmeDetailByKey(trackMeDetailKeyValue);
                trackMeDetailRowCount = 0;
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        trackMeDetailRows = new String[cur.getCount()][9];
                        resultCount = 0;
                        while (!cur.isAfterLast()) {
                            trackMeDetailRows[resultCount][columnIndex0] = cur.getString(cur.getColumnIndexOrThrow(trackmeDetailIdColumn));
                            trackMeDetailRows[resultCount][columnIndex1] = cur.getString(cur.getColumnIndexOrThrow(trackmeDetailNameColumn));
                            trackMeDetailRows[resultCount][columnIndex2] = cur.getString(cur.getColumnIndexOrThrow(trackmeDetailDateColumn));
                            trackMeDetailRows[resultCount][columnIndex3] = cur.getString(cur.getColumnIndexOrThrow(trackmeDetailTimeColumn));
                            trackMeDetailRows[resultCount][columnIndex4] = cur.getString(cur.getColumnIndexOrThrow(trackmeDetailLatitudeColumn));
                            trackMeDetailRows[resultCount][columnIndex5] = cur.getString(cur.getColumnIndexOrThrow(trackmeDetailLongitudeColumn));
                            trackMeDetailRows[resultCount][columnIndex6] = cur.getString(cur.getColumnIndexOrThrow(trackmeDetailAltitudeColumn));
                            trackMeDetailRows[resultCount][columnIndex7] = cur.getString(cur.getColumnIndexOrThrow(trackmeDetailSpeedColumn));
                            trackMeDetailRows[resultCount][8] = cur.getString(cur.getColumnIndexOrThrow(trackmeDetailAccuracyColumn));
                            resultCount += 1;
                            cur.moveToNext();
                        }
                        trackMeDetailRowCount = cur.getCount();
                    }
                }
                break;
            case subscriptionKey:
                // Same parse pattern as the other records. subsAmountPaid is the only value
                // converted to a number.
                cur = databaseHelper.getCpParamByTag(tag);

                jsonResponse = new JSONObject();
                jsonKeys = new JSONArray();
                jsonKey = "";

                if (cur != null) {
                    String cpParamRow;
                    if (cur.getCount() > 0) {
                        cpParamRow = cur.getString(cur.getColumnIndexOrThrow("param"));
                        try {
                            jsonResponse = new JSONObject(cpParamRow);
                            jsonKeys = jsonResponse.names();
                        } catch (JSONException ex) {
                            AppUtils.recordException(ex);
                        }
                    }
                }
                resultCount = 0;
                if (jsonKeys != null && jsonKeys.length() > 0) resultCount = jsonKeys.length();
                for (int i = 0; i < resultCount; i++) {
                    try {
                        jsonKey = jsonKeys.getString(i);
                    } catch (JSONException ex) {
                        AppUtils.recordException(ex);
                    }
                    if (jsonResponse.opt(jsonKey) != null) {
                        switch (jsonKey) {
                            case subsTypeKey:
                                subsType = (String) jsonResponse.opt(jsonKey);
                                break;
                            case subsStatusKey:
                                subsStatus = (String) jsonResponse.opt(jsonKey);
                                break;
                            case subsEmailKey:
                                subsEmail = (String) jsonResponse.opt(jsonKey);
                                break;
                            case subsOrgNameKey:
                                subsOrgName = (String) jsonResponse.opt(jsonKey);
                                break;
                            case subsOrgCodeKey:
                                subsOrgCode = (String) jsonResponse.opt(jsonKey);
                                break;
                            case subsGrpIdKey:
                                subsGrpId = (String) jsonResponse.opt(jsonKey);
                                break;
                            case subsAmountPaidKey:
                                subsAmountPaid = Double.parseDouble((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case subsPaidDateKey:
                                subsPaidDate = (String) jsonResponse.opt(jsonKey);
                                break;
                            case subsFreqKey:
                                subsFreq = (String) jsonResponse.opt(jsonKey);
                                break;
                            case startDateKey:
                                startDate = (String) jsonResponse.opt(jsonKey);
                                break;
                            case endDateKey:
                                endDate = (String) jsonResponse.opt(jsonKey);
                                break;
                            case messageKey:
                                subsMessage = (String) jsonResponse.opt(jsonKey);
                                break;
                            case serverKey:
                                subsServer = (String) jsonResponse.opt(jsonKey);
                                break;
                        }
                    }
                }

                break;
            case vehicleDataKey:
                // Filtered by userType, which defaults to User, so the rows match that user type
                // unless the field is changed first.
                cur = databaseHelper.getVehicleTrackingByUserType(userType);
                vehicleDataCount = 0;
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        vehicleDataRows = new String[cur.getCount()][9];
                        resultCount = 0;
                        while (!cur.isAfterLast()) {
                            vehicleDataRows[resultCount][columnIndex0] = cur.getString(cur.getColumnIndexOrThrow(vehicleTrackingIdColumn));
                            vehicleDataRows[resultCount][columnIndex1] = cur.getString(cur.getColumnIndexOrThrow(vehicleTrackingUserTypeColumn));
                            vehicleDataRows[resultCount][columnIndex2] = cur.getString(cur.getColumnIndexOrThrow(vehicleTrackingOrgColumn));
                            vehicleDataRows[resultCount][columnIndex3] = cur.getString(cur.getColumnIndexOrThrow(vehicleTrackingOrgNameColumn));
                            vehicleDataRows[resultCount][columnIndex4] = cur.getString(cur.getColumnIndexOrThrow(vehicleTrackingVehicleColumn));
                            vehicleDataRows[resultCount][columnIndex5] = cur.getString(cur.getColumnIndexOrThrow(vehicleTrackingRouteColumn));
                            vehicleDataRows[resultCount][columnIndex6] = cur.getString(cur.getColumnIndexOrThrow(vehicleTrackingRouteDescColumn));
                            vehicleDataRows[resultCount][columnIndex7] = cur.getString(cur.getColumnIndexOrThrow(vehicleTrackingTrackActiveColumn));
                            vehicleDataRows[resultCount][8] = cur.getString(cur.getColumnIndexOrThrow(vehicleTrackingUserIdColumn));
                            resultCount += 1;
                            cur.moveToNext();
                        }
                        vehicleDataCount = cur.getCount();
                    }
                }

                break;
            case driverDataKey:
                // Unlike most JSON branches, an empty or unreadable record clears the four driver
                // fields. Stale driver details therefore do not survive a removed record.
                cur = databaseHelper.getCpParamByTag(tag);

                jsonResponse = new JSONObject();
                jsonKeys = new JSONArray();
                jsonKey = "";

                if (cur != null) {
                    String cpParamRow;
                    if (cur.getCount() > 0) {
                        cpParamRow = cur.getString(cur.getColumnIndexOrThrow("param"));
                        try {
                            jsonResponse = new JSONObject(cpParamRow);
                            jsonKeys = jsonResponse.names();
                        } catch (JSONException ex) {
                            AppUtils.recordException(ex);
                        }
                    }
                }
                resultCount = 0;
                if (jsonKeys != null && jsonKeys.length() > 0) resultCount = jsonKeys.length();
                if (resultCount == 0) {
                    driverOrg = "";
                    driverCode = "";
                    driverLicense = "";
                    driverValidity = "";
                    // This break leaves the whole switch, so the cursor close after the switch
                    // still runs.
                    break;
                }
                for (int i = 0; i < resultCount; i++) {
                    try {
                        jsonKey = jsonKeys.getString(i);
                    } catch (JSONException ex) {
                        AppUtils.recordException(ex);
                    }
                    if (jsonResponse.opt(jsonKey) != null) {
                        switch (jsonKey) {
                            case vehicleDriverOrgKey:
                                driverOrg = (String) jsonResponse.opt(jsonKey);
                                break;
                            case vehicleDriverCodeKey:
                                driverCode = (String) jsonResponse.opt(jsonKey);
                                break;
                            case vehicleDriverLicenseKey:
                                driverLicense = (String) jsonResponse.opt(jsonKey);
                                break;
                            case vehicleDriverValidityKey:
                                driverValidity = (String) jsonResponse.opt(jsonKey);
                                break;
                        }
                    }
                }
                break;
            case adminDataKey:
                cur = databaseHelper.getCpParamByTag(tag);

                jsonResponse = new JSONObject();
                jsonKeys = new JSONArray();
                jsonKey = "";

                if (cur != null) {
                    String cpParamRow;
                    if (cur.getCount() > 0) {
                        cpParamRow = cur.getString(cur.getColumnIndexOrThrow("param"));
                        try {
                            jsonResponse = new JSONObject(cpParamRow);
                            jsonKeys = jsonResponse.names();
                        } catch (JSONException ex) {
                            AppUtils.recordException(ex);
                        }
                    }
                }
                resultCount = 0;
                if (jsonKeys != null && jsonKeys.length() > 0) resultCount = jsonKeys.length();
                // An empty record clears four admin fields. adminUserId is not among them and
                // keeps its previous value.
                if (resultCount == 0) {
                    adminOrg = "";
                    adminOrgName = "";
                    adminCode = "";
                    adminActive = "";
                    break;
                }
                for (int i = 0; i < resultCount; i++) {
                    try {
                        jsonKey = jsonKeys.getString(i);
                    } catch (JSONException ex) {
                        AppUtils.recordException(ex);
                    }
                    if (jsonResponse.opt(jsonKey) != null) {
                        switch (jsonKey) {
                            case adminOrgKey:
                                adminOrg = (String) jsonResponse.opt(jsonKey);
                                break;
                            case adminOrgNameKey:
                                adminOrgName = (String) jsonResponse.opt(jsonKey);
                                break;
                            case adminUserIdKey:
                                adminUserId = (String) jsonResponse.opt(jsonKey);
                                break;
                            case adminCodeKey:
                                adminCode = (String) jsonResponse.opt(jsonKey);
                                break;
                            case adminActiveKey:
                                adminActive = (String) jsonResponse.opt(jsonKey);
                                break;
                        }
                    }
                }
                break;
            case adminRouteDataKey:
                // Route list rows have four positions: id, route code, description and the
                // track_active text.
                cur = databaseHelper.getAdminRouteList();
                adminRouteCount = 0;
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        adminRouteRows = new String[cur.getCount()][4];
                        resultCount = 0;
                        while (!cur.isAfterLast()) {
                            adminRouteRows[resultCount][columnIndex0] = cur.getString(cur.getColumnIndexOrThrow(adminRouteIdColumn));
                            adminRouteRows[resultCount][columnIndex1] = cur.getString(cur.getColumnIndexOrThrow(adminRouteRouteColumn));
                            adminRouteRows[resultCount][columnIndex2] = cur.getString(cur.getColumnIndexOrThrow(adminRouteRouteDescColumn));
                            adminRouteRows[resultCount][columnIndex3] = cur.getString(cur.getColumnIndexOrThrow(adminRouteTrackActiveColumn));
                            resultCount += 1;
                            cur.moveToNext();
                        }
                        adminRouteCount = cur.getCount();
                    }
                }
                break;
            case adminVehicleDataKey:
                // Vehicle rows keep capacity, coordinates and the active driver's contact fields
                // as text. Callers convert them where numbers are needed.
                cur = databaseHelper.getAdminVehicleList();
                adminVehicleRowCount = 0;
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        adminVehicleRows = new String[cur.getCount()][12];
                        resultCount = 0;
                        while (!cur.isAfterLast()) {
                            adminVehicleRows[resultCount][columnIndex0] = cur.getString(cur.getColumnIndexOrThrow(adminVehicleIdColumn));
                            adminVehicleRows[resultCount][columnIndex1] = cur.getString(cur.getColumnIndexOrThrow(adminVehicleVehicleColumn));
                            adminVehicleRows[resultCount][columnIndex2] = cur.getString(cur.getColumnIndexOrThrow(adminVehicleVehicleTypeColumn));
                            adminVehicleRows[resultCount][columnIndex3] = cur.getString(cur.getColumnIndexOrThrow(adminVehicleCapacityMaxColumn));
                            adminVehicleRows[resultCount][columnIndex4] = cur.getString(cur.getColumnIndexOrThrow(adminVehicleCapacityUtilizedColumn));
                            adminVehicleRows[resultCount][columnIndex5] = cur.getString(cur.getColumnIndexOrThrow(adminVehicleLatitudeColumn));
                            adminVehicleRows[resultCount][columnIndex6] = cur.getString(cur.getColumnIndexOrThrow(adminVehicleLongitudeColumn));
                            adminVehicleRows[resultCount][columnIndex7] = cur.getString(cur.getColumnIndexOrThrow(adminVehicleAltitudeColumn));
                            adminVehicleRows[resultCount][8] = cur.getString(cur.getColumnIndexOrThrow(adminVehicleActiveRouteColumn));
                            adminVehicleRows[resultCount][9] = cur.getString(cur.getColumnIndexOrThrow(adminVehicleActiveDriverNameColumn));
                            adminVehicleRows[resultCount][10] = cur.getString(cur.getColumnIndexOrThrow(adminVehicleActiveDriverPhoneColumn));
                            adminVehicleRows[resultCount][11] = cur.getString(cur.getColumnIndexOrThrow(adminVehicleActiveDriverEmailColumn));
                            resultCount += 1;
                            cur.moveToNext();
                        }
                        adminVehicleRowCount = cur.getCount();
                    }
                }
                break;
            case adminDriverDataKey:
                // Driver rows keep code, name, contact, licence and validity, then the active
                // vehicle and route at 7 and 8.
                cur = databaseHelper.getAdminDriverList();
                adminDriverRowCount = 0;
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        adminDriverRows = new String[cur.getCount()][9];
                        resultCount = 0;
                        while (!cur.isAfterLast()) {
                            adminDriverRows[resultCount][columnIndex0] = cur.getString(cur.getColumnIndexOrThrow(adminDriverIdColumn));
                            adminDriverRows[resultCount][columnIndex1] = cur.getString(cur.getColumnIndexOrThrow(adminDriverCodeColumn));
                            adminDriverRows[resultCount][columnIndex2] = cur.getString(cur.getColumnIndexOrThrow(adminDriverNameColumn));
                            adminDriverRows[resultCount][columnIndex3] = cur.getString(cur.getColumnIndexOrThrow(adminDriverPhoneColumn));
                            adminDriverRows[resultCount][columnIndex4] = cur.getString(cur.getColumnIndexOrThrow(adminDriverEmailColumn));
                            adminDriverRows[resultCount][columnIndex5] = cur.getString(cur.getColumnIndexOrThrow(adminDriverLicenseColumn));
                            adminDriverRows[resultCount][columnIndex6] = cur.getString(cur.getColumnIndexOrThrow(adminDriverValidityColumn));
                            adminDriverRows[resultCount][columnIndex7] = cur.getString(cur.getColumnIndexOrThrow(adminDriverActiveVehicleColumn));
                            adminDriverRows[resultCount][8] = cur.getString(cur.getColumnIndexOrThrow(adminDriverActiveRouteColumn));
                            resultCount += 1;
                            cur.moveToNext();
                        }
                        adminDriverRowCount = cur.getCount();
                    }
                }
                break;
            case adminCapacityDataKey:
                // Capacity rows pair a vehicle code with a route code. The maximum and used
                // capacity stay as text at 4 and 5.
                cur = databaseHelper.getAdminCapacityList();
                adminCapRowCount = 0;
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        adminCapacityRows = new String[cur.getCount()][7];
                        resultCount = 0;
                        while (!cur.isAfterLast()) {
                            adminCapacityRows[resultCount][columnIndex0] = cur.getString(cur.getColumnIndexOrThrow(adminCapacityIdColumn));
                            adminCapacityRows[resultCount][columnIndex1] = cur.getString(cur.getColumnIndexOrThrow(adminCapacityVehicleCodeColumn));
                            adminCapacityRows[resultCount][columnIndex2] = cur.getString(cur.getColumnIndexOrThrow(adminCapacityRouteCodeColumn));
                            adminCapacityRows[resultCount][columnIndex3] = cur.getString(cur.getColumnIndexOrThrow(adminCapacityVehicleTypeColumn));
                            adminCapacityRows[resultCount][columnIndex4] = cur.getString(cur.getColumnIndexOrThrow(adminCapacityCapMaxColumn));
                            adminCapacityRows[resultCount][columnIndex5] = cur.getString(cur.getColumnIndexOrThrow(adminCapacityCapUtilColumn));
                            adminCapacityRows[resultCount][columnIndex6] = cur.getString(cur.getColumnIndexOrThrow(adminCapacityActiveColumn));
                            resultCount += 1;
                            cur.moveToNext();
                        }
                        adminCapRowCount = cur.getCount();
                    }
                }
                break;
            case waypointsKey:
                // Waypoint rows use the dedicated waypoint index fields for their first five
                // positions, so changing those fields moves where org, route, counter and name
                // land.
                cur = databaseHelper.getWaypointsList();
                waypointRowCount = 0;
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        waypointRows = new String[cur.getCount()][7];
                        resultCount = 0;
                        while (!cur.isAfterLast()) {
                            waypointRows[resultCount][waypointIdIndex] = cur.getString(cur.getColumnIndexOrThrow(waypointsIdColumn));
                            waypointRows[resultCount][waypointOrgIndex] = cur.getString(cur.getColumnIndexOrThrow(waypointsOrgColumn));
                            waypointRows[resultCount][waypointRouteIndex] = cur.getString(cur.getColumnIndexOrThrow(waypointsRouteColumn));
                            waypointRows[resultCount][waypointCounterIndex] = cur.getString(cur.getColumnIndexOrThrow(waypointsCounterColumn));
                            waypointRows[resultCount][waypointNameIndex] = cur.getString(cur.getColumnIndexOrThrow(waypointsNameColumn));
                            waypointRows[resultCount][5] = cur.getString(cur.getColumnIndexOrThrow(waypointsLatitudeColumn));
                            waypointRows[resultCount][6] = cur.getString(cur.getColumnIndexOrThrow(waypointsLongitudeColumn));
                            resultCount += 1;
                            cur.moveToNext();
                        }
                        waypointRowCount = cur.getCount();
                    }
                }
                break;
            case defaultsKey:
                // Every numeric setting goes through Integer.parseInt or Double.parseDouble. A
                // value such as 30000.0 stored under an integer key therefore throws
                // NumberFormatException and stops the walk. Server addresses and the version
                // message are copied as text.
                cur = databaseHelper.getCpParamByTag(tag);

                jsonResponse = new JSONObject();
                jsonKeys = new JSONArray();
                jsonKey = "";

                if (cur != null) {
                    String cpParamRow;
                    if (cur.getCount() > 0) {
                        cpParamRow = cur.getString(cur.getColumnIndexOrThrow("param"));
                        try {
                            jsonResponse = new JSONObject(cpParamRow);
                            jsonKeys = jsonResponse.names();
                        } catch (JSONException ex) {
                            AppUtils.recordException(ex);
                        }
                    }
                }
                resultCount = 0;
                if (jsonKeys != null && jsonKeys.length() > 0) resultCount = jsonKeys.length();
                for (int i = 0; i < resultCount; i++) {
                    try {
                        jsonKey = jsonKeys.getString(i);
                    } catch (JSONException ex) {
                        AppUtils.recordException(ex);
                    }
                    if (jsonResponse.opt(jsonKey) != null) {
                        switch (jsonKey) {
                            case activeIntKey:
                                activeIntervalMs = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case activeFastIntKey:
                                activeFastIntervalMs = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case activePriorityKey:
                                activePriority = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case activeMaxWaitKey:
                                activeMaxWaitMs = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case activeDeltaLocKey:
                                activeDeltaLoc = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case activeAccuracyKey:
                                activeAccuracy = Double.parseDouble((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case inactiveIntKey:
                                inactiveIntervalMs = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case inactiveFastIntKey:
                                inactiveFastIntervalMs = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case inactivePriorityKey:
                                inactivePriority = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case inactiveMaxWaitKey:
                                inactiveMaxWaitMs = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case inactiveDeltaLocKey:
                                inactiveDeltaLoc = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case inactiveAccuracyKey:
                                inactiveAccuracy = Double.parseDouble((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case serviceDelayIntKey:
                                serviceDelayMs = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case geoRadiusPersonalKey:
                                geoRadiusPersonal = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case geoRadiusVehicleKey:
                                geoRadiusVehicle = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case geoLoiterPersonalKey:
                                geoLoiterPersonal = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case geoLoiterVehicleKey:
                                geoLoiterVehicle = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case newVersionKey:
                                newVersion = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case newVersionMsgKey:
                                newVersionMsg = (String) jsonResponse.opt(jsonKey);
                                break;
                            case serverDefaultKey:
                                serverUrl = (String) jsonResponse.opt(jsonKey);
                                break;
                            case prodServerKey:
                                prodServerUrl = (String) jsonResponse.opt(jsonKey);
                                break;
                            case devServerKey:
                                devServerUrl = (String) jsonResponse.opt(jsonKey);
                                break;
                            case trackmeServerKey:
                                trackMeServerUrl = (String) jsonResponse.opt(jsonKey);
                                break;

                        }
                    }
                }
                break;
            case statisticsDataKey:

                // Five integer counters. As in the defaults branch, text that is not an integer
                // throws and stops the walk.
                cur = databaseHelper.getCpParamByTag(tag);

                jsonResponse = new JSONObject();
                jsonKeys = new JSONArray();
                jsonKey = "";

                if (cur != null) {
                    String cpParamRow;
                    if (cur.getCount() > 0) {
                        cpParamRow = cur.getString(cur.getColumnIndexOrThrow("param"));
                        try {
                            jsonResponse = new JSONObject(cpParamRow);
                            jsonKeys = jsonResponse.names();
                        } catch (JSONException ex) {
                            AppUtils.recordException(ex);
                        }
                    }
                }
                resultCount = 0;
                if (jsonKeys != null && jsonKeys.length() > 0) resultCount = jsonKeys.length();
                for (int i = 0; i < resultCount; i++) {
                    try {
                        jsonKey = jsonKeys.getString(i);
                    } catch (JSONException ex) {
                        AppUtils.recordException(ex);
                    }
                    if (jsonResponse.opt(jsonKey) != null) {
                        switch (jsonKey) {
                            case statHelpInitiatedKey:
                                statHelpInitiated = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case statHelpCancelledKey:
                                statHelpCancelled = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case statHelpRequestReceivedKey:
                                statHelpRequestReceived = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case statHelpRequestAcceptedKey:
                                statHelpRequestAccepted = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                            case statHelpRequestRejectedKey:
                                statHelpRequestRejected = Integer.parseInt((String) Objects.requireNonNull(jsonResponse.opt(jsonKey)));
                                break;
                        }
                    }
                }


                break;

        }
        // Each call opens at most one cursor, so this single close covers whichever branch ran.
        if (cur != null) cur.close();
    }

    /**
     * One pass of the worker loop. The thread started in onStartCommand calls it again and again
     * while isFGserviceRunning stays true. Each pass ends with a sleep, so the pass length sets
     * the polling rate. Exceptions inside the try are recorded, so one bad pass does not end the
     * thread.
     */
    public void processLoop() {
        Log.d(logPrefix, "FG Service Loop.");

        // Uses loopInterval as the previous pass left it. With the initial 3000 the first call
        // passes 180000; after a nohelp pass with the default delay it passes 9000000.
        AppUtils.setAlarm(((loopInterval * 60)), 5364);

        running = true;
        // Written at the start of every pass, so the loop flag reads true again at the beginning
        // of each pass.
        prefsEditor.putBoolean("isFGserviceRunning", true);
        prefsEditor.apply();

        checkLocationSettings();

        Locale defaultLocale = Locale.US;
        // Formatted with a fixed US locale so month abbreviations stay English whatever the device
        // language. onCreate writes and compares dates in the same pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", defaultLocale);
        Calendar calendar = Calendar.getInstance();
        Date currentDate = calendar.getTime();
        lastRunDate = sdf.format(currentDate);
        prefsEditor.putString("lastRunDate_FG", lastRunDate);
        prefsEditor.apply();

        try {
            // Only the host part of serverUrl is pinged, and any non-empty reply counts as
            // available. apply() updates the in-memory preferences immediately, so the getBoolean
            // on the next line already sees this value.
            prefsEditor.putBoolean("isServerAvailable", !AppUtils.ping(Uri.parse(serverUrl).getHost()).equals(""));
            prefsEditor.apply();
            if (prefs.getBoolean("isServerAvailable", false)) {
                prefsEditor.putBoolean("isOnline", true);
                prefsEditor.apply();
                // Pending server requests are handed to ServerUtilities only when no earlier
                // hand-off is marked active through isServerRequestActive and the server_requests
                // table has at least one row.
                if (!prefs.getBoolean("isServerRequestActive", false)) {
                    if (databaseHelper.getRowCount(serverRequestsTable) > 0) {
                        ServerUtilities.processServerRequests(context);
                    }
                }
            } else {
                // When the app server does not answer, a second ping decides isOnline. This
                // separates having no connection from the server being down.
                if (!AppUtils.ping(googleHost).equals("")) prefsEditor.putBoolean("isOnline", true);
                else prefsEditor.putBoolean("isOnline", false);
                prefsEditor.apply();
            }
            // Reloaded on every pass so values saved elsewhere reach the mode test below. These
            // three loads supply the activity flags, the stored position and the delay and
            // location parameters that the rest of the pass reads.
            loadMaster(helpRequestDataKey);
            loadMaster(locationKey);
            loadMaster(defaultsKey);

            forceRun = AppUtils.shouldForceRunService();

            // Quiet mode needs every activity flag false, a stored non-zero position and no forced
            // run. With the default serviceDelayMs of 30000 this sets loopInterval to 150000,
            // against 60000 in help mode. A latitude or longitude of exactly 0 counts as no
            // position and keeps help mode.
            if (!myHelpStatus && !meAsHelperStatus && !trackMeActive && !vehicleTrackerFlag && !myLocationActive && !mapActive && latitude != 0 && longitude != 0 && !forceRun) {
                serviceMode = "nohelp";
                persistentMessage = "";
                loopInterval = serviceDelayMs * 5;
                activityClass = MainActivity.class;
                launchAction = "position_home";
            } else {
                serviceMode = "help";
                loopInterval = serviceDelayMs * 2;

                // The first true flag picks the message in this order: own help request, vehicle
                // tracking, geofence, location tracking, then a generic message. geoFenceActive is
                // not part of the quiet-mode test, so its message appears only when another
                // condition already put the pass in help mode.
                if (myHelpStatus) {
                    persistentMessage = "Help Request Active!!";
                    activityClass = MainActivity.class;
                    launchAction = "position_home";
                } else if (vehicleTrackerFlag) {
                    persistentMessage = "Vehicle Tracking Active!!";
                    activityClass = MainActivity.class;
                    launchAction = "position_vehicleTracker";
                } else if (geoFenceActive) {
                    persistentMessage = "GeoFence Tracking Active!!";
                    activityClass = MainActivity.class;
                    launchAction = "position_myLocation";
                } else if (trackMeActive) {
                    persistentMessage = "Location Tracking Active!!";
                    activityClass = MainActivity.class;
                    launchAction = "position_myLocation";
                } else {
                    persistentMessage = "Location Service Active!!";
                    activityClass = MainActivity.class;
                    launchAction = "position_myLocation";
                }
            }
            // A backup or restore in progress overrides the mode and message chosen above and uses
            // the longer interval of five times the delay.
            switch (prefs.getString("bkupRestoreStatus", "none")) {
                case "Backup":
                    persistentMessage = "Backup Data in progress!!";
                    serviceMode = "backupRestore";
                    loopInterval = serviceDelayMs * 5;
                    activityClass = MainActivity.class;
                    launchAction = "position_home";
                    break;
                case "Restore":
                    persistentMessage = "Restoring Data in progress!!";
                    serviceMode = "backupRestore";
                    loopInterval = serviceDelayMs * 5;
                    activityClass = MainActivity.class;
                    launchAction = "position_home";
                    break;
            }
            // Connection messages override everything else, but only when serverUrl contains a dev
            // path segment. The getBoolean defaults of true never apply, since both keys were
            // written earlier in this pass.
            if (serverUrl.toLowerCase().contains("/dev/src/".toLowerCase())) {
                if (!prefs.getBoolean("isOnline", true)) {
                    persistentMessage = "Internet is not connected!!";
                    serviceMode = "noConnection";
                    loopInterval = serviceDelayMs * 5;
                    activityClass = MainActivity.class;
                    launchAction = "position_home";
                } else {
                    if (!prefs.getBoolean("isServerAvailable", true)) {
                        persistentMessage = "Server is offline...";
                        serviceMode = "noConnection";
                        loopInterval = serviceDelayMs * 5;
                        activityClass = MainActivity.class;
                        launchAction = "position_home";
                    }
                }
            }
            // Saved for updateNotification, which reads the message back from preferences rather
            // than from this field.
            prefsEditor.putString("persistentMessage", persistentMessage);
            prefsEditor.apply();
            // The activity PendingIntent is rebuilt here only on a change of mode. The intent
            // carries the static alert values as extras and launchAction as its action.
            if (!serviceMode.equals(lastServiceMode)) {
                lastServiceMode = serviceMode;
                appTitle = getResources().getString(R.string.appName);

                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                Intent notificationIntent = new Intent(context, activityClass);
                notificationIntent.putExtra("alertType", alertType);
                notificationIntent.putExtra("id", alertId);
                notificationIntent.putExtra("type", alertKind);
                notificationIntent.setClass(context, activityClass);
                notificationIntent.setAction(launchAction);
                // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity at the top of
                // its task and hands it the new intent, instead of stacking another copy.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (Build.VERSION.SDK_INT >= 31) {
                    // Request code 1 is shared with both notification methods. All three build the
                    // same PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the
                    // latest alert values.
                    pendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }

            // Location first, then notification. updateLocationRequest overwrites pendingIntent
            // with the location broadcast, and updateNotification rebuilds the activity intent
            // before posting.
            updateLocationRequest();
            updateNotification();
            // The sleep is serviceDelayMs in help mode and twice that in any other mode, so 30 and
            // 60 seconds with the default 30000. An interrupt during the sleep lands in the catch
            // below like any other exception and does not end the loop.
            if (serviceMode.equals("help")) {
                Thread.sleep((long) serviceDelayMs);
            } else {
                Thread.sleep((long) (serviceDelayMs * 2));
            }
        } catch (Exception ex) {
            AppUtils.recordException(ex);
        }
    }

    /**
     * Chooses between the inactive and active parameter sets with the same test processLoop uses
     * for quiet mode, then registers the request. It is called from processLoop and from the first
     * start in onStartCommand, and depends on fusedClient from onCreate.
     */
    public void updateLocationRequest() {
        if (!myHelpStatus && !meAsHelperStatus && !trackMeActive && !vehicleTrackerFlag && !myLocationActive && !mapActive && latitude != 0 && longitude != 0 && !forceRun) {
            // With the defaults this asks for updates every 15000 ms, no more often than every
            // 5000 ms, delivered in batches held at most 60000 ms, with no distance filter. The
            // first update is not held back waiting for an accurate fix.
            locationRequest = new LocationRequest.Builder(inactivePriority, inactiveIntervalMs)
                    .setWaitForAccurateLocation(false)
                    .setMinUpdateIntervalMillis(inactiveFastIntervalMs)
                    .setMaxUpdateDelayMillis(inactiveMaxWaitMs)
                    .setMinUpdateDistanceMeters(inactiveDeltaLoc)
                    .build();

        } else {
            // With the defaults the active request asks for updates every 5000 ms, no more often
            // than every 1000 ms, batched for at most 15000 ms, again without a distance filter.
            locationRequest = new LocationRequest.Builder(activePriority, activeIntervalMs)
                    .setWaitForAccurateLocation(false)
                    .setMinUpdateIntervalMillis(activeFastIntervalMs)
                    .setMaxUpdateDelayMillis(activeMaxWaitMs)
                    .setMinUpdateDistanceMeters(activeDeltaLoc)
                    .build();
        }
        requestLocationUpdates();
    }

    /**
     * Builds and shows the notification from the message saved in preferences, falling back to a
     * fixed checking text when none is saved. It is called on every onStartCommand. Below API 26
     * it only refreshes pendingIntent and shows nothing.
     */
    public void buildForegroundNotification() {
        // Used as the channel's visible name. It also serves as the builder's channel id until
        // setChannelId switches that to channelId.
        String CHANNEL_ID = "Location Active Alert";

        String title = getResources().getString(R.string.appName);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(AppUtils.getAppContext(), activityClass);
        notificationIntent.putExtra("alertType", alertType);
        notificationIntent.putExtra("id", alertId);
        notificationIntent.putExtra("type", alertKind);
        notificationIntent.setClass(AppUtils.getAppContext(), activityClass);
        notificationIntent.setAction(launchAction);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (Build.VERSION.SDK_INT >= 31) {
            pendingIntent = PendingIntent.getActivity(AppUtils.getAppContext(), 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(AppUtils.getAppContext(), 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            String message;
            persistentMessage = prefs.getString("persistentMessage", "");
            if (persistentMessage.equals("")) {
                message = "Checking for location updates...";
            } else {
                message = persistentMessage;
            }
            Notification.Builder builder = new Notification.Builder(AppUtils.getAppContext(), CHANNEL_ID);
            builder.setAutoCancel(false)
                    .setOngoing(true)
                    .setTicker(message)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setLargeIcon(AppUtils.getNotificationIcon())
                    .setSmallIcon(AppUtils.getNotificationIconId())
                    .setBadgeIconType(Notification.BADGE_ICON_LARGE)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingIntent);
            // Creating a channel whose id already exists changes at most its name. The low
            // importance, no sound and no vibration set here apply only the first time the channel
            // is created.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);
            builder.setChannelId(channelId);
            manager.createNotificationChannel(notificationChannel);
            notification = builder.build();
            // When the app reports itself in the foreground, the notification is only posted.
            // Otherwise the service is promoted with startForeground. On API 29 and later the
            // three-argument form declares the location type, which has to match a type declared
            // for the service in the manifest.
            if (prefs.getString("appVisibilityState", "").equals("FOREGROUND")) {
                manager.notify(notificationId, notification);
            } else {
                if (Build.VERSION.SDK_INT >= 29) {
                    startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else if (Build.VERSION.SDK_INT >= 26) {
                    startForeground(notificationId, notification);
                } else {
                    manager.notify(notificationId, notification);
                }

            }
        }
    }

    /**
     * Reposts the notification only when the saved message differs from the last one posted. An
     * empty saved message instead takes the service out of the foreground. Example: two passes
     * that save the same text post once. onStartCommand clears lastNotificationText, so the pass
     * after a start posts again.
     */
    public void updateNotification() {
        String CHANNEL_ID = "Location Active Alert";

        String title = getResources().getString(R.string.appName);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(AppUtils.getAppContext(), activityClass);
        notificationIntent.putExtra("alertType", alertType);
        notificationIntent.putExtra("id", alertId);
        notificationIntent.putExtra("type", alertKind);
        notificationIntent.setClass(AppUtils.getAppContext(), activityClass);
        notificationIntent.setAction(launchAction);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (Build.VERSION.SDK_INT >= 31) {
            pendingIntent = PendingIntent.getActivity(AppUtils.getAppContext(), 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(AppUtils.getAppContext(), 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Read from preferences, so a message cleared by onDestroy or onTaskRemoved is seen here.
        persistentMessage = prefs.getString("persistentMessage", "");

        if (!persistentMessage.isEmpty()) {

            // Remembering the text before building means a later pass with identical text skips
            // both building and posting.
            if (!persistentMessage.equals(lastNotificationText)) {
                lastNotificationText = persistentMessage;
                if (Build.VERSION.SDK_INT >= 26) {
                    Notification.Builder builder = new Notification.Builder(AppUtils.getAppContext(), CHANNEL_ID);
                    builder.setAutoCancel(false)
                            .setOngoing(true)
                            .setTicker(persistentMessage)
                            .setContentTitle(title)
                            .setContentText(persistentMessage)
                            .setLargeIcon(AppUtils.getNotificationIcon())
                            .setSmallIcon(AppUtils.getNotificationIconId())
                            .setBadgeIconType(Notification.BADGE_ICON_LARGE)
                            .setOnlyAlertOnce(true)
                            .setContentIntent(pendingIntent);
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.enableLights(false);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setSound(null, null);
                    notificationChannel.enableVibration(false);
                    builder.setChannelId(channelId);
                    manager.createNotificationChannel(notificationChannel);
                    notification = builder.build();
                } else {
                    // Pre-26 path. Channels do not exist there, so the quiet behaviour comes from
                    // PRIORITY_LOW, no sound and a zero vibration pattern. The channel id passed
                    // to the builder is ignored on those versions.
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(AppUtils.getAppContext(), channelId);
                    notification = notificationBuilder.setAutoCancel(false)
                            .setOngoing(true)
                            .setTicker(persistentMessage)
                            .setContentTitle(title)
                            .setContentText(persistentMessage)
                            .setLargeIcon(AppUtils.getNotificationIcon())
                            .setSmallIcon(AppUtils.getNotificationIconId())
                            .setBadgeIconType(2)
                            .setOnlyAlertOnce(true)
                            .setSound(null)
                            .setVibrate(new long[]{0, 0, 0, 0})
                            .setPriority(NotificationCompat.PRIORITY_LOW)
                            .setContentIntent(pendingIntent)
                            .build();
                }
                // Same foreground-or-promote choice as in buildForegroundNotification, so a
                // changed message also renews the foreground promotion when the app is not
                // visible.
                if (prefs.getString("appVisibilityState", "").equals("FOREGROUND")) {
                    manager.notify(notificationId, notification);
                } else {
                    if (Build.VERSION.SDK_INT >= 29) {
                        startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                    } else if (Build.VERSION.SDK_INT >= 26) {
                        startForeground(notificationId, notification);
                    } else {
                        manager.notify(notificationId, notification);
                    }
                }

            }
        } else {
            // Clearing path. On API 26 and later, stopForeground(true) ends the foreground state
            // and removes the notification, and serviceStarted is reset so the next onStartCommand
            // takes the start path. Older versions cancel the notification only if one was posted.
            persistentMessage = "";
            prefsEditor.putString("persistentMessage", persistentMessage);
            prefsEditor.apply();
            if (Build.VERSION.SDK_INT >= 26) {
                serviceStarted = false;
                stopForeground(true);
            } else {
                if (!lastNotificationText.equals("")) {
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
                }
            }
            // Reset so that the next non-empty message always counts as changed and gets posted.
            lastNotificationText = "";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Opened first because every other method here reads or writes these preferences through
        // prefs and prefsEditor.
        prefs = getSharedPreferences("RunTimeVariables", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        AppUtils.addCrashKey(logTag + "_onCreate", "onCreate", "string");

        running = true;
        prefsEditor.putBoolean("isFGserviceRunning", true);
        prefsEditor.apply();

        // Must exist before the first updateLocationRequest, which onStartCommand may call right
        // after onCreate.
        fusedClient = LocationServices.getFusedLocationProviderClient(AppUtils.getAppContext());

        // Registration supplies appRegistered and myPhone for the checks below. Defaults supply
        // prodServerUrl and the timing values of the first pass.
        loadMaster(helpRegistrationDataKey);
        loadMaster(defaultsKey);

        // app backup every week for the registered user
        String bkupDate = prefs.getString("serverBackupDate", "01-Jan-00 00:00:00");
        // Days since the last stored notification date are counted, using the sentinel default
        // when none is stored. A registered user more than 3 days past that date gets a job
        // enqueued with the force_boot extra, under job id 1000.
        String lastNotificationDate = prefs.getString("lastFcmNotificationDate", "01-Jan-00 00:00:00");
        Boolean firstRun = prefs.getBoolean("appFirstRun", false);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US);
        Calendar rightNow = Calendar.getInstance();
        String currentDateTime = sdf.format(rightNow.getTime());
        int noDays = AppUtils.getElapsedDays(lastNotificationDate, currentDateTime, "LongLoc", "days");
        if (appRegistered && noDays > 3) {
            Intent jobService = new Intent(context, sharedLocationJobIntentService.class);
            jobService.putExtra("force_boot", "boot");
            JobIntentService.enqueueWork(context, sharedLocationJobIntentService.class, 1000, jobService);
        }

        // getString returns the default when the key is missing, so this check can only fail on a
        // stored null.
        Objects.requireNonNull(bkupDate);
        noDays = AppUtils.getElapsedDays(bkupDate, currentDateTime, "LongLoc", "days");

        // A missing backup date is not treated as overdue. The stored value becomes the current
        // time shifted by AppUtils.addToDate, and no upload starts during this creation.
        if (bkupDate.equals("01-Jan-00 00:00:00")) {
            Date defaultDate = AppUtils.addToDate(Calendar.getInstance().getTime(), 0, 0, -4, 0, 0, 0);
            SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US);
            String newDate = sdf1.format(defaultDate);
            prefsEditor.putString("serverBackupDate", newDate);
            prefsEditor.apply();
        } else {
            // The upload needs registration, the appFirstRun flag false and more than 7 elapsed
            // days; exactly 7 does not qualify. The parameters are a file name built from myPhone,
            // the upload script under prodServerUrl, the local database file path and the mode
            // Auto.
            if ((appRegistered) && (!firstRun) && (noDays > 7)) {
                String[] params = new String[]{myPhone + ".db", prodServerUrl + "db_Backup.php",
                        AppUtils.getAppContext().getDatabasePath("MyDBName.db").getAbsolutePath(), "Auto"};
                new BackupUploader().execute(params);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clears the running flag, which the worker loop tests after each pass. Clears the saved
        // message, removes the foreground notification, and then calls AppUtils.setAlarm with 60
        // and the same second argument used by processLoop.
        running = false;
        persistentMessage = "";
        prefsEditor.putBoolean("isFGserviceRunning", false);
        prefsEditor.putString("persistentMessage", persistentMessage);
        prefsEditor.apply();
        stopForeground(true);
        AppUtils.setAlarm(60, 5364);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start, not only the first, so everything below has to tolerate repeated
        // calls on the same instance.
        super.onStartCommand(intent, flags, startId);

        running = true;
        // Written before any worker thread starts, because its do-while loop continues only while
        // this flag is true.
        prefsEditor.putBoolean("isFGserviceRunning", true);
        prefsEditor.apply();

        // a sticky restart delivers a null intent
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            try {
                // Bundle.getString returns null for a missing key, so extras without a type set
                // intentType to null.
                intentType = extras.getString("type");
            } catch (Exception ex) {
                AppUtils.recordException(ex);
            }
        }

        // Built on every start, before the decision below, from whatever message the previous pass
        // saved.
        buildForegroundNotification();

        forceRun = AppUtils.shouldForceRunService();
        // A repeat start that is not forced and has no pending location-service request only calls
        // setAlarm, and no thread is started. Anything else counts as a forced run.
        // AppUtils.locationServiceActive works as a one-shot request: it is cleared here once it
        // has caused a forced run.
        if (serviceStarted && !forceRun && !AppUtils.locationServiceActive) {
            AppUtils.setAlarm(((loopInterval * 60)), 5364);
        } else {
            forceRun = true;
            // Clearing the last text makes the next updateNotification repost even when the
            // message has not changed.
            lastNotificationText = "";
            if (AppUtils.locationServiceActive) AppUtils.locationServiceActive = false;
            // Only the first start in a process registers location updates here. Later forced
            // starts leave that to processLoop.
            if (!serviceStarted) {
                serviceStarted = true;
                updateLocationRequest();
            }
        }
        // A start that reaches this point starts a worker thread only when none is running.
        if (forceRun && (workerThread == null || !workerThread.isAlive())) {
            // The do-while runs processLoop at least once, even if the flag was cleared between
            // the write above and the thread starting.
            Runnable r = new Runnable() {
                public void run() {
                    do {
                        processLoop();
                    } while (prefs.getBoolean("isFGserviceRunning", false));
                }
            };
            Thread myThread = new Thread(r);
            workerThread = myThread;
            myThread.start();
        }
        // Asks the system to restart the service after its process is killed. A new process starts
        // with serviceStarted false, so that restart takes the start path and launches a worker
        // thread.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is removed. It does the same flag and message clean-up as
        // onDestroy, then calls AppUtils.setupJobService and AppUtils.setAlarm with 30, without
        // stopping the service itself.
        running = false;
        persistentMessage = "";
        prefsEditor.putBoolean("isFGserviceRunning", false);
        prefsEditor.putString("persistentMessage", persistentMessage);
        prefsEditor.apply();
        if (Build.VERSION.SDK_INT >= 26) {
            stopForeground(true);
        } else {
            // Before API 26 the notification is cancelled only if one was posted, which a
            // non-empty lastNotificationText indicates.
            if (!lastNotificationText.equals("")) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            }
        }
        AppUtils.setupJobService(55279487, false, 30, false, logTag);
        AppUtils.setAlarm(30, 5364);
        lastNotificationText = "";
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so the service is driven only through start
        // commands.
        return null;
    }
}
