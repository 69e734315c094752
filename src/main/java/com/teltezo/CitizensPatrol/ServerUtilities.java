/*
 * Sends the app's requests as form-encoded POSTs through a Volley queue, along two paths. Most
 * post methods turn their arguments into a string map, store it as JSON in the local
 * server_requests table and call processServerRequests. That method sends one stored row; when the
 * send succeeds, a row is deleted and the method runs again, so stored rows go out one at a time.
 * Four post methods skip the table and call sendRequest, whose replies reach handleServerResponse
 * and become local broadcasts. Static fields and the RunTimeVariables preferences (isOnline,
 * isServerAvailable, isServerRequestActive, ServerRequestDTM) decide whether and when anything is
 * sent, and each payload carries a server value of p or d taken from the base URL.
 */
package com.teltezo.CitizensPatrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import db.CitizensPatrolServer;
import data.RequestQueueSingleton;

/**
 * All members are static and are used without an instance, so the flags, the preference editor and
 * the database handle below are shared by every caller and by every Volley callback.
 */
abstract public class ServerUtilities extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Created when the class first loads, so AppUtils.getAppContext() must already return a usable
     * context at that point; prefs below has the same requirement. It holds the server_requests
     * table that the queued post methods write to and that processServerRequests reads back.
     */
    public static CitizensPatrolServer db = CitizensPatrolServer.getInstance(AppUtils.getAppContext());
    /**
     * Prefix of the crash-key names, so postRegister records its payload under
     * ServerUtilities_register.
     */
    static String logTag = "ServerUtilities";
    /**
     * Prefix of every request tag. handleServerResponse compares tags with literal strings that
     * begin CITIZEN'S PATROL_, so its cases match only when this value is exactly CITIZEN'S
     * PATROL.
     */
    public static String appName = AppUtils.appName;
    static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * In-memory copy of the isServerRequestActive preference. processServerRequests reloads it
     * from preferences and uses this field only as the default when the key has never been
     * written; the queue listeners update both.
     */
    static boolean serverRequestActive = false;
    /**
     * Reloaded from the isServerAvailable preference before each use. sendRequest's error listener
     * sets that preference to false, and only a reply under the CITIZEN'S PATROL_ping tag sets it
     * back to true. While it is false, no post method sends anything.
     */
    static boolean serverAvailable = true;
    /**
     * Fetched again from RequestQueueSingleton on every send, so this field only holds the queue
     * used by the latest call.
     */
    static RequestQueue requestQueue;
    /**
     * Keys read here are isOnline and isServerAvailable (both default to true), plus
     * isServerRequestActive and ServerRequestDTM; nothing in this class writes isOnline.
     */
    static SharedPreferences prefs = AppUtils.getAppContext().getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
    /**
     * One editor serves all methods and callbacks, and each change is followed by apply(), which
     * commits in memory at once and writes to disk in the background.
     */
    static SharedPreferences.Editor prefsEditor = prefs.edit();

    /**
     * Queues an admin operation for adminFunctions.php, with every argument copied into the
     * payload unchanged. Like the other queued posts, it returns once the row is stored and a
     * drain has possibly started. The server's reply is never parsed, because queued sends use the
     * listeners from createRequestSuccessListener and createRequestErrorListener, not
     * handleServerResponse.
     */
    static void postAdminFunctions(final Context context, String Url, final String Device,
                                   final String regid, final String vehicleUserType, final String vehicleAdminType,
                                   final String OperationType, final String adminOrgCode, final String adminCode,
                                   final String adminRouteCode, final String adminRouteDesc, final String adminDriverCode,
                                   final String adminDriverName, final String adminDriverPhone, final String adminDriverEmail,
                                   final String adminDriverLicense, final String adminDriverValidity,
                                   final String adminVehicleCode, final String adminVehicleType, final String adminVehicleCapMax, final String
                                           subsGroupId, final String userID) throws IOException {
        // The tag is stored with the row and later set on the Volley request; with appName
        // CITIZEN'S PATROL it reads CITIZEN'S PATROL_adminFunctions.
        final String TAG = appName + "_adminFunctions";
        String cancel_req_tag = TAG;
        String urlJsonObj = Url + "adminFunctions.php";
        // Only a base URL that contains prod/src gives p; any other base URL, whatever its host,
        // gives d.
        String myServer = "p";
        if (!Url.contains("prod/src")) {
            myServer = "d";
        }
        final String server = myServer;

        // A HashMap has no fixed key order, so the logged query string lists keys in an order that
        // can differ from the order of the put calls below.
        Map<String, String> params = new HashMap<String, String>();
        params.put("flavor", "vanilla");
        params.put("device", Device);
        params.put("gcm_regid", regid);
        params.put("vehicleUserType", vehicleUserType);
        params.put("vehicleAdminType", vehicleAdminType);
        params.put("OperationType", OperationType);
        params.put("adminOrgCode", adminOrgCode);
        params.put("adminCode", adminCode);
        params.put("adminRouteCode", adminRouteCode);
        params.put("adminRouteDesc", adminRouteDesc);
        params.put("adminDriverCode", adminDriverCode);
        params.put("adminDriverName", adminDriverName);
        params.put("adminDriverPhone", adminDriverPhone);
        params.put("adminDriverEmail", adminDriverEmail);
        params.put("adminDriverLicense", adminDriverLicense);
        params.put("adminDriverValidity", adminDriverValidity);
        params.put("adminVehicleCode", adminVehicleCode);
        params.put("adminVehicleType", adminVehicleType);
        params.put("adminVehicleCapMax", adminVehicleCapMax);
        params.put("subsGroupId", subsGroupId);
        params.put("userID", userID);
        params.put("server", server);
        // The map becomes one JSON string so it fits in a single table column;
        // processServerRequests parses it back into a map before sending.
        JSONObject jsonObjectVars = new JSONObject(params);
        String payload = jsonObjectVars.toString();
        // The payload is recorded under the crash key ServerUtilities_adminFunctions before
        // anything is stored or sent.
        AppUtils.addCrashKey(logTag + "_adminFunctions", payload, "string");

        // The next id is the current largest id plus one, or 1 for an empty table; with ids 3, 4
        // and 7 present, the new row gets 8. Reading the largest id and inserting are separate
        // calls, so two inserts must not run between them.
        int row_id = 1;
        if (db.getRowCount("server_requests") > 0) {
            Cursor cursor = db.getMaxId("server_requests");
            row_id = cursor.getInt(cursor.getColumnIndexOrThrow("id")) + 1;
            cursor.close();
        }
        // The row is stored before the online check, so it stays in the table when sending is
        // blocked now and goes out on a later drain. processServerRequests reads the URL passed
        // here back from the column named server.
        db.insertServerRequest(row_id, urlJsonObj, jsonObjectVars.toString(), cancel_req_tag);
        // Both flags default to true, so a send is attempted before either key has ever been
        // written.
        serverAvailable = prefs.getBoolean("isServerAvailable", true);
        boolean is_online = prefs.getBoolean("isOnline", true);
        if (is_online && serverAvailable) {
            processServerRequests(context);
        }
    }

    /**
     * Sends at most one stored row per call. It takes the row returned by
     * db.getFirstServerRequest, rebuilds its parameter map and hands it to sendQueuedRequest. The
     * next row goes out only when the success listener deletes a row and calls this method again.
     * A failed send leaves the row in the table and only clears the active flag, so the row waits
     * for the next call from any post method.
     */
    static void processServerRequests(Context context) {
        Map<String, String> params;
        int ServerRequestCount = db.getRowCount("server_requests");
        // The stored flag takes priority over the in-memory field, which is only the fallback when
        // the key has never been written.
        serverRequestActive = prefs.getBoolean("isServerRequestActive", serverRequestActive);
        serverAvailable = prefs.getBoolean("isServerAvailable", true);

        // Fallback used when ServerRequestDTM has never been stored.
        String myServerRequestDtm = "01-Jan-00 00:00:00";

        myServerRequestDtm = prefs.getString("ServerRequestDTM", myServerRequestDtm);
        // Locale.US keeps the month abbreviation the same whatever the device language, so a stamp
        // written under this pattern can be read back with the same pattern.
        final String currentDateTime = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.US).
                format(Calendar.getInstance().getTime());
        int elapsedMinutes;
        try {
            // Minutes since the last send was started, computed by AppUtils.getElapsedDays from
            // the stored stamp and the current time with the LongLoc format and the minutes unit.
            elapsedMinutes =
                    AppUtils.getElapsedDays(Objects.requireNonNull(myServerRequestDtm), currentDateTime, "LongLoc",
                            "minutes");
        } catch (Exception e) {
            e.printStackTrace();
            // If the stamp cannot be compared, 5 is used. That is above the 2-minute limit, so the
            // send goes ahead instead of the queue staying locked.
            elapsedMinutes = 5;
        }
        // This works as a lock. If a send is marked active and started 2 minutes ago or less, the
        // call does nothing. If it started 3 minutes ago, a new send begins even though the flag
        // is still set, so a send whose callback never arrived cannot hold the queue forever.
        if (ServerRequestCount > 0) {
            if (serverRequestActive && elapsedMinutes <= 2) {
                // wait for 2 minutes before trying again
            } else if (serverAvailable) {
                // The flag and the stamp are written before the send starts, so any caller within
                // the next 2 minutes sees the lock and returns.
                prefsEditor.putBoolean("isServerRequestActive", true);
                prefsEditor.putString("ServerRequestDTM", currentDateTime);
                prefsEditor.apply();
                Cursor cursor = null;
                try {
                    // If fetching the row fails, the error is recorded and cursor stays null.
                    // Nothing is sent, and the active flag stays set until the 2-minute window has
                    // passed.
                    cursor = db.getFirstServerRequest();
                } catch (Exception e) {
                    AppUtils.recordException(e);
                }
                if (cursor != null && cursor.getCount() > 0) {
                    // The value in the server column is used as the POST URL. The p or d server
                    // flag travels separately, inside the param JSON.
                    final String post_server = cursor.getString(cursor.getColumnIndexOrThrow("server"));
                    final String postRequestTag = cursor.getString(cursor.getColumnIndexOrThrow("tag"));
                    String jsonString = cursor.getString(cursor.getColumnIndexOrThrow("param"));
                    params = new HashMap<String, String>();
                    JSONObject jsonObj_ = null;
                    try {
                        jsonObj_ = new JSONObject(jsonString);
                        JSONArray namesJson = jsonObj_.names();
                        // Each stored key is copied back into a string map. A JSON null becomes an
                        // empty string, because a form field cannot carry a null.
                        for (int i = 0; i < namesJson.length(); i++) {
                            String key = namesJson.getString(i);
                            if (jsonObj_.isNull(key)){
                                params.put(key, "");
                            } else{
                                params.put(key, (String) jsonObj_.opt(key));
                            }

                        }
                    } catch (JSONException e) {
                        // On malformed JSON, the active flag is cleared and the exception is
                        // recorded.
                        prefsEditor.putBoolean("isServerRequestActive", false);
                        prefsEditor.apply();
                        AppUtils.recordException(e);
                    }
                    // The stored tag goes with the request, so the Volley request carries the same
                    // tag the post method chose when it stored the row.
                    ServerRequest sr = new ServerRequest(post_server, params, context, postRequestTag);
                    sendQueuedRequest(sr);
                }
                // The cursor is closed whether or not a row was found.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Sends directly instead of queueing. If the device is offline or the server is marked
     * unavailable, nothing is stored and the request is never retried. The reply goes to
     * handleServerResponse, which parses it under the contactTracker tag and broadcasts
     * refresh_contactTracker.
     */
    static void postContactTracker(Context context, String Url, final String TrackerName,
                                   final String TrackerPhone, final String TrackerEmail, final String Device,
                                   final String regid, final String TrackerCountry, final String TrackerAppVersion, final String
                                           UpdateId, final String ValidOnOff, final String ValidStatus,
                                   final String FriendName, final String ValidDuration, final String ValidUnit,
                                   final String Dtm, final String validityDTM, final String actionFlag) throws IOException {
        final String TAG = appName + "_contactTracker";
        String cancel_req_tag = TAG;
        String urlJsonObj = Url + "contactTracker.php";
        String myServer = "p";
        if (!Url.contains("prod/src")) {
            myServer = "d";
        }
        final String server = myServer;

        Map<String, String> params = new HashMap<String, String>();
        params.put("flavor", "vanilla");
        params.put("name", TrackerName);
        params.put("phone", TrackerPhone);
        params.put("email", TrackerEmail);
        params.put("device", Device);
        params.put("gcm_regid", regid);
        params.put("country", TrackerCountry);
        params.put("appVersion", TrackerAppVersion);
        params.put("update_id", UpdateId);
        // Several arguments go out under other key names: ValidOnOff as requestType, ValidStatus
        // as requesterStatus and FriendName as requesterPhone. The server sees only the key names.
        params.put("requestType", ValidOnOff);
        params.put("requesterStatus", ValidStatus);
        params.put("requesterPhone", FriendName);
        params.put("requestDuration", ValidDuration);
        params.put("requestUnit", ValidUnit);
        params.put("requestDTM", Dtm);
        params.put("validityDTM", validityDTM);
        params.put("server", server);
        params.put("actionFlag", actionFlag);
        JSONObject jsonObjectVars = new JSONObject(params);
        String payload = jsonObjectVars.toString();
        AppUtils.addCrashKey(logTag + "_contactDetails", payload, "string");

        // The request object is built before the online check but is used only when sending is
        // allowed.
        ServerRequest sr = new ServerRequest(urlJsonObj, params, context, cancel_req_tag);
        serverAvailable = prefs.getBoolean("isServerAvailable", true);
        boolean is_online = prefs.getBoolean("isOnline", true);
        if (is_online && serverAvailable) {
            sendRequest(sr);
        }
    }

    /**
     * Queues a geofence event for geoFenceEvent.php. An event raised while offline stays in the
     * table until a later drain sends it.
     */
    static void postGeoFenceEvent(Context context, String Url, final String geoPhone, final String geoName, final
            String Device,
                                  final String geoVehicleOrgCode, final String geoVehicleCode, final String geoVehicleRoute,
                                  final String geoEventId, final String geoEventType, final String geoEventDtm) throws IOException {
        final String TAG = appName + "_geoFenceEvent";
        String cancel_req_tag = TAG;
        String urlJsonObj = Url + "geoFenceEvent.php";
        String myServer = "p";
        if (!Url.contains("prod/src")) {
            myServer = "d";
        }
        final String server = myServer;

        Map<String, String> params = new HashMap<String, String>();
        params.put("flavor", "vanilla");
        params.put("name", geoPhone);
        params.put("phone", geoName);
        params.put("device", Device);
        params.put("vehicleOrgCode", geoVehicleOrgCode);
        params.put("vehicleCode", geoVehicleCode);
        params.put("vehicleRoute", geoVehicleRoute);
        params.put("eventId", geoEventId);
        params.put("eventType", geoEventType);
        params.put("eventDtm", geoEventDtm);
        params.put("server", server);
        JSONObject jsonObjectVars = new JSONObject(params);
        String payload = jsonObjectVars.toString();
        AppUtils.addCrashKey(logTag + "_geoEvent", payload, "string");

        int row_id = 1;
        if (db.getRowCount("server_requests") > 0) {
            Cursor cursor = db.getMaxId("server_requests");
            row_id = cursor.getInt(cursor.getColumnIndexOrThrow("id")) + 1;
            cursor.close();
        }
        // The tag stored with the row only labels the eventual Volley request. It does not choose
        // a reply handler, because every queued reply goes to the queue's success listener.
        db.insertServerRequest(row_id, urlJsonObj, jsonObjectVars.toString(), cancel_req_tag);
        serverAvailable = prefs.getBoolean("isServerAvailable", true);
        boolean is_online = prefs.getBoolean("isOnline", true);
        if (is_online && serverAvailable) {
            processServerRequests(context);
        }
    }

    /**
     * Failure handler for queued sends. It only clears the active flag, in memory and in
     * preferences, so the row stays and the next processServerRequests call sends it again. Unlike
     * sendRequest's handler, it leaves isServerAvailable untouched, so one failed queued send does
     * not block the direct sends.
     */
    private static Response.ErrorListener createRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                serverRequestActive = false;
                prefsEditor.putBoolean("isServerRequestActive", serverRequestActive);
                prefsEditor.apply();
            }
        };
    }

    /**
     * Success handler for queued sends. The reply body is ignored, so any response the server
     * returns counts as delivered.
     */
    private static Response.Listener<String> createRequestSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                int row_id = 0;
                // If the table is already empty, nothing is deleted and the drain does not
                // continue from here.
                if (db.getRowCount("server_requests") > 0) {
                    // The row deleted is the one with the smallest id. It is chosen by id alone,
                    // not matched by tag or content to the request that just succeeded.
                    Cursor cursor = db.getMinId("server_requests");
                    row_id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                    cursor.close();
                    db.deleteServerRequest(row_id);
                    // The flag must be cleared before processServerRequests runs again. Otherwise
                    // its lock check would see an active send less than 2 minutes old and stop the
                    // drain after one row.
                    serverRequestActive = false;
                    prefsEditor.putBoolean("isServerRequestActive", serverRequestActive);
                    prefsEditor.apply();
                    processServerRequests(AppUtils.getAppContext());
                }
            }
        };
    }

    /**
     * Posts the first ServerRequest at once through the shared Volley queue, without storing it in
     * the table. At least one request must be passed, and any after the first are ignored. The
     * reply goes to handleServerResponse with the request's tag, and any Volley error marks the
     * server unavailable in preferences.
     */
    public static void sendRequest(ServerRequest... requests) {
        SslTrust.installChainCertificate();
        requestQueue = RequestQueueSingleton.getInstance(AppUtils.getAppContext()).getRequestQueue();
        String url = requests[0].url;
        Map<String, String> params = requests[0].params;
        Context context = requests[0].context;
        final String tag = requests[0].tag;

        String queryString;
        // The query string is built only for the log line below; the body Volley actually sends
        // comes from getParams. For a map holding device=A and server=d it reads device=A&server=d
        // in map iteration order, with no URL encoding.
        StringBuilder sb = new StringBuilder();
        Iterator itr = params.entrySet().iterator();
        while (itr.hasNext()) {

            Map.Entry pair = (Map.Entry) itr.next();
            sb.append((String) pair.getKey());
            sb.append('=');
            sb.append((String) pair.getValue());

            if (itr.hasNext()) {
                sb.append('&');
            }
        }
        queryString = sb.toString();
        // Requests whose tag contains ping or _updateLocation : are not logged.
        if (!tag.contains("ping") && !tag.contains("_updateLocation :")) {
            Log.i(tag, "Posting '" + queryString + "' to " + url);
        }

        // 1 = POST
        Request<String> stringRequest = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                handleServerResponse(tag, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failure, including a 30-second timeout, sets isServerAvailable to false.
                // After that, every post method stops sending, and queued rows just accumulate,
                // until a ping reply sets the flag back to true.
                prefsEditor.putBoolean("isServerAvailable", false);
                prefsEditor.apply();
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = requests[0].params;
                return params;
            }
        };
        stringRequest.setTag(tag);
        // A 30000 ms timeout with 0 retries and a backoff multiplier of 1.0 means each request is
        // tried once and fails after 30 seconds without a reply.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                0,
                1.0F));
        requestQueue.add(stringRequest);
    }

    /**
     * Builds the request the same way as sendRequest, but wires in the queue listeners. Success
     * deletes a table row and continues the drain, failure only clears the active flag, and the
     * reply never reaches handleServerResponse.
     */
    public static void sendQueuedRequest(ServerRequest... requests) {
        SslTrust.installChainCertificate();
        requestQueue = RequestQueueSingleton.getInstance(AppUtils.getAppContext()).getRequestQueue();
        String url = requests[0].url;
        Map<String, String> params = requests[0].params;
        Context context = requests[0].context;
        final String tag = requests[0].tag;

        String queryString;
        StringBuilder sb = new StringBuilder();
        Iterator itr = params.entrySet().iterator();
        while (itr.hasNext()) {

            Map.Entry pair = (Map.Entry) itr.next();
            sb.append((String) pair.getKey());
            sb.append('=');
            sb.append((String) pair.getValue());

            if (itr.hasNext()) {
                sb.append('&');
            }
        }
        queryString = sb.toString();
        // Unlike in sendRequest, ping tags are logged here; only location-update tags are skipped.
        if (!tag.contains("_updateLocation :")) {
            Log.i(tag, "Posting '" + queryString + "' to " + url);
        }

        // 1 = POST
        Request<String> stringRequest = new StringRequest(Request.Method.POST,
                url, createRequestSuccessListener(), createRequestErrorListener()
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = requests[0].params;
                return params;
            }
        };
        stringRequest.setTag(tag);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                0,
                1.0F));
        requestQueue.add(stringRequest);
    }

    /**
     * Queues a message for groupbroadcast.php together with the sender's position and group.
     * broadcast_id is the only int argument and is sent as its decimal string, so 42 goes out as
     * "42".
     */
    static void postGroupBroadcast(Context context, String Url, final String Device,
                                   final String phone,
                                   final String my_name, final String my_country,
                                   final String regid, final String latitude, final String longitude,
                                   final String broadcastGroup, final String message, final String msgVehicleUser,
                                   final String vehicleTrackCode, final int broadcast_id) {
        final String TAG = appName + "_groupBroadcast";
        final String broadcast_tag = TAG;
        String urlJsonObj = Url + "groupbroadcast.php";
        String myServer = "p";
        if (!Url.contains("prod/src")) {
            myServer = "d";
        }
        final String server = myServer;

        Map<String, String> params = new HashMap<String, String>();
        params.put("flavor", "vanilla");
        params.put("regid", regid);
        params.put("device", Device);
        params.put("phone", phone);
        params.put("my_name", my_name);
        params.put("my_country", my_country);
        params.put("my_latitude", latitude);
        params.put("my_longitude", longitude);
        params.put("broadcast_group", broadcastGroup);
        params.put("broadcast_msg", message);
        params.put("msgVehicleUser", msgVehicleUser);
        params.put("vehicle_track_code", vehicleTrackCode);
        params.put("broadcast_id", String.valueOf(broadcast_id));
        params.put("server", server);
        JSONObject jsonObjectVars = new JSONObject(params);
        String payload = jsonObjectVars.toString();
        AppUtils.addCrashKey(logTag + "_groupBroadcast", payload, "string");

        int row_id = 1;
        if (db.getRowCount("server_requests") > 0) {
            Cursor cursor = db.getMaxId("server_requests");
            row_id = cursor.getInt(cursor.getColumnIndexOrThrow("id")) + 1;
            cursor.close();
        }
        // If an earlier send still holds the lock, this row waits. It goes out only after that
        // send finishes, or after 2 minutes have passed and some later call reaches
        // processServerRequests.
        db.insertServerRequest(row_id, urlJsonObj, jsonObjectVars.toString(), broadcast_tag);
        serverAvailable = prefs.getBoolean("isServerAvailable", true);
        boolean is_online = prefs.getBoolean("isOnline", true);
        if (is_online && prefs.getBoolean("isServerAvailable", true)) {
            processServerRequests(context);
        }
    }

    /**
     * Queues the three group values for groupregister.php. Each is sent as given, with no check
     * for empty or repeated groups.
     */
    static void postGroupRegister(Context context, String Url, final String Device, final String TrackerPhone,
                                  final String regid, final String group1, final String group2, final String group3) {
        final String TAG = appName + "_groupRegister";
        String cancel_req_tag = TAG;
        String urlJsonObj = Url + "groupregister.php";
        String myServer = "p";
        if (!Url.contains("prod/src")) {
            myServer = "d";
        }
        final String server = myServer;

        Map<String, String> params = new HashMap<String, String>();
        params.put("flavor", "vanilla");
        params.put("regid", regid);
        params.put("device", Device);
        params.put("phone", TrackerPhone);
        params.put("group1", group1);
        params.put("group2", group2);
        params.put("group3", group3);
        params.put("server", server);

        JSONObject jsonObjectVars = new JSONObject(params);
        String payload = jsonObjectVars.toString();
        AppUtils.addCrashKey(logTag + "_groupRegister", payload, "string");

        int row_id = 1;
        if (db.getRowCount("server_requests") > 0) {
            Cursor cursor = db.getMaxId("server_requests");
            row_id = cursor.getInt(cursor.getColumnIndexOrThrow("id")) + 1;
            cursor.close();
        }
        db.insertServerRequest(row_id, urlJsonObj, jsonObjectVars.toString(), cancel_req_tag);
        serverAvailable = prefs.getBoolean("isServerAvailable", true);
        boolean is_online = prefs.getBoolean("isOnline", true);
        if (is_online && prefs.getBoolean("isServerAvailable", true)) {
            processServerRequests(context);
        }
    }

    /**
     * Queues a help request for help_request.php together with the sender's position and two
     * friend phone numbers. Because the row is stored before the online check, a request made
     * while offline is kept and sent by a later successful drain; this method gives it no expiry.
     */
    static void postHelpRequest(Context context, String Url, final String test_mode, final String help_type,
                                final String device,
                                final String phone, final String my_country,
                                final String my_name, final String f1_phone, final String f2_phone,
                                final String regid, final String latitude, final String longitude,
                                final String friend_only, final String sharePhone, final String Dtm) {
        final String TAG = appName + "_helpRequest";
        final String help_tag = TAG;
        String urlJsonObj = Url + "help_request.php";
        String myServer = "p";
        if (!Url.contains("prod/src")) {
            myServer = "d";
        }
        final String server = myServer;

        Map<String, String> params = new HashMap<String, String>();
        params.put("flavor", "vanilla");
        params.put("device", device);
        params.put("phone", phone);
        params.put("help_type", help_type);
        params.put("country", my_country);
        params.put("my_name", my_name);
        params.put("f1_phone", f1_phone);
        params.put("f2_phone", f2_phone);
        params.put("regid", regid);
        // The test_mode argument is sent under the key testmode, and friend_only under friendonly.
        params.put("testmode", test_mode);
        params.put("friendonly", friend_only);
        params.put("my_latitude", latitude);
        params.put("my_longitude", longitude);
        params.put("sharePhone", sharePhone);
        params.put("server", server);
        params.put("dtm", Dtm);
        JSONObject jsonObjectVars = new JSONObject(params);
        String payload = jsonObjectVars.toString();
        AppUtils.addCrashKey(logTag + "_helpRequest", payload, "string");

        int row_id = 1;
        if (db.getRowCount("server_requests") > 0) {
            Cursor cursor = db.getMaxId("server_requests");
            row_id = cursor.getInt(cursor.getColumnIndexOrThrow("id")) + 1;
            cursor.close();
        }
        // The help tag is stored with the row and reused as the Volley request tag when the row is
        // finally sent.
        db.insertServerRequest(row_id, urlJsonObj, jsonObjectVars.toString(), help_tag);
        serverAvailable = prefs.getBoolean("isServerAvailable", true);
        boolean is_online = prefs.getBoolean("isOnline", true);
        if (is_online && prefs.getBoolean("isServerAvailable", true)) {
            processServerRequests(context);
        }
    }

    /**
     * Queues a helper's status change for helper_status.php, identified by requestID and the
     * helper's device and phone.
     */
    static void postHelperStatusUpdate(Context context, String Url, final String help_type,
                                       final String requestID,
                                       final String my_Help_Status,
                                       final String helperDevice, final String helperPhone) {
        final String TAG = appName + "_helperStatusUpdate";
        String helperTag = TAG;
        String urlJsonObj = Url + "helper_status.php";
        String myServer = "p";
        if (!Url.contains("prod/src")) {
            myServer = "d";
        }
        final String server = myServer;
        Map<String, String> params = new HashMap<String, String>();
        params.put("flavor", "vanilla");
        params.put("help_type", help_type);
        params.put("requestID", requestID);
        params.put("my_Help_Status", my_Help_Status);
        params.put("helperDevice", helperDevice);
        params.put("helperPhone", helperPhone);
        params.put("server", server);
        JSONObject jsonObjectVars = new JSONObject(params);
        String payload = jsonObjectVars.toString();
        AppUtils.addCrashKey(logTag + "_helperStatusUpdate", payload, "string");

        int row_id = 1;
        if (db.getRowCount("server_requests") > 0) {
            Cursor cursor = db.getMaxId("server_requests");
            row_id = cursor.getInt(cursor.getColumnIndexOrThrow("id")) + 1;
            cursor.close();
        }
        db.insertServerRequest(row_id, urlJsonObj, jsonObjectVars.toString(), helperTag);
        serverAvailable = prefs.getBoolean("isServerAvailable", true);
        boolean is_online = prefs.getBoolean("isOnline", true);
        if (is_online && prefs.getBoolean("isServerAvailable", true)) {
            processServerRequests(context);
        }
    }

    /**
     * Dispatches a direct send's reply by its tag, and ignores tags with no matching case. The
     * cases compare literal strings, so they match only when appName is CITIZEN'S PATROL. Queued
     * sends never reach this method.
     */
    static void handleServerResponse(final String tag, String response) {
        String reqResult = "";
        JSONObject jsonObject;
        switch (tag) {
            case "CITIZEN'S PATROL_ping":
                // A ping reply is the only place in this class that sets isServerAvailable back to
                // true after sendRequest's error listener has set it to false.
                prefsEditor.putBoolean("isServerAvailable", true);
                prefsEditor.apply();
                break;
            case "CITIZEN'S PATROL_contactTracker":

                try {
                    // Any missing key throws JSONException before the intent is built, so an
                    // incomplete reply produces no broadcast, only a recorded exception.
                    jsonObject = new JSONObject(response);
                    String reqType = jsonObject.getString("reqType");
                    String reqName = jsonObject.getString("reqName");
                    String reqPhone = jsonObject.getString("reqPhone");
                    String reqStatus = jsonObject.getString("reqStatus");
                    String update_id = jsonObject.getString("update_id");
                    reqResult = jsonObject.getString("reqResult");
                    final String intentMgs = "refresh_contactTracker";
                    Intent intent = new Intent(intentMgs);
                    intent.putExtra("message", "update");
                    intent.putExtra("param1", reqType);
                    intent.putExtra("param2", reqName);
                    intent.putExtra("param3", reqPhone);
                    intent.putExtra("param4", reqStatus);
                    intent.putExtra("param5", update_id);
                    intent.putExtra("param6", reqResult);
                    // Sent through the application context as an implicit broadcast, so delivery
                    // depends on receivers registered for the refresh_contactTracker action.
                    AppUtils.getAppContext().sendBroadcast(intent);
                } catch (JSONException e) {
                    AppUtils.recordException(e);
                }
                break;
            case "CITIZEN'S PATROL_vehicleGetDetails":
                try {
                    jsonObject = new JSONObject(response);
                    String vehicleOrgCode = jsonObject.getString("vehicleOrg");
                    String vehicleAddress = jsonObject.getString("vehicleAddress");
                    String vehicleRoute = jsonObject.getString("route_desc");
                    final String userType = jsonObject.getString("userType");
                    String licenseValidity = jsonObject.getString("driverLicenseValidity");
                    // favFlag is the string True for every userType except an exact Driver or
                    // Admin. The comparison is case-sensitive, so driver in lower case also gives
                    // True.
                    String favFlag = "True";
                    if (userType.equals("Driver") || userType.equals("Admin")) {
                        favFlag = "False";
                    }
                    reqResult = jsonObject.getString("reqResult");
                    final String intentMgs = "refresh_vehicle_data";
                    Intent intent = new Intent(intentMgs);
                    intent.putExtra("message", "refresh");
                    intent.putExtra("param1", vehicleOrgCode);
                    intent.putExtra("param2", vehicleAddress);
                    intent.putExtra("param3", vehicleRoute);
                    intent.putExtra("param4", favFlag);

                    intent.putExtra("param5", licenseValidity);
                    intent.putExtra("param6", reqResult);
                    AppUtils.getAppContext().sendBroadcast(intent);
                } catch (JSONException e) {
                    AppUtils.recordException(e);
                }
                break;
            case "CITIZEN'S PATROL_vehicleAdminRefresh":
                try {
                    jsonObject = new JSONObject(response);
                    // If the reply cannot be parsed, reqResult becomes empty, and the raw response
                    // is still passed on below.
                    reqResult = jsonObject.getString("reqResult");
                } catch (JSONException e) {
                    reqResult = "";
                    AppUtils.recordException(e);
                }
                // Refresh is renamed to adminRefresh, the one message value that broadcastUpdate
                // handles without an intent: it passes the raw reply to
                // VehicleListFragment.applyAdminData instead.
                if (reqResult.equals("Refresh")) {
                    reqResult = "adminRefresh";
                }
                final String intentMgs = "vehicleListUpdate";
                final String message = reqResult;
                broadcastUpdate(AppUtils.getAppContext(), intentMgs, message, response, "", "", "",
                        "", "");
                break;
            case "CITIZEN'S PATROL_routeWayPoint":
                // The raw JSON is forwarded unparsed to three actions, each with the message
                // waypoints, so every receiver must parse it itself.
                broadcastUpdate(AppUtils.getAppContext(), "vehicleListUpdate", "waypoints", response, "", "", "",
                        "", "");
                broadcastUpdate(AppUtils.getAppContext(), "refresh_map_Activity", "waypoints", response, "", "",
                        "", "", "");

                broadcastUpdate(AppUtils.getAppContext(), "waypoint", "waypoints", response, "", "", "", "", "");
                break;
        }
    }

    /**
     * Sends an implicit broadcast whose action is intentMsg, with message and param1 to param6 as
     * string extras. The adminRefresh message is the exception: it sends no broadcast and instead
     * calls applyAdminData on a new VehicleListFragment.
     */
    static void broadcastUpdate(Context context, String intentMsg, String message, String param1, String
            param2, String param3, String param4, String param5, String param6) {
        if (!message.equals("adminRefresh")) {
            Intent intent = new Intent(intentMsg);
            intent.putExtra("message", message);
            intent.putExtra("param1", param1);
            intent.putExtra("param2", param2);
            intent.putExtra("param3", param3);
            intent.putExtra("param4", param4);
            intent.putExtra("param5", param5);
            intent.putExtra("param6", param6);
            context.sendBroadcast(intent);
        } else {
            // A new fragment instance is created on every call, and applyAdminData receives
            // param1, which handleServerResponse fills with the raw reply.
            VehicleListFragment vehicleListFragment = new VehicleListFragment();
            vehicleListFragment.applyAdminData(param1);
        }

    }

    /**
     * Queues the user's registration for register.php, with the user's own contact details, two
     * friends' contacts, position and group. The silentRegister and sendEmail flags are passed
     * through as the strings given.
     */
    static void postRegister(Context context, String Url, final String TrackerName, final String TrackerPhone,
                             final String TrackerEmail, final String Device,
                             final String regid, final String Friend1Name, final String Friend1Phone, final String Friend1Email,
                             final String Friend2Name, final String Friend2Phone, final String Friend2Email,
                             final String TrackerCountry, final String latitude, final String longitude,
                             final String sharePhone, final String silentRegister,
                             final String TrackerAppVersion, final String countryID,
                             final String group_id, final String Dtm, final String sendEmail) throws IOException {
        final String TAG = appName + "_register";
        String cancel_req_tag = TAG;
        String urlJsonObj = Url + "register.php";
        String myServer = "p";
        if (!Url.contains("prod/src")) {
            myServer = "d";
        }
        final String server = myServer;

        Map<String, String> params = new HashMap<String, String>();
        params.put("flavor", "vanilla");
        params.put("name", TrackerName);
        params.put("phone", TrackerPhone);
        params.put("email", TrackerEmail);
        params.put("device", Device);
        params.put("gcm_regid", regid);
        params.put("friend1_name", Friend1Name);
        params.put("friend1_phone", Friend1Phone);
        params.put("friend1_email", Friend1Email);
        params.put("friend2_name", Friend2Name);
        params.put("friend2_phone", Friend2Phone);
        params.put("friend2_email", Friend2Email);
        params.put("country", TrackerCountry);
        params.put("my_latitude", latitude);
        params.put("my_longitude", longitude);
        params.put("sharePhone", sharePhone);
        params.put("silentRegister", silentRegister);
        params.put("appVersion", TrackerAppVersion);
        params.put("countryID", countryID);
        params.put("group_id", group_id);

        params.put("server", server);
        params.put("dtm", Dtm);
        params.put("sendEmail", sendEmail);
        JSONObject jsonObjectVars = new JSONObject(params);
        String payload = jsonObjectVars.toString();
        AppUtils.addCrashKey(logTag + "_register", payload, "string");

        int row_id = 1;
        if (db.getRowCount("server_requests") > 0) {
            Cursor cursor = db.getMaxId("server_requests");
            row_id = cursor.getInt(cursor.getColumnIndexOrThrow("id")) + 1;
            cursor.close();
        }
        // The register row joins the same table as every other queued request and is sent in turn
        // by the drain.
        db.insertServerRequest(row_id, urlJsonObj, jsonObjectVars.toString(), cancel_req_tag);
        serverAvailable = prefs.getBoolean("isServerAvailable", true);
        boolean is_online = prefs.getBoolean("isOnline", true);
        if (is_online && serverAvailable) {
            processServerRequests(context);
        }

    }

    /**
     * Sends directly, so the reply reaches handleServerResponse under the routeWayPoint tag and is
     * passed to the three waypoint receivers. If the device is offline or the server is marked
     * unavailable, the waypoint operation is dropped, not stored.
     */
    static void postRouteWayPoint(Context context, String Url,
                                  final String vehicleOrgCode, final String vehicleRoute, final String routeStopName,
                                  final String vehicleLatitude, final String vehicleLongitude,
                                  final String adminCode, final String subsGroupId, final
                                  String userID, final String waypt_counter,
                                  final String regId, final String opType) throws IOException {
        final String TAG = appName + "_routeWayPoint";
        String cancel_req_tag = TAG;
        String urlJsonObj = Url + "routeWayPoint.php";
        String myServer = "p";
        if (!Url.contains("prod/src")) {
            myServer = "d";
        }
        final String server = myServer;

        Map<String, String> params = new HashMap<String, String>();
        params.put("flavor", "vanilla");
        params.put("vehicleOrgCode", vehicleOrgCode);
        params.put("vehicleRoute", vehicleRoute);
        params.put("routeStopName", routeStopName);
        params.put("vehicleLat", vehicleLatitude);
        params.put("vehicleLong", vehicleLongitude);
        // opType is sent unchanged; this method does not distinguish between operation kinds.
        params.put("opType", opType);
        params.put("adminCode", adminCode);
        params.put("subsGroupId", subsGroupId);
        params.put("userID", userID);
        params.put("waypt_counter", waypt_counter);
        params.put("regId", regId);
        params.put("server", server);
        JSONObject jsonObjectVars = new JSONObject(params);
        String payload = jsonObjectVars.toString();
        AppUtils.addCrashKey(logTag + "_routeWayPoint", payload, "string");

        ServerRequest sr = new ServerRequest(urlJsonObj, params, context, cancel_req_tag);
        serverAvailable = prefs.getBoolean("isServerAvailable", true);
        boolean is_online = prefs.getBoolean("isOnline", true);
        if (is_online && serverAvailable) {
            sendRequest(sr);
        }
    }

    /**
     * Queues a subscription request for subs_request.php; request_type and group_id are sent as
     * given.
     */
    static void postSubscription(Context context, String Url, final String TrackerName, final String TrackerPhone,
                                 final String Device,
                                 final String regid, final String request_type, final String group_id,
                                 final String TrackerEmail) {
        final String TAG = appName + "_subscription";
        String cancel_req_tag = TAG;
        String urlJsonObj = Url + "subs_request.php";
        String myServer = "p";
        if (!Url.contains("prod/src")) {
            myServer = "d";
        }
        final String server = myServer;

        Map<String, String> params = new HashMap<String, String>();
        params.put("flavor", "vanilla");
        params.put("name", TrackerName);
        params.put("phone", TrackerPhone);
        params.put("device", Device);
        params.put("gcm_regid", regid);
        params.put("group_id", group_id);
        params.put("email", TrackerEmail);
        params.put("request_type", request_type);
        params.put("server", server);

        JSONObject jsonObjectVars = new JSONObject(params);
        String payload = jsonObjectVars.toString();
        AppUtils.addCrashKey(logTag + "_subscription", payload, "string");

        int row_id = 1;
        if (db.getRowCount("server_requests") > 0) {
            Cursor cursor = db.getMaxId("server_requests");
            row_id = cursor.getInt(cursor.getColumnIndexOrThrow("id")) + 1;
            cursor.close();
        }
        db.insertServerRequest(row_id, urlJsonObj, jsonObjectVars.toString(), cancel_req_tag);
        serverAvailable = prefs.getBoolean("isServerAvailable", true);
        boolean is_online = prefs.getBoolean("isOnline", true);
        if (is_online && prefs.getBoolean("isServerAvailable", true)) {
            processServerRequests(context);
        }
    }

    /**
     * Queues one tracking sample for trackme.php, with position, speed, accuracy, vehicle codes,
     * friend URLs and the help request id. Every value arrives as a string, and nothing here
     * converts or checks it.
     */
    static void postTrackMe(Context context, String Url, final String Device, final String TrackerCountry,
                            final String TrackerPhone, final String TrackerName,
                            final String tracker_status, final String start_date, final String start_time,
                            final String curr_date, final String curr_time,
                            final String latitude, final String longitude, final String altitude,
                            final String speed, final String your_accuracy, final String orgCode,
                            final String vehicleCode, final String routeCode,
                            final String address, final String group_id, final String f1_url, final String f2_url,
                            final String url, final String help_req_id, final String geoInitiated) {
        final String TAG = appName + "_trackMe";
        String cancel_req_tag = TAG;
        String urlJsonObj = Url + "trackme.php";
        String myServer = "p";
        if (!Url.contains("prod/src")) {
            myServer = "d";
        }
        final String server = myServer;

        Map<String, String> params = new HashMap<String, String>();
        params.put("flavor", "vanilla");
        params.put("device", Device);
        params.put("country", TrackerCountry);
        params.put("phone", TrackerPhone);
        params.put("my_name", TrackerName);

        params.put("trackMeStatus", tracker_status);
        params.put("start_date", start_date);
        params.put("start_time", start_time);
        params.put("curr_date", curr_date);
        params.put("curr_time", curr_time);
        params.put("my_latitude", latitude);
        params.put("my_longitude", longitude);
        params.put("my_altitude", altitude);
        params.put("my_speed", speed);

        params.put("my_accuracy", your_accuracy);
        params.put("org_code", orgCode);
        params.put("vehicle_code", vehicleCode);
        params.put("route_code", routeCode);
        params.put("address", address);
        params.put("f1_url", f1_url);
        params.put("f2_url", f2_url);
        params.put("url", url);

        params.put("help_req_id", help_req_id);
        params.put("geoInitiated", geoInitiated);
        params.put("server", server);

        params.put("group_id", group_id);
        JSONObject jsonObjectVars = new JSONObject(params);
        String payload = jsonObjectVars.toString();

        AppUtils.addCrashKey(logTag + "_trackMe", payload, "string");

        int row_id = 1;
        if (db.getRowCount("server_requests") > 0) {
            Cursor cursor = db.getMaxId("server_requests");
            row_id = cursor.getInt(cursor.getColumnIndexOrThrow("id")) + 1;
            cursor.close();
        }
        // Each sample becomes its own row, so samples taken while offline all stay queued and are
        // sent one by one when the drain resumes.
        db.insertServerRequest(row_id, urlJsonObj, jsonObjectVars.toString(), cancel_req_tag);
        serverAvailable = prefs.getBoolean("isServerAvailable", true);
        boolean is_online = prefs.getBoolean("isOnline", true);
        if (is_online && prefs.getBoolean("isServerAvailable", true)) {
            processServerRequests(context);
        }
    }

    /**
     * Queues an unregister request for unregister.php, carrying the device, contact details and
     * last position.
     */
    static void postUnregister(Context context, String Url, final String Device, final String TrackerPhone,
                               final String TrackerEmail, final String regid, final
                               String latitude, final String longitude,
                               final String TrackerName) {
        final String TAG = appName + "_unregister";
        String helpTag = TAG;
        String urlJsonObj = Url + "unregister.php";
        String myServer = "p";
        if (!Url.contains("prod/src")) {
            myServer = "d";
        }
        final String server = myServer;

        Map<String, String> params = new HashMap<String, String>();
        params.put("flavor", "vanilla");
        params.put("regid", regid);
        params.put("name", TrackerName);
        params.put("device", Device);
        params.put("phone", TrackerPhone);
        params.put("email", TrackerEmail);
        params.put("my_latitude", latitude);
        params.put("my_longitude", longitude);
        params.put("server", server);
        JSONObject jsonObjectVars = new JSONObject(params);
        String payload = jsonObjectVars.toString();
        AppUtils.addCrashKey(logTag + "_unregister", payload, "string");

        int row_id = 1;
        if (db.getRowCount("server_requests") > 0) {
            Cursor cursor = db.getMaxId("server_requests");
            row_id = cursor.getInt(cursor.getColumnIndexOrThrow("id")) + 1;
            cursor.close();
        }
        db.insertServerRequest(row_id, urlJsonObj, jsonObjectVars.toString(), helpTag);
        serverAvailable = prefs.getBoolean("isServerAvailable", true);
        boolean is_online = prefs.getBoolean("isOnline", true);
        if (is_online && prefs.getBoolean("isServerAvailable", true)) {
            processServerRequests(context);
        }
    }

    /**
     * Queues a location update whose extra keys depend on state. Help keys are added only when
     * either status is exactly true, and vehicle keys only when trackCode is non-empty. With
     * trackCode empty and my_help_status true, the payload holds the base keys plus
     * my_Help_Status, me_As_Helper_Status, requestID and regid, but no org_code.
     */
    static void postUpdateLocation(Context context, String Url, final String Device, final String TrackerCountry,
                                   final String TrackerPhone, final String
                                           recid, final String latitude, final String longitude, final String altitude,
                                   final String my_help_status, final String me_as_helper_status,
                                   final String trackCode, final String vehicleCode,
                                   final String routeCode, final String driverLicense, final String regid, final String Dtm,
                                   final String mySpeed) {
        // The tag ends in _updateLocation :, and both senders check for that text to keep these
        // posts out of the log.
        final String TAG = appName + "_updateLocation :";
        String cancel_req_tag = TAG;
        String urlJsonObj = Url + "update_location.php";
        String myServer = "p";
        if (!Url.contains("prod/src")) {
            myServer = "d";
        }
        final String server = myServer;

        String myRegId;
        if (trackCode.equals("") && !my_help_status.equals("true") && !me_as_helper_status.equals("true")) {
            myRegId = "";
        } else {
            myRegId = regid;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("flavor", "vanilla");
        params.put("device", Device);
        params.put("phone", TrackerPhone);
        params.put("country", TrackerCountry);
        params.put("my_latitude", latitude);
        params.put("my_longitude", longitude);
        params.put("my_altitude", altitude);
        params.put("dtm", Dtm);
        params.put("server", server);

        // The comparison is exact and case-sensitive, so a status of True or yes adds no help
        // keys.
        if (my_help_status.equals("true") || me_as_helper_status.equals("true")) {
            params.put("my_Help_Status", my_help_status);
            params.put("me_As_Helper_Status", me_as_helper_status);
            params.put("requestID", recid);
            params.put("regid", myRegId);
        }
        // When both blocks run, regid is put twice with the same value, and the map keeps a single
        // entry.
        if (!trackCode.equals("")) {
            params.put("org_code", trackCode);
            params.put("vehicle_code", vehicleCode);
            params.put("route_code", routeCode);
            params.put("my_speed", mySpeed);
            params.put("driver_license", driverLicense);
            params.put("regid", myRegId);
        }
        JSONObject jsonObjectVars = new JSONObject(params);
        String payload = jsonObjectVars.toString();
        AppUtils.addCrashKey(logTag + "_updateLocation", payload, "string");

        int row_id = 1;
        if (db.getRowCount("server_requests") > 0) {
            Cursor cursor = db.getMaxId("server_requests");
            row_id = cursor.getInt(cursor.getColumnIndexOrThrow("id")) + 1;
            cursor.close();
        }
        db.insertServerRequest(row_id, urlJsonObj, jsonObjectVars.toString(), cancel_req_tag);
        serverAvailable = prefs.getBoolean("isServerAvailable", true);
        boolean is_online = prefs.getBoolean("isOnline", true);
        if (is_online && prefs.getBoolean("isServerAvailable", true)) {
            processServerRequests(context);
        }
    }

    /**
     * Sends directly, so the reply reaches handleServerResponse. A reqResult of Refresh there
     * passes the raw reply to VehicleListFragment.applyAdminData, and any other result is
     * broadcast as vehicleListUpdate.
     */
    static void postVehicleAdminRefresh(Context context, String Url, final String vehicleUserType,
                                        final String vehicleOrgCode, final String vehicleActive, final
                                        String subsGroupId, final String vehicleAdmin, final String userID) {
        final String TAG = appName + "_vehicleAdminRefresh";
        String cancel_req_tag = TAG;
        String urlJsonObj = Url + "vehicleAdminRefresh.php";
        String myServer = "p";
        if (!Url.contains("prod/src")) {
            myServer = "d";
        }
        final String server = myServer;

        Map<String, String> params = new HashMap<String, String>();

        params.put("vehicleUserType", vehicleUserType);
        params.put("vehicleOrgCode", vehicleOrgCode);
        params.put("vehicleActive", vehicleActive);
        params.put("subsGroupId", subsGroupId);
        params.put("userID", userID);
        params.put("vehicleAdmin", vehicleAdmin);
        params.put("server", server);
        JSONObject jsonObjectVars = new JSONObject(params);
        String payload = jsonObjectVars.toString();
        AppUtils.addCrashKey(logTag + "_vehicleAdminRefresh", payload, "string");

        // If the device is offline or the server is marked unavailable, this refresh is dropped,
        // not stored.
        ServerRequest sr = new ServerRequest(urlJsonObj, params, context, cancel_req_tag);
        serverAvailable = prefs.getBoolean("isServerAvailable", true);
        boolean is_online = prefs.getBoolean("isOnline", true);
        if (is_online && serverAvailable) {
            sendRequest(sr);
        }
    }

    /**
     * Sends directly. handleServerResponse broadcasts the reply's vehicleOrg, vehicleAddress,
     * route_desc, driverLicenseValidity and reqResult fields as refresh_vehicle_data, with
     * userType reduced to the True or False favFlag.
     */
    static void postVehicleGetDetails(Context context, String Url, final String TrackerName,
                                      final String TrackerPhone,
                                      final String TrackerEmail,
                                      final String Device,
                                      final String regid,
                                      final String TrackerCountry,
                                      final String TrackerAppVersion,
                                      final String vehicleUserType,
                                      final String vehicleOrgCode,
                                      final String vehicleCode,
                                      final String vehicleRoute,
                                      final String driverCode,
                                      final String driverLicense,
                                      final String subsGroupId,
                                      final String vehicleAdmin,
                                      final String userID
    ) throws IOException {
        final String TAG = appName + "_vehicleGetDetails";
        String cancel_req_tag = TAG;
        String urlJsonObj = Url + "vehicle_get_details.php";
        String myServer = "p";
        if (!Url.contains("prod/src")) {
            myServer = "d";
        }
        final String server = myServer;

        Map<String, String> params = new HashMap<String, String>();
        params.put("flavor", "vanilla");
        params.put("name", TrackerName);
        params.put("phone", TrackerPhone);
        params.put("email", TrackerEmail);
        params.put("device", Device);
        params.put("gcm_regid", regid);
        params.put("country", TrackerCountry);
        params.put("appVersion", TrackerAppVersion);

        params.put("vehicleUserType", vehicleUserType);
        params.put("vehicleOrgCode", vehicleOrgCode);
        params.put("userID", userID);
        params.put("vehicleCode", vehicleCode);
        params.put("vehicleRoute", vehicleRoute);
        params.put("driverCode", driverCode);
        params.put("driverLicense", driverLicense);
        params.put("subsGroupId", subsGroupId);
        params.put("vehicleAdmin", vehicleAdmin);

        params.put("server", server);
        JSONObject jsonObjectVars = new JSONObject(params);
        String payload = jsonObjectVars.toString();
        AppUtils.addCrashKey(logTag + "_vehicleGetDetails", payload, "string");

        ServerRequest sr = new ServerRequest(urlJsonObj, params, context, cancel_req_tag);
        serverAvailable = prefs.getBoolean("isServerAvailable", true);
        boolean is_online = prefs.getBoolean("isOnline", true);
        if (is_online && serverAvailable) {
            sendRequest(sr);
        }
    }

    /**
     * Queues a vehicle registration for vehicleRegister.php. The reply is not parsed, so any
     * follow-up data has to come from a separate call such as postVehicleGetDetails.
     */
    static void postVehicleRegister(Context context, String Url, final String TrackerName,
                                    final String TrackerPhone,
                                    final String TrackerEmail,
                                    final String Device,
                                    final String regid,
                                    final String TrackerCountry,
                                    final String TrackerAppVersion,
                                    final String vehicleUserType,
                                    final String vehicleOrgCode,
                                    final String vehicleCode,
                                    final String vehicleRoute,
                                    final String subsGroupId,
                                    final String vehicleAdmin,
                                    final String userID
    ) throws IOException {
        final String TAG = appName + "_vehicleRegister";
        String cancel_req_tag = TAG;
        String urlJsonObj = Url + "vehicleRegister.php";
        String myServer = "p";
        if (!Url.contains("prod/src")) {
            myServer = "d";
        }
        final String server = myServer;

        Map<String, String> params = new HashMap<String, String>();
        params.put("flavor", "vanilla");
        params.put("name", TrackerName);
        params.put("phone", TrackerPhone);
        params.put("email", TrackerEmail);
        params.put("device", Device);
        params.put("gcm_regid", regid);
        params.put("country", TrackerCountry);
        params.put("appVersion", TrackerAppVersion);

        params.put("vehicleUserType", vehicleUserType);
        params.put("vehicleOrgCode", vehicleOrgCode);
        params.put("userID", userID);
        params.put("vehicleCode", vehicleCode);
        params.put("vehicleRoute", vehicleRoute);
        params.put("subsGroupId", subsGroupId);
        params.put("vehicleAdmin", vehicleAdmin);

        params.put("server", server);
        JSONObject jsonObjectVars = new JSONObject(params);
        String payload = jsonObjectVars.toString();
        AppUtils.addCrashKey(logTag + "_vehicleRegister", payload, "string");

        int row_id = 1;
        if (db.getRowCount("server_requests") > 0) {
            Cursor cursor = db.getMaxId("server_requests");
            row_id = cursor.getInt(cursor.getColumnIndexOrThrow("id")) + 1;
            cursor.close();
        }
        db.insertServerRequest(row_id, urlJsonObj, jsonObjectVars.toString(), cancel_req_tag);
        serverAvailable = prefs.getBoolean("isServerAvailable", true);
        boolean is_online = prefs.getBoolean("isOnline", true);
        if (is_online && serverAvailable) {
            processServerRequests(context);
        }
    }

    /**
     * Queues a vehicle update for vehicleUpdate.php, which carries the vehicle's active flag, the
     * driver license and the current position along with the user details.
     */
    static void postVehicleUpdate(Context context, String Url, final String TrackerName,
                                  final String TrackerPhone,
                                  final String TrackerEmail,
                                  final String Device,
                                  final String regid,
                                  final String TrackerCountry,
                                  final String TrackerAppVersion,
                                  final String vehicleUserType,
                                  final String vehicleOrgCode,
                                  final String vehicleCode,
                                  final String vehicleRoute,
                                  final String vehicleActive,
                                  final String subsGroupId,
                                  final String vehicleAdmin,
                                  final String driverLicense,
                                  final String myLatitude,
                                  final String myLongitude,
                                  final String myAltitude,
                                  final String userID
    ) throws IOException {
        final String TAG = appName + "_vehicleUpdate";
        String cancel_req_tag = TAG;
        String urlJsonObj = Url + "vehicleUpdate.php";
        String myServer = "p";
        if (!Url.contains("prod/src")) {
            myServer = "d";
        }
        final String server = myServer;

        Map<String, String> params = new HashMap<String, String>();
        params.put("flavor", "vanilla");
        params.put("name", TrackerName);
        params.put("phone", TrackerPhone);
        params.put("email", TrackerEmail);
        params.put("device", Device);
        params.put("gcm_regid", regid);
        params.put("country", TrackerCountry);
        params.put("appVersion", TrackerAppVersion);

        params.put("vehicleUserType", vehicleUserType);
        params.put("vehicleOrgCode", vehicleOrgCode);
        params.put("vehicleCode", vehicleCode);
        params.put("vehicleRoute", vehicleRoute);
        params.put("subsGroupId", subsGroupId);
        params.put("userID", userID);
        params.put("vehicleActive", vehicleActive);
        params.put("vehicleAdmin", vehicleAdmin);
        params.put("driverLicense", driverLicense);

        params.put("myLatitude", myLatitude);
        params.put("myLongitude", myLongitude);
        params.put("myAltitude", myAltitude);

        params.put("server", server);
        JSONObject jsonObjectVars = new JSONObject(params);
        String payload = jsonObjectVars.toString();
        AppUtils.addCrashKey(logTag + "_vehicleUpdate", payload, "string");
        // The id is derived the same way as in the other queued posts: the largest stored id plus
        // one, or 1 when the table is empty.
        int row_id = 1;
        if (db.getRowCount("server_requests") > 0) {
            Cursor cursor = db.getMaxId("server_requests");
            row_id = cursor.getInt(cursor.getColumnIndexOrThrow("id")) + 1;
            cursor.close();
        }
        db.insertServerRequest(row_id, urlJsonObj, jsonObjectVars.toString(), cancel_req_tag);
        serverAvailable = prefs.getBoolean("isServerAvailable", true);
        boolean is_online = prefs.getBoolean("isOnline", true);
        if (is_online && serverAvailable) {
            processServerRequests(context);
        }
    }

    /**
     * A plain holder for one send. It keeps the caller's map object itself, not a copy, so any
     * change made to that map before Volley calls getParams changes what is posted.
     */
    public static class ServerRequest {
        String url;
        Map<String, String> params;
        Context context;
        String tag;

        ServerRequest(String url, Map<String, String> params, Context context, String tag) {
            this.url = url;
            this.params = params;
            this.context = context;
            this.tag = tag;
        }
    }

}
