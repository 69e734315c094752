package com.teltezo.CitizensPatrol;

import android.webkit.JavascriptInterface;

import java.io.IOException;

/**
 * The JavaScript bridge that the map screen registers as "Android" for its web page.
 * A "Save_Loc" page hands back the point the user picked (generic_alert alert8 shows it), and a
 * "Route" page adds a route stop through routeWayPoint.php ("Add"); map's receiver shows the reply.
 */
public class MapWebAppInterface {
    private final map mapActivity;

    MapWebAppInterface(map mapActivity) {
        this.mapActivity = mapActivity;
    }

    /**
     * Keeps the picked point for alert8 and closes the map. The screen that opened the map shows
     * alert8 on its next resume while AppUtils.mapLocationSelected is set.
     */
    @JavascriptInterface
    public void saveLocation(String latitude, String longitude) {
        AppUtils.addCrashKey(map.logTag + "_saveLocation", latitude + "," + longitude, "string");
        AppUtils.mapLatitude = latitude;
        AppUtils.mapLongitude = longitude;
        AppUtils.mapLocationSelected = true;
        closeMap();
    }

    /**
     * Posts a new stop of map.route. map.extra1..6 hold the server URL, organisation, admin code,
     * subscription group, user id and registration id loaded by map. The stop is kept in the
     * waypoint fields, which map's receiver saves when the reply reports the stop's counter, and
     * waypoint_mgr refreshes its list when it is shown again.
     */
    @JavascriptInterface
    public void addWayPoint(String name, String latitude, String longitude) {
        AppUtils.addCrashKey(map.logTag + "_addWayPoint", name, "string");
        mapActivity.waypointsOrg = map.extra2;
        mapActivity.waypointsRoute = map.route;
        mapActivity.waypointsName = name;
        mapActivity.waypointsLatitude = latitude;
        mapActivity.waypointsLongitude = longitude;
        try {
            ServerUtilities.postRouteWayPoint(mapActivity, map.extra1, map.extra2, map.route, name, latitude, longitude,
                    map.extra3, map.extra4, map.extra5, "", map.extra6, "Add");
        } catch (IOException e) {
            AppUtils.recordException(e);
        }
        AppUtils.unusedFlagV = true;
    }

    /**
     * Closes the map page.
     */
    @JavascriptInterface
    public void closeMap() {
        mapActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapActivity.onBackPressed();
            }
        });
    }
}
