/*
 * Handles background work that turns location fixes, geofence events and boot or wakeup signals
 * into stored state, server posts and notifications. onHandleWork first loads the stored
 * registration, location, help-request and defaults records into fields through getMaster. It then
 * branches on the intent's extra: lat for a new fix, geofence for a transition, and boot, wakeup
 * or force_boot for rescheduling. All methods share state through the instance fields: getMaster
 * fills them from cp_master JSON records or table cursors, and updateMaster writes them back, so
 * methods reload records before reading fields and save them after changing them. An accepted fix
 * drives processUpdateLocation, processTrackMe, updateTrackMeUpdate and buildTrackMeUrl in that
 * order; geofence exits can open that tracking session and re-entries can close it.
 */
package com.teltezo.CitizensPatrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import db.CitizensPatrolServer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work arrives through JobIntentService, which calls onHandleWork once per enqueued intent on a
 * background thread. That is why the blocking database reads, server posts and host pings further
 * down can run here without touching the main thread. The Play services connection callbacks
 * declared by this class all have empty bodies.
 */
public class sharedLocationJobIntentService extends JobIntentService implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Prefix for every crash key this class records through AppUtils.addCrashKey, so each key
     * reads as this name plus a method suffix, for example
     * sharedLocationJobIntentService_getMaster. Because it is static, the static getErrorString
     * can use it as well.
     */
    static String logTag = "sharedLocationJobIntentService";
    /**
     * Shared Crashlytics instance. onHandleWork writes the device id, name and phone to its log
     * whenever a device id has been loaded from the registration record.
     */
    static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Database helper shared by every instance of the service and used by getMaster, updateMaster
     * and checkPendingRequests for all table access.
     */
    public static CitizensPatrolServer dbHelper;

    static {
        // Runs once when the class is loaded, so AppUtils.getAppContext() must already return a
        // usable context before this class is first touched.
        dbHelper = CitizensPatrolServer.getInstance(AppUtils.getAppContext());
    }

    /**
     * Row buffers filled by getMaster from table cursors. Each is re-created with exactly the
     * cursor's row count, and the matching count field tells callers how many rows are valid.
     * Positions inside a row follow the order getMaster copies columns, not the table's own column
     * order.
     */
    public String[][] trackMeSummaryRows;
    public String[][] contactTrackingRows;
    public String[][] adminRouteRows;
    /**
     * Most recent fence built by createGeofence. The same object is also appended to geofenceList,
     * so this field only mirrors the list's last entry.
     */
    public Geofence lastGeofence;
    /**
     * Cached by getGeofencePendingIntent so removeGeofences and addGeofences use one identical
     * PendingIntent. Removal matches fences by the PendingIntent they were registered with, so
     * both must come from the same builder.
     */
    PendingIntent geofencePendingIntent;
    /**
     * Assigned in processGeofences. removeGeofences and addGeofences dereference it, so they must
     * run after processGeofences has set it in this instance.
     */
    public GeofencingClient geofencingClient;
    /**
     * Rebuilt as an empty list at the start of each processGeofences call and filled by
     * createGeofence; getGeofencingRequest hands the whole list to the request builder.
     */
    protected ArrayList<Geofence> geofenceList;
    /**
     * RunTimeVariables preferences, assigned in onHandleWork. processGeofences,
     * checkPendingRequests, updateTrackMeUpdate and registerFcmToken all read it, so they rely on
     * onHandleWork having set it earlier in the same instance.
     */
    SharedPreferences prefs;
    public String[][] adminDriverRows;
    /**
     * Editor created right after prefs. Each write below is followed by apply(), which commits to
     * memory at once and persists to disk asynchronously.
     */
    SharedPreferences.Editor prefsEditor;
    public String[][] trackMeDetailRows;
    public String[][] broadcastRows;
    public String[][] currentLocationRows;
    public String[][] waypointRows;
    public String[][] vehicleDataRows;
    public String[][] adminVehicleRows;
    public String[][] adminCapacityRows;
    /**
     * Points at the service itself; system services, PendingIntents, notifications and the server
     * utilities all receive this as their context.
     */
    public Context context = this;
    private final String processorLogTag = "CP: Location_Processer";
    /**
     * Fallback host that checkPendingRequests pings when the app server does not answer, to decide
     * whether the device has any network at all.
     */
    final String googleHost = "www.google.com";
    Location lastLocation = null;
    /**
     * Alarm base in ms chosen per fix in onHandleWork: 1000 in active mode and 10000 in inactive
     * mode. The alarm is set to this times 60, so 60000 ms or 600000 ms.
     */
    int locationIntervalMs = 1000;
    /**
     * Minutes between the previous and current fix dates as returned by AppUtils.getElapsedDays.
     * It is 1000 when no previous date exists, which is above every threshold and forces the
     * active rules for that fix.
     */
    int timeSinceLastLocation = 0;
    /**
     * Provider state refreshed by checkLocationSettings. If a provider query throws, the flag
     * keeps its previous value, which is false in a new instance.
     */
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    /**
     * Links produced by buildTrackMeUrl and posted by updateTrackMeUpdate. All three are cleared
     * at the start of each build, so any link not set by the chosen branch is posted as an empty
     * string.
     */
    public String trackMeUrlPrimary = "";
    public String trackMeUrlSecondary = "";
    public String trackMeUrl = "";
    /**
     * Request code for the geofence PendingIntent. Keeping it fixed means getBroadcast returns the
     * same PendingIntent across service instances, so a fresh instance can remove fences
     * registered by an earlier one.
     */
    public int geofenceRequestCode = 9876;
    /**
     * Comma-joined request ids of the fences in the latest transition, set by
     * getGeofenceTransitionDetails and posted to the server by processGeofenceTransition without
     * the transition label.
     */
    public String geofenceTransitionDetails = "";
    /**
     * True when any fence in the latest transition is one of the four standard places (home,
     * office, parking, school). processGeofenceTransition reads it for its start and close rules
     * and then resets it.
     */
    public boolean geofenceMatched = false;
    /**
     * Loitering delay given to each fence built by createGeofence. processGeofences sets it from
     * geoLoiterVehicle or geoLoiterPersonal before building any fence, replacing the 60000 ms
     * initial value.
     */
    private int loiteringDelayMs = 60000;
    /**
     * Table and column names used with getColumnIndexOrThrow. A name that does not match the
     * schema kept by CitizensPatrolServer makes that call throw IllegalArgumentException, so these
     * must change together with the schema.
     */
    public final String serverRequestsTable = "server_requests";
    public final String serverRequestsIdColumn = "id";
    public final String serverRequestsServerColumn = "server";
    public final String serverRequestsParamColumn = "param";
    public final String serverRequestsTagColumn = "tag";
    /**
     * cp_master keeps one row per record tag. Its param column holds that record's fields as a
     * JSON object whose values are all strings; getMaster reads it and updateMaster writes it.
     */
    public final String cpMasterTable = "cp_master";
    public final String cpMasterIdColumn = "id";
    public final String cpMasterParamColumn = "param";
    public final String cpMasterTagColumn = "tag";
    /**
     * group_broadcast columns. getMaster's Broadcast case copies them in this order into
     * broadcastRows positions 0 to 13, id first and help id last.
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
     * helper_data columns. getMaster copies them in this order into helperDataRows positions 0 to
     * 9, and the HelperData case of updateMaster writes rows back in the same order.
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
     * Summary rows hold id, name, date and time at positions 0 to 3, a fixed "false" at 4, then
     * type, help request id, org and route at 5 to 8, which differs from the column order listed
     * here.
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
     * Detail rows are selected by detail_key, which updateTrackMeUpdate builds as active date +
     * active time + active name, linking each stored point to one summary session.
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
     * Saved places. getMaster copies name to position 1, latitude 4, longitude 5, altitude 6, a
     * fixed "false" to 7, the geofence flag to 8 and the radius to 9; processGeofences and
     * processGeofenceTransition index rows by those positions.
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
     * contact_tracking columns, copied in this order into contactTrackingRows positions 0 to 14
     * and written back by updateMaster's ContactTracking case.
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
     * vehicle_tracking rows are selected by user_type. user_key is not read back by getMaster;
     * updateMaster writes it as the plain concatenation of org, vehicle, route and user type.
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
     * Administrative tables for routes, vehicles, drivers and capacity. Each has a list case in
     * getMaster that fills a row array and an updateMaster case that writes the matching scalar
     * fields as one row.
     */
    public final String adminRouteTable = "admin_route";
    public final String adminRouteIdColumn = "id";
    public final String adminRouteRouteColumn = "route";
    public final String adminRouteRouteDescColumn = "route_desc";
    public final String adminRouteTrackActiveColumn = "track_active";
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
    public final String adminCapacityTable = "admin_capacity";
    public final String adminCapacityIdColumn = "id";
    public final String adminCapacityVehicleCodeColumn = "vehicle_code";
    public final String adminCapacityRouteCodeColumn = "route_code";
    public final String adminCapacityVehicleTypeColumn = "vehicle_type";
    public final String adminCapacityCapMaxColumn = "cap_max";
    public final String adminCapacityCapUtilColumn = "cap_util";
    public final String adminCapacityActiveColumn = "active";
    /**
     * waypoints rows supply the vehicle geofences: processGeofences reads the name at position 4,
     * latitude at 5 and longitude at 6 of each waypointRows entry.
     */
    public final String waypointsTable = "waypoints";
    public final String waypointsIdColumn = "id";
    public final String waypointsOrgColumn = "org";
    public final String waypointsRouteColumn = "route";
    public final String waypointsCounterColumn = "counter";
    public final String waypointsNameColumn = "name";
    public final String waypointsLatitudeColumn = "latitude";
    public final String waypointsLongitudeColumn = "longitude";
    public int columnIndex0 = 0;
    public int columnIndex1 = 1;
    public int columnIndex2 = 2;
    public int columnIndex3 = 3;
    public int columnIndex4 = 4;
    public int valueIndex0 = 0;
    public int valueIndex1 = 1;
    public int valueIndex2 = 2;
    public int valueIndex3 = 3;
    public int valueIndex4 = 4;
    public int valueIndex5 = 5;
    public int valueIndex6 = 6;
    public int valueIndex7 = 7;
    public final int maxRecords = 100;
    /**
     * JSON field names of the HelpRegistrationData record. getMaster uses these as switch case
     * labels, which compiles only because each is a final String initialized with a literal.
     * Changing a value also leaves older stored values unreadable, since getMaster skips names it
     * does not know.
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
     * In-memory copy of the HelpRegistrationData record. These initial values last only until
     * getMaster finds a stored record; keys missing from that record leave the matching field
     * unchanged.
     */
    public String fcmToken = "";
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
    /**
     * Initial value written in the MM/dd/yyyy hh:mm:ss a pattern that processUpdateLocation and
     * onTokenReceived also use, so the daily re-registration check can compare it with the current
     * time before any registration has been stored.
     */
    public String registerDate = "01/01/2000 12:00:00 AM";
    public String countryId = "";
    public String defEmerPolice = "";
    public String defEmerAmbulance = "";
    public String defEmerFire = "";
    /**
     * Field names inside the HelpRequestData record, which holds help, tracking, vehicle and
     * geofence state together in one JSON object and is saved whole by updateMaster.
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
     * In-memory copy of HelpRequestData. Coordinates are stored as decimal strings and parsed back
     * with Double.parseDouble; booleans are stored as "true" or "false" and read with
     * Boolean.parseBoolean, so any other text reads as false.
     */
    public double helpLatitude = 0.0;
    public double helpLongitude = 0.0;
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
    /**
     * Identify the current tracking session. processTrackMe sets the name to the summary type
     * letter (G, V or a space) and the date and time to the summary's, and updateTrackMeUpdate
     * joins all three into every detail key.
     */
    public String trackMeActiveName = " ";
    public String trackMeActiveDate = " ";
    public String trackMeActiveTime = " ";
    /**
     * Tracking state text. updateTrackMeUpdate turns new, help_new and help_new_test into open
     * after one post, and help_closed, help_closed_test and closed into closed; buildTrackMeUrl
     * and that post read the value before the change.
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
     * geoFenceEnabled and geoFenceOption must both be true for an exit to open a session;
     * geoFenceActive marks a session opened by a fence and is cleared when it closes;
     * geoFenceNotify of All or Self lets a transition notify this device.
     */
    public boolean geoFenceEnabled = true;
    public String geoFenceNotify = "All";
    public boolean geoFenceOption = true;
    public boolean geoFenceActive = false;
    /**
     * Field names and values of the StatisticsData record; counters are stored as strings and
     * parsed with Integer.parseInt when loaded.
     */
    public final String statisticsDataKey = "StatisticsData";
    public final String statHelpInitiatedKey = "StatHelpInitiated";
    public final String statHelpCancelledKey = "StatHelpCancelled";
    public final String statHelpRequestReceivedKey = "StatHelpRequestReceived";
    public final String statHelpRequestAcceptedKey = "StatHelpRequestAccepted";
    public final String statHelpRequestRejectedKey = "StatHelpRequestRejected";
    public int statHelpInitiated = 0;
    public int statHelpCancelled = 0;
    public int statHelpRequestReceived = 0;
    public int statHelpRequestAccepted = 0;
    public int statHelpRequestRejected = 0;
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
     * Starts as a 12 by 10 array and is replaced by a cursor-sized array in getMaster;
     * updateMaster writes back only the first helperDataCount rows, whatever the array's size.
     */
    public String[][] helperDataRows = new String[12][10];
    public int helperDataCount = 0;
    /**
     * Filled in updateTrackMeUpdate from AppUtils.getUserAddress, taking city, state, country and
     * address from list positions 0 to 3, but only while the device is marked online.
     */
    public String userAddress = "";
    public String userCountry = "";
    public String userState = "";
    public String userCity = "";
    public String simCountryCode = "";
    public String simOperator = "";
    public String networkCountryCode = "";
    public String networkOperator = "";
    public String emergencyNumber = "";
    public String emergencyService = "Police";
    public String policeNumber = "";
    public String ambulanceNumber = "";
    public String fireNumber = "";
    public int alertCount = 0;
    public boolean alertActive = false;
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
     * Scalar copy of one broadcast row. getMaster fills it only for the row whose id equals
     * currentRowId, and updateMaster writes it back under currentRowId.
     */
    public String broadcastType = "";
    public String broadcastMessage = "";
    public String broadcastFrom = "";
    public String broadcastGroup = "";
    public String broadcastDate = "";
    public String broadcastTime = "";
    public String broadcastPhone = "";
    public String broadcastLat = "";
    public String broadcastLong = "";
    public String broadcastCountValue = "";
    public int broadcastCount = 0;
    public String broadcastRStatus = "New";
    public String broadcastDStatus = "No";
    public String broadcastHelpId = "";
    /**
     * Row id shared by several updateMaster cases, where -1 means assign a new id. The Broadcast
     * and TrackMeSummary cases store the new id back here, so later writes of those records hit
     * the same row until a caller resets it; other cases only read it. getMaster's Broadcast case
     * reads one row when it is positive.
     */
    public int currentRowId = -1;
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
     * trackMeSummaryCount comes from the most recent getMaster("TrackMeSummary"); buildTrackMeUrl
     * adds the session date and time to the link only when it is above zero.
     */
    public int trackMeSummaryCount = 0;
    public String trackMeSummaryDate = "";
    public String trackMeSummaryTime = "";
    public Boolean trackMeSummaryDelete = Boolean.FALSE;
    public String trackMeSummaryName = "";
    public String trackMeSummaryType = " ";
    public String trackMeSummaryOrg = "";
    public String trackMeSummaryRoute = "";
    public String trackMeSummaryDetail = "";
    /**
     * Set in updateTrackMeUpdate from helpRequestId, or else from AppUtils.alertHelpRequestId;
     * when both are empty it keeps its earlier value and is posted as that.
     */
    public String trackMeSummaryHelpRequestId = "";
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
    /**
     * Values of the point being saved, all as strings. updateTrackMeUpdate copies them from the
     * location fields and then has updateMaster append them as a new detail row.
     */
    public int trackMeDetailCount = 0;
    public String trackMeDetailDate = "";
    public String trackMeDetailTime = "";
    public String trackMeDetailLatitude = "";
    public String trackMeDetailLongitude = "";
    public String trackMeDetailAltitude = "";
    public String trackMeDetailSpeed = "";
    public String trackMeDetailAccuracy = "";
    public String trackMeDetailName = " ";
    public String trackMeDetailKeyValue = "";
    public final String locationKey = "location";
    public final String latitudeKey = "latitude";
    public final String longitudeKey = "longitude";
    public final String altitudeKey = "altitude";
    public final String speedKey = "speed";
    public final String accuracyKey = "accuracy";
    public final String dateKey = "date";
    /**
     * Last accepted fix. onHandleWork overwrites these from intent extras and saves them with
     * updateMaster only when the fix passes its filters. locationDate uses dd-MMM-yy HH:mm:ss, the
     * input pattern every reformatDate call in this class assumes.
     */
    public double latitude = 0.0;
    public double longitude = 0.0;
    public double altitude = 0.0;
    public double speed = 0.0;
    public double accuracy = 0.0;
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
    public final String subscriptionServerKey = "server";
    /**
     * Subscription record values. Of these, only subsGrpId is sent to the server by this class,
     * inside postRegister and postTrackMe.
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
    /**
     * In-memory saved place for updateMaster's CurrentLocation case. The name decides the stored
     * id: the four standard place names get fixed ids 1 to 4, any other name gets an id of at
     * least 5.
     */
    public int currentLocationCount = 0;
    public String currentLocationDate = "";
    public String currentLocationTime = "";
    public double currentLocationLatitude = 0.0;
    public double currentLocationLongitude = 0.0;
    public String currentLocationGeofence = "false";
    public int currentLocationGeoradius = 100;
    public double currentLocationAltitude = 0.0;
    public String currentLocationName = "Home";
    public final String contactTrackingKey = "ContactTracking";
    public final String contactTrackingKeyKey = "ContactTrackingKey";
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
     * In-memory contact tracking row; duration and unit default to 1 and Day, and the row id comes
     * from currentRowId or the table's largest id plus 1.
     */
    public int contactTrackingCount = 0;
    public String contactTrackingSprpKeyValue = "";
    public String contactTrackingTypeValue = "";
    public String contactTrackingNameValue = "";
    public String contactTrackingPhoneValue = "";
    public String contactTrackingDateValue = "";
    public String contactTrackingTimeValue = "";
    public double contactTrackingLatitude = 0.0;
    public double contactTrackingLongitude = 0.0;
    public double contactTrackingAltitude = 0.0;
    public String contactTrackingStatus = "Active";
    public int contactTrackingDuration = 1;
    public String contactTrackingUnit = "Day";
    public String contactTrackingRequestDtm = "";
    public String contactTrackingValidityDtm = "";
    public final String vehicleDataKey = "VehicleData";
    public final String vehicleOrgCodeKey = "VehicleOrgCode";
    public final String vehicleOrgNameKey = "VehicleOrgName";
    public final String vehicleAddressKey = "VehicleAddress";
    public final String vehicleCodeKey = "VehicleCode";
    public final String vehicleRouteKey = "VehicleRoute";
    public final String vehicleRouteDescKey = "VehicleRouteDesc";
    public final String vehicleTypeKey = "VehicleType";
    public final String vehicleUseridKey = "VehicleUserid";
    public final String vehicleActiveKey = "VehicleActive";
    public final String vehicleOwnerCountKey = "VehicleOwnerCount";
    public final String vehicleUserCountKey = "VehicleUserCount";
    /**
     * In-memory vehicle tracking row. vehicleUserType also selects which rows getMaster's
     * VehicleData case loads, and it is the last part of the user key updateMaster writes.
     */
    public String vehicleOrgCode = "";
    public String vehicleOrgName = "";
    public String vehicleAddress = "";
    public String vehicleCode = "";
    public String vehicleRoute = "";
    public String vehicleRouteDesc = "";
    public String vehicleUserType = "User";
    public String vehicleUserId = "Userid";
    public String vehicleTrackActive = "False";
    public int vehicleDataCount = 0;
    public final String driverDataKey = "driver_Data";
    public final String vehicleDriverOrgKey = "VehicleDriverOrg";
    public final String vehicleDriverCodeKey = "VehicleDriverCode";
    public final String vehicleDriverLicenseKey = "VehicleDriverLicense";
    public final String vehicleDriverValidityKey = "VehicleDriverValidity";
    /**
     * Driver record fields. getMaster clears all four to empty strings when no driver record, or
     * an empty one, is stored.
     */
    public String vehicleDriverOrg = "";
    public String vehicleDriverCode = "";
    public String vehicleDriverLicense = "";
    public String vehicleDriverValidity = "";
    public final String adminDataKey = "admin_Data";
    public final String adminOrgKey = "adminOrg";
    public final String adminOrgNameKey = "adminOrgNme";
    public final String adminUserIdKey = "adminUserid";
    public final String adminCodeKey = "adminCode";
    public final String adminActiveKey = "adminActive";
    /**
     * Admin record fields; getMaster clears org, org name, code and active when the stored admin
     * record is missing or empty.
     */
    public String adminOrg = "";
    public String adminOrgName = "";
    public String adminUserId = "";
    public String adminCode = "";
    public String adminActive = "True";
    public final String adminRouteDataKey = "admin_Route_Data";
    public final String adminRouteCodeKey = "adminRouteCode";
    public final String adminRouteDescKey = "adminRouteDesc";
    public final String adminRouteActiveKey = "adminRouteActive";
    public String adminRouteCode = "";
    public String adminRouteDesc = "";
    public String adminRouteActive = "False";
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
    public String adminVehicleCode = "";
    public String adminVehicleType = "";
    public int adminVehicleCapMax = 0;
    public int adminVehicleCapUtil = 0;
    public float adminVehicleLatitude = 0.0F;
    public float adminVehicleLongitude = 0.0F;
    public float adminVehicleAltitude = 0.0F;
    public String adminVehicleActiveRoute = "";
    public String adminVehicleActiveDriverName = "";
    public String adminVehicleActiveDriverPhone = "";
    public String adminVehicleActiveDriverEmail = "";
    public int adminVehicleCount = 0;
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
    public int adminCapMax = 0;
    public int adminCapUtil = 0;
    public String adminCapActive = "";
    public int adminCapacityCount = 0;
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
    public final String waypointsKey = "waypoints";
    public final String waypointsOrgKey = "org";
    public final String waypointsRouteKey = "route";
    public final String waypointsCounterKey = "counter";
    public final String waypointsNameKey = "name";
    public final String waypointsLatitudeKey = "latitude";
    public final String waypointsLongitudeKey = "longitude";
    public String waypointOrg = "";
    public String waypointRoute = "";
    public String waypointCounter = "";
    public String waypointName = "";
    public String waypointLatitude = "";
    public String waypointLongitude = "";
    public int waypointCount = 0;
    /**
     * Field names of the defaults record, which tunes location filtering, job timing, geofence
     * size and loitering, and the server addresses.
     */
    public final String defaultsKey = "defaults";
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
     * Built-in defaults used until the defaults record is loaded. In this class only the delta and
     * accuracy values are read, in onHandleWork: distance thresholds of 0 and accuracy limits of
     * 35 in active mode and 100 in inactive mode.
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
    /**
     * Geofence tuning. processGeofences uses geoRadiusVehicle and both loiter delays in ms;
     * personal fences take their radius from each saved place's own radius column rather than
     * geoRadiusPersonal.
     */
    public int geoRadiusPersonal = 150;
    public int geoRadiusVehicle = 100;
    public int geoLoiterPersonal = 60000;
    public int geoLoiterVehicle = 5000;
    public int newVersionCode = 100;
    public String newVersionMsg = "";
    /**
     * Base address for every server post, and the source of the host pinged in
     * checkPendingRequests; replaced by the defaults record's server value once that record has
     * been loaded.
     */
    public String serverUrl = "https://www.patrol-server.example/CitizensPatrol/prod/src/";
    public String prodServerUrl = "https://www.patrol-server.example/CitizensPatrol/prod/src/";
    public String devServerUrl = "https://www.patrol-server.example/CitizensPatrol/dev/src/";
    /**
     * Prefix of the tracking links; buildTrackMeUrl appends trackme.html and the encoded k query
     * to it.
     */
    public String trackMeServerUrl = "https://www.patrol-server.example/CP/";

    /**
     * Target of the token request's cancel listener. No handling is needed because the complete
     * listener also runs on cancel and onTokenReceived returns for any unsuccessful task.
     */
    private static void doNothing() {
    }

    /**
     * Completion handler for the FCM token request. The token is saved into HelpRegistrationData
     * on success. Only when it differs from the token last kept in preferences are the new token
     * and date stored and the device registered again with the server.
     */
    private void onTokenReceived(String prevFcmToken, String newFcmDate, Task<String> task) {
        // Failed and cancelled requests both end here with no change to fields, preferences or the
        // server.
        if (!task.isSuccessful()) return;
        fcmToken = task.getResult();
        // Saves the returned token at once, even when it equals the previous one, so the
        // registration record always holds the latest token.
        updateMaster("HelpRegistrationData");
        Log.v("CP: Location_Processer", "FCM token received");
        Log.d("CP: Location_Processer", getString(R.string.fcm_token_message, "***"));
        // prevFcmToken was read from preferences before the request, so the comparison is against
        // the token that last caused a re-registration, not the one just stored in the database.
        if (!prevFcmToken.equals(fcmToken)) {
            Log.v("CP: Location_Processer", "FCM Token Refreshed!!");
            // Stores the date captured in registerFcmToken when the request was made; this is the
            // date its more-than-one-day check measures from next time.
            prefsEditor.putString("lastFcmNotificationDate", newFcmDate);
            prefsEditor.putString("fcmToken", fcmToken);
            prefsEditor.apply();
            try {
                // Reloads help, location and subscription records because postRegister below sends
                // the coordinates and subsGrpId, which may be stale in this instance.
                getMaster("HelpRequestData");
                getMaster("location");
                versionName = AppUtils.getVersion();
                getMaster("subscription");
                // Converts the stored fix time from dd-MMM-yy HH:mm:ss to yyyy-MM-dd HH:mm:ss, the
                // form postRegister receives as its date argument.
                String prevLocationDate =
                        AppUtils.reformatDate(locationDate,
                                "dd-MMM-yy HH:mm:ss",
                                "yyyy-MM-dd HH:mm:ss");
                simCountryCode = AppUtils.getSimCountryCode();
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "MM/dd/yyyy hh:mm:ss a", Locale.US);
                // Marks the re-registration time in the pattern processUpdateLocation parses for
                // its daily check; the updateMaster call below saves it even when the post is
                // skipped or throws IOException.
                registerDate = dateFormat.format(Calendar
                        .getInstance().getTime());
                try {
                    if (appRegistered) {
                        // Only a registered app with a non-empty token posts; otherwise the new
                        // token and date are still saved locally.
                        if (fcmToken != null &&
                                !fcmToken.equals(""))
                            ServerUtilities.postRegister(AppUtils.getAppContext(),
                                    serverUrl, myName,
                                    myPhone, myEmail,
                                    myDevice, fcmToken,
                                    myF1Name, myF1Phone,
                                    myF1Email, myF2Name,
                                    myF2Phone, myF2Email,
                                    myCountry, Double.toString(latitude),
                                    Double.toString(longitude),
                                    Boolean.toString(sharePhone),
                                    "Yes", versionName, simCountryCode,
                                    subsGrpId,
                                    prevLocationDate, "false");
                    }
                } catch (IOException e) {
                    AppUtils.recordException(e);
                }
                updateMaster("HelpRegistrationData");
            } catch (Exception e) {
                AppUtils.recordException(e);
            }
        }
    }

    /**
     * Posts a notification with the transition text that opens MainActivity with action Home.
     * Android O and later use the platform builder and an explicit channel; older versions use
     * NotificationCompat with sound, vibration and priority on the notification itself. A fixed id
     * makes each call replace the previous notification.
     */
    private void showNotification(String geofenceText) {
        AppUtils.addCrashKey(logTag + "_show_notification",
                geofenceText, "string");
        String title = getResources().getString(R.string.notification_title);
        Uri soundUri = RingtoneManager.getDefaultUri
                (RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context,
                MainActivity.class);
        notificationIntent.putExtra("alertType", "");
        notificationIntent.putExtra("id", -1);
        notificationIntent.putExtra("type", "");
        notificationIntent.setClass(context, MainActivity.class);
        notificationIntent.setAction("Home");
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front and
        // delivers this intent to it rather than stacking a new instance.
        notificationIntent.addFlags
                (Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int androidVersion = Build.VERSION.SDK_INT;
        PendingIntent notifyIntent;
        // Android 12 and later reject a PendingIntent without an explicit mutability flag.
        // FLAG_UPDATE_CURRENT with request code 1 replaces the extras of any earlier
        // notification's intent instead of creating another one.
        if (androidVersion >= Build.VERSION_CODES.S)
            notifyIntent =
                    PendingIntent
                            .getActivity(
                                    context, 1,
                                    notificationIntent,
                                    PendingIntent.
                                            FLAG_UPDATE_CURRENT |
                                            PendingIntent.
                                                    FLAG_MUTABLE);
        else
            notifyIntent =
                    PendingIntent
                            .getActivity(
                                    context, 1,
                                    notificationIntent,
                                    PendingIntent.
                                            FLAG_UPDATE_CURRENT);

        // Vibration timings in ms: no initial delay, vibrate 500, pause 100, vibrate 500.
        long[] vibrationPattern = {0, 500, 100, 500};
        int ledColor = Color.RED;
        Notification builtNotification;
        // From Android O the channel, not the notification, carries lights, vibration and sound,
        // so those are configured on the NotificationChannel below.
        if (androidVersion >= Build.VERSION_CODES.O) {
            Notification.Builder notificationChannel =
                    new Notification.Builder(context,
                            "CPNotify");
            notificationChannel.setAutoCancel(true);
            notificationChannel.setOngoing(false);
            notificationChannel.setTicker(geofenceText);
            notificationChannel.setContentTitle(title);
            notificationChannel.setContentText(geofenceText);
            notificationChannel.setLargeIcon
                    (AppUtils.getNotificationIcon());
            notificationChannel.setSmallIcon
                    (AppUtils.getNotificationIconId());
            Notification.BigTextStyle
                    notificationBigTextStyle =
                    new Notification.BigTextStyle();
            notificationBigTextStyle.bigText(geofenceText);
            notificationChannel.setStyle
                    (notificationBigTextStyle);
            notificationChannel.setBadgeIconType(
                    Notification.BADGE_ICON_LARGE);
            notificationChannel
                    .setContentIntent(notifyIntent);
            // setChannelId further down overrides the id given to the builder, so the notification
            // is posted on the channel created here with high importance.
            String prodChannelId = "CP-Notify";
            String channelName = "Citizen's Patrol FCM Notify";
            int channelImportance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel fcmNotificationChannel =
                    new NotificationChannel(prodChannelId,
                            channelName,
                            channelImportance);
            fcmNotificationChannel
                    .enableLights(true);
            fcmNotificationChannel.setLightColor(ledColor);
            fcmNotificationChannel.enableVibration(true);
            fcmNotificationChannel
                    .setVibrationPattern(vibrationPattern);
            AudioAttributes audioAttributes =
                    Notification.AUDIO_ATTRIBUTES_DEFAULT;
            fcmNotificationChannel.setSound
                    (soundUri, audioAttributes);
            notificationChannel.
                    setChannelId(prodChannelId);
            // Creating a channel whose id already exists does not reset it, so repeating this on
            // every notification leaves any user changes to that channel in place.
            notificationManager.
                    createNotificationChannel(fcmNotificationChannel);
            builtNotification = notificationChannel.build();

        } else {
            // Before Android O the channel id passed to the compat builder is ignored; sound,
            // vibration and high priority are set directly on the notification.
            NotificationCompat.Builder
                    notificationBuilder =
                    new NotificationCompat.Builder(context, "CPNotify");
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setOngoing(false);
            notificationBuilder.setTicker(geofenceText);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(geofenceText);
            notificationBuilder.setLargeIcon
                    (AppUtils.getNotificationIcon());
            notificationBuilder.setSmallIcon
                    (AppUtils.getNotificationIconId());
            NotificationCompat.BigTextStyle
                    notificationBigTextStyle =
                    new NotificationCompat.BigTextStyle();
            notificationBigTextStyle.bigText(geofenceText);
            notificationBuilder.setStyle(notificationBigTextStyle);
            notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
            notificationBuilder.setSound(soundUri);
            notificationBuilder.setVibrate(vibrationPattern);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setContentIntent(notifyIntent);
            builtNotification = notificationBuilder.build();
        }
        // Reusing one notification id replaces the previous geofence message rather than stacking
        // a new one per transition.
        notificationManager.
                notify(12, builtNotification);
    }

    /**
     * Maps a geofencing status code to a localized message; only 1000, 1001 and 1002 have their
     * own strings, and every other code gets the unknown-error string. It is static, so resources
     * come from the caller's context.
     */
    public static String getErrorString(Context context, int errorCode) {
        AppUtils.addCrashKey(logTag + "_getErrorString",
                "getErrorString", "string");
        Resources mResources = context.getResources();
        switch (errorCode) {
            case 1000:
                return mResources.getString(R.string.geofence_not_available);
            case 1001:
                return mResources.getString(R.string.geofence_too_many_geofences);
            case 1002:
                return mResources.getString(R.string.geofence_too_many_pending_intents);
            default:
                return mResources.getString(R.string.unknown_geofence_error);
        }
    }

    /**
     * Builds the broadcast PendingIntent once per instance and caches it. The geofence extra is
     * the key onHandleWork checks to send the event to processGeofenceTransition.
     */
    private PendingIntent getGeofencePendingIntent() {
        AppUtils.addCrashKey(logTag + "_getGeofencePendingIntent",
                "getGeofencePendingIntent", "string");
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(this,
                BroadcastReceiver_Location.class);
        intent.putExtra("geofence", "geofence");
        // Geofencing fills the fired intent with event data, so from Android 12 on the
        // PendingIntent must be created mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            geofencePendingIntent =
                    PendingIntent.getBroadcast(context,
                            geofenceRequestCode,
                            intent,
                            PendingIntent.
                                    FLAG_UPDATE_CURRENT |
                                    PendingIntent.
                                            FLAG_MUTABLE
                    );
        } else {
            geofencePendingIntent =
                    PendingIntent.getBroadcast(context,
                            geofenceRequestCode,
                            intent,
                            PendingIntent.
                                    FLAG_UPDATE_CURRENT);
        }
        return geofencePendingIntent;
    }

    /**
     * Returns the transition label plus the triggering fences' request ids, so label L with fences
     * A and B gives "L: A, B". As side effects it stores the joined ids alone in
     * geofenceTransitionDetails and sets geofenceMatched, both read by processGeofenceTransition
     * afterwards.
     */
    private String getGeofenceTransitionDetails(Context context, int
            geofenceTransition,
                                                List<Geofence> triggeringGeofences) {
        AppUtils.addCrashKey(logTag + "_getGeofenceTransitionDetails",
                "getGeofenceTransitionDetails", "string");
        String transitionString = getTransitionString(geofenceTransition);
        // Both outputs are reset first so values from an earlier transition in this instance
        // cannot carry over.
        geofenceTransitionDetails = "";
        geofenceMatched = false;
        ArrayList<String> strings = new ArrayList<>();
        for (Geofence
                geofence : triggeringGeofences) {
            // geofenceMatched is set when any triggering fence is a standard place. Request ids
            // are compared with the localized place names.
            geofenceMatched |= geofence.getRequestId().equals
                    (getString(R.string.location_home)) ||
                    geofence.getRequestId().equals(getString
                            (R.string.location_office)) ||
                    geofence.getRequestId().equals(getString
                            (R.string.location_parking)) ||
                    geofence.getRequestId().equals(getString
                            (R.string.location_school));
            strings.add(geofence.getRequestId());
        }
        geofenceTransitionDetails =
                TextUtils.join(", ", strings);
        return transitionString + ": " + geofenceTransitionDetails;
    }

    /**
     * Wraps every fence in geofenceList in one request. processGeofences calls addGeofences only
     * when the list is not empty, since the builder needs at least one fence.
     */
    private GeofencingRequest getGeofencingRequest() {
        AppUtils.addCrashKey(logTag + "_getGeofencingRequest",
                "getGeofencingRequest", "string");
        GeofencingRequest.Builder builder = new
                GeofencingRequest.Builder();
        // 0 sets none of the initial-trigger flags, so fences the device is already inside do not
        // fire on registration; only later transitions produce events.
        builder.setInitialTrigger(0);
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    /**
     * Localized label for enter, exit and dwell; any other transition value gets the
     * unknown-transition label instead of throwing.
     */
    private String getTransitionString(int transitionType) {
        AppUtils.addCrashKey(logTag + "_getTransitionString",
                "getTransitionString", "string");
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return getString(R.string.geofence_transition_entered);
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return getString(R.string.geofence_transition_exited);
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return getString(R.string.geofence_transition_dwell);
            default:
                return getString(R.string.unknown_geofence_transition);
        }
    }

    /**
     * Success listener of the token request; it logs only whether a token arrived, never its
     * value, since onTokenReceived handles the result.
     */
    private void logFcmToken(
            String token) {
        if (!TextUtils.isEmpty(token))
            Log.d("CP: Location_Processer",
                    "retrieve token successful");
        else
            Log.w("CP: Location_Processer", "token should not be null...");
    }

    /**
     * Failure listener target. Failures need no handling here because the complete listener still
     * runs and onTokenReceived returns for an unsuccessful task.
     */
    private static void ignoreError(Exception e) {
    }

    /*
     * Process tracking updates for vehicle/help tracking
     *
     * Adds a tracking summary when a new tracking request is pending,
     * then stores and posts the current tracking point.
     */
    public void processTrackMe() {
        AppUtils.addCrashKey(logTag + "_processTrackMe",
                "processTrackMe", "string");
        // Summary count and trackMeNew must be current before deciding whether a new session must
        // be opened.
        getMaster("TrackMeSummary");
        getMaster("HelpRequestData");
        if (trackMeNew) {
            // Add request summary
            trackMeSummaryDate = new SimpleDateFormat("dd-MMM-yyyy",
                    Locale.US).
                    format(Calendar.getInstance().getTime());
            trackMeSummaryTime = new SimpleDateFormat("HH:mm:ss",
                    Locale.US).
                    format(Calendar.getInstance().getTime());
            // An empty vehicleActiveName means personal tracking; any name switches the summary to
            // type V and copies the vehicle's org and route codes.
            if (vehicleActiveName.equals("")) {
                // Request is from Active User
                if (geoFenceActive) {
                    // G marks a personal session that was opened while geoFenceActive is true,
                    // which processGeofenceTransition sets before calling here.
                    trackMeSummaryType = "G";
                } else {
                    trackMeSummaryType = " ";
                }
                trackMeSummaryName = myName;
            } else {
                // Request is from Vehicle
                trackMeSummaryType = "V";
                trackMeSummaryName = vehicleActiveName;
                trackMeSummaryOrg = vehicleActiveOrgCode;
                trackMeSummaryRoute = vehicleActiveRouteCode;
            }
            // -1 makes the TrackMeSummary case allocate the largest id plus 1 and store it in
            // currentRowId. Resetting again afterwards keeps a later summary or broadcast write in
            // this instance from reusing that id.
            currentRowId = -1;
            updateMaster("TrackMeSummary");
            currentRowId = -1;
            // Copies the session identity that becomes the prefix of every detail key: summary
            // date + time + type letter.
            trackMeActiveName = trackMeSummaryType;
            trackMeActiveDate = trackMeSummaryDate;
            trackMeActiveTime = trackMeSummaryTime;
            trackMeNew = false;
            // Persists trackMeNew = false so the next accepted fix adds a point instead of opening
            // another session.
            updateMaster("HelpRequestData");
            // Schedules the job service with the same job id as wakeupService but this method's
            // own tag.
            AppUtils.setupJobService(55279487, false,
                    3, true, logTag + "_Tracking");
        }
        // Runs on every call, so each accepted fix during tracking adds one detail point and one
        // server post.
        updateTrackMeUpdate();
    }

    /*
     * Process location updates - Called from onHandleWork
     *
     * Updates tracking if active, posts the location to the server
     * and re-registers the device once a day.
     */

    public void processUpdateLocation() {
        AppUtils.addCrashKey(logTag + "_processUpdateLocation",
                "processUpdateLocation", "string");
        // Loads all four records because the fields posted below come from them, whether or not
        // processTrackMe ran.
        getMaster("HelpRegistrationData");
        getMaster("HelpRequestData");
        getMaster("defaults");
        getMaster("location");
        // Server format of the fix time: dd-MMM-yy HH:mm:ss becomes yyyy-MM-dd HH:mm:ss.
        String eventDate = AppUtils.
                reformatDate(locationDate, "dd-MMM-yy HH:mm:ss",
                        "yyyy-MM-dd HH:mm:ss");

        // if this is a tracking request then try to update the server with the latest loc
        if (trackMeActive || vehicleTrackerFlag) {
            processTrackMe();
        }
        // A zero latitude or longitude is treated as no fix yet, so neither the location post nor
        // the daily re-registration happens.
        if (latitude != 0 && longitude != 0) {
            if (appRegistered) {
                ServerUtilities.postUpdateLocation(context, serverUrl,
                        myDevice, myCountry, myPhone, helpRequestId,
                        Double.toString(latitude),
                        Double.toString(longitude),
                        Double.toString(altitude),
                        Boolean.toString(myHelpStatus),
                        Boolean.toString(meAsHelperStatus),
                        vehicleActiveOrgCode,
                        vehicleActiveVehCode,
                        vehicleActiveRouteCode,
                        vehicleActiveDriverLicense,
                        fcmToken, eventDate, String.valueOf(speed));
                // Both dates use MM/dd/yyyy hh:mm:ss a; the device re-registers once
                // AppUtils.getElapsedDays reports more than zero days since registerDate.
                String cDate = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a",
                        Locale.US).
                        format(Calendar.getInstance().getTime());
                if (AppUtils.getElapsedDays(registerDate, cDate,
                        "Long", "days") > 0) {
                    if (latitude != 0 && longitude != 0) {
                        versionName = AppUtils.getVersion();
                        getMaster("subscription");
                        simCountryCode = AppUtils.getSimCountryCode();
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy " +
                                "hh:mm:ss a", Locale.US);
                        // Updated before posting and saved afterwards, so a failed post still
                        // waits for the next day's check before trying again.
                        registerDate = sdf.format(Calendar.getInstance().getTime());
                        try {
                            if (appRegistered) {
                                if (fcmToken != null &&
                                        !fcmToken.equals(""))
                                    ServerUtilities.postRegister(context,
                                            serverUrl,
                                            myName,
                                            myPhone, myEmail,
                                            myDevice, fcmToken,
                                            myF1Name, myF1Phone,
                                            myF1Email, myF2Name,
                                            myF2Phone, myF2Email,
                                            myCountry, Double.toString(latitude),
                                            Double.toString(longitude),
                                            Boolean.toString(sharePhone),
                                            "Yes", versionName,
                                            simCountryCode, subsGrpId,
                                            eventDate, "false");
                            }
                        } catch (IOException e) {
                            AppUtils.recordException(e);
                        }
                        updateMaster("HelpRegistrationData");
                    }
                }
            }
        }
    }

    /**
     * Builds and registers geofences for the saved places or, while vehicle
     * tracking is active, for the route waypoints
     */
    public void processGeofences(boolean locationStarted) {
        AppUtils.addCrashKey(logTag + "_process_geoFences",
                "process_geoFences", "string");
        // A fresh client for each call; removeGeofences and addGeofences below dereference this
        // field.
        geofencingClient = LocationServices.getGeofencingClient(context);
        // Clears every fence registered with the shared PendingIntent first, so the new set
        // replaces the old one instead of adding to it.
        removeGeofences();
        geofenceList = new ArrayList<>();
        if (vehicleTrackerFlag) {
            // While location updates are already running for a vehicle, fences stay removed; a
            // later call with false rebuilds them from the waypoints.
            if (locationStarted) {
                Log.v("CP: Location_Processer", "Currently Vehicle Tracking is active!!\n" +
                        "Geofence will be activated once vehicle tracking is complete.");
            } else {
                // The delay must be set before createGeofence, which reads the field for every
                // fence it builds.
                loiteringDelayMs = geoLoiterVehicle;
                getMaster("waypoints");
                // One fence per waypoint, named by the waypoint's name; two waypoints give two
                // circles of geoRadiusVehicle meters, 100 by default.
                for (int i = 0; i < waypointCount; i++) {
                    createGeofence(waypointRows[i][4], Double.parseDouble
                                    (waypointRows[i][5]), Double.parseDouble(waypointRows[i][6]),
                            geoRadiusVehicle);
                }
            }
        } else {
            loiteringDelayMs = geoLoiterPersonal;
            getMaster("CurrentLocation");
            for (int i = 0; i < currentLocationCount; i++) {
                // A place qualifies when its stored geofence flag is the text "true" and, when
                // limitedFunctionality is set, it is also one of the four standard places. Its
                // radius comes from column 9, parsed as an integer.
                if ((!prefs.getBoolean("limitedFunctionality", false)
                        || currentLocationRows[i][1].equals(getString(R.string.location_home))
                        || currentLocationRows[i][1].equals(getString(R.string.location_office))
                        || currentLocationRows[i][1].equals(getString(R.string.location_parking))
                        || currentLocationRows[i][1].equals(getString(R.string.location_school))) && (
                        currentLocationRows[i][8].equals("true"))) {
                    createGeofence(currentLocationRows[i][1], Double.parseDouble
                                    (currentLocationRows[i][4]),
                            Double.parseDouble(currentLocationRows[i][5]),
                            Integer.parseInt(currentLocationRows[i][9]));
                }
            }
        }
        // Skipped when no place or waypoint qualified, so an empty request is never sent.
        if (geofenceList != null && geofenceList.size() > 0)
            addGeofences();
    }

    /*
     * Receives transition geofence and processes the same
     *
     * Notifies the user that geofence has been breached/exited/dwelling
     * updates tracking if required
     *
     */
    public void processGeofenceTransition(Intent intent) {
        Bundle bundle = intent.getExtras();
        AppUtils.addCrashKey(logTag + "_process_geo_transition",
                AppUtils.extractIntentData(bundle), "string");
        // Event decoded from the fired intent; the date is taken now, when the event is processed,
        // not when the transition happened.
        GeofencingEvent geofencingEvent =
                GeofencingEvent.fromIntent(intent);
        String geofenceDate = new SimpleDateFormat("dd-MMM-yy HH:mm:ss",
                Locale.US).
                format(Calendar.getInstance().getTime());
        // An error event is only logged; nothing is posted, notified or changed.
        if (geofencingEvent.hasError()) {
            String errorMessage =
                    getErrorString(this,
                            geofencingEvent.getErrorCode());
            Log.e("CP: Location_Processer", errorMessage);
            return;
        }
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        Log.i("CP: Location_Processer", "geofenceTransition = " +
                geofenceTransition + " Enter : 1 Dwell : 4" +
                "Exit : 2");
        String eventType = "";
        String details = "";
        // Stays null for any transition other than enter, dwell or exit, which skips all
        // processing below.
        List<Geofence> triggeringGeofences = null;
        // Test that the reported transition was of interest.
        if (geofenceTransition ==
                Geofence.GEOFENCE_TRANSITION_ENTER) {
            // Get the geofences that were triggered
            triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            // Get the transition details as a String.
            details = getGeofenceTransitionDetails(this,
                    geofenceTransition, triggeringGeofences);
            eventType = "enter";
        } else if (geofenceTransition ==
                Geofence.GEOFENCE_TRANSITION_DWELL) {
            // Get the geofences that were triggered
            triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            // Get the transition details as a String.
            details = getGeofenceTransitionDetails(this,
                    geofenceTransition, triggeringGeofences);
            eventType = "dwell";
        } else if (geofenceTransition ==
                Geofence.GEOFENCE_TRANSITION_EXIT) {
            // Get the geofences that were triggered
            triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            // Get the transition details as a String.
            details = getGeofenceTransitionDetails(this,
                    geofenceTransition, triggeringGeofences);
            eventType = "exit";
        } else {
            Log.e("CP: Location_Processer", getString(R.string.invalid_transition_type,
                    geofenceTransition));
        }
        if (triggeringGeofences != null) {
            getMaster("HelpRequestData");
            getMaster("HelpRegistrationData");
            getMaster("defaults");
            String userName;
            String orgCode;
            String vehCode;
            String routeCode;
            // Vehicle tracking posts the vehicle's name and codes; personal tracking posts myName
            // with empty org, vehicle and route codes.
            if (vehicleTrackerFlag) {
                userName = vehicleActiveName;
                orgCode = vehicleActiveOrgCode;
                vehCode = vehicleActiveVehCode;
                routeCode = vehicleActiveRouteCode;
            } else {
                userName = myName;
                orgCode = "";
                vehCode = "";
                routeCode = "";
            }
            // Post the geofence transition to the server
            try {
                // Posts geofenceTransitionDetails, the bare joined ids, while the notification
                // further down shows details, which carries the transition label.
                ServerUtilities.postGeoFenceEvent(context, serverUrl, userName, myPhone,
                        myDevice, orgCode, vehCode, routeCode,
                        geofenceTransitionDetails, eventType, geofenceDate);
            } catch (IOException e) {
                AppUtils.recordException(e);
            }
            // start tracking when a saved place is exited and the geofence option is active
            if (geoFenceEnabled && geoFenceOption && !geoFenceActive &&
                    eventType.equals("exit") && geofenceMatched) {
                // check if some other tracking action is active
                if (!trackMeActive && !vehicleTrackerFlag) {
                    // no other tracking in progress
                    // check if exit was from home, office, parking or school
                    getMaster("CurrentLocation");
                    int homeCount = 0;
                    // Counts enabled standard places; for example a stored Home with flag "true"
                    // gives homeCount 1, while places without the flag are not counted.
                    for (int i = 0; i < currentLocationCount; i++) {
                        if (currentLocationRows[i][8].equals("true") &&
                                (currentLocationRows[i][1]
                                        .equals(getString(R.string.location_home)) ||
                                        currentLocationRows[i][1]
                                                .equals(getString(R.string.location_office)) ||
                                        currentLocationRows[i][1]
                                                .equals(getString(R.string.location_parking)) ||
                                        currentLocationRows[i][1]
                                                .equals(getString(R.string.location_school)))) {
                            homeCount++;
                        }
                    }
                    if (homeCount > 0) {
                        // Session flags are saved before processTrackMe because it reloads
                        // HelpRequestData and would otherwise see the old values.
                        geoFenceActive = true;
                        trackMeActive = true;
                        trackMeNew = true;
                        trackMeStatus = "new";
                        updateMaster("HelpRequestData");
                        // initiate tracking
                        processTrackMe();
                    }
                }
            } else {
                // Entering or dwelling in a standard place closes a geofence session: status
                // closed makes updateTrackMeUpdate send a final point and clear geoFenceActive.
                if (geoFenceActive && (eventType.equals("enter") || eventType.equals("dwell"))
                        && geofenceMatched) {
                    // close tracking and make geofence inactive
                    trackMeActive = false;
                    trackMeDetailKeyValue = "";
                    trackMeStatus = "closed";
                    // Saved before processTrackMe for the same reason: that method reloads the
                    // record it reads.
                    updateMaster("HelpRequestData");
                    processTrackMe();
                }
            }
            // reset var
            geofenceMatched = false;
            // Other geoFenceNotify values post the event to the server without any local
            // notification.
            if (geoFenceNotify.equals("All") || geoFenceNotify.equals("Self"))
                // Send notification to self about the transition
                showNotification(details);
            AppUtils.checkLocationService(false);
            // Send broadcast to update current location count to main activity
            AppUtils.sendUpdateBroadcast(this, "refresh_location",
                    "refresh", "", "", "", "", "", "");
        }
    }

    /**
     * Removes all geofences registered by this service.
     */
    public void removeGeofences() {
        AppUtils.addCrashKey(logTag + "_removeGeoFences_all",
                "removeGeoFences_all", "string");
        // Returns without removal when neither fine nor coarse location is granted; either one is
        // enough to proceed.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Relies on geofencingClient having been set by processGeofences earlier in this instance.
        geofencingClient.removeGeofences(getGeofencePendingIntent());
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    /**
     * Builds the tracking links for a session. The k parameter is Base64 of a text like
     * device&d=D&t=T&o=org&p=route&x=lat&y=long&u=unit&n=name&s=p; the f=1 and f=2 variants give
     * each of the two helpers a separate link for a new session.
     */
    public void buildTrackMeUrl(String trackMeActiveDate,
                                String trackMeActiveTime) {
        AppUtils.addCrashKey(logTag + "_trackMe_url",
                trackMeActiveDate + " " + trackMeActiveTime, "string");
        // Reloads defaults for the server URLs and the location record for the x and y values.
        getMaster("defaults");
        getMaster("location");
        // build the trackme url to be sent to server and SMS
        trackMeUrl = "";
        trackMeUrlPrimary = "";
        trackMeUrlSecondary = "";
        String myDeviceCopy = myDevice;
        // When only vehicle tracking runs, the link identifies the sender as vt instead of the
        // device id.
        if (!myHelpStatus && !trackMeActive && vehicleTrackerFlag)
            myDeviceCopy = "vt";
        // Uses whatever count the last TrackMeSummary load left; with no summaries stored the link
        // carries no session date or time.
        if (trackMeSummaryCount > 0) {
            myDeviceCopy = myDeviceCopy + "&d=" + trackMeActiveDate;
            myDeviceCopy = myDeviceCopy + "&t=" + trackMeActiveTime;
        }
        myDeviceCopy = myDeviceCopy + "&o=" + vehicleActiveOrgCode;
        myDeviceCopy = myDeviceCopy + "&p=" + vehicleActiveRouteCode;
        myDeviceCopy = myDeviceCopy + "&x=" + latitude;
        myDeviceCopy = myDeviceCopy + "&y=" + longitude;
        myDeviceCopy = myDeviceCopy + "&u=" + distanceUnit;
        myDeviceCopy = myDeviceCopy + "&n=" + myName;
        // s=p when serverUrl contains /prod/src/ in any letter case, s=d otherwise; the initial
        // serverUrl gives s=p.
        if (serverUrl.toLowerCase().contains(
                "/prod/src/".toLowerCase())) {
            myDeviceCopy = myDeviceCopy + "&s=p";
        } else {
            myDeviceCopy = myDeviceCopy + "&s=d";
        }
        String myDeviceValueF1 = myDeviceCopy + "&f=1";
        String myDeviceValueF2 = myDeviceCopy + "&f=2";
        // NO_PADDING drops trailing = signs and NO_WRAP keeps the encoded text on one line, so it
        // fits in a query string; getBytes uses the platform charset, UTF-8 on Android.
        String myDeviceParamValueF1 =
                Base64.encodeToString(myDeviceValueF1.getBytes(),
                        Base64.NO_PADDING | Base64.NO_WRAP);
        String myDeviceParamValueF2 =
                Base64.encodeToString(myDeviceValueF2.getBytes(),
                        Base64.NO_PADDING | Base64.NO_WRAP);
        String myDeviceParamValue =
                Base64.encodeToString(myDeviceCopy.getBytes(),
                        Base64.NO_PADDING | Base64.NO_WRAP);
        // Update url if status is not active or self help
        if (myHelpStatus || trackMeStatus.toLowerCase().contains("closed")) {
            trackMeUrl = trackMeServerUrl + "trackme.html" +
                    "?k=" + myDeviceParamValue;
            if (!trackMeStatus.equals("new") && !trackMeStatus.equals("help_new")
                    && !trackMeStatus.equals("help_new_test")) {
                trackMeUrlPrimary = trackMeServerUrl + "trackme.html" +
                        "?k=" + myDeviceParamValue;
                trackMeUrlSecondary = trackMeServerUrl + "trackme.html" +
                        "?k=" + myDeviceParamValue;
            } else {
                // new help request so send different urls to each of the helpers
                trackMeUrlPrimary = trackMeServerUrl + "trackme.html" +
                        "?k=" + myDeviceParamValueF1;
                trackMeUrlSecondary = trackMeServerUrl + "trackme.html" +
                        "?k=" + myDeviceParamValueF2;
            }
        } else {
            // Otherwise an open vehicle session sets only trackMeUrl and an open personal session
            // only the two helper links; with neither flag all three stay empty.
            if (vehicleTrackerFlag) {
                // running individual tracking of vehicle
                trackMeUrl = trackMeServerUrl + "trackme.html" +
                        "?k=" + myDeviceParamValue;
            } else if (trackMeActive) {
                // tracking active for self and set in tracking mode
                trackMeUrlPrimary = trackMeServerUrl + "trackme.html" +
                        "?k=" + myDeviceParamValue;
                trackMeUrlSecondary = trackMeServerUrl + "trackme.html" +
                        "?k=" + myDeviceParamValue;
            }
        }
    }

    /**
     * Update individual record on database based on the record name
     *
     * @param recordName
     */
    public void updateMaster(String recordName) {
        AppUtils.addCrashKey(logTag + "_updateMaster",
                recordName, "string");
        // Records are written as flat maps of strings, which is why getMaster casts every value to
        // String before parsing it.
        Map<String, String> map = new HashMap<>();
        Cursor idCursor = null;
        Cursor maxIdCursor = null;
        int value = -1;
        switch (recordName) {
            case "HelpRequestData":
                String helpLatitudeText = Double.toString(helpLatitude);
                String helpLongitudeText = Double.toString(helpLongitude);
                map.put(helpRequestIdKey, helpRequestId);
                map.put(helpRequesterNameKey, helpRequesterName);
                map.put(helpRequesterPhoneKey, helpRequesterPhone);
                map.put(helpDateKey, helpDate);
                map.put(helpTimeKey, helpTime);
                map.put(myHelpStatusKey, String.valueOf(myHelpStatus));
                map.put(helpRequesterStatusKey, String.valueOf(helpRequesterStatus));
                map.put(meAsHelperStatusKey, String.valueOf(meAsHelperStatus));
                map.put(helpRequestLatitudeKey, helpLatitudeText);
                map.put(helpRequestLongitudeKey, helpLongitudeText);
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
                map.put(trackMeNewKey, String.valueOf(trackMeNew));
                map.put(trackMeStatusKey, trackMeStatus);
                map.put(trackMeActiveKey, String.valueOf(trackMeActive));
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
                map.put(geoFenceKey, String.valueOf(geoFenceEnabled));
                map.put(geoFenceNotifyKey, String.valueOf(geoFenceNotify));
                map.put(geoFenceOptionKey, String.valueOf(geoFenceOption));
                map.put(geoFenceActiveKey, String.valueOf(geoFenceActive));
                // Reuses the id of the row already tagged with this record name, so each JSON
                // record keeps one id; only a first write takes the largest cp_master id plus 1,
                // for example a largest id of 4 gives 5.
                maxIdCursor = dbHelper.queryIdByColumn(recordName, "tag",
                        cpMasterTable);
                if (maxIdCursor != null && maxIdCursor
                        .getCount() > 0) {
                    value = maxIdCursor.getInt(maxIdCursor
                            .getColumnIndexOrThrow("id"));
                } else {
                    idCursor =
                            dbHelper.getMaxId(cpMasterTable);
                    // getMaxId's cursor is read without moving it, so the helper must return it
                    // already on its row.
                    value = idCursor.getInt(idCursor.getColumnIndexOrThrow("id")) + 1;
                }
                dbHelper.insertCpMaster(value, new JSONObject(map).toString(),
                        recordName);
                break;
            // onHandleWork saves this before calling processUpdateLocation, because that method
            // reloads this record and would otherwise see the previous fix.
            case "location":
                map.put(latitudeKey, Double.toString(latitude));
                map.put(longitudeKey, Double.toString(longitude));
                map.put(altitudeKey, Double.toString(altitude));
                map.put(speedKey, Double.toString(speed));
                map.put(accuracyKey, Double.toString(accuracy));
                map.put(dateKey, locationDate);
                maxIdCursor = dbHelper.queryIdByColumn(recordName,
                        "tag", cpMasterTable);
                if (maxIdCursor != null && maxIdCursor
                        .getCount() > 0) {
                    value = maxIdCursor.getInt(maxIdCursor
                            .getColumnIndexOrThrow("id"));
                } else {
                    idCursor =
                            dbHelper.getMaxId(cpMasterTable);
                    value = idCursor.getInt(idCursor.getColumnIndexOrThrow("id")) + 1;
                }
                dbHelper.insertCpMaster(value, new JSONObject(map).toString(),
                        recordName);
                break;
            case "HelpRegistrationData":
                map.put(registrationIdKey, fcmToken);
                map.put(prefAppRegisteredKey, String.valueOf(appRegistered));
                map.put(prefMyDeviceKey, myDevice);
                map.put(prefMyNameKey, myName);
                map.put(prefMyPhoneKey, myPhone);
                map.put(prefMyEmailKey, myEmail);
                map.put(sharePhoneKey, String.valueOf(sharePhone));
                map.put(myAddressKey, myAddress);
                map.put(myCityKey, myCity);
                map.put(myStateKey, myState);
                map.put(myCountryKey, myCountry);
                map.put(prefMyF1NameKey, myF1Name);
                map.put(prefMyF1PhoneKey, myF1Phone);
                map.put(prefMyF1EmailKey, myF1Email);
                map.put(prefMyF2NameKey, myF2Name);
                map.put(prefMyF2PhoneKey, myF2Phone);
                map.put(prefMyF2EmailKey, myF2Email);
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
                maxIdCursor = dbHelper.queryIdByColumn
                        (recordName, "tag", cpMasterTable);
                if (maxIdCursor != null && maxIdCursor
                        .getCount() > 0) {
                    value = maxIdCursor.getInt(maxIdCursor
                            .getColumnIndexOrThrow("id"));
                } else {
                    idCursor =
                            dbHelper.getMaxId(cpMasterTable);
                    value = idCursor.getInt(idCursor
                            .getColumnIndexOrThrow("id")) + 1;
                }
                dbHelper.insertCpMaster(value, new JSONObject(map).toString(),
                        recordName);
                break;
            // Writes each loaded helper row back under its own id; column 0 must hold an integer
            // string.
            case "HelperData":
                for (int i = 0; i < helperDataCount; i++) {
                    dbHelper.insertHelperData(
                            Integer.valueOf(helperDataRows[i][0]),
                            helperDataRows[i][1],
                            helperDataRows[i][2],
                            helperDataRows[i][3],
                            helperDataRows[i][4],
                            helperDataRows[i][5],
                            helperDataRows[i][6],
                            helperDataRows[i][7],
                            helperDataRows[i][8],
                            helperDataRows[i][9]);
                }
                break;
            // Standard places get fixed ids 1 to 4 by localized name. Another name reuses the id
            // of a stored place with that name, else takes the largest id plus 1 but never below
            // 5: largest 3 gives 5, largest 7 gives 8.
            case "CurrentLocation":
                if (currentLocationName.equals(getString(R.string.location_home))) {
                    value = 1;
                } else {
                    if (currentLocationName.equals(getString(R.string.location_office))) {
                        value = 2;
                    } else {
                        if (currentLocationName.equals(getString(R.string.location_parking))) {
                            value = 3;
                        } else {
                            if (currentLocationName.equals(getString(R.string.location_school))
                            ) {
                                value = 4;
                            } else {
                                maxIdCursor = dbHelper.queryIdByColumn
                                        (currentLocationName, "name",
                                                locationListTable);
                                if (maxIdCursor != null && maxIdCursor
                                        .getCount() > 0) {
                                    value = maxIdCursor.getInt(maxIdCursor
                                            .getColumnIndexOrThrow("id"));
                                } else {
                                    idCursor =
                                            dbHelper.getMaxId
                                                    (locationListTable);
                                    value = idCursor.getInt(idCursor.getColumnIndexOrThrow(locationListIdColumn));
                                    value++;
                                    if (value < 5) {
                                        value = 5;
                                    }
                                }
                            }
                        }
                    }
                }
                dbHelper.insertLocationList(value,
                        currentLocationName, currentLocationDate,
                        currentLocationTime, Double.toString(currentLocationLatitude),
                        Double.toString(currentLocationLongitude), Double.toString(currentLocationAltitude),
                        currentLocationGeofence, String.valueOf(currentLocationGeoradius));
                break;
            case "Broadcast":
                // With currentRowId -1 a new id is assigned and kept in currentRowId, so a
                // following Broadcast write updates the same row.
                if (currentRowId == -1) {
                    maxIdCursor = dbHelper.getMaxId(groupBroadcastTable);
                    currentRowId = maxIdCursor.getInt(maxIdCursor
                            .getColumnIndexOrThrow(groupBroadcastIdColumn)) + 1;
                }
                dbHelper.insertGroupBroadcast(
                        currentRowId, broadcastType, broadcastGroup,
                        broadcastDate, broadcastTime, broadcastMessage,
                        broadcastFrom, broadcastPhone, broadcastLat,
                        broadcastLong, broadcastCountValue,
                        broadcastRStatus, broadcastDStatus, broadcastHelpId);
                break;
            // Always the largest id plus 1, so every call appends one point and never updates an
            // earlier one.
            case "TrackMeDetail":
                maxIdCursor = dbHelper.getMaxId(trackmeDetailTable);
                value = maxIdCursor.getInt(maxIdCursor
                        .getColumnIndexOrThrow(trackmeDetailIdColumn)) + 1;
                dbHelper.insertTrackmeDetail
                        (value, trackMeDetailKeyValue, trackMeDetailName,
                                trackMeDetailDate, trackMeDetailTime,
                                trackMeDetailLatitude, trackMeDetailLongitude, trackMeDetailAltitude,
                                trackMeDetailSpeed, trackMeDetailAccuracy);
                break;
            case "TrackMeSummary":
                // Same id rule as Broadcast. processTrackMe clears currentRowId before and after
                // each new summary, so every session gets its own row.
                if (currentRowId == -1) {
                    maxIdCursor = dbHelper.getMaxId(trackmeSummaryTable);
                    currentRowId = maxIdCursor.getInt(maxIdCursor
                            .getColumnIndexOrThrow(trackmeSummaryIdColumn)) + 1;
                }
                dbHelper.insertTrackmeSummary
                        (currentRowId, trackMeSummaryName, trackMeSummaryDate,
                                trackMeSummaryTime, trackMeSummaryType, trackMeSummaryHelpRequestId, trackMeSummaryOrg,
                                trackMeSummaryRoute);
                break;
            case "ContactTracking":
                // Uses currentRowId when it is set, else the largest id plus 1, without storing
                // the new id; the waypoint, vehicle and admin cases below follow the same rule.
                value = currentRowId;
                if (value == -1) {
                    maxIdCursor = dbHelper.getMaxId(contactTrackingTable);
                    value = maxIdCursor.getInt(maxIdCursor
                            .getColumnIndexOrThrow(contactTrackingIdColumn)) + 1;
                }
                dbHelper.insertContactTracking
                        (value,
                                contactTrackingSprpKeyValue, contactTrackingTypeValue, contactTrackingNameValue,
                                contactTrackingPhoneValue, contactTrackingDateValue, contactTrackingTimeValue,
                                Double.toString(contactTrackingLatitude),
                                Double.toString(contactTrackingLongitude), Double.toString(contactTrackingAltitude),
                                contactTrackingStatus, contactTrackingDuration, contactTrackingUnit,
                                contactTrackingRequestDtm, contactTrackingValidityDtm);
                break;
            case "waypoints":
                value = currentRowId;
                if (value == -1) {
                    maxIdCursor = dbHelper.getMaxId(waypointsTable);
                    value = maxIdCursor.getInt(maxIdCursor
                            .getColumnIndexOrThrow(waypointsIdColumn)) + 1;
                }
                dbHelper.insertWaypoint
                        (value,
                                waypointOrg, waypointRoute, waypointCounter,
                                waypointName, waypointLatitude, waypointLongitude);
                break;
            case "VehicleData":
                // Concatenated without separators: org A1, vehicle V7, route R2 and type User give
                // A1V7R2User.
                String userKey = vehicleOrgCode + vehicleCode + vehicleRoute + vehicleUserType;
                value = currentRowId;
                if (value == -1) {
                    maxIdCursor = dbHelper.getMaxId(vehicleTrackingTable);
                    value = maxIdCursor.getInt(maxIdCursor
                            .getColumnIndexOrThrow(vehicleTrackingIdColumn)) + 1;
                }
                dbHelper.insertVehicleTracking
                        (value,
                                userKey,
                                vehicleUserType,
                                vehicleUserId,
                                vehicleOrgCode,
                                vehicleOrgName,
                                vehicleCode,
                                vehicleRoute,
                                vehicleRouteDesc,
                                vehicleTrackActive);
                break;
            case "admin_Route_Data":
                value = currentRowId;
                if (value == -1) {
                    maxIdCursor = dbHelper.getMaxId(adminRouteTable);
                    value = maxIdCursor.getInt(maxIdCursor
                            .getColumnIndexOrThrow(adminRouteIdColumn)) + 1;
                }
                dbHelper.insertAdminRoute
                        (value,
                                adminRouteCode,
                                adminRouteDesc,
                                adminRouteActive);
                break;
            case "admin_Vehicle_Data":
                value = currentRowId;
                if (value == -1) {
                    maxIdCursor = dbHelper.getMaxId(adminVehicleTable);
                    value = maxIdCursor.getInt(maxIdCursor
                            .getColumnIndexOrThrow(adminVehicleIdColumn)) + 1;
                }
                dbHelper.insertAdminVehicle
                        (value,
                                adminVehicleCode,
                                adminVehicleType,
                                Integer.toString(adminVehicleCapMax),
                                Integer.toString(adminVehicleCapUtil),
                                Double.toString(adminVehicleLatitude),
                                Double.toString(adminVehicleLongitude),
                                Double.toString(adminVehicleAltitude),
                                adminVehicleActiveRoute,
                                adminVehicleActiveDriverName,
                                adminVehicleActiveDriverPhone,
                                adminVehicleActiveDriverEmail);
                break;
            case "admin_Driver_Data":
                value = currentRowId;
                if (value == -1) {
                    maxIdCursor = dbHelper.getMaxId
                            (adminDriverTable);
                    value = maxIdCursor.getInt(maxIdCursor
                            .getColumnIndexOrThrow(adminDriverIdColumn)) + 1;
                }
                dbHelper.insertAdminDriver
                        (value,
                                adminDriverCode,
                                adminDriverName,
                                adminDriverPhone,
                                adminDriverEmail,
                                adminDriverLicense,
                                adminDriverValidity,
                                adminDriverActiveVehicle,
                                adminDriverActiveRoute);
                break;
            case "admin_Capacity_Data":
                value = currentRowId;
                if (value == -1) {
                    maxIdCursor = dbHelper.getMaxId(adminCapacityTable);
                    value = maxIdCursor.getInt(maxIdCursor
                            .getColumnIndexOrThrow(adminCapacityIdColumn)) + 1;
                }
                dbHelper.insertAdminCapacity
                        (value,
                                adminCapVehicleCode,
                                adminCapRoute,
                                adminCapVehicleType,
                                String.valueOf(adminCapMax),
                                String.valueOf(adminCapUtil),
                                adminCapActive);
                break;
            case "subscription":
                map.put(subsTypeKey, subsType);
                map.put(subsStatusKey, subsStatus);
                map.put(subsEmailKey, subsEmail);
                map.put(subsOrgNameKey, subsOrgName);
                map.put(subsOrgCodeKey, subsOrgCode);
                map.put(subsGrpIdKey, subsGrpId);
                map.put(subsAmountPaidKey, Double.toString(subsAmountPaid));
                map.put(subsPaidDateKey, subsPaidDate);
                map.put(subsFreqKey, subsFreq);
                map.put(startDateKey, startDate);
                map.put(endDateKey, endDate);
                map.put(messageKey, subsMessage);
                map.put(subscriptionServerKey, subsServer);
                maxIdCursor = dbHelper.queryIdByColumn(recordName,
                        "tag", cpMasterTable);
                if (maxIdCursor != null && maxIdCursor
                        .getCount() > 0) {
                    value = maxIdCursor.getInt(maxIdCursor
                            .getColumnIndexOrThrow("id"));
                } else {
                    idCursor =
                            dbHelper.getMaxId(cpMasterTable);
                    value = idCursor.getInt(idCursor.getColumnIndexOrThrow("id")) + 1;
                }
                dbHelper.insertCpMaster(value, new JSONObject(map).toString(),
                        recordName);
                break;
            // Server URLs are stored in this record too, so values loaded from it are written back
            // unchanged.
            case "defaults":
                map.put(activeIntKey, String.valueOf(activeIntervalMs));
                map.put(activeFastIntKey, String.valueOf(activeFastIntervalMs));
                map.put(activePriorityKey, String.valueOf(activePriority));
                map.put(activeMaxWaitTimeKey, String.valueOf(activeMaxWaitMs));
                map.put(activeDeltaLocKey, String.valueOf(activeDeltaLoc));
                map.put(activeAccuracyKey, String.valueOf(activeAccuracy));
                map.put(inactiveIntKey, String.valueOf(inactiveIntervalMs));
                map.put(inactiveFastIntKey, String.valueOf(inactiveFastIntervalMs));
                map.put(inactivePriorityKey, String.valueOf(inactivePriority));
                map.put(inactiveMaxWaitTimeKey, String.valueOf(inactiveMaxWaitMs));
                map.put(inactiveDeltaLocKey, String.valueOf(inactiveDeltaLoc));
                map.put(inactiveAccuracyKey, String.valueOf(inactiveAccuracy));
                map.put(serviceDelayIntKey, String.valueOf(serviceDelayMs));
                map.put(newVersionKey, String.valueOf(newVersionCode));
                map.put(newVersionMsgKey, newVersionMsg);
                map.put(geoRadiusPersonalKey, String.valueOf(geoRadiusPersonal));
                map.put(geoRadiusVehicleKey, String.valueOf(geoRadiusVehicle));
                map.put(geoLoiterPersonalKey, String.valueOf(geoLoiterPersonal));
                map.put(geoLoiterVehicleKey, String.valueOf(geoLoiterVehicle));
                map.put(defaultsServerKey, serverUrl);
                map.put(prodServerKey, prodServerUrl);
                map.put(devServerKey, devServerUrl);
                map.put(trackmeServerKey, trackMeServerUrl);
                maxIdCursor = dbHelper.queryIdByColumn(recordName,
                        "tag", cpMasterTable);
                if (maxIdCursor != null && maxIdCursor
                        .getCount() > 0) {
                    value = maxIdCursor.getInt(maxIdCursor
                            .getColumnIndexOrThrow("id"));
                } else {
                    idCursor =
                            dbHelper.getMaxId(cpMasterTable);
                    value = idCursor.getInt(idCursor.getColumnIndexOrThrow("id")) + 1;
                }
                dbHelper.insertCpMaster(value, new JSONObject(map).toString(),
                        recordName);
                break;
            case "StatisticsData":
                map.put(statHelpInitiatedKey, String.valueOf(statHelpInitiated));
                map.put(statHelpCancelledKey, String.valueOf(statHelpCancelled));
                map.put(statHelpRequestReceivedKey, String.valueOf(statHelpRequestReceived));
                map.put(statHelpRequestAcceptedKey, String.valueOf(statHelpRequestAccepted));
                map.put(statHelpRequestRejectedKey, String.valueOf(statHelpRequestRejected));
                maxIdCursor = dbHelper.queryIdByColumn(recordName,
                        "tag", cpMasterTable);
                if (maxIdCursor != null && maxIdCursor
                        .getCount() > 0) {
                    value = maxIdCursor.getInt(maxIdCursor
                            .getColumnIndexOrThrow("id"));
                } else {
                    idCursor =
                            dbHelper.getMaxId(cpMasterTable);
                    value = idCursor.getInt(idCursor.getColumnIndexOrThrow("id")) + 1;
                }
                dbHelper.insertCpMaster(value, new JSONObject(map).toString(),
                        recordName);
                break;
            case "admin_Data":
                map.put(adminOrgKey, adminOrg);
                map.put(adminOrgNameKey, adminOrgName);
                map.put(adminUserIdKey, adminUserId);
                map.put(adminCodeKey, adminCode);
                map.put(adminActiveKey, adminActive);
                maxIdCursor = dbHelper.queryIdByColumn(recordName,
                        "tag", cpMasterTable);
                if (maxIdCursor != null && maxIdCursor
                        .getCount() > 0) {
                    value = maxIdCursor.getInt(maxIdCursor
                            .getColumnIndexOrThrow("id"));
                } else {
                    idCursor =
                            dbHelper.getMaxId(cpMasterTable);
                    value = idCursor.getInt(idCursor.getColumnIndexOrThrow("id")) + 1;
                }
                dbHelper.insertCpMaster(value, new JSONObject(map).toString(),
                        recordName);
                break;
            case "driver_Data":
                map.put(vehicleDriverOrgKey, vehicleDriverOrg);
                map.put(vehicleDriverCodeKey, vehicleDriverCode);
                map.put(vehicleDriverLicenseKey, vehicleDriverLicense);
                map.put(vehicleDriverValidityKey, vehicleDriverValidity);
                maxIdCursor = dbHelper.queryIdByColumn(recordName,
                        "tag", cpMasterTable);
                if (maxIdCursor != null && maxIdCursor
                        .getCount() > 0) {
                    value = maxIdCursor.getInt(maxIdCursor
                            .getColumnIndexOrThrow("id"));
                } else {
                    idCursor =
                            dbHelper.getMaxId(cpMasterTable);
                    value = idCursor.getInt(idCursor.getColumnIndexOrThrow("id")) + 1;
                }
                dbHelper.insertCpMaster(value, new JSONObject(map).toString(),
                        recordName);
                break;

            default:
                break;
        }
        // Both cursors are closed once the chosen case has finished its reads.
        if (idCursor != null) {
            idCursor.close();
        }
        if (maxIdCursor != null) {
            maxIdCursor.close();
        }
    }

    /*
     * Stores the current tracking point and posts it to the server
     *
     * called by processTrackMe
     */

    public void updateTrackMeUpdate() {
        AppUtils.addCrashKey(logTag + "_updateTrackMeUpdate",
                "updateTrackMeUpdate", "string");
        // Reloads location, registration, defaults and subscription so the point, the names, the
        // server address and subsGrpId are current for the post.
        getMaster("location");
        getMaster("HelpRegistrationData");
        getMaster("defaults");
        getMaster("subscription");
        // Splits the stored fix time, dd-MMM-yy HH:mm:ss, into a dd-MMM-yyyy date and an HH:mm:ss
        // time.
        trackMeDetailDate = AppUtils.
                reformatDate(locationDate, "dd-MMM-yy HH:mm:ss", "dd-MMM-yyyy");
        trackMeDetailTime = AppUtils.
                reformatDate(locationDate, "dd-MMM-yy HH:mm:ss", "HH:mm:ss");
        Log.i("Location_DTM", trackMeDetailDate + "**" + trackMeDetailTime);
        trackMeDetailLatitude = String.valueOf(latitude);
        trackMeDetailLongitude = String.valueOf(longitude);
        trackMeDetailAltitude = String.valueOf(altitude);
        trackMeDetailSpeed = String.valueOf(speed);
        trackMeDetailAccuracy = String.valueOf(accuracy);
        // When a vehicle is active, its name replaces myName in memory until the post below,
        // which sends the vehicle name. myName is then reloaded from the registration record.
        if (vehicleActiveName.equals("")) {
            trackMeDetailName = myName;
        } else {
            trackMeDetailName = vehicleActiveName;
            myName = vehicleActiveName;
        }
        // Ties the point to its session: active date + active time + type letter, the same values
        // processTrackMe copied from the summary.
        trackMeDetailKeyValue = trackMeActiveDate + trackMeActiveTime + trackMeActiveName;
        updateMaster("TrackMeDetail");
        userAddress = "";
        // Address lookup and link building happen only for new or closed statuses, not for ongoing
        // open points, which post an empty address and the links left by the previous build.
        if (trackMeStatus.equals("new") ||
                trackMeStatus.equals("closed") ||
                trackMeStatus.equals("help_new") ||
                trackMeStatus.equals("help_closed") ||
                trackMeStatus.equals("help_new_test") ||
                trackMeStatus.equals("help_closed_test")) {
            // isOnline is written by checkPendingRequests; when it was never written the device is
            // assumed online.
            boolean isConnected = prefs.getBoolean("isOnline", true);
            if (isConnected) {
                ArrayList locationData =
                        AppUtils.getUserAddress(AppUtils.getAppContext(),
                                latitude, longitude);
                userCity = (String)locationData.get(0);
                userState = (String)locationData.get(1);
                userCountry = (String)locationData.get(2);
                userAddress = (String)locationData.get(3);
            } else {
                userAddress = "";
                userCity = "";
            }
            buildTrackMeUrl(trackMeActiveDate, trackMeActiveTime);
        }
        // Prefers the stored help request id, then the one held in AppUtils; with both empty the
        // field keeps its earlier value.
        if (!helpRequestId.equals(""))
            trackMeSummaryHelpRequestId = helpRequestId;
        else if(!AppUtils.alertHelpRequestId.equals(""))
            trackMeSummaryHelpRequestId = AppUtils.alertHelpRequestId;
        ServerUtilities.postTrackMe(context, serverUrl,
                myDevice, myCountry, myPhone, myName, trackMeStatus,
                trackMeActiveDate, trackMeActiveTime, trackMeDetailDate,
                trackMeDetailTime, trackMeDetailLatitude, trackMeDetailLongitude,
                trackMeDetailAltitude, trackMeDetailSpeed, trackMeDetailAccuracy,
                vehicleActiveOrgCode, vehicleActiveVehCode,
                vehicleActiveRouteCode, userAddress, subsGrpId,
                trackMeUrlPrimary, trackMeUrlSecondary, trackMeUrl, trackMeSummaryHelpRequestId,
                String.valueOf(geoFenceActive));
        // Restores myName from the registration record after the post above may have used the
        // vehicle name.
        getMaster("HelpRegistrationData");
        // Closing statuses become closed and end any geofence session; new statuses become open,
        // so only the first post of a session carries a new status.
        if (trackMeStatus.equals("help_closed") || trackMeStatus.equals("help_closed_test")
                || trackMeStatus.equals("closed")) {
            trackMeStatus = "closed";
            AppUtils.alertHelpRequestId = "";
            geoFenceActive = false;
            updateMaster("HelpRequestData");
        }
        if (trackMeStatus.equals("help_new") || trackMeStatus.equals("help_new_test")
                || trackMeStatus.equals("new")) {
            trackMeStatus = "open";
            updateMaster("HelpRequestData");
        }

    }

    /**
     * Re-arms the 1,800,000 ms (30 minute) alarm with request code 5365 and schedules the job
     * service. Boot and force_boot always force the job; other callers let AppUtils decide. Any
     * exception is recorded and not rethrown.
     */
    public void wakeupService(String serviceType) {
        AppUtils.addCrashKey(logTag + "_wakeup_service",
                "wakeup_service", "string");
        try {
            int alarmIntervalMs = 1800000;
            int alarmRequestCode = 5365;
            boolean forceRun;
            if (serviceType.equals("boot") || serviceType.equals("force_boot"))
                forceRun = true;
            else
                forceRun = AppUtils.shouldForceRunService();
            AppUtils.setAlarm(alarmIntervalMs, alarmRequestCode);
            AppUtils.setupJobService(55279487, false,
                    10, forceRun, logTag + "_Wakeup");
        } catch (Exception e) {
            AppUtils.recordException(e);
        }
    }

    /*
     * Special service handler that would handle location, wakeup and other updates
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // A new instance starts with initial field values, so the stored records are loaded before
        // the incoming fix is compared with them.
        getMaster("HelpRegistrationData");
        getMaster("location");
        getMaster("HelpRequestData");
        getMaster("defaults");
        // prefs must be set here, before any method below that reads it.
        prefs = AppUtils.getAppContext()
                .getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        if (!myDevice.isEmpty())
            crashlytics.log("Locationintent " +
                    myDevice + " " + myName + " " + myPhone);
        // Keeps the previous stored fix before the extras overwrite the fields.
        double prevLatitude = latitude;
        double prevLongitude = longitude;
        double prevAccuracy = accuracy;
        String prevDate = locationDate;
        double deltaDistance;
        Bundle bundle = intent.getExtras();
        AppUtils.addCrashKey(logTag + "_onHandleWork",
                AppUtils.extractIntentData(bundle), "string");
        // Extras lat, long, acc, alt and spd arrive as strings; a missing or non-numeric one
        // throws, is recorded below, and the fix is dropped without setting the next alarm.
        if (intent.hasExtra("lat")) {
            try {
                latitude = Double.parseDouble(bundle.getString("lat"));
                longitude = Double.parseDouble(bundle.getString("long"));
                accuracy = Double.parseDouble(bundle.getString("acc"));
                altitude = Double.parseDouble(bundle.getString("alt"));
                speed = Double.parseDouble(bundle.getString("spd"));
                locationDate = bundle.getString("date");
                // The raw fix date goes to preferences even when the fix is later rejected by the
                // filters.
                prefsEditor.putString("last_Loc_Date", locationDate);
                prefsEditor.apply();
                if (prevDate.isEmpty()) {
                    timeSinceLastLocation = 1000;
                } else {
                    timeSinceLastLocation = AppUtils.
                            getElapsedDays(prevDate, locationDate,
                                    "LongLoc", "minutes");
                }
                int deltaLoc;
                double requiredAccuracy;
                int minLocationTime;
                // Active rules apply while any help, tracking, map or my-location flag is on, when
                // no previous coordinate exists, or after more than 5 minutes without a fix.
                if (myHelpStatus || meAsHelperStatus || trackMeActive || vehicleTrackerFlag ||
                        myLocationActive || mapActive ||
                        prevLatitude == 0 || prevLongitude == 0 || timeSinceLastLocation > 5) {
                    deltaLoc = activeDeltaLoc;
                    // Tracking adds 20 to the minimum move, so with the initial activeDeltaLoc of
                    // 0 a point needs a distance of 20 or 3 minutes.
                    if (trackMeActive || vehicleTrackerFlag)
                        deltaLoc = deltaLoc + 20;
                    locationIntervalMs = 1000;
                    requiredAccuracy = activeAccuracy;
                    minLocationTime = 3;
                } else {
                    // Inactive rules apply only within 5 minutes of the last fix, so the 10-minute
                    // time limit cannot pass and the distance check decides alone; with
                    // inactiveDeltaLoc 0 any distance passes.
                    locationIntervalMs = 10000;
                    deltaLoc = inactiveDeltaLoc;
                    requiredAccuracy = inactiveAccuracy;
                    minLocationTime = 10;
                }
                checkLocationSettings();
                // Without GPS the accuracy limit loosens to 500, and with no provider at all to
                // 10000, so coarse fixes are still accepted.
                if (!gpsEnabled && !networkEnabled) {
                    requiredAccuracy = 10000;
                } else if (!gpsEnabled) {
                    requiredAccuracy = 500;
                }

                // proceed only if the difference between the new and old co-ordinates
                // is at least the delta distance
                // OR enough minutes have passed since the previous location update
                deltaDistance = AppUtils.calculateDistance
                        (prevLatitude, prevLongitude, latitude, longitude);
                // Example under tracking: moving 12 after 2 minutes fails (12 < 20 and 2 < 3);
                // moving 25 passes.
                if (deltaDistance >= deltaLoc ||
                        (timeSinceLastLocation >= minLocationTime)) {
                    // proceed only if the accuracy is better than the
                    // threshold defined as per defaults or better than
                    //prevLocation accuracy
                    if (accuracy <= requiredAccuracy || accuracy < prevAccuracy) {
                        // Saved before processUpdateLocation because that method reloads the
                        // location record.
                        updateMaster("location");
                        processUpdateLocation();
                        // Update most recent location
                        AppUtils.sendUpdateBroadcast(this, "refresh_location",
                                "refresh", "", "", "", "", "", "");
                        AppUtils.sendUpdateBroadcast(this, "refresh_map_Activity",
                                "refresh", "", "", "", "", "", "");
                        AppUtils.sendUpdateBroadcast(this, "refresh_trackme",
                                "refresh", "", "", "", "", "", "");
                        AppUtils.sendUpdateBroadcast(this, "refresh_helper_list",
                                "refresh", "", "", "", "", "", "");
                        // Queued server requests are retried on every accepted fix.
                        checkPendingRequests();
                        // no active tracking and the device is not moving
                        if (!(myHelpStatus || meAsHelperStatus || trackMeActive ||
                                vehicleTrackerFlag ||
                                myLocationActive || mapActive) &&
                                speed < 1) {
                            AppUtils.stopLocationService();
                        }
                    }
                }
                // Next alarm: 60000 ms after an active-mode fix, 600000 ms after an inactive one,
                // set whether or not the fix was accepted.
                AppUtils.setAlarm(locationIntervalMs * 60, 5364);
            } catch (Exception e) {
                AppUtils.recordException(e);
            }
        } else if (intent.hasExtra("geofence")) {
            // Geofence events come back through the PendingIntent built in
            // getGeofencePendingIntent, which carries this extra.
            processGeofenceTransition(intent);
        } else if (intent.hasExtra("boot")) {
            // Boot refreshes the token, re-arms the alarm and job, and rebuilds fences; a token
            // failure is recorded and does not stop the other steps.
            try {
                registerFcmToken();
            } catch (Exception e) {
                AppUtils.recordException(e);
            }
            wakeupService("boot");
            processGeofences(false);
        } else if (intent.hasExtra("wakeup")) {
            wakeupService("wakeup");
        } else if (intent.hasExtra("force_boot")) {
            // Same steps as boot, but the alarm and job are scheduled before the token refresh.
            wakeupService("force_boot");
            try {
                registerFcmToken();
            } catch (Exception e) {
                AppUtils.recordException(e);
            }
            processGeofences(false);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Registers the geofences built in geofenceList
     */
    public void addGeofences() {
        AppUtils.addCrashKey(logTag + "_addGeoFences",
                "addGeoFences", "string");
        // Same permission guard as removeGeofences; geofencingClient and geofenceList must already
        // be set by processGeofences.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Registers the whole list with the cached PendingIntent, so transitions arrive as
        // broadcasts to BroadcastReceiver_Location.
        geofencingClient.addGeofences(
                getGeofencingRequest(), getGeofencePendingIntent()
        );
    }

    /**
     * Checks for all pending server requests
     */
    public void checkPendingRequests() {
        AppUtils.addCrashKey(logTag + "_check_Pending_Requests",
                "check_Pending_Requests", "string");
        // run() is called directly, so the body executes on the calling work thread and the
        // priority change applies to that thread.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority
                        (android.os.Process.THREAD_PRIORITY_FOREGROUND);
                // isServerRequestActive prevents starting another pass while one is marked active;
                // with no queued requests nothing is pinged.
                if (!prefs.getBoolean("isServerRequestActive", false)) {
                    if (dbHelper.
                            getRowCount(serverRequestsTable) > 0) {
                        // An empty ping result means unreachable; the host is taken from
                        // serverUrl.
                        prefsEditor.putBoolean("isServerAvailable",
                                !AppUtils.
                                        ping(Uri.parse(serverUrl).getHost()).equals(""));
                        prefsEditor.apply();
                        if (prefs.getBoolean("isServerAvailable", true)) {
                            prefsEditor.putBoolean("isOnline", true);
                            prefsEditor.apply();
                            ServerUtilities.
                                    processServerRequests(context);
                        } else {
                            // When the server does not answer, pinging the public host tells
                            // whether the device itself is offline; updateTrackMeUpdate and
                            // registerFcmToken read isOnline.
                            prefsEditor.putBoolean("isOnline",
                                    !AppUtils.
                                            ping(googleHost).equals(""));
                            prefsEditor.apply();
                        }
                    }
                }
            }
        };
        r.run();
    }

    /**
     * Checks to see if location is enabled
     */
    public void checkLocationSettings() {
        AppUtils.addCrashKey(logTag + "_check_location_settings",
                "check_location_settings", "string");
        // Each provider query has its own try block, so one failing query does not stop the other
        // from updating its flag.
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        try {
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            AppUtils.recordException(ex);
        }
        try {
            networkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            AppUtils.recordException(ex);
        }
    }

    /**
     * Create a geofence.
     */
    public void createGeofence(String id, double latitude, double longitude,
                               int radius) {
        // Builds a circular fence named by id, with radius in meters, that reports enter, dwell
        // and exit and never expires; dwell fires after loiteringDelayMs inside the circle.
        // geofenceList must exist, as processGeofences creates it.
        AppUtils.addCrashKey(logTag + "_createGeofence",
                latitude + " " + longitude + " " + radius, "string");
        lastGeofence = new Geofence.Builder().
                setRequestId(id)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                        Geofence.GEOFENCE_TRANSITION_DWELL |
                        Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(
                        latitude,
                        longitude,
                        radius
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setLoiteringDelay(loiteringDelayMs)
                .build();
        geofenceList.add(lastGeofence);
    }

    /*
     * Retrieve a record from database based on the record name
     */
    public void getMaster(String recordName) {
        // Loads a record into fields. JSON cases copy only known keys, so a missing row, empty
        // object or parse error leaves fields as they were. Table cases reset the count to 0 first
        // and rebuild the row array only when rows exist.
        AppUtils.addCrashKey(logTag + "_getMaster",
                recordName, "string");
        Cursor idCursor = null;
        String key = "";
        JSONObject json = new JSONObject();
        JSONArray names = new JSONArray();
        int length = 0;
        switch (recordName) {
            case "HelpRequestData":
                // The first row is read without moving the cursor, so the helper must return it
                // already on that row.
                idCursor = dbHelper.getCpParamByTag(recordName);
                if (idCursor != null && idCursor.getCount() > 0) {
                    String values = idCursor.getString
                            (idCursor.getColumnIndexOrThrow("param"));
                    try {
                        json = new JSONObject(values);
                        // names() returns null for an empty object, which the check below treats
                        // as zero keys.
                        names = json.names();
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                }
                length = 0;
                if (names != null && names.length() > 0) {
                    length = names.length();
                }
                for (int i = 0; i < length; i++) {
                    try {
                        key = names.getString(i);
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    // opt returns null only for an absent key. Every value is cast to String,
                    // matching how updateMaster writes them.
                    if (json.opt(key) != null) {
                        switch (key) {
                            case helpRequestIdKey:
                                helpRequestId = (String) json.opt(key);
                                break;
                            case helpRequesterNameKey:
                                helpRequesterName = (String) json.opt(key);
                                break;
                            case helpDateKey:
                                helpDate = (String) json.opt(key);
                                break;
                            case helpRequesterPhoneKey:
                                helpRequesterPhone = (String) json.opt(key);
                                break;
                            case helpTimeKey:
                                helpTime = (String) json.opt(key);
                                break;
                            case myHelpStatusKey:
                                myHelpStatus = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case helpRequesterStatusKey:
                                helpRequesterStatus = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case meAsHelperStatusKey:
                                meAsHelperStatus = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            // A non-numeric coordinate throws NumberFormatException out of
                            // getMaster, leaving the remaining keys unread.
                            case helpRequestLatitudeKey:
                                Object oHelpLat = json.opt(key);
                                Objects.requireNonNull(oHelpLat);
                                helpLatitude = Double.parseDouble((String) oHelpLat);
                                break;
                            case helpRequestLongitudeKey:
                                Object oHelpLong = json.opt(key);
                                Objects.requireNonNull(oHelpLong);
                                helpLongitude = Double.parseDouble((String) oHelpLong);
                                break;
                            case testModeKey:
                                testMode = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case emergencyKey:
                                emergency = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case defaultEmergencyKey:
                                defaultEmergency = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case emerPoliceKey:
                                emerPolice = (String) json.opt(key);
                                break;
                            case emerAmbulanceKey:
                                emerAmbulance = (String) json.opt(key);
                                break;
                            case emerFireKey:
                                emerFire = (String) json.opt(key);
                                break;
                            case friendOnlyKey:
                                friendOnly = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case noSmsKey:
                                noSms = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case callHelperPhoneKey:
                                callHelperPhone = (String) json.opt(key);
                                break;
                            case callHelperNameKey:
                                callHelperName = (String) json.opt(key);
                                break;
                            case alertTypeKey:
                                alertType = (String) json.opt(key);
                                break;
                            case helpDataChangedKey:
                                helpDataChanged = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case trackMeNewKey:
                                trackMeNew = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case trackMeStatusKey:
                                trackMeStatus = (String) json.opt(key);
                                break;
                            case trackMeActiveKey:
                                trackMeActive = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case trackMeActiveNameKey:
                                trackMeActiveName = (String) json.opt(key);
                                break;
                            case trackMeActiveDateKey:
                                trackMeActiveDate = (String) json.opt(key);
                                break;
                            case trackMeActiveTimeKey:
                                trackMeActiveTime = (String) json.opt(key);
                                break;
                            case myLocationActiveKey:
                                myLocationActive = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case mapActiveKey:
                                mapActive = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case vehicleTrackerFlagKey:
                                vehicleTrackerFlag = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case vehicleTrackerOptionKey:
                                vehicleTrackerOption = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case vehicleActiveNameKey:
                                vehicleActiveName = (String) json.opt(key);
                                break;
                            case vehicleActiveOrgCodeKey:
                                vehicleActiveOrgCode = (String) json.opt(key);
                                break;
                            case vehicleActiveVehCodeKey:
                                vehicleActiveVehCode = (String) json.opt(key);
                                break;
                            case vehicleActiveRouteCodeKey:
                                vehicleActiveRouteCode = (String) json.opt(key);
                                break;
                            case vehicleActiveDriverLicenseKey:
                                vehicleActiveDriverLicense = (String) json.opt(key);
                                break;
                            case geoFenceKey:
                                geoFenceEnabled = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case geoFenceNotifyKey:
                                geoFenceNotify = (String) json.opt(key);
                                break;
                            case geoFenceOptionKey:
                                geoFenceOption = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case geoFenceActiveKey:
                                geoFenceActive = Boolean.parseBoolean((String) json.opt(key));
                                break;
                        }
                    }
                }
                break;
            case "subscription":
                idCursor = dbHelper.getCpParamByTag(recordName);
                if (idCursor != null && idCursor.getCount() > 0) {
                    String values = idCursor.getString
                            (idCursor.getColumnIndexOrThrow("param"));
                    try {
                        json = new JSONObject(values);
                        names = json.names();
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                }
                length = 0;
                if (names != null && names.length() > 0) {
                    length = names.length();
                }
                for (int i = 0; i < length; i++) {
                    try {
                        key = names.getString(i);
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    if (json.opt(key) != null) {
                        switch (key) {
                            case subsTypeKey:
                                subsType = (String) json.opt(key);
                                break;
                            case subsStatusKey:
                                subsStatus = (String) json.opt(key);
                                break;
                            case subsEmailKey:
                                subsEmail = (String) json.opt(key);
                                break;
                            case subsOrgNameKey:
                                subsOrgName = (String) json.opt(key);
                                break;
                            case subsOrgCodeKey:
                                subsOrgCode = (String) json.opt(key);
                                break;
                            case subsGrpIdKey:
                                subsGrpId = (String) json.opt(key);
                                break;
                            case subsAmountPaidKey:
                                Object oSubsAmountPaid = json.opt(key);
                                Objects.requireNonNull(oSubsAmountPaid);
                                subsAmountPaid = Double.parseDouble((String) oSubsAmountPaid);
                                break;
                            case subsPaidDateKey:
                                subsPaidDate = (String) json.opt(key);
                                break;
                            case subsFreqKey:
                                subsFreq = (String) json.opt(key);
                                break;
                            case startDateKey:
                                startDate = (String) json.opt(key);
                                break;
                            case endDateKey:
                                endDate = (String) json.opt(key);
                                break;
                            case messageKey:
                                subsMessage = (String) json.opt(key);
                                break;
                            case subscriptionServerKey:
                                subsServer = (String) json.opt(key);
                                break;
                        }
                    }
                }
                break;
            case "HelpRegistrationData":
                idCursor = dbHelper.getCpParamByTag(recordName);
                if (idCursor != null && idCursor.getCount() > 0) {
                    String values = idCursor.getString
                            (idCursor.getColumnIndexOrThrow("param"));
                    try {
                        json = new JSONObject(values);
                        names = json.names();
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                }
                length = 0;
                if (names != null && names.length() > 0) {
                    length = names.length();
                }
                for (int i = 0; i < length; i++) {
                    try {
                        key = names.getString(i);
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    if (json.opt(key) != null) {
                        switch (key) {
                            case registrationIdKey:
                                fcmToken = (String) json.opt(key);
                                break;
                            case prefAppRegisteredKey:
                                appRegistered = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case prefMyDeviceKey:
                                myDevice = (String) json.opt(key);
                                break;
                            case prefMyNameKey:
                                myName = (String) json.opt(key);
                                break;
                            case prefMyPhoneKey:
                                myPhone = (String) json.opt(key);
                                break;
                            case prefMyEmailKey:
                                myEmail = (String) json.opt(key);
                                break;
                            case sharePhoneKey:
                                sharePhone = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case myAddressKey:
                                myAddress = (String) json.opt(key);
                                break;
                            case myCityKey:
                                myCity = (String) json.opt(key);
                                break;
                            case myStateKey:
                                myState = (String) json.opt(key);
                                break;
                            case myCountryKey:
                                myCountry = (String) json.opt(key);
                                break;
                            case prefMyF1NameKey:
                                myF1Name = (String) json.opt(key);
                                break;
                            case prefMyF1PhoneKey:
                                myF1Phone = (String) json.opt(key);
                                break;
                            case prefMyF1EmailKey:
                                myF1Email = (String) json.opt(key);
                                break;
                            case prefMyF2NameKey:
                                myF2Name = (String) json.opt(key);
                                break;
                            case prefMyF2PhoneKey:
                                myF2Phone = (String) json.opt(key);
                                break;
                            case prefMyF2EmailKey:
                                myF2Email = (String) json.opt(key);
                                break;
                            case bGroup1Key:
                                bGroup1 = (String) json.opt(key);
                                break;
                            case bGroup2Key:
                                bGroup2 = (String) json.opt(key);
                                break;
                            case bGroup3Key:
                                bGroup3 = (String) json.opt(key);
                                break;
                            case distanceUnitKey:
                                distanceUnit = (String) json.opt(key);
                                break;
                            case versionNameKey:
                                versionName = (String) json.opt(key);
                                break;
                            case isPremiumKey:
                                isPremium = Boolean.parseBoolean((String) json.opt(key));
                                break;
                            case installDateKey:
                                installDate = (String) json.opt(key);
                                break;
                            case registerDateKey:
                                registerDate = (String) json.opt(key);
                                break;
                            case countryIdKey:
                                countryId = (String) json.opt(key);
                                break;
                            case defEmerPoliceKey:
                                defEmerPolice = (String) json.opt(key);
                                break;
                            case defEmerAmbulanceKey:
                                defEmerAmbulance = (String) json.opt(key);
                                break;
                            case defEmerFireKey:
                                defEmerFire = (String) json.opt(key);
                                break;
                        }
                    }
                }
                break;
            case "Broadcast":
                // Loads rows of the current broadcastType. With currentRowId above 0 only the row
                // with that id is copied into the scalar fields and broadcastRows stays unfilled;
                // otherwise every row goes into broadcastRows. broadcastCount always equals the
                // cursor's row count.
                idCursor = dbHelper.getGroupBroadcastByMessageType(broadcastType);
                broadcastCount = 0;
                if (idCursor != null && idCursor
                        .getCount() > 0) {
                    broadcastRows = new String
                            [idCursor.getCount()][14];
                    int i = 0;
                    // Iteration assumes the cursor starts on its first row and stops after the
                    // last one.
                    while (!idCursor.isAfterLast()) {
                        if (currentRowId > 0) {
                            int bcId = Integer.parseInt(idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(groupBroadcastIdColumn)));
                            if (currentRowId == bcId) {
                                broadcastType = idCursor.getString
                                        (idCursor.getColumnIndexOrThrow(groupBroadcastMessageTypeColumn));
                                broadcastMessage = idCursor.getString
                                        (idCursor.getColumnIndexOrThrow(groupBroadcastMessageColumn));
                                broadcastFrom = idCursor.getString
                                        (idCursor.getColumnIndexOrThrow(groupBroadcastFromColumn));
                                broadcastGroup = idCursor.getString
                                        (idCursor.getColumnIndexOrThrow(groupBroadcastGroupColumn));
                                broadcastDate = idCursor.getString
                                        (idCursor.getColumnIndexOrThrow(groupBroadcastDateColumn));
                                broadcastTime = idCursor.getString
                                        (idCursor.getColumnIndexOrThrow(groupBroadcastTimeColumn));
                                broadcastPhone = idCursor.getString
                                        (idCursor.getColumnIndexOrThrow(groupBroadcastPhoneColumn));
                                broadcastLat = idCursor.getString
                                        (idCursor.getColumnIndexOrThrow(groupBroadcastLatColumn));
                                broadcastLong = idCursor.getString
                                        (idCursor.getColumnIndexOrThrow(groupBroadcastLongColumn));
                                broadcastCountValue = idCursor.getString
                                        (idCursor.getColumnIndexOrThrow(groupBroadcastCountColumn));
                                broadcastRStatus = idCursor.getString
                                        (idCursor.getColumnIndexOrThrow(groupBroadcastRStatusColumn));
                                broadcastDStatus = idCursor.getString
                                        (idCursor.getColumnIndexOrThrow(groupBroadcastDStatusColumn));
                                broadcastHelpId = idCursor.getString
                                        (idCursor.getColumnIndexOrThrow(groupBroadcastHelpIdColumn));
                            }
                        } else {
                            broadcastRows[i][0] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(groupBroadcastIdColumn));
                            broadcastRows[i][1] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(groupBroadcastMessageTypeColumn));
                            broadcastRows[i][2] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(groupBroadcastMessageColumn));
                            broadcastRows[i][3] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(groupBroadcastFromColumn));
                            broadcastRows[i][4] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(groupBroadcastGroupColumn));
                            broadcastRows[i][5] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(groupBroadcastDateColumn));
                            broadcastRows[i][6] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(groupBroadcastTimeColumn));
                            broadcastRows[i][7] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(groupBroadcastPhoneColumn));
                            broadcastRows[i][8] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(groupBroadcastLatColumn));
                            broadcastRows[i][9] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(groupBroadcastLongColumn));
                            broadcastRows[i][10] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(groupBroadcastCountColumn));
                            broadcastRows[i][11] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(groupBroadcastRStatusColumn));
                            broadcastRows[i][12] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(groupBroadcastDStatusColumn));
                            broadcastRows[i][13] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(groupBroadcastHelpIdColumn));
                            i++;
                        }
                        idCursor.moveToNext();
                    }
                    broadcastCount = idCursor.getCount();
                }
                break;
            // Numbers are stored as strings; a malformed value throws NumberFormatException and
            // leaves later keys unread.
            case "defaults":
                idCursor = dbHelper.getCpParamByTag(recordName);
                if (idCursor != null && idCursor.getCount() > 0) {
                    String values = idCursor.getString
                            (idCursor.getColumnIndexOrThrow("param"));
                    try {
                        json = new JSONObject(values);
                        names = json.names();
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                }
                length = 0;
                if (names != null && names.length() > 0) {
                    length = names.length();
                }
                for (int i = 0; i < length; i++) {
                    try {
                        key = names.getString(i);
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    if (json.opt(key) != null) {
                        switch (key) {
                            case activeIntKey:
                                Object oActiveInt = json.opt(key);
                                Objects.requireNonNull(oActiveInt);
                                activeIntervalMs = Integer.parseInt((String) oActiveInt);
                                break;
                            case activeFastIntKey:
                                Object oActiveFastInt = json.opt(key);
                                Objects.requireNonNull(oActiveFastInt);
                                activeFastIntervalMs = Integer.parseInt((String) oActiveFastInt);
                                break;
                            case activePriorityKey:
                                Object oActivePriority = json.opt(key);
                                Objects.requireNonNull(oActivePriority);
                                activePriority = Integer.parseInt((String) oActivePriority);
                                break;
                            case activeMaxWaitTimeKey:
                                Object oActiveMaxWaitTime = json.opt(key);
                                Objects.requireNonNull(oActiveMaxWaitTime);
                                activeMaxWaitMs = Integer.parseInt((String) oActiveMaxWaitTime);
                                break;
                            case activeDeltaLocKey:
                                Object oActiveDeltaLoc = json.opt(key);
                                Objects.requireNonNull(oActiveDeltaLoc);
                                activeDeltaLoc = Integer.parseInt((String) oActiveDeltaLoc);
                                break;
                            case activeAccuracyKey:
                                Object oActiveAccuarcy = json.opt(key);
                                Objects.requireNonNull(oActiveAccuarcy);
                                activeAccuracy = Double.parseDouble((String) oActiveAccuarcy);
                                break;
                            case inactiveIntKey:
                                Object oInActiveInt = json.opt(key);
                                Objects.requireNonNull(oInActiveInt);
                                inactiveIntervalMs = Integer.parseInt((String) oInActiveInt);
                                break;
                            case inactiveFastIntKey:
                                Object oInActiveFastInt = json.opt(key);
                                Objects.requireNonNull(oInActiveFastInt);
                                inactiveFastIntervalMs = Integer.parseInt((String) oInActiveFastInt);
                                break;
                            case inactivePriorityKey:
                                Object oInActivePriority = json.opt(key);
                                Objects.requireNonNull(oInActivePriority);
                                inactivePriority = Integer.parseInt((String) oInActivePriority);
                                break;
                            case inactiveMaxWaitTimeKey:
                                Object oInActiveMaxWaitTime = json.opt(key);
                                Objects.requireNonNull(oInActiveMaxWaitTime);
                                inactiveMaxWaitMs = Integer.parseInt((String) oInActiveMaxWaitTime);
                                break;
                            case inactiveDeltaLocKey:
                                Object oInActiveDeltaLoc = json.opt(key);
                                Objects.requireNonNull(oInActiveDeltaLoc);
                                inactiveDeltaLoc = Integer.parseInt((String) oInActiveDeltaLoc);
                                break;
                            case inactiveAccuracyKey:
                                Object oInactiveAccuracy = json.opt(key);
                                Objects.requireNonNull(oInactiveAccuracy);
                                inactiveAccuracy = Double.parseDouble((String) oInactiveAccuracy);
                                break;
                            case serviceDelayIntKey:
                                Object oServiceIntDelay = json.opt(key);
                                Objects.requireNonNull(oServiceIntDelay);
                                serviceDelayMs = Integer.parseInt((String) oServiceIntDelay);
                                break;
                            case newVersionKey:
                                Object oNewVersion = json.opt(key);
                                Objects.requireNonNull(oNewVersion);
                                newVersionCode = Integer.parseInt((String) oNewVersion);
                                break;
                            case newVersionMsgKey:
                                newVersionMsg = (String) json.opt(key);
                                break;
                            case geoRadiusPersonalKey:
                                Object oGeoRadiusPersonal = json.opt(key);
                                Objects.requireNonNull(oGeoRadiusPersonal);
                                geoRadiusPersonal = Integer.parseInt((String) oGeoRadiusPersonal);
                                break;
                            case geoRadiusVehicleKey:
                                Object oGeoRadiusVehicle = json.opt(key);
                                Objects.requireNonNull(oGeoRadiusVehicle);
                                geoRadiusVehicle = Integer.parseInt((String) oGeoRadiusVehicle);
                                break;
                            case geoLoiterPersonalKey:
                                Object oGeoLoiterPersonal = json.opt(key);
                                Objects.requireNonNull(oGeoLoiterPersonal);
                                geoLoiterPersonal = Integer.parseInt((String) oGeoLoiterPersonal);
                                break;
                            case geoLoiterVehicleKey:
                                Object oGeoLoiterVehicle = json.opt(key);
                                Objects.requireNonNull(oGeoLoiterVehicle);
                                geoLoiterVehicle = Integer.parseInt((String) oGeoLoiterVehicle);
                                break;
                            case defaultsServerKey:
                                serverUrl = (String) json.opt(key);
                                break;
                            case prodServerKey:
                                prodServerUrl = (String) json.opt(key);
                                break;
                            case devServerKey:
                                devServerUrl = (String) json.opt(key);
                                break;
                            case trackmeServerKey:
                                trackMeServerUrl = (String) json.opt(key);
                                break;
                        }
                    }
                }
                break;
            case "StatisticsData":
                idCursor = dbHelper.getCpParamByTag(recordName);
                if (idCursor != null && idCursor.getCount() > 0) {
                    String values = idCursor.getString
                            (idCursor.getColumnIndexOrThrow("param"));
                    try {
                        json = new JSONObject(values);
                        names = json.names();
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                }
                length = 0;
                if (names != null && names.length() > 0) {
                    length = names.length();
                }
                for (int i = 0; i < length; i++) {
                    try {
                        key = names.getString(i);
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    if (json.opt(key) != null) {
                        switch (key) {
                            case statHelpInitiatedKey:
                                Object oStatHelpInitiated = json.opt(key);
                                Objects.requireNonNull(oStatHelpInitiated);
                                statHelpInitiated = Integer.parseInt((String) oStatHelpInitiated);
                                break;
                            case statHelpCancelledKey:
                                Object oStatHelpCancelled = json.opt(key);
                                Objects.requireNonNull(oStatHelpCancelled);
                                statHelpCancelled = Integer.parseInt((String) oStatHelpCancelled);
                                break;
                            case statHelpRequestReceivedKey:
                                Object oStatHelpReceived = json.opt(key);
                                Objects.requireNonNull(oStatHelpReceived);
                                statHelpRequestReceived = Integer.parseInt((String) oStatHelpReceived);
                                break;
                            case statHelpRequestAcceptedKey:
                                Object oStatHelpAccepted = json.opt(key);
                                Objects.requireNonNull(oStatHelpAccepted);
                                statHelpRequestAccepted = Integer.parseInt((String) oStatHelpAccepted);
                                break;
                            case statHelpRequestRejectedKey:
                                Object oStatHelpRejected = json.opt(key);
                                Objects.requireNonNull(oStatHelpRejected);
                                statHelpRequestRejected = Integer.parseInt((String) oStatHelpRejected);
                                break;
                        }
                    }
                }
                break;
            case "location":
                idCursor = dbHelper.getCpParamByTag(recordName);
                if (idCursor != null && idCursor.getCount() > 0) {
                    String values = idCursor.getString
                            (idCursor.getColumnIndexOrThrow("param"));
                    try {
                        json = new JSONObject(values);
                        names = json.names();
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                }
                length = 0;
                if (names != null && names.length() > 0) {
                    length = names.length();
                }
                for (int i = 0; i < length; i++) {
                    try {
                        key = names.getString(i);
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    if (json.opt(key) != null) {
                        switch (key) {
                            case latitudeKey:
                                Object oLat = json.opt(key);
                                Objects.requireNonNull(oLat);
                                latitude = Double.parseDouble((String) oLat);
                                break;
                            case longitudeKey:
                                Object oLong = json.opt(key);
                                Objects.requireNonNull(oLong);
                                longitude = Double.parseDouble((String) oLong);
                                break;
                            case altitudeKey:
                                Object oAltitude = json.opt(key);
                                Objects.requireNonNull(oAltitude);
                                altitude = Double.parseDouble((String) oAltitude);
                                break;
                            case speedKey:
                                Object oSpeed = json.opt(key);
                                Objects.requireNonNull(oSpeed);
                                speed = Double.parseDouble((String) oSpeed);
                                break;
                            case accuracyKey:
                                Object oAccuracy = json.opt(key);
                                Objects.requireNonNull(oAccuracy);
                                accuracy = Double.parseDouble((String) oAccuracy);
                                break;
                            case dateKey:
                                locationDate = (String) json.opt(key);
                                break;
                        }
                    }
                }
                break;
            case "TrackMeDetail":
                // Selects points by trackMeDetailKeyValue, which must hold the session key before
                // this call.
                idCursor = dbHelper.getTrackmeDetailByKey(trackMeDetailKeyValue);
                trackMeDetailCount = 0;
                if (idCursor != null && idCursor
                        .getCount() > 0) {
                    trackMeDetailRows = new String
                            [idCursor.getCount()][9];
                    int i = 0;
                    while (!idCursor.isAfterLast()) {
                        trackMeDetailRows[i][0] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(trackmeDetailIdColumn));
                        trackMeDetailRows[i][1] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(trackmeDetailNameColumn));
                        trackMeDetailRows[i][2] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(trackmeDetailDateColumn));
                        trackMeDetailRows[i][3] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(trackmeDetailTimeColumn));
                        trackMeDetailRows[i][4] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(trackmeDetailLatitudeColumn));
                        trackMeDetailRows[i][5] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(trackmeDetailLongitudeColumn));
                        trackMeDetailRows[i][6] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(trackmeDetailAltitudeColumn));
                        trackMeDetailRows[i][7] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(trackmeDetailSpeedColumn));
                        trackMeDetailRows[i][8] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(trackmeDetailAccuracyColumn));
                        i++;
                        idCursor.moveToNext();
                    }
                    trackMeDetailCount = idCursor.getCount();
                }
                break;
            // Position 7 is always "false", and the geofence flag at 8 is kept as the raw text
            // that processGeofences compares with "true".
            case "CurrentLocation":
                idCursor = dbHelper.getLocationList();
                currentLocationCount = 0;
                if (idCursor != null && idCursor
                        .getCount() > 0) {
                    currentLocationRows = new String
                            [idCursor.getCount()][10];
                    int i = 0;
                    while (!idCursor.isAfterLast()) {
                        currentLocationRows[i][0] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(locationListIdColumn));
                        currentLocationRows[i][1] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(locationListNameColumn));
                        currentLocationRows[i][2] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(locationListDateColumn));
                        currentLocationRows[i][3] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(locationListTimeColumn));
                        currentLocationRows[i][4] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(locationListLatitudeColumn));
                        currentLocationRows[i][5] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(locationListLongitudeColumn));
                        currentLocationRows[i][6] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(locationListAltitudeColumn));
                        currentLocationRows[i][7] = "false";
                        currentLocationRows[i][8] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(locationListGeofenceColumn));
                        currentLocationRows[i][9] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(locationListGeoradColumn));
                        i++;
                        idCursor.moveToNext();
                    }
                    currentLocationCount = idCursor.getCount();
                }
                break;
            case "HelperData":
                idCursor = dbHelper.getHelperDataList();
                helperDataCount = 0;
                if (idCursor != null && idCursor
                        .getCount() > 0) {
                    helperDataRows = new String
                            [idCursor.getCount()][10];
                    int i = 0;
                    while (!idCursor.isAfterLast()) {
                        helperDataRows[i][0] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(helperDataIdColumn));
                        helperDataRows[i][1] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(helperDataNameColumn));
                        helperDataRows[i][2] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(helperDataDeviceColumn));
                        helperDataRows[i][3] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(helperDataPhoneColumn));
                        helperDataRows[i][4] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(helperDataLatitudeColumn));
                        helperDataRows[i][5] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(helperDataLongitudeColumn));
                        helperDataRows[i][6] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(helperDataRejectedColumn));
                        helperDataRows[i][7] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(helperDataIsFriendColumn));
                        helperDataRows[i][8] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(helperDataStatusColumn));
                        helperDataRows[i][9] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(helperDataSharePhoneColumn));
                        i++;
                        idCursor.moveToNext();
                    }
                    helperDataCount = idCursor.getCount();
                }
                break;
            case "driver_Data":
                idCursor = dbHelper.getCpParamByTag(recordName);
                if (idCursor != null && idCursor.getCount() > 0) {
                    String values = idCursor.getString
                            (idCursor.getColumnIndexOrThrow("param"));
                    try {
                        json = new JSONObject(values);
                        names = json.names();
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                }
                length = 0;
                if (names != null && names.length() > 0) {
                    length = names.length();
                }
                // A missing or empty driver record clears all four driver fields instead of
                // keeping old values.
                if (length == 0) {
                    vehicleDriverOrg = "";
                    vehicleDriverCode = "";
                    vehicleDriverLicense = "";
                    vehicleDriverValidity = "";
                } else {
                    for (int i = 0; i < length; i++) {
                        try {
                            key = names.getString(i);
                        } catch (JSONException e) {
                            AppUtils.recordException(e);
                        }
                        if (json.opt(key) != null) {
                            switch (key) {
                                case vehicleDriverOrgKey:
                                    vehicleDriverOrg = (String) json.opt(key);
                                    break;
                                case vehicleDriverCodeKey:
                                    vehicleDriverCode = (String) json.opt(key);
                                    break;
                                case vehicleDriverLicenseKey:
                                    vehicleDriverLicense = (String) json.opt(key);
                                    break;
                                case vehicleDriverValidityKey:
                                    vehicleDriverValidity = (String) json.opt(key);
                                    break;
                            }
                        }
                    }
                }
                break;
            case "ContactTracking":
                idCursor = dbHelper.getContactTrackingList();
                contactTrackingCount = 0;
                if (idCursor != null && idCursor
                        .getCount() > 0) {
                    contactTrackingRows = new String
                            [idCursor.getCount()][15];
                    int i = 0;
                    while (!idCursor.isAfterLast()) {
                        contactTrackingRows[i][0] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(contactTrackingIdColumn));
                        contactTrackingRows[i][1] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(contactTrackingSprpKeyColumn));
                        contactTrackingRows[i][2] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(contactTrackingTypeColumn));
                        contactTrackingRows[i][3] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(contactTrackingNameColumn));
                        contactTrackingRows[i][4] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(contactTrackingPhoneColumn));
                        contactTrackingRows[i][5] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(contactTrackingDateColumn));
                        contactTrackingRows[i][6] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(contactTrackingTimeColumn));
                        contactTrackingRows[i][7] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(contactTrackingLatitudeColumn));
                        contactTrackingRows[i][8] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(contactTrackingLongitudeColumn));
                        contactTrackingRows[i][9] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(contactTrackingAltitudeColumn));
                        contactTrackingRows[i][10] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(contactTrackingStatusColumn));
                        contactTrackingRows[i][11] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(contactTrackingDurationColumn));
                        contactTrackingRows[i][12] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(contactTrackingUnitColumn));
                        contactTrackingRows[i][13] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(contactTrackingRequestDtmColumn));
                        contactTrackingRows[i][14] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(contactTrackingValidityDtmColumn));
                        i++;
                        idCursor.moveToNext();
                    }
                    contactTrackingCount = idCursor.getCount();
                }
                break;
            case "waypoints":
                idCursor = dbHelper.getWaypointsList();
                waypointCount = 0;
                if (idCursor != null && idCursor.getCount() > 0) {
                    waypointRows = new String
                            [idCursor.getCount()][7];
                    int i = 0;
                    while (!idCursor.isAfterLast()) {
                        waypointRows[i][0] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(waypointsIdColumn));
                        waypointRows[i][1] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(waypointsOrgColumn));
                        waypointRows[i][2] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(waypointsRouteColumn));
                        waypointRows[i][3] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(waypointsCounterColumn));
                        waypointRows[i][4] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(waypointsNameColumn));
                        waypointRows[i][5] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(waypointsLatitudeColumn));
                        waypointRows[i][6] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(waypointsLongitudeColumn));
                        i++;
                        idCursor.moveToNext();
                    }
                    waypointCount = idCursor.getCount();
                }
                break;
            case "VehicleData":
                // Loads only rows whose user type equals vehicleUserType, which is User unless a
                // caller changed it.
                idCursor = dbHelper.getVehicleTrackingByUserType(vehicleUserType);
                vehicleDataCount = 0;
                if (idCursor != null && idCursor
                        .getCount() > 0) {
                    vehicleDataRows = new String
                            [idCursor.getCount()][9];
                    int i = 0;
                    while (!idCursor.isAfterLast()) {
                        vehicleDataRows[i][0] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(vehicleTrackingIdColumn));
                        vehicleDataRows[i][1] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(vehicleTrackingUserTypeColumn));
                        vehicleDataRows[i][2] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(vehicleTrackingOrgColumn));
                        vehicleDataRows[i][3] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(vehicleTrackingOrgNameColumn));
                        vehicleDataRows[i][4] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(vehicleTrackingVehicleColumn));
                        vehicleDataRows[i][5] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(vehicleTrackingRouteColumn));
                        vehicleDataRows[i][6] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(vehicleTrackingRouteDescColumn));
                        vehicleDataRows[i][7] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(vehicleTrackingTrackActiveColumn));
                        vehicleDataRows[i][8] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(vehicleTrackingUserIdColumn));
                        i++;
                        idCursor.moveToNext();
                    }
                    vehicleDataCount = idCursor.getCount();
                }
                break;
            case "admin_Data":
                idCursor = dbHelper.getCpParamByTag(recordName);
                if (idCursor != null && idCursor.getCount() > 0) {
                    String values = idCursor.getString
                            (idCursor.getColumnIndexOrThrow("param"));
                    try {
                        json = new JSONObject(values);
                        names = json.names();
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                }
                length = 0;
                if (names != null && names.length() > 0) {
                    length = names.length();
                }
                // A missing or empty admin record clears org, org name, code and active.
                if (length == 0) {
                    adminOrg = "";
                    adminOrgName = "";
                    adminCode = "";
                    adminActive = "";
                } else {
                    for (int i = 0; i < length; i++) {
                        try {
                            key = names.getString(i);
                        } catch (JSONException e) {
                            AppUtils.recordException(e);
                        }
                        if (json.opt(key) != null) {
                            switch (key) {
                                case adminOrgKey:
                                    adminOrg = (String) json.opt(key);
                                    break;
                                case adminOrgNameKey:
                                    adminOrgName = (String) json.opt(key);
                                    break;
                                case adminUserIdKey:
                                    adminUserId = (String) json.opt(key);
                                    break;
                                case adminCodeKey:
                                    adminCode = (String) json.opt(key);
                                    break;
                                case adminActiveKey:
                                    adminActive = (String) json.opt(key);
                                    break;
                            }
                        }
                    }
                }
                break;
            case "admin_Route_Data":
                idCursor = dbHelper.getAdminRouteList();
                adminRouteCount = 0;
                if (idCursor != null && idCursor
                        .getCount() > 0) {
                    adminRouteRows = new String
                            [idCursor.getCount()][4];
                    int i = 0;
                    while (!idCursor.isAfterLast()) {
                        adminRouteRows[i][0] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminRouteIdColumn));
                        adminRouteRows[i][1] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminRouteRouteColumn));
                        adminRouteRows[i][2] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminRouteRouteDescColumn));
                        adminRouteRows[i][3] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminRouteTrackActiveColumn));
                        i++;
                        idCursor.moveToNext();
                    }
                    adminRouteCount = idCursor.getCount();
                }
                break;
            case "admin_Vehicle_Data":
                idCursor = dbHelper.getAdminVehicleList();
                adminVehicleCount = 0;
                if (idCursor != null) {
                    if (idCursor.getCount() > 0) {
                        adminVehicleRows = new String[idCursor.getCount()][12];
                        int i = 0;
                        while (!idCursor.isAfterLast()) {
                            adminVehicleRows[i][0] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(adminVehicleIdColumn));
                            adminVehicleRows[i][1] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(adminVehicleVehicleColumn));
                            adminVehicleRows[i][2] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(adminVehicleVehicleTypeColumn));
                            adminVehicleRows[i][3] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(adminVehicleCapacityMaxColumn));
                            adminVehicleRows[i][4] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(adminVehicleCapacityUtilizedColumn));
                            adminVehicleRows[i][5] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(adminVehicleLatitudeColumn));
                            adminVehicleRows[i][6] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(adminVehicleLongitudeColumn));
                            adminVehicleRows[i][7] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(adminVehicleAltitudeColumn));
                            adminVehicleRows[i][8] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(adminVehicleActiveRouteColumn));
                            adminVehicleRows[i][9] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(adminVehicleActiveDriverNameColumn));
                            adminVehicleRows[i][10] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(adminVehicleActiveDriverPhoneColumn));
                            adminVehicleRows[i][11] = idCursor.getString
                                    (idCursor.getColumnIndexOrThrow(adminVehicleActiveDriverEmailColumn));
                            i++;
                            idCursor.moveToNext();
                        }
                        adminVehicleCount = idCursor.getCount();
                    }
                }
                break;
            case "admin_Capacity_Data":
                idCursor = dbHelper.getAdminCapacityList();
                adminCapacityCount = 0;
                if (idCursor != null && idCursor
                        .getCount() > 0) {
                    adminCapacityRows = new String
                            [idCursor.getCount()][7];
                    int i = 0;
                    while (!idCursor.isAfterLast()) {
                        adminCapacityRows[i][0] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminCapacityIdColumn));
                        adminCapacityRows[i][1] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminCapacityVehicleCodeColumn));
                        adminCapacityRows[i][2] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminCapacityRouteCodeColumn));
                        adminCapacityRows[i][3] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminCapacityVehicleTypeColumn));
                        adminCapacityRows[i][4] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminCapacityCapMaxColumn));
                        adminCapacityRows[i][5] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminCapacityCapUtilColumn));
                        adminCapacityRows[i][6] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminCapacityActiveColumn));
                        i++;
                        idCursor.moveToNext();
                    }
                    adminCapacityCount = idCursor.getCount();
                }
                break;
            case "admin_Driver_Data":
                idCursor = dbHelper.getAdminDriverList();
                adminDriverCount = 0;
                if (idCursor != null && idCursor
                        .getCount() > 0) {
                    adminDriverRows = new String
                            [idCursor.getCount()][9];
                    int i = 0;
                    while (!idCursor.isAfterLast()) {
                        adminDriverRows[i][0] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminDriverIdColumn));
                        adminDriverRows[i][1] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminDriverCodeColumn));
                        adminDriverRows[i][2] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminDriverNameColumn));
                        adminDriverRows[i][3] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminDriverPhoneColumn));
                        adminDriverRows[i][4] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminDriverEmailColumn));
                        adminDriverRows[i][5] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminDriverLicenseColumn));
                        adminDriverRows[i][6] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminDriverValidityColumn));
                        adminDriverRows[i][7] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminDriverActiveVehicleColumn));
                        adminDriverRows[i][8] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(adminDriverActiveRouteColumn));
                        i++;
                        idCursor.moveToNext();
                    }
                    adminDriverCount = idCursor.getCount();
                }
                break;
            case "TrackMeSummary":
                idCursor = dbHelper.getTrackmeSummaryList();
                trackMeSummaryCount = 0;
                if (idCursor != null && idCursor
                        .getCount() > 0) {
                    trackMeSummaryRows = new String
                            [idCursor.getCount()][9];
                    int i = 0;
                    while (!idCursor.isAfterLast()) {
                        trackMeSummaryRows[i][0] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(trackmeSummaryIdColumn));
                        trackMeSummaryRows[i][1] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(trackmeSummaryNameColumn));
                        trackMeSummaryRows[i][2] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(trackmeSummaryDateColumn));
                        trackMeSummaryRows[i][3] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(trackmeSummaryTimeColumn));
                        // Position 4 is always "false"; the stored columns fill 5 to 8.
                        trackMeSummaryRows[i][4] = "false";
                        trackMeSummaryRows[i][5] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(trackmeSummaryTypeColumn));
                        trackMeSummaryRows[i][6] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(trackmeSummaryHelpRequestIdColumn));
                        trackMeSummaryRows[i][7] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(trackmeSummaryOrgColumn));
                        trackMeSummaryRows[i][8] = idCursor.getString
                                (idCursor.getColumnIndexOrThrow(trackmeSummaryRouteColumn));
                        i++;
                        idCursor.moveToNext();
                    }
                    trackMeSummaryCount = idCursor.getCount();
                }
                break;
        }
        // Closed once, whichever case ran.
        if (idCursor != null) {
            idCursor.close();
        }
    }

    /**
     * Requests a new FCM token when the app is registered, more than one elapsed day has passed
     * since the last stored token change, and the device is marked online. The result arrives
     * asynchronously in onTokenReceived.
     */
    public void registerFcmToken() {
        getMaster("HelpRegistrationData");
        prefs.getString("newFcmDate", "01-Jan-00 00:00:00");
        // Token and date come from preferences, not the database, and decide whether the token
        // changed; the default values apply before the first change.
        String prevFcmToken = prefs.getString("fcmToken", "");
        String lastFcmNotificationDate = prefs.getString
                ("lastFcmNotificationDate", "01-Jan-00 00:00:00");
        // Captured now and passed on, so the date stored on a token change is the time of the
        // request.
        String currentDate = new SimpleDateFormat("dd-MMM-yy HH:mm:ss",
                Locale.US).
                format(Calendar.getInstance().getTime());
        int daysSinceFCMNotification =
                AppUtils.getElapsedDays(lastFcmNotificationDate,
                        currentDate, "LongLoc", "days");
        if (appRegistered && daysSinceFCMNotification > 1) {
            boolean isConnected = prefs.getBoolean("isOnline", true);
            if (isConnected) {
                FirebaseMessaging.getInstance().getToken()
                        .addOnSuccessListener(token -> logFcmToken(token))
                        .addOnFailureListener(e -> ignoreError(e))
                        .addOnCanceledListener(() -> doNothing())
                        .addOnCompleteListener(task -> onTokenReceived(prevFcmToken,
                                currentDate, task));
            }
        }
    }

}
