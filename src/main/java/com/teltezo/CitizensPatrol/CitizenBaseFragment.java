/*
 * Keeps an in-memory copy of the app's locally stored records as fields, plus the shared logic
 * that screen fragments extend. loadMasterData takes a tag string and copies one record set from
 * the CitizensPatrolServer helper into fields or String[][] row arrays; updateMasterData writes
 * those same fields back under that tag. Settings-style records are stored in cp_master as one
 * JSON object of string values per tag, while list records live in their own tables and are copied
 * column by column. processTrackMe, updateTrackMeUpdate and buildTrackMeUrl chain these loads and
 * saves to open a tracking session, store one track point and post it with share links, and
 * processGeoFences rebuilds the geofence set from saved places or route waypoints. All of these
 * methods work on the shared fields, so a caller has to load a tag before reading or changing its
 * fields and save it afterwards, or the field defaults are written back in place of the stored
 * values.
 */
package com.teltezo.CitizensPatrol;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import db.CitizensPatrolServer;
import android.widget.LinearLayout;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;
import java.io.File;

/**
 * Only the two static members are shared between subclasses and instances. Every other field
 * belongs to one fragment instance, so two fragments can hold different copies of the same record.
 * updateMasterData writes every field of a record at once, so whichever instance saves a tag last
 * sets its whole stored value.
 */
public abstract class CitizenBaseFragment extends Fragment
{
    static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Created when the class is first initialised, so AppUtils.getAppContext() must already return
     * a context at that point. Every load and save in the methods below goes through this single
     * helper.
     */
    public static CitizensPatrolServer databaseHelper = CitizensPatrolServer.getInstance(AppUtils.getAppContext());

    /**
     * Prefixed to every crash key name the methods record, giving keys such as
     * "sharedListFragment_processTrackMe", so the last step reached can be read from a crash
     * report.
     */
    String logTag = "sharedListFragment";

    /**
     * The three share links are rebuilt by buildTrackMeUrl, which empties all three first, and are
     * sent by updateTrackMeUpdate with each posted track point. Whichever links buildTrackMeUrl
     * does not set for the current status are posted as empty strings.
     */
    public String trackMeUrlFirst = "";
    public String trackMeUrlSecond = "";
    public String trackMeUrlThird = "";

    /**
     * Request code of the geofence broadcast PendingIntent. The same code and an equal intent give
     * back the same PendingIntent, so removeGeofences finds the fences that addGeofences
     * registered, even when called from another instance.
     */
    public int requestCode = 9876;
    /**
     * Loitering delay in milliseconds for createGeofence. The default is 1 × 60 × 1000 = 60000,
     * one minute. processGeoFences replaces it with geoLoiterVehicle or geoLoiterPersonal before
     * it builds any fence, so every fence in one batch gets the same delay.
     */
    private int intervalMs = 1 * (60 * (1000));

    /**
     * Not assigned in the shown methods. A subclass must set prefs before processGeoFences or
     * updateTrackMeUpdate runs, because both read flags from it.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    // Banner container of the screens that show ads.
    LinearLayout adContainer;

    // Geofencing
    private PendingIntent geofencePendingIntent;
    /**
     * Must be set by the subclass before addGeoFences or removeGeoFencesAll is called. Both
     * methods use it once the location permission check passes.
     */
    public GeofencingClient geofencingClient;
    /**
     * processGeoFences replaces the list on every run, and createGeofence appends to it. The list
     * therefore has to exist before createGeofence is called on its own.
     */
    protected ArrayList<Geofence> geofenceList;
    /**
     * Holds the geofence built most recently by createGeofence. The same object is also appended
     * to geofenceList.
     */
    public Geofence currentGeofence;

    // =============================================================
    //                                      Tables
    // =============================================================

    // server_requests table
    public final String serverRequestsTable = "server_requests";
    public final String serverRequestsIdKey = "id";
    public final String serverRequestsServerKey = "server";
    public final String serverRequestsParamKey = "param";
    public final String serverRequestsTagKey = "tag";

    // cp_master table
    public final String cpMasterTable = "cp_master";
    /**
     * cp_master keeps one row per tag. Its param column holds the JSON text built by
     * updateMasterData, which loadMasterData parses back into fields.
     */
    public final String cpMasterIdKey = "id";
    public final String cpMasterParamKey = "param";
    public final String cpMasterTagKey = "tag";

    // group_broadcast table
    public final String groupBroadcastTable = "group_broadcast";
    /**
     * The group_broadcast columns, in the order loadMasterData copies them into broadcastRows
     * columns 0 to 13.
     */
    public final String groupBroadcastIdKey = "id";
    public final String groupBroadcastMessageTypeKey = "messageType";
    public final String groupBroadcastMessageKey = "broadcastMessage";
    public final String groupBroadcastFromKey = "broadcastFrom";
    public final String groupBroadcastGroupKey = "broadcastGroup";
    public final String groupBroadcastDateKey = "broadcastDate";
    public final String groupBroadcastTimeKey = "broadcastTime";
    public final String groupBroadcastPhoneKey = "broadcastPhone";
    public final String groupBroadcastLatKey = "broadcastLat";
    public final String groupBroadcastLongKey = "broadcastLong";
    public final String groupBroadcastCountKey = "broadcastCount";
    public final String groupBroadcastRStatusKey = "broadcastRStatus";
    public final String groupBroadcastDStatusKey = "broadcastDStatus";
    public final String groupBroadcastHelpIdKey = "broadcastHelpID";

    // helper_data table
    public final String helperDataTable = "helper_data";
    /**
     * The helper_data columns. Their order matches helperRows columns 0 to 9 and the argument
     * order of insertHelperData in updateMasterData.
     */
    public final String helperDataIdKey = "id";
    public final String helperDataNameKey = "name";
    public final String helperDataDeviceKey = "device";
    public final String helperDataPhoneKey = "phone";
    public final String helperDataLatitudeKey = "latitude";
    public final String helperDataLongitudeKey = "longitude";
    public final String helperDataRejectedKey = "rejected";
    public final String helperDataIsFriendKey = "is_friend";
    public final String helperDataStatusKey = "status";
    public final String helperDataSharePhoneKey = "share_phone";

    // trackme_summary table
    public final String trackMeSummaryTable = "trackme_summary";
    /**
     * Summary columns go into trackMeSummaryRows as 0 id, 1 name, 2 date and 3 time. Column 4 is
     * not read from the table. Columns 5 to 8 hold type, help request id, org and route.
     */
    public final String trackMeSummaryIdKey = "id";
    public final String trackMeSummaryNameKey = "name";
    public final String trackMeSummaryDateKey = "date";
    public final String trackMeSummaryTimeKey = "time";
    public final String trackMeSummaryTypeKey = "type";
    public final String trackMeSummaryOrgKey = "org";
    public final String trackMeSummaryRouteKey = "route";
    public final String trackMeSummaryHelpRequestIdKey = "help_request_id";

    // trackme_detail table
    public final String trackMeDetailTable = "trackme_detail";
    /**
     * detail_key groups the points of one tracking session. updateTrackMeUpdate builds it from the
     * active date, time and name, and loadMasterData filters detail rows by it.
     */
    public final String trackMeDetailIdKey = "id";
    public final String trackMeDetailKeyKey = "detail_key";
    public final String trackMeDetailNameKey = "name";
    public final String trackMeDetailDateKey = "date";
    public final String trackMeDetailTimeKey = "time";
    public final String trackMeDetailLatitudeKey = "latitude";
    public final String trackMeDetailLongitudeKey = "longitude";
    public final String trackMeDetailAltitudeKey = "altitude";
    public final String trackMeDetailSpeedKey = "speed";
    public final String trackMeDetailAccuracyKey = "accuracy";

    // location_list table
    public final String locationListTable = "location_list";
    /**
     * In location_list, row ids 1 to 4 are kept for the four fixed place names, and every other
     * saved place gets an id of 5 or more (see the CurrentLocation case of updateMasterData).
     */
    public final String locationListIdKey = "id";
    public final String locationListNameKey = "name";
    public final String locationListDateKey = "date";
    public final String locationListTimeKey = "time";
    public final String locationListLatitudeKey = "latitude";
    public final String locationListLongitudeKey = "longitude";
    public final String locationListGeofenceKey = "geofence";
    public final String locationListGeoradKey = "georad";
    public final String locationListAltitudeKey = "altitude";

    // contact_tracking table
    public final String contactTrackingTable = "contact_tracking";
    /**
     * Fifteen contact_tracking columns, copied into contactTrackingRows in the order listed here.
     */
    public final String contactTrackingIdKey = "id";
    public final String contactTrackingSprpKeyKey = "sprp_key";
    public final String contactTrackingTypeKey = "type";
    public final String contactTrackingNameKey = "name";
    public final String contactTrackingPhoneKey = "phone";
    public final String contactTrackingDateKey = "date";
    public final String contactTrackingTimeKey = "time";
    public final String contactTrackingLatitudeKey = "latitude";
    public final String contactTrackingLongitudeKey = "longitude";
    public final String contactTrackingAltitudeKey = "altitude";
    public final String contactTrackingStatusKey = "status";
    public final String contactTrackingDurationKey = "duration";
    public final String contactTrackingUnitKey = "unit";
    public final String contactTrackingRequestDtmKey = "request_dtm";
    public final String contactTrackingValidityDtmKey = "validity_dtm";

    // vehicle_tracking table
    public final String vehicleTrackingTable = "vehicle_tracking";
    /**
     * vehicle_tracking rows are loaded filtered by user_type (the role field). user_key gets the
     * combined key built in updateMasterData.
     */
    public final String vehicleTrackingIdKey = "id";
    public final String vehicleTrackingUserTypeKey = "user_type";
    public final String vehicleTrackingUserIdKey = "user_id";
    public final String vehicleTrackingOrgKey = "org";
    public final String vehicleTrackingOrgNameKey = "org_name";
    public final String vehicleTrackingVehicleKey = "vehicle";
    public final String vehicleTrackingRouteKey = "route";
    public final String vehicleTrackingRouteDescKey = "route_desc";
    public final String vehicleTrackingTrackActiveKey = "track_active";
    public final String vehicleTrackingUserKeyKey = "user_key";

    // admin_route table
    public final String adminRouteTable = "admin_route";
    /**
     * The four admin_route columns, copied into adminRouteRows columns 0 to 3.
     */
    public final String adminRouteIdKey = "id";
    public final String adminRouteRouteKey = "route";
    public final String adminRouteRouteDescKey = "route_desc";
    public final String adminRouteTrackActiveKey = "track_active";

    // admin_vehicle table
    public final String adminVehicleTable = "admin_vehicle";
    /**
     * The twelve admin_vehicle columns, copied into adminVehicleRows columns 0 to 11.
     */
    public final String adminVehicleIdKey = "id";
    public final String adminVehicleVehicleKey = "vehicle";
    public final String adminVehicleVehicleTypeKey = "vehicle_type";
    public final String adminVehicleCapacityMaxKey = "capacity_max";
    public final String adminVehicleCapacityUtilizedKey = "capacity_utilized";
    public final String adminVehicleLatitudeKey = "latitude";
    public final String adminVehicleLongitudeKey = "longitude";
    public final String adminVehicleAltitudeKey = "altitude";
    public final String adminVehicleActiveRouteKey = "active_route";
    public final String adminVehicleActiveDriverNameKey = "active_driver_name";
    public final String adminVehicleActiveDriverPhoneKey = "active_driver_phone";
    public final String adminVehicleActiveDriverEmailKey = "active_driver_email";

    // admin_driver table
    public final String adminDriverTable = "admin_driver";
    /**
     * The nine admin_driver columns, copied into adminDriverRows columns 0 to 8.
     */
    public final String adminDriverIdKey = "id";
    public final String adminDriverCodeKey = "code";
    public final String adminDriverNameKey = "name";
    public final String adminDriverPhoneKey = "phone";
    public final String adminDriverEmailKey = "email";
    public final String adminDriverLicenseKey = "license";
    public final String adminDriverValidityKey = "validity";
    public final String adminDriverActiveVehicleKey = "active_vehicle";
    public final String adminDriverActiveRouteKey = "active_route";

    // admin_capacity table
    public final String adminCapacityTable = "admin_capacity";
    /**
     * The seven admin_capacity columns, copied into adminCapacityRows columns 0 to 6.
     */
    public final String adminCapacityIdKey = "id";
    public final String adminCapacityVehicleCodeKey = "vehicle_code";
    public final String adminCapacityRouteCodeKey = "route_code";
    public final String adminCapacityVehicleTypeKey = "vehicle_type";
    public final String adminCapacityCapMaxKey = "cap_max";
    public final String adminCapacityCapUtilKey = "cap_util";
    public final String adminCapacityActiveKey = "active";

    // waypoints table
    public final String waypointsTable = "waypoints";
    /**
     * waypoints rows go into waypointRows. processGeoFences reads name, latitude and longitude
     * from columns 4, 5 and 6.
     */
    public final String waypointsIdKey = "id";
    public final String waypointsOrgKey = "org";
    public final String waypointsRouteKey = "route";
    public final String waypointsCounterKey = "counter";
    public final String waypointsNameKey = "name";
    public final String waypointsLatitudeKey = "latitude";
    public final String waypointsLongitudeKey = "longitude";

    /**
     * Tab positions of the main screen's pager, counted from 0.
     */
    public int homeTab = 0;
    public int myLocationTab = 1;
    public int geofenceTab = 2;
    public int groupTab = 3;
    public int vehicleTrackerTab = 4;

    /**
     * Tab positions of the settings screen. They are numbered separately from the main screen
     * tabs, so equal values (for example homeTab and settingsTab, both 0) belong to different
     * pagers.
     */
    public int settingsTab = 0;
    public int vehicleSettingsTab = 1;
    public int profileTab = 2;
    public int subscriptionTab = 3;
    public int helpTab = 4;
    public int welcomeTab = 5;
    public int aboutTab = 6;
    public int privacyTab = 7;

    // =============================================================
    //                                     Master Params Keys
    // =============================================================

    public final int pageLimit = 100;

    // HelpRegistrationData keys
    public final String helpRegistrationDataKey = "HelpRegistrationData";
    /**
     * Property names inside the HelpRegistrationData JSON record. loadMasterData matches each
     * stored name to one field below, and updateMasterData writes every one of them back.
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
     * These defaults stay in effect when no HelpRegistrationData record exists or a key is absent,
     * because loadMasterData only assigns fields whose keys it finds.
     */
    public String fcmToken = "";
    public boolean appRegistered = false;
    public String deviceName = "";
    public String myName  = "";
    public String myPhone = "";
    public String myEmail = "";
    public boolean sharePhone = true;
    public String myAddress = "";
    public String myCity = "";
    public String myState = "";
    public String myCountry = "";
    public String prefMyF1Name  = "";
    public String prefMyF1Phone = "";
    public String prefMyF1Email = "";
    public String prefMyF2Name  = "";
    public String prefMyF2Phone = "";
    public String prefMyF2Email = "";
    public String bGroup1  = "";
    public String bGroup2 = "";
    public String bGroup3 = "";
    public String distanceUnit = "Km";
    public String versionName = "";
    /**
     * Booleans in these records are stored as "true" or "false" text. A stored "false" overrides
     * this true default on load.
     */
    public boolean isPremium = true;
    public String installDate = "";
    /**
     * Kept as text and stored unchanged. It is never parsed in the shown code.
     */
    public String registerDate = "01/01/2000 12:00:00 AM";
    public String countryId = "";
    public String defEmerPolice  = "";
    public String defEmerAmbulance = "";
    public String defEmerFire = "";

    // HelpRequestData keys
    public final String helpRequestDataKey = "HelpRequestData";
    /**
     * These names are only looked up inside the HelpRequestData JSON. "latitude" and "longitude"
     * can therefore also appear in the location record without clashing.
     */
    public final String helpLatitudeKey = "latitude";
    public final String helpLongitudeKey = "longitude";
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
     * Help request and session state. It is loaded and saved as one JSON record, so changing a
     * single flag means loading the record, setting the flag and saving the whole record again.
     */
    public double helpLatitude = 0;
    public double helpLongitude = 0;
    public String helpDate = "";
    public String helpTime = "";
    public String helpRequestId = "";
    public String helpRequesterName = "";
    public String helpRequesterPhone = "";
    public boolean helpRequesterStatus  = false;
    public boolean meAsHelperStatus  = false;
    public boolean myHelpStatus  = false;
    public boolean testMode  = false;
    public boolean emergency  = true;
    public boolean defaultEmergency = true;
    public boolean friendOnly  = false;
    public boolean noSms = false;
    public String emerPolice = "";
    public String emerAmbulance = "";
    public String emerFire = "";
    public String callHelperPhone  = "";
    public String callHelperName  = "";
    public String alertType  = "";
    public boolean helpDataChanged  = false;
    public boolean trackMeNew = false;
    /**
     * The default of a single space means a detail key built before any session starts is three
     * spaces long.
     */
    public String trackMeActiveName = " ";
    public String trackMeActiveDate = " ";
    public String trackMeActiveTime = " ";
    /**
     * Session status values handled below: "new", "help_new" and "help_new_test" open a session
     * and become "open" after the first posted point; "closed", "help_closed" and
     * "help_closed_test" end it and become "closed".
     */
    public String trackMeStatus = "closed";
    public boolean trackMeActive = false;
    /**
     * Stored under the MyLocationActive key, not under a key named after this field.
     */
    public boolean isActive = false;
    public boolean mapActive = false;
    public boolean vehicleTrackerFlag = false;
    public boolean vehicleTrackerOption = false;
    public String vehicleActiveName = "";
    public String vehicleActiveOrgCode = "";
    public String vehicleActiveVehCode= "";
    public String vehicleActiveRouteCode = "";
    public String vehicleActiveDriverLicense = "";
    public boolean geoFence = true;
    public String geoFenceNotify = "All";
    public boolean geoFenceOption = true;
    public boolean geoFenceActive = false;

    // StatisticsData keys
    public final String statisticsDataKey = "StatisticsData";
    /**
     * Property names of the StatisticsData JSON record. Each holds one counter.
     */
    public final String statHelpInitiatedKey = "StatHelpInitiated";
    public final String statHelpCancelledKey = "StatHelpCancelled";
    public final String statHelpRequestReceivedKey = "StatHelpRequestReceived";
    public final String statHelpRequestAcceptedKey = "StatHelpRequestAccepted";
    public final String statHelpRequestRejectedKey = "StatHelpRequestRejected";

    /**
     * Saved as decimal text and parsed back with Integer.parseInt. A stored value that is not an
     * integer throws on load.
     */
    public int statHelpInitiated = 0;
    public int statHelpCancelled = 0;
    public int statHelpRequestReceived = 0;
    public int statHelpRequestAccepted = 0;
    public int statHelpRequestRejected = 0;

    // HelperData keys
    public final String helperDataTag = "HelperData";

    public String helperSpare1 = "";
    public String helperSpare2 = "";
    public String helperSpare3 = "";
    public String helperSpare4 = "";
    public String helperSpare5 = "";
    public String helperSpare6 = "";
    public String helperSpare7 = "";
    public String helperSpare8 = "";
    public String helperSpare9 = "";
    public String helperSpare10 = "";

    /**
     * Starts as a 12 × 10 array and is replaced by an array sized to the cursor when HelperData is
     * loaded. helperRowCount, not the array length, tells how many rows are valid, and with a
     * count of 0 updateMasterData reads no rows at all.
     */
    public String[][] helperRows = new String[12][10];
    public int helperRowCount = 0 ;
    /**
     * updateTrackMeUpdate fills geoAddress0 to geoAddress3 from the first four entries of the
     * address list. Only geoAddress3 is posted to the server.
     */
    public String geoAddress3 = "";
    public String geoAddress2 = "";
    public String geoAddress1 = "";
    public String geoAddress0 = "";
    public String geoAddress4 = "";
    public String geoAddress5 = "";
    public String geoAddress6 = "";
    public String geoAddress7 = "";
    public String geoAddress8 = "";
    /**
     * callEmergencyServices uses this to pick the number. "Police", "Ambulance" and "Fire" map to
     * the three stored numbers; any other value places no call.
     */
    public String emergencyType = "Police";

    public String spareText1 = "";
    public String spareText2 = "";
    /**
     * Holds the text of the last toast shown by the geofence code.
     */
    public String statusMessage = "";
    public int spareCount = 0;
    public boolean spareFlag = false;

    // AlertData keys
    public final String alert1Tag = "alert1";
    public final String alert2Tag = "alert2";
    public final String alert3Tag = "alert3";
    public final String alert4Tag = "alert4";
    public final String alert5Tag = "alert5";
    public final String alert6Tag = "alert6";
    public final String alert7Tag = "alert7";
    public final String alert8Tag = "alert8";
    public final String alert9Tag = "alert9";
    public final String alert10Tag = "alert10";
    public final String alert11Tag = "alert11";

    // Broadcast keys
    public final String broadcastTag = "Broadcast";

    /**
     * Has the same text as broadcastTag. It names a message type value, not a load or save tag.
     */
    public final String broadcastTypeTag = "Broadcast";
    public final String broadcastSentTag = "BroadcastSent";
    public final String broadcastReceivedTag = "BroadcastReceived";

    /**
     * These names have the same text as the group_broadcast column keys.
     */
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
     * Acts as the filter for the Broadcast load. In single-row mode it is also overwritten with
     * the type of the matching row.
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
     * Row selector shared by every table tag. At -1, a save allocates max id + 1. Any other value
     * saves under that exact id. A positive value makes the Broadcast load pick one row. Since the
     * field is shared, reset it to -1 before adding a row under a different tag.
     */
    public int currentRowId = -1;
    /**
     * Allocated with one row per cursor row on each list load of broadcasts. Its columns follow
     * the group_broadcast key order.
     */
    public String[][] broadcastRows;

    // TrackMeSummary keys
    public final String trackMeSummaryTag = "TrackMeSummary";
    public final String trackMeSummaryCountTag = "TrackMeSummaryCount";
    public final String trackMeSummaryDateTag = "TrackMeSummaryDate";
    public final String trackMeSummaryTimeTag = "TrackMeSummaryTime";
    public final String trackMeSummaryDeleteTag = "TrackMeSummaryDelete";
    public final String trackMeSummaryNameTag = "TrackMeSummaryName";
    public final String trackMeSummaryTypeTag = "TrackMeSummaryType";
    public final String trackMeSummaryOrgTag = "TrackMeSummaryOrg";
    public final String trackMeSummaryRouteTag = "TrackMeSummaryRoute";
    public final String trackMeSummaryDetailTag = "TrackMeSummaryDetail";
    public final String trackMeSummaryReqIdTag = "TrackMeSummaryReqID";

    /**
     * Columns are 0 id, 1 name, 2 date, 3 time, 4 the fixed text "false", 5 type, 6 help request
     * id, 7 org and 8 route.
     */
    public String[][] trackMeSummaryRows;
    public int trackMeSummaryRowCount = 0;
    public String trackMeDateString = "";
    public String trackMeTimeString = "";
    public Boolean trackMeFlag = Boolean.FALSE;
    public String trackMeUserName = "";
    /**
     * Set by processTrackMe to "V" when a vehicle is active, "G" when a geofence is active, and a
     * single space otherwise.
     */
    public String trackMeType = " ";
    public String trackMeOrgCode = "";
    public String trackMeRouteCode = "";
    public String trackMeSpare = "";
    public String trackMeHelpRequestId = "";

    // TrackMeDetail keys
    public final String trackMeDetailTag = "TrackMeDetail";
    public final String trackMeDetailCountTag = "TrackMeDetailCount";
    public final String trackMeDetailDateTag = "TrackMeDetailDate";
    public final String trackMeDetailTimeTag = "TrackMeDetailTime";
    public final String trackMeDetailLatitudeTag = "TrackMeDetailLatitude";
    public final String trackMeDetailLongitudeTag = "TrackMeDetailLongitude";
    public final String trackMeDetailAltitudeTag = "TrackMeDetailAltitude";
    public final String trackMeDetailSpeedTag = "TrackMeDetailSpeed";
    public final String trackMeDetailAccuracyTag = "TrackMeDetailAccuracy";
    public final String trackMeDetailNameTag = "TrackMeDetailName";
    public final String trackMeDetailKeyTag = "TrackMeDetailKey";

    /**
     * Columns are 0 id, 1 name, 2 date, 3 time, 4 latitude, 5 longitude, 6 altitude, 7 speed and 8
     * accuracy, all as stored text.
     */
    public String[][] trackMeDetailRows;
    public int trackMeDetailRowCount = 0;
    /**
     * Derived by updateTrackMeUpdate from currentDateTime, split into a "dd-MMM-yyyy" date and an
     * "HH:mm:ss" time.
     */
    public String trackMeDate = "";
    public String trackMeTime = "";
    public String trackMeLatString = "";
    public String trackMeLongString = "";
    public String trackMeAltString = "";
    public String trackMeSpeedString = "";
    public String trackMeAccuracyString = "";
    public String trackMeName = " ";
    /**
     * Set before a TrackMeDetail load to choose one session's points, and before a save to tag the
     * new point. Its text is active date + active time + active name with no separators.
     */
    public String trackMeDetailKeyValue = "";

    // Location keys
    public final String locationTag = "location";
    public final String locationLatitudeTag = "latitude";
    public final String locationLongitudeTag = "longitude";
    public final String locationAltitudeTag = "altitude";
    public final String locationSpeedTag = "speed";
    public final String locationAccuracyTag = "accuracy";
    public final String locationDateTag = "date";

    /**
     * processUpdateLocation treats a value of exactly 0 in either coordinate as having no position
     * and posts nothing.
     */
    public double latitude = 0;
    public double longitude = 0;
    public double currentAltitude = 0;
    public double currentSpeed = 0;
    public double currentAccuracy = 0;
    /**
     * Expected in the "dd-MMM-yy HH:mm:ss" pattern, because every reformatDate call in the methods
     * below parses it with that pattern.
     */
    public String currentDateTime = "01-Jan-00 12:00:00";

    // Subscription keys
    public final String subscriptionKey = "subscription";
    /**
     * Property names of the subscription JSON record.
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

    /**
     * The subs_email value is loaded into and saved from groupId, not from a field named after
     * email.
     */
    public String subsType = "Corporate";
    public String subscriptionStatus = "Inactive";
    public String groupId = "";
    public String subsOrgName = "";
    public String subscriptionOrgCode = "";
    public String subsGroupId = "";
    public double subsAmountPaid = 0;
    public String subsPaidDate = "";
    public String subsFreq = "";
    public String startDate = "";
    public String endDate = "";
    public String message = "";
    public String server = "";

    // Saved location keys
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
     * Number of valid rows in currentLocationRows after the last CurrentLocation load. A load with
     * no rows sets it to 0.
     */
    public int currentLocationCount = 0;
    public String currentLocationDate = "";
    public String currentLocationTime = "";
    public double savedLatitude = 0;
    public double savedLongitude = 0;
    /**
     * Stored as text. processGeoFences builds a fence for a place only when this column reads
     * exactly "true".
     */
    public String savedGeofenceFlag = "false";
    /**
     * Saved as the georad column and later passed to createGeofence, where it becomes the circle
     * radius in metres.
     */
    public int savedGeofenceRadius = 100;
    public double savedAltitude = 0;
    public String savedLocationName = "Home";
    /**
     * Columns are 0 id, 1 name, 2 date, 3 time, 4 latitude, 5 longitude, 6 altitude, 7 the fixed
     * text "false", 8 geofence flag and 9 radius.
     */
    public String[][] currentLocationRows;

    // ContactTracking keys
    public final String contactTrackingTag = "ContactTracking";
    public final String contactTrackingKeyTag = "ContactTrackingKey";
    public final String contactTrackingTypeTag = "ContactTrackingType";
    public final String contactTrackingNameTag = "ContactTrackingName";
    public final String contactTrackingPhoneTag = "ContactTrackingPhone";
    public final String contactTrackingDateTag = "ContactTrackingDate";
    public final String contactTrackingTimeTag = "ContactTrackingTime";
    public final String contactTrackingLatTag = "ContactTrackingLat";
    public final String contactTrackingLongTag = "ContactTrackingLong";
    public final String contactTrackingAltTag = "ContactTrackingAlt";
    public final String contactTrackingStatusTag = "ContactTrackingStatus";
    public final String contactTrackingDurationTag = "ContactTrackingDuration";
    public final String contactTrackingUnitTag = "ContactTrackingUnit";
    public final String contactTrackingRequestDtmTag = "ContactTrackingRequestDTM";
    public final String contactTrackingValidityDtmTag = "ContactTrackingValidityDTM";

    /**
     * Values for the next contact_tracking save. The count applies to contactTrackingRows after a
     * load.
     */
    public int contactTrackingRowCount = 0;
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
    public int contactTrackingDuration = 1;
    public String contactTrackingUnitValue = "Day";
    public String contactTrackingRequestDtm = "";
    public String contactTrackingValidityDtm = "";
    /**
     * Fifteen columns in the contact_tracking key order, from id in column 0 to validity_dtm in
     * column 14.
     */
    public String[][] contactTrackingRows;

    // VehicleData keys
    public final String vehicleDataTag = "VehicleData";
    public final String vehicleOrgCodeTag = "VehicleOrgCode";
    public final String vehicleOrgNameTag = "VehicleOrgName";
    public final String vehicleAddressTag = "VehicleAddress";
    public final String vehicleCodeTag = "VehicleCode";
    public final String vehicleRouteTag = "VehicleRoute";
    public final String vehicleRouteDescTag = "VehicleRouteDesc";
    public final String vehicleTypeTag = "VehicleType";
    public final String vehicleUserIdTag = "VehicleUserid";
    public final String vehicleActiveTag = "VehicleActive";
    public final String vehicleOwnerCountTag = "VehicleOwnerCount";
    public final String vehicleUserCountTag = "VehicleUserCount";

    /**
     * orgCode, route, registration and role are joined into the combined key when VehicleData is
     * saved.
     */
    public String orgCode = "";
    public String vehicleOrgNameValue = "";
    public String vehicleAddressValue = "";
    public String route = "";
    public String registration = "";
    public String vehicleRouteDescValue = "";
    /**
     * Used as the user_type filter when VehicleData is loaded, and saved as both the user type and
     * part of the combined key.
     */
    public String role = "User";
    public String vehicleUserId = "Userid";
    public String vehicleActiveValue = "False";
    public int vehicleRowCount = 0;
    /**
     * Columns are 0 id, 1 user type, 2 org, 3 org name, 4 vehicle, 5 route, 6 route description, 7
     * track active and 8 user id.
     */
    public String[][] vehicleRows;

    // DriverData keys
    public final String driverDataTag = "driver_Data";
    /**
     * The mapping between keys and fields is fixed in both directions: VehicleDriverCode goes to
     * licenseNumber and VehicleDriverLicense goes to licenseExpiry.
     */
    public final String vehicleDriverOrgTag = "VehicleDriverOrg";
    public final String vehicleDriverCodeTag = "VehicleDriverCode";
    public final String vehicleDriverLicenseTag = "VehicleDriverLicense";
    public final String vehicleDriverValidityTag = "VehicleDriverValidity";

    /**
     * When the driver_Data record holds no keys, loadMasterData sets all four of these fields to
     * empty strings.
     */
    public String vehicleDriverOrg = "";
    public String licenseNumber = "";
    public String licenseExpiry = "";
    public String vehicleDriverValidity = "";

    // AdminData keys
    public final String adminDataTag = "admin_Data";
    /**
     * adminUserid is read into and saved from adminVehicleId.
     */
    public final String adminOrgTag = "adminOrg";
    public final String adminOrgNameTag = "adminOrgNme";
    public final String adminUserIdTag = "adminUserid";
    public final String adminCodeTag = "adminCode";
    public final String adminActiveTag = "adminActive";

    public String adminOrgValue = "";
    public String adminOrgNameValue = "";
    public String adminVehicleId = "";
    public String adminCode = "";
    /**
     * The default is "True", but loading an admin_Data record that has no keys sets this field to
     * "".
     */
    public String adminActiveValue = "True";

    // AdminRouteData keys
    public final String adminRouteDataTag = "admin_Route_Data";
    public final String adminRouteCodeTag = "adminRouteCode";
    public final String adminRouteDescTag = "adminRouteDesc";
    public final String adminRouteActiveTag = "adminRouteActive";

    /**
     * Values for the next admin_route save. The row id comes from currentRowId.
     */
    public String adminRouteCodeValue = "";
    public String adminRouteDescValue = "";
    public String adminRouteActiveValue = "False";
    public int adminRouteRowCount = 0;
    /**
     * Four columns: id, route code, description and active flag.
     */
    public String[][] adminRouteRows;

    // AdminVehicleData keys
    public final String adminVehicleDataTag = "admin_Vehicle_Data";
    public final String adminVehicleCodeTag = "adminVehicleCode";
    public final String adminVehicleTypeTag = "adminVehicleType";
    public final String adminVehicleCapMaxTag = "adminVehicleCapMax";
    public final String adminVehicleCapUtilTag = "adminVehicleCapUtil";
    public final String adminVehicleLocLatTag = "adminVehicleLocLat";
    public final String adminVehicleLocLongTag = "adminVehicleLocLong";
    public final String adminVehicleLocAltTag = "adminVehicleLocAlt";
    public final String adminVehicleActiveRouteTag = "adminVehicleActiveRoute";
    public final String adminVehicleActiveDNameTag = "adminVehicleActiveDName";
    public final String adminVehicleActiveDPhoneTag = "adminVehicleActiveDPhone";
    public final String adminVehicleActiveDEmailTag = "adminVehicleActiveDEmail";

    /**
     * The location values are floats. The save widens them with Double.toString, so for example
     * 12.3f is stored as "12.300000190734863".
     */
    public String adminVehicleCodeValue = "";
    public String adminVehicleTypeValue = "";
    public int adminVehicleCapMaxValue = 0;
    public int adminVehicleCapUtilValue = 0;
    public float adminVehicleLatValue = 0;
    public float adminVehicleLongValue = 0;
    public float adminVehicleAltValue = 0;
    public String adminVehicleActiveRouteValue = "";
    public String adminVehicleActiveDNameValue = "";
    public String adminVehicleActiveDPhoneValue = "";
    public String adminVehicleActiveDEmailValue = "";
    public int adminVehicleRowCount = 0;
    /**
     * Twelve columns in the admin_vehicle key order.
     */
    public String[][] adminVehicleRows;

    // AdminCapacityData keys
    public final String adminCapacityDataTag = "admin_Capacity_Data";
    public final String adminCapVehicleCodeTag = "adminCapVehicleCode";
    public final String adminCapRouteTag = "adminCapRoute";
    public final String adminCapVehicleTypeTag = "adminCapVehicleType";
    public final String adminCapMaxTag = "adminCapMax";
    public final String adminCapUtilTag = "adminCapUtil";
    public final String adminCapActiveTag = "adminCapActive";

    /**
     * Capacity limits are ints and are saved as decimal text through String.valueOf.
     */
    public String adminCapVehicleCodeValue = "";
    public String adminCapRouteValue = "";
    public String adminCapVehicleTypeValue = "";
    public int adminCapMaxValue = 0;
    public int adminCapUtilValue = 0;
    public String adminCapActiveValue = "";
    public int adminCapRowCount = 0;
    /**
     * Seven columns in the admin_capacity key order.
     */
    public String[][] adminCapacityRows;

    // AdminDriverData keys
    public final String adminDriverDataTag = "admin_Driver_Data";
    public final String adminDriverCodeTag = "adminDriverCode";
    public final String adminDriverNameTag = "adminDriverName";
    public final String adminDriverPhoneTag = "adminDriverPhone";
    public final String adminDriverEmailTag = "adminDriverEmail";
    public final String adminDriverLicenseTag = "adminDriverLicense";
    public final String adminDriverValidityTag = "adminDriverValidity";
    public final String adminDriverActiveVehicleTag = "adminDriverActiveVehicle";
    public final String adminDriverActiveRouteTag = "adminDriverActiveRoute";

    /**
     * Values for the next admin_driver save.
     */
    public String adminDriverCodeValue = "";
    public String adminDriverNameValue = "";
    public String adminDriverPhoneValue = "";
    public String adminDriverEmailValue = "";
    public String adminDriverLicenseValue = "";
    public String adminDriverValidityValue = "";
    public String adminDriverActiveVehicleValue = "";
    public String adminDriverActiveRouteValue = "";
    public int adminDriverRowCount = 0;
    /**
     * Nine columns in the admin_driver key order.
     */
    public String[][] adminDriverRows;

    // Waypoints keys
    public final String waypointsTag = "waypoints";
    public final String waypointsOrgTag = "org";
    public final String waypointsRouteTag = "route";
    public final String waypointsCounterTag = "counter";
    public final String waypointsNameTag = "name";
    public final String waypointsLatitudeTag = "latitude";
    public final String waypointsLongitudeTag = "longitude";

    /**
     * Kept as text, written unchanged by the save and parsed only when processGeoFences builds
     * fences.
     */
    public String waypointsOrgValue = "";
    public String waypointsRouteValue = "";
    public String waypointsCounterValue = "";
    public String waypointsNameValue = "";
    public String waypointsLatitudeValue = "";
    public String waypointsLongitudeValue = "";
    public int waypointRowCount = 0;
    /**
     * Columns are 0 id, 1 org, 2 route, 3 counter, 4 name, 5 latitude and 6 longitude.
     */
    public String[][] waypointRows;

    // Defaults keys
    public final String defaultsTag = "defaults";
    /**
     * Property names of the defaults JSON record. Any key the stored record lacks keeps the field
     * value below.
     */
    public final String activeIntTag = "activeInt";
    public final String activeFastIntTag = "activeFastInt";
    public final String activePriorityTag = "activePriority";
    public final String activeMaxWaitTimeTag = "activeMaxWaitTime";
    public final String activeDeltaLocTag = "activeDeltaLoc";
    public final String activeAccuracyTag = "activeAccuracy";
    public final String inactiveIntTag = "inactiveInt";
    public final String inactiveFastIntTag = "inactiveFastInt";
    public final String inactivePriorityTag = "inactivePriority";
    public final String inactiveMaxWaitTimeTag = "inactiveMaxWaitTime";
    public final String inactiveDeltaLocTag = "inactiveDeltaLoc";
    public final String inactiveAccuracyTag = "inactiveAccuracy";
    public final String serviceDelayIntTag = "serviceDelayInt";
    public final String geoRadiusPersonalTag = "geoRadiusPersonal";
    public final String geoRadiusVehicleTag = "geoRadiusVehicle";
    public final String geoLoiterPersonalTag = "geoLoiterPersonal";
    public final String geoLoiterVehicleTag = "geoLoiterVehicle";
    public final String newVersionTag = "newVersion";
    public final String newVersionMsgTag = "newVersionMsg";
    public final String serverTag = "server";
    public final String prodServerTag = "prodServer";
    public final String devServerTag = "devServer";
    public final String trackmeServerTag = "trackmeServer";

    /**
     * These defaults hold until a defaults record overrides them. Each one is saved as text and
     * parsed back with Integer.parseInt or Double.parseDouble.
     */
    public int activeInt = 5000;
    public int activeFastInt = 1000;
    public int activePriority = 100;
    public int activeMaxWaitTime = 15000;
    public int activeDeltaLoc = 0;
    public double activeAccuracy = 35;
    public int inactiveInt = 15000;
    public int inactiveFastInt = 5000;
    public int inactivePriority = 102;
    public int inactiveMaxWaitTime = 60000;
    public int inactiveDeltaLoc = 0;
    public double inactiveAccuracy = 100;
    public int serviceDelayInt = 30000;
    public int geoRadiusPersonal = 150;
    /**
     * Radius in metres given to every waypoint geofence.
     */
    public int geoRadiusVehicle = 100;
    /**
     * Loitering delay in milliseconds for personal place fences: 60000 is 60 seconds.
     */
    public int geoLoiterPersonal = 60000;
    /**
     * Loitering delay in milliseconds for waypoint fences: 5000 is 5 seconds.
     */
    public int geoLoiterVehicle = 5000;
    /**
     * Saved and loaded under the newVersion key.
     */
    public int latestVersion = 100;
    public String newVersionMsg = "";

    // Server URLs
    public String serverUrl = "https://www.patrol-backend.example/CitizensPatrol/prod/src/";
    /**
     * The URL in serverUrl decides the s flag of the share link: a URL that contains "/prod/src/",
     * compared without case, gives s=p, and any other gives s=d. A defaults record can replace all
     * four URLs.
     */
    public String prodServerUrl = "https://www.patrol-backend.example/CitizensPatrol/prod/src/";
    public String devServerUrl = "https://www.patrol-backend.example/CitizensPatrol/dev/src/";
    /**
     * Base of every share link, which buildTrackMeUrl builds as this base + "trackme.html?k=" +
     * encoded parameters.
     */
    public String trackmeServerUrl = "https://www.patrol-backend.example/CP/";

    // ---------------------------------------------------------------------------------
    //                                           geofences
    // ---------------------------------------------------------------------------------

    private PendingIntent getGeofencePendingIntent() {
        // Builds the geofence broadcast PendingIntent only once per instance and returns the
        // cached object on later calls. Add and remove therefore use the same token.
        AppUtils.addCrashKey(logTag+"_getGeofencePendingIntent", "getGeofencePendingIntent", "string");
        // Reuse the PendingIntent if we already have it.
        if (geofencePendingIntent != null)
        {
            return geofencePendingIntent;
        }
        // The receiver gets a "geofence" extra alongside the event data, which lets it tell
        // geofence events apart from other location broadcasts.
        Intent intent = new Intent(AppUtils.getAppContext(), BroadcastReceiver_Location.class);
        intent.putExtra("geofence","geofence");
        // From API level S, a PendingIntent must state whether it is mutable. It has to be mutable
        // because location services add the geofence event details to the intent when it fires.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            geofencePendingIntent = PendingIntent.getBroadcast(AppUtils.getAppContext(), requestCode, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else
        {
            geofencePendingIntent = PendingIntent.getBroadcast(AppUtils.getAppContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return geofencePendingIntent;
    }
    private GeofencingRequest getGeofencingRequest() {
        // Wraps geofenceList in a single request. Whether the vehicle-tracking flag is set decides
        // how fences that already contain the device are treated.
        AppUtils.addCrashKey(logTag+"_getGeofencingRequest", "getGeofencingRequest", "string");
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // initial trigger: 1 for vehicle tracking, none otherwise
        if (vehicleTrackerFlag) {
            // Trigger value 1 is the enter trigger: a fence that already contains the device at
            // registration reports an enter event at once. Value 0 reports only later transitions.
            builder.setInitialTrigger(1);
        }
        else {
            builder.setInitialTrigger(0);
        }
        // The builder refuses an empty list, which is why processGeoFences only calls addGeoFences
        // when at least one fence was created.
        builder.addGeofences(geofenceList);
        return builder.build();
    }
    public void addGeoFences() {
        // Registers every fence in geofenceList with one request. The outcome is only reported
        // through a toast.
        AppUtils.addCrashKey(logTag+"_addGeoFences", "addGeoFences", "string");
        // Returns without registering only when neither fine nor coarse location permission is
        // granted.
        if ((ContextCompat.checkSelfPermission(AppUtils.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(AppUtils.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
        {
            return;
        }
        // requireActivity() throws when the fragment is not attached. Listeners bound to the
        // activity are dropped when it stops, so a result that arrives later shows no toast.
        geofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
                .addOnSuccessListener(requireActivity(), new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void o) {
                        handleSuccess((Void) o);
                    }

                    public void handleSuccess(Void result) {
                        try {
                            // getString needs an attached fragment. The try block keeps a fragment
                            // that detaches before the callback from crashing.
                            statusMessage = getString(R.string.strGeofenceAdded);
                            AppUtils.showToast(statusMessage, Toast.LENGTH_SHORT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                })
                .addOnFailureListener(requireActivity(), new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        try {
                            // The failure toast shows the exception text as it is, for example a
                            // status code from location services.
                            statusMessage = e.toString();
                            AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    // Create geoFence
    public void createGeofence(String reqId, double lat, double lng, int rad) {
        // Records the request id, position and radius as a crash key before building, so a bad
        // value can be read from a crash report.
        AppUtils.addCrashKey(logTag+"_createGeofence", reqId +" "+ lat +" " + lng +" " + rad, "string");
        // The circle radius is in metres. The loitering delay comes from intervalMs, so set
        // intervalMs before creating a batch of fences.
        currentGeofence = new Geofence.Builder()
                            .setRequestId(reqId)             // request id
                            .setTransitionTypes(3)                // enter and exit transitions
                            .setCircularRegion(lat, lng, rad)       // circular region
                            .setExpirationDuration(-1L)                 // never expires
                            .setLoiteringDelay(intervalMs)          // loitering delay
                            .build();
        // Only appends to the list; nothing is registered until addGeoFences runs. Adding a fence
        // whose request id already exists replaces the registered one.
        geofenceList.add(currentGeofence);
    }

    // Remove geoFence
    public void removeGeoFencesAll() {
        // Unregisters every fence registered through the shared PendingIntent. The same permission
        // check as for adding applies, and the result is not awaited.
        AppUtils.addCrashKey(logTag+"_removeGeoFences_all", "removeGeoFences_all", "string");
        if ((ContextCompat.checkSelfPermission(AppUtils.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(AppUtils.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        geofencingClient.removeGeofences(getGeofencePendingIntent());
    }
    /**
     * Fills fields or row arrays from local storage for one tag. JSON tags read their cp_master
     * row; list tags read their own table into String[][] arrays and set a row count. Unknown tags
     * do nothing.
     */
    public void loadMasterData(String tag) {
        AppUtils.addCrashKey(logTag+"_getMaster", tag, "string");

        // jsonObj starts empty and names starts as an empty array, so a missing row or a parse
        // failure leaves the key loop with nothing to do.
        Cursor cursor = null;
        JSONObject jsonObj = new JSONObject();
        JSONArray names = new JSONArray();
        String key = "";

        // The case labels are final String fields initialised with literals, which makes them
        // compile-time constants. Removing final or the literal initialiser from any of them stops
        // this switch from compiling.
        switch (tag) {
            // ==================
            // VehicleData
            // ==================
            case vehicleDataTag:
                // Loads only the vehicle_tracking rows whose user type equals role.
                cursor = databaseHelper.getVehicleTrackingByUserType(role);
                // The count is reset before the query, so an empty result leaves a count of 0
                // while the previous array stays in place. Readers must rely on the count, not on
                // the array.
                vehicleRowCount = 0;
                if (cursor != null && cursor.getCount() > 0) {
                    vehicleRows = new String[cursor.getCount()][9];
                    int i = 0;
                    // Reads from the cursor's current position onward without moving to the first
                    // row, so the helper's cursor must already be positioned on its first row.
                    while (!cursor.isAfterLast()) {
                        vehicleRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow(vehicleTrackingIdKey));
                        vehicleRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow(vehicleTrackingUserTypeKey));
                        vehicleRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow(vehicleTrackingOrgKey));
                        vehicleRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow(vehicleTrackingOrgNameKey));
                        vehicleRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow(vehicleTrackingVehicleKey));
                        vehicleRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow(vehicleTrackingRouteKey));
                        vehicleRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow(vehicleTrackingRouteDescKey));
                        vehicleRows[i][7] = cursor.getString(cursor.getColumnIndexOrThrow(vehicleTrackingTrackActiveKey));
                        vehicleRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow(vehicleTrackingUserIdKey));
                        i++;
                        cursor.moveToNext();
                    }
                    vehicleRowCount = cursor.getCount();
                }
                break;
            // ==================
            // DriverData
            // ==================
            case driverDataTag:
                // Reads the param JSON at the cursor's current position, which has to be the tag's
                // single cp_master row.
                cursor = databaseHelper.getCpParamByTag(tag);
                if (cursor != null && cursor.getCount() > 0) {
                    // The param text is expected to be a JSON object. A parse failure is recorded,
                    // and jsonObj and names keep their empty starting values.
                    String stringData = cursor.getString(cursor.getColumnIndexOrThrow(cpMasterParamKey));
                    try {
                        // names() returns null for an object with no keys, which the null check
                        // below turns into a count of 0.
                        jsonObj = new JSONObject(stringData);
                        names = jsonObj.names();
                    } catch (JSONException ex) {
                        AppUtils.recordException(ex);
                    }
                }
                int js1 = 0;
                if (names != null && names.length() > 0) {
                    js1 = names.length();
                }
                // Unlike most other JSON tags, driver_Data clears its four fields when the record
                // has no keys, instead of keeping the previous values.
                if (js1 == 0) {
                    vehicleDriverOrg = "";
                    licenseNumber = "";
                    licenseExpiry = "";
                    vehicleDriverValidity = "";
                } else {
                    for (int i = 0; i < js1; i++) {
                        try {
                            // If reading a name fails, key keeps its previous value. The lookup
                            // below then repeats that earlier key.
                            key = names.getString(i);
                        } catch (JSONException e) {
                            AppUtils.recordException(e);
                        }
                        // opt returns null only for an absent key. A JSON null is a non-null
                        // marker object, and any value that is not a string makes the String cast
                        // throw, so stored values must be strings, as updateMasterData writes
                        // them.
                        if (jsonObj.opt(key) != null) {
                            switch (key) {
                                case vehicleDriverOrgTag:
                                    vehicleDriverOrg = (String) jsonObj.opt(key);
                                    break;
                                case vehicleDriverCodeTag:
                                    licenseNumber = (String) jsonObj.opt(key);
                                    break;
                                case vehicleDriverLicenseTag:
                                    licenseExpiry = (String) jsonObj.opt(key);
                                    break;
                                case vehicleDriverValidityTag:
                                    vehicleDriverValidity = (String) jsonObj.opt(key);
                                    break;
                            }
                        }
                    }
                }
                break;
            // ==================
            // AdminData
            // ==================
            case adminDataTag:
                // Same pattern as driver_Data: when the record has no keys, all four admin fields
                // except adminVehicleId are cleared.
                cursor = databaseHelper.getCpParamByTag(tag);
                if (cursor != null && cursor.getCount() > 0) {
                    String stringData = cursor.getString(cursor.getColumnIndexOrThrow(cpMasterParamKey));
                    try {
                        jsonObj = new JSONObject(stringData);
                        names = jsonObj.names();
                    } catch (JSONException ex) {
                        AppUtils.recordException(ex);
                    }
                }
                int js11 = 0;
                if (names != null && names.length() > 0) {
                    js11 = names.length();
                }
                if (js11 == 0) {
                    adminOrgValue = "";
                    adminOrgNameValue = "";
                    adminCode = "";
                    adminActiveValue = "";
                } else {
                    for (int i = 0; i < js11; i++) {
                        try {
                            key = names.getString(i);
                        } catch (JSONException e) {
                            AppUtils.recordException(e);
                        }
                        if (jsonObj.opt(key) != null) {
                            switch (key) {
                                case adminOrgTag:
                                    adminOrgValue = (String) jsonObj.opt(key);
                                    break;
                                case adminOrgNameTag:
                                    adminOrgNameValue = (String) jsonObj.opt(key);
                                    break;
                                case adminUserIdTag:
                                    // Stored under adminUserid but kept in adminVehicleId.
                                    adminVehicleId = (String) jsonObj.opt(key);
                                    break;
                                case adminCodeTag:
                                    adminCode = (String) jsonObj.opt(key);
                                    break;
                                case adminActiveTag:
                                    adminActiveValue = (String) jsonObj.opt(key);
                                    break;
                            }
                        }
                    }
                }
                break;
            // ==================
            // AdminRouteData
            // ==================
            case adminRouteDataTag:
                // Copies every admin_route row. The count stays 0 when the table is empty.
                cursor = databaseHelper.getAdminRouteList();
                adminRouteRowCount = 0;
                if (cursor != null && cursor.getCount() > 0) {
                    adminRouteRows = new String[cursor.getCount()][4];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        adminRouteRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow(adminRouteIdKey));
                        adminRouteRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow(adminRouteRouteKey));
                        adminRouteRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow(adminRouteRouteDescKey));
                        adminRouteRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow(adminRouteTrackActiveKey));
                        i++;
                        cursor.moveToNext();
                    }
                    adminRouteRowCount = cursor.getCount();
                }
                break;
            // ==================
            // AdminVehicleData
            // ==================
            case adminVehicleDataTag:
                // Copies every admin_vehicle row as text, including the numeric columns.
                cursor = databaseHelper.getAdminVehicleList();
                adminVehicleRowCount = 0;
                if (cursor != null && cursor.getCount() > 0) {
                    adminVehicleRows = new String[cursor.getCount()][12];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        adminVehicleRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow(adminVehicleIdKey));
                        adminVehicleRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow(adminVehicleVehicleKey));
                        adminVehicleRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow(adminVehicleVehicleTypeKey));
                        adminVehicleRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow(adminVehicleCapacityMaxKey));
                        adminVehicleRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow(adminVehicleCapacityUtilizedKey));
                        adminVehicleRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow(adminVehicleLatitudeKey));
                        adminVehicleRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow(adminVehicleLongitudeKey));
                        adminVehicleRows[i][7] = cursor.getString(cursor.getColumnIndexOrThrow(adminVehicleAltitudeKey));
                        adminVehicleRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow(adminVehicleActiveRouteKey));
                        adminVehicleRows[i][9] = cursor.getString(cursor.getColumnIndexOrThrow(adminVehicleActiveDriverNameKey));
                        adminVehicleRows[i][10] = cursor.getString(cursor.getColumnIndexOrThrow(adminVehicleActiveDriverPhoneKey));
                        adminVehicleRows[i][11] = cursor.getString(cursor.getColumnIndexOrThrow(adminVehicleActiveDriverEmailKey));
                        i++;
                        cursor.moveToNext();
                    }
                    adminVehicleRowCount = cursor.getCount();
                }
                break;
            // ==================
            // AdminCapacityData
            // ==================
            case adminCapacityDataTag:
                // Copies every admin_capacity row.
                cursor = databaseHelper.getAdminCapacityList();
                adminCapRowCount = 0;
                if (cursor != null && cursor.getCount() > 0) {
                    adminCapacityRows = new String[cursor.getCount()][7];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        adminCapacityRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow(adminCapacityIdKey));
                        adminCapacityRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow(adminCapacityVehicleCodeKey));
                        adminCapacityRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow(adminCapacityRouteCodeKey));
                        adminCapacityRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow(adminCapacityVehicleTypeKey));
                        adminCapacityRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow(adminCapacityCapMaxKey));
                        adminCapacityRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow(adminCapacityCapUtilKey));
                        adminCapacityRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow(adminCapacityActiveKey));
                        i++;
                        cursor.moveToNext();
                    }
                    adminCapRowCount = cursor.getCount();
                }
                break;
            // ==================
            // AdminDriverData
            // ==================
            case adminDriverDataTag:
                // Copies every admin_driver row.
                cursor = databaseHelper.getAdminDriverList();
                adminDriverRowCount = 0;
                if (cursor != null && cursor.getCount() > 0) {
                    adminDriverRows = new String[cursor.getCount()][9];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        adminDriverRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow(adminDriverIdKey));
                        adminDriverRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow(adminDriverCodeKey));
                        adminDriverRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow(adminDriverNameKey));
                        adminDriverRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow(adminDriverPhoneKey));
                        adminDriverRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow(adminDriverEmailKey));
                        adminDriverRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow(adminDriverLicenseKey));
                        adminDriverRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow(adminDriverValidityKey));
                        adminDriverRows[i][7] = cursor.getString(cursor.getColumnIndexOrThrow(adminDriverActiveVehicleKey));
                        adminDriverRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow(adminDriverActiveRouteKey));
                        i++;
                        cursor.moveToNext();
                    }
                    adminDriverRowCount = cursor.getCount();
                }
                break;
            // ==================
            // Waypoints
            // ==================
            case waypointsTag:
                // Copies every waypoint row. processGeoFences relies on this load to get the fence
                // centres.
                cursor = databaseHelper.getWaypointsList();
                waypointRowCount = 0;
                if (cursor != null && cursor.getCount() > 0) {
                    waypointRows = new String[cursor.getCount()][7];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        waypointRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow(waypointsIdKey));
                        waypointRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow(waypointsOrgKey));
                        waypointRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow(waypointsRouteKey));
                        waypointRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow(waypointsCounterKey));
                        waypointRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow(waypointsNameKey));
                        waypointRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow(waypointsLatitudeKey));
                        waypointRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow(waypointsLongitudeKey));
                        i++;
                        cursor.moveToNext();
                    }
                    waypointRowCount = cursor.getCount();
                }
                break;
            // ==================
            // Defaults
            // ==================
            case defaultsTag:
                // Fields whose keys are absent keep their current values; nothing is cleared here.
                cursor = databaseHelper.getCpParamByTag(tag);
                if (cursor != null && cursor.getCount() > 0) {
                    String stringData = cursor.getString(cursor.getColumnIndexOrThrow(cpMasterParamKey));
                    try {
                        jsonObj = new JSONObject(stringData);
                        names = jsonObj.names();
                    } catch (JSONException ex) {
                        AppUtils.recordException(ex);
                    }
                }
                int js = 0;
                if (names != null && names.length() > 0) {
                    js = names.length();
                }
                // With no record or an unparsable record the count is 0, and every default stays
                // as it is.
                for (int i = 0; i < js; i++) {
                    try {
                        key = names.getString(i);
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    if (jsonObj.opt(key) != null) {
                        switch (key) {
                            case activeIntTag:
                                // A stored value that is not an integer, such as "5000.0", throws
                                // NumberFormatException. The exception is not caught, so it ends
                                // the load partway through.
                                activeInt = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case activeFastIntTag:
                                activeFastInt = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case activePriorityTag:
                                activePriority = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case activeMaxWaitTimeTag:
                                activeMaxWaitTime = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case activeDeltaLocTag:
                                activeDeltaLoc = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case activeAccuracyTag:
                                // Accuracy values are saved with String.valueOf(double), so 35 is
                                // stored as "35.0" and parses back to the same double.
                                activeAccuracy = Double.parseDouble((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case inactiveIntTag:
                                inactiveInt = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case inactiveFastIntTag:
                                inactiveFastInt = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case inactivePriorityTag:
                                inactivePriority = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case inactiveMaxWaitTimeTag:
                                inactiveMaxWaitTime = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case inactiveDeltaLocTag:
                                inactiveDeltaLoc = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case inactiveAccuracyTag:
                                inactiveAccuracy = Double.parseDouble((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case serviceDelayIntTag:
                                serviceDelayInt = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case geoRadiusPersonalTag:
                                geoRadiusPersonal = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case geoRadiusVehicleTag:
                                geoRadiusVehicle = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case geoLoiterPersonalTag:
                                geoLoiterPersonal = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case geoLoiterVehicleTag:
                                geoLoiterVehicle = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case newVersionTag:
                                // The newVersion key fills latestVersion.
                                latestVersion = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case newVersionMsgTag:
                                newVersionMsg = (String) jsonObj.opt(key);
                                break;
                            case serverTag:
                                // Stored URLs replace the built-in defaults, which also changes
                                // the s flag and the link base used by buildTrackMeUrl.
                                serverUrl = (String) jsonObj.opt(key);
                                break;
                            case prodServerTag:
                                prodServerUrl = (String) jsonObj.opt(key);
                                break;
                            case devServerTag:
                                devServerUrl = (String) jsonObj.opt(key);
                                break;
                            case trackmeServerTag:
                                trackmeServerUrl = (String) jsonObj.opt(key);
                                break;
                        }
                    }
                }
                break;
            // ==================
            // TrackMeSummary
            // ==================
            case trackMeSummaryTag:
                // Loads every session summary. processTrackMe runs this load so that
                // trackMeSummaryRowCount is current when buildTrackMeUrl checks it.
                cursor = databaseHelper.getTrackmeSummaryList();
                trackMeSummaryRowCount = 0;
                if (cursor != null && cursor.getCount() > 0) {
                    trackMeSummaryRows = new String[cursor.getCount()][9];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        trackMeSummaryRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow(trackMeSummaryIdKey));
                        trackMeSummaryRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow(trackMeSummaryNameKey));
                        trackMeSummaryRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow(trackMeSummaryDateKey));
                        trackMeSummaryRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow(trackMeSummaryTimeKey));
                        // Column 4 is not stored in the table; every load sets it to "false".
                        trackMeSummaryRows[i][4] = "false";
                        trackMeSummaryRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow(trackMeSummaryTypeKey));
                        trackMeSummaryRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow(trackMeSummaryHelpRequestIdKey));
                        trackMeSummaryRows[i][7] = cursor.getString(cursor.getColumnIndexOrThrow(trackMeSummaryOrgKey));
                        trackMeSummaryRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow(trackMeSummaryRouteKey));
                        i++;
                        cursor.moveToNext();
                    }
                    trackMeSummaryRowCount = cursor.getCount();
                }
                break;
            // ==================
            // TrackMeDetail
            // ==================
            case trackMeDetailTag:
                // Filters by trackMeDetailKeyValue, so set that field before loading a session's
                // points.
                cursor = databaseHelper.getTrackmeDetailByKey(trackMeDetailKeyValue);
                trackMeDetailRowCount = 0;
                if (cursor != null && cursor.getCount() > 0) {
                    trackMeDetailRows = new String[cursor.getCount()][9];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        trackMeDetailRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow(trackMeDetailIdKey));
                        trackMeDetailRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow(trackMeDetailNameKey));
                        trackMeDetailRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow(trackMeDetailDateKey));
                        trackMeDetailRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow(trackMeDetailTimeKey));
                        trackMeDetailRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow(trackMeDetailLatitudeKey));
                        trackMeDetailRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow(trackMeDetailLongitudeKey));
                        trackMeDetailRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow(trackMeDetailAltitudeKey));
                        trackMeDetailRows[i][7] = cursor.getString(cursor.getColumnIndexOrThrow(trackMeDetailSpeedKey));
                        trackMeDetailRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow(trackMeDetailAccuracyKey));
                        i++;
                        cursor.moveToNext();
                    }
                    trackMeDetailRowCount = cursor.getCount();
                }
                break;
            // ==================
            // CurrentLocation
            // ==================
            case currentLocationKey:
                // Loads every saved place, including places without a geofence. processGeoFences
                // filters them afterwards.
                cursor = databaseHelper.getLocationList();
                currentLocationCount = 0;
                if (cursor != null && cursor.getCount() > 0) {
                    currentLocationRows = new String[cursor.getCount()][10];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        currentLocationRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow(locationListIdKey));
                        currentLocationRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow(locationListNameKey));
                        currentLocationRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow(locationListDateKey));
                        currentLocationRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow(locationListTimeKey));
                        currentLocationRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow(locationListLatitudeKey));
                        currentLocationRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow(locationListLongitudeKey));
                        currentLocationRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow(locationListAltitudeKey));
                        // Column 7 is not stored in the table; every load sets it to "false".
                        currentLocationRows[i][7] = "false";
                        currentLocationRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow(locationListGeofenceKey));
                        currentLocationRows[i][9] = cursor.getString(cursor.getColumnIndexOrThrow(locationListGeoradKey));
                        i++;
                        cursor.moveToNext();
                    }
                    currentLocationCount = cursor.getCount();
                }
                break;
            // ==================
            // ContactTracking
            // ==================
            case contactTrackingTag:
                // Copies every contact_tracking row as text.
                cursor = databaseHelper.getContactTrackingList();
                contactTrackingRowCount = 0;
                if (cursor != null && cursor.getCount() > 0) {
                    contactTrackingRows = new String[cursor.getCount()][15];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        contactTrackingRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow(contactTrackingIdKey));
                        contactTrackingRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow(contactTrackingSprpKeyKey));
                        contactTrackingRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow(contactTrackingTypeKey));
                        contactTrackingRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow(contactTrackingNameKey));
                        contactTrackingRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow(contactTrackingPhoneKey));
                        contactTrackingRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow(contactTrackingDateKey));
                        contactTrackingRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow(contactTrackingTimeKey));
                        contactTrackingRows[i][7] = cursor.getString(cursor.getColumnIndexOrThrow(contactTrackingLatitudeKey));
                        contactTrackingRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow(contactTrackingLongitudeKey));
                        contactTrackingRows[i][9] = cursor.getString(cursor.getColumnIndexOrThrow(contactTrackingAltitudeKey));
                        contactTrackingRows[i][10] = cursor.getString(cursor.getColumnIndexOrThrow(contactTrackingStatusKey));
                        contactTrackingRows[i][11] = cursor.getString(cursor.getColumnIndexOrThrow(contactTrackingDurationKey));
                        contactTrackingRows[i][12] = cursor.getString(cursor.getColumnIndexOrThrow(contactTrackingUnitKey));
                        contactTrackingRows[i][13] = cursor.getString(cursor.getColumnIndexOrThrow(contactTrackingRequestDtmKey));
                        contactTrackingRows[i][14] = cursor.getString(cursor.getColumnIndexOrThrow(contactTrackingValidityDtmKey));
                        i++;
                        cursor.moveToNext();
                    }
                    contactTrackingRowCount = cursor.getCount();
                }
                break;
            // ==================
            // Subscription
            // ==================
            case subscriptionKey:
                // Keys absent from the stored subscription keep their current values.
                cursor = databaseHelper.getCpParamByTag(tag);
                if (cursor != null && cursor.getCount() > 0) {
                    String stringData = cursor.getString(cursor.getColumnIndexOrThrow(cpMasterParamKey));
                    try {
                        jsonObj = new JSONObject(stringData);
                        names = jsonObj.names();
                    } catch (JSONException ex) {
                        AppUtils.recordException(ex);
                    }
                }
                int js101 = 0;
                if (names != null && names.length() > 0) {
                    js101 = names.length();
                }
                for (int i = 0; i < js101; i++) {
                    try {
                        key = names.getString(i);
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    if (jsonObj.opt(key) != null) {
                        switch (key) {
                            case subsTypeKey:
                                subsType = (String) jsonObj.opt(key);
                                break;
                            case subsStatusKey:
                                subscriptionStatus = (String) jsonObj.opt(key);
                                break;
                            case subsEmailKey:
                                // subs_email is read into groupId.
                                groupId = (String) jsonObj.opt(key);
                                break;
                            case subsOrgNameKey:
                                subsOrgName = (String) jsonObj.opt(key);
                                break;
                            case subsOrgCodeKey:
                                subscriptionOrgCode = (String) jsonObj.opt(key);
                                break;
                            case subsGroupIdKey:
                                subsGroupId = (String) jsonObj.opt(key);
                                break;
                            case subsAmountPaidKey:
                                // A non-numeric amount throws NumberFormatException, and the
                                // exception is not caught.
                                subsAmountPaid = Double.parseDouble((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case subsPaidDateKey:
                                subsPaidDate = (String) jsonObj.opt(key);
                                break;
                            case subsFreqKey:
                                subsFreq = (String) jsonObj.opt(key);
                                break;
                            case startDateKey:
                                startDate = (String) jsonObj.opt(key);
                                break;
                            case endDateKey:
                                endDate = (String) jsonObj.opt(key);
                                break;
                            case messageKey:
                                message = (String) jsonObj.opt(key);
                                break;
                            case serverKey:
                                server = (String) jsonObj.opt(key);
                                break;
                        }
                    }
                }
                break;
            // ==================
            // HelperData
            // ==================
            case helperDataTag:
                // The array is replaced only when rows exist. With an empty table the count
                // becomes 0 and the old array is kept.
                cursor = databaseHelper.getHelperDataList();
                helperRowCount = 0;
                if (cursor != null && cursor.getCount() > 0) {
                    helperRows = new String[cursor.getCount()][10];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        helperRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow(helperDataIdKey));
                        helperRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow(helperDataNameKey));
                        helperRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow(helperDataDeviceKey));
                        helperRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow(helperDataPhoneKey));
                        helperRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow(helperDataLatitudeKey));
                        helperRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow(helperDataLongitudeKey));
                        helperRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow(helperDataRejectedKey));
                        helperRows[i][7] = cursor.getString(cursor.getColumnIndexOrThrow(helperDataIsFriendKey));
                        helperRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow(helperDataStatusKey));
                        helperRows[i][9] = cursor.getString(cursor.getColumnIndexOrThrow(helperDataSharePhoneKey));
                        i++;
                        cursor.moveToNext();
                    }
                    helperRowCount = cursor.getCount();
                }
                break;
            // ==================
            // HelpRequestData
            // ==================
            case helpRequestDataKey:
                // Every key is optional. Absent keys keep the in-memory value, so flags changed
                // but not yet saved survive a reload only when the record lacks that key.
                cursor = databaseHelper.getCpParamByTag(tag);
                if (cursor != null && cursor.getCount() > 0) {
                    String stringData = cursor.getString(cursor.getColumnIndexOrThrow(cpMasterParamKey));
                    try {
                        jsonObj = new JSONObject(stringData);
                        names = jsonObj.names();
                    } catch (JSONException ex) {
                        AppUtils.recordException(ex);
                    }
                }
                int js10 = 0;
                if (names != null && names.length() > 0) {
                    js10 = names.length();
                }
                for (int i = 0; i < js10; i++) {
                    try {
                        key = names.getString(i);
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    if (jsonObj.opt(key) != null) {
                        switch (key) {
                            case helpLatitudeKey:
                                helpLatitude = Double.parseDouble((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case helpLongitudeKey:
                                helpLongitude = Double.parseDouble((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case helpDateKey:
                                helpDate = (String) jsonObj.opt(key);
                                break;
                            case helpTimeKey:
                                helpTime = (String) jsonObj.opt(key);
                                break;
                            case helpRequestIdKey:
                                helpRequestId = (String) jsonObj.opt(key);
                                break;
                            case helpRequesterNameKey:
                                helpRequesterName = (String) jsonObj.opt(key);
                                break;
                            case helpRequesterPhoneKey:
                                helpRequesterPhone = (String) jsonObj.opt(key);
                                break;
                            case helpRequesterStatusKey:
                                // parseBoolean returns true only for "true" in any letter case.
                                // Any other text, including "yes" or "1", gives false.
                                helpRequesterStatus = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case meAsHelperStatusKey:
                                meAsHelperStatus = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case myHelpStatusKey:
                                myHelpStatus = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case testModeKey:
                                testMode = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case emergencyKey:
                                emergency = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case defaultEmergencyKey:
                                defaultEmergency = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case emerPoliceKey:
                                emerPolice = (String) jsonObj.opt(key);
                                break;
                            case emerAmbulanceKey:
                                emerAmbulance = (String) jsonObj.opt(key);
                                break;
                            case emerFireKey:
                                emerFire = (String) jsonObj.opt(key);
                                break;
                            case friendOnlyKey:
                                friendOnly = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case noSmsKey:
                                noSms = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case callHelperPhoneKey:
                                callHelperPhone = (String) jsonObj.opt(key);
                                break;
                            case callHelperNameKey:
                                callHelperName = (String) jsonObj.opt(key);
                                break;
                            case alertTypeKey:
                                alertType = (String) jsonObj.opt(key);
                                break;
                            case helpDataChangedKey:
                                helpDataChanged = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case trackMeNewKey:
                                trackMeNew = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case trackMeStatusKey:
                                trackMeStatus = (String) jsonObj.opt(key);
                                break;
                            case trackMeActiveNameKey:
                                trackMeActiveName = (String) jsonObj.opt(key);
                                break;
                            case trackMeActiveDateKey:
                                trackMeActiveDate = (String) jsonObj.opt(key);
                                break;
                            case trackMeActiveTimeKey:
                                trackMeActiveTime = (String) jsonObj.opt(key);
                                break;
                            case trackMeActiveKey:
                                trackMeActive = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case myLocationActiveKey:
                                // The MyLocationActive key fills isActive.
                                isActive = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case mapActiveKey:
                                mapActive = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case vehicleTrackerFlagKey:
                                vehicleTrackerFlag = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case vehicleTrackerOptionKey:
                                vehicleTrackerOption = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case vehicleActiveNameKey:
                                vehicleActiveName = (String) jsonObj.opt(key);
                                break;
                            case vehicleActiveOrgCodeKey:
                                vehicleActiveOrgCode = (String) jsonObj.opt(key);
                                break;
                            case vehicleActiveVehCodeKey:
                                vehicleActiveVehCode = (String) jsonObj.opt(key);
                                break;
                            case vehicleActiveRouteCodeKey:
                                vehicleActiveRouteCode = (String) jsonObj.opt(key);
                                break;
                            case vehicleActiveDriverLicenseKey:
                                vehicleActiveDriverLicense = (String) jsonObj.opt(key);
                                break;
                            case geoFenceKey:
                                geoFence = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case geoFenceNotifyKey:
                                geoFenceNotify = (String) jsonObj.opt(key);
                                break;
                            case geoFenceOptionKey:
                                geoFenceOption = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case geoFenceActiveKey:
                                geoFenceActive = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                        }
                    }
                }
                break;
            // ==================
            // HelpRegistrationData
            // ==================
            case helpRegistrationDataKey:
                // Loads the user's registration profile. Absent keys keep their defaults.
                cursor = databaseHelper.getCpParamByTag(tag);
                if (cursor != null && cursor.getCount() > 0) {
                    String stringData = cursor.getString(cursor.getColumnIndexOrThrow(cpMasterParamKey));
                    try {
                        jsonObj = new JSONObject(stringData);
                        names = jsonObj.names();
                    } catch (JSONException ex) {
                        AppUtils.recordException(ex);
                    }
                }
                int js3 = 0;
                if (names != null && names.length() > 0) {
                    js3 = names.length();
                }
                for (int i = 0; i < js3; i++) {
                    try {
                        key = names.getString(i);
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    if (jsonObj.opt(key) != null) {
                        switch (key) {
                            case registrationIdKey:
                                // The registrationID key fills fcmToken.
                                fcmToken = (String) jsonObj.opt(key);
                                break;
                            case prefAppRegisteredKey:
                                appRegistered = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case prefMyDeviceKey:
                                deviceName = (String) jsonObj.opt(key);
                                break;
                            case prefMyNameKey:
                                myName = (String) jsonObj.opt(key);
                                break;
                            case prefMyPhoneKey:
                                myPhone = (String) jsonObj.opt(key);
                                break;
                            case prefMyEmailKey:
                                myEmail = (String) jsonObj.opt(key);
                                break;
                            case sharePhoneKey:
                                sharePhone = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case myAddressKey:
                                myAddress = (String) jsonObj.opt(key);
                                break;
                            case myCityKey:
                                myCity = (String) jsonObj.opt(key);
                                break;
                            case myStateKey:
                                myState = (String) jsonObj.opt(key);
                                break;
                            case myCountryKey:
                                myCountry = (String) jsonObj.opt(key);
                                break;
                            case prefMyF1NameKey:
                                prefMyF1Name = (String) jsonObj.opt(key);
                                break;
                            case prefMyF1PhoneKey:
                                prefMyF1Phone = (String) jsonObj.opt(key);
                                break;
                            case prefMyF1EmailKey:
                                prefMyF1Email = (String) jsonObj.opt(key);
                                break;
                            case prefMyF2NameKey:
                                prefMyF2Name = (String) jsonObj.opt(key);
                                break;
                            case prefMyF2PhoneKey:
                                prefMyF2Phone = (String) jsonObj.opt(key);
                                break;
                            case prefMyF2EmailKey:
                                prefMyF2Email = (String) jsonObj.opt(key);
                                break;
                            case bGroup1Key:
                                bGroup1 = (String) jsonObj.opt(key);
                                break;
                            case bGroup2Key:
                                bGroup2 = (String) jsonObj.opt(key);
                                break;
                            case bGroup3Key:
                                bGroup3 = (String) jsonObj.opt(key);
                                break;
                            case distanceUnitKey:
                                distanceUnit = (String) jsonObj.opt(key);
                                break;
                            case versionNameKey:
                                versionName = (String) jsonObj.opt(key);
                                break;
                            case isPremiumKey:
                                isPremium = Boolean.parseBoolean((String) jsonObj.opt(key));
                                break;
                            case installDateKey:
                                installDate = (String) jsonObj.opt(key);
                                break;
                            case registerDateKey:
                                registerDate = (String) jsonObj.opt(key);
                                break;
                            case countryIdKey:
                                countryId = (String) jsonObj.opt(key);
                                break;
                            case defEmerPoliceKey:
                                defEmerPolice = (String) jsonObj.opt(key);
                                break;
                            case defEmerAmbulanceKey:
                                defEmerAmbulance = (String) jsonObj.opt(key);
                                break;
                            case defEmerFireKey:
                                defEmerFire = (String) jsonObj.opt(key);
                                break;
                        }
                    }
                }
                break;
            // ==================
            // StatisticsData
            // ==================
            case statisticsDataKey:
                // Loads the five counters. A non-integer value throws, and the exception is not
                // caught.
                cursor = databaseHelper.getCpParamByTag(tag);
                if (cursor != null && cursor.getCount() > 0) {
                    String stringData = cursor.getString(cursor.getColumnIndexOrThrow(cpMasterParamKey));
                    try {
                        jsonObj = new JSONObject(stringData);
                        names = jsonObj.names();
                    } catch (JSONException ex) {
                        AppUtils.recordException(ex);
                    }
                }
                int js4 = 0;
                if (names != null && names.length() > 0) {
                    js4 = names.length();
                }
                for (int i = 0; i < js4; i++) {
                    try {
                        key = names.getString(i);
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    if (jsonObj.opt(key) != null) {
                        switch (key) {
                            case statHelpInitiatedKey:
                                // A counter stored as "3" loads as 3. Missing counters keep 0 or
                                // their last loaded value.
                                statHelpInitiated = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case statHelpCancelledKey:
                                statHelpCancelled = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case statHelpRequestReceivedKey:
                                statHelpRequestReceived = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case statHelpRequestAcceptedKey:
                                statHelpRequestAccepted = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case statHelpRequestRejectedKey:
                                statHelpRequestRejected = Integer.parseInt((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                        }
                    }
                }
                break;
            // ==================
            // group_broadcast
            // ==================
            case broadcastTag:
                // Loads only the broadcasts whose message type equals broadcastMessageType, so set
                // that field first.
                cursor =  databaseHelper.getGroupBroadcastByMessageType(broadcastMessageType);
                broadcastRowCount = 0;
                if (cursor != null && cursor.getCount() > 0) {
                    broadcastRows = new String[cursor.getCount()][14];
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        // a positive row id loads that single broadcast, otherwise all rows are listed
                        if (currentRowId > 0) {
                            // Example: with currentRowId 7, only the row whose id parses to 7
                            // fills the single broadcast fields. If no row matches, those fields
                            // keep their old values. In this mode i never advances, so
                            // broadcastRows rows stay null while the count below still takes the
                            // cursor's count.
                            if (currentRowId == Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastIdKey)))) {
                                broadcastMessageType = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastMessageTypeKey));
                                broadcastMessage = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastMessageKey));
                                broadcastFrom = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastFromKey));
                                broadcastGroup = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastGroupKey));
                                broadcastDate = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastDateKey));
                                broadcastTime = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastTimeKey));
                                broadcastPhone = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastPhoneKey));
                                broadcastLat = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastLatKey));
                                broadcastLong = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastLongKey));
                                broadcastCount = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastCountKey));
                                broadcastRStatus = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastRStatusKey));
                                broadcastDStatus = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastDStatusKey));
                                broadcastHelpId = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastHelpIdKey));
                            }
                        }
                        else {
                            broadcastRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastIdKey));
                            broadcastRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastMessageTypeKey));
                            broadcastRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastMessageKey));
                            broadcastRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastFromKey));
                            broadcastRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastGroupKey));
                            broadcastRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastDateKey));
                            broadcastRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastTimeKey));
                            broadcastRows[i][7] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastPhoneKey));
                            broadcastRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastLatKey));
                            broadcastRows[i][9] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastLongKey));
                            broadcastRows[i][10] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastCountKey));
                            broadcastRows[i][11] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastRStatusKey));
                            broadcastRows[i][12] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastDStatusKey));
                            broadcastRows[i][13] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastHelpIdKey));
                            i++;
                        }
                        cursor.moveToNext();
                    }
                    // Set to the cursor's row count in both list mode and single-row mode.
                    broadcastRowCount = cursor.getCount();
                }
                break;
            // ==================
            // Location
            // ==================
            case locationTag:
                // Loads the last stored position record into latitude, longitude, altitude, speed,
                // accuracy and currentDateTime.
                cursor = databaseHelper.getCpParamByTag(tag);
                if (cursor != null && cursor.getCount() > 0) {
                    String stringData = cursor.getString(cursor.getColumnIndexOrThrow(cpMasterParamKey));
                    try {
                        jsonObj = new JSONObject(stringData);
                        names = jsonObj.names();
                    } catch (JSONException ex) {
                        AppUtils.recordException(ex);
                    }
                }
                int js2 = 0;
                if (names != null && names.length() > 0) {
                    js2 = names.length();
                }
                for (int i = 0; i < js2; i++) {
                    try {
                        key = names.getString(i);
                    } catch (JSONException e) {
                        AppUtils.recordException(e);
                    }
                    if (jsonObj.opt(key) != null) {
                        switch (key) {
                            case locationLatitudeTag:
                                // Coordinates are stored as Double.toString text, for example
                                // "51.5", and parsed back unchanged.
                                latitude = Double.parseDouble((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case locationLongitudeTag:
                                longitude = Double.parseDouble((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case locationAltitudeTag:
                                currentAltitude = Double.parseDouble((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case locationSpeedTag:
                                currentSpeed = Double.parseDouble((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case locationAccuracyTag:
                                currentAccuracy = Double.parseDouble((String) Objects.requireNonNull(jsonObj.opt(key)));
                                break;
                            case locationDateTag:
                                currentDateTime = (String) jsonObj.opt(key);
                                break;
                        }
                    }
                }
                break;
            // An unknown tag touches no field, and nothing is opened, so there is nothing to
            // close.
            default:
                cursor = null;
                break;
        }
        // Closes the one cursor this call opened. Every case assigns at most one.
        if(!(cursor == null)) {
            cursor.close();
        }
    }
    /**
     * Saves one tag. JSON tags reuse the id of the cp_master row that has the tag, or take max id
     * + 1. Table tags use currentRowId, or max id + 1 when it is -1. Trackme detail and helper
     * rows follow their own id rules.
     */
    public void updateMasterData(String tag) {
        AppUtils.addCrashKey(logTag+"_updateMaster", tag, "string");

        // Every value is put as a String, so the stored JSON holds only strings, which is what the
        // String casts in loadMasterData require.
        Map<String, String> newParam = new HashMap<>();
        Cursor cursor = null;
        Cursor cursorAdd = null;
        int rowId;

        switch (tag) {
            // ==================
            // DriverData
            // ==================
            case driverDataTag:
                newParam.put(vehicleDriverOrgTag,vehicleDriverOrg);
                newParam.put(vehicleDriverCodeTag,licenseNumber);
                newParam.put(vehicleDriverLicenseTag,licenseExpiry);
                newParam.put(vehicleDriverValidityTag,vehicleDriverValidity);
                // Looks up the cp_master row whose tag column equals this tag, so a record that
                // already exists keeps its id.
                cursor = databaseHelper.queryIdByColumn(tag, cpMasterTagKey, cpMasterTable);
                if (cursor != null && cursor.getCount() > 0) {
                    rowId = cursor.getInt(cursor.getColumnIndexOrThrow(cpMasterIdKey));
                }
                else {
                    // The new id is the table's largest id plus one; for example, a largest id of
                    // 6 gives 7. The cursor must already be positioned on its result row.
                    cursorAdd = databaseHelper.getMaxId(cpMasterTable);
                    rowId  = (int)cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(cpMasterIdKey));
                    rowId++;
                }
                // The key order inside the JSON text follows the HashMap and is not fixed. Loading
                // matches keys by name and does not depend on order.
                databaseHelper.insertCpMaster(rowId, (new JSONObject(newParam)).toString(), tag);
                break;
            // ==================
            // AdminData
            // ==================
            case adminDataTag:
                newParam.put(adminOrgTag,adminOrgValue);
                newParam.put(adminOrgNameTag,adminOrgNameValue);
                newParam.put(adminUserIdTag,adminVehicleId);
                newParam.put(adminCodeTag,adminCode);
                newParam.put(adminActiveTag,adminActiveValue);
                cursor = databaseHelper.queryIdByColumn(tag, cpMasterTagKey, cpMasterTable);
                if (cursor != null && cursor.getCount() > 0) {
                    rowId = cursor.getInt(cursor.getColumnIndexOrThrow(cpMasterIdKey));
                }
                else {
                    cursorAdd = databaseHelper.getMaxId(cpMasterTable);
                    rowId  = (int)cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(cpMasterIdKey));
                    rowId++;
                }
                databaseHelper.insertCpMaster(rowId, (new JSONObject(newParam)).toString(), tag);
                break;
            // ==================
            // AdminRouteData
            // ==================
            case adminRouteDataTag:
                // Any value other than -1, including 0, is used as the row id exactly as it is.
                rowId = currentRowId;
                if (rowId == -1) {
                    cursorAdd = databaseHelper.getMaxId(adminRouteTable);
                    rowId  = (int)cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(adminRouteIdKey));
                    rowId++;
                }
                databaseHelper.insertAdminRoute(rowId,adminRouteCodeValue,adminRouteDescValue, adminRouteActiveValue);
                break;
            // ==================
            // AdminVehicleData
            // ==================
            case adminVehicleDataTag:
                rowId = currentRowId;
                if (rowId == -1) {
                    cursorAdd = databaseHelper.getMaxId(adminVehicleTable);
                    rowId  = (int)cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(adminVehicleIdKey));
                    rowId++;
                }
                // The float coordinates are widened to double before they become text (see the
                // field notes).
                databaseHelper.insertAdminVehicle(rowId,adminVehicleCodeValue,adminVehicleTypeValue,
                        Integer.toString(adminVehicleCapMaxValue),Integer.toString(adminVehicleCapUtilValue),
                        Double.toString(adminVehicleLatValue),Double.toString(adminVehicleLongValue),Double.toString(adminVehicleAltValue),
                        adminVehicleActiveRouteValue,adminVehicleActiveDNameValue,adminVehicleActiveDPhoneValue,adminVehicleActiveDEmailValue);
                break;
            // ==================
            // AdminCapacityData
            // ==================
            case adminCapacityDataTag:
                rowId = currentRowId;
                if (rowId == -1) {
                    cursorAdd = databaseHelper.getMaxId(adminCapacityTable);
                    rowId  = (int)cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(adminCapacityIdKey));
                    rowId++;
                }
                databaseHelper.insertAdminCapacity(rowId,adminCapVehicleCodeValue,adminCapRouteValue,adminCapVehicleTypeValue,
                        String.valueOf(adminCapMaxValue),String.valueOf(adminCapUtilValue),adminCapActiveValue);
                break;
            // ==================
            // AdminDriverData
            // ==================
            case adminDriverDataTag:
                rowId = currentRowId;
                if (rowId == -1) {
                    cursorAdd = databaseHelper.getMaxId(adminDriverTable);
                    rowId  = (int)cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(adminDriverIdKey));
                    rowId++;
                }
                databaseHelper.insertAdminDriver(rowId,adminDriverCodeValue,adminDriverNameValue,
                        adminDriverPhoneValue,adminDriverEmailValue,adminDriverLicenseValue,adminDriverValidityValue,
                        adminDriverActiveVehicleValue,adminDriverActiveRouteValue);
                break;
            // ==================
            // VehicleData
            // ==================
            case vehicleDataTag:
                // The parts are joined with no separator. For example, org "A", route "BC" and org
                // "AB", route "C" give the same key when registration and role are the same.
                String combiKey = orgCode+route+registration+role;
                rowId = currentRowId;
                if (rowId == -1) {
                    cursorAdd = databaseHelper.getMaxId(vehicleTrackingTable);
                    rowId  = (int)cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(vehicleTrackingIdKey));
                    rowId++;
                }
                databaseHelper.insertVehicleTracking(rowId,combiKey,role,vehicleUserId,orgCode,
                        vehicleOrgNameValue,route,registration,vehicleRouteDescValue, vehicleActiveValue);
                break;
            // ==================
            // Waypoints
            // ==================
            case waypointsTag:
                rowId = currentRowId;
                if (rowId == -1) {
                    cursorAdd = databaseHelper.getMaxId(waypointsTable);
                    rowId  = (int)cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(waypointsIdKey));
                    rowId++;
                }
                databaseHelper.insertWaypoint(rowId,waypointsOrgValue,waypointsRouteValue,waypointsCounterValue,
                                waypointsNameValue,waypointsLatitudeValue,waypointsLongitudeValue);
                break;
            // ==================
            // CurrentLocation
            // ==================
            case currentLocationKey:
                // rows 1 to 4 are reserved for the fixed places, others start at 5
                int getRowId = 4;
                // Names are compared with the app's string resources, so the fixed ids 1 to 4
                // follow the text of the current language.
                if (savedLocationName.equals(getString(R.string.strHome))) {
                    getRowId = 1;
                } else if (savedLocationName.equals(getString(R.string.strOffice))) {
                    getRowId = 2;
                } else if (savedLocationName.equals(getString(R.string.strSchool))) {
                    getRowId = 3;
                } else if (savedLocationName.equals(getString(R.string.strParking))) {
                    getRowId = 4;
                } else {
                    // Any other name reuses the id of an existing place with that name, so saving
                    // a place name again overwrites its row.
                    cursor =  databaseHelper.queryIdByColumn(savedLocationName, locationListNameKey, locationListTable);
                    if (cursor != null && cursor.getCount() > 0) {
                        getRowId = cursor.getInt(cursor.getColumnIndexOrThrow(locationListIdKey));
                    } else {
                        cursorAdd = databaseHelper.getMaxId(locationListTable);
                        getRowId = (int) cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(locationListIdKey));
                        getRowId++;
                        // Example: with only the fixed places 1 and 2 stored, the largest id is 2,
                        // plus one gives 3, and this raises it to 5 so slots 3 and 4 stay free.
                        if (getRowId < 5) {
                            getRowId = 5;
                        }
                    }
                }
                databaseHelper.insertLocationList(getRowId,savedLocationName,currentLocationDate,currentLocationTime,
                        Double.toString(savedLatitude), Double.toString(savedLongitude), Double.toString(savedAltitude),
                        savedGeofenceFlag, String.valueOf(savedGeofenceRadius));
                break;
            // ==================
            // TrackMeDetail
            // ==================
            case trackMeDetailTag:
                // Every detail save takes a fresh id of max + 1 and ignores currentRowId, so each
                // call appends one track point.
                cursorAdd = databaseHelper.getMaxId(trackMeDetailTable);
                rowId  = (int)cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(trackMeDetailIdKey));
                rowId++;
                databaseHelper.insertTrackmeDetail(rowId, trackMeDetailKeyValue, trackMeName, trackMeDate, trackMeTime,
                                trackMeLatString, trackMeLongString, trackMeAltString,trackMeSpeedString, trackMeAccuracyString);
                break;
            // ==================
            // Defaults
            // ==================
            case defaultsTag:
                // Numbers are written as text; for example, activeAccuracy 35.0 becomes "35.0".
                newParam.put(activeIntTag, String.valueOf(activeInt));
                newParam.put(activeFastIntTag,String.valueOf(activeFastInt));
                newParam.put(activePriorityTag,String.valueOf(activePriority));
                newParam.put(activeMaxWaitTimeTag,String.valueOf(activeMaxWaitTime));
                newParam.put(activeDeltaLocTag,String.valueOf(activeDeltaLoc));
                newParam.put(activeAccuracyTag,String.valueOf(activeAccuracy));
                newParam.put(inactiveIntTag,String.valueOf(inactiveInt));
                newParam.put(inactiveFastIntTag,String.valueOf(inactiveFastInt));
                newParam.put(inactivePriorityTag,String.valueOf(inactivePriority));
                newParam.put(inactiveMaxWaitTimeTag,String.valueOf(inactiveMaxWaitTime));
                newParam.put(inactiveDeltaLocTag,String.valueOf(inactiveDeltaLoc));
                newParam.put(inactiveAccuracyTag,String.valueOf(inactiveAccuracy));
                newParam.put(serviceDelayIntTag,String.valueOf(serviceDelayInt));
                newParam.put(newVersionTag,String.valueOf(latestVersion));
                newParam.put(newVersionMsgTag,newVersionMsg);
                newParam.put(geoRadiusPersonalTag,String.valueOf(geoRadiusPersonal));
                newParam.put(geoRadiusVehicleTag,String.valueOf(geoRadiusVehicle));
                newParam.put(geoLoiterPersonalTag,String.valueOf(geoLoiterPersonal));
                newParam.put(geoLoiterVehicleTag,String.valueOf(geoLoiterVehicle));
                newParam.put(serverTag,serverUrl);
                newParam.put(prodServerTag,prodServerUrl);
                newParam.put(devServerTag,devServerUrl);
                newParam.put(trackmeServerTag,trackmeServerUrl);
                // Shares the cp_master lookup with the other JSON tags: an existing defaults row
                // is reused, otherwise the next free id is taken.
                cursor = databaseHelper.queryIdByColumn(tag, cpMasterTagKey, cpMasterTable);
                if (cursor != null && cursor.getCount() > 0) {
                    rowId = cursor.getInt(cursor.getColumnIndexOrThrow(cpMasterIdKey));
                }
                else {
                    cursorAdd = databaseHelper.getMaxId(cpMasterTable);
                    rowId  = (int)cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(cpMasterIdKey));
                    rowId++;
                }
                databaseHelper.insertCpMaster(rowId, (new JSONObject(newParam)).toString(), tag);
                break;
            // ==================
            // TrackMeSummary
            // ==================
            case trackMeSummaryTag:
                // Unlike the other tables, the new id is kept in currentRowId. Later summary saves
                // in this instance therefore rewrite this same row until it is set back to -1.
                // processTrackMe resets it before saving a new session.
                if (currentRowId == -1) {
                    // Until currentRowId is reset, a later save of any other table tag in this
                    // instance also uses this summary id.
                    cursorAdd = databaseHelper.getMaxId(trackMeSummaryTable);
                    currentRowId  = (int)cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(trackMeSummaryIdKey));
                    currentRowId++;
                }
                databaseHelper.insertTrackmeSummary(currentRowId, trackMeUserName, trackMeDateString, trackMeTimeString,
                        trackMeType, trackMeHelpRequestId,trackMeOrgCode,trackMeRouteCode);
                break;
            // ==================
            // ContactTracking
            // ==================
            case contactTrackingTag:
                // A currentRowId other than -1 saves over that contact_tracking id.
                rowId = currentRowId;
                if (rowId == -1) {
                    cursorAdd = databaseHelper.getMaxId(contactTrackingTable);
                    rowId  = (int)cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(contactTrackingIdKey));
                    rowId++;
                }
                databaseHelper.insertContactTracking(rowId, contactTrackingKeyValue, contactTrackingTypeValue,
                                contactTrackingNameValue, contactTrackingPhoneValue, contactTrackingDateValue, contactTrackingTimeValue,
                                Double.toString(contactTrackingLatValue), Double.toString(contactTrackingLongValue),
                                Double.toString(contactTrackingAltValue), contactTrackingStatusValue, contactTrackingDuration,
                                contactTrackingUnitValue, contactTrackingRequestDtm, contactTrackingValidityDtm);
                break;
            // ==================
            // HelpRequestData
            // ==================
            case helpRequestDataKey:
                // Coordinates become text such as "0.0" for an unset position.
                String helpLat = Double.toString(helpLatitude);
                String helpLong = Double.toString(helpLongitude);
                newParam.put(helpRequestIdKey,helpRequestId);
                newParam.put(helpRequesterNameKey,helpRequesterName);
                newParam.put(helpRequesterPhoneKey,helpRequesterPhone);
                newParam.put(helpDateKey,helpDate);
                newParam.put(helpTimeKey,helpTime);
                newParam.put(myHelpStatusKey,String.valueOf(myHelpStatus));
                newParam.put(helpRequesterStatusKey,String.valueOf(helpRequesterStatus));
                newParam.put(meAsHelperStatusKey,String.valueOf(meAsHelperStatus));
                newParam.put(helpLatitudeKey,helpLat);
                newParam.put(helpLongitudeKey,helpLong);
                newParam.put(testModeKey,String.valueOf(testMode));
                newParam.put(emergencyKey,String.valueOf(emergency));
                newParam.put(defaultEmergencyKey,String.valueOf(defaultEmergency));
                newParam.put(emerPoliceKey,emerPolice);
                newParam.put(emerAmbulanceKey,emerAmbulance);
                newParam.put(emerFireKey,emerFire);
                newParam.put(friendOnlyKey,String.valueOf(friendOnly));
                newParam.put(noSmsKey,String.valueOf(noSms));
                newParam.put(callHelperPhoneKey,callHelperPhone);
                newParam.put(callHelperNameKey,callHelperName);
                newParam.put(alertTypeKey,alertType);
                newParam.put(helpDataChangedKey,String.valueOf(helpDataChanged));
                newParam.put(trackMeNewKey,String.valueOf(trackMeNew));
                newParam.put(trackMeStatusKey,trackMeStatus);
                newParam.put(trackMeActiveKey,String.valueOf(trackMeActive));
                newParam.put(trackMeActiveNameKey,String.valueOf(trackMeActiveName));
                newParam.put(trackMeActiveDateKey,String.valueOf(trackMeActiveDate));
                newParam.put(trackMeActiveTimeKey,String.valueOf(trackMeActiveTime));
                newParam.put(myLocationActiveKey,String.valueOf(isActive));
                newParam.put(mapActiveKey,String.valueOf(mapActive));
                newParam.put(vehicleTrackerFlagKey,String.valueOf(vehicleTrackerFlag));
                newParam.put(vehicleTrackerOptionKey,String.valueOf(vehicleTrackerOption));
                newParam.put(vehicleActiveNameKey,vehicleActiveName);
                newParam.put(vehicleActiveOrgCodeKey,vehicleActiveOrgCode);
                newParam.put(vehicleActiveVehCodeKey,vehicleActiveVehCode);
                newParam.put(vehicleActiveRouteCodeKey,vehicleActiveRouteCode);
                newParam.put(vehicleActiveDriverLicenseKey,vehicleActiveDriverLicense);
                newParam.put(geoFenceKey,String.valueOf(geoFence));
                newParam.put(geoFenceNotifyKey,String.valueOf(geoFenceNotify));
                newParam.put(geoFenceOptionKey,String.valueOf(geoFenceOption));
                newParam.put(geoFenceActiveKey,String.valueOf(geoFenceActive));
                // The whole help request record is rewritten, so every flag above must hold its
                // loaded or intended value at this point.
                cursor = databaseHelper.queryIdByColumn(tag, cpMasterTagKey, cpMasterTable);
                if (cursor != null && cursor.getCount() > 0) {
                    rowId = cursor.getInt(cursor.getColumnIndexOrThrow(cpMasterIdKey));
                }
                else {
                    cursorAdd = databaseHelper.getMaxId(cpMasterTable);
                    rowId  = (int)cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(cpMasterIdKey));
                    rowId++;
                }
                databaseHelper.insertCpMaster(rowId, (new JSONObject(newParam)).toString(), tag);
                break;
            // ==================
            // HelpRegistrationData
            // ==================
            case helpRegistrationDataKey:
                // Saves the full profile, token included. Call it only after a load, or unloaded
                // defaults such as empty names are stored.
                newParam.put(registrationIdKey,fcmToken);
                newParam.put(prefAppRegisteredKey,String.valueOf(appRegistered));
                newParam.put(prefMyDeviceKey,deviceName);
                newParam.put(prefMyNameKey,myName);
                newParam.put(prefMyPhoneKey,myPhone);
                newParam.put(prefMyEmailKey,myEmail);
                newParam.put(sharePhoneKey,String.valueOf(sharePhone));
                newParam.put(myAddressKey,myAddress);
                newParam.put(myCityKey,myCity);
                newParam.put(myStateKey,myState);
                newParam.put(myCountryKey,myCountry);
                newParam.put(prefMyF1NameKey,prefMyF1Name);
                newParam.put(prefMyF1PhoneKey,prefMyF1Phone);
                newParam.put(prefMyF1EmailKey,prefMyF1Email);
                newParam.put(prefMyF2NameKey,prefMyF2Name);
                newParam.put(prefMyF2PhoneKey,prefMyF2Phone);
                newParam.put(prefMyF2EmailKey,prefMyF2Email);
                newParam.put(bGroup1Key,bGroup1);
                newParam.put(bGroup2Key,bGroup2);
                newParam.put(bGroup3Key,bGroup3);
                newParam.put(distanceUnitKey,distanceUnit);
                newParam.put(versionNameKey,versionName);
                newParam.put(isPremiumKey,String.valueOf(isPremium));
                newParam.put(installDateKey,installDate);
                newParam.put(registerDateKey,registerDate);
                newParam.put(countryIdKey,countryId);
                newParam.put(defEmerPoliceKey,defEmerPolice);
                newParam.put(defEmerAmbulanceKey,defEmerAmbulance);
                newParam.put(defEmerFireKey,defEmerFire);
                cursor = databaseHelper.queryIdByColumn(tag, cpMasterTagKey, cpMasterTable);
                if (cursor != null && cursor.getCount() > 0) {
                    rowId = cursor.getInt(cursor.getColumnIndexOrThrow(cpMasterIdKey));
                }
                else {
                    cursorAdd = databaseHelper.getMaxId(cpMasterTable);
                    rowId  = (int)cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(cpMasterIdKey));
                    rowId++;
                }
                databaseHelper.insertCpMaster(rowId, (new JSONObject(newParam)).toString(), tag);
                break;
            // ==================
            // StatisticsData
            // ==================
            case statisticsDataKey:
                // Counters are written as decimal text.
                newParam.put(statHelpInitiatedKey,String.valueOf(statHelpInitiated));
                newParam.put(statHelpCancelledKey,String.valueOf(statHelpCancelled));
                newParam.put(statHelpRequestReceivedKey,String.valueOf(statHelpRequestReceived));
                newParam.put(statHelpRequestAcceptedKey,String.valueOf(statHelpRequestAccepted));
                newParam.put(statHelpRequestRejectedKey,String.valueOf(statHelpRequestRejected));
                cursor = databaseHelper.queryIdByColumn(tag, cpMasterTagKey, cpMasterTable);
                if (cursor != null && cursor.getCount() > 0) {
                    rowId = cursor.getInt(cursor.getColumnIndexOrThrow(cpMasterIdKey));
                }
                else {
                    cursorAdd = databaseHelper.getMaxId(cpMasterTable);
                    rowId  = (int)cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(cpMasterIdKey));
                    rowId++;
                }
                databaseHelper.insertCpMaster(rowId, (new JSONObject(newParam)).toString(), tag);
                break;
            // ==================
            // group_broadcast
            // ==================
            case broadcastTag:
                // As with the summary, the newly allocated id stays in currentRowId, so repeated
                // saves update the same broadcast until the field is reset.
                if (currentRowId == -1) {
                    cursorAdd = databaseHelper.getMaxId(groupBroadcastTable);
                    currentRowId  = (int)cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(groupBroadcastIdKey));
                    currentRowId++;
                }
                databaseHelper.insertGroupBroadcast(currentRowId,broadcastMessageType, broadcastGroup, broadcastDate,
                            broadcastTime, broadcastMessage, broadcastFrom, broadcastPhone, broadcastLat,
                            broadcastLong,broadcastCount,broadcastRStatus,broadcastDStatus,broadcastHelpId);
                break;
            // ==================
            // helper_data
            // ==================
            case helperDataTag:
                // Writes back every loaded helper row with its own id from column 0 and allocates
                // no new ids. Integer.valueOf throws if an id is null or not numeric.
                for (int i = 0; i < helperRowCount; i++) {
                    databaseHelper.insertHelperData((Integer.valueOf(helperRows[i][0])), helperRows[i][1],helperRows[i][2], helperRows[i][3],
                                helperRows[i][4],helperRows[i][5], helperRows[i][6],helperRows[i][7], helperRows[i][8],helperRows[i][9]);
                }
                break;
            // ==================
            // SubscriptionData
            // ==================
            case subscriptionKey:
                // subsEmailKey is written from groupId, mirroring the load.
                newParam.put(subsTypeKey,subsType);
                newParam.put(subsStatusKey,subscriptionStatus);
                newParam.put(subsEmailKey,groupId);
                newParam.put(subsOrgNameKey,subsOrgName);
                newParam.put(subsOrgCodeKey,subscriptionOrgCode);
                newParam.put(subsGroupIdKey,subsGroupId);
                newParam.put(subsAmountPaidKey,Double.toString(subsAmountPaid));
                newParam.put(subsPaidDateKey,subsPaidDate);
                newParam.put(subsFreqKey,subsFreq);
                newParam.put(startDateKey,startDate);
                newParam.put(endDateKey,endDate);
                newParam.put(messageKey,message);
                newParam.put(serverKey,server);
                cursor = databaseHelper.queryIdByColumn(tag, cpMasterTagKey, cpMasterTable);
                if (cursor != null && cursor.getCount() > 0) {
                    rowId = cursor.getInt(cursor.getColumnIndexOrThrow(cpMasterIdKey));
                }
                else {
                    cursorAdd = databaseHelper.getMaxId(cpMasterTable);
                    rowId  = (int)cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(cpMasterIdKey));
                    rowId++;
                }
                databaseHelper.insertCpMaster(rowId, (new JSONObject(newParam)).toString(), tag);
                break;
            // ==================
            // Location
            // ==================
            case locationTag:
                // Stores the current position as a single cp_master record that is rewritten on
                // each save.
                newParam.put(locationLatitudeTag,Double.toString(latitude));
                newParam.put(locationLongitudeTag,Double.toString(longitude));
                newParam.put(locationAltitudeTag,Double.toString(currentAltitude));
                newParam.put(locationSpeedTag,Double.toString(currentSpeed));
                newParam.put(locationAccuracyTag,Double.toString(currentAccuracy));
                newParam.put(locationDateTag,currentDateTime);
                cursor = databaseHelper.queryIdByColumn(tag, cpMasterTagKey, cpMasterTable);
                if (cursor != null && cursor.getCount() > 0) {
                    rowId = cursor.getInt(cursor.getColumnIndexOrThrow(cpMasterIdKey));
                }
                else {
                    cursorAdd = databaseHelper.getMaxId(cpMasterTable);
                    rowId  = (int)cursorAdd.getInt(cursorAdd.getColumnIndexOrThrow(cpMasterIdKey));
                    rowId++;
                }
                databaseHelper.insertCpMaster(rowId, (new JSONObject(newParam)).toString(), tag);
                break;
        }
        // Closes the tag lookup cursor and the max-id cursor separately, because a case can open
        // either one or both.
        if(!(cursor == null)) {
            cursor.close();
        }
        if(!(cursorAdd == null)) {
            cursorAdd.close();
        }
    }
    /**
     * Starts a tracking session when the stored trackMeNew flag asks for one, then always stores
     * and posts one track point through updateTrackMeUpdate.
     */
    public void processTrackMe () {
        AppUtils.addCrashKey(logTag+"_processTrackMe", "processTrackMe", "string");

        // The summary load refreshes trackMeSummaryRowCount for buildTrackMeUrl. The help request
        // load gives current status and vehicle values.
        loadMasterData(trackMeSummaryTag);
        loadMasterData(helpRequestDataKey);

        // trackMeNew is set elsewhere and cleared below, so a session is opened only once per
        // request.
        if (trackMeNew) {
            // Locale.US keeps English month abbreviations in the date, for example "Mar" in
            // dd-MMM-yyyy, whatever the device language.
            trackMeDateString = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(Calendar.getInstance().getTime());
            trackMeTimeString = new SimpleDateFormat("HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
            // An empty vehicleActiveName means personal tracking under the user's own name;
            // otherwise the session is recorded as a vehicle session with its org and route codes.
            if (vehicleActiveName.equals("")) {
                if (geoFenceActive) {
                    trackMeType = "G";
                } else {
                    trackMeType = " ";
                }
                trackMeUserName = myName;
            } else {
                trackMeType = "V";
                trackMeUserName = vehicleActiveName;
                trackMeOrgCode = vehicleActiveOrgCode;
                trackMeRouteCode = vehicleActiveRouteCode;
            }
            // Forces a new summary row; the allocated id then stays in currentRowId.
            currentRowId = -1;
            updateMasterData(trackMeSummaryTag);

            // trackMeActiveName receives the type letter, not a person's name. The active date,
            // time and type together form the detail key, for example date + time + "V".
            trackMeActiveName = trackMeType;
            trackMeActiveDate = trackMeDateString;
            trackMeActiveTime = trackMeTimeString;
            // Clearing the flag and saving the record makes the next call store a point without
            // starting another session.
            trackMeNew = false;
            updateMasterData(helpRequestDataKey);

            // track-me job
            AppUtils.setupJobService(55279487, false, 3, true, logTag);
        }
        // Runs for new and ongoing sessions alike, adding one point per call.
        updateTrackMeUpdate();
    }

    /**
     * Removes all registered fences and builds a fresh set: waypoint fences when vehicle tracking
     * is on, saved-place fences otherwise. When checkVehicleTracker is true and vehicle tracking
     * is on, it only shows a notice.
     */
    public void processGeoFences (boolean checkVehicleTracker) {
        AppUtils.addCrashKey(logTag+"_process_geoFences", "process_geoFences", "string");

        // Old fences are removed first and the list is replaced, so places deleted since the last
        // run lose their fences.
        removeGeoFencesAll();
        geofenceList = new ArrayList<>();

        // Uses the in-memory vehicleTrackerFlag, so the help request record should be loaded
        // before this call.
        if (vehicleTrackerFlag) {
            // In this branch the list stays empty, so no fences are registered until a later call
            // with checkVehicleTracker false.
            if (checkVehicleTracker) {
                try {
                    statusMessage = "Currently Vehicle Tracking is active!!\nGeofence will be activated once vehicle tracking is complete.";
                    AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                // Set before the loop because createGeofence reads intervalMs for each fence.
                intervalMs = geoLoiterVehicle;
                loadMasterData(waypointsTag);
                for (int i = 0; i < waypointRowCount; i++) {
                    // The waypoint name is the request id, so two waypoints with the same name
                    // keep only the fence added last.
                    createGeofence(waypointRows[i][4], Double.parseDouble(waypointRows[i][5]),
                            Double.parseDouble(waypointRows[i][6]), geoRadiusVehicle);
                }
            }
        }
        else {
            // Personal fences use each place's own stored radius and the personal loitering delay.
            intervalMs = geoLoiterPersonal;
            loadMasterData(currentLocationKey);
            for (int i = 0; i < currentLocationCount; i++) {
                // with limited functionality only the fixed places get a geofence
                if ((prefs.getBoolean("limitedFunctionality", false) && (currentLocationRows[i][1].equals("Home") || currentLocationRows[i][1].equals("Office") ||
                                 currentLocationRows[i][1].equals("Parking") || currentLocationRows[i][1].equals("School"))) ||
                                 !prefs.getBoolean("limitedFunctionality", false)) {
                    // Only the exact text "true" qualifies. The radius text must be a whole
                    // number, for example "150", or parseInt throws.
                    if (currentLocationRows[i][8].equals("true")) {
                        createGeofence(currentLocationRows[i][1], Double.parseDouble(currentLocationRows[i][4]),
                                Double.parseDouble(currentLocationRows[i][5]), Integer.parseInt(currentLocationRows[i][9]));
                    }
                }
            }
        }
        // Skips registration when no fence was built, because an empty request is refused.
        if (geofenceList != null && geofenceList.size() > 0) {
            addGeoFences();
        }
    }

    // ---------------------------------------------------------------------------------
    //                                    Update trackMeDetail
    // ---------------------------------------------------------------------------------

    public void updateTrackMeUpdate() {
        // Builds one track point from the stored position, saves it under the session key and
        // posts it. For start and end statuses it also posts an address and share links.
        // Afterwards "new" statuses become "open" and "closed" statuses become "closed", and the
        // help request record is saved.
        AppUtils.addCrashKey(logTag+"_updateTrackMeUpdate", "updateTrackMeUpdate", "string");

        // These loads refresh the position, profile, server URLs and subscription group before any
        // value is posted.
        loadMasterData(locationTag);
        loadMasterData(helpRegistrationDataKey);
        loadMasterData(defaultsTag);
        loadMasterData(subscriptionKey);

        // Splits a stored time in "dd-MMM-yy HH:mm:ss" into a four-digit-year date and a time of
        // day.
        trackMeDate = AppUtils.reformatDate(currentDateTime, "dd-MMM-yy HH:mm:ss", "dd-MMM-yyyy");
        trackMeTime = AppUtils.reformatDate(currentDateTime, "dd-MMM-yy HH:mm:ss", "HH:mm:ss");
        trackMeLatString = String.valueOf(latitude);
        trackMeLongString = String.valueOf(longitude);
        trackMeAltString = String.valueOf(currentAltitude);
        trackMeSpeedString = String.valueOf(currentSpeed);
        trackMeAccuracyString = String.valueOf(currentAccuracy);
        // While a vehicle is active, the in-memory myName is replaced with the vehicle name so the
        // post below carries it; the next registration load restores it.
        if (vehicleActiveName.equals("")) {
            trackMeName = myName;
        }
        else {
            trackMeName = vehicleActiveName;
            myName = vehicleActiveName;
        }
        // Example: active date D, time T and type "V" give the key D + T + "V"; all points of one
        // session share it.
        trackMeDetailKeyValue = trackMeActiveDate + trackMeActiveTime + trackMeActiveName;
        // Appends the point as a new trackme_detail row.
        updateMasterData(trackMeDetailTag);
        // Cleared first so that points posted with status "open" carry no address.
        geoAddress3 = "";
        // The address and links are built only on status transitions. Points with status "open"
        // send the links kept from the last build in this instance.
        if ((trackMeStatus.equals("new") || trackMeStatus.equals("closed") ||
             trackMeStatus.equals("help_new") || trackMeStatus.equals("help_closed") ||
             trackMeStatus.equals("help_new_test") || trackMeStatus.equals("help_closed_test"))) {
            // The "isOnline" flag defaults to true when it was never stored.
            if (prefs.getBoolean("isOnline", true)) {
                // The returned list must have at least four entries, because indexes 0 to 3 are
                // read.
                ArrayList<String> list = AppUtils.getUserAddress(AppUtils.getAppContext(), latitude, longitude);
                geoAddress0 = list.get(0);
                geoAddress1 = list.get(1);
                geoAddress2 = list.get(2);
                geoAddress3 = list.get(3);
            } else {
                geoAddress3 = "";
                geoAddress0 = "";
            }
            buildTrackMeUrl(trackMeActiveDate, trackMeActiveTime);
        }
        // The stored help request id comes first; the id kept in AppUtils is used only when the
        // stored one is empty.
        if (!helpRequestId.equals("")) {
            trackMeHelpRequestId = helpRequestId;
        }
        else {
            if (!AppUtils.alertHelpRequestId.equals("")) {
                trackMeHelpRequestId = AppUtils.alertHelpRequestId;
            }
        }

        // Posts the values after every earlier step, so the status sent is the one from before the
        // transition below.
        ServerUtilities.postTrackMe(AppUtils.getAppContext(), serverUrl, deviceName, myCountry, myPhone, myName,
                trackMeStatus, trackMeActiveDate, trackMeActiveTime, trackMeDate, trackMeTime, trackMeLatString, trackMeLongString,
                trackMeAltString, trackMeSpeedString, trackMeAccuracyString, vehicleActiveOrgCode, vehicleActiveVehCode,
                vehicleActiveRouteCode, geoAddress3, subsGroupId, trackMeUrlFirst, trackMeUrlSecond, trackMeUrlThird,
                trackMeHelpRequestId, String.valueOf(geoFenceActive));
        // Ends the session: any "closed" status is normalised to "closed", the shared alert id and
        // geofence flag are cleared, and the record is saved.
        if (trackMeStatus.equals("help_closed") || trackMeStatus.equals("help_closed_test") || trackMeStatus.equals("closed")) {
            trackMeStatus = "closed";
            AppUtils.alertHelpRequestId = "";
            geoFenceActive = false;
            updateMasterData(helpRequestDataKey);
        }
        // Example: "help_new" is posted once and then stored as "open", so later points skip the
        // address and link step.
        if (trackMeStatus.equals("help_new") || trackMeStatus.equals("help_new_test") || trackMeStatus.equals("new")) {
            trackMeStatus = "open";
            updateMasterData(helpRequestDataKey);
        }
    }

    // ---------------------------------------------------------------------------------
    //                                    buildTrackMeUrl
    // ---------------------------------------------------------------------------------

    public void buildTrackMeUrl(String dateString, String timeString) {
        // Builds the three share links from a query string that is Base64-encoded into the k
        // parameter. The status, help and tracking flags decide which links are filled; the rest
        // stay empty.
        AppUtils.addCrashKey(logTag+"_trackMe_url", dateString +" "+ timeString, "string");

        // Refreshes the URLs and position, because the link base, the s flag and the x and y
        // values come from them.
        loadMasterData(defaultsTag);
        loadMasterData(locationTag);
        trackMeUrlThird = "";
        trackMeUrlFirst = "";
        trackMeUrlSecond = "";

        // Starts with the device name, or "vt" for plain vehicle tracking with no help request and
        // no personal session.
        String r = deviceName;
        if (!myHelpStatus && !trackMeActive && vehicleTrackerFlag) {
            r = "vt";
        }
        // Example result: "dev&d=D&t=T&o=&p=&x=1.5&y=2.5&u=Km&n=N&s=p" for device "dev" with empty
        // codes. Date and time appear only when at least one summary row was loaded.
        if (trackMeSummaryRowCount > 0) {
            r =  r + "&d=" + dateString;
            r =  r + "&t=" + timeString;
        }
        r =  r + "&o=" + vehicleActiveOrgCode;
        r =  r + "&p=" + vehicleActiveRouteCode;
        r =  r + "&x=" + latitude;
        r =  r + "&y=" + longitude;
        r =  r + "&u=" + distanceUnit;
        r =  r + "&n=" + myName;
        // Compared without case, so any capitalisation of the production path yields s=p.
        if (serverUrl.toLowerCase().contains("/prod/src/".toLowerCase())) {
            r = r + "&s=p";
        }
        else {
            r = r + "&s=d";
        }

        // The two variants differ only in a trailing f value, which makes the first and second
        // links distinct.
        String r1 = r + "&f=1";
        String r2 = r + "&f=2";

        // Uses the standard Base64 alphabet with no padding or line breaks, so each key stays on
        // one line.
        String dt1 = Base64.encodeToString(r1.getBytes(), Base64.NO_PADDING|Base64.NO_WRAP);
        String dt2 = Base64.encodeToString(r2.getBytes(), Base64.NO_PADDING|Base64.NO_WRAP);
        String dt = Base64.encodeToString(r.getBytes(), Base64.NO_PADDING|Base64.NO_WRAP);

        // During help or after a close, the third link gets the plain key. The first two get the f
        // variants only on a new status; otherwise all three carry the plain key.
        if (myHelpStatus || trackMeStatus.toLowerCase().contains("closed")) {
            trackMeUrlThird = trackmeServerUrl + "trackme.html?k=" + dt;
            if (trackMeStatus.equals("new") || trackMeStatus.equals("help_new") || trackMeStatus.equals("help_new_test")) {
                trackMeUrlFirst = trackmeServerUrl + "trackme.html?k=" + dt1;
                trackMeUrlSecond = trackmeServerUrl + "trackme.html?k=" + dt2;
            }
            else {
                trackMeUrlFirst = trackmeServerUrl + "trackme.html?k=" + dt;
                trackMeUrlSecond = trackmeServerUrl + "trackme.html?k=" + dt;
            }
        } else {
            // Plain vehicle tracking fills only the third link. A personal session fills the first
            // two. With neither, all three stay empty.
            if (vehicleTrackerFlag) {
                trackMeUrlThird = trackmeServerUrl + "trackme.html?k=" + dt;
            } else {
                if (trackMeActive) {
                    trackMeUrlFirst = trackmeServerUrl + "trackme.html?k=" + dt;
                    trackMeUrlSecond = trackmeServerUrl + "trackme.html?k=" + dt;
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------
    //                                  screen helpers
    // ---------------------------------------------------------------------------------

    /**
     * Asks for the runtime permissions the screens use (location, phone calls, notifications)
     * that are not granted yet.
     */
    public void checkPermissions() {
        AppUtils.addCrashKey(logTag + "_checkPermissions", "checkPermissions", "string");
        // Builds the full list each time and keeps only the permissions that are not yet granted,
        // so granted ones are never requested again.
        ArrayList<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        wanted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        wanted.add(Manifest.permission.CALL_PHONE);
        // Notification permission exists only from API 33, so it is added by its string name there
        // and nowhere else.
        if (Build.VERSION.SDK_INT >= 33) wanted.add("android.permission.POST_NOTIFICATIONS");
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (ContextCompat.checkSelfPermission(AppUtils.getAppContext(), permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        // Nothing is requested when all are granted. The answer comes back to this fragment with
        // request code 1001.
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), 1001);
    }

    /**
     * Fetches the FCM token and keeps it in the registration record.
     */
    public void registerFcmToken() {
        AppUtils.addCrashKey(logTag + "_registerFcmToken", "registerFcmToken", "string");
        // The token arrives asynchronously. A failed or empty result leaves the stored profile
        // unchanged.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                // Loads the profile before setting the token, so the save below keeps the stored
                // name, phone and other fields.
                loadMasterData(helpRegistrationDataKey);
                fcmToken = task.getResult();
                updateMasterData(helpRegistrationDataKey);
            }
        });
    }

    /**
     * Offers the restore of the local backup (generic_alert alert10). Outside the settings screen
     * it is offered only when a backup file exists.
     */
    public void restoreLocalBackup(String caller) {
        AppUtils.addCrashKey(logTag + "_restoreLocalBackup", caller, "string");
        // From any caller other than "Settings", nothing happens unless "MyDBName.db" exists in
        // the app's files directory.
        if (!caller.equals("Settings") && !new File(AppUtils.getAppContext().getFilesDir(), "MyDBName.db").exists())
            return;
        Intent intent = new Intent(AppUtils.getAppContext(), generic_alert.class);
        // The alert screen receives type "alert10", id -1, the caller name as type and an empty
        // subType.
        intent.putExtra("alertType", "alert10");
        intent.putExtra("id", -1);
        intent.putExtra("type", caller);
        intent.putExtra("subType", "");
        startActivity(intent);
    }

    /**
     * Passes through to AppUtils.showToast for subclasses.
     */
    public void showToast(String message, int length) {
        AppUtils.showToast(message, length);
    }

    /**
     * Calls the chosen emergency service unless in test, friend-only or no-emergency mode.
     */
    public void callEmergencyServices() {
        AppUtils.addCrashKey(logTag + "_callEmergencyServices", "callEmergencyServices", "string");
        // Reloads the help request so the friend-only, emergency and test flags and the numbers
        // are current.
        loadMasterData(helpRequestDataKey);
        // No call is placed on a device that cannot make calls, or in friend-only, non-emergency
        // or test mode.
        if (AppUtils.isPhoneCapable() && !friendOnly && emergency && !testMode) {
            if (ContextCompat.checkSelfPermission(AppUtils.getAppContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                String number = "";
                // Leading and trailing spaces are trimmed, so a number made only of spaces places
                // no call.
                if (emergencyType.equals("Police")) number = emerPolice.trim();
                else if (emergencyType.equals("Ambulance")) number = emerAmbulance.trim();
                else if (emergencyType.equals("Fire")) number = emerFire.trim();
                // Only a non-empty number is dialled, directly through ACTION_CALL, which needs
                // the call permission checked above.
                if (number.length() > 0) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + number));
                    startActivity(callIntent);
                }
            }
        }
    }

    /**
     * Asks to exempt the app from battery optimisation when it is not exempt yet.
     */
    public void callBatteryOptimizationCheck() {
        AppUtils.addCrashKey(logTag + "_callBatteryOptimizationCheck", "callBatteryOptimizationCheck", "string");
        // The exemption is checked for this app's own package name.
        String packageName = AppUtils.getAppContext().getPackageName();
        PowerManager powerManager = (PowerManager) AppUtils.getAppContext().getSystemService(Context.POWER_SERVICE);
        // Asks only when the app is not yet exempt. A missing power service skips the request.
        if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            // Some devices have no screen for this request. The exception is recorded and nothing
            // else happens.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AppUtils.recordException(e);
            }
        }
    }

    /**
     * Returns true only for a SUCCESS result. Every other status, including one that can be
     * resolved by an update, gives false.
     */
    public boolean checkPlayServices() {
        AppUtils.addCrashKey(logTag + "_checkPlayServices", "checkPlayServices", "string");
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppUtils.getAppContext()) == ConnectionResult.SUCCESS;
    }

    /**
     * Posts the stored fix to the server (update_location.php) and runs a TrackMe step while
     * tracking.
     */
    public void processUpdateLocation() {
        AppUtils.addCrashKey(logTag + "_processUpdateLocation", "processUpdateLocation", "string");
        // Loads profile, help state, URLs and position before posting, so every value sent is the
        // stored one.
        loadMasterData(helpRegistrationDataKey);
        loadMasterData(helpRequestDataKey);
        loadMasterData(defaultsTag);
        loadMasterData(locationTag);
        // Converts the stored "dd-MMM-yy HH:mm:ss" time to "yyyy-MM-dd HH:mm:ss" for the server.
        String eventDate = AppUtils.reformatDate(currentDateTime, "dd-MMM-yy HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
        // The track step runs first and reloads its own records. Changes it saves, such as the
        // session status, are not reflected in the fields already loaded here.
        if (trackMeActive || vehicleTrackerFlag) processTrackMe();
        // Posts only for a registered app, and only when neither coordinate is exactly 0.
        if (latitude != 0 && longitude != 0 && appRegistered) {
            ServerUtilities.postUpdateLocation(AppUtils.getAppContext(), serverUrl, deviceName, myCountry, myPhone,
                    helpRequestId, Double.toString(latitude), Double.toString(longitude), Double.toString(currentAltitude),
                    Boolean.toString(myHelpStatus), Boolean.toString(meAsHelperStatus), vehicleActiveOrgCode,
                    vehicleActiveVehCode, vehicleActiveRouteCode, vehicleActiveDriverLicense, fcmToken, eventDate,
                    String.valueOf(currentSpeed));
        }
    }
}
