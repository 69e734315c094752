/*
 * Holds a list screen's working state in public fields and moves it to and from a local database
 * through one shared CitizensPatrolServer instance. loadMaster(typeKey) fills one data group in
 * one of two ways. Flat groups parse the JSON text stored in a cp_master row under that tag. Table
 * groups copy each row of a query into a String[][] with a row count beside it.
 * updateMaster(typeKey) writes the same fields back, storing flat groups as JSON under their tag
 * and choosing row ids from the tag's existing row, from currentId or from the table's max id plus
 * one. processGeoFences rebuilds the geofence list from loaded waypoints or saved places and
 * registers it with geofencingClient under one cached broadcast PendingIntent; context, prefs and
 * geofencingClient are read here but never assigned, so a subclass sets them before these methods
 * run.
 */
package com.teltezo.CitizensPatrol;

import android.Manifest;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import db.CitizensPatrolServer;

public abstract class BaseActivity2 extends ListActivity {

    /**
     * Passed to AppUtils.sendUpdateBroadcast by every geofence callback below; it is not assigned
     * in this class, so a subclass has to set it before any add or remove result arrives.
     */
    public Context context;
    /**
     * Read by processGeoFences for the limitedFunctionality flag; it is not assigned in this
     * class, so processGeoFences needs a subclass to have set it first or it fails on a null
     * reference.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor  prefsEditor;
    /**
     * Static, so every screen built on this class shares the one Crashlytics instance fetched when
     * the class is loaded.
     */
    static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Prefix for every TAG built in the methods below, for example logPrefix + "_addGeoFences"
     * gives "sharedListActivity_addGeoFences", which AppUtils.addCrashKey records so a crash
     * report shows which method last ran.
     */
    static String logPrefix = "sharedListActivity";

    /**
     * One static database handle, created from the application context when the class loads and
     * shared by all subclasses; every read in loadMaster and every write in updateMaster goes
     * through it.
     */
    static public CitizensPatrolServer database = CitizensPatrolServer.getInstance(AppUtils.getAppContext());

    public String latitudeText;
    public String longitudeText;

    //GeoFencing ----------------------------
    public GeofencingClient geofencingClient;
    /**
     * Holds the geofence most recently built by createGeofence, which also appends the same object
     * to geofenceList. The geofencingClient declared just above is used by addGeoFences and both
     * remove methods but is not assigned in this class.
     */
    public Geofence lastGeofence;
    /**
     * Request code of the geofence PendingIntent; PendingIntent.getBroadcast matches an existing
     * intent on this code together with the intent, so a different value would give a
     * PendingIntent that removeAllGeoFences could not use to reach geofences added under the old
     * one.
     */
    public int requestCode = 9876;
    /**
     * Cached by getGeofencePendingIntent so that adding and removing pass the same PendingIntent;
     * once set it is never cleared in this class.
     */
    PendingIntent geofencePendingIntent;
    /**
     * Raw list of Geofence objects; processGeoFences replaces it with a new ArrayList before each
     * rebuild and createGeofence appends to it, so createGeofence needs processGeoFences to have
     * created the list first.
     */
    protected ArrayList geofenceList;
    /**
     * Loitering delay in milliseconds given to each new geofence; 60 * 1000 = 60000 ms is only the
     * starting value, since processGeoFences overwrites it with geoLoiterVehicle or
     * geoLoiterPersonal before any createGeofence call.
     */
    private int intervalMs = 60 * 1000;
    //---------------------------------------

    public String [][] trackMeDetails, broadcasts, currentLocations,  waypoints, vehicleData, adminVehicles, adminCapacities;
    /**
     * Each array on this line and the one above holds one table as rows of column strings,
     * allocated by loadMaster with exactly as many rows as the cursor returned. The matching row
     * count field says how many rows are valid: an empty query resets the count to 0 but leaves
     * the previous array in place, so readers must loop to the count, not to the array length.
     */
    public String [][] trackMeSummaries, contactTrackings, adminRoutes, adminDrivers;
    // server_requests ------------------------------
    public final String serverRequestsTable   = "server_requests";
    /**
     * Column names like these are passed to Cursor.getColumnIndexOrThrow, which throws
     * IllegalArgumentException for a name missing from the result, so each must match a column the
     * queries return.
     */
    public final String serverRequestsIdColumn = "id";
    public final String serverRequestsServerColumn = "server";
    public final String serverRequestsParamColumn = "param";
    public final String serverRequestsTagColumn = "tag";
    // cp_master ------------------------------
    public final String cpMasterTable   = "cp_master";
    /**
     * A cp_master row pairs a tag with one JSON text in param; loadMaster and updateMaster store
     * each flat group (defaults, registration, help request, statistics, location, subscription,
     * driver, admin) as a single row found by its tag.
     */
    public final String cpMasterIdColumn = "id";
    public final String cpMasterParamColumn = "param";
    public final String cpMasterTagColumn = "tag";
    // group_broadcast -----------------------
    public final String groupBroadcastTable   = "group_broadcast";
    /**
     * loadMaster copies these group_broadcast columns into broadcasts[i][0..13] in the order
     * listed here, id at 0 and help id at 13.
     */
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
    // helper_data -----------------------
    public final String helperDataTable   = "helper_data";
    /**
     * helperData[i][0..9] follows this column order, and updateMaster(helperDataKey) hands the ten
     * values back to insertHelperData in the same order, parsing index 0 as the integer id.
     */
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
    // trackme_summary --------------------------
    public final String trackmeSummaryTable   = "trackme_summary";
    /**
     * trackMeSummaries keeps id, name, date and time at 0..3, a constant "false" at 4, then type,
     * help request id, org and route at 5..8, which is not the order of these constants.
     */
    public final String trackmeSummaryIdColumn = "id";
    public final String trackmeSummaryNameColumn = "name";
    public final String trackmeSummaryDateColumn = "date";
    public final String trackmeSummaryTimeColumn = "time";
    public final String trackmeSummaryTypeColumn = "type";
    public final String trackmeSummaryOrgColumn = "org";
    public final String trackmeSummaryRouteColumn = "route";
    public final String trackmeSummaryHelpRequestIdColumn = "help_request_id";
    // trackme_detail --------------------------
    public final String trackmeDetailTable   = "trackme_detail";
    /**
     * detail_key selects which rows loadMaster reads for trackMeDetailKey; the key itself is not
     * copied into trackMeDetails, whose nine slots run from id to accuracy.
     */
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
    // location_list -------------------------
    public final String locationListTable   = "location_list";
    /**
     * currentLocations keeps altitude at index 6, a fixed "false" at 7, geofence at 8 and georad
     * at 9; processGeoFences reads the name at 1, latitude 4, longitude 5, the geofence flag 8 and
     * the radius 9.
     */
    public final String locationListIdColumn = "id";
    public final String locationListNameColumn = "name";
    public final String locationListDateColumn = "date";
    public final String locationListTimeColumn = "time";
    public final String locationListLatitudeColumn = "latitude";
    public final String locationListLongitudeColumn = "longitude";
    public final String locationListGeofenceColumn = "geofence";
    public final String locationListGeoradColumn = "georad";
    public final String locationListAltitudeColumn = "altitude";
    // contact_tracking -----------------------------
    public final String contactTrackingTable   = "contact_tracking";
    /**
     * contactTrackings[i][0..14] takes these fifteen columns in the listed order, id first and
     * validity date-time last.
     */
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
    // vehicle_tracking ------------------------
    public final String vehicleTrackingTable   = "vehicle_tracking";
    /**
     * vehicleData stores user_id last, at index 8, and the other columns in listed order; user_key
     * is not read back by loadMaster, while updateMaster builds it from org, vehicle, route and
     * user type.
     */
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
    // admin_route -------------------------------
    public final String adminRouteTable   = "admin_route";
    /**
     * adminRoutes rows have four slots: id, route code, description and active flag.
     */
    public final String adminRouteIdColumn = "id";
    public final String adminRouteRouteColumn = "route";
    public final String adminRouteRouteDescColumn = "route_desc";
    public final String adminRouteTrackActiveColumn = "track_active";
    // admin_vehicle ------------------------------
    public final String adminVehicleTable   = "admin_vehicle";
    /**
     * adminVehicles rows hold these twelve columns in the listed order, id at 0 through driver
     * email at 11.
     */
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
    // admin_driver ----------------------------------
    public final String adminDriverTable   = "admin_driver";
    /**
     * adminDrivers rows have nine slots, id through active route, in the listed order.
     */
    public final String adminDriverIdColumn = "id";
    public final String adminDriverCodeColumn = "code";
    public final String adminDriverNameColumn = "name";
    public final String adminDriverPhoneColumn = "phone";
    public final String adminDriverEmailColumn = "email";
    public final String adminDriverLicenseColumn = "license";
    public final String adminDriverValidityColumn = "validity";
    public final String adminDriverActiveVehicleColumn = "active_vehicle";
    public final String adminDriverActiveRouteColumn = "active_route";
    // admin_capacity -----------------------------------
    public final String adminCapacityTable   = "admin_capacity";
    /**
     * adminCapacities rows have seven slots, id through active flag, in the listed order.
     */
    public final String adminCapacityIdColumn = "id";
    public final String adminCapacityVehicleCodeColumn = "vehicle_code";
    public final String adminCapacityRouteCodeColumn = "route_code";
    public final String adminCapacityVehicleTypeColumn = "vehicle_type";
    public final String adminCapacityCapMaxColumn = "cap_max";
    public final String adminCapacityCapUtilColumn = "cap_util";
    public final String adminCapacityActiveColumn = "active";
    // waypoints --------------------------------------
    public final String waypointsTable   = "waypoints";
    /**
     * waypoints rows keep id, org, route, counter, name, latitude and longitude at 0..6;
     * processGeoFences uses name 4, latitude 5 and longitude 6 to build vehicle geofences.
     */
    public final String waypointsIdColumn = "id";
    public final String waypointsOrgColumn = "org";
    public final String waypointsRouteColumn = "route";
    public final String waypointsCounterColumn = "counter";
    public final String waypointsNameColumn = "name";
    public final String waypointsLatitudeColumn = "latitude";
    public final String waypointsLongitudeColumn = "longitude";
    //--------------------------------------------------
    public int homeTab = 0;
    /**
     * Two independent index sets: homeTab through vehicleTrackerTab count 0 to 4, and settingsTab
     * through privacyTab count 0 to 7, so values repeat across the sets (homeTab and settingsTab
     * are both 0) and each index means something only within its own tab list.
     */
    public int myLocationTab = 1;
    public int geofenceTab = 2;
    public int groupTab = 3;
    public int vehicleTrackerTab = 4;
    public int settingsTab = 0;
    public int vehicleSettingsTab = 1;
    public int profileTab = 2;
    public int subscriptionTab = 3;
    public int helpTab = 4;
    public int welcomeTab = 5;
    public int aboutTab = 6;
    public int privacyTab = 7;
    public final int defaultLimit = 100;
    // Help Registration Data --------------
    // For Help Registration
    public final String helpRegistrationDataKey = "HelpRegistrationData";
    /**
     * helpRegistrationDataKey above is the cp_master tag for this group; each key here names one
     * JSON member, and loadMaster and updateMaster must spell it the same way, since a member
     * written under one name and switched on under another is silently skipped when loading.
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
     * Registration values as loaded. Strings are copied as stored, while prefAppRegistered,
     * sharePhone and isPremium are stored as "true" or "false" text and read back with
     * Boolean.parseBoolean, which gives false for anything other than true in any letter case.
     */
    public String registrationId = "";
    public boolean prefAppRegistered = false;
    public String prefMyDevice = "";
    public String prefMyName = "";
    public String prefMyPhone = "";
    public String prefMyEmail = "";
    public boolean sharePhone = true;
    public String myAddress = "";
    public String myCity = "";
    public String myState = "";
    public String myCountry = "";
    public String prefMyF1Name = "";
    public String prefMyF1Phone = "";
    public String prefMyF1Email = "";
    public String prefMyF2Name = "";
    public String prefMyF2Phone = "";
    public String prefMyF2Email = "";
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

    // --------------------------------------
    // Help Request Data -----------------
    public final String helpRequestDataKey = "HelpRequestData";
    /**
     * helpRequestDataKey above is the cp_master tag for this group; the latitude and longitude
     * members load into currentLatitude and currentLongitude, not into the contact-tracking
     * latitude and longitude fields further down.
     */
    public final String latitudeKey = "latitude";
    public final String longitudeKey = "longitude";
    public final String helpDateKey = "helpDate";
    public final String helpTimeKey = "helpTime";
    public final String helpRequestIdKey = "HelpRequestID";
    public final String helpRequesterNameKey = "HelpRequesterName";
    public final String helpRequesterPhoneKey = "HelpRequesterPhone";
    public final String helpRequesterStatusKey = "helpRequesterStatus";
    public final String meAsHelperStatusKey = "MeAsHelperStatus";
    public final String myHelpStatusKey =   "myHelpStatus";
    public final String testModeKey =   "testMode";
    public final String emergencyKey =  "emergency";
    public final String defaultEmergencyKey =   "defaultEmergency";
    public final String emerPoliceKey = "emerPolice";
    public final String emerAmbulanceKey =  "emerAmbulance";
    public final String emerFireKey =   "emerFire";
    public final String friendOnlyKey = "friendOnly";
    public final String noSmsKey = "noSMS";
    public final String callHelperPhoneKey =    "callHelperPhone";
    public final String callHelperNameKey = "callHelperName";
    public final String alertTypeKey =  "alertType";
    public final String helpDataChangedKey =    "helpDataChanged";
    public final String trackMeNewKey =     "TrackMeNew";
    public final String trackMeStatusKey =  "TrackMeStatus";
    public final String trackMeActiveKey =  "TrackMeActive";
    public final String trackMeActiveNameKey =  "TrackMeActiveName";
    public final String trackMeActiveDateKey =  "TrackMeActiveDate";
    public final String trackMeActiveTimeKey =  "TrackMeActiveTime";
    public final String myLocationActiveKey =   "MyLocationActive";
    public final String mapActiveKey =  "MapActive";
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
     * Kept as doubles in memory and written with Double.toString, so a stored "12.9716" reads back
     * through Double.parseDouble as 12.9716; a member absent from the stored JSON leaves the
     * previous value in place.
     */
    public double currentLatitude = 0.0;
    public double currentLongitude = 0.0;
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
    public String alertType = "";
    public boolean helpDataChanged = false;
    public boolean trackMeNew = false;
    public String trackMeStatus = "closed";
    public boolean trackMeActive = false;
    public String trackMeActiveName = " ";
    public String trackMeActiveDate = " ";
    public String trackMeActiveTime = " ";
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

    // --------------------------------------

    // -------------------------------------------
    // Statistics Data
    //---------------------------------------------

    public final String statisticsDataKey = "StatisticsData";
    /**
     * Statistics member names; updateMaster writes these members with string literals of the same
     * text, so a renamed constant here also needs the matching literal there or the counts stop
     * loading.
     */
    public final String statHelpInitiatedKey = "StatHelpInitiated";
    public final String statHelpCancelledKey = "StatHelpCancelled";
    public final String statHelpRequestReceivedKey = "StatHelpRequestReceived";
    public final String statHelpRequestAcceptedKey = "StatHelpRequestAccepted";
    public final String statHelpRequestRejectedKey = "StatHelpRequestRejected";
    /**
     * Counters stored as decimal text and parsed with Integer.parseInt on load; a stored "3" loads
     * as 3, and non-numeric text throws NumberFormatException out of loadMaster.
     */
    public int statHelpInitiated = 0;
    public int statHelpCancelled = 0;
    public int statHelpRequestReceived = 0;
    public int statHelpRequestAccepted = 0;
    public int statHelpRequestRejected = 0;

    //-------------------------------------------
    // Helper Data -----------
    public final String helperDataKey = "HelperData";
    public String unusedText22 = "";
    public String unusedText13 = "";
    public String unusedText14 = "";
    public String unusedText15 = "";
    public String unusedText16 = "";
    public String unusedText17 = "";
    public String unusedText18 = "";
    public String unusedText19 = "";
    public String unusedText20 = "";
    public String unusedText21 = "";

    /**
     * Starts as a 12-by-10 array; loadMaster(helperDataKey) replaces it with one sized to the
     * query, and updateMaster writes back only the first helperDataCount rows.
     */
    public String[][] helperData = new String[12][10];
    public int helperDataCount = 0;
    public String unusedText1 = "";
    public String unusedText2 = "";
    public String unusedText3 = "";
    public String unusedText4 = "";
    public String unusedText5 = "";
    public String unusedText6 = "";
    public String unusedText7 = "";
    public String unusedText8 = "";
    public String unusedText9 = "";
    public String unusedText10 = "Police";
    public String unusedText11 = "";
    public String unusedText12 = "";
    // --------------------------------------
    // -------------------------------------------
    // Alert Data -----------
    public String lastMessage = "";
    public int unusedCount = 0;
    public boolean unusedFlag1 = false;

    public final String alertKey1 = "alert1";
    public final String alertKey2 = "alert2";
    public final String alertKey3 = "alert3";
    public final String alertKey4 = "alert4";
    public final String alertKey5 = "alert5";
    public final String alertKey6 = "alert6";
    public final String alertKey7 = "alert7";
    public final String alertKey8 = "alert8";
    public final String alertKey9 = "alert9";
    public final String alertKey10 = "alert10";
    public final String alertKey11 = "alert11";
    // --------------------------------------
    // -------------------------------------------
    // Broadcast Data -----------
    public final String broadcastTypeKey = "Broadcast";
    /**
     * broadcastTypeKey just above selects the group_broadcast branch of loadMaster and
     * updateMaster; this default key has the same text.
     */
    public final String broadcastTypeDefaultKey = "Broadcast";
    public final String broadcastSentKey = "BroadcastSent";
    public final String broadcastReceivedKey = "BroadcastReceived";
    public final String messageTypeKey = "messageType";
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
     * In single-row mode loadMaster puts the row whose id equals currentId into these fields, and
     * updateMaster(broadcastTypeKey) writes them as one row; broadcastMessageType also filters
     * which rows loadMaster queries.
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
     * Row selector shared by many branches. In updateMaster, -1 means a new row with id max + 1,
     * which the broadcast and track-me summary branches store back here; any other value is the id
     * written. In loadMaster's broadcast branch a value above 0 picks one row instead of filling
     * the list. Nothing here sets it back to -1, so callers do that before adding a row.
     */
    public int currentId = -1;
    // --------------------------------------
    // -------------------------------------------
    // Track Me Summary Data -----------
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
     * Reset to 0 and then set to the cursor count on each loadMaster(trackMeSummaryKey); the
     * summary fields below are the values updateMaster passes to insertTrackmeSummary.
     */
    public int trackMeSummaryRowCount = 0;
    public String trackMeSummaryDate = "";
    public String trackMeSummaryTime = "";
    public Boolean unusedFlag2 = Boolean.FALSE;
    public String trackMeSummaryName = "";
    public String trackMeSummaryType = " ";
    public String trackMeSummaryOrg = "";
    public String trackMeSummaryRoute = "";
    public String unusedText23 = "";
    public String trackMeSummaryHelpRequestId = "";
    // --------------------------------------

    // -------------------------------------------
    // Track Me Detail Data -----------
    public final String trackMeDetailTypeKey = "TrackMeDetail";
    public final String trackMeDetailCountKey = "TrackMeDetailCount";
    public final String trackMeDetailDateKey = "TrackMeDetailDate";
    public final String trackMeDetailTimeKey = "TrackMeDetailTime";
    public final String trackMeDetailLatitudeKey = "TrackMeDetailLatitude";
    public final String trackMeDetailLongitudeKey = "TrackMeDetailLongitude";
    public final String trackMeDetailAltitudeKey = "TrackMeDetailAltitude";
    public final String trackMeDetailSpeedKey = "TrackMeDetailSpeed";
    public final String trackMeDetailAccuracyKey = "TrackMeDetailAccuracy";
    public final String trackMeDetailNameKey = "TrackMeDetailName";
    public final String trackMeDetailKeyField = "TrackMeDetailKey";

    /**
     * trackMeDetailKey picks which detail rows loadMaster reads and is stored with each new detail
     * row; trackMeDetailLabel is written by updateMaster but not copied back into trackMeDetails.
     */
    public int trackMeDetailRowCount = 0;
    public String trackMeDetailName = "";
    public String trackMeDetailDate = "";
    public String trackMeDetailTime = "";
    public String trackMeDetailLatitude = "";
    public String trackMeDetailLongitude = "";
    public String trackMeDetailAltitude = "";
    public String trackMeDetailSpeed = "";
    public String trackMeDetailLabel = " ";
    public String trackMeDetailKey = "";
    // --------------------------------------

    // -------------------------------------------
    // My Location -----------
    public final String locationKey = "location";
    /**
     * These member names repeat text used by other groups, such as latitude and longitude; that is
     * allowed because each group is a separate JSON object in its own cp_master row.
     */
    public final String locationLatitudeKey = "latitude";
    public final String locationLongitudeKey = "longitude";
    public final String locationAltitudeKey = "altitude";
    public final String locationSpeedKey = "speed";
    public final String locationAccuracyKey = "accuracy";
    public final String locationDateKey = "date";

    /**
     * Last stored fix as doubles, written with Double.toString and parsed back with
     * Double.parseDouble; locationDate stays text.
     */
    public double locationLatitude = 0;
    public double locationLongitude = 0;
    public double locationAltitude = 0;
    public double locationSpeed = 0;
    public double locationAccuracy = 0;
    public String locationDate = "01-Jan-00 12:00:00";

    // ----------------------------------------
    //  Subscription Data----------
    public final String subscriptionKey = "subscription";
    /**
     * Subscription member names; serverKey has the same text as defaultsServerKey, and the two
     * never collide because each sits in a different tagged JSON row.
     */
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
    public String subsMessage = "";
    public String subsServer = "";
    //-------------------------------------------------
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

    //--------------------------------------------
    public int currentLocationCount = 0;
    /**
     * One location_list row being edited; updateMaster(currentLocationKey) writes these fields.
     * currentLocationGeofence is the text "true" or "false" that processGeoFences compares with
     * "true", and currentLocationGeoradius becomes the radius text.
     */
    public String currentLocationDate = "";
    public String currentLocationTime = "";
    public double currentLocationLatitude = 0;
    public double currentLocationLongitude = 0;
    public String currentLocationGeofence = "false";
    public int  currentLocationGeoradius = 100;  // in meters
    public double currentLocationAltitude = 0;
    public String  currentLocationName = "Home";
    //-------------------------------------------------
    //  contactTracking
    //-------------------------------------------------
    public final String contactTrackingKey = "ContactTracking";
    public final String contactTrackingKeyField = "ContactTrackingKey";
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

    //---------------------------------------------
    public int contactTrackingRowCount = 0;
    /**
     * Values of one contact_tracking row, passed to insertContactTracking in this order by
     * updateMaster. latitude, longitude and accuracy go through Double.toString and code is passed
     * as an int. The location branch of loadMaster declares locals with the same names, which
     * shadow these fields there.
     */
    public String itemLabel = "";
    public String dataType = "";
    public String contactName = "";
    public String contactPhone = "";
    public String timeText = "";
    public String expiryText = "";
    public double latitude = 0;
    public double longitude = 0;
    public double accuracy = 0;
    public String status = "Active";
    public int code = 1;
    public String detail1 = "Day";
    public String detail2 = "";
    public String timestamp = "";
    //---------------------------------------------------
    // END  - contactTracking
    //---------------------------------------------------

    //--------------------------
    //  For Vehicle Data
    //--------------------------
    public final String vehicleDataKey = "VehicleData";
    /**
     * Member names for vehicle data; the vehicle rows themselves are read from vehicle_tracking by
     * loadMaster, filtered by vehicleUserType.
     */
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

    /**
     * Fields of one vehicle_tracking row; updateMaster(vehicleDataKey) joins org, vehicle, route
     * and user type into the row's key.
     */
    public String vehicleOrgCode = "";
    public String vehicleOrgName = "";
    public String vehicleAddress = "";
    public String vehicleCode = "";
    public String vehicleRoute = "";
    public String vehicleRouteDesc = "";
    public String vehicleUserType = "User";
    /**
     * vehicleUserType filters the rows loadMaster(vehicleDataKey) reads; with the default "User"
     * only rows stored with that user type are loaded.
     */
    public String vehicleUserId = "Userid";
    public String vehicleTrackActive = "False";

    /**
     * Number of valid rows in vehicleData after the last loadMaster(vehicleDataKey).
     */
    public int vehicleRowCount = 0;

    //--------------------------
    //  For Vehicle Driver Data
    //--------------------------
    public final String driverDataKey = "driver_Data";
    /**
     * Member names of the JSON stored under driverDataKey.
     */
    public final String vehicleDriverOrgKey = "VehicleDriverOrg";
    public final String vehicleDriverCodeKey = "VehicleDriverCode";
    public final String vehicleDriverLicenseKey = "VehicleDriverLicense";
    public final String vehicleDriverValidityKey = "VehicleDriverValidity";

    /**
     * Driver fields stored as one JSON under driverDataKey; loadMaster blanks all four when that
     * JSON is missing or has no members.
     */
    public String vehicleDriverOrg = "";
    public String vehicleDriverCode = "";
    public String vehicleDriverLicense = "";
    public String vehicleDriverValidity = "";

    //--------------------------
    //  For Admin Data
    //--------------------------
    public final String adminDataKey = "admin_Data";
    /**
     * Member names of the JSON stored under adminDataKey; adminOrgNameKey's text is spelled as it
     * stands and must stay that way for stored rows to load.
     */
    public final String adminOrgKey = "adminOrg";
    public final String adminOrgNameKey = "adminOrgNme";
    public final String adminUserIdKey = "adminUserid";
    public final String adminCodeKey = "adminCode";
    public final String adminActiveKey = "adminActive";

    /**
     * Admin fields stored as one JSON under adminDataKey; a missing or empty JSON blanks org, org
     * name, code and active, but leaves adminUserId as it was.
     */
    public String adminOrg = "";
    public String adminOrgName = "";
    public String adminUserId = "";
    public String adminCode = "";
    public String adminActive = "True";

    //--------------------------
    //  For Admin Route Data
    //--------------------------
    public final String adminRouteDataKey = "admin_Route_Data";
    public final String adminRouteCodeKey = "adminRouteCode";
    public final String adminRouteDescKey = "adminRouteDesc";
    public final String adminRouteActiveKey = "adminRouteActive";

    /**
     * Fields of one admin_route row written by updateMaster(adminRouteDataKey); the list form is
     * adminRoutes with adminRouteRowCount valid rows.
     */
    public String adminRouteCode = "";
    public String adminRouteDesc = "";
    public String adminRouteActive = "False";

    public int adminRouteRowCount = 0;

    //--------------------------
    //  For Admin Vehicle Data
    //--------------------------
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

    /**
     * One admin_vehicle row: capacities are ints written with Integer.toString, and coordinates
     * are floats widened to double for Double.toString before insertAdminVehicle.
     */
    public String adminVehicleCode = "";
    public String adminVehicleType = "";
    public int adminVehicleCapMax = 0;
    public int adminVehicleCapUtil = 0;
    public float adminVehicleLatitude = 0;
    public float adminVehicleLongitude = 0;
    public float adminVehicleAltitude= 0;
    public String adminVehicleActiveRoute = "";
    public String adminVehicleActiveDriverName = "";
    public String adminVehicleActiveDriverPhone = "";
    public String adminVehicleActiveDriverEmail = "";

    public int adminVehicleRowCount = 0;

    //--------------------------
    //  For Admin Capacity Data
    //--------------------------
    public final String adminCapacityDataKey = "admin_Capacity_Data";
    public final String adminCapVehicleCodeKey = "adminCapVehicleCode";
    public final String adminCapRouteKey = "adminCapRoute";
    public final String adminCapVehicleTypeKey = "adminCapVehicleType";
    public final String adminCapMaxKey = "adminCapMax";
    public final String adminCapUtilKey = "adminCapUtil";
    public final String adminCapActiveKey = "adminCapActive";

    /**
     * One admin_capacity row; adminCapMax and adminCapUtil are written with String.valueOf, so 40
     * is stored as "40".
     */
    public String adminCapVehicleCode = "";
    public String adminCapRoute = "";
    public String adminCapVehicleType = "";
    public int adminCapMax = 0;
    public int adminCapUtil = 0;
    public String adminCapActive = "";

    public int adminCapRowCount = 0;

    //--------------------------
    //  For Admin Driver Data
    //--------------------------
    public final String adminDriverDataKey = "admin_Driver_Data";
    public final String adminDriverCodeKey = "adminDriverCode";
    public final String adminDriverNameKey = "adminDriverName";
    public final String adminDriverPhoneKey = "adminDriverPhone";
    public final String adminDriverEmailKey = "adminDriverEmail";
    public final String adminDriverLicenseKey = "adminDriverLicense";
    public final String adminDriverValidityKey = "adminDriverValidity";
    public final String adminDriverActiveVehicleKey = "adminDriverActiveVehicle";
    public final String adminDriverActiveRouteKey = "adminDriverActiveRoute";

    /**
     * One admin_driver row, passed to insertAdminDriver in declaration order.
     */
    public String adminDriverCode = "";
    public String adminDriverName = "";
    public String adminDriverPhone = "";
    public String adminDriverEmail = "";
    public String adminDriverLicense = "";
    public String adminDriverValidity = "";
    public String adminDriverActiveVehicle = "";
    public String adminDriverActiveRoute = "";

    public int adminDriverRowCount = 0;

    //--------------------------
    //  For Waypoints
    //--------------------------
    public final String waypointsKey = "waypoints";
    public final String waypointOrgKey = "org" ;
    public final String waypointRouteKey = "route" ;
    public final String waypointCounterKey = "counter" ;
    public final String waypointNameKey = "name" ;
    public final String waypointLatitudeKey = "latitude" ;
    public final String waypointLongitudeKey = "longitude" ;

    /**
     * One waypoint row, every value as text, written by updateMaster(waypointsKey) in this order;
     * loadMaster returns rows in the waypoints array instead of these fields.
     */
    public String rowOrgCode = "";
    public String rowRouteCode = "";
    public String rowCounter = "";
    public String rowName = "";
    public String rowLatitude = "";
    public String rowLongitude = "";

    /**
     * Valid rows in waypoints after loadMaster(waypointsKey); processGeoFences loops up to this
     * count.
     */
    public int waypointRowCount = 0;

    //--------------------------
    //  Default Settings
    //--------------------------
    public final String defaultsKey = "defaults";
    /**
     * Member names of the defaults JSON; loadMaster parses each numeric member with
     * Integer.parseInt or Double.parseDouble, so the stored values must be plain decimal text.
     */
    public final String activeIntKey = "activeInt";
    public final String activeFastIntKey = "activeFastInt";
    public final String activePriorityKey = "activePriority";
    public final String activeMaxWaitTimeKey = "activeMaxWaitTime";
    public final String activeDeltaLocKey = "activeDeltaLoc";
    public final String activeAccuracyKey = "activeAccuracy";
    public final String inactiveIntKey = "inactiveInt";
    public final String inactiveFastIntKey = "inactiveFastInt";
    public final String inactivePriorityKey = "inactivePriority";
    public final String inactiveMaxWaitTimeKey = "inactiveMaxWaitTime";
    public final String inactiveDeltaLocKey = "inactiveDeltaLoc";
    public final String inactiveAccuracyKey = "inactiveAccuracy";
    public final String serviceDelayIntKey = "serviceDelayInt";
    public final String geoRadiusPersonalKey = "geoRadiusPersonal";
    public final String geoRadiusVehicleKey = "geoRadiusVehicle";
    public final String geoLoiterPersonalKey = "geoLoiterPersonal";
    public final String geoLoiterVehicleKey = "geoLoiterVehicle";
    public final String newVersionKey = "newVersion";
    public final String newVersionMsgKey = "newVersionMsg";
    public final String defaultsServerKey = "server";
    public final String prodServerKey = "prodServer";
    public final String devServerKey = "devServer";
    public final String trackmeServerKey = "trackmeServer";

    /**
     * Built-in values that stay in force until a stored defaults JSON overrides them one member at
     * a time; a member missing from the JSON keeps the value set here.
     */
    public int activeInt = 5000;
    public int activeFastInt = 1000;
    /**
     * Priorities start as the Play services LocationRequest constants, and a stored override is
     * parsed as an int, so it must be the numeric value of such a constant.
     */
    public int activePriority = com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY;
    public int activeMaxWaitTime = 15000;
    public int activeDeltaLoc = 0;
    public double activeAccuracy = 35.0;
    public int inactiveInt = 15000;
    public int inactiveFastInt = 5000;
    public int inactivePriority = com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    public int inactiveMaxWaitTime = 60000;
    public int inactiveDeltaLoc = 0;
    public double inactiveAccuracy = 100.0;
    public int serviceDelayInt = 30000;
    /**
     * geoRadius values are passed to setCircularRegion as the radius in metres. geoLoiter values
     * reach setLoiteringDelay through intervalMs, in milliseconds, so 60000 is 60 seconds for
     * personal places and 5000 is 5 seconds for vehicle waypoints.
     */
    public int geoRadiusPersonal = 150;
    public int geoRadiusVehicle = 100;
    public int geoLoiterPersonal = 60000;
    public int geoLoiterVehicle = 5000;
    public int newVersion = 100;
    public String newVersionMsg = "";
    /**
     * Server base addresses; loadMaster(defaultsKey) replaces any of them present in the stored
     * JSON, and updateMaster(defaultsKey) writes all four back.
     */
    public String defaultsServer = "https://www.app-server.example/CitizensPatrol/prod/src/";
    public String prodServer = "https://www.app-server.example/CitizensPatrol/prod/src/";
    public String devServer = "https://www.app-server.example/CitizensPatrol/dev/src/";
    public String trackmeServer = "https://www.app-server.example/CP/";
    //---------------------------
    // GeoFencing
    //--------------------------
    private PendingIntent getGeofencePendingIntent() {
        // Returns one broadcast PendingIntent aimed at BroadcastReceiver_Location with the extra
        // geofence=geofence, created on first use and cached in geofencePendingIntent.
        // addGeoFences and removeAllGeoFences both call it, so registration and removal refer to
        // the same intent.
        String TAG = logPrefix + "_getGeofencePendingIntent";
        AppUtils.addCrashKey(TAG,"getGeofencePendingIntent", "string");
        // Reuse the PendingIntent if we already have it.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        // The string extra is put on the intent, so every geofence broadcast sent through this
        // PendingIntent carries it for the receiver to check.
        Intent intent = new Intent(this, BroadcastReceiver_Location.class);
        intent.putExtra("geofence","geofence");
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when
        // addGeofences() and removeGeofences() are called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 (Build.VERSION_CODES.S) every PendingIntent must declare its
            // mutability; FLAG_MUTABLE is used because the geofencing service adds the event
            // details to the intent when it fires.
            geofencePendingIntent =  PendingIntent.getBroadcast(AppUtils.getAppContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }else {
            // Below Android 12 no mutability flag is needed and a PendingIntent is mutable by
            // default, so FLAG_UPDATE_CURRENT alone is passed.
            geofencePendingIntent =  PendingIntent.getBroadcast(AppUtils.getAppContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return geofencePendingIntent;
    }
    // ==============================
    private GeofencingRequest getGeofencingRequest() {
        // Wraps the whole current geofenceList into one GeofencingRequest; addGeoFences calls it
        // after processGeoFences has rebuilt and filled the list, so the request always reflects
        // the latest rebuild.
        String TAG = logPrefix + "_getGeofencingRequest";
        AppUtils.addCrashKey(TAG,"getGeofencingRequest", "string");

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // No initial trigger when the geofences are added.
        builder.setInitialTrigger(0);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(geofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }
    // ===================================
    public void addGeoFences() {
        // Registers every geofence in geofenceList under the shared PendingIntent, and reports the
        // result asynchronously. On success it shows a toast and broadcasts refresh_location_list;
        // on failure it clears and saves the geofence flag of the current location row, shows the
        // error, and sends the same refresh broadcast.
        String TAG = logPrefix + "_addGeoFences";
        AppUtils.addCrashKey(TAG,"addGeoFences", "string");

        // Returns silently only when both fine and coarse location are denied; with either one
        // granted the registration goes ahead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return;
        }
        // Listeners registered with this activity as their first argument are tied to its
        // lifecycle and are dropped if the activity stops before the task completes.
        geofencingClient.addGeofences( getGeofencingRequest(), getGeofencePendingIntent())
                .addOnSuccessListener(this, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        try {
                            // getString and the toast sit in a try, so a failure there still lets
                            // the refresh broadcast below run.
                            lastMessage =  getString(R.string.strGeofenceAdded);
                            AppUtils.showToast(lastMessage, Toast.LENGTH_SHORT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Send update to refresh View -----------------
                        AppUtils.sendUpdateBroadcast(context,
                                "refresh_location_list",
                                "refresh",
                                "","","",
                                "","","");
                        //----------------------------------------------
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // e.toString() yields the exception class name, a colon and the message;
                        // when it equals the exact ApiException text with status 1000 and an empty
                        // message, a hint about location settings is appended before it is shown.
                        String exceptionMessage = e.toString();
                        if (exceptionMessage.equals("com.google.android.gms.common.api.ApiException: 1000: ")) {
                            exceptionMessage = exceptionMessage +
                                    "\nPlease check location settings and enable High Accuracy!!";
                        }
                        // Clears the geofence flag of whichever place currentLocationName names
                        // and saves it; "CurrentLocation" has the same text as currentLocationKey,
                        // so this is the same call as updateMaster(currentLocationKey).
                        currentLocationGeofence = "false";
                        updateMaster("CurrentLocation");
                        try {
                            // lastMessage keeps the full error text even if the toast itself
                            // fails.
                            lastMessage =  exceptionMessage;
                            AppUtils.showToast(exceptionMessage, Toast.LENGTH_LONG);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        // Send update to refresh View -----------------
                        AppUtils.sendUpdateBroadcast(context,
                                "refresh_location_list",
                                "refresh",
                                "","","",
                                "","","");
                        //----------------------------------------------
                    }
                });
    }
    //==================================
    public void createGeofence(String nameKey, double latitude, double longitude, int georad) {
        // Builds one circular geofence with request id nameKey that fires on entry and exit,
        // radius georad metres and loitering delay intervalMs, keeps it in lastGeofence and
        // appends it to geofenceList; nothing is registered until addGeoFences runs. The place or
        // waypoint name becomes the request id, which removeGeofence later takes to remove it.
        String TAG = logPrefix + "_createGeofence";
        // The crash key records coordinates and radius as one text, for example "12.9716 77.5946
        // 150".
        AppUtils.addCrashKey(TAG,latitude + " " + longitude + " " + georad, "string");

        lastGeofence = new Geofence.Builder()
                .setRequestId(nameKey)  // GeoFence custom name
                .setTransitionTypes( Geofence.GEOFENCE_TRANSITION_ENTER |
                        Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(latitude, longitude, georad)  // Geofence Latitude, Longitude, and Radius in meters
                .setExpirationDuration(-1L)  // -1 value means that the geofence will not ever expire
                .setLoiteringDelay(intervalMs)  // GeoFence loitering delay (Dwell Time)
                .build();
        geofenceList.add(lastGeofence);
    }

    //----------------------------
    // Load Master
    //----------------------------
    public void loadMaster(String typeKey) {

        // Fills the fields of one data group chosen by typeKey. Table groups query a table and
        // copy each row into a fresh String[][] plus a row count; flat groups read the JSON stored
        // in cp_master under the group's tag and assign each recognised member to its field. A
        // typeKey matching no case reads nothing and changes nothing.
        String TAG = logPrefix + "_getMaster";
        AppUtils.addCrashKey(TAG,typeKey, "string");

        // details is assigned at most once per call, so the single close at the end releases every
        // cursor this method opens.
        Cursor details = null;
        // masterParams and masterNames start empty, so if no tagged row exists or its JSON fails
        // to parse, the member loop runs zero times and all fields keep their current values.
        JSONObject masterParams = new JSONObject();
        JSONArray masterNames = new JSONArray();
        String masterName = "";
        // A switch on a String compares with equals; these case labels compile because each key is
        // a final field initialised with a literal, which Java treats as a compile-time constant.
        switch (typeKey) {
            case broadcastTypeKey:
                // Only rows of the current broadcastMessageType are read, so that field must be
                // set before this call.
                details = database.getGroupBroadcastByMessageType(broadcastMessageType);
                broadcastRowCount = 0;
                // The loop reads from the cursor's current position without moving to the first
                // row, so it relies on the query returning a cursor already placed on its first
                // row.
                if (details != null && details.getCount() > 0) {
                    broadcasts = new String[details.getCount()][14];
                    int i = 0;
                    while (!details.isAfterLast()) {
                        // With currentId above 0, the loop only looks for the row whose id equals
                        // currentId and copies that row into the broadcast* fields. In this mode i
                        // never advances, so every cell of broadcasts stays null and
                        // broadcastRowCount stays 0. Both 0 and -1 select list mode.
                        if (currentId > 0) {
                            // The id column is read as text and parsed; with currentId 42 only the
                            // row whose id text is "42" fills the fields, and if no row matches
                            // they keep their old values.
                            if (currentId == Integer.parseInt(details.getString(details.getColumnIndexOrThrow(groupBroadcastIdColumn)))) {
                                broadcastMessageType = details.getString(details.getColumnIndexOrThrow(groupBroadcastMessageTypeColumn));
                                broadcastMessage = details.getString(details.getColumnIndexOrThrow(groupBroadcastMessageColumn));
                                broadcastFrom = details.getString(details.getColumnIndexOrThrow(groupBroadcastFromColumn));
                                broadcastGroup = details.getString(details.getColumnIndexOrThrow(groupBroadcastGroupColumn));
                                broadcastDate = details.getString(details.getColumnIndexOrThrow(groupBroadcastDateColumn));
                                broadcastTime = details.getString(details.getColumnIndexOrThrow(groupBroadcastTimeColumn));
                                broadcastPhone = details.getString(details.getColumnIndexOrThrow(groupBroadcastPhoneColumn));
                                broadcastLat = details.getString(details.getColumnIndexOrThrow(groupBroadcastLatColumn));
                                broadcastLong = details.getString(details.getColumnIndexOrThrow(groupBroadcastLongColumn));
                                broadcastCount = details.getString(details.getColumnIndexOrThrow(groupBroadcastCountColumn));
                                broadcastRStatus = details.getString(details.getColumnIndexOrThrow(groupBroadcastRStatusColumn));
                                broadcastDStatus = details.getString(details.getColumnIndexOrThrow(groupBroadcastDStatusColumn));
                                broadcastHelpId = details.getString(details.getColumnIndexOrThrow(groupBroadcastHelpIdColumn));
                            }
                        } else {
                            // List mode copies every row of the filtered result in cursor order
                            // into slots 0 through 13.
                            broadcasts[i][0] = details.getString(details.getColumnIndexOrThrow(groupBroadcastIdColumn));
                            broadcasts[i][1] = details.getString(details.getColumnIndexOrThrow(groupBroadcastMessageTypeColumn));
                            broadcasts[i][2] = details.getString(details.getColumnIndexOrThrow(groupBroadcastMessageColumn));
                            broadcasts[i][3] = details.getString(details.getColumnIndexOrThrow(groupBroadcastFromColumn));
                            broadcasts[i][4] = details.getString(details.getColumnIndexOrThrow(groupBroadcastGroupColumn));
                            broadcasts[i][5] = details.getString(details.getColumnIndexOrThrow(groupBroadcastDateColumn));
                            broadcasts[i][6] = details.getString(details.getColumnIndexOrThrow(groupBroadcastTimeColumn));
                            broadcasts[i][7] = details.getString(details.getColumnIndexOrThrow(groupBroadcastPhoneColumn));
                            broadcasts[i][8] = details.getString(details.getColumnIndexOrThrow(groupBroadcastLatColumn));
                            broadcasts[i][9] = details.getString(details.getColumnIndexOrThrow(groupBroadcastLongColumn));
                            broadcasts[i][10] = details.getString(details.getColumnIndexOrThrow(groupBroadcastCountColumn));
                            broadcasts[i][11] = details.getString(details.getColumnIndexOrThrow(groupBroadcastRStatusColumn));
                            broadcasts[i][12] = details.getString(details.getColumnIndexOrThrow(groupBroadcastDStatusColumn));
                            broadcasts[i][13] = details.getString(details.getColumnIndexOrThrow(groupBroadcastHelpIdColumn));
                            i++;
                        }
                        details.moveToNext();
                    }
                    broadcastRowCount = i;
                }
                break;
            case helperDataKey:
                // Reads every helper row with no filter; helperDataCount is reset first so an
                // empty result reports 0 rows.
                details = database.getHelperDataList();
                helperDataCount = 0;
                if (details != null && details.getCount() > 0) {
                    // The old array is dropped and a new one sized to the cursor count is
                    // allocated, ten columns per helper.
                    helperData = new String[details.getCount()][10];
                    int i = 0;
                    while (!details.isAfterLast()) {
                        helperData[i][0] = details.getString(details.getColumnIndexOrThrow(helperDataIdColumn));
                        helperData[i][1] = details.getString(details.getColumnIndexOrThrow(helperDataNameColumn));
                        helperData[i][2] = details.getString(details.getColumnIndexOrThrow(helperDataDeviceColumn));
                        helperData[i][3] = details.getString(details.getColumnIndexOrThrow(helperDataPhoneColumn));
                        helperData[i][4] = details.getString(details.getColumnIndexOrThrow(helperDataLatitudeColumn));
                        helperData[i][5] = details.getString(details.getColumnIndexOrThrow(helperDataLongitudeColumn));
                        helperData[i][6] = details.getString(details.getColumnIndexOrThrow(helperDataRejectedColumn));
                        helperData[i][7] = details.getString(details.getColumnIndexOrThrow(helperDataIsFriendColumn));
                        helperData[i][8] = details.getString(details.getColumnIndexOrThrow(helperDataStatusColumn));
                        helperData[i][9] = details.getString(details.getColumnIndexOrThrow(helperDataSharePhoneColumn));
                        i++;
                        details.moveToNext();
                    }
                    // Equals i after the loop, since exactly one row is copied per cursor row.
                    helperDataCount = details.getCount();
                }
                break;
            case defaultsKey:
                masterName = defaultsKey;
                // getCpParamByTag returns the cp_master row for this tag; only its param column,
                // the JSON text, is used.
                details = database.getCpParamByTag(masterName);
                if (details != null && details.getCount() > 0) {
                    // Only the first row is read; one tag is expected to have one row, which
                    // updateMaster keeps by reusing the tag's id.
                    String param = details.getString(details.getColumnIndexOrThrow(cpMasterParamColumn));
                    try {
                        masterParams = new JSONObject(param);
                        // names() gives the member names, or null for an empty object, which the
                        // check below treats as zero members.
                        masterNames = masterParams.names();
                    }catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                }
                // size stays 0 when the JSON is absent, failed to parse or had no members, in
                // which case the loop does not run and every built-in default remains.
                int size = 0;
                if (masterNames != null && masterNames.length() > 0) {
                    size = masterNames.length();
                }
                // key is declared in this case, but all cases of a switch share one scope, so the
                // later cases reset it with key = "" instead of declaring it again.
                String key = "";

                for (int i=0; i<size; i++) {
                    try {
                        key = masterNames.getString(i);
                    }catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    // opt returns null only for an absent member; members present in the JSON but
                    // not listed in the switch are ignored, so the stored JSON may carry extra
                    // names without harm.
                    if (masterParams.opt(key) != null ) {
                        switch (key) {
                            case activeIntKey:
                                // Values are stored as strings: for example {"activeInt":"3000"}
                                // sets activeInt to 3000, while text that is not an integer throws
                                // NumberFormatException out of loadMaster.
                                String activeIntStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(activeIntStr);
                                activeInt = Integer.parseInt(activeIntStr);
                                break;
                            case activeFastIntKey:
                                String activeFastIntStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(activeFastIntStr);
                                activeFastInt = Integer.parseInt(activeFastIntStr);
                                break;
                            case activePriorityKey:
                                String activePriorityStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(activePriorityStr);
                                activePriority = Integer.parseInt(activePriorityStr);
                                break;
                            case activeMaxWaitTimeKey:
                                String activeMaxWaitTimeStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(activeMaxWaitTimeStr);
                                activeMaxWaitTime = Integer.parseInt(activeMaxWaitTimeStr);
                                break;
                            case activeDeltaLocKey:
                                String activeDeltaLocStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(activeDeltaLocStr);
                                activeDeltaLoc = Integer.parseInt(activeDeltaLocStr);
                                break;
                            case activeAccuracyKey:
                                String activeAccuracyStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(activeAccuracyStr);
                                // Accuracy values are doubles, so both "35" and "35.0" load as
                                // 35.0.
                                activeAccuracy = Double.parseDouble(activeAccuracyStr);
                                break;
                            case inactiveIntKey:
                                String inactiveIntStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(inactiveIntStr);
                                inactiveInt = Integer.parseInt(inactiveIntStr);
                                break;
                            case inactiveFastIntKey:
                                String inactiveFastIntStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(inactiveFastIntStr);
                                inactiveFastInt = Integer.parseInt(inactiveFastIntStr);
                                break;
                            case inactivePriorityKey:
                                String inactivePriorityStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(inactivePriorityStr);
                                inactivePriority = Integer.parseInt(inactivePriorityStr);
                                break;
                            case inactiveMaxWaitTimeKey:
                                String inactiveMaxWaitTimeStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(inactiveMaxWaitTimeStr);
                                inactiveMaxWaitTime = Integer.parseInt(inactiveMaxWaitTimeStr);
                                break;
                            case inactiveDeltaLocKey:
                                String inactiveDeltaLocStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(inactiveDeltaLocStr);
                                inactiveDeltaLoc = Integer.parseInt(inactiveDeltaLocStr);
                                break;
                            case inactiveAccuracyKey:
                                String inactiveAccuracyStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(inactiveAccuracyStr);
                                inactiveAccuracy = Double.parseDouble(inactiveAccuracyStr);
                                break;
                            case serviceDelayIntKey:
                                String serviceDelayIntStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(serviceDelayIntStr);
                                serviceDelayInt = Integer.parseInt(serviceDelayIntStr);
                                break;
                            case geoRadiusPersonalKey:
                                String geoRadiusPersonalStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(geoRadiusPersonalStr);
                                geoRadiusPersonal = Integer.parseInt(geoRadiusPersonalStr);
                                break;
                            case geoRadiusVehicleKey:
                                String geoRadiusVehicleStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(geoRadiusVehicleStr);
                                geoRadiusVehicle = Integer.parseInt(geoRadiusVehicleStr);
                                break;
                            case geoLoiterPersonalKey:
                                String geoLoiterPersonalStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(geoLoiterPersonalStr);
                                geoLoiterPersonal = Integer.parseInt(geoLoiterPersonalStr);
                                break;
                            case geoLoiterVehicleKey:
                                String geoLoiterVehicleStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(geoLoiterVehicleStr);
                                geoLoiterVehicle = Integer.parseInt(geoLoiterVehicleStr);
                                break;
                            case newVersionKey:
                                String newVersionStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(newVersionStr);
                                newVersion = Integer.parseInt(newVersionStr);
                                break;
                            case newVersionMsgKey:
                                // Text members are assigned as stored, with no parsing.
                                newVersionMsg = (String) masterParams.opt(key);
                                break;
                            case defaultsServerKey:
                                defaultsServer = (String) masterParams.opt(key);
                                break;
                            case prodServerKey:
                                prodServer = (String) masterParams.opt(key);
                                break;
                            case devServerKey:
                                devServer = (String) masterParams.opt(key);
                                break;
                            case trackmeServerKey:
                                trackmeServer = (String) masterParams.opt(key);
                                break;
                        }
                    }
                }
                break;
            case helpRegistrationDataKey:
                // Same tagged-JSON read as the defaults case, reusing masterParams, masterNames
                // and key; boolean members go through Boolean.parseBoolean, so any text other than
                // true in any letter case becomes false.
                masterName = helpRegistrationDataKey;
                details = database.getCpParamByTag(masterName);
                if (details != null && details.getCount() > 0) {
                    String param = details.getString(details.getColumnIndexOrThrow(cpMasterParamColumn));
                    try {
                        masterParams = new JSONObject(param);
                        masterNames = masterParams.names();
                    }catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                }
                int hrdSize = 0;
                if (masterNames != null && masterNames.length() > 0) {
                    hrdSize = masterNames.length();
                }
                key = "";

                for (int i=0; i<hrdSize; i++) {
                    try {
                        key = masterNames.getString(i);
                    }catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    if (masterParams.opt(key) != null) {
                        switch (key) {
                            case registrationIdKey:
                                registrationId = (String) masterParams.opt(key);
                                break;
                            case prefAppRegisteredKey:
                                String prefAppRegisteredStr = (String) masterParams.opt(key);
                                prefAppRegistered = Boolean.parseBoolean(prefAppRegisteredStr);
                                break;
                            case prefMyDeviceKey:
                                prefMyDevice = (String) masterParams.opt(key);
                                break;
                            case prefMyNameKey:
                                prefMyName = (String) masterParams.opt(key);
                                break;
                            case prefMyPhoneKey:
                                prefMyPhone = (String) masterParams.opt(key);
                                break;
                            case prefMyEmailKey:
                                prefMyEmail = (String) masterParams.opt(key);
                                break;
                            case sharePhoneKey:
                                String sharePhoneStr = (String) masterParams.opt(key);
                                sharePhone = Boolean.parseBoolean(sharePhoneStr);
                                break;
                            case myAddressKey:
                                myAddress = (String) masterParams.opt(key);
                                break;
                            case myCityKey:
                                myCity = (String) masterParams.opt(key);
                                break;
                            case myStateKey:
                                myState = (String) masterParams.opt(key);
                                break;
                            case myCountryKey:
                                myCountry = (String) masterParams.opt(key);
                                break;
                            case prefMyF1NameKey:
                                prefMyF1Name = (String) masterParams.opt(key);
                                break;
                            case prefMyF1PhoneKey:
                                prefMyF1Phone = (String) masterParams.opt(key);
                                break;
                            case prefMyF1EmailKey:
                                prefMyF1Email = (String) masterParams.opt(key);
                                break;
                            case prefMyF2NameKey:
                                prefMyF2Name = (String) masterParams.opt(key);
                                break;
                            case prefMyF2PhoneKey:
                                prefMyF2Phone = (String) masterParams.opt(key);
                                break;
                            case prefMyF2EmailKey:
                                prefMyF2Email = (String) masterParams.opt(key);
                                break;
                            case bGroup1Key:
                                bGroup1 = (String) masterParams.opt(key);
                                break;
                            case bGroup2Key:
                                bGroup2 = (String) masterParams.opt(key);
                                break;
                            case bGroup3Key:
                                bGroup3 = (String) masterParams.opt(key);
                                break;
                            case distanceUnitKey:
                                distanceUnit = (String) masterParams.opt(key);
                                break;
                            case versionNameKey:
                                versionName = (String) masterParams.opt(key);
                                break;
                            case isPremiumKey:
                                String isPremiumStr = (String) masterParams.opt(key);
                                isPremium = Boolean.parseBoolean(isPremiumStr);
                                break;
                            case installDateKey:
                                installDate = (String) masterParams.opt(key);
                                break;
                            case registerDateKey:
                                registerDate = (String) masterParams.opt(key);
                                break;
                            case countryIdKey:
                                countryId = (String) masterParams.opt(key);
                                break;
                            case defEmerPoliceKey:
                                defEmerPolice = (String) masterParams.opt(key);
                                break;
                            case defEmerAmbulanceKey:
                                defEmerAmbulance = (String) masterParams.opt(key);
                                break;
                            case defEmerFireKey:
                                defEmerFire = (String) masterParams.opt(key);
                                break;
                        }
                    }
                }
                break;
            case helpRequestDataKey:
                masterName = helpRequestDataKey;
                // All help request state, including the tracking, vehicle and geofence flags that
                // processGeoFences reads, comes from this single JSON row.
                details = database.getCpParamByTag(masterName);
                if (details != null && details.getCount() > 0) {
                    String param = details.getString(details.getColumnIndexOrThrow(cpMasterParamColumn));
                    try {
                        masterParams = new JSONObject(param);
                        masterNames = masterParams.names();
                    }catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                }
                int hrqSize = 0;
                if (masterNames != null && masterNames.length() > 0) {
                    hrqSize = masterNames.length();
                }
                key = "";

                for (int i=0; i<hrqSize; i++) {
                    try {
                        key = masterNames.getString(i);
                    }catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    if (masterParams.opt(key) != null) {
                        switch (key) {
                            case helpRequestIdKey:
                                helpRequestId = (String) masterParams.opt(key);
                                break;
                            case helpRequesterNameKey:
                                helpRequesterName = (String) masterParams.opt(key);
                                break;
                            case helpRequesterPhoneKey:
                                helpRequesterPhone = (String) masterParams.opt(key);
                                break;
                            case helpDateKey:
                                helpDate = (String) masterParams.opt(key);
                                break;
                            case helpTimeKey:
                                helpTime = (String) masterParams.opt(key);
                                break;
                            case latitudeKey:
                                // Coordinates arrive as text written by Double.toString in
                                // updateMaster, for example "12.9716", and parse back to the same
                                // double.
                                String latStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(latStr);
                                currentLatitude = Double.parseDouble(latStr);
                                break;
                            case longitudeKey:
                                String longStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(longStr);
                                currentLongitude = Double.parseDouble(longStr);
                                break;
                            case helpRequesterStatusKey:
                                String helpRequesterStatusStr = (String) masterParams.opt(key);
                                helpRequesterStatus = Boolean.parseBoolean(helpRequesterStatusStr);
                                break;
                            case meAsHelperStatusKey:
                                String meAsHelperStatusStr = (String) masterParams.opt(key);
                                meAsHelperStatus = Boolean.parseBoolean(meAsHelperStatusStr);
                                break;
                            case myHelpStatusKey:
                                String myHelpStatusStr = (String) masterParams.opt(key);
                                myHelpStatus = Boolean.parseBoolean(myHelpStatusStr);
                                break;
                            case testModeKey:
                                String testModeStr = (String) masterParams.opt(key);
                                testMode = Boolean.parseBoolean(testModeStr);
                                break;
                            case emergencyKey:
                                String emergencyStr = (String) masterParams.opt(key);
                                emergency = Boolean.parseBoolean(emergencyStr);
                                break;
                            case defaultEmergencyKey:
                                String defaultEmergencyStr = (String) masterParams.opt(key);
                                defaultEmergency = Boolean.parseBoolean(defaultEmergencyStr);
                                break;
                            case emerPoliceKey:
                                emerPolice = (String) masterParams.opt(key);
                                break;
                            case emerAmbulanceKey:
                                emerAmbulance = (String) masterParams.opt(key);
                                break;
                            case emerFireKey:
                                emerFire = (String) masterParams.opt(key);
                                break;
                            case friendOnlyKey:
                                String friendOnlyStr = (String) masterParams.opt(key);
                                friendOnly = Boolean.parseBoolean(friendOnlyStr);
                                break;
                            case noSmsKey:
                                String noSmsStr = (String) masterParams.opt(key);
                                noSms = Boolean.parseBoolean(noSmsStr);
                                break;
                            case callHelperPhoneKey:
                                callHelperPhone = (String) masterParams.opt(key);
                                break;
                            case callHelperNameKey:
                                callHelperName = (String) masterParams.opt(key);
                                break;
                            case alertTypeKey:
                                alertType = (String) masterParams.opt(key);
                                break;
                            case helpDataChangedKey:
                                String helpDataChangedStr = (String) masterParams.opt(key);
                                helpDataChanged = Boolean.parseBoolean(helpDataChangedStr);
                                break;
                            case trackMeNewKey:
                                String trackMeNewStr = (String) masterParams.opt(key);
                                trackMeNew = Boolean.parseBoolean(trackMeNewStr);
                                break;
                            case trackMeStatusKey:
                                trackMeStatus = (String) masterParams.opt(key);
                                break;
                            case trackMeActiveKey:
                                String trackMeActiveStr = (String) masterParams.opt(key);
                                trackMeActive = Boolean.parseBoolean(trackMeActiveStr);
                                break;
                            case trackMeActiveNameKey:
                                trackMeActiveName = (String) masterParams.opt(key);
                                break;
                            case trackMeActiveDateKey:
                                trackMeActiveDate = (String) masterParams.opt(key);
                                break;
                            case trackMeActiveTimeKey:
                                trackMeActiveTime = (String) masterParams.opt(key);
                                break;
                            case myLocationActiveKey:
                                String myLocationActiveStr = (String) masterParams.opt(key);
                                myLocationActive = Boolean.parseBoolean(myLocationActiveStr);
                                break;
                            case mapActiveKey:
                                String mapActiveStr = (String) masterParams.opt(key);
                                mapActive = Boolean.parseBoolean(mapActiveStr);
                                break;
                            case vehicleTrackerFlagKey:
                                String vehicleTrackerFlagStr = (String) masterParams.opt(key);
                                vehicleTrackerFlag = Boolean.parseBoolean(vehicleTrackerFlagStr);
                                break;
                            case vehicleTrackerOptionKey:
                                String vehicleTrackerOptionStr = (String) masterParams.opt(key);
                                vehicleTrackerOption = Boolean.parseBoolean(vehicleTrackerOptionStr);
                                break;
                            case vehicleActiveNameKey:
                                vehicleActiveName = (String) masterParams.opt(key);
                                break;
                            case vehicleActiveOrgCodeKey:
                                vehicleActiveOrgCode = (String) masterParams.opt(key);
                                break;
                            case vehicleActiveVehCodeKey:
                                vehicleActiveVehCode = (String) masterParams.opt(key);
                                break;
                            case vehicleActiveRouteCodeKey:
                                vehicleActiveRouteCode = (String) masterParams.opt(key);
                                break;
                            case vehicleActiveDriverLicenseKey:
                                vehicleActiveDriverLicense = (String) masterParams.opt(key);
                                break;
                            // geoFenceNotify stays text and keeps its default "All" when the
                            // member is absent.
                            case geoFenceKey:
                                String geoFenceStr = (String) masterParams.opt(key);
                                geoFence = Boolean.parseBoolean(geoFenceStr);
                                break;
                            case geoFenceNotifyKey:
                                geoFenceNotify = (String) masterParams.opt(key);
                                break;
                            case geoFenceOptionKey:
                                String geoFenceOptionStr = (String) masterParams.opt(key);
                                geoFenceOption = Boolean.parseBoolean(geoFenceOptionStr);
                                break;
                            case geoFenceActiveKey:
                                String geoFenceActiveStr = (String) masterParams.opt(key);
                                geoFenceActive = Boolean.parseBoolean(geoFenceActiveStr);
                                break;
                        }
                    }
                }
                break;
            case statisticsDataKey:
                masterName = statisticsDataKey;
                // Statistics counters; every member is parsed as an int.
                details = database.getCpParamByTag(masterName);
                if (details != null && details.getCount() > 0) {
                    String param = details.getString(details.getColumnIndexOrThrow(cpMasterParamColumn));
                    try {
                        masterParams = new JSONObject(param);
                        masterNames = masterParams.names();
                    }catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                }
                int sdSize = 0;
                if (masterNames != null && masterNames.length() > 0) {
                    sdSize = masterNames.length();
                }
                key = "";

                for (int i=0; i<sdSize; i++) {
                    try {
                        key = masterNames.getString(i);
                    }catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    if (masterParams.opt(key) != null) {
                        switch (key) {
                            case statHelpInitiatedKey:
                                String statHelpInitiatedStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(statHelpInitiatedStr);
                                statHelpInitiated = Integer.parseInt(statHelpInitiatedStr);
                                break;
                            case statHelpCancelledKey:
                                String statHelpCancelledStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(statHelpCancelledStr);
                                statHelpCancelled = Integer.parseInt(statHelpCancelledStr);
                                break;
                            case statHelpRequestReceivedKey:
                                String statHelpRequestReceivedStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(statHelpRequestReceivedStr);
                                statHelpRequestReceived = Integer.parseInt(statHelpRequestReceivedStr);
                                break;
                            case statHelpRequestAcceptedKey:
                                String statHelpRequestAcceptedStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(statHelpRequestAcceptedStr);
                                statHelpRequestAccepted = Integer.parseInt(statHelpRequestAcceptedStr);
                                break;
                            case statHelpRequestRejectedKey:
                                String statHelpRequestRejectedStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(statHelpRequestRejectedStr);
                                statHelpRequestRejected = Integer.parseInt(statHelpRequestRejectedStr);
                                break;
                        }
                    }
                }
                break;

            case driverDataKey:
                masterName = driverDataKey;
                // Driver data is optional: when the tagged JSON is missing or empty, the four
                // driver fields are blanked and the case ends at the inner break, skipping the
                // member loop.
                details = database.getCpParamByTag(masterName);
                if (details != null && details.getCount() > 0) {
                    String param = details.getString(details.getColumnIndexOrThrow(cpMasterParamColumn));
                    try {
                        masterParams = new JSONObject(param);
                        masterNames = masterParams.names();
                    }catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                }
                int drSize = 0;
                if (masterNames != null && masterNames.length() > 0) {
                    drSize = masterNames.length();
                }
                if (drSize==0) {
                    vehicleDriverOrg = "";
                    vehicleDriverCode = "";
                    vehicleDriverLicense = "";
                    vehicleDriverValidity = "";
                    break;
                }
                key = "";

                for (int i=0; i<drSize; i++) {
                    try {
                        key = masterNames.getString(i);
                    }catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    if (masterParams.opt(key) != null) {
                        switch (key) {
                            case vehicleDriverOrgKey:
                                vehicleDriverOrg = (String) masterParams.opt(key);
                                break;
                            case vehicleDriverCodeKey:
                                vehicleDriverCode = (String) masterParams.opt(key);
                                break;
                            case vehicleDriverLicenseKey:
                                vehicleDriverLicense = (String) masterParams.opt(key);
                                break;
                            case vehicleDriverValidityKey:
                                vehicleDriverValidity = (String) masterParams.opt(key);
                                break;
                        }
                    }
                }
                break;
            case vehicleDataKey:
                // Rows are filtered by vehicleUserType, which must be set first; vehicleRowCount
                // is reset so an empty result reports 0.
                details = database.getVehicleTrackingByUserType(vehicleUserType);
                vehicleRowCount = 0;
                if (details != null && details.getCount() > 0) {
                    // Nine columns per vehicle, with the user id moved to the last slot.
                    vehicleData = new String[details.getCount()][9];
                    int i = 0;
                    while (!details.isAfterLast()) {
                        vehicleData[i][0] = details.getString(details.getColumnIndexOrThrow(vehicleTrackingIdColumn));
                        vehicleData[i][1] = details.getString(details.getColumnIndexOrThrow(vehicleTrackingUserTypeColumn));
                        vehicleData[i][2] = details.getString(details.getColumnIndexOrThrow(vehicleTrackingOrgColumn));
                        vehicleData[i][3] = details.getString(details.getColumnIndexOrThrow(vehicleTrackingOrgNameColumn));
                        vehicleData[i][4] = details.getString(details.getColumnIndexOrThrow(vehicleTrackingVehicleColumn));
                        vehicleData[i][5] = details.getString(details.getColumnIndexOrThrow(vehicleTrackingRouteColumn));
                        vehicleData[i][6] = details.getString(details.getColumnIndexOrThrow(vehicleTrackingRouteDescColumn));
                        vehicleData[i][7] = details.getString(details.getColumnIndexOrThrow(vehicleTrackingTrackActiveColumn));
                        vehicleData[i][8] = details.getString(details.getColumnIndexOrThrow(vehicleTrackingUserIdColumn));
                        i++;
                        details.moveToNext();
                    }
                    vehicleRowCount = details.getCount();
                }
                break;
            case locationKey:
                masterName = locationKey;
                // The last stored fix under locationKey; the locals named latitude, longitude and
                // accuracy below shadow the same-named contact-tracking fields, so only the
                // location* fields change here.
                details = database.getCpParamByTag(masterName);
                if (details != null && details.getCount() > 0) {
                    String param = details.getString(details.getColumnIndexOrThrow(cpMasterParamColumn));
                    try {
                        masterParams = new JSONObject(param);
                        masterNames = masterParams.names();
                    }catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                }
                int loSize = 0;
                if (masterNames != null && masterNames.length() > 0) {
                    loSize = masterNames.length();
                }
                key = "";

                for (int i=0; i<loSize; i++) {
                    try {
                        key = masterNames.getString(i);
                    }catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    if (masterParams.opt(key) != null ) {
                        switch (key) {
                            case locationLatitudeKey:
                                String lt = (String) masterParams.opt(key);
                                Objects.requireNonNull(lt);
                                double latitude = Double.parseDouble(lt);
                                locationLatitude = latitude;
                                break;
                            case locationLongitudeKey:
                                String ln = (String) masterParams.opt(key);
                                Objects.requireNonNull(ln);
                                double longitude = Double.parseDouble(ln);
                                locationLongitude = longitude;
                                break;
                            case locationAltitudeKey:
                                String al = (String) masterParams.opt(key);
                                Objects.requireNonNull(al);
                                double altitude = Double.parseDouble(al);
                                locationAltitude = altitude;
                                break;
                            case locationSpeedKey:
                                String sp = (String) masterParams.opt(key);
                                Objects.requireNonNull(sp);
                                double speed = Double.parseDouble(sp);
                                locationSpeed = speed;
                                break;
                            case locationAccuracyKey:
                                String ac = (String) masterParams.opt(key);
                                Objects.requireNonNull(ac);
                                double accuracy = Double.parseDouble(ac);
                                locationAccuracy = accuracy;
                                break;
                            case locationDateKey:
                                locationDate = (String) masterParams.opt(key);
                                break;
                        }
                    }
                }
                break;
            case trackMeDetailTypeKey:
                // Reads only the detail rows stored under trackMeDetailKey, so that field must
                // name the wanted trip first.
                details = database.getTrackmeDetailByKey(trackMeDetailKey);
                trackMeDetailRowCount = 0;
                if (details != null && details.getCount() > 0) {
                    // Nine slots from id through accuracy, one row per stored point.
                    trackMeDetails = new String[details.getCount()][9];
                    int i = 0;
                    while (!details.isAfterLast()) {
                        trackMeDetails[i][0] = details.getString(details.getColumnIndexOrThrow(trackmeDetailIdColumn));
                        trackMeDetails[i][1] = details.getString(details.getColumnIndexOrThrow(trackmeDetailNameColumn));
                        trackMeDetails[i][2] = details.getString(details.getColumnIndexOrThrow(trackmeDetailDateColumn));
                        trackMeDetails[i][3] = details.getString(details.getColumnIndexOrThrow(trackmeDetailTimeColumn));
                        trackMeDetails[i][4] = details.getString(details.getColumnIndexOrThrow(trackmeDetailLatitudeColumn));
                        trackMeDetails[i][5] = details.getString(details.getColumnIndexOrThrow(trackmeDetailLongitudeColumn));
                        trackMeDetails[i][6] = details.getString(details.getColumnIndexOrThrow(trackmeDetailAltitudeColumn));
                        trackMeDetails[i][7] = details.getString(details.getColumnIndexOrThrow(trackmeDetailSpeedColumn));
                        trackMeDetails[i][8] = details.getString(details.getColumnIndexOrThrow(trackmeDetailAccuracyColumn));
                        i++;
                        details.moveToNext();
                    }
                    trackMeDetailRowCount = details.getCount();
                }
                break;
            case trackMeSummaryKey:
                // Copies every summary row; index 4 is set to "false" rather than read from the
                // table, giving each row a flag slot that starts unset.
                details = database.getTrackmeSummaryList();
                trackMeSummaryRowCount = 0;
                if (details != null && details.getCount() > 0) {
                    trackMeSummaries = new String[details.getCount()][9];
                    int i = 0;
                    while (!details.isAfterLast()) {
                        this.trackMeSummaries[i][0] = details.getString(details.getColumnIndexOrThrow(trackmeSummaryIdColumn));
                        this.trackMeSummaries[i][1] = details.getString(details.getColumnIndexOrThrow(trackmeSummaryNameColumn));
                        this.trackMeSummaries[i][2] = details.getString(details.getColumnIndexOrThrow(trackmeSummaryDateColumn));
                        this.trackMeSummaries[i][3] = details.getString(details.getColumnIndexOrThrow(trackmeSummaryTimeColumn));
                        this.trackMeSummaries[i][4] = "false";
                        this.trackMeSummaries[i][5] = details.getString(details.getColumnIndexOrThrow(trackmeSummaryTypeColumn));
                        this.trackMeSummaries[i][6] = details.getString(details.getColumnIndexOrThrow(trackmeSummaryHelpRequestIdColumn));
                        this.trackMeSummaries[i][7] = details.getString(details.getColumnIndexOrThrow(trackmeSummaryOrgColumn));
                        this.trackMeSummaries[i][8] = details.getString(details.getColumnIndexOrThrow(trackmeSummaryRouteColumn));
                        i++;
                        details.moveToNext();
                    }
                    trackMeSummaryRowCount = details.getCount();
                }
                break;
            case currentLocationKey:
                // Reads every saved place, including ones with geofencing off; processGeoFences
                // applies the geofence filter on index 8 itself.
                details = database.getLocationList();
                currentLocationCount = 0;
                if (details != null && details.getCount() > 0) {
                    currentLocations = new String[details.getCount()][10];
                    int i = 0;
                    while (!details.isAfterLast()) {
                        currentLocations[i][0] = details.getString(details.getColumnIndexOrThrow(locationListIdColumn));
                        currentLocations[i][1] = details.getString(details.getColumnIndexOrThrow(locationListNameColumn));
                        currentLocations[i][2] = details.getString(details.getColumnIndexOrThrow(locationListDateColumn));
                        currentLocations[i][3] = details.getString(details.getColumnIndexOrThrow(locationListTimeColumn));
                        currentLocations[i][4] = details.getString(details.getColumnIndexOrThrow(locationListLatitudeColumn));
                        currentLocations[i][5] = details.getString(details.getColumnIndexOrThrow(locationListLongitudeColumn));
                        currentLocations[i][6] = details.getString(details.getColumnIndexOrThrow(locationListAltitudeColumn));
                        // Index 7 is filled with "false" for every row and not read from the
                        // table.
                        currentLocations[i][7] = "false";
                        currentLocations[i][8] = details.getString(details.getColumnIndexOrThrow(locationListGeofenceColumn));
                        currentLocations[i][9] = details.getString(details.getColumnIndexOrThrow(locationListGeoradColumn));
                        i++;
                        details.moveToNext();
                    }
                    currentLocationCount = details.getCount();
                }
                break;
            case subscriptionKey:
                masterName = subscriptionKey;
                // Subscription members; only subsAmountPaid is parsed, as a double, and every
                // other member is copied as text.
                details = database.getCpParamByTag(masterName);
                if (details != null && details.getCount() > 0) {
                    String param = details.getString(details.getColumnIndexOrThrow(cpMasterParamColumn));
                    try {
                        masterParams = new JSONObject(param);
                        masterNames = masterParams.names();
                    }catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                }
                int subscriptionSize = 0;
                if (masterNames != null && masterNames.length() > 0) {
                    subscriptionSize = masterNames.length();
                }
                key = "";

                for (int i=0; i<subscriptionSize; i++) {
                    try {
                        key = masterNames.getString(i);
                    }catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    if (masterParams.opt(key) != null) {
                        switch (key) {
                            case subsAmountPaidKey:
                                String subsAmountPaidStr = (String) masterParams.opt(key);
                                Objects.requireNonNull(subsAmountPaidStr);
                                subsAmountPaid = Double.parseDouble(subsAmountPaidStr);
                                break;
                            case subsEmailKey:
                                subsEmail = (String) masterParams.opt(key);
                                break;
                            case subsGroupIdKey:
                                subsGroupId = (String) masterParams.opt(key);
                                break;
                            case subsFreqKey:
                                subsFreq = (String) masterParams.opt(key);
                                break;
                            case startDateKey:
                                startDate = (String) masterParams.opt(key);
                                break;
                            case endDateKey:
                                endDate = (String) masterParams.opt(key);
                                break;
                            case messageKey:
                                subsMessage = (String) masterParams.opt(key);
                                break;
                            case subsOrgNameKey:
                                subsOrgName = (String) masterParams.opt(key);
                                break;
                            case subsOrgCodeKey:
                                subsOrgCode = (String) masterParams.opt(key);
                                break;
                            case subsPaidDateKey:
                                subsPaidDate = (String) masterParams.opt(key);
                                break;
                            case serverKey:
                                subsServer = (String) masterParams.opt(key);
                                break;
                            case subsStatusKey:
                                subsStatus = (String) masterParams.opt(key);
                                break;
                            case subsTypeKey:
                                subsType = (String) masterParams.opt(key);
                                break;

                        }
                    }
                }
                break;
            case contactTrackingKey:
                // Reads every contact_tracking row, fifteen columns each, with the count reset
                // first so an empty result reports 0.
                details = database.getContactTrackingList();
                contactTrackingRowCount = 0;
                if (details != null && details.getCount() > 0) {
                    contactTrackings = new String[details.getCount()][15];
                    int i = 0;
                    while (!details.isAfterLast()) {

                        contactTrackings[i][0] = details.getString(details.getColumnIndexOrThrow(contactTrackingIdColumn));
                        contactTrackings[i][1] = details.getString(details.getColumnIndexOrThrow(contactTrackingSprpKeyColumn));
                        contactTrackings[i][2] = details.getString(details.getColumnIndexOrThrow(contactTrackingTypeColumn));
                        contactTrackings[i][3] = details.getString(details.getColumnIndexOrThrow(contactTrackingNameColumn));
                        contactTrackings[i][4] = details.getString(details.getColumnIndexOrThrow(contactTrackingPhoneColumn));
                        contactTrackings[i][5] = details.getString(details.getColumnIndexOrThrow(contactTrackingDateColumn));
                        contactTrackings[i][6] = details.getString(details.getColumnIndexOrThrow(contactTrackingTimeColumn));
                        contactTrackings[i][7] = details.getString(details.getColumnIndexOrThrow(contactTrackingLatitudeColumn));
                        contactTrackings[i][8] = details.getString(details.getColumnIndexOrThrow(contactTrackingLongitudeColumn));
                        contactTrackings[i][9] = details.getString(details.getColumnIndexOrThrow(contactTrackingAltitudeColumn));
                        contactTrackings[i][10] = details.getString(details.getColumnIndexOrThrow(contactTrackingStatusColumn));
                        contactTrackings[i][11] = details.getString(details.getColumnIndexOrThrow(contactTrackingDurationColumn));
                        contactTrackings[i][12] = details.getString(details.getColumnIndexOrThrow(contactTrackingUnitColumn));
                        contactTrackings[i][13] = details.getString(details.getColumnIndexOrThrow(contactTrackingRequestDtmColumn));
                        contactTrackings[i][14] = details.getString(details.getColumnIndexOrThrow(contactTrackingValidityDtmColumn));

                        i++;
                        details.moveToNext();
                    }
                    contactTrackingRowCount = details.getCount();
                }
                break;

            case adminDataKey:
                masterName = adminDataKey;
                // As with driver data, a missing or empty JSON blanks four admin fields and ends
                // the case; adminUserId is not among them and keeps its value.
                details = database.getCpParamByTag(masterName);
                if (details != null && details.getCount() > 0) {
                    String param = details.getString(details.getColumnIndexOrThrow(cpMasterParamColumn));
                    try {
                        masterParams = new JSONObject(param);
                        masterNames = masterParams.names();
                    }catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                }
                int adSize = 0;
                if (masterNames != null && masterNames.length() > 0) {
                    adSize = masterNames.length();
                }
                if (adSize==0) {
                    adminOrg = "";
                    adminOrgName = "";
                    adminCode = "";
                    adminActive = "";
                    break;
                }
                key = "";

                for (int i=0; i<adSize; i++) {
                    try {
                        key = masterNames.getString(i);
                    }catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    if (masterParams.opt(key) != null) {
                        switch (key) {
                            case adminOrgKey:
                                adminOrg = (String) masterParams.opt(key);
                                break;
                            case adminOrgNameKey:
                                adminOrgName = (String) masterParams.opt(key);
                                break;
                            case adminUserIdKey:
                                adminUserId = (String) masterParams.opt(key);
                                break;
                            case adminCodeKey:
                                adminCode = (String) masterParams.opt(key);
                                break;
                            case adminActiveKey:
                                adminActive = (String) masterParams.opt(key);
                                break;
                        }
                    }
                }
                break;

            case adminRouteDataKey:
                // Each admin list case follows one pattern: reset the count, allocate one row per
                // cursor row, copy the columns by name, then set the count to the cursor size.
                details = database.getAdminRouteList();
                adminRouteRowCount = 0;
                if (details != null && details.getCount() > 0) {
                    adminRoutes = new String[details.getCount()][4];
                    int i = 0;
                    while (!details.isAfterLast()) {
                        this.adminRoutes[i][0] = details.getString(details.getColumnIndexOrThrow(adminRouteIdColumn));
                        this.adminRoutes[i][1] = details.getString(details.getColumnIndexOrThrow(adminRouteRouteColumn));
                        this.adminRoutes[i][2] = details.getString(details.getColumnIndexOrThrow(adminRouteRouteDescColumn));
                        this.adminRoutes[i][3] = details.getString(details.getColumnIndexOrThrow(adminRouteTrackActiveColumn));

                        i++;
                        details.moveToNext();
                    }
                    adminRouteRowCount = details.getCount();
                }
                break;
            case adminVehicleDataKey:
                details = database.getAdminVehicleList();
                adminVehicleRowCount = 0;
                if (details != null && details.getCount() > 0) {
                    adminVehicles = new String[details.getCount()][12];
                    int i = 0;
                    while (!details.isAfterLast()) {
                        this.adminVehicles[i][0] = details.getString(details.getColumnIndexOrThrow(adminVehicleIdColumn));
                        this.adminVehicles[i][1] = details.getString(details.getColumnIndexOrThrow(adminVehicleVehicleColumn));
                        this.adminVehicles[i][2] = details.getString(details.getColumnIndexOrThrow(adminVehicleVehicleTypeColumn));
                        this.adminVehicles[i][3] = details.getString(details.getColumnIndexOrThrow(adminVehicleCapacityMaxColumn));
                        this.adminVehicles[i][4] = details.getString(details.getColumnIndexOrThrow(adminVehicleCapacityUtilizedColumn));
                        this.adminVehicles[i][5] = details.getString(details.getColumnIndexOrThrow(adminVehicleLatitudeColumn));
                        this.adminVehicles[i][6] = details.getString(details.getColumnIndexOrThrow(adminVehicleLongitudeColumn));
                        this.adminVehicles[i][7] = details.getString(details.getColumnIndexOrThrow(adminVehicleAltitudeColumn));
                        this.adminVehicles[i][8] = details.getString(details.getColumnIndexOrThrow(adminVehicleActiveRouteColumn));
                        this.adminVehicles[i][9] = details.getString(details.getColumnIndexOrThrow(adminVehicleActiveDriverNameColumn));
                        this.adminVehicles[i][10] = details.getString(details.getColumnIndexOrThrow(adminVehicleActiveDriverPhoneColumn));
                        this.adminVehicles[i][11] = details.getString(details.getColumnIndexOrThrow(adminVehicleActiveDriverEmailColumn));

                        i++;
                        details.moveToNext();
                    }
                    adminVehicleRowCount = details.getCount();
                }
                break;
            case adminCapacityDataKey:
                details = database.getAdminCapacityList();
                adminCapRowCount = 0;
                if (details != null && details.getCount() > 0) {
                    adminCapacities = new String[details.getCount()][7];
                    int i = 0;
                    while (!details.isAfterLast()) {
                        this.adminCapacities[i][0] = details.getString(details.getColumnIndexOrThrow(adminCapacityIdColumn));
                        this.adminCapacities[i][1] = details.getString(details.getColumnIndexOrThrow(adminCapacityVehicleCodeColumn));
                        this.adminCapacities[i][2] = details.getString(details.getColumnIndexOrThrow(adminCapacityRouteCodeColumn));
                        this.adminCapacities[i][3] = details.getString(details.getColumnIndexOrThrow(adminCapacityVehicleTypeColumn));
                        this.adminCapacities[i][4] = details.getString(details.getColumnIndexOrThrow(adminCapacityCapMaxColumn));
                        this.adminCapacities[i][5] = details.getString(details.getColumnIndexOrThrow(adminCapacityCapUtilColumn));
                        this.adminCapacities[i][6] = details.getString(details.getColumnIndexOrThrow(adminCapacityActiveColumn));

                        i++;
                        details.moveToNext();
                    }
                    adminCapRowCount = details.getCount();
                }
                break;
            case adminDriverDataKey:
                details = database.getAdminDriverList();
                adminDriverRowCount = 0;
                if (details != null && details.getCount() > 0) {
                    adminDrivers = new String[details.getCount()][9];
                    int i = 0;
                    while (!details.isAfterLast()) {
                        this.adminDrivers[i][0] = details.getString(details.getColumnIndexOrThrow(adminDriverIdColumn));
                        this.adminDrivers[i][1] = details.getString(details.getColumnIndexOrThrow(adminDriverCodeColumn));
                        this.adminDrivers[i][2] = details.getString(details.getColumnIndexOrThrow(adminDriverNameColumn));
                        this.adminDrivers[i][3] = details.getString(details.getColumnIndexOrThrow(adminDriverPhoneColumn));
                        this.adminDrivers[i][4] = details.getString(details.getColumnIndexOrThrow(adminDriverEmailColumn));
                        this.adminDrivers[i][5] = details.getString(details.getColumnIndexOrThrow(adminDriverLicenseColumn));
                        this.adminDrivers[i][6] = details.getString(details.getColumnIndexOrThrow(adminDriverValidityColumn));
                        this.adminDrivers[i][7] = details.getString(details.getColumnIndexOrThrow(adminDriverActiveVehicleColumn));
                        this.adminDrivers[i][8] = details.getString(details.getColumnIndexOrThrow(adminDriverActiveRouteColumn));

                        i++;
                        details.moveToNext();
                    }
                    adminDriverRowCount = details.getCount();
                }
                break;
            case waypointsKey:
                // Reads every waypoint without filtering by org or route; processGeoFences makes a
                // geofence from each row returned.
                details = database.getWaypointsList();
                waypointRowCount = 0;
                if (details != null && details.getCount() > 0) {
                    waypoints = new String[details.getCount()][7];
                    int i = 0;
                    while (!details.isAfterLast()) {
                        waypoints[i][0] = details.getString(details.getColumnIndexOrThrow(waypointsIdColumn));
                        waypoints[i][1] = details.getString(details.getColumnIndexOrThrow(waypointsOrgColumn));
                        waypoints[i][2] = details.getString(details.getColumnIndexOrThrow(waypointsRouteColumn));
                        waypoints[i][3] = details.getString(details.getColumnIndexOrThrow(waypointsCounterColumn));
                        waypoints[i][4] = details.getString(details.getColumnIndexOrThrow(waypointsNameColumn));
                        waypoints[i][5] = details.getString(details.getColumnIndexOrThrow(waypointsLatitudeColumn));
                        waypoints[i][6] = details.getString(details.getColumnIndexOrThrow(waypointsLongitudeColumn));

                        i++;
                        details.moveToNext();
                    }
                    waypointRowCount = details.getCount();
                }
                break;


        }
        // Closes the only cursor opened in this call; for a typeKey matching no case details stays
        // null and nothing is closed.
        if (details != null) details.close();

    }

    //---------------------------------
    // Process GeoFenceActive
    //---------------------------------
    public void processGeoFences(boolean interim) {
        // Replaces the registered geofences: it removes every geofence under the shared
        // PendingIntent, starts a new geofenceList, fills it from waypoints while vehicle tracking
        // is on or from saved places otherwise, and registers the list only if it holds at least
        // one entry. It uses whatever the flag, radius and loiter fields hold, so stored help
        // request and defaults values take effect only if those groups were loaded first.
        String TAG = logPrefix + "_process_geoFences";
        AppUtils.addCrashKey(TAG, "process_geoFences", "string");

        // All previous geofences are dropped first, so a call that ends with an empty list leaves
        // none registered.
        removeAllGeoFences();
        geofenceList = new ArrayList<Geofence>();
        // vehicleTrackerFlag comes from the help request group, so its loaded value decides
        // between vehicle waypoints and personal places.
        if (vehicleTrackerFlag)  {
            // With interim true and vehicle tracking on, only a message is shown and the list
            // stays empty, so after the removal above no geofence stays active.
            if (interim) {
                try {
                    lastMessage = "Currently Vehicle Tracking is active!!\nGeofence will be activated once vehicle tracking is complete.";
                    AppUtils.showToast(lastMessage, Toast.LENGTH_LONG);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }else {
                // intervalMs is set before createGeofence runs because createGeofence reads it for
                // every geofence it builds.
                intervalMs = geoLoiterVehicle;
                loadMaster(waypointsKey);
                // waypointRowCount bounds the loop, so rows past it in an older, larger waypoints
                // array are never used.
                for (int i = 0; i < waypointRowCount; i++) {
                    // Waypoint coordinates are stored as text and parsed here; with
                    // geoRadiusVehicle 100 each waypoint becomes a 100 m circle whose request id
                    // is the waypoint name.
                    createGeofence(waypoints[i][4],
                            Double.parseDouble(waypoints[i][5]),
                            Double.parseDouble(waypoints[i][6]),
                            geoRadiusVehicle);
                }
            }
        }else {
            // Personal places use the personal loitering delay and each place's own stored radius
            // instead of geoRadiusPersonal.
            intervalMs = geoLoiterPersonal;
            loadMaster(currentLocationKey);
            for (int i = 0; i < currentLocationCount; i++) {
                // With limited functionality only the predefined locations get a geofence
                if (!prefs.getBoolean("limitedFunctionality", false)
                        || currentLocations[i][1].equals("Home")
                        || currentLocations[i][1].equals("Office")
                        || currentLocations[i][1].equals("Parking")
                        || currentLocations[i][1].equals("School")) {
                    // Only rows whose stored geofence text is exactly "true" are added; the radius
                    // text at index 9, for example "100", becomes a 100 m circle.
                    if (currentLocations[i][8].equals("true")) {
                        createGeofence(currentLocations[i][1],
                                Double.parseDouble(currentLocations[i][4]),
                                Double.parseDouble(currentLocations[i][5]),
                                Integer.parseInt(currentLocations[i][9]));
                    }
                }

            }
        }
        // addGeoFences runs only for a non-empty list, so no request with zero geofences is sent.
        if (geofenceList != null && geofenceList.size() > 0) {
            addGeoFences();
        }

    }
    // ---------------------------------
    public void removeAllGeoFences() {
        // Removes every geofence registered under the shared PendingIntent; it returns without
        // acting when both fine and coarse location are denied, and attaches no listener, so its
        // outcome is not reported.
        String TAG = logPrefix + "_removeGeoFences_all";
        AppUtils.addCrashKey(TAG,"removeGeoFences_all", "string");

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return;
        }
        // getGeofencePendingIntent creates the PendingIntent if this instance has none yet, which
        // still reaches earlier geofences as long as the request code and intent match those used
        // when they were added.
        geofencingClient.removeGeofences(getGeofencePendingIntent());
    }
    // ========================================
    public void removeGeofence(List ids) {
        // Removes only the geofences whose request ids are in ids, which are the names
        // createGeofence used. On success it clears currentLocationGeofence and saves the current
        // location row, so currentLocationName should name the place being removed; both outcomes
        // end with a refresh_location_list broadcast.
        String TAG = logPrefix + "_removeGeofence";
        AppUtils.addCrashKey(TAG,String.valueOf(ids), "string");

        // removeGeofences with a list takes request ids rather than the PendingIntent; the
        // listeners are tied to this activity as in addGeoFences.
        geofencingClient.removeGeofences(ids)
                .addOnSuccessListener(this, new OnSuccessListener<Void>() {  // Geofence removed
                    @Override
                    public void onSuccess(Void v) {
                        try {
                            lastMessage = getString(R.string.strGeofenceRemoved);
                            AppUtils.showToast(lastMessage, Toast.LENGTH_SHORT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Update Geofence in CurrentLocation record
                        currentLocationGeofence = "false";
                        updateMaster(currentLocationKey);
                        // Send update to refresh View -----------------
                        AppUtils.sendUpdateBroadcast(context,
                                "refresh_location_list",
                                "refresh",
                                "","","",
                                "","","");
                        //----------------------------------------------
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() { // Geofence not removed
                    @Override
                    public void onFailure(Exception e) {
                        try {
                            // The failure text is e.toString(), the exception class name followed
                            // by its message.
                            lastMessage = e.toString();
                            AppUtils.showToast(lastMessage, Toast.LENGTH_LONG);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        // Send update to refresh View -----------------
                        AppUtils.sendUpdateBroadcast(context,
                                "refresh_location_list",
                                "refresh",
                                "","","",
                                "","","");
                        //----------------------------------------------
                    }
                });
    }

    //--------------------------
    // Update Values in Master Tables
    public void updateMaster(String typeKey){
        // Writes one data group chosen by typeKey. Flat groups become a map of string values,
        // serialised with new JSONObject(map).toString() and stored in cp_master under the tag
        // typeKey, reusing the tag's row id or taking max id + 1. Table groups pass their row
        // fields to the matching insert method with an id from currentId, a name lookup or max id
        // + 1. A typeKey matching no case writes nothing.
        String TAG = logPrefix+"_updateMaster";
        AppUtils.addCrashKey(TAG,typeKey, "string");
        // At most one query cursor and one max-id cursor are opened per call, and both are closed
        // at the end.
        Cursor details = null, resultCursor = null;

        // Shared by all JSON branches; a HashMap has no fixed order, so member order in the stored
        // JSON may vary between writes, which loadMaster does not rely on.
        Map<String, String> map = new HashMap<>();
        switch (typeKey) {
            case broadcastTypeKey:
                // For a new broadcast the id is the table's max id + 1 and is kept in currentId,
                // so a second call without resetting currentId writes that same id again; with max
                // id 41 both the row and currentId become 42.
                if (currentId == -1) { // new
                    details = database.getMaxId(groupBroadcastTable);
                    currentId = details.getInt(details.getColumnIndexOrThrow(groupBroadcastIdColumn)) + 1;
                }
                // Passes currentId and the broadcast fields in the order insertGroupBroadcast
                // takes them, with group before date and the message after time, unlike the column
                // order loadMaster uses.
                database.insertGroupBroadcast(
                        currentId,
                        broadcastMessageType, broadcastGroup, broadcastDate, broadcastTime,
                        broadcastMessage, broadcastFrom, broadcastPhone, broadcastLat, broadcastLong,
                        broadcastCount, broadcastRStatus, broadcastDStatus, broadcastHelpId
                );
                break;
            case helperDataKey:
                // id is declared in this case and reused by later cases because switch cases share
                // one scope; this helper branch itself does not use it.
                int id = 0;
                // Writes the first helperDataCount rows of helperData; column 0 must be integer
                // text, as Integer.valueOf throws NumberFormatException otherwise.
                for (int i=0; i<helperDataCount; i++) {
                    database.insertHelperData(Integer.valueOf(helperData[i][0]),
                            helperData[i][1], helperData[i][2], helperData[i][3], helperData[i][4], helperData[i][5],
                            helperData[i][6], helperData[i][7], helperData[i][8], helperData[i][9]
                    );
                }
                break;
            case defaultsKey:

                // Every value is converted to text to match loadMaster, which parses text back;
                // for example activeAccuracy 35.0 is stored as "35.0".
                map.put(activeIntKey, String.valueOf(activeInt));
                map.put(activeFastIntKey, String.valueOf(activeFastInt));
                map.put(activePriorityKey, String.valueOf(activePriority));
                map.put(activeMaxWaitTimeKey, String.valueOf(activeMaxWaitTime));
                map.put(activeDeltaLocKey, String.valueOf(activeDeltaLoc));
                map.put(activeAccuracyKey, String.valueOf(activeAccuracy));
                map.put(inactiveIntKey, String.valueOf(inactiveInt));
                map.put(inactiveFastIntKey, String.valueOf(inactiveFastInt));
                map.put(inactivePriorityKey, String.valueOf(inactivePriority));
                map.put(inactiveMaxWaitTimeKey, String.valueOf(inactiveMaxWaitTime));
                map.put(inactiveDeltaLocKey, String.valueOf(inactiveDeltaLoc));
                map.put(inactiveAccuracyKey, String.valueOf(inactiveAccuracy));
                map.put(serviceDelayIntKey, String.valueOf(serviceDelayInt));
                map.put(newVersionKey, String.valueOf(newVersion));
                // newVersionMsg and the server fields are already text and go in unchanged.
                map.put(newVersionMsgKey, newVersionMsg);
                map.put(geoRadiusPersonalKey, String.valueOf(geoRadiusPersonal));
                map.put(geoRadiusVehicleKey, String.valueOf(geoRadiusVehicle));
                map.put(geoLoiterPersonalKey, String.valueOf(geoLoiterPersonal));
                map.put(geoLoiterVehicleKey, String.valueOf(geoLoiterVehicle));
                map.put(defaultsServerKey, defaultsServer);
                map.put(prodServerKey, prodServer);
                map.put(devServerKey, devServer);
                map.put(trackmeServerKey, trackmeServer);

                // queryIdByColumn finds the cp_master row whose tag equals typeKey; reusing its id
                // keeps one row per tag, and only when none exists is max id + 1 taken, for
                // example 7 + 1 = 8.
                details = database.queryIdByColumn(typeKey, cpMasterTagColumn, cpMasterTable);
                if (details != null && details.getCount() > 0) {
                    id = details.getInt(details.getColumnIndexOrThrow(cpMasterIdColumn));
                }else {
                    resultCursor = database.getMaxId(cpMasterTable);
                    id = resultCursor.getInt(resultCursor.getColumnIndexOrThrow(cpMasterIdColumn)) + 1;
                }
                // The whole group is rewritten in one call, so every member is refreshed from the
                // current fields, including ones not changed since loading.
                database.insertCpMaster(id, new JSONObject(map).toString(), typeKey);

                break;
            case helpRegistrationDataKey:

                // Booleans go in as "true" or "false" through String.valueOf, the form
                // Boolean.parseBoolean reads back in loadMaster.
                map.put(registrationIdKey, registrationId);
                map.put(prefAppRegisteredKey, String.valueOf(prefAppRegistered));
                map.put(prefMyDeviceKey, prefMyDevice);
                map.put(prefMyNameKey, prefMyName);
                map.put(prefMyPhoneKey, prefMyPhone);
                map.put(prefMyEmailKey, prefMyEmail);
                map.put(sharePhoneKey, String.valueOf(sharePhone));
                map.put(myAddressKey, myAddress);
                map.put(myCityKey, myCity);
                map.put(myStateKey, myState);
                map.put(myCountryKey ,myCountry);
                map.put(prefMyF1NameKey, prefMyF1Name);
                map.put(prefMyF1PhoneKey, prefMyF1Phone);
                map.put(prefMyF1EmailKey, prefMyF1Email);
                map.put(prefMyF2NameKey, prefMyF2Name);
                map.put(prefMyF2PhoneKey, prefMyF2Phone);
                map.put(prefMyF2EmailKey, prefMyF2Email);
                map.put(bGroup1Key, bGroup1);
                map.put(bGroup2Key, bGroup2);
                map.put(bGroup3Key, bGroup3);
                map.put(distanceUnitKey, distanceUnit);
                map.put(versionNameKey, versionName);
                map.put(isPremiumKey, String.valueOf(isPremium));
                map.put(installDateKey, installDate);
                map.put(registerDateKey, registerDate);
                map.put(countryIdKey, countryId);
                map.put(defEmerPoliceKey, defEmerPolice);
                map.put(defEmerAmbulanceKey, defEmerAmbulance);
                map.put(defEmerFireKey, defEmerFire);

                details = database.queryIdByColumn(typeKey, cpMasterTagColumn, cpMasterTable);
                if (details != null && details.getCount() > 0) {
                    id = details.getInt(details.getColumnIndexOrThrow(cpMasterIdColumn));
                }else {
                    resultCursor = database.getMaxId(cpMasterTable);
                    id = resultCursor.getInt(resultCursor.getColumnIndexOrThrow(cpMasterIdColumn)) + 1;
                }
                database.insertCpMaster(id, new JSONObject(map).toString(), typeKey);

                break;
            case statisticsDataKey:

                // These literal names equal the stat*Key constants that loadMaster switches on, so
                // the counts round-trip; statHelpInitiated 3 is stored as "3".
                map.put("StatHelpInitiated", String.valueOf(statHelpInitiated));
                map.put("StatHelpCancelled", String.valueOf(statHelpCancelled));
                map.put("StatHelpRequestReceived", String.valueOf(statHelpRequestReceived));
                map.put("StatHelpRequestAccepted", String.valueOf(statHelpRequestAccepted));
                map.put("StatHelpRequestRejected", String.valueOf(statHelpRequestRejected));

                details = database.queryIdByColumn(typeKey, cpMasterTagColumn, cpMasterTable);
                if (details != null && details.getCount() > 0) {
                    id = details.getInt(details.getColumnIndexOrThrow(cpMasterIdColumn));
                }else {
                    resultCursor = database.getMaxId(cpMasterTable);
                    id = resultCursor.getInt(resultCursor.getColumnIndexOrThrow(cpMasterIdColumn)) + 1;
                }
                database.insertCpMaster(id, new JSONObject(map).toString(), typeKey);

                break;
            case helpRequestDataKey:

                // Coordinates are stored with Double.toString, so 12.9716 becomes "12.9716" and
                // 0.0 becomes "0.0", both read back unchanged by Double.parseDouble.
                String latitudeStr = Double.toString(currentLatitude);
                String longitudeStr = Double.toString(currentLongitude);

                map.put(helpRequestIdKey, helpRequestId);
                map.put(helpRequesterNameKey, helpRequesterName);
                map.put(helpRequesterPhoneKey, helpRequesterPhone);
                map.put(helpDateKey, helpDate);
                map.put(helpTimeKey, helpTime);
                // myHelpStatus, helpRequesterStatus and meAsHelperStatus are written as "true" or
                // "false" and read back by Boolean.parseBoolean.
                map.put(myHelpStatusKey, String.valueOf(myHelpStatus));
                map.put(helpRequesterStatusKey, String.valueOf(helpRequesterStatus));
                map.put(meAsHelperStatusKey, String.valueOf(meAsHelperStatus));
                map.put(latitudeKey, latitudeStr);
                map.put(longitudeKey, longitudeStr);
                map.put(testModeKey, String.valueOf(testMode));
                map.put(emergencyKey, String.valueOf(emergency));
                map.put(defaultEmergencyKey, String.valueOf(defaultEmergency));
                map.put(emerPoliceKey, emerPolice);
                map.put(emerAmbulanceKey, emerAmbulance);
                map.put(emerFireKey, emerFire);
                map.put(friendOnlyKey, String.valueOf(friendOnly));
                map.put(noSmsKey, String.valueOf(noSms));
                map.put(callHelperPhoneKey, callHelperPhone);
                map.put(callHelperNameKey, callHelperName);
                map.put(alertTypeKey, alertType);
                map.put(helpDataChangedKey, String.valueOf(helpDataChanged));
                //-----------------
                map.put(trackMeNewKey, String.valueOf(trackMeNew));
                map.put(trackMeStatusKey, trackMeStatus);
                map.put(trackMeActiveKey, String.valueOf(trackMeActive));
                // String.valueOf on these String fields turns a null into the text "null" rather
                // than storing no value.
                map.put(trackMeActiveNameKey, String.valueOf(trackMeActiveName));
                map.put(trackMeActiveDateKey, String.valueOf(trackMeActiveDate));
                map.put(trackMeActiveTimeKey, String.valueOf(trackMeActiveTime));
                map.put(myLocationActiveKey, String.valueOf(myLocationActive));
                map.put(mapActiveKey, String.valueOf(mapActive));
                map.put(vehicleTrackerFlagKey, String.valueOf(vehicleTrackerFlag));
                map.put(vehicleTrackerOptionKey, String.valueOf(vehicleTrackerOption));
                map.put(vehicleActiveNameKey, vehicleActiveName);
                map.put(vehicleActiveOrgCodeKey, vehicleActiveOrgCode);
                map.put(vehicleActiveVehCodeKey, vehicleActiveVehCode);
                map.put(vehicleActiveRouteCodeKey, vehicleActiveRouteCode);
                map.put(vehicleActiveDriverLicenseKey, vehicleActiveDriverLicense);
                // The geofence flags written here are read back into geoFence, geoFenceOption and
                // geoFenceActive; geoFenceNotify passes through String.valueOf and stays text.
                map.put(geoFenceKey, String.valueOf(geoFence));
                map.put(geoFenceNotifyKey, String.valueOf(geoFenceNotify));
                map.put(geoFenceOptionKey, String.valueOf(geoFenceOption));
                map.put(geoFenceActiveKey, String.valueOf(geoFenceActive));

                details = database.queryIdByColumn(typeKey, cpMasterTagColumn, cpMasterTable);
                if (details != null && details.getCount() > 0) {
                    id = details.getInt(details.getColumnIndexOrThrow(cpMasterIdColumn));
                }else {
                    resultCursor = database.getMaxId(cpMasterTable);
                    id = resultCursor.getInt(resultCursor.getColumnIndexOrThrow(cpMasterIdColumn)) + 1;
                }
                database.insertCpMaster(id, new JSONObject(map).toString(), typeKey);

                break;
            case driverDataKey:
                // Driver data is written even when all four fields are blank; the stored JSON then
                // has four empty members, so loadMaster sees a size above zero and copies the
                // blanks rather than taking its blanking path.
                map.put(vehicleDriverOrgKey, vehicleDriverOrg);
                map.put(vehicleDriverCodeKey, vehicleDriverCode);
                map.put(vehicleDriverLicenseKey, vehicleDriverLicense);
                map.put(vehicleDriverValidityKey, vehicleDriverValidity);

                details = database.queryIdByColumn(typeKey, cpMasterTagColumn, cpMasterTable);
                if (details != null && details.getCount() > 0) {
                    id = details.getInt(details.getColumnIndexOrThrow(cpMasterIdColumn));
                }else {
                    resultCursor = database.getMaxId(cpMasterTable);
                    id = resultCursor.getInt(resultCursor.getColumnIndexOrThrow(cpMasterIdColumn)) + 1;
                }
                database.insertCpMaster(id, new JSONObject(map).toString(), typeKey);

                break;
            case currentLocationKey:

                // Predefined locations have fixed ids, custom ones start at 5
                int newId = 4;
                // The name is compared with localised string resources: Home gets id 1, Office 2,
                // School 3, and Parking keeps 4 because the last test excludes it; any other name
                // reuses the id of a row with that name or takes max id + 1.
                if (currentLocationName.equals(getString(R.string.strHome))) {
                    newId = 1;
                } else if (currentLocationName.equals(getString(R.string.strOffice))) {
                    newId = 2;
                } else if (currentLocationName.equals(getString(R.string.strSchool))) {
                    newId = 3;
                } else if (!currentLocationName.equals(getString(R.string.strParking))) {
                    // A custom name is looked up in location_list by its name column, so saving an
                    // existing custom place again reuses its id instead of taking a new one.
                    details = database.queryIdByColumn(currentLocationName, locationListNameColumn, locationListTable);
                    if (details != null && details.getCount() > 0) {
                        newId = details.getInt(details.getColumnIndexOrThrow("id"));
                    }else {
                        resultCursor = database.getMaxId(locationListTable);
                        newId = resultCursor.getInt(resultCursor.getColumnIndexOrThrow("id")) + 1;
                        // Custom places never take ids 1 to 4: with max id 3 the result 4 is
                        // raised to 5, while max id 9 gives 10.
                        if (newId<5) newId = 5;
                    }
                }
                // Coordinates and altitude become text through Double.toString and the radius
                // through String.valueOf; currentLocationGeofence is written as given, so it
                // should be "true" or "false" to match processGeoFences.
                database.insertLocationList(newId,
                        currentLocationName, currentLocationDate, currentLocationTime,
                        Double.toString(currentLocationLatitude),
                        Double.toString(currentLocationLongitude),
                        Double.toString(currentLocationAltitude),
                        currentLocationGeofence, String.valueOf(currentLocationGeoradius));
                break;
            case locationKey:

                // The last fix is stored as text under locationKey, with locationDate kept as
                // given.
                map.put(locationLatitudeKey, Double.toString(locationLatitude));
                map.put(locationLongitudeKey, Double.toString(locationLongitude));
                map.put(locationAltitudeKey, Double.toString(locationAltitude));
                map.put(locationSpeedKey, Double.toString(locationSpeed));
                map.put(locationAccuracyKey, Double.toString(locationAccuracy));
                map.put(locationDateKey, locationDate);

                details = database.queryIdByColumn(typeKey, cpMasterTagColumn, cpMasterTable);
                if (details != null && details.getCount() > 0) {
                    id = details.getInt(details.getColumnIndexOrThrow(cpMasterIdColumn));
                }else {
                    resultCursor = database.getMaxId(cpMasterTable);
                    id = resultCursor.getInt(resultCursor.getColumnIndexOrThrow(cpMasterIdColumn)) + 1;
                }
                database.insertCpMaster(id, new JSONObject(map).toString(), typeKey);
                break;
            case subscriptionKey:
                map.put(subsTypeKey, subsType);
                map.put(subsStatusKey, subsStatus);
                map.put(subsEmailKey, subsEmail);
                map.put(subsOrgNameKey, subsOrgName);
                map.put(subsOrgCodeKey, subsOrgCode);
                map.put(subsGroupIdKey, subsGroupId);
                // subsAmountPaid is stored with Double.toString, so 10 becomes "10.0", which
                // loadMaster parses back to 10.0.
                map.put(subsAmountPaidKey, Double.toString(subsAmountPaid));
                map.put(subsPaidDateKey, subsPaidDate);
                map.put(subsFreqKey, subsFreq);
                map.put(startDateKey, startDate);
                map.put(endDateKey, endDate);
                map.put(messageKey, subsMessage);
                map.put(serverKey, subsServer);

                details = database.queryIdByColumn(typeKey, cpMasterTagColumn, cpMasterTable);
                if (details != null && details.getCount() > 0) {
                    id = details.getInt(details.getColumnIndexOrThrow(cpMasterIdColumn));
                }else {
                    resultCursor = database.getMaxId(cpMasterTable);
                    id = resultCursor.getInt(resultCursor.getColumnIndexOrThrow(cpMasterIdColumn)) + 1;
                }
                database.insertCpMaster(id, new JSONObject(map).toString(), typeKey);

                break;
            case contactTrackingKey:
                // Unlike the broadcast and summary branches, a new contact row takes max id + 1
                // only in the local id and leaves currentId at -1, so repeated calls each add a
                // new row.
                if (currentId == -1) { // new
                    details = database.getMaxId(contactTrackingTable);
                    id = details.getInt(details.getColumnIndexOrThrow(contactTrackingIdColumn)) + 1;
                }else {
                    id = currentId;
                }

                // Fourteen values follow the id in the order insertContactTracking takes them;
                // code is the only int passed.
                database.insertContactTracking(
                        id,
                        itemLabel, dataType, contactName, contactPhone,
                        timeText, expiryText,
                        Double.toString(latitude),
                        Double.toString(longitude),
                        Double.toString(accuracy),
                        status,
                        code, detail1,
                        detail2, timestamp
                );

                break;
            case trackMeSummaryKey:
                // As with broadcasts, a new summary id is stored back in currentId, so later calls
                // write to that same id until currentId is reset.
                if (currentId == -1) { // new
                    details = database.getMaxId(trackmeSummaryTable);
                    currentId = details.getInt(details.getColumnIndexOrThrow(trackmeSummaryIdColumn)) + 1;
                }

                database.insertTrackmeSummary(
                        currentId,
                        trackMeSummaryName, trackMeSummaryDate, trackMeSummaryTime,
                        trackMeSummaryType, trackMeSummaryHelpRequestId,
                        trackMeSummaryOrg, trackMeSummaryRoute
                );

                break;
            case trackMeDetailTypeKey:
                // Every detail write takes max id + 1 whatever currentId holds, so each call adds
                // a new point; with max id 120 the new point gets 121.
                details = database.getMaxId(trackmeDetailTable);
                id = details.getInt(details.getColumnIndexOrThrow(trackmeDetailIdColumn)) + 1;

                database.insertTrackmeDetail(
                        id,
                        trackMeDetailKey, trackMeDetailLabel, trackMeDetailName, trackMeDetailDate, trackMeDetailTime,
                        trackMeDetailLatitude, trackMeDetailLongitude, trackMeDetailAltitude, trackMeDetailSpeed
                );

                break;
            case adminDataKey:

                map.put(adminOrgKey, adminOrg);
                map.put(adminOrgNameKey, adminOrgName);
                map.put(adminUserIdKey, adminUserId);
                map.put(adminCodeKey, adminCode);
                map.put(adminActiveKey, adminActive);

                details = database.queryIdByColumn(typeKey, cpMasterTagColumn, cpMasterTable);
                if (details != null && details.getCount() > 0) {
                    id = details.getInt(details.getColumnIndexOrThrow(cpMasterIdColumn));
                }else {
                    resultCursor = database.getMaxId(cpMasterTable);
                    id = resultCursor.getInt(resultCursor.getColumnIndexOrThrow(cpMasterIdColumn)) + 1;
                }
                database.insertCpMaster(id, new JSONObject(map).toString(), typeKey);

                break;
            case vehicleDataKey:
                // The row key is the plain join of org, vehicle, route and user type, for example
                // ORG1, V7, R2 and User give "ORG1V7R2User".
                String key = vehicleOrgCode + vehicleCode + vehicleRoute + vehicleUserType;
                if (currentId == -1) { // new
                    details = database.getMaxId(vehicleTrackingTable);
                    id = details.getInt(details.getColumnIndexOrThrow(vehicleTrackingIdColumn)) + 1;
                }else {
                    id = currentId;
                }
                // The key is passed right after the id, ahead of the individual fields.
                database.insertVehicleTracking(id, key,
                        vehicleUserType, vehicleUserId, vehicleOrgCode, vehicleOrgName, vehicleCode,
                        vehicleRoute, vehicleRouteDesc, vehicleTrackActive
                );

                break;
            case adminVehicleDataKey:
                // Admin vehicle, capacity, route, driver and waypoint writes share one id rule: -1
                // takes the table's max id + 1 without storing it in currentId, and any other
                // value is used as the id.
                if (currentId == -1) { // new
                    details = database.getMaxId(adminVehicleTable);
                    id = details.getInt(details.getColumnIndexOrThrow(adminVehicleIdColumn)) + 1;
                }else {
                    id = currentId;
                }

                // Capacities become text with Integer.toString, and the float coordinates are
                // widened to double for Double.toString.
                database.insertAdminVehicle(id,
                        adminVehicleCode, adminVehicleType,
                        Integer.toString(adminVehicleCapMax), Integer.toString(adminVehicleCapUtil),
                        Double.toString(adminVehicleLatitude), Double.toString(adminVehicleLongitude), Double.toString(adminVehicleAltitude),
                        adminVehicleActiveRoute,
                        adminVehicleActiveDriverName, adminVehicleActiveDriverPhone, adminVehicleActiveDriverEmail
                );

                break;
            case adminCapacityDataKey:
                if (currentId == -1) { // new
                    details = database.getMaxId(adminCapacityTable);
                    id = details.getInt(details.getColumnIndexOrThrow(adminCapacityIdColumn)) + 1;
                }else {
                    id = currentId;
                }

                database.insertAdminCapacity(id,
                        adminCapVehicleCode, adminCapRoute, adminCapVehicleType,
                        String.valueOf(adminCapMax), String.valueOf(adminCapUtil),
                        adminCapActive
                );

                break;
            case adminRouteDataKey:
                if (currentId == -1) { // new
                    details = database.getMaxId(adminRouteTable);
                    id = details.getInt(details.getColumnIndexOrThrow(adminRouteIdColumn)) + 1;
                }else {
                    id = currentId;
                }

                database.insertAdminRoute(id,
                        adminRouteCode, adminRouteDesc, adminRouteActive
                );

                break;
            case adminDriverDataKey:
                if (currentId == -1) { // new
                    details = database.getMaxId(adminDriverTable);
                    id = details.getInt(details.getColumnIndexOrThrow(adminDriverIdColumn)) + 1;
                }else {
                    id = currentId;
                }

                database.insertAdminDriver(id, adminDriverCode, adminDriverName,
                        adminDriverPhone, adminDriverEmail, adminDriverLicense, adminDriverValidity,
                        adminDriverActiveVehicle, adminDriverActiveRoute
                );

                break;
            case waypointsKey:
                if (currentId == -1) { // new
                    details = database.getMaxId(waypointsTable);
                    id = details.getInt(details.getColumnIndexOrThrow(waypointsIdColumn)) + 1;
                }else {
                    id = currentId;
                }

                // Every waypoint value is already text and goes in unchanged.
                database.insertWaypoint(id,
                        rowOrgCode, rowRouteCode, rowCounter, rowName,
                        rowLatitude, rowLongitude
                );

                break;

        }
        // Both cursors are closed here for every branch; branches that open none leave them null
        // and skip the close.
        if (details != null) details.close();
        if (resultCursor !=null) resultCursor.close();


    }
}
