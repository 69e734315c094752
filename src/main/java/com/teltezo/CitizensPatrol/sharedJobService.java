/*
 * Runs as a scheduled job that keeps a background status loop going for location tracking and
 * connectivity checks. onStartJob sets up the shared preferences, the location client and a
 * Handler message that finishes the job at once. It then loads the registration and tuning records
 * through loadMaster, may queue a location job or start a database backup based on stored dates,
 * and starts a worker thread. On each pass the worker reloads the help and location records, and
 * it calls updateStatus only when no help or tracking flag is set and a position is stored.
 * updateStatus pings the server, flushes queued server requests, sets alarms and re-registers
 * location updates through setupLocationRequest and startTracking. State is shared through many
 * public fields that loadMaster fills, and through the isJobServiceRunning preference, which both
 * the worker loop and onStopJob use to end the loop.
 */
package com.teltezo.CitizensPatrol;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import db.CitizensPatrolServer;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Switches off the lint check of this name for the whole class; the job IDs the class tells apart
 * are the literals matched in onStartJob's switch.
 */
@SuppressLint("SpecifyJobSchedulerIdRange")
public class sharedJobService extends JobService{

    public static Class mainActivityClass = MainActivity.class;

    /**
     * Fetched once when the class is loaded and shared by every instance through this static
     * field.
     */
    static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Starts at 100 and is replaced only when the defaults record read by loadMaster carries a
     * newVersion value, parsed with Integer.parseInt; newVersionMsg is filled from the same
     * record.
     */
    public int newVersionCode = 100;
    public String newVersionMsg = "";
    /**
     * Used as the prefix of the key names passed to AppUtils.addCrashKey, giving names such as
     * sharedJobService_startTracking.
     */
    String logTag = "sharedJobService";

    /**
     * Static, so it is built when the class is first loaded; AppUtils.getAppContext() must already
     * return a context at that moment. Every instance and every worker thread share this one
     * helper for all reads in loadMaster and for the row count in updateStatus.
     */
    public static CitizensPatrolServer databaseHelper = CitizensPatrolServer.getInstance(AppUtils.getAppContext());

    /**
     * Log tag used when Google Play services are unavailable in startTracking; the other log calls
     * in this class write the same text as a literal.
     */
    private final String locationServiceTag = "LocationService";

    ///////////////////////////  Database Constants  ///////////////////////////
    public final String serverRequestsTable = "server_requests";
    /**
     * These name the columns of the server_requests table; updateStatus counts that table's rows
     * before it starts ServerUtilities.processServerRequests.
     */
    public final String serverRequestsIdColumn = "id";
    public final String serverRequestsServerColumn = "server";
    public final String serverRequestsParamColumn = "param";
    public final String serverRequestsTagColumn = "tag";

    /**
     * loadMaster reads every column with a literal name rather than these constants, so the
     * constants for cp_master and the tables below only record the layout. Renaming a constant
     * here does not change what loadMaster reads, and a column renamed in the database must also
     * be changed in those literals.
     */
    public final String cpMasterTable = "cp_master";
    public final String cpMasterIdColumn = "id";
    public final String cpMasterParamColumn = "param";
    public final String cpMasterTagColumn = "tag";

    /**
     * The group_broadcast columns, in the same order as indexes 0 to 13 of each broadcastRows
     * entry that loadMaster fills when no broadcast is selected.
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
     * The helper_data columns, matching indexes 0 to 9 of each helperRows entry in the order
     * declared here.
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
     * loadMaster stores trackme_summary rows in a different order from these declarations: id,
     * name, date and time fill indexes 0 to 3, index 4 is always the text false, and type,
     * help_request_id, org and route fill indexes 5 to 8.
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
     * For trackme_detail, detail_key is not copied into the rows; it is the filter passed to
     * getTrackmeDetailByKey, and the other nine columns fill indexes 0 to 8 in the order shown.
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
     * location_list rows fill currentLocationRows with id, name, date, time, latitude, longitude
     * and altitude at indexes 0 to 6. Index 7 is always false, geofence is 8 and georad is 9, so
     * the table order here differs from the array order.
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
     * All fifteen contact_tracking columns are copied into contactTrackingRows at indexes 0 to 14
     * in exactly this order.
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
     * vehicleRows takes id, user_type, org, org_name, vehicle, route, route_desc and track_active
     * at indexes 0 to 7 and user_id at 8; loadMaster does not read user_key.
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
     * The four admin_route columns map to indexes 0 to 3 of adminRouteRows in this order.
     */
    public final String adminRouteTable = "admin_route";
    public final String adminRouteIdColumn = "id";
    public final String adminRouteRouteColumn = "route";
    public final String adminRouteRouteDescColumn = "route_desc";
    public final String adminRouteTrackActiveColumn = "track_active";

    /**
     * The twelve admin_vehicle columns map to indexes 0 to 11 of adminVehicleRows in this order.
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
     * The nine admin_driver columns map to indexes 0 to 8 of adminDriverRows in this order.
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
     * The seven admin_capacity columns map to indexes 0 to 6 of adminCapacityRows in this order.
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
     * The seven waypoints columns map to indexes 0 to 6 of waypointRows in this order.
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
     * Rebuilt on each startTracking call with the same request code, the same target and
     * FLAG_UPDATE_CURRENT, so every call refers to one broadcast PendingIntent aimed at
     * BroadcastReceiver_Location rather than creating a new one.
     */
    PendingIntent pendingIntent;
    /**
     * Set to the service itself in onStartJob; updateStatus hands it to
     * ServerUtilities.processServerRequests, so updateStatus must not run on this instance before
     * onStartJob.
     */
    public Context context;
    public String bufferText = "";
    public String holdText = "";
    int zeroCount = 0;
    /**
     * Either help or nohelp, chosen by updateStatus from the same activity test the worker loop
     * and setupLocationRequest use; previousHelpState holds the value from the last call.
     */
    private String helpState = "help";
    private String previousHelpState = "help";
    private int flagValue = 1;

    /**
     * updateStatus replaces this with serviceDelayMs times two in the help state or times five
     * otherwise, then passes it to AppUtils.setAlarm; with the default delay of 30000 that gives
     * 60000 or 150000.
     */
    int defaultIntervalMs = 1000;
    /**
     * Refreshed from AppUtils.shouldForceRunService at the start of every worker pass. When true
     * it counts as an active state in all three activity tests, and updateStatus overwrites it
     * with its own argument.
     */
    private boolean forceRun = false;

    /**
     * Each array stays null until loadMaster first finds rows for its tag, and is then replaced by
     * an array sized to the cursor. When a later query returns no rows, only the matching count is
     * reset to 0 and the old array stays, so readers must stop at the count, not at the array
     * length.
     */
    public String[][] trackMeSummaryRows;
    public String[][] trackMeDetailRows;
    public String[][] currentLocationRows;
    public String[][] contactTrackingRows;
    public String[][] vehicleRows;
    public String[][] adminRouteRows;
    public String[][] adminVehicleRows;
    public String[][] adminDriverRows;
    public String[][] adminCapacityRows;
    public String[][] waypointRows;
    public String[][] broadcastRows;

    /**
     * Copied from the forceRun extra of the job parameters in onStartJob; the worker ORs it with
     * forceRun before calling AppUtils.checkLocationService.
     */
    private boolean forceRunFlag = false;
    /**
     * Mirrors the isJobServiceRunning preference, which is what actually controls the worker loop:
     * onStartJob and the idle branch write true, and the active branch and onStopJob write false.
     */
    private boolean jobRunning = false;

    Location lastLocation = null;
    /**
     * Host that updateStatus pings only when the app server did not answer, to decide whether the
     * device is online at all.
     */
    final String googleHost = "www.google.com";
    String notificationChannel = "CPNotify";
    /**
     * Created in onStartJob from the application context; startTracking calls
     * requestLocationUpdates on it, so onStartJob must set it before the worker can reach
     * updateStatus.
     */
    public FusedLocationProviderClient locationClient;
    /**
     * Built afresh by setupLocationRequest on every call, with active or inactive settings, and
     * read by startTracking right after.
     */
    private LocationRequest locationRequest;
    /**
     * Static and reassigned by each onStartJob to the RunTimeVariables file, so all instances and
     * every worker thread use the same preferences. The worker reads isJobServiceRunning from it
     * to decide whether to loop again.
     */
    static SharedPreferences prefs;
    /**
     * Editor for prefs, also created in onStartJob; every preference write in this class goes
     * through it with apply().
     */
    SharedPreferences.Editor editor;

    public int levelZero = 0;
    public int levelOne = 1;
    public int levelTwo = 2;
    public int levelThree = 3;
    public int levelFour = 4;
    public int stepZero = 0;
    public int stepOne = 1;
    public int stepTwo = 2;
    public int stepThree = 3;
    public int stepFour = 4;
    public int stepFive = 5;
    public int stepSix = 6;
    public int stepSeven = 7;

    ///////////////////////////  Local  Constants ///////////////////////////
    public final int maxItems = 100;

    //////////////////  Preferences  Constants  ////////////////////
    public final String helpRegistrationDataKey = "HelpRegistrationData";
    /**
     * Each key is a final String set from a literal, which makes it a compile-time constant. That
     * is what lets loadMaster use these fields as case labels: dropping final or computing the
     * value would stop the switches compiling. These keys name members of the JSON object stored
     * for the HelpRegistrationData tag.
     */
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
     * From here on, each field keeps its default until loadMaster finds its key; a key absent from
     * the stored JSON leaves the field untouched, on the first load and on every later one.
     */
    public String registrationId = "";
    public boolean prefAppRegistered = false;
    public String myDevice = "";
    public String myName = "";
    public String myPhone = "";
    public String myEmail = "";
    /**
     * Boolean fields filled from a record go through Boolean.parseBoolean, so only the text true,
     * in any letter case, sets them; any other text, such as yes or 1, sets them false. A default
     * of true, as here, lasts only while the key is absent.
     */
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
    /**
     * Used until the record supplies registerDate; it is kept as text and never parsed in this
     * class.
     */
    public String registerDate = "01/01/2000 12:00:00 AM";
    public String countryId = "";
    public String defEmerPolice = "";
    public String defEmerAmbulance = "";
    public String defEmerFire = "";

    /**
     * Name of the record holding help and tracking flags, which the worker reloads on each pass.
     * Its latitude and longitude keys share their text with the location record's keys; this works
     * because each record is matched in its own nested switch in loadMaster.
     */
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
     * Help request coordinates parsed with Double.parseDouble; the stored text must be a decimal
     * number such as 12.5, or the parse throws out of loadMaster.
     */
    public double helpLatitude=0;
    public double helpLongitude=0;
    public String helpDate = "";
    public String helpTime = "";
    public String helpRequestId = "";
    public String helpRequesterName = "";
    public String helpRequesterPhone = "";
    public boolean helpRequesterStatus = false;
    public boolean meAsHelperStatus = false;
    /**
     * myHelpStatus, meAsHelperStatus, trackMeActive, vehicleTrackerFlag, myLocationActive and
     * mapActive, together with a zero current latitude or longitude and forceRun, make up the
     * activity test. It is written out separately in the worker loop, updateStatus and
     * setupLocationRequest, so a change to it must be made in all three.
     */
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
    public String alertType = "";
    public boolean helpDataChanged = false;
    public boolean trackMeNew = false;
    /**
     * These three start as a single space rather than empty text and keep it until the record
     * supplies the key.
     */
    public String trackMeActiveName = " ";
    public String trackMeActiveDate= " ";
    public String trackMeActiveTime= " ";
    /**
     * Status text copied as stored; unlike trackMeActive it is not part of the activity test.
     */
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
    /**
     * Geofence settings: geoFence and geoFenceOption default to true and geoFenceNotify to All
     * until the help record overrides them.
     */
    public boolean geoFence = true;
    public String geoFenceNotify = "All";
    public boolean geoFenceOption = true;
    public boolean geoFenceActive = false;

    /**
     * Keys of the statistics record; their values are parsed with Integer.parseInt, so each must
     * be whole-number text such as 12.
     */
    public final String statisticsDataKey = "StatisticsData";
    public final String statHelpInitiatedKey = "StatHelpInitiated";
    public final String statHelpCancelledKey = "StatHelpCancelled";
    public final String statHelpRequestReceivedKey = "StatHelpRequestReceived";
    public final String statHelpRequestAcceptedKey = "StatHelpRequestAccepted";
    public final String statHelpRequestRejectedKey = "StatHelpRequestRejected";
    /**
     * Counters loaded from the statistics record; this class only reads them in.
     */
    public int statHelpInitiated = 0;
    public int statHelpCancelled = 0;
    public int statHelpRequestReceived = 0;
    public int statHelpRequestAccepted = 0;
    public int statHelpRequestRejected = 0;

    /**
     * Unlike the record keys, this tag selects a list query: loadMaster copies every helper_data
     * row rather than parsing JSON.
     */
    public final String helperDataKey = "HelperData";
    public String helperId = "";
    public String helperName = "";
    public String helperDevice = "";
    public String helperPhone = "";
    public String helperLatitude = "";
    public String helperLongitude = "";
    public String helperRejected = "";
    public String helperIsFriend = "";
    public String helperStatus = "";
    public String helperSharePhone = "";
    /**
     * Starts as a 12 by 10 array and is replaced by one with exactly one row per helper whenever
     * the helper query returns rows. helperRowCount, not the array length, tells how many rows are
     * current.
     */
    public String[][] helperRows = new String[12][10];
    public int helperRowCount = 0;


    public String locationTitle = "";
    public String locationDetail = "";
    public String locationAddress = "";
    public String locationCity = "";
    public String locationState = "";
    public String locationCountry = "";
    public String locationZip = "";
    public String locationNote = "";
    public String locationExtra = "";

    public String defaultEmergencyType = "Police";
    public String alertTitle = "";
    public String alertMessage = "";
    public String alertTarget = "";
    public int alertCount = 0;
    public boolean alertShown = false;

    public final String alert1Name = "alert1";
    public final String alert2Name = "alert2";
    public final String alert3Name = "alert3";
    public final String alert4Name = "alert4";
    public final String alert5Name = "alert5";
    public final String alert6Name = "alert6";
    public final String alert7Name = "alert7";
    public final String alert8Name = "alert8";
    public final String alert9Name = "alert9";
    public final String alert10Name = "alert10";
    public final String alert11Name = "alert11";

    /**
     * broadcastKey and broadcastTypeKey hold the same text; loadMaster matches on broadcastKey.
     */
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
    public final String broadcastSentCountKey = "broadcastSCount";
    public final String broadcastReceivedCountKey = "broadcastRCount";
    public final String broadcastRStatusKey = "broadcastRStatus";
    public final String broadcastDStatusKey = "broadcastDStatus";
    public final String broadcastHelpIdKey = "broadcastHelpID";

    /**
     * Filter handed to getGroupBroadcastByMessageType when the broadcast list loads, so it must be
     * set before loadMaster(broadcastKey). Loading a selected broadcast overwrites it with that
     * row's messageType, which then filters the next load.
     */
    public String broadcastMessageType = "";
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
    /**
     * Selects one broadcast by id. Above 0, loadMaster copies the matching row into the single
     * broadcast fields instead of filling broadcastRows; the default -1 and 0 both load the full
     * list.
     */
    public int broadcastSelectedId = -1;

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
    /**
     * Set to the cursor's row count after a load, or to 0 when the query returns nothing.
     */
    public int trackMeSummaryCount = 0;
    public String trackMeSummaryName = "";
    public String trackMeSummaryDate = "";
    public Boolean trackMeSummaryFlag = false;
    public String trackMeSummaryTime = "";
    public String trackMeSummaryType = " ";
    public String trackMeSummaryOrg = "";
    public String trackMeSummaryRoute = "";
    public String trackMeSummaryHelpRequestId = "";
    public String trackMeSummaryDetail = "";

    /**
     * List tag for trackme_detail; which rows load depends on trackMeDetailKeyValue.
     */
    public final String trackMeDetailTableKey = "TrackMeDetail";
    public final String trackMeDetailCountKey = "TrackMeDetailCount";
    public final String trackMeDetailDateKey = "TrackMeDetailDate";
    public final String trackMeDetailTimeKey = "TrackMeDetailTime";
    public final String trackMeDetailLatitudeKey = "TrackMeDetailLatitude";
    public final String trackMeDetailLongitudeKey = "TrackMeDetailLongitude";
    public final String trackMeDetailAltitudeKey = "TrackMeDetailAltitude";
    public final String trackMeDetailSpeedKey = "TrackMeDetailSpeed";
    public final String trackMeDetailAccuracyKey = "TrackMeDetailAccuracy";
    public final String trackMeDetailNameKey = "TrackMeDetailName";
    public final String trackMeDetailKeyName = "TrackMeDetailKey";
    public int trackMeDetailCount = 0;
    public String trackMeDetailName = "";
    public String trackMeDetailDate = "";
    public String trackMeDetailTime = "";
    public String trackMeDetailLatitude = "";
    public String trackMeDetailLongitude = "";
    public String trackMeDetailAltitude = "";
    public String trackMeDetailSpeed = "";
    public String trackMeDetailAccuracy = " ";
    /**
     * Key passed to getTrackmeDetailByKey; set it before loadMaster(trackMeDetailTableKey), since
     * loadMaster only reads it.
     */
    public String trackMeDetailKeyValue = "";

    /**
     * Name of the record holding the last stored position. The worker reloads it on each pass, and
     * a zero latitude or longitude from it counts as an active state.
     */
    public final String locationKey = "location";
    public final String locationLatitudeKey = "latitude";
    public final String locationLongitudeKey = "longitude";
    public final String locationAltitudeKey = "altitude";
    public final String locationSpeedKey = "speed";
    public final String locationAccuracyKey = "accuracy";
    public final String locationDateKey = "date";

    /**
     * These start at 0, so until a location record supplies non-zero coordinates every activity
     * test treats the service as active, and setupLocationRequest uses the active settings.
     */
    public double currentLatitude = 0;
    public double currentLongitude = 0;
    public double currentAltitude = 0;
    public double currentSpeed = 0;
    public double currentAccuracy = 0;
    /**
     * Kept as the stored text; the default has the same dd-MMM-yy HH:mm:ss shape that onStartJob
     * uses for sysDate.
     */
    public String locationDate = "01-Jan-00 12:00:00";

    /**
     * Keys of the subscription record; subsAmountPaid is the only value parsed as a number.
     */
    public final String subscriptionKey = "subscription";
    public final String subsTypeKey = "subs_type";
    public final String subsStatusKey = "subs_status";
    public final String subsEmailKey = "subs_email";
    public final String subsOrgNameKey = "subs_Org_Name";
    public final String subsOrgCodeKey = "subs_Org_Code";
    public final String subsGroupIdKey = "subs_grp_id";
    public final String subsAmountPaidKey = "subs_amount_paid";
    public final String subsPaidDateKey = "subs_paid_date";
    public final String subsFreqKey = "subs_freq";
    public final String startDateKey = "start_date";
    public final String endDateKey = "end_date";
    public final String messageKey = "message";
    public final String serverKey = "server";

    public String subsType = "Corporate";
    public String subsStatus = "Inactive";
    public String subsEmail = "";
    public String subsOrgName = "";
    public String subsOrgCode = "";
    public String subsGroupId = "";
    public double subsAmountPaid = 0;
    public String subsPaidDate = "";
    public String subsFreq = "";
    public String startDate = "";
    public String endDate = "";
    public String message = "";
    public String server = "";

    /**
     * List tag that loads location_list into currentLocationRows and currentLocationCount.
     */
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

    /**
     * Row count from the last location_list load, or 0 when none came back.
     */
    public int currentLocationCount = 0;
    public String currentLocationTime = "";
    public String currentLocationBlank = "";
    public double currentLocationLat = 0;
    public double currentLocationLong = 0;
    public String currentLocationGeofence = "false";
    public int currentLocationGeoRadius = 100;
    public double currentLocationAltitude = 0;
    public String currentLocationPlace = "Home";

    /**
     * List tag for contact_tracking rows.
     */
    public final String contactTrackingKey = "ContactTracking";
    public final String contactTrackingSprpKey = "ContactTrackingKey";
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

    /**
     * Row count from the last contact_tracking load.
     */
    public int contactTrackingCount = 0;
    public String contactTrackingKeyValue = "";
    public String contactTrackingTypeValue = "";
    public String contactTrackingNameValue = "";
    public String contactTrackingPhoneValue = "";
    public String contactTrackingDateValue = "";
    public String contactTrackingTimeValue = "";
    public double contactTrackingLatValue = 0;
    public double contactTrackingLongValue = 0;
    public double contactTrackingAltValue = 0;
    public String contactTrackingStatusValue = "Active";
    public int contactTrackingDurationValue = 1;
    public String contactTrackingUnitValue = "Day";
    public String contactTrackingRequestDtm = "";
    public String contactTrackingValidityDtm = "";

    /**
     * List tag for vehicle_tracking rows, filtered by vehicleUserType.
     */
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

    public String vehicleOrgCodeValue = "";
    public String vehicleOrgNameValue = "";
    public String vehicleAddressValue = "";
    public String vehicleCodeValue = "";
    public String vehicleRouteValue = "";
    public String vehicleTypeValue = "";
    /**
     * Filter for getVehicleTrackingByUserType; set it before loadMaster(vehicleDataKey) to load
     * another user type.
     */
    public String vehicleUserType = "User";
    public String vehicleUserIdLabel = "Userid";
    public String vehicleActiveText = "False";
    public int vehicleRowCount = 0;

    /**
     * Record of driver details. An empty or missing record resets the four driver fields to empty
     * text instead of keeping earlier values.
     */
    public final String driverDataKey = "driver_Data";
    public final String vehicleDriverOrgKey = "VehicleDriverOrg";
    public final String vehicleDriverCodeKey = "VehicleDriverCode";
    public final String vehicleDriverLicenseKey = "VehicleDriverLicense";
    public final String vehicleDriverValidityKey = "VehicleDriverValidity";

    public String vehicleDriverOrg = "";
    public String vehicleDriverCode = "";
    public String vehicleDriverLicense = "";
    public String vehicleDriverValidity = "";

    /**
     * Record of admin details. An empty or missing record resets the org, org name, code and
     * active fields to empty text.
     */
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

    /**
     * List tag for admin_route rows.
     */
    public final String adminRouteDataKey = "admin_Route_Data";
    public final String adminRouteCodeKey = "adminRouteCode";
    public final String adminRouteDescKey = "adminRouteDesc";
    public final String adminRouteActiveKey = "adminRouteActive";

    public String adminRouteCode = "";
    public String adminRouteDesc = "";
    public String adminRouteActive = "False";
    public int adminRouteCount = 0;

    /**
     * List tag for admin_vehicle rows.
     */
    public final String adminVehicleDataKey = "admin_Vehicle_Data";
    public final String adminVehicleCodeKey = "adminVehicleCode";
    public final String adminVehicleTypeKey = "adminVehicleType";
    public final String adminVehicleCapMaxKey = "adminVehicleCapMax";
    public final String adminVehicleCapUtilKey = "adminVehicleCapUtil";
    public final String adminVehicleLatKey = "adminVehicleLocLat";
    public final String adminVehicleLongKey = "adminVehicleLocLong";
    public final String adminVehicleAltKey = "adminVehicleLocAlt";
    public final String adminVehicleActiveRouteKey = "adminVehicleActiveRoute";
    public final String adminVehicleActiveDNameKey = "adminVehicleActiveDName";
    public final String adminVehicleActiveDPhoneKey = "adminVehicleActiveDPhone";
    public final String adminVehicleActiveDEmailKey = "adminVehicleActiveDEmail";

    public String adminVehicleCodeValue = "";
    public String adminVehicleTypeValue = "";
    public int adminVehicleCapMax = 0;
    public int adminVehicleCapUtil = 0;
    public float adminVehicleLat = 0;
    public float adminVehicleLong = 0;
    public float adminVehicleAlt = 0;
    public String adminVehicleActiveRoute = "";
    public String adminVehicleActiveDName = "";
    public String adminVehicleActiveDPhone = "";
    public String adminVehicleActiveDEmail = "";
    public int adminVehicleRowCount = 0;

    /**
     * List tag for admin_capacity rows.
     */
    public final String adminCapacityDataKey = "admin_Capacity_Data";
    public final String adminCapVehicleCodeKey = "adminCapVehicleCode";
    public final String adminCapRouteKey = "adminCapRoute";
    public final String adminCapVehicleTypeKey = "adminCapVehicleType";
    public final String adminCapMaxKey = "adminCapMax";
    public final String adminCapUtilKey = "adminCapUtil";
    public final String adminCapActiveKey = "adminCapActive";

    public String adminCapVehicleCode = "";
    public String adminCapRoute = "";
    public String adminCapVehicleType = "";
    public int  adminCapMaxValue = 0;
    public int  adminCapUtilValue = 0;
    public String adminCapActive = "";
    public int adminCapacityCount = 0;

    /**
     * List tag for admin_driver rows.
     */
    public final String adminDriverDataKey = "admin_Driver_Data";
    public final String adminDriverCodeKey = "adminDriverCode";
    public final String adminDriverNameKey = "adminDriverName";
    public final String adminDriverPhoneKey = "adminDriverPhone";
    public final String adminDriverEmailKey = "adminDriverEmail";
    public final String adminDriverLicenseKey = "adminDriverLicense";
    public final String adminDriverValidityKey = "adminDriverValidity";
    public final String adminDriverActiveVehicleKey = "adminDriverActiveVehicle";
    public final String adminDriverActiveRouteKey = "adminDriverActiveRoute";

    public String adminDriverCode = "";
    public String adminDriverName = "";
    public String adminDriverPhone = "";
    public String adminDriverEmail = "";
    public String adminDriverLicense = "";
    public String adminDriverValidity = "";
    public String adminDriverActiveVehicle = "";
    public String adminDriverActiveRoute = "";
    public int adminDriverCount = 0;

    /**
     * List tag for waypoints rows; it has the same text as waypointsTable.
     */
    public final String waypointsKey = "waypoints";
    public final String waypointOrgKey = "org";
    public final String waypointRouteKey = "route";
    public final String waypointCounterKey = "counter";
    public final String waypointNameKey = "name";
    public final String waypointLatitudeKey = "latitude";
    public final String waypointLongitudeKey = "longitude";

    public String waypointOrg = "";
    public String waypointRoute = "";
    public String waypointCounter = "";
    public String waypointName = "";
    public String waypointLatitude = "";
    public String waypointLongitude = "";
    public int waypointCount = 0;
    
    public String statusText = "";
    public boolean spareFlag = false;
    public boolean auxFlag = false;
    String tempText = "";
    String extraText = "";
    String spareText = "";

    /**
     * Record of tuning values, loaded in onStartJob. Its parsed numbers set the location request
     * settings, the worker's delay and the server addresses.
     */
    public final String defaultsKey = "defaults";
    public final String activeIntervalKey = "activeInt";
    public final String activeFastIntervalKey = "activeFastInt";
    public final String activePriorityKey = "activePriority";
    public final String activeMaxWaitKey = "activeMaxWaitTime";
    public final String activeDeltaLocKey = "activeDeltaLoc";
    public final String activeAccuracyKey = "activeAccuracy";
    public final String inactiveIntervalKey = "inactiveInt";
    public final String inactiveFastIntervalKey = "inactiveFastInt";
    public final String inactivePriorityKey = "inactivePriority";
    public final String inactiveMaxWaitKey = "inactiveMaxWaitTime";
    public final String inactiveDeltaLocKey = "inactiveDeltaLoc";
    public final String inactiveAccuracyKey = "inactiveAccuracy";
    public final String serviceDelayKey = "serviceDelayInt";
    public final String geoRadiusPersonalKey = "geoRadiusPersonal";
    public final String geoRadiusVehicleKey = "geoRadiusVehicle";
    public final String geoLoiterPersonalKey = "geoLoiterPersonal";
    public final String geoLoiterVehicleKey = "geoLoiterVehicle";
    public final String newVersionKey = "newVersion";
    public final String newVersionMsgKey = "newVersionMsg";
    /**
     * Same text as serverKey in the subscription record; they feed different fields, serverUrl
     * here and server there, because each record is matched in its own switch.
     */
    public final String defaultServerKey = "server";
    public final String prodServerKey = "prodServer";
    public final String devServerKey = "devServer";
    public final String trackmeServerKey = "trackmeServer";

    /**
     * Active settings passed to LocationRequest.Builder: activePriority and activeIntervalMs as
     * the constructor arguments, then the minimum update interval, the maximum update delay and
     * the minimum distance in metres. The inactive values below play the same roles.
     */
    public int activeIntervalMs = 5000;
    public int activeFastIntervalMs = 1000;
    public int activePriority = 100;
    public int activeMaxWaitMs = 15000;
    public int activeDeltaLoc = 0;
    public double activeAccuracy = 35;
    public int inactiveIntervalMs = 15000;
    public int inactiveFastIntervalMs = 5000;
    public int inactivePriority = 102;
    public int inactiveMaxWaitMs = 60000;
    public int inactiveDeltaLoc = 0;
    public double inactiveAccuracy = 100;
    /**
     * Base delay for the worker and the alarms. With 30000 the worker sleeps 150000 ms per pass;
     * updateStatus sets alarms of 60000 then 30000 in the help state, and 150000 then 60000
     * otherwise.
     */
    public int serviceDelayMs = 30000;
    public int geoRadiusPersonal = 150;
    public int geoRadiusVehicle = 100;
    public int geoLoiterPersonal = 60000;
    public int geoLoiterVehicle = 5000;
    /**
     * updateStatus pings this URL's host, so the value must be an absolute URL; without a scheme,
     * Uri.getHost() returns null.
     */
    public String serverUrl = "https://www.patrolserver.example/CitizensPatrol/prod/src/";
    /**
     * onStartJob appends db_Backup.php to this for the backup upload, so the value must end with a
     * slash.
     */
    public String prodServerUrl = "https://www.patrolserver.example/CitizensPatrol/prod/src/";
    public String devServerUrl = "https://www.patrolserver.example/CitizensPatrol/dev/src/";
    public String trackmeServerUrl  = "https://www.patrolserver.example/CP/";

    /**
     * Created on the thread that constructs the service, so its messages run on that thread's
     * looper. onStartJob posts a message carrying the JobParameters, and this callback finishes
     * the job with that object as soon as the looper reaches it.
     */
    private Handler jobHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
        // false tells the scheduler not to reschedule this job.
        jobFinished( (JobParameters)message.obj , false);
        return true;
    }
    });

    /**
     * Registers for location updates with the current locationRequest, delivered as broadcasts to
     * BroadcastReceiver_Location. It needs locationClient and locationRequest set first, which
     * onStartJob and setupLocationRequest do. It does nothing when Play services are missing or
     * when neither location permission is granted.
     */
    private void startTracking() {
        AppUtils.addCrashKey(logTag + "_startTracking", "startTracking", "string");
        // checkPlayServices also returns true if its own check throws, so this branch is skipped
        // only on a definite non-success result.
        boolean connected = checkPlayServices();
        if (connected) {
            try {
                // Returns only when both permissions are missing; holding either fine or coarse
                // location is enough to go on.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Both the Intent and the PendingIntent below are built with the application
                // context, not with this job service.
                Intent intent = new Intent(AppUtils.getAppContext(), BroadcastReceiver_Location.class);
                // From Build.VERSION_CODES.S on, a PendingIntent must state whether it is mutable.
                // It is marked mutable so the location service can add its results to the
                // broadcast intent; older versions get only FLAG_UPDATE_CURRENT.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getBroadcast(AppUtils.getAppContext(), 54321, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                }
                else {
                    pendingIntent = PendingIntent.getBroadcast(AppUtils.getAppContext(), 54321, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                // Registering again with the same PendingIntent replaces the earlier request on
                // it, so each call updates the settings rather than adding a second stream of
                // updates.
                locationClient.requestLocationUpdates(locationRequest, pendingIntent);
            }catch (Exception e){AppUtils.recordException(e);}
        } else {
          // Only logged on this path; no exception is recorded, unlike the catch above.
          Log.e(locationServiceTag, "unable to connect to google play services.");
        }
    }

    /**
     * Runs the status loop on a plain thread rather than the job's own lifetime, because
     * jobHandler finishes the job almost at once. Each call starts a new thread, and any earlier
     * thread leaves its loop once its current pass ends. Every such thread reads and writes the
     * same fields and the same isJobServiceRunning preference.
     */
    private static volatile Thread workThread;

    /**
     * Each pass reloads the help and location records, writes whether the service counts as
     * running into isJobServiceRunning, and sleeps serviceDelayMs times five. The loop ends after
     * a pass that found an active state, after onStopJob has written false, or once a newer thread
     * has taken workThread.
     */
    private void startWorkOnNewThread() {
        workThread = new Thread( new Runnable() {
            @Override
            public void run() {
                AppUtils.addCrashKey(logTag + "_startWorkOnNewThread", "startWorkOnNewThread", "string");
                Log.v("LocationService", "JobService Initiated.");
                // The exit test runs only after the sleep, so a stop takes effect at the end of
                // the current pass, up to serviceDelayMs times five later (150000 ms with the
                // default).
                do {
                    try {
                        // The help flags and the stored position tested below come from these
                        // records, reloaded on each pass as the foreground service does.
                        loadMaster(helpRequestDataKey);
                        loadMaster(locationKey);
                        // Read before the activity test, so a forced run counts as active in this
                        // same pass.
                        forceRun = AppUtils.shouldForceRunService();
                        // In an active state the loop skips updateStatus and writes itself as not
                        // running, so it ends after this pass; only the idle state keeps it
                        // looping.
                        if ( myHelpStatus || meAsHelperStatus || trackMeActive || vehicleTrackerFlag || myLocationActive || mapActive || currentLatitude == 0 || currentLongitude == 0 || forceRun) {
                            jobRunning = false;
                        }
                        else {
                            // Idle: no help or tracking flag set, no forced run, and a non-zero
                            // position stored.
                            jobRunning = true;
                            // forceRun is false on this branch, since a true value takes the
                            // branch above.
                            updateStatus(forceRun);
                        }
                        // Either the job's own forceRun extra or the current forced state is
                        // enough to set the flag.
                        boolean setFlag = forceRun || forceRunFlag;
                        AppUtils.checkLocationService(setFlag);
                        // Written on every pass; the while test reads this same key, so a false
                        // written here ends the loop once the sleep is over.
                        editor.putBoolean("isJobServiceRunning", jobRunning).apply();
                        // Example: a serviceDelayMs of 30000 gives 150000 ms between passes. The
                        // worker does not reload the defaults record, so a changed delay applies
                        // from the next job start.
                        Thread.sleep(serviceDelayMs * 5);
                    } catch (InterruptedException e) {
                        // An interrupted sleep is recorded and the loop goes on to its exit test.
                        // Only InterruptedException is caught here, so any other exception raised
                        // during a pass ends run().
                        AppUtils.recordException(e);
                    }
                } while (prefs.getBoolean("isJobServiceRunning", false) && workThread == Thread.currentThread());
            }
        });
        // workThread is assigned before start(), so the new thread's first exit test already sees
        // itself as the current worker.
        workThread.start();
    }

    /**
     * Returns true when Google Play services report SUCCESS and false for any other result code.
     * The flag starts as true, so an exception during the check is recorded and still yields true.
     */
    public boolean checkPlayServices() {
        AppUtils.addCrashKey(logTag + "_checkPlayServices", "checkPlayServices", "string");
        boolean connected = true;
        try {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                connected = false;
            } else {
                connected = true;
            }
        } catch (Exception e) {
            AppUtils.recordException(e);
        }
        return connected;
    }

    /**
     * Stores whether the GPS and network providers are enabled in AppUtils.gpsProviderEnabled and
     * AppUtils.networkProviderEnabled. Each check has its own try, so a failure in one still lets
     * the other run, and a failed check leaves its field as it was.
     */
    public void checkLocationSettings() {
        AppUtils.addCrashKey(logTag + "_check_location_settings", "check_location_settings", "string");
        LocationManager lm = (LocationManager) AppUtils.getAppContext().getSystemService(LOCATION_SERVICE);
        try {
            AppUtils.gpsProviderEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch (Exception e) { AppUtils.recordException(e);}
        try {
            AppUtils.networkProviderEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch (Exception e) { AppUtils.recordException(e);}
    }

    /**
     * Loads the data for one tag into fields of this object. Master tags read a single row whose
     * param column holds a JSON object of string values. List tags copy every cursor row into a
     * String[][] and set a matching count field. An unknown tag changes nothing. Only the cursor
     * held in cursor is closed, at the end.
     */
    public void loadMaster(String tag) {
        AppUtils.addCrashKey(logTag + "_getMaster", tag, "string");
        // Both start empty, so a missing row or unparsable JSON leaves names empty or null, the
        // key loop runs zero times and every field keeps its value.
        JSONObject jo = new JSONObject();
        JSONArray names = new JSONArray();
        String name = "";
        Cursor cursor = null;
        // Record tags read one row whose param holds JSON, while list tags copy a whole query
        // result. Each case label is one of the constant key fields.
        switch (tag) {
            case helpRegistrationDataKey:
                cursor = databaseHelper.getCpParamByTag(helpRegistrationDataKey);
                // Only the first row is read, and getCount guards against a missing record. Like
                // the list cases, it reads from the cursor's current position without moving it,
                // so the helper must return the cursor on its first row.
                if(cursor != null && cursor.getCount()>0) {
                    String param = cursor.getString(cursor.getColumnIndexOrThrow("param"));
                    try {
                        jo = new JSONObject(param);
                        names = jo.names();
                    }catch (JSONException e){ AppUtils.recordException(e);}
                }
                // len stays 0 when the JSON has no keys, since JSONObject.names() returns null for
                // an empty object.
                int len = 0;
                if (names != null && names.length()>0) {
                    len = names.length();
                }
                for (int i=0; i<len; i++) {
                    try {
                        name = names.getString(i);
                    }catch (JSONException e){ AppUtils.recordException(e);}
                    // opt returns null for a name the object lacks. Values are cast to String, so
                    // each stored value must be JSON text, not a bare number or boolean.
                    if (jo.opt(name) != null) {
                        switch (name) {
                            // Example: a param of {"registrationID":"r1","isPremium":"false"} sets
                            // registrationId to r1 and isPremium to false, and leaves every other
                            // field unchanged.
                            case registrationIdKey:
                                registrationId = (String) jo.opt(name);
                                break;
                            case prefAppRegisteredKey:
                                // prefAppRegistered gates both the location job and the backup in
                                // onStartJob.
                                boolean temp1 =  Boolean.parseBoolean((String) jo.opt(name));
                                prefAppRegistered = temp1;
                                break;
                            case prefMyDeviceKey:
                                myDevice = (String) jo.opt(name);
                                break;
                            case prefMyNameKey:
                                myName = (String) jo.opt(name);
                                break;
                            case prefMyPhoneKey:
                                myPhone = (String) jo.opt(name);
                                break;
                            case prefMyEmailKey:
                                myEmail = (String) jo.opt(name);
                                break;
                            case sharePhoneKey:
                                boolean temp2 =  Boolean.parseBoolean((String) jo.opt(name));
                                sharePhone = temp2;
                                break;
                            case myAddressKey:
                                myAddress = (String) jo.opt(name);
                                break;
                            case myCityKey:
                                myCity = (String) jo.opt(name);
                                break;
                            case myStateKey:
                                myState = (String) jo.opt(name);
                                break;
                            case myCountryKey:
                                myCountry = (String) jo.opt(name);
                                break;
                            case prefMyF1NameKey:
                                myF1Name = (String) jo.opt(name);
                                break;
                            case prefMyF1PhoneKey:
                                myF1Phone = (String) jo.opt(name);
                                break;
                            case prefMyF1EmailKey:
                                myF1Email = (String) jo.opt(name);
                                break;
                            case prefMyF2NameKey:
                                myF2Name = (String) jo.opt(name);
                                break;
                            case prefMyF2PhoneKey:
                                myF2Phone = (String) jo.opt(name);
                                break;
                            case prefMyF2EmailKey:
                                myF2Email = (String) jo.opt(name);
                                break;
                            case bGroup1Key:
                                bGroup1 = (String) jo.opt(name);
                                break;
                            case bGroup2Key:
                                bGroup2 = (String) jo.opt(name);
                                break;
                            case bGroup3Key:
                                bGroup3 = (String) jo.opt(name);
                                break;
                            case distanceUnitKey:
                                distanceUnit = (String) jo.opt(name);
                                break;
                            case versionNameKey:
                                versionName = (String) jo.opt(name);
                                break;
                            case isPremiumKey:
                                boolean temp =  Boolean.parseBoolean((String) jo.opt(name));
                                isPremium = temp;
                                break;
                            case installDateKey:
                                installDate = (String) jo.opt(name);
                                break;
                            case registerDateKey:
                                registerDate = (String) jo.opt(name);
                                break;
                            case countryIdKey:
                                countryId = (String) jo.opt(name);
                                break;
                            case defEmerPoliceKey:
                                defEmerPolice = (String) jo.opt(name);
                                break;
                            case defEmerAmbulanceKey:
                                defEmerAmbulance = (String) jo.opt(name);
                                break;
                            case defEmerFireKey:
                                defEmerFire = (String) jo.opt(name);
                                break;
                        }
                    }
                }
                break;
            // Unlike the registration record, an empty result here clears the driver fields, so
            // values from an earlier load do not remain.
            case driverDataKey:
                cursor = databaseHelper.getCpParamByTag(driverDataKey);
                if(cursor != null && cursor.getCount()>0) {
                    String param = cursor.getString(cursor.getColumnIndexOrThrow("param"));
                    try {
                        jo = new JSONObject(param);
                        names = jo.names();
                    }catch (JSONException e){ AppUtils.recordException(e);}
                }
                int len1 = 0;
                if (names != null && names.length()>0) {
                    len1 = names.length();
                }
                if (len1 > 0) {
                    for (int i = 0; i < len1; i++) {
                        try {
                            name = names.getString(i);
                        } catch (JSONException e) {
                            AppUtils.recordException(e);
                        }
                        if (jo.opt(name) != null) {
                            switch (name) {
                                case vehicleDriverOrgKey:
                                    vehicleDriverOrg = (String) jo.opt(name);
                                    break;
                                case vehicleDriverCodeKey:
                                    vehicleDriverCode = (String) jo.opt(name);
                                    break;
                                case vehicleDriverLicenseKey:
                                    vehicleDriverLicense = (String) jo.opt(name);
                                    break;
                                case vehicleDriverValidityKey:
                                    vehicleDriverValidity = (String) jo.opt(name);
                                    break;
                            }
                        }
                    }
                }
                else {
                    // Reached when the record is missing, when its JSON fails to parse or when it
                    // has no keys.
                    vehicleDriverOrg = "";
                    vehicleDriverCode = "";
                    vehicleDriverLicense = "";
                    vehicleDriverValidity = "";
                }
                break;
            // Same pattern as the driver record, applied to the admin fields.
            case adminDataKey:
                cursor = databaseHelper.getCpParamByTag(adminDataKey);
                if(cursor != null && cursor.getCount()>0) {
                    String param = cursor.getString(cursor.getColumnIndexOrThrow("param"));
                    try {
                        jo = new JSONObject(param);
                        names = jo.names();
                    }catch (JSONException e){ AppUtils.recordException(e);}
                }
                int len2 = 0;
                if (names != null && names.length()>0) {
                    len2 = names.length();
                }
                if (len2 > 0) {
                    for (int i = 0; i < len2; i++) {
                        try {
                            name = names.getString(i);
                        } catch (JSONException e) {
                            AppUtils.recordException(e);
                        }
                        if (jo.opt(name) != null) {
                            switch (name) {
                                case adminOrgKey:
                                    adminOrg = (String) jo.opt(name);
                                    break;
                                case adminOrgNameKey:
                                    adminOrgName = (String) jo.opt(name);
                                    break;
                                case adminUserIdKey:
                                    adminUserId = (String) jo.opt(name);
                                    break;
                                case adminCodeKey:
                                    adminCode = (String) jo.opt(name);
                                    break;
                                case adminActiveKey:
                                    adminActive = (String) jo.opt(name);
                                    break;
                            }
                        }
                    }
                }
                else {
                    // adminUserId is not among the fields reset here and keeps its last value.
                    adminOrg = "";
                    adminOrgName = "";
                    adminCode = "";
                    adminActive = "";
                }
                break;
            // Copies every helper_data row; with three rows, helperRows becomes a 3 by 10 array
            // and helperRowCount becomes 3.
            case helperDataKey:
                cursor = databaseHelper.getHelperDataList();
                // Reset first, so a null or empty result reports no helpers while helperRows keeps
                // its old contents.
                helperRowCount = 0;
                if (cursor != null && cursor.getCount() >0) {
                    helperRows = new String[cursor.getCount()][10];
                    int i = 0;
                    // Walks from the current row to the end, with i indexing the array in step
                    // with the cursor.
                    while (!cursor.isAfterLast()) {
                        helperRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                        helperRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        helperRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow("device"));
                        helperRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow("phone"));
                        helperRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow("latitude"));
                        helperRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow("longitude"));
                        helperRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow("rejected"));
                        helperRows[i][7] = cursor.getString(cursor.getColumnIndexOrThrow("is_friend"));
                        helperRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow("status"));
                        helperRows[i][9] = cursor.getString(cursor.getColumnIndexOrThrow("share_phone"));
                        i++;
                        cursor.moveToNext();
                    }
                    helperRowCount = cursor.getCount();
                }
                break;
            // Loads group broadcasts of the current broadcastMessageType. Example: with rows of id
            // 3, 7 and 9 and broadcastSelectedId 7, only row 7 is copied into the single fields,
            // broadcastRows is allocated with three unfilled entries, and broadcastRowCount
            // becomes 3.
            case broadcastKey:
                cursor = databaseHelper.getGroupBroadcastByMessageType(broadcastMessageType);
                broadcastRowCount = 0;
                if (cursor != null && cursor.getCount() >0) {
                    broadcastRows = new String[cursor.getCount()][14];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        // The id column is parsed with Integer.parseInt here, so it must hold
                        // whole-number text.
                        if (broadcastSelectedId > 0) {
                            if (broadcastSelectedId == Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("id")))) {
                                // Overwrites the filter field itself with the chosen row's type.
                                broadcastMessageType = cursor.getString(cursor.getColumnIndexOrThrow("messageType"));
                                broadcastMessage = cursor.getString(cursor.getColumnIndexOrThrow("broadcastMessage"));
                                broadcastFrom = cursor.getString(cursor.getColumnIndexOrThrow("broadcastFrom"));
                                broadcastGroup = cursor.getString(cursor.getColumnIndexOrThrow("broadcastGroup"));
                                broadcastDate = cursor.getString(cursor.getColumnIndexOrThrow("broadcastDate"));
                                broadcastTime = cursor.getString(cursor.getColumnIndexOrThrow("broadcastTime"));
                                broadcastPhone = cursor.getString(cursor.getColumnIndexOrThrow("broadcastPhone"));
                                broadcastLat = cursor.getString(cursor.getColumnIndexOrThrow("broadcastLat"));
                                broadcastLong = cursor.getString(cursor.getColumnIndexOrThrow("broadcastLong"));
                                broadcastCount = cursor.getString(cursor.getColumnIndexOrThrow("broadcastCount"));
                                broadcastRStatus = cursor.getString(cursor.getColumnIndexOrThrow("broadcastRStatus"));
                                broadcastDStatus = cursor.getString(cursor.getColumnIndexOrThrow("broadcastDStatus"));
                                broadcastHelpId = cursor.getString(cursor.getColumnIndexOrThrow("broadcastHelpID"));
                            }
                        }
                        else {
                            // List mode: the column values go to indexes 0 to 13 in the table's
                            // declared order.
                            broadcastRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                            broadcastRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow("messageType"));
                            broadcastRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow("broadcastMessage"));
                            broadcastRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow("broadcastFrom"));
                            broadcastRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow("broadcastGroup"));
                            broadcastRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow("broadcastDate"));
                            broadcastRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow("broadcastTime"));
                            broadcastRows[i][7] = cursor.getString(cursor.getColumnIndexOrThrow("broadcastPhone"));
                            broadcastRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow("broadcastLat"));
                            broadcastRows[i][9] = cursor.getString(cursor.getColumnIndexOrThrow("broadcastLong"));
                            broadcastRows[i][10] = cursor.getString(cursor.getColumnIndexOrThrow("broadcastCount"));
                            broadcastRows[i][11] = cursor.getString(cursor.getColumnIndexOrThrow("broadcastRStatus"));
                            broadcastRows[i][12] = cursor.getString(cursor.getColumnIndexOrThrow("broadcastDStatus"));
                            broadcastRows[i][13] = cursor.getString(cursor.getColumnIndexOrThrow("broadcastHelpID"));
                            i++;
                        }
                        cursor.moveToNext();
                    }
                    broadcastRowCount = cursor.getCount();
                }
                break;
            case statisticsDataKey:
                cursor = databaseHelper.getCpParamByTag(statisticsDataKey);
                if(cursor != null && cursor.getCount()>0) {
                    String param = cursor.getString(cursor.getColumnIndexOrThrow("param"));
                    try {
                        jo = new JSONObject(param);
                        names = jo.names();
                    }catch (JSONException e){ AppUtils.recordException(e);}
                }
                int len3 = 0;
                if (names != null && names.length()>0) {
                    len3 = names.length();
                }
                for (int i=0; i<len3; i++) {
                    try {
                        name = names.getString(i);
                    }catch (JSONException e){ AppUtils.recordException(e);}
                    if (jo.opt(name) != null) {
                        switch (name) {
                            case statHelpInitiatedKey:
                                // requireNonNull cannot fire after the opt check above, and text
                                // such as 1.5 makes parseInt throw a NumberFormatException that
                                // leaves loadMaster.
                                statHelpInitiated =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case statHelpCancelledKey:
                                statHelpCancelled =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case statHelpRequestReceivedKey:
                                statHelpRequestReceived =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case statHelpRequestAcceptedKey:
                                statHelpRequestAccepted =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case statHelpRequestRejectedKey:
                                statHelpRequestRejected =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                        }
                    }
                }
                break;
            // Copies trackme_summary rows. Index 4 is seeded with the text false for every row,
            // and the columns after it sit one place later than in the table order.
            case trackMeSummaryKey:
                cursor = databaseHelper.getTrackmeSummaryList();
                trackMeSummaryCount = 0;
                if (cursor != null && cursor.getCount() >0) {
                    trackMeSummaryRows = new String[cursor.getCount()][9];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        trackMeSummaryRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                        trackMeSummaryRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        trackMeSummaryRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                        trackMeSummaryRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow("time"));
                        // Not a table column: every row gets false at this index.
                        trackMeSummaryRows[i][4] = "false";
                        trackMeSummaryRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                        trackMeSummaryRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow("help_request_id"));
                        trackMeSummaryRows[i][7] = cursor.getString(cursor.getColumnIndexOrThrow("org"));
                        trackMeSummaryRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow("route"));
                        i++;
                        cursor.moveToNext();
                    }
                    trackMeSummaryCount = cursor.getCount();
                }
                break;
            // Loads detail rows for trackMeDetailKeyValue only; with an empty result the count
            // drops to 0 and trackMeDetailRows keeps the rows of the previous key.
            case trackMeDetailTableKey:
                cursor = databaseHelper.getTrackmeDetailByKey(trackMeDetailKeyValue);
                trackMeDetailCount = 0;
                if (cursor != null && cursor.getCount() >0) {
                    trackMeDetailRows = new String[cursor.getCount()][9];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        trackMeDetailRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                        trackMeDetailRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        trackMeDetailRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                        trackMeDetailRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow("time"));
                        trackMeDetailRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow("latitude"));
                        trackMeDetailRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow("longitude"));
                        trackMeDetailRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow("altitude"));
                        trackMeDetailRows[i][7] = cursor.getString(cursor.getColumnIndexOrThrow("speed"));
                        trackMeDetailRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow("accuracy"));
                        i++;
                        cursor.moveToNext();
                    }
                    trackMeDetailCount = cursor.getCount();
                }
                break;
            // Loads the stored position. A record without latitude leaves currentLatitude at its
            // earlier value, 0 on the first load, which the activity tests read as no position.
            case locationKey:
                cursor = databaseHelper.getCpParamByTag(locationKey);
                if(cursor != null && cursor.getCount()>0) {
                    String param = cursor.getString(cursor.getColumnIndexOrThrow("param"));
                    try {
                        jo = new JSONObject(param);
                        names = jo.names();
                    }catch (JSONException e){ AppUtils.recordException(e);}
                }
                int len5 = 0;
                if (names != null && names.length()>0) {
                    len5 = names.length();
                }
                for (int i=0; i<len5; i++) {
                    try {
                        name = names.getString(i);
                    }catch (JSONException e){ AppUtils.recordException(e);}
                    if (jo.opt(name) != null) {
                        switch (name) {
                            case locationLatitudeKey:
                                currentLatitude = Double.parseDouble((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case locationLongitudeKey:
                                currentLongitude = Double.parseDouble((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case locationAltitudeKey:
                                currentAltitude = Double.parseDouble((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case locationSpeedKey:
                                currentSpeed = Double.parseDouble((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case locationAccuracyKey:
                                currentAccuracy = Double.parseDouble((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case locationDateKey:
                                locationDate = (String) jo.opt(name);
                                break;
                        }
                    }
                }
                break;
            // Loads the help and tracking flags the activity test depends on; a flag absent from
            // the record keeps its value from an earlier load rather than being reset.
            case helpRequestDataKey:
                cursor = databaseHelper.getCpParamByTag(helpRequestDataKey);
                if(cursor != null && cursor.getCount()>0) {
                    String param = cursor.getString(cursor.getColumnIndexOrThrow("param"));
                    try {
                        jo = new JSONObject(param);
                        names = jo.names();
                    }catch (JSONException e){ AppUtils.recordException(e);}
                }
                int len6 = 0;
                if (names != null && names.length()>0) {
                    len6 = names.length();
                }
                for (int i=0; i<len6; i++) {
                    try {
                        name = names.getString(i);
                    }catch (JSONException e){ AppUtils.recordException(e);}
                    if (jo.opt(name) != null) {
                        switch (name) {
                            case helpRequestLatitudeKey:
                                helpLatitude = Double.parseDouble((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case helpRequestLongitudeKey:
                                helpLongitude = Double.parseDouble((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case helpDateKey:
                                helpDate = (String) jo.opt(name);
                                break;
                            case helpTimeKey:
                                helpTime = (String) jo.opt(name);
                                break;
                            case helpRequestIdKey:
                                helpRequestId = (String) jo.opt(name);
                                break;
                            case helpRequesterNameKey:
                                helpRequesterName = (String) jo.opt(name);
                                break;
                            case helpRequesterPhoneKey:
                                helpRequesterPhone = (String) jo.opt(name);
                                break;
                            case helpRequesterStatusKey:
                                helpRequesterStatus =  Boolean.parseBoolean((String) jo.opt(name));
                                break;
                            case meAsHelperStatusKey:
                                meAsHelperStatus =  Boolean.parseBoolean((String) jo.opt(name));
                                break;
                            case myHelpStatusKey:
                                myHelpStatus =  Boolean.parseBoolean((String) jo.opt(name));
                                break;
                            case testModeKey:
                                testMode =  Boolean.parseBoolean((String) jo.opt(name));
                                break;
                            case emergencyKey:
                                emergency =  Boolean.parseBoolean((String) jo.opt(name));
                                break;
                            case defaultEmergencyKey:
                                defaultEmergency =  Boolean.parseBoolean((String) jo.opt(name));
                                break;
                            case emerPoliceKey:
                                emerPolice = (String) jo.opt(name);
                                break;
                            case emerAmbulanceKey:
                                emerAmbulance = (String) jo.opt(name);
                                break;
                            case emerFireKey:
                                emerFire = (String) jo.opt(name);
                                break;
                            case friendOnlyKey:
                                friendOnly =  Boolean.parseBoolean((String) jo.opt(name));
                                break;
                            case noSmsKey:
                                noSms =  Boolean.parseBoolean((String) jo.opt(name));
                                break;
                            case callHelperPhoneKey:
                                callHelperPhone = (String) jo.opt(name);
                                break;
                            case callHelperNameKey:
                                callHelperName = (String) jo.opt(name);
                                break;
                            case alertTypeKey:
                                alertType = (String) jo.opt(name);
                                break;
                            case helpDataChangedKey:
                                helpDataChanged =  Boolean.parseBoolean((String) jo.opt(name));
                                break;
                            case trackMeNewKey:
                                trackMeNew =  Boolean.parseBoolean((String) jo.opt(name));
                                break;
                            case trackMeActiveNameKey:
                                trackMeActiveName = (String) jo.opt(name);
                                break;
                            case trackMeActiveDateKey:
                                trackMeActiveDate = (String) jo.opt(name);
                                break;
                            case trackMeActiveTimeKey:
                                trackMeActiveTime = (String) jo.opt(name);
                                break;
                            case trackMeStatusKey:
                                trackMeStatus = (String) jo.opt(name);
                                break;
                            case trackMeActiveKey:
                                trackMeActive =  Boolean.parseBoolean((String) jo.opt(name));
                                break;
                            case vehicleTrackerFlagKey:
                                vehicleTrackerFlag =  Boolean.parseBoolean((String) jo.opt(name));
                                break;
                            case vehicleTrackerOptionKey:
                                vehicleTrackerOption =  Boolean.parseBoolean((String) jo.opt(name));
                                break;
                            case vehicleActiveNameKey:
                                vehicleActiveName = (String) jo.opt(name);
                                break;
                            case vehicleActiveOrgCodeKey:
                                vehicleActiveOrgCode = (String) jo.opt(name);
                                break;
                            case vehicleActiveVehCodeKey:
                                vehicleActiveVehCode = (String) jo.opt(name);
                                break;
                            case vehicleActiveRouteCodeKey:
                                vehicleActiveRouteCode = (String) jo.opt(name);
                                break;
                            case vehicleActiveDriverLicenseKey:
                                vehicleActiveDriverLicense = (String) jo.opt(name);
                                break;
                            case myLocationActiveKey:
                                myLocationActive =  Boolean.parseBoolean((String) jo.opt(name));
                                break;
                            case mapActiveKey:
                                mapActive =  Boolean.parseBoolean((String) jo.opt(name));
                                break;
                            case geoFenceKey:
                                geoFence =  Boolean.parseBoolean((String) jo.opt(name));
                                break;
                            case geoFenceNotifyKey:
                                geoFenceNotify = (String) jo.opt(name);
                                break;
                            case geoFenceOptionKey:
                                geoFenceOption =  Boolean.parseBoolean((String) jo.opt(name));
                                break;
                            case geoFenceActiveKey:
                                geoFenceActive =  Boolean.parseBoolean((String) jo.opt(name));
                                break;
                        }
                    }
                }
                break;
            case vehicleDataKey:
                // Filtered by vehicleUserType, which defaults to User.
                cursor = databaseHelper.getVehicleTrackingByUserType(vehicleUserType);
                vehicleRowCount = 0;
                if (cursor != null && cursor.getCount() >0) {
                    vehicleRows = new String[cursor.getCount()][9];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        vehicleRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                        vehicleRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow("user_type"));
                        vehicleRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow("org"));
                        vehicleRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow("org_name"));
                        vehicleRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow("vehicle"));
                        vehicleRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow("route"));
                        vehicleRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow("route_desc"));
                        vehicleRows[i][7] = cursor.getString(cursor.getColumnIndexOrThrow("track_active"));
                        vehicleRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
                        i++;
                        cursor.moveToNext();
                    }
                    vehicleRowCount = cursor.getCount();
                }
                break;
            // Each saved place gets the text false at index 7, between altitude and the geofence
            // columns.
            case currentLocationKey:
                cursor = databaseHelper.getLocationList();
                currentLocationCount = 0;
                if (cursor != null && cursor.getCount() >0) {
                    currentLocationRows = new String[cursor.getCount()][10];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        currentLocationRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                        currentLocationRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        currentLocationRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                        currentLocationRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow("time"));
                        currentLocationRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow("latitude"));
                        currentLocationRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow("longitude"));
                        currentLocationRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow("altitude"));
                        currentLocationRows[i][7] = "false";
                        currentLocationRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow("geofence"));
                        currentLocationRows[i][9] = cursor.getString(cursor.getColumnIndexOrThrow("georad"));
                        i++;
                        cursor.moveToNext();
                    }
                    currentLocationCount = cursor.getCount();
                }
                break;
            // All contact_tracking rows, 15 columns each.
            case contactTrackingKey:
                cursor = databaseHelper.getContactTrackingList();
                contactTrackingCount = 0;
                if (cursor != null && cursor.getCount() >0) {
                    contactTrackingRows = new String[cursor.getCount()][15];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        contactTrackingRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                        contactTrackingRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow("sprp_key"));
                        contactTrackingRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                        contactTrackingRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        contactTrackingRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow("phone"));
                        contactTrackingRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                        contactTrackingRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow("time"));
                        contactTrackingRows[i][7] = cursor.getString(cursor.getColumnIndexOrThrow("latitude"));
                        contactTrackingRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow("longitude"));
                        contactTrackingRows[i][9] = cursor.getString(cursor.getColumnIndexOrThrow("altitude"));
                        contactTrackingRows[i][10] = cursor.getString(cursor.getColumnIndexOrThrow("status"));
                        contactTrackingRows[i][11] = cursor.getString(cursor.getColumnIndexOrThrow("duration"));
                        contactTrackingRows[i][12] = cursor.getString(cursor.getColumnIndexOrThrow("unit"));
                        contactTrackingRows[i][13] = cursor.getString(cursor.getColumnIndexOrThrow("request_dtm"));
                        contactTrackingRows[i][14] = cursor.getString(cursor.getColumnIndexOrThrow("validity_dtm"));
                        i++;
                        cursor.moveToNext();
                    }
                    contactTrackingCount = cursor.getCount();
                }
                break;
            // All admin_vehicle rows, 12 columns each; capacities and coordinates stay text as
            // read.
            case adminVehicleDataKey:
                cursor = databaseHelper.getAdminVehicleList();
                adminVehicleRowCount = 0;
                if (cursor != null && cursor.getCount() >0) {
                    adminVehicleRows = new String[cursor.getCount()][12];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        adminVehicleRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                        adminVehicleRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow("vehicle"));
                        adminVehicleRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow("vehicle_type"));
                        adminVehicleRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow("capacity_max"));
                        adminVehicleRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow("capacity_utilized"));
                        adminVehicleRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow("latitude"));
                        adminVehicleRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow("longitude"));
                        adminVehicleRows[i][7] = cursor.getString(cursor.getColumnIndexOrThrow("altitude"));
                        adminVehicleRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow("active_route"));
                        adminVehicleRows[i][9] = cursor.getString(cursor.getColumnIndexOrThrow("active_driver_name"));
                        adminVehicleRows[i][10] = cursor.getString(cursor.getColumnIndexOrThrow("active_driver_phone"));
                        adminVehicleRows[i][11] = cursor.getString(cursor.getColumnIndexOrThrow("active_driver_email"));
                        i++;
                        cursor.moveToNext();
                    }
                    adminVehicleRowCount = cursor.getCount();
                }
                break;
            // All admin_route rows, 4 columns each.
            case adminRouteDataKey:
                cursor = databaseHelper.getAdminRouteList();
                adminRouteCount = 0;
                if (cursor != null && cursor.getCount() >0) {
                    adminRouteRows = new String[cursor.getCount()][4];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        adminRouteRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                        adminRouteRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow("route"));
                        adminRouteRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow("route_desc"));
                        adminRouteRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow("track_active"));
                        i++;
                        cursor.moveToNext();
                    }
                    adminRouteCount = cursor.getCount();
                }
                break;
            // All admin_capacity rows, 7 columns each.
            case adminCapacityDataKey:
                cursor = databaseHelper.getAdminCapacityList();
                adminCapacityCount = 0;
                if (cursor != null && cursor.getCount() >0) {
                    adminCapacityRows = new String[cursor.getCount()][7];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        adminCapacityRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                        adminCapacityRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow("vehicle_code"));
                        adminCapacityRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow("route_code"));
                        adminCapacityRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow("vehicle_type"));
                        adminCapacityRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow("cap_max"));
                        adminCapacityRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow("cap_util"));
                        adminCapacityRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow("active"));
                        i++;
                        cursor.moveToNext();
                    }
                    adminCapacityCount = cursor.getCount();
                }
                break;
            // All admin_driver rows, 9 columns each.
            case adminDriverDataKey:
                cursor = databaseHelper.getAdminDriverList();
                adminDriverCount = 0;
                if (cursor != null && cursor.getCount() >0) {
                    adminDriverRows = new String[cursor.getCount()][9];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        adminDriverRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                        adminDriverRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow("code"));
                        adminDriverRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        adminDriverRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow("phone"));
                        adminDriverRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow("email"));
                        adminDriverRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow("license"));
                        adminDriverRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow("validity"));
                        adminDriverRows[i][7] = cursor.getString(cursor.getColumnIndexOrThrow("active_vehicle"));
                        adminDriverRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow("active_route"));
                        i++;
                        cursor.moveToNext();
                    }
                    adminDriverCount = cursor.getCount();
                }
                break;
            // All waypoints rows, 7 columns each; counter stays text as read.
            case waypointsKey:
                cursor = databaseHelper.getWaypointsList();
                waypointCount = 0;
                if (cursor != null && cursor.getCount() >0) {
                    waypointRows = new String[cursor.getCount()][7];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        waypointRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                        waypointRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow("org"));
                        waypointRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow("route"));
                        waypointRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow("counter"));
                        waypointRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        waypointRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow("latitude"));
                        waypointRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow("longitude"));
                        i++;
                        cursor.moveToNext();
                    }
                    waypointCount = cursor.getCount();
                }
                break;
            // Subscription record; only subs_amount_paid is parsed, as a double.
            case subscriptionKey:
                cursor = databaseHelper.getCpParamByTag(subscriptionKey);
                if(cursor != null && cursor.getCount()>0) {
                    String param = cursor.getString(cursor.getColumnIndexOrThrow("param"));
                    try {
                        jo = new JSONObject(param);
                        names = jo.names();
                    }catch (JSONException e){ AppUtils.recordException(e);}
                }
                int len10 = 0;
                if (names != null && names.length()>0) {
                    len10 = names.length();
                }
                for (int i=0; i<len10; i++) {
                    try {
                        name = names.getString(i);
                    }catch (JSONException e){ AppUtils.recordException(e);}
                    if (jo.opt(name) != null) {
                        switch (name) {
                            case subsTypeKey:
                                subsType = (String) jo.opt(name);
                                break;
                            case subsStatusKey:
                                subsStatus = (String) jo.opt(name);
                                break;
                            case subsEmailKey:
                                subsEmail = (String) jo.opt(name);
                                break;
                            case subsOrgNameKey:
                                subsOrgName = (String) jo.opt(name);
                                break;
                            case subsOrgCodeKey:
                                subsOrgCode = (String) jo.opt(name);
                                break;
                            case subsGroupIdKey:
                                subsGroupId = (String) jo.opt(name);
                                break;
                            case subsAmountPaidKey:
                                // Text such as 49.99 parses; empty text throws out of loadMaster.
                                subsAmountPaid = Double.parseDouble((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case subsPaidDateKey:
                                subsPaidDate = (String) jo.opt(name);
                                break;
                            case subsFreqKey:
                                subsFreq = (String) jo.opt(name);
                                break;
                            case startDateKey:
                                startDate = (String) jo.opt(name);
                                break;
                            case endDateKey:
                                endDate = (String) jo.opt(name);
                                break;
                            case messageKey:
                                message = (String) jo.opt(name);
                                break;
                            case serverKey:
                                server = (String) jo.opt(name);
                                break;
                        }
                    }
                }
                break;
            // Tuning record. The integer keys go through Integer.parseInt and the two accuracies
            // through Double.parseDouble, so 30000 works for serviceDelayInt but 30000.0 throws.
            case defaultsKey:
                cursor = databaseHelper.getCpParamByTag(defaultsKey);
                if(cursor != null && cursor.getCount()>0) {
                    String param = cursor.getString(cursor.getColumnIndexOrThrow("param"));
                    try {
                        jo = new JSONObject(param);
                        names = jo.names();
                    }catch (JSONException e){ AppUtils.recordException(e);}
                }
                int length9 = 0;
                if (names != null && names.length()>0) {
                    length9 = names.length();
                }
                for (int i=0; i<length9; i++) {
                    try {
                        name = names.getString(i);
                    }catch (JSONException e){ AppUtils.recordException(e);}
                    if (jo.opt(name) != null) {
                        switch (name) {
                            case activeIntervalKey:
                                activeIntervalMs =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case activeFastIntervalKey:
                                activeFastIntervalMs =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case activePriorityKey:
                                activePriority =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case activeMaxWaitKey:
                                activeMaxWaitMs =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case activeDeltaLocKey:
                                activeDeltaLoc =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case activeAccuracyKey:
                                activeAccuracy =  Double.parseDouble((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case inactiveIntervalKey:
                                inactiveIntervalMs =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case inactiveFastIntervalKey:
                                inactiveFastIntervalMs =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case inactivePriorityKey:
                                inactivePriority =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case inactiveMaxWaitKey:
                                inactiveMaxWaitMs =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case inactiveDeltaLocKey:
                                inactiveDeltaLoc =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case inactiveAccuracyKey:
                                inactiveAccuracy =  Double.parseDouble((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case serviceDelayKey:
                                // Drives both the worker's sleep and every alarm set in
                                // updateStatus.
                                serviceDelayMs =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case defaultServerKey:
                                // Replaces the URL whose host updateStatus pings.
                                serverUrl = (String) jo.opt(name);
                                break;
                            case prodServerKey:
                                prodServerUrl = (String) jo.opt(name);
                                break;
                            case devServerKey:
                                devServerUrl = (String) jo.opt(name);
                                break;
                            case trackmeServerKey:
                                trackmeServerUrl = (String) jo.opt(name);
                                break;
                            case geoRadiusPersonalKey:
                                geoRadiusPersonal =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case geoRadiusVehicleKey:
                                geoRadiusVehicle =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case geoLoiterPersonalKey:
                                geoLoiterPersonal =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case geoLoiterVehicleKey:
                                geoLoiterVehicle =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case newVersionKey:
                                newVersionCode =  Integer.parseInt((String) Objects.requireNonNull(jo.opt(name)));
                                break;
                            case newVersionMsgKey:
                                newVersionMsg = (String) jo.opt(name);
                                break;
                        }
                    }
                }
                break;
        }
        // Closes only the cursor from the case that ran; an unknown tag leaves cursor null.
        if (cursor != null) cursor.close();
    }

    /**
     * Refreshes the connectivity flags, flushes queued server requests when it can, schedules
     * alarms and re-registers location updates. The worker calls it only after finding the idle
     * state, with forceRun false, so with the fields unchanged the nohelp path runs.
     */
    public void updateStatus(boolean setForceRun) {
        try {
            forceRun = setForceRun;
            // Updates the provider flags in AppUtils before anything else.
            checkLocationSettings();
            try {
                // Pings the host of serverUrl, and a non-empty reply counts as available. apply()
                // updates the in-memory preferences at once, so the read on the next line sees
                // this value.
                editor.putBoolean("isServerAvailable", AppUtils.ping(Uri.parse(serverUrl).getHost()).equals("") == false).apply();
                // The default true applies only if the key is missing, which the write above rules
                // out.
                if (prefs.getBoolean("isServerAvailable", true) == true) {
                    editor.putBoolean("isOnline", true).apply();
                    // Starts a flush only when no flush is marked active and at least one request
                    // is queued in server_requests.
                    if (prefs.getBoolean("isServerRequestActive", false) == false && databaseHelper.getRowCount(serverRequestsTable) > 0) {
                        ServerUtilities.processServerRequests(context);
                    }
                }
                else {
                    // The server did not answer: a reply from googleHost still marks the device
                    // online, and no reply marks it offline.
                    String pingVal = AppUtils.ping(googleHost);
                    editor.putBoolean("isOnline", !pingVal.equals("")).apply();
                }

                // Same activity test as the worker. Example with serviceDelayMs 30000: the help
                // state gives defaultIntervalMs 60000, and nohelp gives 150000.
                if (myHelpStatus || meAsHelperStatus || trackMeActive || vehicleTrackerFlag || myLocationActive || mapActive || currentLatitude == 0 || currentLongitude == 0 || forceRun) {
                    helpState = "help";
                    defaultIntervalMs = serviceDelayMs * 2;
                } else {
                    defaultIntervalMs = serviceDelayMs * 5;
                    helpState = "nohelp";
                }
                // Sets the alarm with this state's interval; a second setAlarm call with the same
                // 5364 follows below.
                AppUtils.setAlarm(defaultIntervalMs, 5364);
                if (!helpState.equals(previousHelpState)) {
                    previousHelpState = helpState;
                }
                // Rebuilds the location request with the active or inactive settings and registers
                // it.
                setupLocationRequest();

                // Second alarm: serviceDelayMs (30000 by default) in the help state, and twice
                // that (60000) otherwise.
                if (helpState.equals("help")) {
                    AppUtils.setAlarm(serviceDelayMs, 5364);
                }
                else {
                    AppUtils.setAlarm(2 * serviceDelayMs, 5364);
                }
            }
            catch (Exception e) { AppUtils.recordException(e); }
        }
        catch (Exception e) { AppUtils.recordException(e); }
    }

    /**
     * Builds locationRequest from the active settings when any help or tracking flag is set, no
     * position is stored or forceRun is true, and from the inactive ones otherwise. It then calls
     * startTracking so the new request takes effect.
     */
    public void setupLocationRequest() {
        AppUtils.addCrashKey(logTag + "_setupLocationRequest", "setupLocationRequest", "string");
        if (myHelpStatus || meAsHelperStatus || trackMeActive || vehicleTrackerFlag || myLocationActive || mapActive || currentLatitude == 0 || currentLongitude == 0 || forceRun) {
            // Example with the defaults: priority 100, an update every 5000 ms, none faster than
            // 1000 ms, delivery delayed by up to 15000 ms, and no minimum distance.
            locationRequest = new LocationRequest.Builder(activePriority, activeIntervalMs)
                    .setWaitForAccurateLocation(false)
                    .setMinUpdateIntervalMillis(activeFastIntervalMs)
                    .setMaxUpdateDelayMillis(activeMaxWaitMs)
                    .setMinUpdateDistanceMeters(activeDeltaLoc)
                    .build();
        } else {
            // Example with the defaults: priority 102, an update every 15000 ms, none faster than
            // 5000 ms, and delivery delayed by up to 60000 ms.
            locationRequest = new LocationRequest.Builder(inactivePriority, inactiveIntervalMs)
                    .setWaitForAccurateLocation(false)
                    .setMinUpdateIntervalMillis(inactiveFastIntervalMs)
                    .setMaxUpdateDelayMillis(inactiveMaxWaitMs)
                    .setMinUpdateDistanceMeters(inactiveDeltaLoc)
                    .build();
        }
        // Registration always follows the rebuild, so no separate call is needed to apply new
        // settings.
        startTracking();
    }

    /**
     * Entry point when the scheduler runs the job. It sets up the shared state (context, prefs,
     * editor and locationClient) before anything uses it, queues the message that finishes the
     * job, and loads the registration and defaults records. It then handles the periodic location
     * job and the backup, and starts the worker. Returning true says work goes on, but the queued
     * message ends the job once this method returns.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        AppUtils.addCrashKey(logTag + "_onStartJob", "onStartJob", "string");
        // Needed by enqueueWork below and by updateStatus later.
        context = this;
        try {
            // getBoolean gives false when the extra is absent; if reading it throws, forceRunFlag
            // keeps its earlier value.
            forceRunFlag = params.getExtras().getBoolean("forceRun");
        }catch (Exception e){e.printStackTrace();}
        // Only the log text differs by job ID; the work that follows is the same for every ID.
        switch (params.getJobId()) {
            case 34247237:
                Log.i("LocationService", "JobService: Persistent Job ID Started: " + params.getJobId());
                break;
            case 55279487:
                Log.i("LocationService", "JobService: Regular Job ID Started: " + params.getJobId());
                break;
            default:
                Log.i("LocationService", "JobService: Job ID Started: " + params.getJobId());
                break;
        }
        // prefs and editor must exist before the worker starts, since its loop reads and writes
        // isJobServiceRunning through them.
        prefs = getSharedPreferences("RunTimeVariables", MODE_PRIVATE);
        editor = prefs.edit();
        // Built from the application context; startTracking uses it each time updateStatus runs.
        locationClient = LocationServices.getFusedLocationProviderClient(AppUtils.getAppContext());
        // Handled on the main looper after onStartJob returns, and then calls jobFinished;
        // onStopJob removes the message if the job is stopped first.
        jobHandler.sendMessage(Message.obtain(jobHandler, 1, params));
        jobRunning = true;
        // Marks the service as running before the worker's first pass; the worker rewrites the
        // value on each pass.
        editor.putBoolean("isJobServiceRunning", jobRunning).apply();

        // Supplies prefAppRegistered and myPhone for the checks below.
        loadMaster(helpRegistrationDataKey);
        // Supplies serviceDelayMs, the location settings and prodServerUrl before the worker or
        // the backup uses them.
        loadMaster(defaultsKey);

        // The default is a marker meaning no backup date is stored yet; the comparison below
        // relies on this exact text.
        String backupLastDate = prefs.getString("serverBackupDate" , "01-Jan-00 00:00:00");
        String lastFcmDate = prefs.getString("lastFcmNotificationDate" , "01-Jan-00 00:00:00");
        // Defaults to false, which lets the backup below run.
        boolean isAppFirstRun = prefs.getBoolean("appFirstRun", false);
        // Current time in the same dd-MMM-yy HH:mm:ss pattern with US month names, so it can be
        // measured against the stored dates.
        String sysDate = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
        String[] backupParams = new String[4];
        String backupName;
        // Days from lastFcmNotificationDate to now, as AppUtils.getElapsedDays computes them.
        int shortDaysTemp = AppUtils.getElapsedDays(lastFcmDate, sysDate, "LongLoc", "days");
        // A registered app whose last such date is more than three days old queues
        // sharedLocationJobIntentService with force_boot set to boot; for example, 4 days triggers
        // it and 3 does not.
        if (prefAppRegistered && shortDaysTemp > 3) {
            Intent intent = new Intent(context, sharedLocationJobIntentService.class);
            intent.putExtra("force_boot","boot");
            JobIntentService.enqueueWork(context, sharedLocationJobIntentService.class, 1000, intent);
        }
        // Guards the equals call below against a null stored value.
        Objects.requireNonNull(backupLastDate);
        // Computed before the marker check, but used only on the backup branch.
        int longDaysTemp = AppUtils.getElapsedDays(backupLastDate, sysDate, "LongLoc", "days");
        // No stored date: store a date derived from now and upload nothing on this run.
        if (backupLastDate.equals("01-Jan-00 00:00:00")) {
            // The date is offset from now by the -4 passed as AppUtils.addToDate's third argument
            // before it is stored.
            Date date = AppUtils.addToDate(Calendar.getInstance().getTime(), 0, 0, -4 * 1, 0, 0, 0);
            backupLastDate = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US).format(date);
            editor.putString("serverBackupDate", backupLastDate).apply();
        }
        else if (prefAppRegistered && !isAppFirstRun && longDaysTemp > 7) {
            // The backup runs for a registered app that is not on its first run, once more than
            // seven days have passed since serverBackupDate; for example, 8 days uploads and 7
            // does not.
            backupName = myPhone + ".db";
            // Parameters in order: a file name built from myPhone, the upload URL, the local
            // database path and the text Auto.
            backupParams[0] = backupName;
            backupParams[1] = prodServerUrl + "db_Backup.php";
            backupParams[2] = AppUtils.getAppContext().getDatabasePath("MyDBName.db").getAbsolutePath();
            backupParams[3] = "Auto";
            new BackupUploader().execute(backupParams);
        }

        // Started last, after prefs, locationClient and the records above are ready; a thread from
        // an earlier job sees the new workThread and exits after its current pass.
        startWorkOnNewThread();
        // true says the job still has work under way, though the message queued above finishes it.
        return true;
    }

    /**
     * Called if the scheduler stops the job before jobFinished runs. It drops the pending finish
     * message and writes false to isJobServiceRunning, so the worker exits after its current
     * sleep.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // Removes the message posted in onStartJob, so jobFinished is not called for a job that
        // has already stopped.
        jobHandler.removeMessages(1);
        jobRunning = false;
        editor.putBoolean("isJobServiceRunning", jobRunning).apply();
        // false asks the scheduler not to reschedule the job.
        return false;
    }
}
