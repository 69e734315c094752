/*
 * Shows the vehicles registered on this phone and, for an admin, one of three organisation lists,
 * built from local tables and kept current from server replies. refreshData rebuilds both lists by
 * loading rows through the inherited loadMasterData into shared fields such as vehicleRows and
 * adminRouteRows. The list taps index into the same row order by position. switchTracking flips
 * one vehicle row's tracking flag, runs the TrackMe start or close for Driver rows, saves the row
 * and posts the change. applyAdminData rewrites the admin tables from a reply and broadcasts
 * "vehicleListUpdate", which the receiver, registered from onResume to onPause, turns into a
 * redraw.
 */
package com.teltezo.CitizensPatrol;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The "Vehicle Tracker" tab. It lists the vehicles registered on this phone (vehicle_tracking,
 * as User or Driver); a tap switches a vehicle's tracking on or off (vehicleUpdate.php, and for a
 * driver the vehicle TrackMe session). An admin also gets the organisation's routes, drivers and
 * vehicles from the admin tables, refreshed from the server (vehicleAdminRefresh.php); a tap on
 * one opens admin_edit, or for a route its stops in waypoint_mgr. The host must implement
 * FragmentListener, or onAttach throws.
 */
public class VehicleListFragment extends CitizenBaseFragment {

    View rootView;
    TextView statusText;
    ListView vehicleListView, adminListView;
    View adminPanel;
    Button adminRefreshButton, routesButton, driversButton, vehiclesButton, newButton;

    // "Route", "Driver" or "Vehicle": the admin list shown and the managerType given to admin_edit.
    private String managerType = "Route";
    // The vehicle_tracking rows in list order (layout of loadMasterData("VehicleData")).
    private final ArrayList<String[]> vehicleItems = new ArrayList<>();
    private FragmentListener listener;

    /**
     * Action "vehicleListUpdate": the admin refresh result (its reqResult, or "adminData" once the
     * admin tables were replaced) and route stop replies ("waypoints"). The lists are redrawn.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            // A message other than "adminData" or "waypoints", such as a server's reply text, is
            // shown as it is. "waypoints" and a missing message only trigger the redraw.
            if (message != null && message.equals("adminData")) statusText.setText("Admin data refreshed!");
            else if (message != null && !message.equals("waypoints")) statusText.setText(message);
            // Reloads from the tables, so rows written by applyAdminData appear at once.
            refreshData();
        }
    };

    /**
     * The framework recreates fragments through this empty public constructor, so it must stay.
     */
    public VehicleListFragment() {
    }

    /**
     * Replaces the admin tables with the lists in the admin refresh reply (JSON arrays "routes",
     * "drivers", "vehicles", "capacity", keyed by the tables' column names) and tells an open list
     * to redraw. It runs on a fresh instance (ServerUtilities), so it uses no view or activity.
     */
    public void applyAdminData(String reply) {
        AppUtils.addCrashKey(logTag + "_applyAdminData", "applyAdminData", "string");
        // Stays "adminData" unless parsing fails. The broadcast below is sent in both cases, so an
        // open list redraws either way.
        String message = "adminData";
        try {
            JSONObject jsonObject = new JSONObject(reply);
            // optJSONArray gives null for a missing key, so a reply without "routes" leaves the
            // route table as it is, while an empty array empties it.
            JSONArray rows = jsonObject.optJSONArray("routes");
            if (rows != null) {
                // Each table present in the reply is emptied first and then filled from the reply,
                // so its old rows are replaced, not merged.
                databaseHelper.deleteAdminRoutes();
                for (int i = 0; i < rows.length(); i++) {
                    // getJSONObject throws if an element is not an object. That stops the
                    // remaining work: if drivers[2] were a string, routes and drivers 0 and 1 are
                    // already written, vehicles and capacity stay untouched, and the failure text
                    // is broadcast.
                    JSONObject row = rows.getJSONObject(i);
                    // optString gives "" for a missing column, so an absent field is stored empty
                    // rather than failing the row.
                    adminRouteCodeValue = row.optString(adminRouteRouteKey);
                    adminRouteDescValue = row.optString(adminRouteRouteDescKey);
                    adminRouteActiveValue = row.optString(adminRouteTrackActiveKey);
                    // Reset to -1 before each row's save, the same value switchTracking puts back
                    // after its save of one existing row.
                    currentRowId = -1;
                    updateMasterData(adminRouteDataTag);
                }
            }
            rows = jsonObject.optJSONArray("drivers");
            if (rows != null) {
                databaseHelper.deleteAdminDrivers();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    adminDriverCodeValue = row.optString(adminDriverCodeKey);
                    adminDriverNameValue = row.optString(adminDriverNameKey);
                    adminDriverPhoneValue = row.optString(adminDriverPhoneKey);
                    adminDriverEmailValue = row.optString(adminDriverEmailKey);
                    adminDriverLicenseValue = row.optString(adminDriverLicenseKey);
                    adminDriverValidityValue = row.optString(adminDriverValidityKey);
                    adminDriverActiveVehicleValue = row.optString(adminDriverActiveVehicleKey);
                    adminDriverActiveRouteValue = row.optString(adminDriverActiveRouteKey);
                    currentRowId = -1;
                    updateMasterData(adminDriverDataTag);
                }
            }
            rows = jsonObject.optJSONArray("vehicles");
            if (rows != null) {
                databaseHelper.deleteAdminVehicles();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    adminVehicleCodeValue = row.optString(adminVehicleVehicleKey);
                    adminVehicleTypeValue = row.optString(adminVehicleVehicleTypeKey);
                    // Numbers arrive as text. number turns "12" into 12.0, and the cast gives 12;
                    // "12.9" is truncated to 12, and "" becomes 0.
                    adminVehicleCapMaxValue = (int) number(row.optString(adminVehicleCapacityMaxKey));
                    adminVehicleCapUtilValue = (int) number(row.optString(adminVehicleCapacityUtilizedKey));
                    adminVehicleLatValue = (float) number(row.optString(adminVehicleLatitudeKey));
                    adminVehicleLongValue = (float) number(row.optString(adminVehicleLongitudeKey));
                    adminVehicleAltValue = (float) number(row.optString(adminVehicleAltitudeKey));
                    adminVehicleActiveRouteValue = row.optString(adminVehicleActiveRouteKey);
                    adminVehicleActiveDNameValue = row.optString(adminVehicleActiveDriverNameKey);
                    adminVehicleActiveDPhoneValue = row.optString(adminVehicleActiveDriverPhoneKey);
                    adminVehicleActiveDEmailValue = row.optString(adminVehicleActiveDriverEmailKey);
                    currentRowId = -1;
                    updateMasterData(adminVehicleDataTag);
                }
            }
            rows = jsonObject.optJSONArray("capacity");
            if (rows != null) {
                databaseHelper.deleteAdminCapacity();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    adminCapVehicleCodeValue = row.optString(adminCapacityVehicleCodeKey);
                    adminCapRouteValue = row.optString(adminCapacityRouteCodeKey);
                    adminCapVehicleTypeValue = row.optString(adminCapacityVehicleTypeKey);
                    adminCapMaxValue = (int) number(row.optString(adminCapacityCapMaxKey));
                    adminCapUtilValue = (int) number(row.optString(adminCapacityCapUtilKey));
                    adminCapActiveValue = row.optString(adminCapacityActiveKey);
                    currentRowId = -1;
                    updateMasterData(adminCapacityDataTag);
                }
            }
        } catch (JSONException e) {
            AppUtils.recordException(e);
            message = "Admin data refresh failed!";
        }
        Intent intent = new Intent("vehicleListUpdate");
        intent.putExtra("message", message);
        // Sent through the application context, because this instance is not attached to an
        // activity.
        AppUtils.getAppContext().sendBroadcast(intent);
    }

    // An empty or unreadable number counts as 0.
    private static double number(String text) {
        // trim lets " 7 " parse. Double.parseDouble also reads forms like "1e3" as 1000.0, and
        // anything it rejects, including null, gives 0.
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private void setupViews() {
        AppUtils.addCrashKey(logTag + "_initialize", "initialize", "string");

        statusText = rootView.findViewById(R.id.vehicleStatusText);
        vehicleListView = rootView.findViewById(R.id.vehicleListView);
        adminPanel = rootView.findViewById(R.id.adminPanel);
        adminListView = rootView.findViewById(R.id.adminListView);
        adminRefreshButton = rootView.findViewById(R.id.adminRefreshButton);
        routesButton = rootView.findViewById(R.id.routesButton);
        driversButton = rootView.findViewById(R.id.driversButton);
        vehiclesButton = rootView.findViewById(R.id.vehiclesButton);
        newButton = rootView.findViewById(R.id.newButton);

        vehicleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position matches vehicleItems, which refreshData fills in label order. When
                // nothing is registered the list holds only a placeholder and is disabled, so this
                // is not reached.
                switchTracking(vehicleItems.get(position));
            }
        });

        adminRefreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Loaded first, so the post below reads the stored values rather than whatever
                // earlier loads left in the shared fields.
                loadMasterData("defaults");
                loadMasterData("subscription");
                loadMasterData("admin_Data");
                statusText.setText("Refreshing admin data...");
                // The reply is applied by applyAdminData, whose broadcast replaces this status
                // text and redraws the lists.
                ServerUtilities.postVehicleAdminRefresh(getActivity(), serverUrl, "Admin", adminOrgValue, adminActiveValue,
                        subsGroupId, adminCode, adminVehicleId);
            }
        });

        routesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // managerType picks the admin list drawn, the New button's label and the type
                // passed to admin_edit.
                managerType = "Route";
                refreshData();
            }
        });
        driversButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                managerType = "Driver";
                refreshData();
            }
        });
        vehiclesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                managerType = "Vehicle";
                refreshData();
            }
        });

        newButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // -1 stands for no existing row and goes with "New", whereas list taps pass their
                // position with "Update".
                openAdminEdit(-1, "New");
            }
        });

        adminListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Driver and Vehicle taps open the editor directly; a Route tap first asks whether
                // to edit the route or open its stops.
                if (!managerType.equals("Route")) {
                    openAdminEdit(position, "Update");
                    return;
                }
                // Reloaded so adminRouteRows is in the order refreshData drew; column 1 is the
                // value shown first in each route label.
                loadMasterData(adminRouteDataTag);
                final String route = adminRouteRows[position][1];
                new AlertDialog.Builder(getActivity())
                        .setTitle("Route: " + route)
                        .setItems(new String[]{"Edit Route", "Route Stops"}, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    openAdminEdit(position, "Update");
                                } else {
                                    Intent intent = new Intent(getActivity(), waypoint_mgr.class);
                                    intent.putExtra("org", adminOrgValue);
                                    intent.putExtra("route", route);
                                    startActivity(intent);
                                }
                            }
                        }).show();
            }
        });

        refreshData();
    }

    /**
     * rowNumber is a list position, which equals the index into the admin rows loaded for the same
     * managerType.
     */
    private void openAdminEdit(int rowNumber, String optionType) {
        Intent intent = new Intent(getActivity(), admin_edit.class);
        intent.putExtra("RowNumber", rowNumber);
        intent.putExtra("managerType", managerType);
        intent.putExtra("optionType", optionType);
        startActivity(intent);
    }

    /**
     * Switches one registered vehicle on or off. For a driver this starts or closes the vehicle
     * TrackMe session (the services then post its positions); either way the new state is saved
     * in vehicle_tracking and sent with vehicleUpdate.php.
     */
    private void switchTracking(String[] row) {
        AppUtils.addCrashKey(logTag + "_switchTracking", row[0] + " " + row[1], "string");
        // These loads refresh the shared fields that the checks, processTrackMe and
        // postVehicleUpdate below read.
        loadMasterData("defaults");
        loadMasterData("HelpRegistrationData");
        loadMasterData("HelpRequestData");
        loadMasterData("subscription");
        loadMasterData("location");
        loadMasterData("driver_Data");
        loadMasterData("admin_Data");
        // row[7] is the stored flag. Anything other than "True" counts as off, so tapping a
        // "False" or "" row activates it.
        boolean activate = !row[7].equals("True");

        if (row[1].equals("Driver")) {
            if (activate) {
                // Gated as MyLocationFragment's TrackMe start is.
                if (prefs.getBoolean("subsExpired", false) || prefs.getBoolean("limitedFunctionality", false)) {
                    TextView tv = new TextView(getActivity());
                    tv.setText(AppUtils.fromHtml(getString(R.string.subscriptionExpired)
                            + "<br/> If you would like to purchase the full version then please visit:<br/> " + getString(R.string.paidSiteURL)));
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom).setTitle("Paid Subscription/Pro Version Required:")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(AppUtils.getAvailableIconId())
                            .setView(tv).show();
                    return;
                }
                // Only one tracking session may run, so an active personal TrackMe or another
                // tracked vehicle blocks the start.
                if (trackMeActive || vehicleTrackerFlag) {
                    statusMessage = "Please stop the active tracking before starting Vehicle Tracking!!";
                    AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
                    return;
                }
                vehicleTrackerFlag = true;
                vehicleActiveName = row[4];
                vehicleActiveOrgCode = row[2];
                vehicleActiveVehCode = row[4];
                vehicleActiveRouteCode = row[5];
                vehicleActiveDriverLicense = licenseExpiry;
                // The "new" state is saved before processTrackMe is called, so the stored
                // help-request data already carries it when that runs.
                trackMeNew = true;
                trackMeStatus = "new";
                updateMasterData(helpRequestDataKey);
                processTrackMe();
            } else {
                vehicleTrackerFlag = false;
                // On closing, "closed" is saved and processed while the vehicle fields still name
                // the vehicle. The fields are cleared and saved a second time only afterwards.
                trackMeStatus = "closed";
                updateMasterData(helpRequestDataKey);
                processTrackMe();
                vehicleActiveName = "";
                vehicleActiveOrgCode = "";
                vehicleActiveVehCode = "";
                vehicleActiveRouteCode = "";
                vehicleActiveDriverLicense = "";
                updateMasterData(helpRequestDataKey);
            }
            // processTrackMe holds the vehicle's name as myName; the post carries the user's own.
            loadMasterData("HelpRegistrationData");
        }

        // Copies the tapped row into the vehicle_tracking fields with only vehicleActiveValue
        // changed; for example, a row whose [7] is "True" is saved back with "False".
        role = row[1];
        vehicleUserId = row[8];
        orgCode = row[2];
        vehicleOrgNameValue = row[3];
        route = row[4];
        registration = row[5];
        vehicleRouteDescValue = row[6];
        vehicleActiveValue = activate ? "True" : "False";
        // row[0] is the table row id and must parse as an int. It selects the row for this save,
        // and currentRowId is then put back to -1.
        currentRowId = Integer.parseInt(row[0]);
        updateMasterData(vehicleDataTag);
        currentRowId = -1;

        try {
            // The stored flag is "True"/"False", but the post sends "Yes"/"No".
            ServerUtilities.postVehicleUpdate(getActivity(), serverUrl, myName, myPhone, myEmail, deviceName, fcmToken,
                    myCountry, versionName, role, orgCode, route, registration,
                    activate ? "Yes" : "No", subsGroupId, adminCode, licenseExpiry, Double.toString(latitude),
                    Double.toString(longitude), Double.toString(currentAltitude), vehicleUserId);
        } catch (IOException e) {
            AppUtils.recordException(e);
        }
        // Redraws so the tapped row shows its new ON/OFF state.
        refreshData();
    }

    /**
     * Redraws the vehicle list (User and Driver rows) and, for an admin, the chosen admin list.
     */
    private void refreshData() {
        AppUtils.addCrashKey(logTag + "_refreshData", "refreshData", "string");

        // Cleared so positions restart at 0 and line up with the adapter built below.
        vehicleItems.clear();
        ArrayList<String> vehicleLabels = new ArrayList<>();
        for (String type : new String[]{"User", "Driver"}) {
            // role is set before each load, and the rows loaded are labelled with that type. User
            // rows come first, then Driver rows, and role is left as "Driver" after the loop.
            role = type;
            loadMasterData(vehicleDataTag);
            for (int i = 0; i < vehicleRowCount; i++) {
                vehicleItems.add(vehicleRows[i]);
                // For example, columns 3, 4 and 6 of "North", "R1", "Loop" with a flag of "True"
                // on a User row give "North: R1 / Loop (User)" and "Tracking: ON" on a second
                // line.
                vehicleLabels.add(vehicleRows[i][3] + ": " + vehicleRows[i][4] + " / " + vehicleRows[i][6] + " ("
                        + type + ")\nTracking: " + (vehicleRows[i][7].equals("True") ? "ON" : "OFF"));
            }
        }
        // The placeholder is not added to vehicleItems. The list is disabled so its tap cannot
        // index the empty vehicleItems.
        if (vehicleLabels.isEmpty()) vehicleLabels.add("No vehicle registered. Register one in Vehicle Settings.");
        vehicleListView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, vehicleLabels));
        vehicleListView.setEnabled(!vehicleItems.isEmpty());

        loadMasterData(adminDataTag);
        // Admin status rests only on adminCode: an empty code hides the whole admin panel and
        // skips building its list.
        if (adminCode.equals("")) {
            adminPanel.setVisibility(View.GONE);
            return;
        }
        adminPanel.setVisibility(View.VISIBLE);

        ArrayList<String> adminLabels = new ArrayList<>();
        // managerType is only ever "Route", "Driver" or "Vehicle", from the initializer and the
        // three buttons.
        switch (managerType) {
            case "Route":
                loadMasterData(adminRouteDataTag);
                for (int i = 0; i < adminRouteRowCount; i++)
                    adminLabels.add(adminRouteRows[i][1] + " - " + adminRouteRows[i][2]);
                break;
            case "Driver":
                loadMasterData(adminDriverDataTag);
                for (int i = 0; i < adminDriverRowCount; i++)
                    adminLabels.add(adminDriverRows[i][2] + " (" + adminDriverRows[i][1] + ")");
                break;
            case "Vehicle":
                loadMasterData(adminVehicleDataTag);
                for (int i = 0; i < adminVehicleRowCount; i++)
                    adminLabels.add(adminVehicleRows[i][1] + " - " + adminVehicleRows[i][2]);
                break;
        }
        newButton.setText("New " + managerType);
        // Label positions equal row indexes in the loaded admin arrays, which the admin list taps
        // rely on.
        adminListView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, adminLabels));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logTag = "vehicleList";

        // Uses the "RunTimeVariables" preferences, the same file other screens use; switchTracking
        // reads the subscription flags from it.
        prefs = AppUtils.getAppContext().getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.addCrashKey(logTag + "_onCreateView", "onCreateView", "string");

        rootView = inflater.inflate(R.layout.vehicle_list, container, false);
        // setupViews ends with refreshData, which reads the views, so rootView must be inflated
        // first.
        setupViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws to pick up changes made in admin_edit or waypoint_mgr. The receiver is
        // registered only while the tab is visible. From API 33, RECEIVER_NOT_EXPORTED keeps
        // broadcasts of this action from other apps out.
        refreshData();
        if (Build.VERSION.SDK_INT >= 33)
            requireContext().registerReceiver(updateReceiver, new IntentFilter("vehicleListUpdate"), Context.RECEIVER_NOT_EXPORTED);
        else
            requireContext().registerReceiver(updateReceiver, new IntentFilter("vehicleListUpdate"));
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws; the exception is recorded
            // instead of crashing the pause.
            requireContext().unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            AppUtils.recordException(e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentListener) {
            listener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface FragmentListener {
    }
}
