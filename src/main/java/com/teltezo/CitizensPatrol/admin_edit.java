/*
 * Shows one form for adding, editing or deleting a route, driver or vehicle record, chosen by the
 * managerType and optionType intent extras, and sends changes through
 * ServerUtilities.postAdminFunctions. onCreate hides every panel, then shows the panel for the
 * chosen type. For "Update" it copies the selected row from adminRouteRows, adminDriverRows or
 * adminVehicleRows into the form, and locks the form when that row is marked active. The click
 * handlers share the activity fields: the add/update click fills the value fields from the inputs,
 * and the delete click reads them back from the cached row. selectedRowIndex links the row picked
 * in onCreate to a later delete or map click, and each handler calls loadMaster with a table key
 * before reading that table's rows.
 */
package com.teltezo.CitizensPatrol;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Extends CitizenBaseActivity, through which it inherits logTag, preferences, loadMaster, the
 * admin row tables with their counts, and the server and account values passed to every
 * postAdminFunctions call.
 */
public class admin_edit extends CitizenBaseActivity{

    private final String logTag3 = admin_edit.class.getSimpleName();

    /**
     * Section panels inside the three top-level panels. onCreate hides all of them first, so only
     * the sections needed by the chosen type and option end up visible.
     */
    LinearLayout routeDetailsPanel, driverDetailsPanel, driverStatusPanel, vehicleInfoPanel, vehicleMapPanel, vehicleTrackingPanel, vehicleLocationPanel, vehicleStatusPanel, vehicleCoordsPanel;
    TextView routeStatusText, driverActiveStatusText, driverExtraText, driverActiveWarningText, vehicleActiveWarningText, vehicleLatitudeText, vehicleLongitudeText, vehicleInfo1Text, vehicleInfo2Text, vehicleInfo3Text, vehicleInfo4Text;
    EditText routeNameInput, routeCodeInput, driverNameInput, driverField2Input, driverField3Input, driverField4Input, driverField5Input, driverLicenseValidityInput, vehicleNameInput, vehicleField2Input, vehicleCapacityInput;
    /**
     * One top-level panel per managerType value; onCreate makes at most one of them visible.
     */
    LinearLayout routePanel, driverPanel, vehiclePanel;
    Button resetButton, addUpdateButton, mapButton, deleteButton, backButton;

    /**
     * Sentinel meaning no row is selected. The reset click returns selectedRowIndex to it, and the
     * delete click falls back to a name search while it is in place.
     */
    private final int unsetRowIndex = -1;

    public final int vehicleOptionIndex = 3;

    /**
     * Index into the row table of the chosen type. It comes from the RowNumber extra and stays at
     * unsetRowIndex when the extra is absent.
     */
    private int selectedRowIndex = unsetRowIndex;

    /**
     * These defaults are replaced in onCreate by the intent extras. adminRole is passed unchanged
     * as the role argument of every post. optionType is rewritten by the click handlers to "New",
     * "Update" or "Delete" before each post.
     */
    public String managerType = "", adminRole = "Admin", optionType = "Update";

    /**
     * The values posted to adminFunctions.php, the last message shown and the vehicle position
     * text.
     */
    String routeName = "", routeCode = "", driverName = "", driverField2 = "", driverField3 = "", driverField4 = "", driverField5 = "", licenseValidity = "", vehicleName = "", vehicleField2 = "";
    /**
     * Posted as String.valueOf(vehicleCapacity), so route and driver posts always carry "0" here.
     */
    int vehicleCapacity = 0;
    /**
     * errorMessage is set beside each toast and holds only the latest message. The two degree
     * strings are filled once, in the vehicle "Update" branch of onCreate.
     */
    String errorMessage = "", vehicleLatitudeDegrees = "", vehicleLongitudeDegrees = "";

    @Override
    public void onBackPressed() {
        // Closes the activity with finish rather than passing the key to the superclass handler.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // logTag is the inherited field used as the prefix of every crash key this activity sets.
        logTag = admin_edit.class.getSimpleName();

        setContentView(R.layout.admin_edit);

        // The map click reads its isOnline flag from this same "RunTimeVariables" preferences
        // file.
        preferences = getSharedPreferences("RunTimeVariables", MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        // For "Update" the caller must pass a valid row index, because the row tables are indexed
        // with it directly; unsetRowIndex there would throw ArrayIndexOutOfBoundsException.
        selectedRowIndex = getIntent().getIntExtra("RowNumber", unsetRowIndex);
        // Both extras must be present: a switch on a null String throws NullPointerException.
        managerType = getIntent().getStringExtra("managerType");
        optionType = getIntent().getStringExtra("optionType");

        // Records the index and both options together, so a crash while building the form shows
        // which row and mode were requested.
        AppUtils.addCrashKey(logTag + "_onCreate", "" + selectedRowIndex + " " + managerType + " " + optionType, "string");

        routePanel = findViewById(R.id.routePanel);
        driverPanel = findViewById(R.id.driverPanel);
        vehiclePanel = findViewById(R.id.vehiclePanel);

        resetButton = findViewById(R.id.resetButton);
        mapButton = findViewById(R.id.mapButton);
        addUpdateButton = findViewById(R.id.addUpdateButton);
        deleteButton = findViewById(R.id.deleteButton);
        backButton = findViewById(R.id.backButton);

        routeDetailsPanel = findViewById(R.id.routeDetailsPanel);
        routeNameInput = findViewById(R.id.routeNameInput);
        routeCodeInput = findViewById(R.id.routeCodeInput);
        routeStatusText = findViewById(R.id.routeStatusText);

        driverDetailsPanel = findViewById(R.id.driverDetailsPanel);
        driverStatusPanel = findViewById(R.id.driverStatusPanel);
        driverNameInput = findViewById(R.id.driverNameInput);
        driverField2Input = findViewById(R.id.driverField2Input);
        driverField3Input = findViewById(R.id.driverField3Input);
        driverField4Input = findViewById(R.id.driverField4Input);
        driverField5Input = findViewById(R.id.driverField5Input);
        driverLicenseValidityInput = findViewById(R.id.driverLicenseValidityInput);
        driverExtraText = findViewById(R.id.driverExtraText);
        driverActiveStatusText = findViewById(R.id.driverActiveStatusText);
        driverActiveWarningText = findViewById(R.id.driverActiveWarningText);

        vehicleActiveWarningText = findViewById(R.id.vehicleActiveWarningText);

        vehicleInfoPanel = findViewById(R.id.vehicleInfoPanel);
        vehicleMapPanel = findViewById(R.id.vehicleMapPanel);
        vehicleTrackingPanel = findViewById(R.id.vehicleTrackingPanel);
        vehicleLocationPanel = findViewById(R.id.vehicleLocationPanel);
        vehicleStatusPanel = findViewById(R.id.vehicleStatusPanel);
        vehicleCoordsPanel = findViewById(R.id.vehicleCoordsPanel);
        vehicleNameInput = findViewById(R.id.vehicleNameInput);
        vehicleField2Input = findViewById(R.id.vehicleField2Input);
        vehicleCapacityInput = findViewById(R.id.vehicleCapacityInput);
        vehicleLatitudeText = findViewById(R.id.vehicleLatitudeText);
        vehicleLongitudeText = findViewById(R.id.vehicleLongitudeText);
        vehicleInfo1Text = findViewById(R.id.vehicleInfo1Text);
        vehicleInfo2Text = findViewById(R.id.vehicleInfo2Text);
        vehicleInfo3Text = findViewById(R.id.vehicleInfo3Text);
        vehicleInfo4Text = findViewById(R.id.vehicleInfo4Text);

        // Every section starts hidden, so the branches below only need to reveal what applies; an
        // unmatched managerType or optionType leaves the screen empty.
        routeDetailsPanel.setVisibility(View.GONE);

        routePanel.setVisibility(View.GONE);
        driverPanel.setVisibility(View.GONE);
        vehiclePanel.setVisibility(View.GONE);

        driverDetailsPanel.setVisibility(View.GONE);
        driverStatusPanel.setVisibility(View.GONE);

        vehicleInfoPanel.setVisibility(View.GONE);
        vehicleMapPanel.setVisibility(View.GONE);
        vehicleTrackingPanel.setVisibility(View.GONE);
        vehicleLocationPanel.setVisibility(View.GONE);
        vehicleStatusPanel.setVisibility(View.GONE);
        vehicleCoordsPanel.setVisibility(View.GONE);

        mapButton.setVisibility(View.GONE);

        // Only "Route", "Driver" and "Vehicle" are handled. Inside each, only "New" and "Update"
        // change the form.
        switch (managerType) {
            case "Route": {
                routePanel.setVisibility(View.VISIBLE);

                switch (optionType) {
                    // A new record starts with empty, editable inputs and no delete button, since
                    // there is no stored row to delete.
                    case "New": {
                        routeDetailsPanel.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                        addUpdateButton.setText("ADD/UPDATE");
                        break;
                    }
                    case "Update": {
                        // Loads the route table before indexing adminRouteRows. Columns used: 1 is
                        // the name, 2 the code, 3 the active flag.
                        loadMaster("admin_Route_Data");
                        routeNameInput.setText(adminRouteRows[selectedRowIndex][1]);
                        routeCodeInput.setText(adminRouteRows[selectedRowIndex][2]);

                        // The name is what the add/update click matches against existing rows, so
                        // it stays read-only while a row is being edited.
                        routeNameInput.setEnabled(false);
                        routeNameInput.setTextColor(Color.GRAY);

                        // Only the exact string "True" counts as active; "true" or an empty value
                        // leave the route editable and show "Inactive".
                        if (adminRouteRows[selectedRowIndex][3].equals("True")) {
                            // Every input is disabled in this state, so the soft keyboard is kept
                            // from opening.
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                            routeStatusText.setText("Active");

                            routeCodeInput.setEnabled(false);
                            routeCodeInput.setTextColor(Color.GRAY);

                            // Hiding both buttons is what actually blocks changes to an active
                            // route; the toast only explains it.
                            addUpdateButton.setVisibility(View.GONE);
                            deleteButton.setVisibility(View.GONE);

                            errorMessage = "Cannot update Route when it is active!!";

                            AppUtils.showToast("Cannot update Route when it is active!!", Toast.LENGTH_LONG);
                        } else routeStatusText.setText("Inactive");

                        routeDetailsPanel.setVisibility(View.VISIBLE);

                        break;
                    }
                }

                break;
            }
            case "Driver": {
                driverPanel.setVisibility(View.VISIBLE);

                switch (optionType) {
                    case "New": {
                        driverDetailsPanel.setVisibility(View.GONE);
                        driverStatusPanel.setVisibility(View.GONE);
                        driverActiveWarningText.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                        addUpdateButton.setText("ADD/UPDATE");
                        break;
                    }
                    case "Update": {
                        loadMaster("admin_Driver_Data");
                        // Driver columns 1 to 6 map to the six inputs, in order. Column 7 is the
                        // active status and column 8 is extra text.
                        driverNameInput.setText(adminDriverRows[selectedRowIndex][1]);
                        driverNameInput.setEnabled(false);
                        driverNameInput.setTextColor(Color.GRAY);

                        driverField2Input.setText(adminDriverRows[selectedRowIndex][2]);
                        driverField3Input.setText(adminDriverRows[selectedRowIndex][3]);
                        driverField4Input.setText(adminDriverRows[selectedRowIndex][4]);
                        driverField5Input.setText(adminDriverRows[selectedRowIndex][5]);
                        driverLicenseValidityInput.setText(adminDriverRows[selectedRowIndex][6]);

                        driverActiveStatusText.setText(adminDriverRows[selectedRowIndex][7]);
                        driverExtraText.setText(adminDriverRows[selectedRowIndex][8]);

                        driverActiveWarningText.setVisibility(View.GONE);

                        // Any non-empty column 7 marks the driver as active. That disables inputs
                        // 2 to 6 and hides both action buttons, while an empty value leaves them
                        // editable.
                        if (!adminDriverRows[selectedRowIndex][7].equals("")) {

                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                            driverDetailsPanel.setVisibility(View.VISIBLE);
                            driverStatusPanel.setVisibility(View.VISIBLE);

                            driverField2Input.setEnabled(false);
                            driverField2Input.setTextColor(Color.GRAY);

                            driverField3Input.setEnabled(false);
                            driverField3Input.setTextColor(Color.GRAY);

                            driverField4Input.setEnabled(false);
                            driverField4Input.setTextColor(Color.GRAY);

                            driverField5Input.setEnabled(false);
                            driverField5Input.setTextColor(Color.GRAY);

                            driverLicenseValidityInput.setEnabled(false);
                            driverLicenseValidityInput.setTextColor(Color.GRAY);

                            driverActiveWarningText.setVisibility(View.VISIBLE);
                            addUpdateButton.setVisibility(View.GONE);
                            deleteButton.setVisibility(View.GONE);

                            errorMessage = "Cannot update Driver Details when he is active!!";

                            AppUtils.showToast("Cannot update Driver Details when he is active!!", Toast.LENGTH_LONG);
                        }

                        break;
                    }
                }

                break;
            }

            case "Vehicle": {
                vehiclePanel.setVisibility(View.VISIBLE);

                switch (optionType) {
                    case "New": {
                        vehicleInfoPanel.setVisibility(View.GONE);
                        vehicleMapPanel.setVisibility(View.GONE);
                        vehicleTrackingPanel.setVisibility(View.GONE);
                        vehicleLocationPanel.setVisibility(View.GONE);
                        vehicleStatusPanel.setVisibility(View.GONE);
                        vehicleCoordsPanel.setVisibility(View.GONE);
                        vehicleActiveWarningText.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                        addUpdateButton.setText("ADD/UPDATE");
                        break;
                    }
                    case "Update": {
                        // Vehicle columns: 1 name, 2 second field, 3 capacity, 5 and 6 the
                        // coordinate pair, 8 to 11 the info lines.
                        loadMaster("admin_Vehicle_Data");

                        vehicleNameInput.setText(adminVehicleRows[selectedRowIndex][1]);
                        vehicleNameInput.setEnabled(false);
                        vehicleNameInput.setTextColor(Color.GRAY);

                        vehicleField2Input.setText(adminVehicleRows[selectedRowIndex][2]);
                        vehicleCapacityInput.setText(adminVehicleRows[selectedRowIndex][3]);

                        // Columns 5 and 6 must hold numbers, or Double.parseDouble throws here.
                        // Both calls pass the same pair and differ only in the last argument; the
                        // true result goes to the latitude view and the false one to the longitude
                        // view.
                        vehicleLatitudeDegrees = AppUtils.formatLocationInDegree(Double.parseDouble(adminVehicleRows[selectedRowIndex][5]), Double.parseDouble(adminVehicleRows[selectedRowIndex][6]), 4, true);
                        vehicleLongitudeDegrees = AppUtils.formatLocationInDegree(Double.parseDouble(adminVehicleRows[selectedRowIndex][5]), Double.parseDouble(adminVehicleRows[selectedRowIndex][6]), 4, false);

                        vehicleLatitudeText.setText(vehicleLatitudeDegrees);
                        vehicleLongitudeText.setText(vehicleLongitudeDegrees);

                        vehicleInfo1Text.setText(adminVehicleRows[selectedRowIndex][8]);
                        vehicleInfo2Text.setText(adminVehicleRows[selectedRowIndex][9]);
                        vehicleInfo3Text.setText(adminVehicleRows[selectedRowIndex][10]);
                        vehicleInfo4Text.setText(adminVehicleRows[selectedRowIndex][11]);

                        vehicleActiveWarningText.setVisibility(View.GONE);

                        // Info and map sections, plus the map button, appear for every existing
                        // vehicle whether or not it is active.
                        vehicleInfoPanel.setVisibility(View.VISIBLE);
                        vehicleMapPanel.setVisibility(View.VISIBLE);
                        mapButton.setVisibility(View.VISIBLE);

                        // A non-empty column 8 marks the vehicle as active. It reveals the
                        // tracking sections, locks the editable inputs and hides both action
                        // buttons.
                        if (!adminVehicleRows[selectedRowIndex][8].equals("")) {

                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                            vehicleTrackingPanel.setVisibility(View.VISIBLE);
                            vehicleLocationPanel.setVisibility(View.VISIBLE);
                            vehicleStatusPanel.setVisibility(View.VISIBLE);
                            vehicleCoordsPanel.setVisibility(View.VISIBLE);

                            vehicleField2Input.setEnabled(false);
                            vehicleField2Input.setTextColor(Color.GRAY);

                            vehicleCapacityInput.setEnabled(false);
                            vehicleCapacityInput.setTextColor(Color.GRAY);

                            addUpdateButton.setVisibility(View.GONE);
                            deleteButton.setVisibility(View.GONE);

                            vehicleActiveWarningText.setVisibility(View.VISIBLE);

                            errorMessage= "Cannot update Vehicle when it is active!!";

                            AppUtils.showToast("Cannot update Vehicle when it is active!!", Toast.LENGTH_LONG);
                        }

                        break;
                    }
                }
                break;
            }
        }

        addUpdateButton.setOnClickListener(new View.OnClickListener() { // Adds a new entry, or updates it when the name already exists
            @Override
            public void onClick(View view) {
                // Every click handler reuses the "_onCreate" key with a different value, so the
                // key holds the last button pressed.
                AppUtils.addCrashKey(logTag + "_onCreate", "btnUpdate", "string");

                // Starts as "New" and becomes "Update" only when the search below finds a row
                // whose column 1 equals the entered name, so this one button both adds and
                // updates.
                optionType = "New";

                // The subscription, registration, defaults and admin keys are loaded before
                // posting, because the post reads inherited values such as defaultServer,
                // registrationId, adminOrg and subsGrpId.
                loadMaster("subscription");
                loadMaster("HelpRegistrationData");
                loadMaster("defaults");

                // All value fields are cleared first, so only the current type's fields carry
                // input. For a route post, the six driver fields and both vehicle fields go out as
                // "" and capacity as "0".
                routeName = routeCode = driverName = driverField2 = driverField3 = driverField4 = driverField5 = licenseValidity = vehicleName = vehicleField2 = "";
                vehicleCapacity = 0;

                loadMaster("admin_Data");

                switch (managerType) {
                    case "Route": {
                        routeName = routeNameInput.getText().toString();
                        routeCode = routeCodeInput.getText().toString();

                        loadMaster("admin_Route_Data");
                        for (int i = 0; i < adminRouteRowCount; i++) {
                            // The match is exact: case-sensitive and untrimmed. So "Route1"
                            // matches an existing "Route1" and is sent as an update, while
                            // "route1" or "Route1 " is sent as a new record.
                            if (adminRouteRows[i][1].equals(routeName)) {
                                optionType = "Update";
                                break;
                            }
                        }

                        // Both trimmed lengths must be at least 5. For example, "  ab  " trims to
                        // 2 and is rejected, while "North" (5) passes.
                        if (routeName.trim().length() >= 5 && routeCode.trim().length() >= 5) {
                            try {
                                ServerUtilities.postAdminFunctions(getApplicationContext(), defaultServer, myDevice, registrationId, adminRole, managerType, optionType, adminOrg, adminCode, routeName, routeCode, driverName, driverField2, driverField3, driverField4, driverField5, licenseValidity, vehicleName, vehicleField2, String.valueOf(vehicleCapacity), subsGrpId, adminUserid);
                            } catch (IOException e) {
                                // An IOException is only recorded; no toast is shown, and the
                                // activity stays open with its inputs unchanged.
                                AppUtils.addCrashKey(logTag + "_btnUpdate", "1", "string");
                                AppUtils.recordException(e);
                            }
                        } else {
                            errorMessage = "Please verify the Details entered!!";
                            AppUtils.showToast("Please verify the Details entered!!", Toast.LENGTH_SHORT);
                        }
                        break;
                    }
                    case "Driver": {
                        driverName = driverNameInput.getText().toString();
                        driverField2 = driverField2Input.getText().toString();
                        driverField3 = driverField3Input.getText().toString();
                        driverField4 = driverField4Input.getText().toString();
                        driverField5 = driverField5Input.getText().toString();
                        licenseValidity = driverLicenseValidityInput.getText().toString();

                        loadMaster("admin_Driver_Data");
                        for (int i = 0; i < adminDriverRowCount; i++) {
                            if (adminDriverRows[i][1].equals(driverName)) {
                                optionType = "Update";
                                break;
                            }
                        }

                        // The date pattern check runs first and gets its own message. A value that
                        // passes must still be exactly 10 characters after trimming, which is the
                        // length of yyyy/MM/dd: 4 + 1 + 2 + 1 + 2.
                        if (!AppUtils.isValidDate(licenseValidity, "yyyy/MM/dd")) {
                            errorMessage = "Please verify the License Validity entered!!";
                            AppUtils.showToast("Please verify the License Validity entered!!", Toast.LENGTH_SHORT);
                        } else if (driverField5.trim().length() >= 5 && licenseValidity.trim().length() == 10) {
                            try {
                                ServerUtilities.postAdminFunctions(getApplicationContext(), defaultServer, myDevice, registrationId, adminRole, managerType, optionType, adminOrg, adminCode, routeName, routeCode, driverName, driverField2, driverField3, driverField4, driverField5, licenseValidity, vehicleName, vehicleField2, String.valueOf(vehicleCapacity), subsGrpId, adminUserid);
                            } catch (IOException e) {
                                AppUtils.recordException(e);
                            }
                        } else {
                            errorMessage = "Please verify the Details entered!!";
                            AppUtils.showToast("Please verify the Details entered!!", Toast.LENGTH_SHORT);
                        }
                        break;
                    }

                    case "Vehicle": {
                        vehicleName = vehicleNameInput.getText().toString();
                        vehicleField2 = vehicleField2Input.getText().toString();
                        try {
                            // An empty or non-numeric capacity, such as "12a", throws
                            // NumberFormatException. The break in the catch leaves the switch, so
                            // the name search and the post are both skipped.
                            vehicleCapacity = Integer.parseInt(vehicleCapacityInput.getText().toString());
                        } catch (NumberFormatException e) {
                            errorMessage = "Please verify the Details entered!!";
                            AppUtils.showToast("Please verify the Details entered!!", Toast.LENGTH_SHORT);
                            break;
                        }

                        loadMaster("admin_Vehicle_Data");
                        for (int i = 0; i < adminVehicleRowCount; i++) {
                            // The same exact, case-sensitive name match as for routes decides
                            // between "New" and "Update".
                            if (adminVehicleRows[i][1].equals(vehicleName)) {
                                optionType = "Update";
                                break;
                            }
                        }

                        // Name needs a trimmed length of at least 5 and the second field at least
                        // 2; capacity only had to parse as an int.
                        if (vehicleName.trim().length() >= 5 && vehicleField2.trim().length() >= 2) {
                            try {
                                ServerUtilities.postAdminFunctions(getApplicationContext(), defaultServer, myDevice, registrationId, adminRole, managerType, optionType, adminOrg, adminCode, routeName, routeCode, driverName, driverField2, driverField3, driverField4, driverField5, licenseValidity, vehicleName, vehicleField2, String.valueOf(vehicleCapacity), subsGrpId, adminUserid);
                            } catch (IOException e) {
                                AppUtils.recordException(e);
                            }
                        } else {
                            errorMessage = "Please verify the Details entered!!";
                            AppUtils.showToast("Please verify the Details entered!!", Toast.LENGTH_SHORT);
                        }
                    }
                }
            }
        });

        // Deletes the record for the chosen type, using values copied from the cached row rather
        // than from the inputs. It then closes the activity whatever the outcome.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.addCrashKey(logTag + "_onCreate", "btnDelete", "string");

                loadMaster("subscription");
                loadMaster("HelpRegistrationData");
                loadMaster("defaults");

                loadMaster("admin_Data");

                // Set before the switch, so every post made from this click carries "Delete".
                optionType = "Delete";

                switch (managerType) {
                    case "Route": {
                        loadMaster("admin_Route_Data");

                        // With no row selected, as after a reset, it searches for the name left in
                        // routeName by the last add/update click. That is "" if none was made, so
                        // only a row with an empty name would match.
                        if (selectedRowIndex == unsetRowIndex) {
                            for (int i = 0; i < adminRouteRowCount; i++) {
                                if (adminRouteRows[i][1].equals(routeName)) {
                                    selectedRowIndex = i;
                                    break;
                                }
                            }
                        }

                        // If the search found nothing, the index is still unsetRowIndex and the
                        // user is asked to refresh instead.
                        if (selectedRowIndex >= 0) {
                            // Uses the same exact "True" active test as onCreate. An active route
                            // is never posted for deletion.
                            if (adminRouteRows[selectedRowIndex][3].equals("True")) {
                                loadMaster("admin_Route_Data");

                                errorMessage = "Cannot delete route when tracking is active!!";
                                AppUtils.showToast("Cannot delete route when tracking is active!!", Toast.LENGTH_LONG);
                                break;
                            } else {
                                // Name and code come from the cached row, so edits typed into the
                                // inputs are ignored by a delete.
                                routeName = adminRouteRows[selectedRowIndex][1];
                                routeCode = adminRouteRows[selectedRowIndex][2];

                                // Repeats the add/update length rule on the stored values, so a
                                // row saved with shorter values cannot be deleted from here.
                                if (routeName.trim().length() >= 5 && routeCode.trim().length() >= 5) {
                                    try {
                                        ServerUtilities.postAdminFunctions(getApplicationContext(), defaultServer, myDevice, registrationId, adminRole, managerType, optionType, adminOrg, adminCode, routeName, routeCode, driverName, driverField2, driverField3, driverField4, driverField5, licenseValidity, vehicleName, vehicleField2, String.valueOf(vehicleCapacity), subsGrpId, adminUserid);
                                    } catch (IOException e) {
                                        AppUtils.recordException(e);
                                    }
                                } else {
                                    errorMessage = "Please verify the Details entered!!";
                                    AppUtils.showToast("Please verify the Details entered!!", Toast.LENGTH_SHORT);
                                }
                            }
                        } else {
                            errorMessage = "Please refresh the Details entered before Delete!!";
                            AppUtils.showToast("Please refresh the Details entered before Delete!!", Toast.LENGTH_SHORT);
                            break;
                        }
                        break;
                    }
                    case "Driver": {
                        loadMaster("admin_Driver_Data");

                        // With no row selected, it falls back to the driverName held from the last
                        // add/update click.
                        if (selectedRowIndex == unsetRowIndex) {
                            for (int i = 0; i < adminDriverRowCount; i++) {
                                if (adminDriverRows[i][1].equals(driverName)) {
                                    selectedRowIndex = i;
                                    break;
                                }
                            }
                        }

                        if (selectedRowIndex >= 0) {
                            // A non-empty column 7 blocks the delete, matching the lock applied in
                            // onCreate.
                            if (!adminDriverRows[selectedRowIndex][7].equals("")) {

                                loadMaster("admin_Driver_Data");

                                errorMessage = "Cannot delete Driver when tracking is active!!";
                                AppUtils.showToast("Cannot delete Driver when tracking is active!!", Toast.LENGTH_LONG);
                                break;
                            } else {
                                // Posts the stored columns 1 to 6 in the same order the add/update
                                // click reads them from the inputs.
                                driverName = adminDriverRows[selectedRowIndex][1];
                                driverField2 = adminDriverRows[selectedRowIndex][2];
                                driverField3 = adminDriverRows[selectedRowIndex][3];
                                driverField4 = adminDriverRows[selectedRowIndex][4];
                                driverField5 = adminDriverRows[selectedRowIndex][5];
                                licenseValidity = adminDriverRows[selectedRowIndex][6];

                                // Same rule as add/update: fifth field at least 5 characters and
                                // license validity exactly 10, both trimmed; the date format
                                // itself is not checked here.
                                if (driverField5.trim().length() >= 5 && licenseValidity.trim().length() == 10) {
                                    try {
                                        ServerUtilities.postAdminFunctions(getApplicationContext(), defaultServer, myDevice, registrationId, adminRole, managerType, optionType, adminOrg, adminCode, routeName, routeCode, driverName, driverField2, driverField3, driverField4, driverField5, licenseValidity, vehicleName, vehicleField2, String.valueOf(vehicleCapacity), subsGrpId, adminUserid);
                                    } catch (IOException e) {
                                        AppUtils.recordException(e);
                                    }
                                } else {
                                    errorMessage = "Please verify the Details entered!!";
                                    AppUtils.showToast("Please verify the Details entered!!", Toast.LENGTH_SHORT);
                                }
                            }
                        } else {
                            errorMessage = "Please refresh the Details entered before Delete!!";
                            AppUtils.showToast("Please refresh the Details entered before Delete!!", Toast.LENGTH_SHORT);
                            break;
                        }
                        break;
                    }
                    case "Vehicle": {
                        loadMaster("admin_Vehicle_Data");

                        // With no row selected, it falls back to the vehicleName held from the
                        // last add/update click.
                        if (selectedRowIndex == unsetRowIndex) {
                            for (int i = 0; i < adminVehicleRowCount; i++) {
                                if (adminVehicleRows[i][1].equals(vehicleName)) {
                                    selectedRowIndex = i;
                                    break;
                                }
                            }
                        }

                        if (selectedRowIndex >= 0) {
                            // A non-empty column 8 blocks the delete, matching the lock applied in
                            // onCreate.
                            if (!adminVehicleRows[selectedRowIndex][8].equals("")) {

                                loadMaster("admin_Vehicle_Data");

                                errorMessage = "Cannot delete Vehicle when tracking is active!!";
                                AppUtils.showToast("Cannot delete Vehicle when tracking is active!!", Toast.LENGTH_LONG);
                                break;
                            } else {

                                vehicleName = adminVehicleRows[selectedRowIndex][1];
                                vehicleField2 = adminVehicleRows[selectedRowIndex][2];
                                // Column 3 must hold an integer string; a NumberFormatException
                                // here is not caught and escapes the click.
                                vehicleCapacity = Integer.parseInt(adminVehicleRows[selectedRowIndex][3]);

                                if (vehicleName.trim().length() >= 5 && vehicleField2.trim().length() >= 2) {
                                    try {
                                        ServerUtilities.postAdminFunctions(getApplicationContext(), defaultServer, myDevice, registrationId, adminRole, managerType, optionType, adminOrg, adminCode, routeName, routeCode, driverName, driverField2, driverField3, driverField4, driverField5, licenseValidity, vehicleName, vehicleField2, String.valueOf(vehicleCapacity), subsGrpId, adminUserid);
                                    } catch (IOException e) {
                                        AppUtils.recordException(e);
                                    }
                                } else {
                                    errorMessage = "Please verify the Details entered!!";
                                    AppUtils.showToast("Please verify the Details entered!!", Toast.LENGTH_SHORT);
                                }
                            }
                        } else {
                            errorMessage = "Please refresh the Details entered before Delete!!";
                            AppUtils.showToast("Please refresh the Details entered before Delete!!", Toast.LENGTH_SHORT);
                            break;
                        }
                    }
                }
                // Every break above only leaves the switch, so this runs after a successful post,
                // a blocked delete or a failed lookup alike. The toast is shown as the form
                // closes.
                finish();
            }
        });

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.addCrashKey(logTag + "_onCreate", "btnMap", "string");

                // Needs a valid selectedRowIndex, which holds because the map button is shown only
                // in the vehicle "Update" branch and hidden again by reset. Parsing and
                // re-printing normalises the numbers, e.g. "12.50" is sent as "12.5".
                String str = "&x=" + Double.parseDouble(adminVehicleRows[selectedRowIndex][5])
                        + "&y=" + Double.parseDouble(adminVehicleRows[selectedRowIndex][6])
                        + "&n=" + adminVehicleRows[selectedRowIndex][1]
                        + "&m=Yes";

                // Both sides are lower-cased, so the match ignores case. The s flag is appended
                // before encoding, so it travels inside k. With NO_PADDING a 10-byte string
                // encodes to 14 characters instead of 16, and NO_WRAP keeps the result on one line
                // for the URL.
                if (defaultServer.toLowerCase().contains("/Prod/src/".toLowerCase()))
                    str = str + "&s=p";
                else str = str + "&s=d";

                // The map parameters travel Base64-encoded in the "k" query parameter
                final String googleMapLink = trackmeServer + "my_location.html?k=" + Base64.encodeToString(str.getBytes(), Base64.NO_WRAP | Base64.NO_PADDING);

                // The title uses the stored name from column 1, not the text currently in the name
                // input.
                String title = "Vehicle Location: " + adminVehicleRows[selectedRowIndex][1];

                // A missing isOnline key counts as online, so the map opens unless the flag has
                // been stored as false.
                if (preferences.getBoolean("isOnline", true)) {
                    // The map activity receives the built link as "url" and the caption as
                    // "title".
                    Intent mapIntent = new Intent(AppUtils.getAppContext(), map.class);
                    mapIntent.putExtra("url", googleMapLink);
                    mapIntent.putExtra("title", title);
                    startActivity(mapIntent);
                } else {
                    errorMessage = "Please check your internet connection!!\nCannot get the related map!!";
                    AppUtils.showToast("Please check your internet connection!!\nCannot get the related map!!", Toast.LENGTH_LONG);
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            // Clears the form and returns it to its "add" state
            @Override
            public void onClick(View view) {
                AppUtils.addCrashKey(logTag + "_onCreate", "btnReset", "string");

                // Clearing the index means a later delete falls back to the name search instead of
                // using the row opened in onCreate.
                selectedRowIndex = unsetRowIndex;

                switch (managerType) {
                    case "Route": {
                        // setText(null) empties the input; the resulting blank text fails the
                        // length checks if the form is submitted as is.
                        routeNameInput.setText(null);
                        routeCodeInput.setText(null);

                        // The status returns to "Inactive" even though its panel is hidden, so the
                        // text is correct if the panel is shown again.
                        routeStatusText.setText("Inactive");

                        routeDetailsPanel.setVisibility(View.GONE);

                        // Re-enables inputs and restores black text, undoing the gray, disabled
                        // state set for a loaded or active row.
                        routeNameInput.setEnabled(true);
                        routeNameInput.setTextColor(Color.BLACK);
                        routeCodeInput.setEnabled(true);
                        routeCodeInput.setTextColor(Color.BLACK);

                        // The add/update button may have been hidden by the active-row lock, so it
                        // is shown again; delete is hidden, as in "New" mode.
                        addUpdateButton.setVisibility(View.VISIBLE);
                        addUpdateButton.setText("ADD/UPDATE");
                        deleteButton.setVisibility(View.GONE);
                        break;
                    }
                    case "Driver": {
                        driverNameInput.setText(null);
                        driverField2Input.setText(null);
                        driverField3Input.setText(null);
                        driverField4Input.setText(null);
                        driverField5Input.setText(null);
                        driverLicenseValidityInput.setText(null);

                        // Status and extra texts are cleared along with the inputs, so no previous
                        // driver's active state stays on screen.
                        driverExtraText.setText(null);
                        driverActiveStatusText.setText(null);
                        driverDetailsPanel.setVisibility(View.GONE);
                        driverStatusPanel.setVisibility(View.GONE);

                        driverNameInput.setEnabled(true);
                        driverNameInput.setTextColor(Color.BLACK);

                        driverField2Input.setEnabled(true);
                        driverField2Input.setTextColor(Color.BLACK);

                        driverField3Input.setEnabled(true);
                        driverField3Input.setTextColor(Color.BLACK);

                        driverField4Input.setEnabled(true);
                        driverField4Input.setTextColor(Color.BLACK);

                        driverField5Input.setEnabled(true);
                        driverField5Input.setTextColor(Color.BLACK);

                        driverLicenseValidityInput.setEnabled(true);
                        driverLicenseValidityInput.setTextColor(Color.BLACK);

                        addUpdateButton.setVisibility(View.VISIBLE);
                        addUpdateButton.setText("ADD/UPDATE");
                        deleteButton.setVisibility(View.GONE);
                        break;
                    }

                    case "Vehicle": {
                        vehicleNameInput.setText(null);
                        vehicleField2Input.setText(null);
                        vehicleCapacityInput.setText(null);

                        // Position and info views are cleared as well as the inputs, since they
                        // were filled from the previously loaded row.
                        vehicleLatitudeText.setText(null);
                        vehicleLongitudeText.setText(null);

                        vehicleInfo1Text.setText(null);
                        vehicleInfo2Text.setText(null);
                        vehicleInfo3Text.setText(null);
                        vehicleInfo4Text.setText(null);

                        vehicleInfoPanel.setVisibility(View.GONE);
                        vehicleMapPanel.setVisibility(View.GONE);
                        vehicleTrackingPanel.setVisibility(View.GONE);
                        vehicleLocationPanel.setVisibility(View.GONE);
                        vehicleStatusPanel.setVisibility(View.GONE);
                        vehicleCoordsPanel.setVisibility(View.GONE);

                        vehicleNameInput.setEnabled(true);
                        vehicleNameInput.setTextColor(Color.BLACK);

                        vehicleField2Input.setEnabled(true);
                        vehicleField2Input.setTextColor(Color.BLACK);

                        vehicleCapacityInput.setEnabled(true);
                        vehicleCapacityInput.setTextColor(Color.BLACK);

                        // Hiding the map button keeps the map click from indexing the row table
                        // with the now unset index.
                        mapButton.setVisibility(View.GONE);

                        addUpdateButton.setVisibility(View.VISIBLE);
                        addUpdateButton.setText("ADD/UPDATE");
                        deleteButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without saving, the same as the system back action.
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
