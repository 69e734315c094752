/*
 * Wraps one SQLite database file for the app. A single lazily built helper creates fourteen tables
 * on first open and upgrades older schemas step by step to version 9. It also offers insert,
 * delete and query helpers for each table. Callers get it through getInstance; each table method
 * fetches a readable or writable handle, stores it in the shared public database field, then runs
 * its statement. Every insert except the server request one replaces any row with the same primary
 * key. Query helpers return cursors already moved to their first row, which the caller owns and
 * must close.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teltezo.CitizensPatrol.AppUtils;

public class CitizensPatrolServer extends SQLiteOpenHelper {
    /**
     * Set on the first getInstance call and reused after that, so later calls ignore whatever
     * context they pass in.
     */
    private static CitizensPatrolServer instance;

    /**
     * Holds the handle fetched by the most recent method call; every method overwrites it before
     * use, and it stays null until some method has run, since the constructor's handle is not
     * stored here.
     */
    public SQLiteDatabase database;

    /**
     * Prefix for the key passed to AppUtils.addCrashKey in onCreate.
     */
    String logTag = "DBHelper";

    private CitizensPatrolServer(Context context) {
        // Opens MyDBName.db at schema version 9; raising this number is what makes onUpgrade run
        // on installed copies, and each new version needs a matching oldVersion step there.
        super(context,"MyDBName.db", null, 9);

        // Opening here forces onCreate or onUpgrade to run during construction, so by the time
        // getInstance returns the schema is at version 9; the returned handle is discarded and
        // each method fetches its own.
        getWritableDatabase();
    }

    /**
     * Rebuilds trackme_summary for version 2 by rename, create, copy, drop, because SQLite's ALTER
     * TABLE cannot change existing column definitions. The copy moves the old name values into the
     * new type column and leaves name at its '' default; id, date and time carry over unchanged.
     */
    private void migrateTrackmeSummaryToV2(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE trackme_summary RENAME TO trackme_summaryold");
        db.execSQL("create table trackme_summary"
                + "(id integer primary key,name TEXT NOT NULL DEFAULT '',date text,time text,type TEXT NOT NULL DEFAULT '')");
        db.execSQL("INSERT INTO trackme_summary(id , date , time , type) SELECT id , date , time , name FROM trackme_summaryold");
        // The old copy is dropped only after the data is in the new table; since onUpgrade runs
        // inside a transaction, a failure at any earlier statement rolls the whole upgrade back.
        db.execSQL("DROP TABLE trackme_summaryold");
    }

    /**
     * Rebuilds location_list for version 8 to add georad, which copied rows receive as its '100'
     * default because the INSERT does not name it. It selects geofence from the old table, so it
     * must run after migrateLocationListToV7, which first creates that column.
     */
    private void migrateLocationListToV8(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE location_list RENAME TO location_listold");
        db.execSQL(
                "create table location_list" + "(id integer primary key,name text,date text,time text,latitude text,longitude text,"
                        + "geofence text NOT NULL DEFAULT 'false',georad text NOT NULL DEFAULT '100',altitude text)");
        db.execSQL("INSERT INTO location_list(id , name , date , time , latitude , longitude , altitude , geofence) SELECT id , name , date , time , "
                + "latitude , longitude , altitude , geofence FROM location_listold");
        db.execSQL("DROP TABLE location_listold");
    }

    /**
     * Creates contact_tracking with the same columns and defaults as the contactTrackingTable case
     * in createTable; used by the version 9 upgrade step.
     */
    private void createContactTrackingTable(SQLiteDatabase db) {
        db.execSQL("create table contact_tracking"
                + "(id integer primary key,sprp_key text,type text,name text,phone text,date text,time text,latitude text,longitude text,altitude text,"
                + "status text NOT NULL DEFAULT 'Disabled',duration integer NOT NULL DEFAULT 1,unit text NOT NULL DEFAULT 'Day',request_dtm text,validity_dtm text)");
    }

    /**
     * Rebuilds location_list for version 7 to add geofence; copied rows get 'false' because
     * geofence is left out of the INSERT and its NOT NULL DEFAULT fills it. The table still has no
     * georad until the version 8 step.
     */
    private void migrateLocationListToV7(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE location_list RENAME TO location_listold");
        db.execSQL(
                "create table location_list" + "(id integer primary key,name text,date text,time text,latitude text,longitude text,"
                        + "geofence text NOT NULL DEFAULT 'false',altitude text)");
        db.execSQL("INSERT INTO location_list(id , name , date , time , latitude , longitude , altitude) SELECT id , name , date , time , "
                + "latitude , longitude , altitude FROM location_listold");
        db.execSQL("DROP TABLE location_listold");
    }

    /**
     * Rebuilds trackme_summary for version 5 to add org and route, which every copied row receives
     * as ''. It selects help_request_id from the old table, so it depends on the version 4 step
     * having created that column.
     */
    private void migrateTrackmeSummaryToV5(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE trackme_summary RENAME TO trackme_summaryold");
        db.execSQL("create table trackme_summary"
                + "(id integer primary key,type TEXT NOT NULL DEFAULT '',name TEXT NOT NULL DEFAULT '',date text,time text,org text NOT NULL DEFAULT '',route text NOT NULL DEFAULT '',help_request_id text)");
        db.execSQL("INSERT INTO trackme_summary(id , type , name , date , time , help_request_id) SELECT id , type , name , date , time , "
                + "help_request_id FROM trackme_summaryold");
        db.execSQL("DROP TABLE trackme_summaryold");
    }

    /**
     * Rebuilds vehicle_tracking for version 3 to add user_id; the INSERT copies the other nine
     * columns, so user_id is NULL in every existing row, as it has no default.
     */
    private void migrateVehicleTrackingToV3(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE vehicle_tracking RENAME TO vehicle_trackingold");
        db.execSQL(
                "create table vehicle_tracking" + "(id integer primary key,user_type text,user_id text,org text,org_name text,vehicle text,route text,"
                        + "route_desc text,track_active text,user_key text)");
        db.execSQL("INSERT INTO vehicle_tracking(id , user_type , org , org_name , vehicle , route , route_desc , "
                + "track_active , user_key) SELECT id , user_type , org , org_name , vehicle , route , route_desc , track_active , user_key FROM vehicle_trackingold");
        db.execSQL("DROP TABLE vehicle_trackingold");
    }

    /**
     * Rebuilds trackme_summary for version 4 to add help_request_id, filling it with the literal 0
     * for each copied row; the column's text affinity stores that as the text '0'.
     */
    private void migrateTrackmeSummaryToV4(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE trackme_summary RENAME TO trackme_summaryold");
        db.execSQL("create table trackme_summary"
                + "(id integer primary key,type TEXT NOT NULL DEFAULT '',name TEXT NOT NULL DEFAULT '',date text,time text,help_request_id text)");
        db.execSQL("INSERT INTO trackme_summary(id , type , name , date , time , help_request_id) SELECT id , type , name , date , time , 0 "
                + "FROM trackme_summaryold");
        db.execSQL("DROP TABLE trackme_summaryold");
    }

    /**
     * Creates waypoints for the version 6 step, matching the waypointsTable case in createTable:
     * every data column is NOT NULL and defaults to ''.
     */
    private void createWaypointsTable(SQLiteDatabase db) {
        db.execSQL("create table waypoints"
                + "(id integer primary key,org text NOT NULL DEFAULT '',route text NOT NULL DEFAULT '',"
                + "counter text NOT NULL DEFAULT '',name text NOT NULL DEFAULT '',latitude text NOT NULL DEFAULT '',"
                + "longitude text NOT NULL DEFAULT '')");
    }

    // === SERVER REQUESTS TABLE

    public final String serverRequestsTable = "server_requests";
    /**
     * Each name field here is a compile-time constant, which is what lets createTable use the
     * table-name fields as switch labels. Queries and createTable build their SQL from these, but
     * renaming one does not rename the column in an existing database unless an onUpgrade step
     * rebuilds the table.
     */
    public final String serverRequestsIdColumn = "id";
    public final String serverRequestsServerColumn = "server";
    public final String serverRequestsParamColumn = "param";
    public final String serverRequestsTagColumn = "tag";

    // === CP MASTER TABLE

    public final String cpMasterTable = "cp_master";
    /**
     * The tag column is declared unique in createTable, so getCpParamByTag returns at most one
     * row.
     */
    public final String cpMasterIdColumn = "id";
    public final String cpMasterParamColumn = "param";
    public final String cpMasterTagColumn = "tag";

    // === GROUP BROADCAST TABLE

    public final String groupBroadcastTable = "group_broadcast";
    /**
     * Message rows; getLatestGroupBroadcast and getGroupBroadcastByMessageType both rank them by
     * id, highest first.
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
    // === END GROUP BROADCAST TABLE

    // === HELPER DATA TABLE

    public final String helperDataTable = "helper_data";
    /**
     * Every helper_data column apart from the integer id is text, including latitude, longitude
     * and flags such as rejected and is_friend, so any numeric or boolean meaning is left to
     * callers.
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

    // === END HELPER DATA TABLE

    // === TRACKME SUMMARY TABLE

    public final String trackmeSummaryTable = "trackme_summary";
    /**
     * These constants are listed in a different order from the table, which places type before
     * name, so code reading a cursor must look columns up by name rather than by position.
     */
    public final String trackmeSummaryIdColumn = "id";
    public final String trackmeSummaryNameColumn = "name";
    public final String trackmeSummaryDateColumn = "date";
    public final String trackmeSummaryTimeColumn = "time";
    public final String trackmeSummaryTypeColumn = "type";
    public final String trackmeSummaryOrgColumn = "org";
    public final String trackmeSummaryRouteColumn = "route";
    public final String trackmeSummaryHelpRequestIdColumn = "help_request_id";

    // === END TRACKME SUMMARY TABLE

    // === TRACKME DETAIL TABLE

    public final String trackmeDetailTable = "trackme_detail";
    /**
     * getTrackmeDetailByKey and deleteTrackmeDetailByKey both select on detail_key; every
     * measurement, including speed and accuracy, is stored as text.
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

    // === END TRACKME DETAIL TABLE

    // === LOCATION LIST TABLE

    public final String locationListTable = "location_list";
    /**
     * geofence is a text flag defaulting to 'false' and georad a text value defaulting to '100';
     * SQLite fills them when an insert omits them.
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

    // === END LOCATION LIST TABLE

    // === CONTACT TRACKING TABLE

    public final String contactTrackingTable = "contact_tracking";
    /**
     * duration is the only integer data column and defaults to 1, with unit defaulting to 'Day'
     * and status to 'Disabled'.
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

    // === END CONTACT TRACKING TABLE

    // === VEHICLE TRACKING TABLE

    public final String vehicleTrackingTable = "vehicle_tracking";
    /**
     * track_active is text; deactivateAllVehicleTracking writes the string 'False' into it.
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

    // === END VEHICLE TRACKING TABLE

    // === ADMIN ROUTE TABLE

    public final String adminRouteTable = "admin_route";
    public final String adminRouteIdColumn = "id";
    public final String adminRouteRouteColumn = "route";
    public final String adminRouteRouteDescColumn = "route_desc";
    public final String adminRouteTrackActiveColumn = "track_active";

    // === END ADMIN ROUTE TABLE

    // === ADMIN VEHICLE TABLE

    public final String adminVehicleTable = "admin_vehicle";
    /**
     * Capacity, position and driver columns are all text, so any arithmetic on capacity_max or
     * capacity_utilized must parse the values first.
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

    // === END ADMIN VEHICLE TABLE

    // === ADMIN DRIVER TABLE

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

    // === END ADMIN DRIVER TABLE

    // === ADMIN CAPACITY TABLE

    public final String adminCapacityTable = "admin_capacity";
    /**
     * cap_max and cap_util are text as well; getAdminCapacityList sorts rows by vehicle_code, then
     * route_code.
     */
    public final String adminCapacityIdColumn = "id";
    public final String adminCapacityVehicleCodeColumn = "vehicle_code";
    public final String adminCapacityRouteCodeColumn = "route_code";
    public final String adminCapacityVehicleTypeColumn = "vehicle_type";
    public final String adminCapacityCapMaxColumn = "cap_max";
    public final String adminCapacityCapUtilColumn = "cap_util";
    public final String adminCapacityActiveColumn = "active";

    // === END ADMIN CAPACITY TABLE

    // === WAYPOINTS TABLE

    public final String waypointsTable = "waypoints";
    /**
     * counter is text, so sorting on it compares strings, not numbers.
     */
    public final String waypointsIdColumn = "id";
    public final String waypointsOrgColumn = "org";
    public final String waypointsRouteColumn = "route";
    public final String waypointsCounterColumn = "counter";
    public final String waypointsNameColumn = "name";
    public final String waypointsLatitudeColumn = "latitude";
    public final String waypointsLongitudeColumn = "longitude";

    // === END WAYPOINTS TABLE

    //Create only one instance of the DB

    public static synchronized CitizensPatrolServer getInstance(Context context) {
        // The class lock held by synchronized keeps two threads from each building a helper and
        // opening the file twice.
        if (instance == null) {
            instance = new CitizensPatrolServer(context);
        }
        return instance;
    }

    /**
     * Deletes every detail row whose detail_key equals key and returns how many went. The key is
     * bound as an argument, so it is matched as plain text; a null key makes Android's binding
     * throw instead of matching NULL rows.
     */
    public Integer deleteTrackmeDetailByKey(String key) {
        database = this.getWritableDatabase();
        return database.delete(trackmeDetailTable, trackmeDetailKeyColumn + " = ? ", new String[] { key });
    }

    /**
     * Writes one location_list row, replacing any row with the same id; a null id lets SQLite
     * assign the next rowid. A null geofence or georad breaks its NOT NULL rule, and under REPLACE
     * SQLite stores the column default instead, so null geofence becomes 'false' and null georad
     * '100'. Returns false only when the insert reports -1.
     */
    public boolean insertLocationList (Integer id, String name, String date, String time, String latitude, String longitude, String altitude, String geofence, String georad) {
        database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", id);
        contentValues.put("name", name);
        contentValues.put("date", date);
        contentValues.put("time", time);
        contentValues.put("latitude", latitude);
        contentValues.put("longitude", longitude);

        contentValues.put("geofence", geofence);
        contentValues.put("georad", georad);
        contentValues.put("altitude", altitude);
        long id_row = database.insertWithOnConflict(locationListTable, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return id_row != -1;
    }

    /**
     * Stores a param under a tag. Since tag is unique as well as id being the key, REPLACE removes
     * any existing row sharing either value first: saving tag x with id 5 when x sits under id 2
     * leaves only the id 5 row for x.
     */
    public boolean insertCpMaster (Integer id, String param, String tag) {
        database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(cpMasterIdColumn, id);
        contentValues.put(cpMasterParamColumn, param);
        contentValues.put(cpMasterTagColumn, tag);
        long id_row = database.insertWithOnConflict(cpMasterTable, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return id_row != -1;
    }

    /**
     * Writes one trackme_detail row, replacing any with the same id; detail_key is what groups
     * rows for the key-based query and delete.
     */
    public boolean insertTrackmeDetail (Integer id, String key, String name, String date, String time, String latitude, String longitude, String altitude, String speed, String accuracy) {
        database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(trackmeDetailIdColumn, id);
        contentValues.put(trackmeDetailKeyColumn, key);
        contentValues.put(trackmeDetailNameColumn, name);
        contentValues.put(trackmeDetailDateColumn, date);
        contentValues.put(trackmeDetailTimeColumn, time);
        contentValues.put(trackmeDetailLatitudeColumn, latitude);
        contentValues.put(trackmeDetailLongitudeColumn, longitude);
        contentValues.put(trackmeDetailAltitudeColumn, altitude);
        contentValues.put(trackmeDetailSpeedColumn, speed);
        contentValues.put(trackmeDetailAccuracyColumn, accuracy);
        long returned = database.insertWithOnConflict(trackmeDetailTable, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return returned != -1;
    }

    /**
     * Replaces any summary row with the same id. helpRequestId sits sixth in the parameter list,
     * before org and route, which differs from the table's column order, so callers must follow
     * this signature.
     */
    public boolean insertTrackmeSummary (Integer id, String name, String date, String time, String type, String helpRequestId, String org, String route) {
        database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(trackmeSummaryIdColumn, id);
        contentValues.put(trackmeSummaryNameColumn, name);
        contentValues.put(trackmeSummaryDateColumn, date);
        contentValues.put(trackmeSummaryTimeColumn, time);
        contentValues.put(trackmeSummaryTypeColumn, type);
        contentValues.put(trackmeSummaryOrgColumn, org);
        contentValues.put(trackmeSummaryRouteColumn, route);
        contentValues.put(trackmeSummaryHelpRequestIdColumn, helpRequestId);
        long returned = database.insertWithOnConflict(trackmeSummaryTable, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return returned != -1;
    }

    /**
     * Deletes the summary with this id and returns 0 or 1, since id is the primary key. Its
     * trackme_detail rows are left alone; a null id throws NullPointerException while unboxing for
     * Integer.toString.
     */
    public Integer deleteTrackmeSummary(Integer id) {
        database = this.getWritableDatabase();
        return database.delete(trackmeSummaryTable, trackmeSummaryIdColumn + " = ? ", new String[] { Integer.toString(id) });
    }

    /**
     * user_key is taken second but stored in the last column; every other argument maps to the
     * column of the same name, and an existing id is replaced.
     */
    public boolean insertVehicleTracking(Integer id, String user_key, String user_type, String user_id, String org, String org_name, String vehicle, String route, String route_desc, String track_active) {
        database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(vehicleTrackingIdColumn, id);
        contentValues.put(vehicleTrackingUserTypeColumn, user_type);
        contentValues.put(vehicleTrackingUserIdColumn, user_id);
        contentValues.put(vehicleTrackingOrgColumn, org);
        contentValues.put(vehicleTrackingOrgNameColumn, org_name);
        contentValues.put(vehicleTrackingVehicleColumn, vehicle);
        contentValues.put(vehicleTrackingRouteColumn, route);
        contentValues.put(vehicleTrackingRouteDescColumn, route_desc);
        contentValues.put(vehicleTrackingTrackActiveColumn, track_active);
        contentValues.put(vehicleTrackingUserKeyColumn, user_key);
        long returned = database.insertWithOnConflict(vehicleTrackingTable, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return returned != -1;
    }

    /**
     * Removes every vehicle_tracking row; the deleted count is discarded.
     */
    public void clearVehicleTracking() {
        database = this.getWritableDatabase();
        database.delete(vehicleTrackingTable, null, null);
    }

    /**
     * Writes one waypoint, replacing any with the same id; under REPLACE a null org, route,
     * counter, name or coordinate stores the '' default.
     */
    public boolean insertWaypoint(Integer id, String org, String route, String counter, String name, String latitude, String longitude) {
        database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(waypointsIdColumn, id);
        contentValues.put(waypointsOrgColumn, org);
        contentValues.put(waypointsRouteColumn, route);
        contentValues.put(waypointsCounterColumn, counter);
        contentValues.put(waypointsNameColumn, name);
        contentValues.put(waypointsLatitudeColumn, latitude);
        contentValues.put(waypointsLongitudeColumn, longitude);
        long returned = database.insertWithOnConflict(waypointsTable, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return returned != -1;
    }

    /**
     * Looks the name up in sqlite_master, whose tbl_name is set for a table and also for each
     * index or trigger on it, so DISTINCT collapses those to one row. Matching is exact and
     * case-sensitive, and a null argument becomes the string 'null' through String.valueOf.
     */
    public boolean tableExists(String table) {
        database = this.getReadableDatabase();
        String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(table) });
        if(cursor!=null) {
            // The result of moveToFirst is unused; only getCount decides the answer, and the
            // cursor is closed on both return paths.
            cursor.moveToFirst();
        }
        if(cursor!=null && cursor.getCount()>0) {
            cursor.close();
            return true;
        }
        if(cursor!=null) cursor.close();
        return false;
    }

    //***** Returns numberOfRows.
    public int getRowCount(String table) {
        // queryNumEntries counts every row and returns a long, cast here to int; the table name is
        // spliced into the SQL unquoted, so a name with no matching table throws.
        int numberOfRows = (int) DatabaseUtils.queryNumEntries(database = this.getReadableDatabase(), table);
        return numberOfRows;
    }

    public Integer deleteVehicleTracking(Integer id) {
        database = this.getWritableDatabase();
        return database.delete(vehicleTrackingTable, vehicleTrackingIdColumn + " = ? ", new String[] { Integer.toString(id) });
    }

    public Integer deleteWaypoint(Integer id) {
        database = this.getWritableDatabase();
        return database.delete(waypointsTable, waypointsIdColumn + " = ? ", new String[] { Integer.toString(id) });
    }

    public Integer deleteAllWaypoints() {
        database = this.getWritableDatabase();
        return database.delete(waypointsTable, null, null);
    }

    /**
     * Runs any SQL with no bound arguments and returns the cursor unpositioned, unlike the list
     * helpers, so the caller must move it before reading and close it afterwards.
     */
    public Cursor queryRaw(String query) {
        database = this.getReadableDatabase();
        return database.rawQuery(query, null);
    }

    /**
     * The ASC applies to route_code; vehicle_code already sorts ascending by default. As in every
     * list helper below, the cursor comes back on its first row, but for an empty table it is on
     * no row, so callers must check getCount before reading.
     */
    public Cursor getAdminCapacityList() {
        String query = "select * from " + adminCapacityTable + " Order By " + adminCapacityVehicleCodeColumn + ", " +
                adminCapacityRouteCodeColumn + " ASC ";
        database = this.getReadableDatabase();
        Cursor res = database.rawQuery(query, null, null);
        if(res!=null) {
            res.moveToFirst();
        }
        return res;
    }

    /**
     * Returns every driver sorted by name.
     */
    public Cursor getAdminDriverList() {
        database = this.getReadableDatabase();
        Cursor res = database.rawQuery("select * from " + adminDriverTable + " Order By " + adminDriverNameColumn + " ASC ", null, null);
        if(res!=null) {
            res.moveToFirst();
        }
        return res;
    }

    /**
     * Returns every route sorted by its route code.
     */
    public Cursor getAdminRouteList() {
        database = this.getReadableDatabase();
        Cursor res = database.rawQuery("select * from " + adminRouteTable + " Order By " + adminRouteRouteColumn + " ASC ", null, null);
        if(res!=null) {
            res.moveToFirst();
        }
        return res;
    }

    /**
     * Returns every vehicle sorted by its vehicle code.
     */
    public Cursor getAdminVehicleList() {
        database = this.getReadableDatabase();
        Cursor res = database.rawQuery("select * from " + adminVehicleTable + " Order By " + adminVehicleVehicleColumn + " ASC ", null, null);
        if(res!=null) {
            res.moveToFirst();
        }
        return res;
    }

    /**
     * Builds and runs CREATE TABLE for one of the fourteen known names. onCreate passes its own
     * db, because calling getWritableDatabase inside onCreate would fail as a recursive open; a
     * null db makes this fetch the writable handle instead. The statement has no IF NOT EXISTS, so
     * naming an existing table throws SQLException.
     */
    public void createTable(String tableName, SQLiteDatabase db) {
        if(db==null){
            db = this.getWritableDatabase();
        }
        String tableCreateString = "";
        // A string switch compares with equals, so a name that differs only in letter case matches
        // no case and falls to default.
        switch (tableName) {
            case serverRequestsTable:
                tableCreateString = "server_requests(" + serverRequestsIdColumn + " integer primary key, " + serverRequestsServerColumn + " text,"
                        + serverRequestsParamColumn + " text, " + serverRequestsTagColumn + " text)";
                break;
            case cpMasterTable:
                tableCreateString = cpMasterTable + "(" + cpMasterIdColumn + " integer primary key," + cpMasterParamColumn + " text,"
                        + cpMasterTagColumn + " text unique)";
                break;
            case groupBroadcastTable:
                tableCreateString = groupBroadcastTable + "(" + groupBroadcastIdColumn + " integer primary key," + groupBroadcastMessageTypeColumn + " text,"
                        + groupBroadcastMessageColumn + " text," + groupBroadcastFromColumn + " text," + groupBroadcastGroupColumn + " text,"
                        + groupBroadcastDateColumn + " text," + groupBroadcastTimeColumn + " text," + groupBroadcastPhoneColumn + " text,"
                        + groupBroadcastLatColumn + " text," + groupBroadcastLongColumn + " text," + groupBroadcastCountColumn + " text,"
                        + groupBroadcastRStatusColumn + " text," + groupBroadcastDStatusColumn + " text," + groupBroadcastHelpIdColumn + " text)";
                break;
            case helperDataTable:
                tableCreateString = "helper_data(" + helperDataIdColumn + " integer primary key," + helperDataNameColumn + " text,"
                        + helperDataDeviceColumn + " text," + helperDataPhoneColumn + " text," + helperDataLatitudeColumn + " text,"
                        + helperDataLongitudeColumn + " text," + helperDataRejectedColumn + " text," + helperDataIsFriendColumn + " text,"
                        + helperDataStatusColumn + " text," + helperDataSharePhoneColumn + " text)";
                break;
            case trackmeSummaryTable:
                // In this definition every column but id and help_request_id is NOT NULL with a ''
                // default, so a null date or time passed through a REPLACE insert is stored as ''.
                tableCreateString = "trackme_summary(" + trackmeSummaryIdColumn + " integer primary key," + trackmeSummaryTypeColumn + " text NOT NULL DEFAULT ''," +
                        trackmeSummaryNameColumn + " text NOT NULL DEFAULT ''," + trackmeSummaryDateColumn + " text NOT NULL DEFAULT ''," +
                        trackmeSummaryTimeColumn + " text NOT NULL DEFAULT ''," + trackmeSummaryOrgColumn + " text NOT NULL DEFAULT ''," +
                        trackmeSummaryRouteColumn + " text NOT NULL DEFAULT ''," + trackmeSummaryHelpRequestIdColumn + " text)";
                break;
            case trackmeDetailTable:
                tableCreateString = trackmeDetailTable + "(" + trackmeDetailIdColumn + " integer primary key," + trackmeDetailKeyColumn + " text,"
                        + trackmeDetailNameColumn + " text," + trackmeDetailDateColumn + " text," + trackmeDetailTimeColumn + " text,"
                        + trackmeDetailLatitudeColumn + " text," + trackmeDetailLongitudeColumn + " text," + trackmeDetailAltitudeColumn + " text,"
                        + trackmeDetailSpeedColumn + " text," + trackmeDetailAccuracyColumn + " text)";
                break;
            case locationListTable:
                // Matches the version 8 layout built by migrateLocationListToV8, including both
                // geofence and georad defaults.
                tableCreateString = locationListTable + "(" + locationListIdColumn + " integer primary key," + locationListNameColumn + " text,"
                        + locationListDateColumn + " text," + locationListTimeColumn + " text," + locationListLatitudeColumn + " text,"
                        + locationListLongitudeColumn + " text," + locationListGeofenceColumn + " text NOT NULL DEFAULT 'false',"
                        + locationListGeoradColumn + " text NOT NULL DEFAULT '100'," + locationListAltitudeColumn + " text)";
                break;
            case contactTrackingTable:
                tableCreateString = contactTrackingTable + "(" + contactTrackingIdColumn + " integer primary key," + contactTrackingSprpKeyColumn + " text,"
                        + contactTrackingTypeColumn + " text," + contactTrackingNameColumn + " text,"
                        + contactTrackingPhoneColumn + " text," + contactTrackingDateColumn + " text," + contactTrackingTimeColumn + " text,"
                        + contactTrackingLatitudeColumn + " text," + contactTrackingLongitudeColumn + " text,"
                        + contactTrackingAltitudeColumn + " text," + contactTrackingStatusColumn + " text NOT NULL DEFAULT 'Disabled',"
                        + contactTrackingDurationColumn + " integer NOT NULL DEFAULT 1," + contactTrackingUnitColumn + " text NOT NULL DEFAULT 'Day',"
                        + contactTrackingRequestDtmColumn + " text," + contactTrackingValidityDtmColumn + " text)";
                break;
            case vehicleTrackingTable:
                tableCreateString = vehicleTrackingTable + "(" + vehicleTrackingIdColumn + " integer primary key," + vehicleTrackingUserTypeColumn + " text,"
                        + vehicleTrackingUserIdColumn + " text," + vehicleTrackingOrgColumn + " text," + vehicleTrackingOrgNameColumn + " text,"
                        + vehicleTrackingVehicleColumn + " text," + vehicleTrackingRouteColumn + " text," + vehicleTrackingRouteDescColumn + " text,"
                        + vehicleTrackingTrackActiveColumn + " text," + vehicleTrackingUserKeyColumn + " text)";
                break;
            case adminRouteTable:
                tableCreateString = adminRouteTable + "(" + adminRouteIdColumn + " integer primary key," + adminRouteRouteColumn + " text,"
                        + adminRouteRouteDescColumn + " text," + adminRouteTrackActiveColumn + " text)";
                break;
            case adminVehicleTable:
                tableCreateString = adminVehicleTable + "(" + adminVehicleIdColumn + " integer primary key," + adminVehicleVehicleColumn + " text,"
                        + adminVehicleVehicleTypeColumn + " text," + adminVehicleCapacityMaxColumn + " text," + adminVehicleCapacityUtilizedColumn + " text,"
                        + adminVehicleLatitudeColumn + " text," + adminVehicleLongitudeColumn + " text," + adminVehicleAltitudeColumn + " text,"
                        + adminVehicleActiveRouteColumn + " text," + adminVehicleActiveDriverNameColumn + " text," + adminVehicleActiveDriverPhoneColumn + " text,"
                        + adminVehicleActiveDriverEmailColumn + " text)";
                break;
            case adminDriverTable:
                tableCreateString = adminDriverTable + "(" + adminDriverIdColumn + " integer primary key," + adminDriverCodeColumn + " text,"
                        + adminDriverNameColumn + " text," + adminDriverPhoneColumn + " text," + adminDriverEmailColumn + " text,"
                        + adminDriverLicenseColumn + " text," + adminDriverValidityColumn + " text," + adminDriverActiveVehicleColumn + " text,"
                        + adminDriverActiveRouteColumn + " text)";
                break;
            case adminCapacityTable:
                tableCreateString = adminCapacityTable + "(" + adminCapacityIdColumn + " integer primary key," + adminCapacityVehicleCodeColumn + " text,"
                        + adminCapacityRouteCodeColumn + " text," + adminCapacityVehicleTypeColumn + " text," + adminCapacityCapMaxColumn + " text,"
                        + adminCapacityCapUtilColumn + " text," + adminCapacityActiveColumn + " text)";
                break;
            case waypointsTable:
                tableCreateString = waypointsTable + "(" + waypointsIdColumn + " integer primary key," + waypointsOrgColumn + " text NOT NULL DEFAULT ''," +
                        waypointsRouteColumn + " text NOT NULL DEFAULT ''," + waypointsCounterColumn + " text NOT NULL DEFAULT ''," +
                        waypointsNameColumn + " text NOT NULL DEFAULT ''," + waypointsLatitudeColumn + " text NOT NULL DEFAULT ''," +
                        waypointsLongitudeColumn + " text NOT NULL DEFAULT '')";
                break;
            default: break;
        }
        // An empty string means no case matched, so unknown names do nothing rather than running a
        // bare create statement.
        if (tableCreateString.length() > 0) db.execSQL("create table " + tableCreateString);
    }

    /**
     * Sets track_active to the text 'False' on every vehicle_tracking row, since the where clause
     * is null, and returns the number of rows updated, 0 for an empty table.
     */
    public Integer deactivateAllVehicleTracking() {
        database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(vehicleTrackingTrackActiveColumn, "False");
        return database.update(vehicleTrackingTable, contentValues, null, null);
    }

    /**
     * Returns every contact_tracking row with no ORDER BY, so row order is whatever SQLite yields.
     */
    public Cursor getContactTrackingList() {
        database = this.getReadableDatabase();
        Cursor res = database.rawQuery("select * from " + contactTrackingTable, null, null);
        if(res!=null) {
            res.moveToFirst();
        }
        return res;
    }

    /**
     * Removes every admin_capacity row.
     */
    public Integer deleteAdminCapacity() {
        database = this.getWritableDatabase();
        return database.delete(adminCapacityTable, null, null);
    }

    /**
     * Returns every helper_data row, unordered.
     */
    public Cursor getHelperDataList() {
        database = this.getReadableDatabase();
        Cursor res = database.rawQuery("select * from " + helperDataTable, null, null);
        if(res!=null) {
            res.moveToFirst();
        }
        return res;
    }

    /**
     * Removes every admin_driver row.
     */
    public Integer deleteAdminDrivers() {
        database = this.getWritableDatabase();
        return database.delete(adminDriverTable, null, null);
    }

    /**
     * Returns the ids of rows whose column equals value. Only the value is bound; table and column
     * are spliced into the SQL text, so they should come from the name constants. Several matches
     * come back as several rows in no set order.
     */
    public Cursor queryIdByColumn(String value, String column, String table) {
        database = this.getReadableDatabase();
        Cursor res =  database.rawQuery( "select id from " + table + " WHERE " + column + " = ?", new String[] { value });
        if(res!=null) {
            res.moveToFirst();
        }
        return res;
    }

    /**
     * Removes every admin_route row.
     */
    public Integer deleteAdminRoutes() {
        database = this.getWritableDatabase();
        return database.delete(adminRouteTable, null, null);
    }

    /**
     * Selects id and messageType of the row with the largest id. On an empty table max() is NULL,
     * the equality matches nothing, and the cursor is empty.
     */
    public Cursor getLatestGroupBroadcast() {
        database = this.getReadableDatabase();
        Cursor res =  database.rawQuery( "select " + groupBroadcastIdColumn + ", " + groupBroadcastMessageTypeColumn + " from " + groupBroadcastTable + " WHERE " + groupBroadcastIdColumn + " = (SELECT max(" + groupBroadcastIdColumn + ") FROM " + groupBroadcastTable + ")", null );
        if(res!=null) {
            res.moveToFirst();
        }
        return res;
    }

    /**
     * Returns every saved location, unordered.
     */
    public Cursor getLocationList() {
        database = this.getReadableDatabase();
        Cursor res = database.rawQuery("select * from " + locationListTable, null, null);
        if(res!=null) {
            res.moveToFirst();
        }
        return res;
    }

    /**
     * Returns the param column for one tag; because tag is unique the cursor holds zero or one
     * row.
     */
    public Cursor getCpParamByTag(String cp_tag) {
        database = this.getReadableDatabase();
        Cursor res =  database.rawQuery( "select " + cpMasterParamColumn + " from " + cpMasterTable + " WHERE " + cpMasterTagColumn + " = ?", new String[] { cp_tag });
        if(res!=null) {
            res.moveToFirst();
        }
        return res;
    }

    /**
     * Returns all rows of one message type, highest id first.
     */
    public Cursor getGroupBroadcastByMessageType(String messageType) {
        database = this.getReadableDatabase();
        Cursor res =  database.rawQuery( "select * from " + groupBroadcastTable + " WHERE " + groupBroadcastMessageTypeColumn + " = ? Order By " + groupBroadcastIdColumn + " DESC", new String[] { messageType });
        if(res!=null) {
            res.moveToFirst();
        }
        return res;
    }

    /**
     * An aggregate without GROUP BY always yields exactly one row, so for an empty table the id
     * column is NULL rather than missing and callers should test isNull. With ids 3, 7 and 12 the
     * value is 12. The alias keeps the column named id for both this and getMinId.
     */
    public Cursor getMaxId(String table) {
        database = this.getReadableDatabase();
        Cursor cursor = null;
        String sql = "select max(id) as id from " + table;
        cursor = database.rawQuery(sql, new String[] {});
        if(cursor!=null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Same shape as getMaxId but with min(): ids 3, 7 and 12 give 3, and an empty table gives one
     * NULL row.
     */
    public Cursor getMinId(String table) {
        database = this.getReadableDatabase();
        Cursor cursor = null;
        String sql = "select min(id) as id from " + table;
        cursor = database.rawQuery(sql, new String[] {});
        if(cursor!=null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns the server_requests row with the smallest id, or no row when the table is empty; id
     * is the primary key, so at most one row matches. With ids 4, 5 and 9 queued this returns 4,
     * and after deleteServerRequest(4) the next call returns 5.
     */
    public Cursor getFirstServerRequest() {
        database = this.getReadableDatabase();
        Cursor res =  database.rawQuery( "select "+ serverRequestsIdColumn + ", " +
                serverRequestsServerColumn + ", " + serverRequestsParamColumn + ", " + serverRequestsTagColumn + " from " +
                serverRequestsTable + " WHERE id = (SELECT min(" + serverRequestsIdColumn + ")" +
                " FROM " + serverRequestsTable + ") ORDER BY " + serverRequestsIdColumn + " ASC" , null );
        if(res!=null) {
            res.moveToFirst();
        }
        return res;
    }

    /**
     * Returns all detail rows for one key, highest id first.
     */
    public Cursor getTrackmeDetailByKey(String key) {
        database = this.getReadableDatabase();
        Cursor res =  database.rawQuery( "select * from " + trackmeDetailTable + " WHERE " + trackmeDetailKeyColumn + " = ?  Order By " + trackmeDetailIdColumn + " DESC", new String[] { key });
        if(res!=null) {
            res.moveToFirst();
        }
        return res;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Records a crash key built from logTag before any table is made.
        AppUtils.addCrashKey(logTag + "_onCreate", "onCreate", "string");
        // Builds every table at the current schema, so a fresh install never runs onUpgrade; a
        // table added later needs both a createTable case here and an upgrade step.
        createTable(serverRequestsTable,db);
        createTable(cpMasterTable,db);
        createTable(groupBroadcastTable,db);
        createTable(helperDataTable,db);
        createTable(trackmeSummaryTable,db);
        createTable(trackmeDetailTable,db);
        createTable(locationListTable,db);
        createTable(contactTrackingTable,db);
        createTable(vehicleTrackingTable,db);
        createTable(adminRouteTable,db);
        createTable(adminVehicleTable,db);
        createTable(adminDriverTable,db);
        createTable(adminCapacityTable,db);
        createTable(waypointsTable,db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            migrateTrackmeSummaryToV2(db);
        }
        if (oldVersion < 3) {
            migrateVehicleTrackingToV3(db);
        }
        if (oldVersion < 4) {
            migrateTrackmeSummaryToV4(db);
        }
        if (oldVersion < 5) {
            migrateTrackmeSummaryToV5(db);
        }
        if (oldVersion < 6) {
            createWaypointsTable(db);
        }
        if (oldVersion < 7) {
            migrateLocationListToV7(db);
        }
        if (oldVersion < 8) {
            migrateLocationListToV8(db);
        }
        if (oldVersion < 9) {
            createContactTrackingTable(db);
        }
    }

    /**
     * Removes every admin_vehicle row.
     */
    public Integer deleteAdminVehicles() {
        database = this.getWritableDatabase();
        return database.delete(adminVehicleTable, null, null);
    }

    /**
     * Returns every summary, highest id first.
     */
    public Cursor getTrackmeSummaryList() {
        database = this.getReadableDatabase();
        Cursor res = database.rawQuery("select * from " + trackmeSummaryTable + " Order By " + trackmeSummaryIdColumn + " DESC", null, null);
        if(res!=null) {
            res.moveToFirst();
        }
        return res;
    }

    /**
     * Deletes one contact_tracking row by id; returns 0 or 1.
     */
    public Integer deleteContactTracking(Integer id) {
        database = this.getWritableDatabase();
        return database.delete(contactTrackingTable, contactTrackingIdColumn + " = ? ", new String[] { Integer.toString(id) });
    }

    /**
     * Filters on user_type and sorts by org_name, vehicle, then route_desc. SQLite's default
     * binary collation compares bytes, so uppercase text sorts ahead of lowercase: 'Zone' comes
     * before 'alpha'.
     */
    public Cursor getVehicleTrackingByUserType(String type) {
        database = this.getReadableDatabase();
        Cursor res =  database.rawQuery( "select * from " + vehicleTrackingTable + " WHERE " + vehicleTrackingUserTypeColumn + " = ?  Order By " + vehicleTrackingOrgNameColumn + ", " + vehicleTrackingVehicleColumn + ", " + vehicleTrackingRouteDescColumn + " ASC", new String[] { type });
        if(res!=null) {
            res.moveToFirst();
        }
        return res;
    }

    /**
     * Removes every helper_data row.
     */
    public Integer deleteHelperData() {
        database = this.getWritableDatabase();
        return database.delete(helperDataTable, null, null);
    }

    /**
     * counter is text, so the sort is by string: counters '2', '10' and '9' come back as '10',
     * '2', '9'.
     */
    public Cursor getWaypointsList() {
        database = this.getReadableDatabase();
        Cursor res = database.rawQuery("select * from " + waypointsTable + " Order By " + waypointsCounterColumn + " ASC ", null, null);
        if(res!=null) {
            res.moveToFirst();
        }
        return res;
    }

    /**
     * Uses plain insert, not REPLACE, so an id already in the table is kept: the constraint error
     * makes insert return -1 and this method false. A null id gets the next rowid, normally one
     * above the current largest, which keeps getFirstServerRequest returning requests in insertion
     * order.
     */
    public boolean insertServerRequest (Integer id, String server, String param, String tag) {
        database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(serverRequestsIdColumn, id);
        contentValues.put(serverRequestsServerColumn, server);
        contentValues.put(serverRequestsParamColumn, param);
        contentValues.put(serverRequestsTagColumn, tag);
        long id_row = database.insert(serverRequestsTable, null, contentValues);
        return id_row != -1;
    }

    /**
     * Writes one capacity row, replacing any with the same id.
     */
    public boolean insertAdminCapacity (Integer id, String vehicle_code, String route_code, String vehicle_type, String cap_max, String cap_util, String active) {
        database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(adminCapacityIdColumn, id);
        contentValues.put(adminCapacityVehicleCodeColumn, vehicle_code);
        contentValues.put(adminCapacityRouteCodeColumn, route_code);
        contentValues.put(adminCapacityVehicleTypeColumn, vehicle_type);
        contentValues.put(adminCapacityCapMaxColumn, cap_max);
        contentValues.put(adminCapacityCapUtilColumn, cap_util);
        contentValues.put(adminCapacityActiveColumn, active);
        long id_row = database.insertWithOnConflict(adminCapacityTable, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return id_row != -1;
    }

    /**
     * Writes one driver row, replacing any with the same id; arguments follow the table's column
     * order.
     */
    public boolean insertAdminDriver (Integer id, String code, String name, String phone, String email, String license, String validity, String active_vehicle, String active_route) {
        database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(adminDriverIdColumn, id);
        contentValues.put(adminDriverCodeColumn, code);
        contentValues.put(adminDriverNameColumn, name);
        contentValues.put(adminDriverPhoneColumn, phone);
        contentValues.put(adminDriverEmailColumn, email);
        contentValues.put(adminDriverLicenseColumn, license);
        contentValues.put(adminDriverValidityColumn, validity);
        contentValues.put(adminDriverActiveVehicleColumn, active_vehicle);
        contentValues.put(adminDriverActiveRouteColumn, active_route);
        long id_row = database.insertWithOnConflict(adminDriverTable, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return id_row != -1;
    }

    /**
     * Writes one route row, replacing any with the same id.
     */
    public boolean insertAdminRoute(Integer id, String route, String route_desc, String track_active) {
        database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(adminRouteIdColumn, id);
        contentValues.put(adminRouteRouteColumn, route);
        contentValues.put(adminRouteRouteDescColumn, route_desc);
        contentValues.put(adminRouteTrackActiveColumn, track_active);
        long id_row = database.insertWithOnConflict(adminRouteTable, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return id_row != -1;
    }

    /**
     * Deletes one saved location by id; returns 0 or 1.
     */
    public Integer deleteLocationList(Integer id) {
        database = this.getWritableDatabase();
        return database.delete(locationListTable, locationListIdColumn + " = ? ", new String[] { Integer.toString(id) });
    }

    /**
     * Writes one vehicle row, replacing any with the same id; the twelve arguments follow the
     * table's column order.
     */
    public boolean insertAdminVehicle (Integer id, String vehicle, String vehicle_type, String capacity_max, String capacity_utilized, String latitude, String longitude, String altitude, String active_route, String active_driver_name, String active_driver_phone, String active_driver_email) {
        database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(adminVehicleIdColumn, id);
        contentValues.put(adminVehicleVehicleColumn, vehicle);
        contentValues.put(adminVehicleVehicleTypeColumn, vehicle_type);
        contentValues.put(adminVehicleCapacityMaxColumn, capacity_max);
        contentValues.put(adminVehicleCapacityUtilizedColumn, capacity_utilized);
        contentValues.put(adminVehicleLatitudeColumn, latitude);
        contentValues.put(adminVehicleLongitudeColumn, longitude);
        contentValues.put(adminVehicleAltitudeColumn, altitude);
        contentValues.put(adminVehicleActiveRouteColumn, active_route);
        contentValues.put(adminVehicleActiveDriverNameColumn, active_driver_name);
        contentValues.put(adminVehicleActiveDriverPhoneColumn, active_driver_phone);
        contentValues.put(adminVehicleActiveDriverEmailColumn, active_driver_email);
        long id_row = database.insertWithOnConflict(adminVehicleTable, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return id_row != -1;
    }

    /**
     * Deletes one group broadcast by id; returns 0 or 1.
     */
    public Integer deleteGroupBroadcast(Integer id) {
        database = this.getWritableDatabase();
        return database.delete(groupBroadcastTable, groupBroadcastIdColumn + " = ? ", new String[] { Integer.toString(id) });
    }

    /**
     * Replaces any row with the same id. Under REPLACE a null status stores 'Disabled', a null
     * duration 1 and a null unit 'Day', from the column defaults.
     */
    public boolean insertContactTracking (Integer id, String sprp_key, String type, String name, String phone, String date, String time, String latitude, String longitude, String altitude, String status, Integer duration, String unit, String request_dtm, String validity_dtm) {
        database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(contactTrackingIdColumn, id);
        contentValues.put(contactTrackingSprpKeyColumn, sprp_key);
        contentValues.put(contactTrackingTypeColumn, type);
        contentValues.put(contactTrackingNameColumn, name);
        contentValues.put(contactTrackingPhoneColumn, phone);
        contentValues.put(contactTrackingDateColumn, date);
        contentValues.put(contactTrackingTimeColumn, time);
        contentValues.put(contactTrackingLatitudeColumn, latitude);
        contentValues.put(contactTrackingLongitudeColumn, longitude);
        contentValues.put(contactTrackingAltitudeColumn, altitude);
        contentValues.put(contactTrackingStatusColumn, status);
        contentValues.put(contactTrackingDurationColumn, duration);
        contentValues.put(contactTrackingUnitColumn, unit);
        contentValues.put(contactTrackingRequestDtmColumn, request_dtm);
        contentValues.put(contactTrackingValidityDtmColumn, validity_dtm);
        long id_row = database.insertWithOnConflict(contactTrackingTable, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return id_row != -1;
    }

    /**
     * Deletes one queued request by id; returns 0 or 1, and the next getFirstServerRequest call
     * then yields the next smallest id.
     */
    public Integer deleteServerRequest(Integer id) {
        database = this.getWritableDatabase();
        return database.delete(serverRequestsTable, serverRequestsIdColumn + " = ? ", new String[] { Integer.toString(id) });
    }

    /**
     * The parameter order differs from the columns: group comes before date and time, and message
     * comes after them, yet each value is stored under its own column name, so callers must follow
     * this signature.
     */
    public boolean insertGroupBroadcast (Integer id, String messageType, String group, String date, String time, String message, String from, String phone, String lat, String lng, String count, String rStatus, String dStatus, String helpRequestId) {
        database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(groupBroadcastIdColumn, id);
        contentValues.put(groupBroadcastMessageTypeColumn, messageType);
        contentValues.put(groupBroadcastMessageColumn, message);
        contentValues.put(groupBroadcastFromColumn, from);
        contentValues.put(groupBroadcastGroupColumn, group);
        contentValues.put(groupBroadcastDateColumn, date);
        contentValues.put(groupBroadcastTimeColumn, time);
        contentValues.put(groupBroadcastPhoneColumn, phone);
        contentValues.put(groupBroadcastLatColumn, lat);
        contentValues.put(groupBroadcastLongColumn, lng);
        contentValues.put(groupBroadcastCountColumn, count);
        contentValues.put(groupBroadcastRStatusColumn, rStatus);
        contentValues.put(groupBroadcastDStatusColumn, dStatus);
        contentValues.put(groupBroadcastHelpIdColumn, helpRequestId);
        long id_row = database.insertWithOnConflict(groupBroadcastTable, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return id_row != -1;
    }

    /**
     * Empties trackme_summary and then trackme_detail with two separate deletes.
     */
    public void clearTrackmeTables() {
        database = this.getWritableDatabase();
        database.delete(trackmeSummaryTable, null, null);
        database.delete(trackmeDetailTable, null, null);
    }

    // Other files call these helpers under the following names.
    public Cursor fetchTable(String table) {
        // Returns getMaxId's single-row max(id) cursor, not the table's rows.
        return getMaxId(table);
    }

    public Cursor fetchLatestMessage() {
        // Returns the id and messageType of the highest-id group broadcast.
        return getLatestGroupBroadcast();
    }

    public Integer deleteRecord(Integer id) {
        // Deletes only from group_broadcast, by id.
        return deleteGroupBroadcast(id);
    }

    public Integer deleteSummaryById(Integer id) {
        // Deletes one trackme_summary row; its detail rows stay.
        return deleteTrackmeSummary(id);
    }

    public Integer deleteDetailsByKey(String key) {
        // Deletes the trackme_detail rows with this key.
        return deleteTrackmeDetailByKey(key);
    }

    public Integer clearTable() {
        // Empties only the waypoints table.
        return deleteAllWaypoints();
    }

    /**
     * Writes one helper row, replacing any with the same id; lat and lng go to the latitude and
     * longitude columns.
     */
    public boolean insertHelperData (Integer id, String name, String device, String phone, String lat, String lng, String rejected, String is_friend, String status, String share_phone) {
        database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(helperDataIdColumn, id);
        contentValues.put(helperDataNameColumn, name);
        contentValues.put(helperDataDeviceColumn, device);
        contentValues.put(helperDataPhoneColumn, phone);
        contentValues.put(helperDataLatitudeColumn, lat);
        contentValues.put(helperDataLongitudeColumn, lng);
        contentValues.put(helperDataRejectedColumn, rejected);
        contentValues.put(helperDataIsFriendColumn, is_friend);
        contentValues.put(helperDataStatusColumn, status);
        contentValues.put(helperDataSharePhoneColumn, share_phone);
        long id_row = database.insertWithOnConflict(helperDataTable, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return id_row != -1;
    }

}
