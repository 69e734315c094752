/*
 * Holds the app's locally stored settings and lists in instance fields, and moves them between
 * those fields and the database helper. Each settings group is one cp_master row: a tag plus a
 * JSON object whose values are all strings. loadMaster parses that object into fields, and
 * updateMaster serialises the fields back. List data such as helpers, vehicles, routes, saved
 * places, track points and broadcasts is copied into String[][] fields with a row count, or
 * written one row at a time, with recordId choosing an existing id or max id + 1. processTrackMe,
 * updateTrackMeUpdate and buildTrackMeUrl chain these calls to open a tracking session, record
 * each point, build the share links and post the point to the server. callEmergencyServices and
 * checkLocationSettings act on the phone and on the location settings.
 */
package com.teltezo.CitizensPatrol;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import db.CitizensPatrolServer;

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

/**
 * Subclasses must assign appContext and preferences before calling the methods that use them:
 * checkLocationSettings builds its dialogs on appContext, and updateTrackMeUpdate reads
 * preferences. Most public fields are a scratch area shared between a loadMaster or updateMaster
 * call and the code around it. A value set here stays until the next load of the same group
 * overwrites it.
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public abstract class CitizenBaseActivity extends AppCompatActivity {
	// Serves as the dialog context and is used to look up the location service. AlertDialog needs
	// an activity context to show a window, so this has to be an activity rather than the
	// application context.
	public Context appContext;

	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;
	// Static, so every activity deriving from this class shares one helper instance. It is created
	// when the class is initialised, from AppUtils.getAppContext(), so that context must already
	// exist at that point.
	public static CitizensPatrolServer databaseHelper = CitizensPatrolServer.getInstance(AppUtils.getAppContext());

	// Static flag shared by all subclasses; no method in this class reads or writes it.
	protected static boolean sessionStarted;

	public String spareText17;
	public String spareText18;

	// The three share links that buildTrackMeUrl fills and updateTrackMeUpdate posts. Each build
	// empties all three first, and the branch that applies then fills some, all or none of them.
	public String trackMeUrlOne = "";
	public String trackMeUrlTwo = "";
	public String trackMeUrl = "";

	FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
	// Prefix for the crash key each public method records on entry, e.g.
	// "sharedAppCompatActivity_updateMaster".
	String logTag = "sharedAppCompatActivity";

	//setup database table references
	//server_requests
	public final String serverRequestsTable = "server_requests";
	@SuppressWarnings("unused")
	public final String serverRequestsIdColumn = "id";
	@SuppressWarnings("unused")
	public final String serverRequestsServerColumn = "server";
	@SuppressWarnings("unused")
	public final String serverRequestsParamColumn = "param";
	@SuppressWarnings("unused")
	public final String serverRequestsTagColumn = "tag";

	//cp_master
	public final String cpMasterTable = "cp_master";
	@SuppressWarnings("unused")
	public final String cpMasterIdColumn = "id";
	// Each cp_master row pairs a tag such as HelpRequestData with a JSON object in this column.
	// loadMaster reads the column by its literal name, and updateMaster finds the row by tag
	// through cpMasterTagColumn.
	@SuppressWarnings("unused")
	public final String cpMasterParamColumn = "param";
	@SuppressWarnings("unused")
	public final String cpMasterTagColumn = "tag";

	//group_broadcast table columns
	public final String groupBroadcastTable = "group_broadcast";
	// The broadcast loader and writer address group_broadcast through these constants, so each
	// must match the table's real column name; getColumnIndexOrThrow throws on any mismatch.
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

	//helper_data
	public final String helperDataTable = "helper_data";
	// loadMaster copies these ten columns into helperRows in the declared order, so index 0 is id
	// and index 9 is share_phone. updateMaster writes them back from the same positions.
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

	//trackme_summary
	public final String trackmeSummaryTable = "trackme_summary";
	// Summary rows land in trackMeSummaryRows in a different order from these declarations: type
	// at index 5, help_request_id at 6, org at 7 and route at 8, with index 4 fixed to "false".
	public final String trackmeSummaryIdColumn = "id";
	public final String trackmeSummaryNameColumn = "name";
	public final String trackmeSummaryDateColumn = "date";
	public final String trackmeSummaryTimeColumn = "time";
	public final String trackmeSummaryTypeColumn = "type";
	public final String trackmeSummaryOrgColumn = "org";
	public final String trackmeSummaryRouteColumn = "route";
	public final String trackmeSummaryHelpRequestIdColumn = "help_request_id";

	//trackme_detail
	public final String trackmeDetailTable = "trackme_detail";
	// detail_key ties each detail row to its session. updateTrackMeUpdate builds it from the
	// active date, time and name, and loadMaster selects detail rows by it through
	// getTrackmeDetailByKey.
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

	//location_list
	public final String locationListTable = "location_list";
	// Saved places. updateMaster gives the built-in names fixed ids 1 to 4 and gives every other
	// name an id of 5 or more.
	public final String locationListIdColumn = "id";
	public final String locationListNameColumn = "name";
	public final String locationListDateColumn = "date";
	public final String locationListTimeColumn = "time";
	public final String locationListLatitudeColumn = "latitude";
	public final String locationListLongitudeColumn = "longitude";
	public final String locationListGeofenceColumn = "geofence";
	public final String locationListGeoradColumn = "georad";
	public final String locationListAltitudeColumn = "altitude";

	//contact_tracking
	public final String contactTrackingTable = "contact_tracking";
	// Copied into contactTrackingRows in the declared order, indexes 0 to 14, with id first and
	// validity_dtm last.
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

	//vehicle_tracking
	public final String vehicleTrackingTable = "vehicle_tracking";
	// Copied into vehicleRows with user_id moved to the last index, 8, after track_active at 7.
	// user_key is passed to the insert by updateMaster but is not read back by loadMaster.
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

	//admin_route
	public final String adminRouteTable = "admin_route";
	// admin_route rows load into adminRouteRows as id, route, route_desc and track_active at
	// indexes 0 to 3.
	public final String adminRouteIdColumn = "id";
	public final String adminRouteRouteColumn = "route";
	public final String adminRouteRouteDescColumn = "route_desc";
	public final String adminRouteTrackActiveColumn = "track_active";

	//admin_vehicle
	public final String adminVehicleTable = "admin_vehicle";
	// Loaded into adminVehicleRows in the declared order, twelve columns at indexes 0 to 11. Every
	// cell comes back as text, including capacities and coordinates.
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

	//admin_driver
	public final String adminDriverTable = "admin_driver";
	// Loaded into adminDriverRows in the declared order, indexes 0 to 8, from id to active_route.
	public final String adminDriverIdColumn = "id";
	public final String adminDriverCodeColumn = "code";
	public final String adminDriverNameColumn = "name";
	public final String adminDriverPhoneColumn = "phone";
	public final String adminDriverEmailColumn = "email";
	public final String adminDriverLicenseColumn = "license";
	public final String adminDriverValidityColumn = "validity";
	public final String adminDriverActiveVehicleColumn = "active_vehicle";
	public final String adminDriverActiveRouteColumn = "active_route";

	//admin_capacity
	public final String adminCapacityTable = "admin_capacity";
	// Loaded into adminCapacityRows in the declared order, indexes 0 to 6, from id to active.
	public final String adminCapacityIdColumn = "id";
	public final String adminCapacityVehicleCodeColumn = "vehicle_code";
	public final String adminCapacityRouteCodeColumn = "route_code";
	public final String adminCapacityVehicleTypeColumn = "vehicle_type";
	public final String adminCapacityCapMaxColumn = "cap_max";
	public final String adminCapacityCapUtilColumn = "cap_util";
	public final String adminCapacityActiveColumn = "active";

	//waypoints
	public final String waypointsTable = "waypoints";
	// Loaded into waypointRows in the declared order, indexes 0 to 6, from id to longitude.
	public final String waypointsIdColumn = "id";
	public final String waypointsOrgColumn = "org";
	public final String waypointsRouteColumn = "route";
	public final String waypointsCounterColumn = "counter";
	public final String waypointsNameColumn = "name";
	public final String waypointsLatitudeColumn = "latitude";
	public final String waypointsLongitudeColumn = "longitude";

	//library flags and variables for local use
	public int homeTab = 0;
	// Two separate index sets: these five start at homeTab 0, and the eight below restart at
	// settingsTab 0. A value has meaning only within its own set.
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

	//registration data keys
	public final String helpRegistrationDataKey = "HelpRegistrationData";
	// These key constants are final and initialised with literals, which makes them compile-time
	// constants. That is what lets loadMaster and updateMaster use them as switch case labels.
	// Making one non-final, or giving two labels in the same switch the same text, stops the class
	// compiling.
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

	//variables for local use
	public String registrationId = "";
	// Working copies of the registration record. They keep these defaults until
	// loadMaster(helpRegistrationDataKey) finds a stored value, and a key missing from the stored
	// JSON leaves its field untouched.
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

	// Stored and read back as the text "true" or "false". Boolean.parseBoolean turns any other
	// stored text into false, so a damaged value reads as not premium.
	public boolean isPremium = true;
	public String installDate = "";
	public String registerDate = "01/01/2000 12:00:00 AM";
	public String countryId = "";
	public String defEmerPolice = "";
	public String defEmerAmbulance = "";
	public String defEmerFire = "";

	public final String helpRequestDataKey = "HelpRequestData";
	// helpLatitudeKey and helpLongitudeKey have the same text as locationLatitudeKey and
	// locationLongitudeKey. They can share it because each pair sits in a different switch branch
	// and a different cp_master record.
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

	// Saved under the help record's latitude and longitude keys. These are separate from
	// locationLatitude and locationLongitude, which belong to the location record.
	public double currentLatitude = 0.00;
	public double currentLongitude = 0.00;

	public String helpDate = "";
	public String helpTime = "";
	public String helpRequestId = "";
	public String helpRequesterName = "";
	public String helpRequesterPhone = "";
	public boolean helpRequesterStatus = false;
	public boolean meAsHelperStatus = false;
	public boolean myHelpStatus = false;
	public boolean testMode = false;
	// callEmergencyServices dials only while emergency is true and friendOnly and testMode are
	// false. With these defaults a call is allowed until the help record says otherwise.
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
	// processTrackMe stores the session type code here ("G", "V" or a single space), not a
	// person's name. updateTrackMeUpdate appends it to the active date and time to form
	// trackMeDetailKey, so the default space also ends up in that key.
	public String trackMeActiveName = " ";
	public String trackMeActiveDate = " ";
	public String trackMeActiveTime = " ";
	// Session state text. updateTrackMeUpdate turns new, help_new and help_new_test into "open",
	// and closed, help_closed and help_closed_test into "closed", after posting a point.
	// buildTrackMeUrl treats any status containing "closed" like a help session when choosing
	// links.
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

	// geoFenceActive selects the "G" session type in processTrackMe, and updateTrackMeUpdate sets
	// it back to false when a session closes.
	public boolean geoFence = true;
	public String geoFenceNotify = "All";
	public boolean geoFenceOption = true;
	public boolean geoFenceActive = false;

	//statistics data
	public final String statisticsDataKey = "StatisticsData";
	// Keys of the statistics record. Each counter is saved as decimal text and parsed back with
	// Integer.parseInt, so stored text that is not a number throws during loadMaster.
	public final String statHelpInitiatedKey = "StatHelpInitiated";
	public final String statHelpCancelledKey = "StatHelpCancelled";
	public final String statHelpRequestReceivedKey = "StatHelpRequestReceived";
	public final String statHelpRequestAcceptedKey = "StatHelpRequestAccepted";
	public final String statHelpRequestRejectedKey = "StatHelpRequestRejected";

	//variables for local use
	public int statHelpInitiated = 0;
	public int statHelpCancelled = 0;
	public int statHelpRequestReceived = 0;
	public int statHelpRequestAccepted = 0;
	public int statHelpRequestRejected = 0;

	//helper data
	public final String helperDataKey = "HelperData";

	// Spare fields with no readers or writers in this class.
	public String spareText1 = "";
	public String spareText2 = "";
	public String spareText3 = "";
	public String spareText4 = "";
	public String spareText5 = "";
	public String spareText6 = "";
	public String spareText7 = "";
	public String spareText8 = "";
	public String spareText9 = "";
	public String spareText10 = "";
	// Starts as a 12 by 10 array, but loadMaster replaces it with one sized to the helper row
	// count. Loops must be bounded by helperRowCount, not by the array length, because an empty
	// load leaves the old array in place and sets the count to 0.
	public String[][] helperRows = new String[12][10];
	public int helperRowCount = 0;

	public String countryName = "";
	public String stateName = "";
	public String cityName = "";
	public String addressLine = "";

	public String spareText11 = "";
	public String spareText12 = "";
	// Each is set to "tel:" plus the trimmed number just before a call is placed; a stored police
	// number " 12345 " gives "tel:12345".
	public String policeCallUri = "";
	public String ambulanceCallUri = "";
	public String fireCallUri = "";
	// Chooses which service callEmergencyServices dials. It must be exactly "Police", "Ambulance"
	// or "Fire"; any other text dials nothing. It belongs to no stored record, so it keeps this
	// default unless code sets it.
	public String emergencyType = "Police";

	public String spareText13 = "";
	public String spareText14 = "";
	public String spareText15 = "";
	public int spareCount = 0;
	public boolean spareFlag = false;

	//Broadcast(Group Messages)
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
	// Same text as broadcastKey, so the two cannot both be case labels in one switch; loadMaster
	// and updateMaster use broadcastKey.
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

	public String broadcastMessageType = "";
	public String broadcastMessage = "";
	public String broadcastFrom = "";
	public String broadcastGroup = "";
	public String broadcastDate = "";
	public String broadcastTime  = "";
	public String broadcastPhone = "";
	public String broadcastLat = "";
	public String broadcastLong = "";
	public String broadcastCount = "";

	// Fourteen columns per row, indexes 0 to 13, in the group_broadcast column order used by
	// loadMaster: id first, help id last.
	public String[][] broadcastRows;
	public int broadcastRowCount = 0;
	public String broadcastRStatus = "New";
	public String broadcastDStatus = "No";
	public String broadcastHelpId = "";
	// -1 means no row is selected: the writers allocate max id + 1, and the broadcast loader
	// returns the full list. A positive value makes the broadcast loader pick out that one row,
	// and makes updateMaster write to that id. The broadcast, summary and contact writers leave
	// the new id here, so a second write without a reset goes to the same row.
	public int recordId = -1;

	//TrackMe Summary
	public final String trackMeSummaryTagKey = "TrackMeSummary";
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

	// Nine columns per row: id, name, date, time, a fixed "false", type, help_request_id, org and
	// route. A row count above zero also makes buildTrackMeUrl add the start date and time to the
	// link.
	public String[][] trackMeSummaryRows;
	public int trackMeSummaryRowCount = 0;
	public String summaryDate = "";
	public String summaryTime = "";
	public Boolean unusedFlag = false;
	public String summaryName = "";
	// One of "G" (geofence active, no vehicle), "V" (vehicle session) or a single space, as chosen
	// by processTrackMe.
	public String summaryType = " ";
	public String summaryOrg = "";
	public String summaryRoute = "";
	public String spareText16 = "";
	public String summaryHelpRequestId = "";

	//TrackMe Detail
	public final String trackMeDetailTagKey = "TrackMeDetail";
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

	public String trackMeDetailName = " ";
	// Concatenation of trackMeActiveDate, trackMeActiveTime and trackMeActiveName. It must be set
	// before loadMaster(trackMeDetailTagKey), which selects rows by it.
	public String trackMeDetailKey = "";
	public String[][] trackMeDetailRows;
	public int trackMeDetailRowCount = 0;
	// formattedDate through accuracyText are the text form of the latest location point.
	// updateTrackMeUpdate fills them, and updateMaster writes them as one trackme_detail row.
	public String formattedDate = "";
	public String formattedTime = "";
	public String latitudeText = "";
	public String longitudeText = "";
	public String altitudeText = "";
	public String speedText = "";
	public String accuracyText = "";

	//Current Location user data
	public final String locationKey = "location";
	public final String locationLatitudeKey = "latitude";
	public final String locationLongitudeKey = "longitude";
	public final String locationAltitudeKey = "altitude";
	public final String locationSpeedKey = "speed";
	public final String locationAccuracyKey = "accuracy";
	public final String locationDateKey = "date";

	public double locationLatitude = 0.00;
	public double locationLongitude = 0.00;
	public double locationAltitude = 0.00;
	public double locationSpeed = 0.00;
	public double locationAccuracy = 0.00;
	// Must follow dd-MMM-yy HH:mm:ss, the pattern updateTrackMeUpdate parses to split it into a
	// date and a time; this default already has that shape.
	public String locationDate = "01-Jan-00 12:00:00";

	//subscription data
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

	// Subscription working values. Of these, updateTrackMeUpdate posts only subsGrpId with each
	// track point.
	public String subsType = "Corporate";
	public String subsStatus = "Inactive";
	public String subsEmail = "";
	public String subsOrgName = "";
	public String subsOrgCode = "";
	public String subsGrpId = "";
	public double subsAmountPaid = 0.00;
	public String subsPaidDate = "";
	public String subsFreq = "";
	public String startDate = "";
	public String endDate = "";
	public String message = "";
	public String server = "";

	//saved locations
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

	// Ten columns per row: id, name, date, time, latitude, longitude, altitude, a fixed "false",
	// geofence and georad.
	public String[][] currentLocationRows;
	public int currentLocationRowCount = 0;
	public String currentLocationDate = "";
	public String currentLocationTime = "";
	public double currentLocationLatitude = 0.00;
	public double currentLocationLongitude = 0.00;
	public String currentLocationGeofence = "false";
	// Saved as decimal text. currentLocationGeofence is already text and is stored as it is.
	public int currentLocationGeoradius = 100;
	public double currentLocationAltitude = 0.00;
	public String currentLocationName = "Home";

	//Contact Tracking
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

	// Fifteen columns per row, in contact_tracking column order.
	public String[][] contactTrackingRows;
	public int contactTrackingRowCount = 0;
	public String trackingSprpKey = "";
	public String trackingType = "";
	public String trackingName = "";
	public String trackingPhone = "";
	public String trackingDate = "";
	public String trackingTime = "";
	public double trackingLatitude = 0.00;
	public double trackingLongitude = 0.00;
	public double trackingAltitude = 0.00;
	// trackingDuration goes to insertContactTracking as an int, while the coordinates are turned
	// into text first.
	public String trackingStatus = "Active";
	public int trackingDuration = 1;
	public String trackingUnit = "Day";
	public String trackingRequestDtm = "";
	public String trackingValidityDtm = "";

	//Vehicle Tracking data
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

	//variables for local use

	public String vehicleOrgCode = "";
	public String vehicleOrgName = "";
	public String vehicleAddress = "";
	public String vehicleCode = "";
	public String vehicleRoute = "";
	public String vehicleRouteDesc = "";
	// Passed to the vehicle-row query in loadMaster and used as the last part of the key
	// updateMaster builds, so set it before either call.
	public String vehicleUserType = "User";
	public String vehicleUserId = "Userid";
	public String vehicleActive = "False";
	// Nine columns per row: id, user_type, org, org_name, vehicle, route, route_desc, track_active
	// and user_id.
	public String[][] vehicleRows;
	public int vehicleRowCount = 0;

	//driver_Data
	public final String driverDataKey = "driver_Data";
	public final String vehicleDriverOrgKey = "VehicleDriverOrg";
	public final String vehicleDriverCodeKey = "VehicleDriverCode";
	public final String vehicleDriverLicenseKey = "VehicleDriverLicense";
	public final String vehicleDriverValidityKey = "VehicleDriverValidity";

	public String vehicleDriverOrg = "";
	public String vehicleDriverCode = "";
	public String vehicleDriverLicense = "";
	public String vehicleDriverValidity = "";

	//admin data
	public final String adminDataKey = "admin_Data";
	public final String adminOrgKey = "adminOrg";
	public final String adminOrgNmeKey = "adminOrgNme";
	public final String adminUseridKey = "adminUserid";
	public final String adminCodeKey = "adminCode";
	public final String adminActiveKey = "adminActive";

	public String adminOrg = "";
	public String adminOrgNme = "";
	public String adminUserid = "";
	public String adminCode = "";
	// Defaults to "True", but loadMaster empties it, along with the organisation and code fields,
	// when no admin record is stored. After a load, an empty string therefore means no record.
	public String adminActive = "True";

	//admin route data
	public final String adminRouteDataKey = "admin_Route_Data";
	public final String adminRouteCodeKey = "adminRouteCode";
	public final String adminRouteDescKey = "adminRouteDesc";
	public final String adminRouteActiveKey = "adminRouteActive";

	public String[][] adminRouteRows;
	public int adminRouteRowCount = 0;
	public String adminRouteCode = "";
	public String adminRouteDesc = "";
	public String adminRouteActive = "False";

	//Admin Vehicle data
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
	
	public String[][] adminVehicleRows;
	public String adminVehicleCode = "";
	public String adminVehicleType = "";
	public int adminVehicleCapMax = 0;
	public int adminVehicleCapUtil = 0;
	// The float coordinates are widened to double and written through Double.toString, so 12.5f is
	// stored as "12.5".
	public float adminVehicleLat = 0.00f;
	public float adminVehicleLong = 0.00f;
	public float adminVehicleAlt = 0.00f;
	public String adminVehicleActiveRoute = "";
	public String adminVehicleActiveDName = "";
	public String adminVehicleActiveDPhone = "";
	public String adminVehicleActiveDEmail = "";
	public int adminVehicleRowCount = 0;
	
	//Admin Capacity data
	public final String adminCapacityDataKey = "admin_Capacity_Data";
	public final String adminCapVehicleCodeKey = "adminCapVehicleCode";
	public final String adminCapRouteKey = "adminCapRoute";
	public final String adminCapVehicleTypeKey = "adminCapVehicleType";
	public final String adminCapMaxKey = "adminCapMax";
	public final String adminCapUtilKey = "adminCapUtil";
	public final String adminCapActiveKey  = "adminCapActive";

	// Seven columns per row, in admin_capacity column order. adminCapMax and adminCapUtil are
	// written as text through String.valueOf.
	public String[][] adminCapacityRows;
	public String adminCapVehicleCode = "";
	public String adminCapRoute = "";
	public String adminCapVehicleType = "";
	public int adminCapMax = 0;
	public int adminCapUtil = 0;
	public String adminCapActive = "";

	public int adminCapacityRowCount = 0;

	//Admin Driver data
	public final String adminDriverDataKey = "admin_Driver_Data";
	public final String adminDriverCodeKey = "adminDriverCode";
	public final String adminDriverNameKey = "adminDriverName";
	public final String adminDriverPhoneKey = "adminDriverPhone";
	public final String adminDriverEmailKey = "adminDriverEmail";
	public final String adminDriverLicenseKey = "adminDriverLicense";
	public final String adminDriverValidityKey = "adminDriverValidity";
	public final String adminDriverActiveVehicleKey = "adminDriverActiveVehicle";
	public final String adminDriverActiveRouteKey = "adminDriverActiveRoute";

	// Nine columns per row, in admin_driver column order.
	public String[][] adminDriverRows;
	public String adminDriverCode = "";
	public String adminDriverName = "";
	public String adminDriverPhone = "";
	public String adminDriverEmail = "";
	public String adminDriverLicense = "";
	public String adminDriverValidity = "";
	public String adminDriverActiveVehicle = "";
	public String adminDriverActiveRoute = "";

	public int adminDriverRowCount = 0;

	//Waypoint data
	public final String waypointsKey = "waypoints";
	public final String waypointsOrgKey = "org";
	public final String waypointsRouteKey = "route";
	public final String waypointsCounterKey = "counter";
	public final String waypointsNameKey = "name";
	public final String waypointsLatitudeKey = "latitude";
	public final String waypointsLongitudeKey = "longitude";

	//variables for local use
	public String[][] waypointRows;
	public String waypointsOrg = "";
	public String waypointsRoute = "";
	public String waypointsCounter = "";
	public String waypointsName = "";
	public String waypointsLatitude = "";
	public String waypointsLongitude = "";
	public int waypointRowCount = 0;

	//defaults
	public final String defaultsKey = "defaults";
	// JSON keys of the defaults record. loadMaster parses each numeric one with Integer.parseInt
	// or Double.parseDouble, so the stored text must be a plain number of the matching kind.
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
	public final String defaultServerKey = "server";
	public final String prodServerKey = "prodServer";
	public final String devServerKey = "devServer";
	public final String trackmeServerKey = "trackmeServer";

	//variables for local use
	public int activeInt = 5000;
	// Working defaults used until a stored defaults record replaces them; a key absent from that
	// record keeps the value here.
	public int activeFastInt = 1000;
	public int activePriority = 100;
	public int activeMaxWaitTime = 15000;
	public int activeDeltaLoc = 0;
	public double activeAccuracy = 35.0;
	public int inactiveInt = 15000;
	public int inactiveFastInt = 5000;
	public int inactivePriority = 102;
	public int inactiveMaxWaitTime = 60000;
	public int inactiveDeltaLoc = 0;
	public double inactiveAccuracy = 100.0;
	public int serviceDelayInt = 30000;
	public int geoRadiusPersonal = 150;
	public int geoRadiusVehicle = 100;
	// geoLoiterPersonal evaluates to 1000 * 60 = 60000, and geoLoiterVehicle below to 1000 * 5 =
	// 5000.
	public int geoLoiterPersonal = 1000 * 60;
	public int geoLoiterVehicle = 1000 * 5;
	public int newVersion = 100;
	public String newVersionMsg = "";

	// buildTrackMeUrl tags a link with s=p when this contains "/prod/src/", ignoring case, and
	// with s=d otherwise. With the values here the tag is p until a stored defaults record changes
	// it. It is also the server that updateTrackMeUpdate posts to.
	public String defaultServer = "https://www.service.example/CitizensPatrol/prod/src/";
	public String prodServer = "https://www.service.example/CitizensPatrol/prod/src/";
	public String devServer = "https://www.service.example/CitizensPatrol/dev/src/";
	public String trackmeServer = "https://www.service.example/CP/";

	//Global methods

	public void callEmergencyServices() {
		// Reloads the help record first, so the gate below uses the stored flags and numbers
		// rather than whatever this instance last held. A call is placed only on a phone-capable
		// device, with emergency on, friendOnly and testMode off, CALL_PHONE granted, and a
		// non-blank number for the chosen emergencyType. Every other case returns without doing
		// anything.
		AppUtils.addCrashKey(logTag + "_callEmergencyServices", "callEmergencyServices", "string");
		//method to initiate a call to the appropriate emergency service
		loadMaster(helpRequestDataKey);
		if (AppUtils.isPhoneCapable() && !friendOnly && emergency && !testMode) {
			// ACTION_CALL dials without user confirmation and needs CALL_PHONE, so without the
			// grant nothing happens.
			if (ContextCompat.checkSelfPermission(AppUtils.getAppContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
				// Only the branch whose type matches is tried. If its number is blank nothing is
				// dialled, even when another service has a number; emergencyType "Fire" with
				// emerFire "  " dials nothing.
				if (emergencyType.equals("Police") && emerPolice.trim().length() > 0) {
					policeCallUri = "tel:" + emerPolice.trim();
					Intent policeIntent = new Intent(Intent.ACTION_CALL);
					policeIntent.setData(Uri.parse(policeCallUri));
					startActivity(policeIntent);
				} else if (emergencyType.equals("Ambulance") && emerAmbulance.trim().length() > 0) {
					ambulanceCallUri = "tel:" + emerAmbulance.trim();
					Intent ambulanceIntent = new Intent(Intent.ACTION_CALL);
					ambulanceIntent.setData(Uri.parse(ambulanceCallUri));
					startActivity(ambulanceIntent);
				} else if (emergencyType.equals("Fire") && emerFire.trim().length() > 0) {
					fireCallUri = "tel:" + emerFire.trim();
					Intent fireIntent = new Intent(Intent.ACTION_CALL);
					fireIntent.setData(Uri.parse(fireCallUri));
					startActivity(fireIntent);
				}
			}
		}
	}

	// Queries the GPS and network providers and stores both results in AppUtils' shared flags. It
	// then shows at most one dialog: both providers off, network off only, or GPS off only. With
	// both on it shows nothing.
	public void checkLocationSettings() {
		AppUtils.addCrashKey(logTag + "_check_location_settings", "check_location_settings", "string");
		//check for Location status in device Settings
		LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		try {
			// A failed query is recorded and leaves the flag at whatever value it held before,
			// rather than setting it to off.
			AppUtils.gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			AppUtils.recordException(ex);
		}
		try {
			AppUtils.networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			AppUtils.recordException(ex);
		}
		// May be null, in which case the dialogs are shown without an icon.
		Integer iconAvailable = AppUtils.getAvailableIconId();

		// The order of the branches matters. The both-off test must come first, because each later
		// branch tests only one provider. With GPS off and network on, the first two tests fail
		// and the GPS dialog is shown.
		if (!AppUtils.gpsProviderEnabled && !AppUtils.networkProviderEnabled) {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext, R.style.alertDialogTheme);
			builder.setTitle("Location Setting Disabled:");
			if (iconAvailable != null) {
				builder.setIcon(iconAvailable);
			}
			String alertMessage = "Location is not enabled in Settings!!\nThe app depends on location and will not function without it.\nPlease enable this setting before using this app!!";
			builder.setMessage(alertMessage);
			// Opens the system location settings screen. Nothing in this method checks the
			// providers again when the user comes back.
			builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					appContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
			// Cancel finishes this activity, so a user who declines leaves this screen.
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.show();
		} else if (!AppUtils.networkProviderEnabled) {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext, R.style.alertDialogTheme);
			builder.setTitle("Location via Network Disabled:");
			if (iconAvailable != null) {
				builder.setIcon(iconAvailable);
			}
			String alertMessage = "Location set for Device only!!\nPlease enable \"High Accuracy\" for better battery life and experience!!";
			builder.setMessage(alertMessage);
			builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					appContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.show();
		} else if (!AppUtils.gpsProviderEnabled) {
			// Reached only when network is on and GPS is off.
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext, R.style.alertDialogTheme);
			builder.setTitle("Location via GPS Disabled:");
			if (iconAvailable != null) {
				builder.setIcon(iconAvailable);
			}
			String alertMessage = "GPS Not Enabled!!\nAccuracy of location will be very low while using only Network.\n\nPlease enable \"High Accuracy\" setting!!";
			builder.setMessage(alertMessage);
			builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					appContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.show();
		}
	}

	// Fills the fields of the one group selected by masterType. Settings groups share one pattern:
	// read the cp_master row for the tag, parse its param column as JSON, and assign each
	// recognised key to its field. Unknown keys are ignored, and missing keys leave their fields
	// unchanged. List groups replace a String[][] field with the cursor's rows and set its count.
	// A masterType with no matching case does nothing.
	public void loadMaster(String masterType) {
		AppUtils.addCrashKey(logTag + "_getMaster", masterType, "string");
		Cursor cursor = null;
		// mapObj and keys start empty, so a missing row or a parse failure leaves len at 0 and
		// skips the loop without touching any field.
		String jsonNode = "";
		int lastId;
		JSONObject mapObj = new JSONObject();
		JSONArray keys = new JSONArray();
		int i;
		int len = 0;

		// Every case label is one of this class's key constants. A string switch compares with
		// equals, so masterType must match the key text exactly, including letter case.
		switch (masterType) {
			case helpRequestDataKey:
				cursor = databaseHelper.getCpParamByTag(masterType);
				//parse the stored JSON parameters
				if (cursor != null && cursor.getCount() > 0) {
					// Reads the cursor's current row without moving it, so the helper must return
					// the cursor already on that row. Only one row per tag is read.
					String jsonString = cursor.getString(cursor.getColumnIndexOrThrow("param"));
					try {
						mapObj = new JSONObject(jsonString);
						keys = mapObj.names();
					} catch (JSONException err) {
						AppUtils.recordException(err);
					}
				}
				// names() returns null for an object with no keys, hence the null check. len then
				// stays 0 and no field changes.
				if (keys != null && keys.length() > 0) {
					len = keys.length();
				}
				// JSON key order is not fixed, but each key sets a different field, so the order
				// does not change the result.
				for (int idx = 0; idx < len; idx++) {
					lastId = idx;
					try {
						jsonNode = keys.getString(lastId);
					} catch (JSONException err) {
						AppUtils.recordException(err);
					}
					if (mapObj.opt(jsonNode) != null) {
						switch (jsonNode) {
							case helpRequestIdKey:
								// The cast needs the stored value to be a JSON string.
								// updateMaster ensures this by building every record from a map of
								// strings.
								helpRequestId = (String) mapObj.opt(jsonNode);
								break;
							case helpDateKey:
								helpDate = (String) mapObj.opt(jsonNode);
								break;
							case helpTimeKey:
								helpTime = (String) mapObj.opt(jsonNode);
								break;
							case helpRequesterNameKey:
								helpRequesterName = (String) mapObj.opt(jsonNode);
								break;
							case helpRequesterPhoneKey:
								helpRequesterPhone = (String) mapObj.opt(jsonNode);
								break;
							case helpRequesterStatusKey:
								// Boolean.parseBoolean gives true only for "true" in any letter
								// case, so "yes" or "1" reads as false.
								helpRequesterStatus = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case meAsHelperStatusKey:
								meAsHelperStatus = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case myHelpStatusKey:
								myHelpStatus = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case helpLatitudeKey:
								// The value cannot be null after the check above, so
								// requireNonNull never fires. parseDouble still throws
								// NumberFormatException on non-numeric text such as an empty
								// string, and nothing in this method catches it.
								currentLatitude = Double.parseDouble((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case helpLongitudeKey:
								currentLongitude = Double.parseDouble((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case testModeKey:
								testMode = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case emergencyKey:
								emergency = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case defaultEmergencyKey:
								defaultEmergency = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case emerPoliceKey:
								emerPolice = (String) mapObj.opt(jsonNode);
								break;
							case emerAmbulanceKey:
								emerAmbulance = (String) mapObj.opt(jsonNode);
								break;
							case emerFireKey:
								emerFire = (String) mapObj.opt(jsonNode);
								break;
							case friendOnlyKey:
								friendOnly = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case noSmsKey:
								noSms = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case callHelperPhoneKey:
								callHelperPhone = (String) mapObj.opt(jsonNode);
								break;
							case callHelperNameKey:
								callHelperName = (String) mapObj.opt(jsonNode);
								break;
							case alertTypeKey:
								alertType = (String) mapObj.opt(jsonNode);
								break;
							case helpDataChangedKey:
								helpDataChanged = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case trackMeNewKey:
								trackMeNew = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case trackMeStatusKey:
								trackMeStatus = (String) mapObj.opt(jsonNode);
								break;
							case trackMeActiveKey:
								trackMeActive = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case trackMeActiveNameKey:
								trackMeActiveName = (String) mapObj.opt(jsonNode);
								break;
							case trackMeActiveDateKey:
								trackMeActiveDate = (String) mapObj.opt(jsonNode);
								break;
							case trackMeActiveTimeKey:
								trackMeActiveTime = (String) mapObj.opt(jsonNode);
								break;
							case myLocationActiveKey:
								myLocationActive = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case mapActiveKey:
								mapActive = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case vehicleTrackerFlagKey:
								vehicleTrackerFlag = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case vehicleTrackerOptionKey:
								vehicleTrackerOption = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case vehicleActiveNameKey:
								vehicleActiveName = (String) mapObj.opt(jsonNode);
								break;
							case vehicleActiveOrgCodeKey:
								vehicleActiveOrgCode = (String) mapObj.opt(jsonNode);
								break;
							case vehicleActiveVehCodeKey:
								vehicleActiveVehCode = (String) mapObj.opt(jsonNode);
								break;
							case vehicleActiveRouteCodeKey:
								vehicleActiveRouteCode = (String) mapObj.opt(jsonNode);
								break;
							case vehicleActiveDriverLicenseKey:
								vehicleActiveDriverLicense = (String) mapObj.opt(jsonNode);
								break;
							case geoFenceKey:
								geoFence = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case geoFenceNotifyKey:
								geoFenceNotify = (String) mapObj.opt(jsonNode);
								break;
							case geoFenceOptionKey:
								geoFenceOption = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case geoFenceActiveKey:
								geoFenceActive = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							default:
								break;
						}
					}
				}
				break;

			// Overrides the tracking and server defaults from the stored defaults record. Numeric
			// keys are parsed with Integer.parseInt, except the two accuracy values, which use
			// Double.parseDouble to match how updateMaster writes them: activeAccuracy 35.0 is
			// stored as "35.0", which Integer.parseInt would reject.
			case defaultsKey:
				cursor = databaseHelper.getCpParamByTag(masterType);
				//parse the stored JSON parameters
				if (cursor != null && cursor.getCount() > 0) {
					String jsonString = cursor.getString(cursor.getColumnIndexOrThrow("param"));
					try {
						mapObj = new JSONObject(jsonString);
						keys = mapObj.names();
					} catch (JSONException err) {
						AppUtils.recordException(err);
					}
				}
				if (keys != null && keys.length() > 0) {
					len = keys.length();
				}
				for (int idx = 0; idx < len; idx++) {
					lastId = idx;
					try {
						jsonNode = keys.getString(lastId);
					} catch (JSONException err) {
						AppUtils.recordException(err);
					}
					if (mapObj.opt(jsonNode) != null) {
						switch (jsonNode) {
							case activeIntKey:
								activeInt = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case activeFastIntKey:
								activeFastInt = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case activePriorityKey:
								activePriority = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case activeMaxWaitTimeKey:
								activeMaxWaitTime = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case activeDeltaLocKey:
								activeDeltaLoc = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case activeAccuracyKey:
								activeAccuracy = Double.parseDouble((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case inactiveIntKey:
								inactiveInt = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case inactiveFastIntKey:
								inactiveFastInt = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case inactivePriorityKey:
								inactivePriority = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case inactiveMaxWaitTimeKey:
								inactiveMaxWaitTime = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case inactiveDeltaLocKey:
								inactiveDeltaLoc = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case inactiveAccuracyKey:
								inactiveAccuracy = Double.parseDouble((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case serviceDelayIntKey:
								serviceDelayInt = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case geoRadiusPersonalKey:
								geoRadiusPersonal = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case geoRadiusVehicleKey:
								geoRadiusVehicle = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case geoLoiterPersonalKey:
								geoLoiterPersonal = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case geoLoiterVehicleKey:
								geoLoiterVehicle = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case newVersionKey:
								newVersion = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case newVersionMsgKey:
								newVersionMsg = (String) mapObj.opt(jsonNode);
								break;
							case defaultServerKey:
								defaultServer = (String) mapObj.opt(jsonNode);
								break;
							case prodServerKey:
								prodServer = (String) mapObj.opt(jsonNode);
								break;
							case devServerKey:
								devServer = (String) mapObj.opt(jsonNode);
								break;
							case trackmeServerKey:
								trackmeServer = (String) mapObj.opt(jsonNode);
								break;
							default:
								break;
						}
					}
				}
				break;

			// Restores identity, contact, group and regional settings from the registration
			// record. Only appRegistered, sharePhone and isPremium are parsed, as booleans; all
			// other values are copied as text.
			case helpRegistrationDataKey:
				cursor = databaseHelper.getCpParamByTag(masterType);
				//parse the stored JSON parameters
				if (cursor != null && cursor.getCount() > 0) {
					String jsonString = cursor.getString(cursor.getColumnIndexOrThrow("param"));
					try {
						mapObj = new JSONObject(jsonString);
						keys = mapObj.names();
					} catch (JSONException err) {
						AppUtils.recordException(err);
					}
				}
				if (keys != null && keys.length() > 0) {
					len = keys.length();
				}
				for (int idx = 0; idx < len; idx++) {
					lastId = idx;
					try {
						jsonNode = keys.getString(lastId);
					} catch (JSONException err) {
						AppUtils.recordException(err);
					}
					if (mapObj.opt(jsonNode) != null) {
						switch (jsonNode) {
							case registrationIdKey:
								registrationId = (String) mapObj.opt(jsonNode);
								break;
							case prefAppRegisteredKey:
								appRegistered = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case prefMyDeviceKey:
								myDevice = (String) mapObj.opt(jsonNode);
								break;
							case prefMyNameKey:
								myName = (String) mapObj.opt(jsonNode);
								break;
							case prefMyPhoneKey:
								myPhone = (String) mapObj.opt(jsonNode);
								break;
							case prefMyEmailKey:
								myEmail = (String) mapObj.opt(jsonNode);
								break;
							case sharePhoneKey:
								sharePhone = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case myAddressKey:
								myAddress = (String) mapObj.opt(jsonNode);
								break;
							case myCityKey:
								myCity = (String) mapObj.opt(jsonNode);
								break;
							case myCountryKey:
								myCountry = (String) mapObj.opt(jsonNode);
								break;
							case myStateKey:
								myState = (String) mapObj.opt(jsonNode);
								break;
							case prefMyF1NameKey:
								myF1Name = (String) mapObj.opt(jsonNode);
								break;
							case prefMyF1PhoneKey:
								myF1Phone = (String) mapObj.opt(jsonNode);
								break;
							case prefMyF1EmailKey:
								myF1Email = (String) mapObj.opt(jsonNode);
								break;
							case prefMyF2NameKey:
								myF2Name = (String) mapObj.opt(jsonNode);
								break;
							case prefMyF2PhoneKey:
								myF2Phone = (String) mapObj.opt(jsonNode);
								break;
							case prefMyF2EmailKey:
								myF2Email = (String) mapObj.opt(jsonNode);
								break;
							case bGroup1Key:
								bGroup1 = (String) mapObj.opt(jsonNode);
								break;
							case bGroup2Key:
								bGroup2 = (String) mapObj.opt(jsonNode);
								break;
							case bGroup3Key:
								bGroup3 = (String) mapObj.opt(jsonNode);
								break;
							case distanceUnitKey:
								distanceUnit = (String) mapObj.opt(jsonNode);
								break;
							case versionNameKey:
								versionName = (String) mapObj.opt(jsonNode);
								break;
							case isPremiumKey:
								isPremium = Boolean.parseBoolean((String) mapObj.opt(jsonNode));
								break;
							case installDateKey:
								installDate = (String) mapObj.opt(jsonNode);
								break;
							case registerDateKey:
								registerDate = (String) mapObj.opt(jsonNode);
								break;
							case countryIdKey:
								countryId = (String) mapObj.opt(jsonNode);
								break;
							case defEmerPoliceKey:
								defEmerPolice = (String) mapObj.opt(jsonNode);
								break;
							case defEmerAmbulanceKey:
								defEmerAmbulance = (String) mapObj.opt(jsonNode);
								break;
							case defEmerFireKey:
								defEmerFire = (String) mapObj.opt(jsonNode);
								break;
							default:
								break;
						}

					}
				}
				break;

			// Restores the last saved location point. Every numeric key is parsed as a double, and
			// locationDate stays as stored text.
			case locationKey:
				cursor = databaseHelper.getCpParamByTag(masterType);
				//parse the stored JSON parameters
				if (cursor != null && cursor.getCount() > 0) {
					String jsonString = cursor.getString(cursor.getColumnIndexOrThrow("param"));
					try {
						mapObj = new JSONObject(jsonString);
						keys = mapObj.names();
					} catch (JSONException err) {
						AppUtils.recordException(err);
					}
				}
				if (keys != null && keys.length() > 0) {
					len = keys.length();
				}
				for (int idx = 0; idx < len; idx++) {
					lastId = idx;
					try {
						jsonNode = keys.getString(lastId);
					} catch (JSONException err) {
						AppUtils.recordException(err);
					}
					if (mapObj.opt(jsonNode) != null) {
						switch (jsonNode) {
							case locationLatitudeKey:
								locationLatitude = Double.parseDouble((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case locationLongitudeKey:
								locationLongitude = Double.parseDouble((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case locationAltitudeKey:
								locationAltitude = Double.parseDouble((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case locationSpeedKey:
								locationSpeed = Double.parseDouble((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case locationAccuracyKey:
								locationAccuracy = Double.parseDouble((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case locationDateKey:
								locationDate = (String) mapObj.opt(jsonNode);
								break;
							default:
								break;
						}
					}
				}
				break;

			case statisticsDataKey:
				cursor = databaseHelper.getCpParamByTag(masterType);
				//parse the stored JSON parameters
				if (cursor != null && cursor.getCount() > 0) {
					String jsonString = cursor.getString(cursor.getColumnIndexOrThrow("param"));
					try {
						mapObj = new JSONObject(jsonString);
						keys = mapObj.names();
					} catch (JSONException err) {
						AppUtils.recordException(err);
					}
				}
				if (keys != null && keys.length() > 0) {
					len = keys.length();
				}
				for (int idx = 0; idx < len; idx++) {
					lastId = idx;
					try {
						jsonNode = keys.getString(lastId);
					} catch (JSONException err) {
						AppUtils.recordException(err);
					}
					if (mapObj.opt(jsonNode) != null) {
						switch (jsonNode) {
							case statHelpInitiatedKey:
								statHelpInitiated = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case statHelpCancelledKey:
								statHelpCancelled = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case statHelpRequestReceivedKey:
								statHelpRequestReceived = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case statHelpRequestAcceptedKey:
								statHelpRequestAccepted = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case statHelpRequestRejectedKey:
								statHelpRequestRejected = Integer.parseInt((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							default:
								break;
						}
					}
				}
				break;

			// Restores subscription details. Only subsAmountPaid is parsed, as a double; the rest
			// are copied as text.
			case subscriptionKey:
				cursor = databaseHelper.getCpParamByTag(masterType);
				//parse the stored JSON parameters
				if (cursor != null && cursor.getCount() > 0) {
					String jsonString = cursor.getString(cursor.getColumnIndexOrThrow("param"));
					try {
						mapObj = new JSONObject(jsonString);
						keys = mapObj.names();
					} catch (JSONException err) {
						AppUtils.recordException(err);
					}
				}
				if (keys != null && keys.length() > 0) {
					len = keys.length();
				}
				for (int idx = 0; idx < len; idx++) {
					lastId = idx;
					try {
						jsonNode = keys.getString(lastId);
					} catch (JSONException err) {
						AppUtils.recordException(err);
					}
					if (mapObj.opt(jsonNode) != null) {
						switch (jsonNode) {
							case subsTypeKey:
								subsType = (String) mapObj.opt(jsonNode);
								break;
							case subsStatusKey:
								subsStatus = (String) mapObj.opt(jsonNode);
								break;
							case subsEmailKey:
								subsEmail = (String) mapObj.opt(jsonNode);
								break;
							case subsOrgNameKey:
								subsOrgName = (String) mapObj.opt(jsonNode);
								break;
							case subsOrgCodeKey:
								subsOrgCode = (String) mapObj.opt(jsonNode);
								break;
							case subsGrpIdKey:
								subsGrpId = (String) mapObj.opt(jsonNode);
								break;
							case subsAmountPaidKey:
								subsAmountPaid = Double.parseDouble((String) Objects.requireNonNull(mapObj.opt(jsonNode)));
								break;
							case subsPaidDateKey:
								subsPaidDate = (String) mapObj.opt(jsonNode);
								break;
							case subsFreqKey:
								subsFreq = (String) mapObj.opt(jsonNode);
								break;
							case startDateKey:
								startDate = (String) mapObj.opt(jsonNode);
								break;
							case endDateKey:
								endDate = (String) mapObj.opt(jsonNode);
								break;
							case messageKey:
								message = (String) mapObj.opt(jsonNode);
								break;
							case serverKey:
								server = (String) mapObj.opt(jsonNode);
								break;
							default:
								break;
						}
					}
				}
				break;

			// Each list load sets its count to 0 first. An empty or null cursor then gives a count
			// of 0, while the array keeps whatever it held before.
			case helperDataKey:
				cursor = databaseHelper.getHelperDataList();
				helperRowCount = 0;
				if (cursor != null && cursor.getCount() > 0) {
					// The array is sized from getCount() and filled while the cursor moves
					// forward, so the cursor must start on its first row; if it started before it,
					// getString would throw.
					helperRows = new String[cursor.getCount()][10];
					i = 0;
					// i counts the rows filled and moves in step with the cursor, so it stays
					// within the array length.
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
					// The count is set only after every row has been copied.
					helperRowCount = cursor.getCount();
				}
				break;

			// Passes vehicleUserType to getVehicleTrackingByUserType, so that field must hold the
			// wanted type before loading.
			case vehicleDataKey:
				cursor = databaseHelper.getVehicleTrackingByUserType(vehicleUserType);
				vehicleRowCount = 0;
				if (cursor != null && cursor.getCount() > 0) {
					vehicleRows = new String[cursor.getCount()][9];
					i = 0;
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

			// Unlike the other settings groups, a missing or empty admin record sets adminOrg,
			// adminOrgNme, adminCode and adminActive to empty strings instead of keeping their
			// previous values.
			case adminDataKey:

				cursor = databaseHelper.getCpParamByTag(masterType);
				//parse the stored JSON parameters
				if (cursor != null && cursor.getCount() > 0) {
					String jsonString = cursor.getString(cursor.getColumnIndexOrThrow("param"));
					try {
						mapObj = new JSONObject(jsonString);
						keys = mapObj.names();
					} catch (JSONException err) {
						AppUtils.recordException(err);
					}
				}
				if (keys != null && keys.length() > 0) {
					len = keys.length();
				}
				if (len == 0) {
					adminOrg = "";
					adminOrgNme = "";
					adminCode = "";
					adminActive = "";
				} else {
					for (int idx = 0; idx < len; idx++) {
						lastId = idx;
						try {
							jsonNode = keys.getString(lastId);
						} catch (JSONException err) {
							AppUtils.recordException(err);
						}
						if (mapObj.opt(jsonNode) != null) {
							switch (jsonNode) {
								case adminOrgKey:
									adminOrg = (String) mapObj.opt(jsonNode);
									break;
								case adminOrgNmeKey:
									adminOrgNme = (String) mapObj.opt(jsonNode);
									break;
								case adminUseridKey:
									adminUserid = (String) mapObj.opt(jsonNode);
									break;
								case adminCodeKey:
									adminCode = (String) mapObj.opt(jsonNode);
									break;
								case adminActiveKey:
									adminActive = (String) mapObj.opt(jsonNode);
									break;
								default:
									break;
							}
						}
					}
				}
				break;

			// Same copy pattern as the helper list, into four columns; adminRouteRowCount is reset
			// first.
			case adminRouteDataKey:
				cursor = databaseHelper.getAdminRouteList();
				adminRouteRowCount = 0;
				if (cursor != null && cursor.getCount() > 0) {
					adminRouteRows = new String[cursor.getCount()][4];
					i = 0;
					while (!cursor.isAfterLast()) {
						adminRouteRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow("id"));
						adminRouteRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow("route"));
						adminRouteRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow("route_desc"));
						adminRouteRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow("track_active"));
						i++;
						cursor.moveToNext();
					}
					adminRouteRowCount = cursor.getCount();
				}
				break;

			case adminVehicleDataKey:
				cursor = databaseHelper.getAdminVehicleList();
				adminVehicleRowCount = 0;
				if (cursor != null && cursor.getCount() > 0) {
					adminVehicleRows = new String[cursor.getCount()][12];
					i = 0;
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

			case adminCapacityDataKey:
				cursor = databaseHelper.getAdminCapacityList();
				adminCapacityRowCount = 0;
				if (cursor != null && cursor.getCount() > 0) {
					adminCapacityRows = new String[cursor.getCount()][7];
					i = 0;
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
					adminCapacityRowCount = cursor.getCount();
				}
				break;

			case adminDriverDataKey:
				cursor = databaseHelper.getAdminDriverList();
				adminDriverRowCount = 0;
				if (cursor != null && cursor.getCount() > 0) {
					adminDriverRows = new String[cursor.getCount()][9];
					i = 0;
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
					adminDriverRowCount = cursor.getCount();
				}
				break;

			// Same clearing rule as the admin record: with no driver record, the four driver
			// fields become empty strings.
			case driverDataKey:

				cursor = databaseHelper.getCpParamByTag(masterType);
				//parse the stored JSON parameters
				if (cursor != null && cursor.getCount() > 0) {
					String jsonString = cursor.getString(cursor.getColumnIndexOrThrow("param"));
					try {
						mapObj = new JSONObject(jsonString);
						keys = mapObj.names();
					} catch (JSONException err) {
						AppUtils.recordException(err);
					}
				}
				if (keys != null && keys.length() > 0) {
					len = keys.length();
				}
				if (len == 0) {
					vehicleDriverOrg = "";
					vehicleDriverCode = "";
					vehicleDriverLicense = "";
					vehicleDriverValidity = "";
				} else {
					for (int idx = 0; idx < len; idx++) {
						lastId = idx;
						try {
							jsonNode = keys.getString(lastId);
						} catch (JSONException err) {
							AppUtils.recordException(err);
						}
						if (mapObj.opt(jsonNode) != null) {
							switch (jsonNode) {
								case vehicleDriverOrgKey:
									vehicleDriverOrg = (String) mapObj.opt(jsonNode);
									break;
								case vehicleDriverCodeKey:
									vehicleDriverCode = (String) mapObj.opt(jsonNode);
									break;
								case vehicleDriverLicenseKey:
									vehicleDriverLicense = (String) mapObj.opt(jsonNode);
									break;
								case vehicleDriverValidityKey:
									vehicleDriverValidity = (String) mapObj.opt(jsonNode);
									break;
								default:
									break;
							}
						}
					}
				}
				break;

			case waypointsKey:
				cursor = databaseHelper.getWaypointsList();
				waypointRowCount = 0;
				if (cursor != null && cursor.getCount() > 0) {
					waypointRows = new String[cursor.getCount()][7];
					i = 0;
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
					waypointRowCount = cursor.getCount();
				}
				break;

			// Index 7 of each saved place is a fixed "false" that is not read from the table, so
			// every row starts with "false" there; geofence and georad follow at 8 and 9.
			case currentLocationKey:
				cursor = databaseHelper.getLocationList();
				currentLocationRowCount = 0;
				if (cursor != null && cursor.getCount() > 0) {
					currentLocationRows = new String[cursor.getCount()][10];
					i = 0;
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
					currentLocationRowCount = cursor.getCount();
				}
				break;

			case contactTrackingKey:
				cursor = databaseHelper.getContactTrackingList();
				contactTrackingRowCount = 0;
				if (cursor != null && cursor.getCount() > 0) {
					contactTrackingRows = new String[cursor.getCount()][15];
					i = 0;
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
					contactTrackingRowCount = cursor.getCount();
				}
				break;

			// Passes trackMeDetailKey to getTrackmeDetailByKey, so that key must be set first. The
			// detail_key column itself is not copied into the rows.
			case trackMeDetailTagKey:
				cursor = databaseHelper.getTrackmeDetailByKey(trackMeDetailKey);
				trackMeDetailRowCount = 0;
				if (cursor != null && cursor.getCount() > 0) {
					trackMeDetailRows = new String[cursor.getCount()][9];
					i = 0;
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
					trackMeDetailRowCount = cursor.getCount();
				}
				break;

			// Also sets trackMeSummaryRowCount, which buildTrackMeUrl reads later in the same
			// processTrackMe pass.
			case trackMeSummaryTagKey:
				cursor = databaseHelper.getTrackmeSummaryList();
				trackMeSummaryRowCount = 0;
				if (cursor != null && cursor.getCount() > 0) {
					trackMeSummaryRows = new String[cursor.getCount()][9];
					i = 0;
					while (!cursor.isAfterLast()) {
						trackMeSummaryRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow("id"));
						trackMeSummaryRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow("name"));
						trackMeSummaryRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow("date"));
						trackMeSummaryRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow("time"));
						// Not read from the table; every summary row starts with "false" at index
						// 4.
						trackMeSummaryRows[i][4] = "false";
						trackMeSummaryRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow("type"));
						trackMeSummaryRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow("help_request_id"));
						trackMeSummaryRows[i][7] = cursor.getString(cursor.getColumnIndexOrThrow("org"));
						trackMeSummaryRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow("route"));
						i++;
						cursor.moveToNext();
					}
					trackMeSummaryRowCount = cursor.getCount();
				}
				break;

			// Passes broadcastMessageType to the helper, so set it before loading. Two modes
			// follow, chosen by recordId.
			case broadcastKey:
				cursor = databaseHelper.getGroupBroadcastByMessageType(broadcastMessageType);
				broadcastRowCount = 0;
				if (cursor != null && cursor.getCount() > 0) {
					broadcastRows = new String[cursor.getCount()][14];
					i = 0;
					while (!cursor.isAfterLast()) {
						// When recordId is above 0, the rows are scanned for the one whose id
						// equals it, and that row's columns go into the single broadcast fields;
						// broadcastMessageType itself is overwritten from that row.
						// Integer.parseInt throws if an id cell is not numeric.
						if (recordId > 0) {
							if (recordId == Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastIdColumn)))) {
								broadcastMessageType = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastMessageTypeColumn));
								broadcastMessage = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastMessageColumn));
								broadcastFrom = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastFromColumn));
								broadcastGroup = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastGroupColumn));
								broadcastDate = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastDateColumn));
								broadcastTime = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastTimeColumn));
								broadcastPhone = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastPhoneColumn));
								broadcastLat = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastLatColumn));
								broadcastLong = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastLongColumn));
								broadcastCount = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastCountColumn));
								broadcastRStatus = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastRStatusColumn));
								broadcastDStatus = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastDStatusColumn));
								broadcastHelpId = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastHelpIdColumn));
							}
						} else {
							// When recordId is -1 or 0, every row is copied into broadcastRows. i
							// advances only in this branch.
							broadcastRows[i][0] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastIdColumn));
							broadcastRows[i][1] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastMessageTypeColumn));
							broadcastRows[i][2] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastMessageColumn));
							broadcastRows[i][3] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastFromColumn));
							broadcastRows[i][4] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastGroupColumn));
							broadcastRows[i][5] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastDateColumn));
							broadcastRows[i][6] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastTimeColumn));
							broadcastRows[i][7] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastPhoneColumn));
							broadcastRows[i][8] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastLatColumn));
							broadcastRows[i][9] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastLongColumn));
							broadcastRows[i][10] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastCountColumn));
							broadcastRows[i][11] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastRStatusColumn));
							broadcastRows[i][12] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastDStatusColumn));
							broadcastRows[i][13] = cursor.getString(cursor.getColumnIndexOrThrow(groupBroadcastHelpIdColumn));
							i++;
						}
						cursor.moveToNext();
					}
					broadcastRowCount = cursor.getCount();
				}
				break;

			default:
				break;

		}
		// Each case opens at most one cursor, so closing this one variable covers whichever case
		// ran.
		if (cursor != null) {
			cursor.close();
		}
	}

	// Records one tracking step. The summary list is loaded first so trackMeSummaryRowCount is
	// current for the link builder, then the help record so trackMeNew and the vehicle and
	// geofence state are current. When trackMeNew is set, a summary row is created, the session's
	// date, time and type are saved into the help record, and trackMeNew is cleared. In every case
	// the current point is then recorded and posted by updateTrackMeUpdate.
	public void processTrackMe() {
		AppUtils.addCrashKey(logTag + "_processTrackMe", "processTrackMe", "string");

		loadMaster(trackMeSummaryTagKey);
		loadMaster(helpRequestDataKey);

		if (trackMeNew) {
			//create a trackme summary record
			summaryDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(Calendar.getInstance().getTime());
			summaryTime = new SimpleDateFormat("HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
			// With no active vehicle, the session is personal: it is named after the user and
			// typed "G" when a geofence is active, or a space otherwise. An active vehicle gives
			// type "V" and carries the vehicle's name, org code and route code into the summary.
			if (vehicleActiveName.equals("")) {
				if (geoFenceActive) {
					summaryType = "G";
				} else {
					summaryType = " ";
				}
				summaryName = myName;
			} else {
				summaryType = "V";
				summaryName = vehicleActiveName;
				summaryOrg = vehicleActiveOrgCode;
				summaryRoute = vehicleActiveRouteCode;
			}
			// Forces updateMaster to allocate a new summary id (max id + 1) instead of reusing one
			// left in recordId by an earlier write.
			recordId = -1;
			updateMaster(trackMeSummaryTagKey);

			//update trackme parameters from loaded values
			trackMeActiveName = summaryType;
			// These three values become trackMeDetailKey in updateTrackMeUpdate, so they are set
			// and saved before that call. The name slot holds the type code, e.g. "G".
			trackMeActiveDate = summaryDate;
			trackMeActiveTime = summaryTime;
			// Clearing trackMeNew and saving it below keeps a later call from starting another
			// summary for the same session.
			trackMeNew = false;
			updateMaster(helpRequestDataKey);

			// The job is set up only when a session starts, after both records have been written.
			AppUtils.setupJobService(55279487, false, 3, true, logTag);
		}
		//create a URL for web tracking and add to trackme summary
		updateTrackMeUpdate();
	}

	// Builds up to three share links from the device id, session start, vehicle codes, last
	// location, distance unit and name. The parts are joined in query-string form, Base64-encoded
	// and appended after ?k= to trackme.html on trackmeServer. Which links receive a value depends
	// on myHelpStatus, trackMeStatus, vehicleTrackerFlag and trackMeActive.
	public void buildTrackMeUrl(String startDate, String startTime) {
		AppUtils.addCrashKey(logTag + "_trackMe_url", startDate + " " + startTime, "string");
		//encode details for the tracking url
		loadMaster(defaultsKey);
		// Reloads the defaults and location records, so the server tag and the coordinates come
		// from stored values.
		loadMaster(locationKey);
		// All three links are emptied first, so any link the chosen branch does not set is empty
		// rather than left over from an earlier build.
		trackMeUrl = "";
		trackMeUrlOne = "";
		trackMeUrlTwo = "";
		String trackMeDetail = myDevice;
		// Plain vehicle tracking, with no help request and no active session, uses the literal
		// "vt" in place of the device id.
		if (!myHelpStatus && !trackMeActive && vehicleTrackerFlag) {
			trackMeDetail = "vt";
		}
		String serverDetails;
		// trackMeSummaryRowCount comes from the last summary load in this instance. With no
		// summary rows, the start date and time are left out of the link.
		if (trackMeSummaryRowCount > 0) {
			trackMeDetail = trackMeDetail + "&d=" + startDate;
			trackMeDetail = trackMeDetail + "&t=" + startTime;
		}
		// Worked example with device dev1, no summary rows, empty org and route codes, coordinates
		// 0.0 and 0.0, unit Km and name user1: the text so far is
		// "dev1&o=&p=&x=0.0&y=0.0&u=Km&n=user1".
		trackMeDetail = trackMeDetail + "&o=" + vehicleActiveOrgCode;
		trackMeDetail = trackMeDetail + "&p=" + vehicleActiveRouteCode;
		trackMeDetail = trackMeDetail + "&x=" + locationLatitude;
		trackMeDetail = trackMeDetail + "&y=" + locationLongitude;
		trackMeDetail = trackMeDetail + "&u=" + distanceUnit;
		trackMeDetail = trackMeDetail + "&n=" + myName;
		// Continuing the example, a prod defaultServer adds "&s=p". The main link encodes that
		// text, and the first and second contact links add "&f=1" and "&f=2" to it.
		if (defaultServer.toLowerCase().contains("/prod/src/".toLowerCase())) {
			serverDetails = trackMeDetail + "&s=p";    //prod
		} else {
			serverDetails = trackMeDetail + "&s=d";    //dev
		}
		trackMeDetail = serverDetails;
		String trackMeDetail1 = serverDetails + "&f=1";
		String trackMeDetail2 = serverDetails + "&f=2";

		//encode trackme details to send in url
		String trackMeDetail1Encoded = Base64.encodeToString(trackMeDetail1.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
		// NO_PADDING drops the trailing '=' characters and NO_WRAP keeps the output on one line,
		// so each result can follow ?k= directly. getBytes() uses the platform default charset,
		// which is UTF-8 on Android.
		String trackMeDetail2Encoded = Base64.encodeToString(trackMeDetail2.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
		String trackMeDetailEncoded = Base64.encodeToString(trackMeDetail.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);

		//create trackme url
		if (myHelpStatus || trackMeStatus.toLowerCase().contains("closed")) {
			// Help sessions, and any status containing "closed" such as "help_closed", always get
			// the main link.
			trackMeUrl = trackmeServer + "trackme.html" + "?k=" + trackMeDetailEncoded;
			//new tracking gets separate urls for the first and second contact
			if (trackMeStatus.equals("new") || trackMeStatus.equals("help_new") || trackMeStatus.equals("help_new_test")) {
				// Only a new session gets two distinct contact links, which differ just in the f
				// value. For other statuses in this branch, both contact links equal the main one.
				trackMeUrlOne = trackmeServer + "trackme.html" + "?k=" + trackMeDetail1Encoded;
				trackMeUrlTwo = trackmeServer + "trackme.html" + "?k=" + trackMeDetail2Encoded;
			} else {
				trackMeUrlOne = trackmeServer + "trackme.html" + "?k=" + trackMeDetailEncoded;
				trackMeUrlTwo = trackmeServer + "trackme.html" + "?k=" + trackMeDetailEncoded;
			}
		} else {
			// For open sessions that are not help sessions, vehicle tracking gets only the main
			// link. Personal tracking gets the two contact links only while trackMeActive is set;
			// otherwise all three links stay empty.
			if (vehicleTrackerFlag) {
				trackMeUrl = trackmeServer + "trackme.html" + "?k=" + trackMeDetailEncoded;
			} else {
				if (trackMeActive) {
					trackMeUrlOne = trackmeServer + "trackme.html" + "?k=" + trackMeDetailEncoded;
					trackMeUrlTwo = trackmeServer + "trackme.html" + "?k=" + trackMeDetailEncoded;
				}
			}
		}
	}

	// Writes the one group selected by masterType from its fields to the database. Settings groups
	// are serialised into a JSON object of strings and passed to insertCpMaster, under the id of
	// the row already stored for that tag, or max id + 1 when there is none. Row groups call their
	// own insert method with recordId, or with max id + 1 when recordId is -1. A masterType with
	// no matching case writes nothing.
	public void updateMaster(String masterType) {
		AppUtils.addCrashKey(logTag + "_updateMaster", masterType, "string");
		Cursor cursor = null;
		Cursor idCursor = null;
		int lastId;
		Map<String, String> dataMap;
		dataMap = new HashMap<>();
		String latitudeString;
		String longitudeString;
		// Only the saved-place case can keep this initial value, for the parking entry. Every
		// other case that uses rowId assigns it before use.
		int rowId = 4;      //row id of the fourth built-in location

		switch (masterType) {
			case helpRequestDataKey:
				// Coordinates are turned into text so the map holds only strings, which
				// loadMaster's casts rely on; 12.5 is stored as "12.5".
				latitudeString = Double.toString(currentLatitude);
				longitudeString = Double.toString(currentLongitude);
				dataMap.put(helpRequestIdKey, helpRequestId);
				dataMap.put(helpRequesterNameKey, helpRequesterName);
				dataMap.put(helpRequesterPhoneKey, helpRequesterPhone);
				dataMap.put(helpDateKey, helpDate);
				dataMap.put(helpTimeKey, helpTime);
				dataMap.put(myHelpStatusKey, String.valueOf(myHelpStatus));
				dataMap.put(helpRequesterStatusKey, String.valueOf(helpRequesterStatus));
				dataMap.put(meAsHelperStatusKey, String.valueOf(meAsHelperStatus));
				dataMap.put(helpLatitudeKey, latitudeString);
				dataMap.put(helpLongitudeKey, longitudeString);
				dataMap.put(testModeKey, String.valueOf(testMode));
				dataMap.put(emergencyKey, String.valueOf(emergency));
				dataMap.put(defaultEmergencyKey, String.valueOf(defaultEmergency));
				dataMap.put(emerPoliceKey, emerPolice);
				dataMap.put(emerAmbulanceKey, emerAmbulance);
				dataMap.put(emerFireKey, emerFire);
				dataMap.put(friendOnlyKey, String.valueOf(friendOnly));
				dataMap.put(noSmsKey, String.valueOf(noSms));
				dataMap.put(callHelperPhoneKey, callHelperPhone);
				dataMap.put(callHelperNameKey, callHelperName);
				dataMap.put(alertTypeKey, alertType);
				dataMap.put(helpDataChangedKey, String.valueOf(helpDataChanged));

				dataMap.put(trackMeNewKey, String.valueOf(trackMeNew));
				dataMap.put(trackMeStatusKey, trackMeStatus);
				dataMap.put(trackMeActiveKey, String.valueOf(trackMeActive));
				dataMap.put(trackMeActiveNameKey, String.valueOf(trackMeActiveName));
				dataMap.put(trackMeActiveDateKey, String.valueOf(trackMeActiveDate));
				dataMap.put(trackMeActiveTimeKey, String.valueOf(trackMeActiveTime));
				dataMap.put(myLocationActiveKey, String.valueOf(myLocationActive));
				dataMap.put(mapActiveKey, String.valueOf(mapActive));

				dataMap.put(vehicleTrackerFlagKey, String.valueOf(vehicleTrackerFlag));
				dataMap.put(vehicleTrackerOptionKey, String.valueOf(vehicleTrackerOption));
				dataMap.put(vehicleActiveNameKey, vehicleActiveName);
				dataMap.put(vehicleActiveOrgCodeKey, vehicleActiveOrgCode);
				dataMap.put(vehicleActiveVehCodeKey, vehicleActiveVehCode);
				dataMap.put(vehicleActiveRouteCodeKey, vehicleActiveRouteCode);
				dataMap.put(vehicleActiveDriverLicenseKey, vehicleActiveDriverLicense);

				dataMap.put(geoFenceKey, String.valueOf(geoFence));
				dataMap.put(geoFenceNotifyKey, String.valueOf(geoFenceNotify));
				dataMap.put(geoFenceOptionKey, String.valueOf(geoFenceOption));
				dataMap.put(geoFenceActiveKey, String.valueOf(geoFenceActive));

				// Looks up the id of the cp_master row tagged with this group, so a later save
				// uses the id of the row already stored for the tag.
				idCursor = databaseHelper.queryIdByColumn(masterType, cpMasterTagColumn, cpMasterTable);
				// With no row yet, the new id is one past the largest in cp_master; with ids 1 to
				// 6 in use, the record gets 7.
				if (idCursor == null || idCursor.getCount() <= 0) {
					cursor = databaseHelper.getMaxId(cpMasterTable);
					lastId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
					rowId = lastId + 1;
				} else {
					rowId = idCursor.getInt(idCursor.getColumnIndexOrThrow("id"));
				}
				// JSONObject(Map) takes the entries, and its text form is what loadMaster later
				// parses from the param column.
				JSONObject mapObj = new JSONObject(dataMap);
				databaseHelper.insertCpMaster(rowId, mapObj.toString(), masterType);
				break;

			case helpRegistrationDataKey:
				dataMap.put(registrationIdKey, registrationId);
				dataMap.put(prefAppRegisteredKey, String.valueOf(appRegistered));
				dataMap.put(prefMyDeviceKey, myDevice);
				dataMap.put(prefMyNameKey, myName);
				dataMap.put(prefMyPhoneKey, myPhone);
				dataMap.put(prefMyEmailKey, myEmail);

				dataMap.put(sharePhoneKey, String.valueOf(sharePhone));
				dataMap.put(myAddressKey, myAddress);
				dataMap.put(myCityKey, myCity);
				dataMap.put(myStateKey, myState);
				dataMap.put(myCountryKey, myCountry);
				dataMap.put(prefMyF1NameKey, myF1Name);
				dataMap.put(prefMyF1PhoneKey, myF1Phone);
				dataMap.put(prefMyF1EmailKey, myF1Email);
				dataMap.put(prefMyF2NameKey, myF2Name);
				dataMap.put(prefMyF2PhoneKey, myF2Phone);
				dataMap.put(prefMyF2EmailKey, myF2Email);

				dataMap.put(bGroup1Key, bGroup1);
				dataMap.put(bGroup2Key, bGroup2);
				dataMap.put(bGroup3Key, bGroup3);

				dataMap.put(distanceUnitKey, distanceUnit);
				dataMap.put(versionNameKey, versionName);
				dataMap.put(isPremiumKey, String.valueOf(isPremium));
				dataMap.put(installDateKey, installDate);
				dataMap.put(registerDateKey, registerDate);
				dataMap.put(countryIdKey, countryId);
				dataMap.put(defEmerPoliceKey, defEmerPolice);
				dataMap.put(defEmerAmbulanceKey, defEmerAmbulance);
				dataMap.put(defEmerFireKey, defEmerFire);

				idCursor = databaseHelper.queryIdByColumn(masterType, cpMasterTagColumn, cpMasterTable);
				if (idCursor == null || idCursor.getCount() <= 0) {
					cursor = databaseHelper.getMaxId(cpMasterTable);
					lastId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
					rowId = lastId + 1;
				} else {
					rowId = idCursor.getInt(idCursor.getColumnIndexOrThrow("id"));
				}

				// mapObj was declared in the first case. All case blocks share one scope, so later
				// cases assign it rather than declare it again.
				mapObj = new JSONObject(dataMap);
				databaseHelper.insertCpMaster(rowId, mapObj.toString(), masterType);
				break;

			case locationKey:
				dataMap.put(locationLatitudeKey, Double.toString(locationLatitude));
				dataMap.put(locationLongitudeKey, Double.toString(locationLongitude));
				dataMap.put(locationAltitudeKey, Double.toString(locationAltitude));
				dataMap.put(locationSpeedKey, Double.toString(locationSpeed));
				dataMap.put(locationAccuracyKey, Double.toString(locationAccuracy));
				dataMap.put(locationDateKey, locationDate);

				idCursor = databaseHelper.queryIdByColumn(masterType, cpMasterTagColumn, cpMasterTable);
				if (idCursor == null || idCursor.getCount() <= 0) {
					cursor = databaseHelper.getMaxId(cpMasterTable);
					lastId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
					rowId = lastId + 1;
				} else {
					rowId = idCursor.getInt(idCursor.getColumnIndexOrThrow("id"));
				}

				mapObj = new JSONObject(dataMap);
				databaseHelper.insertCpMaster(rowId, mapObj.toString(), masterType);
				break;

			case statisticsDataKey:
				dataMap.put(statHelpInitiatedKey, String.valueOf(statHelpInitiated));
				dataMap.put(statHelpCancelledKey, String.valueOf(statHelpCancelled));
				dataMap.put(statHelpRequestReceivedKey, String.valueOf(statHelpRequestReceived));
				dataMap.put(statHelpRequestAcceptedKey, String.valueOf(statHelpRequestAccepted));
				dataMap.put(statHelpRequestRejectedKey, String.valueOf(statHelpRequestRejected));

				idCursor = databaseHelper.queryIdByColumn(masterType, cpMasterTagColumn, cpMasterTable);
				if (idCursor == null || idCursor.getCount() <= 0) {
					cursor = databaseHelper.getMaxId(cpMasterTable);
					lastId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
					rowId = lastId + 1;
				} else {
					rowId = idCursor.getInt(idCursor.getColumnIndexOrThrow("id"));
				}

				mapObj = new JSONObject(dataMap);
				databaseHelper.insertCpMaster(rowId, mapObj.toString(), masterType);
				break;

			case subscriptionKey:
				dataMap.put(subsTypeKey, subsType);
				dataMap.put(subsStatusKey, subsStatus);
				dataMap.put(subsEmailKey, subsEmail);
				dataMap.put(subsOrgNameKey, subsOrgName);
				dataMap.put(subsOrgCodeKey, subsOrgCode);
				dataMap.put(subsGrpIdKey, subsGrpId);
				dataMap.put(subsAmountPaidKey, Double.toString(subsAmountPaid));
				dataMap.put(subsPaidDateKey, subsPaidDate);
				dataMap.put(subsFreqKey, subsFreq);
				dataMap.put(startDateKey, startDate);
				dataMap.put(endDateKey, endDate);
				dataMap.put(messageKey, message);
				dataMap.put(serverKey, server);

				idCursor = databaseHelper.queryIdByColumn(masterType, cpMasterTagColumn, cpMasterTable);
				if (idCursor == null || idCursor.getCount() <= 0) {
					cursor = databaseHelper.getMaxId(cpMasterTable);
					lastId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
					rowId = lastId + 1;
				} else {
					rowId = idCursor.getInt(idCursor.getColumnIndexOrThrow("id"));
				}

				mapObj = new JSONObject(dataMap);
				databaseHelper.insertCpMaster(rowId, mapObj.toString(), masterType);
				break;

			// Writes back every loaded helper row, so helperRows and helperRowCount must come from
			// an earlier loadMaster(helperDataKey) or be filled in the same layout. Each row is
			// inserted with the id held in its cell 0.
			case helperDataKey:
				for (int idx = 0; idx < helperRowCount; idx++) {
					// Integer.valueOf throws NumberFormatException if an id cell is not numeric,
					// and nothing here catches it.
					Integer helperId = Integer.valueOf(helperRows[idx][0]);
					String[] helperRow = helperRows[idx];
					databaseHelper.insertHelperData(helperId, helperRow[1], helperRow[2], helperRow[3], helperRow[4], helperRow[5], helperRow[6], helperRow[7], helperRow[8], helperRow[9]);
				}
				break;

			case vehicleDataKey:
				// Composite key made by joining the codes and the user type: org A1, vehicle V2,
				// route R3 and type User give "A1V2R3User".
				String newKey = vehicleOrgCode + vehicleCode + vehicleRoute + vehicleUserType;
				// Unlike the broadcast case, a newly allocated id stays in the local rowId.
				// recordId therefore remains -1, and each further call allocates another id.
				rowId = recordId;
				if (recordId == -1) {
					cursor = databaseHelper.getMaxId(vehicleTrackingTable);
					lastId = cursor.getInt(cursor.getColumnIndexOrThrow(vehicleTrackingIdColumn));
					rowId = lastId + 1;
				}
				databaseHelper.insertVehicleTracking(rowId, newKey, vehicleUserType, vehicleUserId, vehicleOrgCode, vehicleOrgName, vehicleCode, vehicleRoute, vehicleRouteDesc, vehicleActive);
				break;

			case adminDataKey:
				dataMap.put(adminOrgKey, adminOrg);
				dataMap.put(adminOrgNmeKey, adminOrgNme);
				dataMap.put(adminUseridKey, adminUserid);
				dataMap.put(adminCodeKey, adminCode);
				dataMap.put(adminActiveKey, adminActive);

				idCursor = databaseHelper.queryIdByColumn(masterType, cpMasterTagColumn, cpMasterTable);
				if (idCursor == null || idCursor.getCount() <= 0) {
					cursor = databaseHelper.getMaxId(cpMasterTable);
					lastId = cursor.getInt(cursor.getColumnIndexOrThrow(cpMasterIdColumn));
					rowId = lastId + 1;
				} else {
					rowId = idCursor.getInt(idCursor.getColumnIndexOrThrow(cpMasterIdColumn));
				}

				mapObj = new JSONObject(dataMap);
				databaseHelper.insertCpMaster(rowId, mapObj.toString(), masterType);
				break;

			case driverDataKey:
				dataMap.put(vehicleDriverOrgKey, vehicleDriverOrg);
				dataMap.put(vehicleDriverCodeKey, vehicleDriverCode);
				dataMap.put(vehicleDriverLicenseKey, vehicleDriverLicense);
				dataMap.put(vehicleDriverValidityKey, vehicleDriverValidity);

				idCursor = databaseHelper.queryIdByColumn(masterType, cpMasterTagColumn, cpMasterTable);
				if (idCursor == null || idCursor.getCount() <= 0) {
					cursor = databaseHelper.getMaxId(cpMasterTable);
					lastId = cursor.getInt(cursor.getColumnIndexOrThrow(cpMasterIdColumn));
					rowId = lastId + 1;
				} else {
					rowId = idCursor.getInt(idCursor.getColumnIndexOrThrow(cpMasterIdColumn));
				}

				mapObj = new JSONObject(dataMap);
				databaseHelper.insertCpMaster(rowId, mapObj.toString(), masterType);
				break;

			// Same id rule as the vehicle case: recordId -1 appends at max id + 1, any other value
			// is used as the id directly, and recordId itself is not changed.
			case adminVehicleDataKey:
				rowId = recordId;
				if (recordId == -1) {
					cursor = databaseHelper.getMaxId(adminVehicleTable);
					lastId = cursor.getInt(cursor.getColumnIndexOrThrow(adminVehicleIdColumn));
					rowId = lastId + 1;
				}
				// Numeric fields are turned into text before the insert; the float coordinates go
				// through Double.toString after widening.
				databaseHelper.insertAdminVehicle(rowId, adminVehicleCode, adminVehicleType, Integer.toString(adminVehicleCapMax), Integer.toString(adminVehicleCapUtil), Double.toString(adminVehicleLat), Double.toString(adminVehicleLong), Double.toString(adminVehicleAlt), adminVehicleActiveRoute, adminVehicleActiveDName, adminVehicleActiveDPhone, adminVehicleActiveDEmail);
				break;

			case adminDriverDataKey:
				rowId = recordId;
				if (recordId == -1) {
					cursor = databaseHelper.getMaxId(adminDriverTable);
					lastId = cursor.getInt(cursor.getColumnIndexOrThrow(adminDriverIdColumn));
					rowId = lastId + 1;
				}
				databaseHelper.insertAdminDriver(rowId, adminDriverCode, adminDriverName, adminDriverPhone, adminDriverEmail, adminDriverLicense, adminDriverValidity, adminDriverActiveVehicle, adminDriverActiveRoute);
				break;

			case adminRouteDataKey:
				rowId = recordId;
				if (recordId == -1) {
					cursor = databaseHelper.getMaxId(adminRouteTable);
					lastId = cursor.getInt(cursor.getColumnIndexOrThrow(adminRouteIdColumn));
					rowId = lastId + 1;
				}
				databaseHelper.insertAdminRoute(rowId, adminRouteCode, adminRouteDesc, adminRouteActive);
				break;

			case adminCapacityDataKey:
				rowId = recordId;
				if (recordId == -1) {
					cursor = databaseHelper.getMaxId(adminCapacityTable);
					lastId = cursor.getInt(cursor.getColumnIndexOrThrow(adminCapacityIdColumn));
					rowId = lastId + 1;
				}
				databaseHelper.insertAdminCapacity(rowId, adminCapVehicleCode, adminCapRoute, adminCapVehicleType, String.valueOf(adminCapMax), String.valueOf(adminCapUtil), adminCapActive);
				break;

			case waypointsKey:
				rowId = recordId;
				if (recordId == -1) {
					cursor = databaseHelper.getMaxId(waypointsTable);
					lastId = cursor.getInt(cursor.getColumnIndexOrThrow(waypointsIdColumn));
					rowId = lastId + 1;
				}
				databaseHelper.insertWaypoint(rowId, waypointsOrg, waypointsRoute, waypointsCounter, waypointsName, waypointsLatitude, waypointsLongitude);
				break;

			// Home, Office and School map to ids 1 to 3, and the parking entry keeps the initial
			// 4; names are compared with the string resources by exact text. Any other name reuses
			// the id of a row with the same name, or else gets max id + 1 raised to at least 5.
			// With ids 1 to 3 stored the max is 3, giving 4, which is raised to 5; with a max of
			// 7, the id is 8.
			case currentLocationKey:
				//built-in locations keep fixed ids, others reuse their row or get a new id from 5 upwards
				if (currentLocationName.equals(getString(R.string.strHome))) {
					rowId = 1;
				} else if (currentLocationName.equals(getString(R.string.strOffice))) {
					rowId = 2;
				} else if (currentLocationName.equals(getString(R.string.strSchool))) {
					rowId = 3;
				} else if (!currentLocationName.equals(getString(R.string.strParking))) {
					// The match is on the exact name, so saving the same name again uses the id of
					// the row already stored under it.
					idCursor = databaseHelper.queryIdByColumn(currentLocationName, locationListNameColumn, locationListTable);
					if (idCursor != null && idCursor.getCount() > 0) {
						rowId = idCursor.getInt(idCursor.getColumnIndexOrThrow(locationListIdColumn));
					} else {
						cursor = databaseHelper.getMaxId(locationListTable);
						lastId = cursor.getInt(cursor.getColumnIndexOrThrow(locationListIdColumn));
						rowId = lastId + 1;
						if (rowId < 5) {
							rowId = 5;
						}
					}
				}
				databaseHelper.insertLocationList(rowId, currentLocationName, currentLocationDate, currentLocationTime, Double.toString(currentLocationLatitude), Double.toString(currentLocationLongitude), Double.toString(currentLocationAltitude), currentLocationGeofence, String.valueOf(currentLocationGeoradius));
				break;

			// The allocated id is stored in recordId, so a later write in the same instance reuses
			// it unless recordId is set back to -1.
			case broadcastKey:
				if (recordId == -1) {
					cursor = databaseHelper.getMaxId(groupBroadcastTable);
					lastId = cursor.getInt(cursor.getColumnIndexOrThrow(groupBroadcastIdColumn));
					recordId = lastId + 1;
				}
				databaseHelper.insertGroupBroadcast(recordId, broadcastMessageType, broadcastGroup, broadcastDate, broadcastTime, broadcastMessage, broadcastFrom, broadcastPhone, broadcastLat, broadcastLong, broadcastCount, broadcastRStatus, broadcastDStatus, broadcastHelpId);
				break;

			case trackMeSummaryTagKey:
				// Like the broadcast case, the allocated id stays in recordId. processTrackMe
				// resets recordId to -1 when trackMeNew is set, so each new session adds its own
				// summary row.
				if (recordId == -1) {
					cursor = databaseHelper.getMaxId(trackmeSummaryTable);
					lastId = cursor.getInt(cursor.getColumnIndexOrThrow(trackmeSummaryIdColumn));
					recordId = lastId + 1;
				}
				databaseHelper.insertTrackmeSummary(recordId, summaryName, summaryDate, summaryTime, summaryType, summaryHelpRequestId, summaryOrg, summaryRoute);
				break;

			// Always allocates a new id, so each call adds one point row. The session is
			// identified by trackMeDetailKey, not by the id.
			case trackMeDetailTagKey:
				cursor = databaseHelper.getMaxId(trackmeDetailTable);
				lastId = cursor.getInt(cursor.getColumnIndexOrThrow(trackmeDetailIdColumn));
				rowId = lastId + 1;
				databaseHelper.insertTrackmeDetail(rowId, trackMeDetailKey, trackMeDetailName, formattedDate, formattedTime, latitudeText, longitudeText, altitudeText, speedText, accuracyText);
				break;

			// Same id rule as the broadcast case: a new id is kept in recordId.
			case contactTrackingKey:
				if (recordId == -1) {
					cursor = databaseHelper.getMaxId(contactTrackingTable);
					lastId = cursor.getInt(cursor.getColumnIndexOrThrow(contactTrackingIdColumn));
					recordId = lastId + 1;
				}
				databaseHelper.insertContactTracking(recordId, trackingSprpKey, trackingType, trackingName, trackingPhone, trackingDate, trackingTime, Double.toString(trackingLatitude), Double.toString(trackingLongitude), Double.toString(trackingAltitude), trackingStatus, trackingDuration, trackingUnit, trackingRequestDtm, trackingValidityDtm);
				break;

			// Numbers are written with String.valueOf, so the accuracies go out as text such as
			// "35.0" and must be read back with Double.parseDouble, as loadMaster does.
			case defaultsKey:
				dataMap.put(activeIntKey, String.valueOf(activeInt));
				dataMap.put(activeFastIntKey, String.valueOf(activeFastInt));
				dataMap.put(activePriorityKey, String.valueOf(activePriority));
				dataMap.put(activeMaxWaitTimeKey, String.valueOf(activeMaxWaitTime));
				dataMap.put(activeDeltaLocKey, String.valueOf(activeDeltaLoc));
				dataMap.put(activeAccuracyKey, String.valueOf(activeAccuracy));
				dataMap.put(inactiveIntKey, String.valueOf(inactiveInt));
				dataMap.put(inactiveFastIntKey, String.valueOf(inactiveFastInt));
				dataMap.put(inactivePriorityKey, String.valueOf(inactivePriority));
				dataMap.put(inactiveMaxWaitTimeKey, String.valueOf(inactiveMaxWaitTime));
				dataMap.put(inactiveDeltaLocKey, String.valueOf(inactiveDeltaLoc));
				dataMap.put(inactiveAccuracyKey, String.valueOf(inactiveAccuracy));
				dataMap.put(serviceDelayIntKey, String.valueOf(serviceDelayInt));
				dataMap.put(newVersionKey, String.valueOf(newVersion));
				dataMap.put(newVersionMsgKey, newVersionMsg);
				dataMap.put(geoRadiusPersonalKey, String.valueOf(geoRadiusPersonal));
				dataMap.put(geoRadiusVehicleKey, String.valueOf(geoRadiusVehicle));
				dataMap.put(geoLoiterPersonalKey, String.valueOf(geoLoiterPersonal));
				dataMap.put(geoLoiterVehicleKey, String.valueOf(geoLoiterVehicle));
				dataMap.put(defaultServerKey, defaultServer);
				dataMap.put(prodServerKey, prodServer);
				dataMap.put(devServerKey, devServer);
				dataMap.put(trackmeServerKey, trackmeServer);

				idCursor = databaseHelper.queryIdByColumn(masterType, cpMasterTagColumn, cpMasterTable);
				if (idCursor == null || idCursor.getCount() <= 0) {
					cursor = databaseHelper.getMaxId(cpMasterTable);
					lastId = cursor.getInt(cursor.getColumnIndexOrThrow(cpMasterIdColumn));
					rowId = lastId + 1;
				} else {
					rowId = idCursor.getInt(idCursor.getColumnIndexOrThrow(cpMasterIdColumn));
				}

				mapObj = new JSONObject(dataMap);
				databaseHelper.insertCpMaster(rowId, mapObj.toString(), masterType);
				break;

			default:
				break;
		}
		// Both cursors are closed whichever case ran; a case that opened neither leaves both null.
		if (idCursor != null) {
			idCursor.close();
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	// Records and reports the current location point. It turns the point into text, writes it as a
	// detail row under the session key, and for start or end statuses looks up an address and
	// rebuilds the share links. It then posts the point and links to defaultServer and moves the
	// status on: start statuses become "open", end statuses become "closed", and either change is
	// saved in the help record.
	public void updateTrackMeUpdate() {
		AppUtils.addCrashKey(logTag + "_updateTrackMeUpdate", "updateTrackMeUpdate", "string");
		// The help record is not reloaded here, so trackMeStatus and the active date, time and
		// name must already be current, as processTrackMe ensures before calling.
		loadMaster(locationKey);
		loadMaster(helpRegistrationDataKey);
		loadMaster(defaultsKey);
		loadMaster(subscriptionKey);
		// Splits locationDate, read with the dd-MMM-yy HH:mm:ss pattern, into a date with a
		// four-digit year and a 24-hour time; a value ending in "14:05:09" gives the time
		// "14:05:09".
		formattedDate = AppUtils.reformatDate(locationDate, "dd-MMM-yy HH:mm:ss", "dd-MMM-yyyy");
		formattedTime = AppUtils.reformatDate(locationDate, "dd-MMM-yy HH:mm:ss", "HH:mm:ss");
		latitudeText = String.valueOf(locationLatitude);
		longitudeText = String.valueOf(locationLongitude);
		altitudeText = String.valueOf(locationAltitude);
		speedText = String.valueOf(locationSpeed);
		accuracyText = String.valueOf(locationAccuracy);

		// An active vehicle replaces myName for the rest of this call, so the posted name and any
		// link built below carry the vehicle name. Only the in-memory field changes, since the
		// registration record is not saved here.
		if (vehicleActiveName.equals("")) {
			trackMeDetailName = myName;
		} else {
			trackMeDetailName = vehicleActiveName;
			myName = vehicleActiveName;
		}
		// The same concatenation that processTrackMe set up at session start, so every point of
		// one session shares one key; a geofence session's key ends in "G".
		trackMeDetailKey = trackMeActiveDate + trackMeActiveTime + trackMeActiveName;
		updateMaster(trackMeDetailTagKey);

		//get address from coordinates
		countryName = "";
		// Only start and end statuses trigger the address lookup and the link rebuild. For "open",
		// the links posted below are whatever this instance built last, or empty.
		if (trackMeStatus.equals("new") || trackMeStatus.equals("closed") || trackMeStatus.equals("help_new") || trackMeStatus.equals("help_closed") || trackMeStatus.equals("help_new_test") || trackMeStatus.equals("help_closed_test")) {
			// Defaults to true when the isOnline preference has never been written, so the lookup
			// is attempted unless it is explicitly off.
			if (preferences.getBoolean("isOnline", true)) {
				// Indexes 0 to 3 are read as address, city, state and country, so the returned
				// list must have at least four entries.
				ArrayList<String> addressList = AppUtils.getUserAddress(AppUtils.getAppContext(), locationLatitude, locationLongitude);
				addressLine = addressList.get(0);
				cityName = addressList.get(1);
				stateName = addressList.get(2);
				countryName = addressList.get(3);
			} else {
				// Offline, the country and address line are emptied, and an empty addressLine
				// marks that no lookup was made.
				countryName = "";
				addressLine = "";    //indicate internet not available
			}
			// The links are rebuilt after the address step, from the session's start date and
			// time.
			buildTrackMeUrl(trackMeActiveDate, trackMeActiveTime);
		}

		//get help request id from Help Data, else from the app-wide value
		if (!helpRequestId.equals("")) {
			// The help record's id takes priority. Otherwise the app-wide alert id is used when
			// set, and if both are empty, summaryHelpRequestId keeps its previous value.
			summaryHelpRequestId = helpRequestId;
		} else {
			if (!AppUtils.alertHelpRequestId.equals("")) {
				summaryHelpRequestId = AppUtils.alertHelpRequestId;
			}
		}

		//update server
		ServerUtilities.postTrackMe(AppUtils.getAppContext(), defaultServer, myDevice, myCountry, myPhone, myName, trackMeStatus, trackMeActiveDate, trackMeActiveTime, formattedDate, formattedTime, latitudeText, longitudeText, altitudeText, speedText, accuracyText, vehicleActiveOrgCode, vehicleActiveVehCode, vehicleActiveRouteCode, countryName, subsGrpId, trackMeUrlOne, trackMeUrlTwo, trackMeUrl, summaryHelpRequestId, String.valueOf(geoFenceActive));

		// The status changes only after the post, so the server receives the original value, such
		// as "help_new". Closing statuses then become "closed", the app-wide alert id is cleared,
		// the geofence flag is turned off, and the help record is saved.
		if (trackMeStatus.equals("help_closed") || trackMeStatus.equals("help_closed_test") || trackMeStatus.equals("closed")) {
			trackMeStatus = "closed";
			AppUtils.alertHelpRequestId = "";
			geoFenceActive = false;

			updateMaster(helpRequestDataKey);
		}
		// Checked after the closing block. A status just set to "closed" cannot match here, so at
		// most one of the two saves runs. Start statuses become "open", so the next call skips the
		// address lookup and the link rebuild.
		if (trackMeStatus.equals("help_new") || trackMeStatus.equals("help_new_test") || trackMeStatus.equals("new")) {
			//update status for future updates
			trackMeStatus = "open";
			updateMaster(helpRequestDataKey);
		}
	}
}
