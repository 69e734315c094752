/*
 * Vehicle setup screen where the user picks a role (User, Driver or Admin), enters organization,
 * vehicle, route, registration, license or admin details, asks the server to look them up, and
 * then registers them. setupViews binds the widgets and wires the role, Submit and Register
 * handlers. Submit validates the form, copies it into fields shared with the base class, and posts
 * a lookup; refreshReceiver later stores a broadcast reply and calls refreshData to show it.
 * Register checks the stored vehicle and admin data for a duplicate, saves locally by role and
 * posts a registration, using values captured at Submit (vehicleId and the cached fields) rather
 * than the live inputs. The receiver is registered only between onResume and onPause, and the
 * ViewPager listener lives from setupViews until onDestroyView.
 */
package com.teltezo.CitizensPatrol;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;

/**
 * Nearly all state read and written here, such as role, orgCode, subscriptionOrgCode, vehicleRows
 * and the loadMasterData and updateMasterData helpers, is not declared in this class, so it comes
 * from the base class and is shared with it.
 */
public class VehicleSetupFragment extends CitizenBaseFragment {

    /**
     * Set in onAttach from the host context and cleared in onDetach; nothing else in this class
     * reads it.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Both are filled by refreshReceiver; serverMessage decides which panel refreshData shows.
     */
    String registeredVehicleName, serverMessage;
    /**
     * Assigned in onCreateView before setupViews runs, because every findViewById in setupViews
     * goes through it.
     */
    View rootView;
    final Context activityContext = getActivity();
    /**
     * Snapshot of the Driver and Admin entries taken at Submit, and for drivers refreshed in
     * refreshData after a found vehicle. Register copies these back over the shared fields, so it
     * saves what was last submitted rather than whatever those fields hold when the button is
     * pressed.
     */
    String cachedDriverOrgCode,cachedLicenseNumber,cachedLicenseExpiry,cachedAdminOrgCode,cachedAdminPassword,cachedLicenseState;
    TextView infoLabelOne,infoLabelTwo,infoLabelThree,statusMessage2,roleLabel,detailsHeader;
    EditText orgCodeInput,vehicleNumberInput,routeInput,registrationInput,licenseInput,licenseExpiryInput,adminCodeInput;
    RadioGroup roleGroup;
    RadioButton selectedRole;
    Button submitButton,registerButton,miscButton,mainButton;
    LinearLayout vehicleDetailsLayout,vehicleStatusLayout,driverExtraLayout,driverLayout,adminLayout,userLayout,routeLayout,vehicleInfoLayout;
    ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Only vehicleId starts as an empty string, and the two arguments stay null when the fragment
     * has no arguments bundle. vehicleId holds the trimmed vehicle number from the last Submit and
     * is the key Register compares and posts, so before any Submit it is empty.
     */
    private String firstArgument,secondArgument,vehicleId = "";

    /**
     * Handles the refresh_vehicle_data broadcast. Extras param1 to param6 overwrite the
     * organization name, address, route description, registered vehicle name, driver validity and
     * server message, in that order, and then refreshData redraws the panels. A reply that arrives
     * while the fragment is paused is not received, because the receiver is registered only while
     * resumed.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("message");
            vehicleOrgNameValue = intent.getStringExtra("param1");
            vehicleAddressValue = intent.getStringExtra("param2");
            vehicleRouteDescValue = intent.getStringExtra("param3");
            registeredVehicleName = intent.getStringExtra("param4");
            vehicleDriverValidity = intent.getStringExtra("param5");
            serverMessage = intent.getStringExtra("param6");
            refreshData();
        }
        };

    /**
     * Empty public constructor, which the platform uses when it re-creates the fragment; setup
     * values arrive through getArguments in onCreate instead.
     */
    public VehicleSetupFragment() {
    }

    /**
     * Runs once per view creation, from onCreateView. It loads the stored data sets, binds the
     * widgets, decides whether the role picker is shown, pre-fills the org code and vehicle
     * number, and attaches the input, role, Submit, Register and navigation listeners.
     */
    private void setupViews() {

            AppUtils.addCrashKey(logTag + "_initialize", "initialize", "string");
            // The named data sets are loaded first, before the subscription, vehicle and admin
            // fields are read further down in this method.
            loadMasterData("HelpRequestData");
            loadMasterData("HelpRegistrationData");
            loadMasterData("StatisticsData");
            loadMasterData("subscription");
            loadMasterData("defaults");
            loadMasterData("VehicleData");
            loadMasterData("admin_Data");
            versionName = AppUtils.getVersion();

            roleGroup = (RadioGroup) rootView.findViewById(R.id.roleGroup);
            orgCodeInput = (EditText) rootView.findViewById(R.id.orgCodeInput);
            vehicleNumberInput = (EditText) rootView.findViewById(R.id.vehicleNumberInput);
            routeInput = (EditText) rootView.findViewById(R.id.routeInput);
            registrationInput = (EditText) rootView.findViewById(R.id.registrationInput);
            licenseInput = (EditText) rootView.findViewById(R.id.licenseInput);
            licenseExpiryInput = (EditText) rootView.findViewById(R.id.licenseExpiryInput);
            adminCodeInput = (EditText) rootView.findViewById(R.id.adminCodeInput);
            infoLabelOne = (TextView) rootView.findViewById(R.id.infoLabelOne);
            infoLabelTwo = (TextView) rootView.findViewById(R.id.infoLabelTwo);
            infoLabelThree = (TextView) rootView.findViewById(R.id.infoLabelThree);
            statusMessage2 = (TextView) rootView.findViewById(R.id.statusMessage2);
            roleLabel = (TextView) rootView.findViewById(R.id.roleLabel);
            detailsHeader = (TextView) rootView.findViewById(R.id.detailsHeader);
            submitButton = (Button) rootView.findViewById(R.id.submitButton);
            registerButton = (Button) rootView.findViewById(R.id.registerButton);
            miscButton = (Button) rootView.findViewById(R.id.miscButton);
            mainButton = (Button) rootView.findViewById(R.id.mainButton);
            vehicleDetailsLayout = (LinearLayout) rootView.findViewById(R.id.vehicleDetailsLayout);
            vehicleStatusLayout = (LinearLayout) rootView.findViewById(R.id.vehicleStatusLayout);
            driverLayout = (LinearLayout) rootView.findViewById(R.id.driverLayout);
            driverExtraLayout = (LinearLayout) rootView.findViewById(R.id.driverExtraLayout);
            adminLayout = (LinearLayout) rootView.findViewById(R.id.adminLayout);
            userLayout = (LinearLayout) rootView.findViewById(R.id.userLayout);
            routeLayout = (LinearLayout) rootView.findViewById(R.id.routeLayout);
            vehicleInfoLayout = (LinearLayout) rootView.findViewById(R.id.vehicleInfoLayout);

            // The role picker is shown only when both conditions hold. Otherwise it is hidden and
            // role is forced to User, so the User branches of the Submit and Register handlers are
            // the ones taken.
            if (AppUtils.isFreeVersion && subscriptionStatus.equals("Active"))
            {
                roleGroup.setVisibility(View.VISIBLE);
                roleLabel.setVisibility(View.VISIBLE);
            }
            else
            {
                roleGroup.setVisibility(View.GONE);
                roleLabel.setVisibility(View.GONE);
                role="User";
            }

            // This is the first of seven identical watchers, one on each input. Any keystroke in
            // any field hides both result panels and restores the required-fields hint, so a
            // result from an earlier lookup is never left on screen beside changed input.
            orgCodeInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    vehicleStatusLayout.setVisibility(View.GONE);
                    vehicleDetailsLayout.setVisibility(View.GONE);
                    statusMessage2.setVisibility(View.VISIBLE);
                    statusMessage2.setText("****\nAll Fields are Required and Case Sensitive!!\n****");
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            vehicleNumberInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    vehicleStatusLayout.setVisibility(View.GONE);
                    vehicleDetailsLayout.setVisibility(View.GONE);
                    statusMessage2.setVisibility(View.VISIBLE);
                    statusMessage2.setText("****\nAll Fields are Required and Case Sensitive!!\n****");
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            routeInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    vehicleStatusLayout.setVisibility(View.GONE);
                    vehicleDetailsLayout.setVisibility(View.GONE);
                    statusMessage2.setVisibility(View.VISIBLE);
                    statusMessage2.setText("****\nAll Fields are Required and Case Sensitive!!\n****");
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            registrationInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    vehicleStatusLayout.setVisibility(View.GONE);
                    vehicleDetailsLayout.setVisibility(View.GONE);
                    statusMessage2.setVisibility(View.VISIBLE);
                    statusMessage2.setText("****\nAll Fields are Required and Case Sensitive!!\n****");
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            licenseInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    vehicleStatusLayout.setVisibility(View.GONE);
                    vehicleDetailsLayout.setVisibility(View.GONE);
                    statusMessage2.setVisibility(View.VISIBLE);
                    statusMessage2.setText("****\nAll Fields are Required and Case Sensitive!!\n****");
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            licenseExpiryInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    vehicleStatusLayout.setVisibility(View.GONE);
                    vehicleDetailsLayout.setVisibility(View.GONE);
                    statusMessage2.setVisibility(View.VISIBLE);
                    statusMessage2.setText("****\nAll Fields are Required and Case Sensitive!!\n****");
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            adminCodeInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    vehicleStatusLayout.setVisibility(View.GONE);
                    vehicleDetailsLayout.setVisibility(View.GONE);
                    statusMessage2.setVisibility(View.VISIBLE);
                    statusMessage2.setText("****\nAll Fields are Required and Case Sensitive!!\n****");
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Initial hint shown before any lookup; refreshData either replaces its text with the
            // server message or hides it when details come back.
            statusMessage2.setVisibility(View.VISIBLE);
            statusMessage2.setText("****\nAll Fields are Required and Case Sensitive!!\n****");
            // Sets a thread policy that permits all operations on the current thread from here on,
            // so StrictMode does not flag later disk or network work done on this thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // When the subscription carries an organization code, the field is filled with it and
            // locked (gray and disabled). Submit still compares the entered code against the
            // subscription code.
            if(!subscriptionOrgCode.equals(""))
            {
                orgCodeInput.setText(subscriptionOrgCode);
                orgCodeInput.setTextColor(Color.GRAY);
                orgCodeInput.setEnabled(false);
            }

            // Pre-fills the vehicle number from column 8 of the last vehicle row; for example,
            // with vehicleRowCount 3 it reads vehicleRows[2][8]. The admin vehicle id is used only
            // when there are no rows.
            if(vehicleRowCount > 0)
            {
                vehicleNumberInput.setText(vehicleRows[vehicleRowCount - 1][8]);
            }
            else if(!adminVehicleId.equals(""))
            {
                vehicleNumberInput.setText(adminVehicleId);
            }

            // Result panels and the driver-only sections start hidden; the role listener and
            // refreshData reveal them later.
            vehicleDetailsLayout.setVisibility(View.GONE);
            vehicleStatusLayout.setVisibility(View.GONE);
            driverLayout.setVisibility(View.GONE);
            driverExtraLayout.setVisibility(View.GONE);

            // The ViewPager belongs to the activity's layout, so the activity's views must already
            // exist. The listener is kept in a field so that onDestroyView can remove this same
            // instance.
            viewPager = (ViewPager) getActivity().findViewById(R.id.viewPager);
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };
            viewPager.addOnPageChangeListener(pageChangeListener);

            // On a role change, the role is read from the checked button's label, the result
            // panels are reset, the vehicle and admin data sets are reloaded, and the layout is
            // rebuilt for User, Driver or Admin.
            roleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The button is found in the activity's view tree by the checked id. An empty
                    // label falls back to User. A label that matches none of the three cases
                    // leaves the layout as the reset above left it.
                    selectedRole = (RadioButton) getActivity().findViewById(checkedId);
                    role = (String) selectedRole.getText();

                    if(role.equals(""))
                    {
                        role="User";
                    }

                    vehicleStatusLayout.setVisibility(View.GONE);
                    vehicleDetailsLayout.setVisibility(View.GONE);
                    statusMessage2.setVisibility(View.VISIBLE);
                    statusMessage2.setText("****\nAll Fields are Required and Case Sensitive!!\n****");
                    loadMasterData("VehicleData");
                    loadMasterData("admin_Data");

                    switch(role) {

                        // User hides the admin and driver sections, shows route entry and unlocks
                        // the vehicle number. It then repeats the org-code lock and vehicle
                        // pre-fill from setup, because an earlier Driver or Admin selection may
                        // have changed those fields.
                        case "User":

                            adminLayout.setVisibility(View.GONE);
                            userLayout.setVisibility(View.VISIBLE);
                            routeLayout.setVisibility(View.VISIBLE);
                            driverLayout.setVisibility(View.GONE);
                            driverExtraLayout.setVisibility(View.GONE);
                            detailsHeader.setText("Route Details:");
                            vehicleNumberInput.setTextColor(Color.BLACK);
                            vehicleNumberInput.setEnabled(true);

                            if(!subscriptionOrgCode.equals(""))
                            {
                                orgCodeInput.setText(subscriptionOrgCode);
                                orgCodeInput.setTextColor(Color.GRAY);
                                orgCodeInput.setEnabled(false);
                            }

                            if(vehicleRowCount > 0)
                            {
                                vehicleNumberInput.setText(vehicleRows[vehicleRowCount - 1][8]);
                            }
                            else if(!adminVehicleId.equals(""))
                            {
                                vehicleNumberInput.setText(adminVehicleId);
                            }

                            break;

                        case "Driver":

                            // The driver data set is loaded before the license fields are read
                            // below.
                            loadMasterData("driver_Data");
                            adminLayout.setVisibility(View.GONE);
                            userLayout.setVisibility(View.VISIBLE);
                            routeLayout.setVisibility(View.VISIBLE);
                            driverLayout.setVisibility(View.VISIBLE);
                            driverExtraLayout.setVisibility(View.VISIBLE);
                            // Copied from the subscription without the empty check used elsewhere,
                            // so an empty subscription code clears the field.
                            orgCodeInput.setText(subscriptionOrgCode);

                            // A stored expiry marks a known license: both license fields are
                            // filled and the number is locked. With no expiry stored, the number
                            // stays editable.
                            if(!licenseExpiry.equals(""))
                            {
                                licenseExpiryInput.setText(licenseExpiry);
                                licenseInput.setText(licenseNumber);
                                licenseInput.setTextColor(Color.GRAY);
                                licenseInput.setEnabled(false);
                            }
                            else
                            {
                                licenseInput.setTextColor(Color.BLACK);
                                licenseInput.setEnabled(true);
                            }

                            // A stored admin vehicle id fills and locks the vehicle number;
                            // otherwise it stays editable.
                            if(!adminVehicleId.equals(""))
                            {
                                vehicleNumberInput.setText(adminVehicleId);
                                vehicleNumberInput.setTextColor(Color.GRAY);
                                vehicleNumberInput.setEnabled(false);
                            }
                            else
                            {
                                vehicleNumberInput.setTextColor(Color.BLACK);
                                vehicleNumberInput.setEnabled(true);
                            }

                            // With no stored vehicle rows and no admin org, every lock set above
                            // is undone so a first-time driver can type both values. This check
                            // runs last, so it overrides the two branches above.
                            if(vehicleRowCount == 0 && adminOrgValue.equals(""))
                            {
                                vehicleNumberInput.setTextColor(Color.BLACK);
                                vehicleNumberInput.setEnabled(true);
                                licenseInput.setTextColor(Color.BLACK);
                                licenseInput.setEnabled(true);
                            }

                            detailsHeader.setText("Vehicle Details:");
                            break;

                        case "Admin":

                            // Admin shows only the admin section and always locks the org code to
                            // the subscription code, even when that code is empty.
                            loadMasterData("admin_Data");
                            adminLayout.setVisibility(View.VISIBLE);
                            userLayout.setVisibility(View.GONE);
                            routeLayout.setVisibility(View.GONE);
                            driverLayout.setVisibility(View.GONE);
                            driverExtraLayout.setVisibility(View.GONE);
                            orgCodeInput.setText(subscriptionOrgCode);
                            orgCodeInput.setTextColor(Color.GRAY);
                            orgCodeInput.setEnabled(false);

                            // A stored admin code is shown and locked; otherwise the admin code
                            // field stays editable.
                            if(!adminCode.equals(""))
                            {
                                adminCodeInput.setText(adminCode);
                                adminCodeInput.setTextColor(Color.GRAY);
                                adminCodeInput.setEnabled(false);
                            }
                            else
                            {
                                adminCodeInput.setTextColor(Color.BLACK);
                                adminCodeInput.setEnabled(true);
                            }

                            if(!adminVehicleId.equals(""))
                            {
                                vehicleNumberInput.setText(adminVehicleId);
                                vehicleNumberInput.setTextColor(Color.GRAY);
                                vehicleNumberInput.setEnabled(false);
                            }
                            else
                            {
                                vehicleNumberInput.setTextColor(Color.BLACK);
                                vehicleNumberInput.setEnabled(true);
                            }

                            // Load the vehicle data as a driver would see it, then restore the role
                            String rolePrefix = role;
                            // role must be restored before the switch ends, because Submit and
                            // Register branch on it and would otherwise take the Driver paths.
                            role = "Driver";
                            loadMasterData("VehicleData");

                            // Checked after the reload done as Driver, so the result depends on
                            // the rows loaded for that role. For example, with zero rows and an
                            // empty adminOrgValue, the vehicle number becomes editable even if the
                            // admin id locked it a few lines earlier.
                            if(vehicleRowCount == 0 && adminOrgValue.equals(""))
                            {
                                vehicleNumberInput.setTextColor(Color.BLACK);
                                vehicleNumberInput.setEnabled(true);
                            }

                            role = rolePrefix;
                            detailsHeader.setText("Organization Details:");

                            break;
                    }
                }
            });

            // Validates the form for the current role, writes the trimmed values into the shared
            // fields and posts a details lookup. Nothing here reads a reply; the panels change
            // only when refreshReceiver delivers one.
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Both data sets are reloaded before the form values are copied over the
                    // shared fields.
                    loadMasterData("VehicleData");
                    loadMasterData("admin_Data");
                    switch(role) {

                        case "User":

                            // User clears licenseExpiry and adminCode, but licenseNumber keeps
                            // whatever value it last held and is still sent in the post.
                            orgCode = orgCodeInput.getText().toString().trim();
                            vehicleId = vehicleNumberInput.getText().toString().trim();
                            vehicleUserId = vehicleId;
                            route = routeInput.getText().toString().trim();
                            registration = registrationInput.getText().toString().trim();
                            licenseExpiry = "";
                            adminCode = "";

                            // The subscription check comes first. It fails only when a
                            // subscription code exists and differs from the entered one, for
                            // example ABCD1234 against ABCD1235. An empty subscription code skips
                            // it.
                            if(!subscriptionOrgCode.equals("") && !orgCode.equals(subscriptionOrgCode))
                            {
                                statusMessage = "Organization Code does not match Subscription Organization Code!!";
                                showToast("Organization Code does not match Subscription Organization Code!!",Toast.LENGTH_LONG);
                            }
                            else if (orgCode.trim().length() < 8 || route.trim().length() < 5 || registration.trim().length() < 5 || vehicleId.trim().length() < 1)
                            {
                                // Reached when any minimum length fails: org code at least 8
                                // characters, route and registration at least 5, and vehicle
                                // number at least 1. For example, a route of 4 characters is
                                // rejected.
                                statusMessage = "Please verify the Details entered!!";
                                showToast("Please verify the Details entered!!",Toast.LENGTH_SHORT);
                            }
                            else {
                                try {
                                    // An IOException from the post is recorded. The panel reset
                                    // below runs either way, leaving the hint visible.
                                    ServerUtilities.postVehicleGetDetails(getActivity(), serverUrl, myName, myPhone, myEmail, deviceName, fcmToken, myCountry, versionName, role, orgCode, route, registration, licenseNumber, licenseExpiry, subsGroupId, adminCode, vehicleId);
                                } catch (IOException e) {
                                    AppUtils.recordException(e);
                                }
                                statusMessage2.setVisibility(View.VISIBLE);
                                vehicleDetailsLayout.setVisibility(View.GONE);
                                vehicleStatusLayout.setVisibility(View.GONE);
                            }
                            break;

                        case "Driver":

                            // The org code field feeds both vehicleDriverOrg and orgCode. The
                            // driver's entries and the current validity are also copied into the
                            // cached fields, which Register copies back later.
                            route = routeInput.getText().toString().trim();
                            registration = registrationInput.getText().toString().trim();
                            vehicleDriverOrg = orgCodeInput.getText().toString().trim();
                            vehicleId = vehicleNumberInput.getText().toString().trim();
                            vehicleUserId = vehicleId;
                            licenseNumber = licenseInput.getText().toString().trim();
                            licenseExpiry = licenseExpiryInput.getText().toString().trim();
                            orgCode = vehicleDriverOrg;
                            adminCode = "";
                            // Takes vehicleDriverValidity as it stands; refreshReceiver sets that
                            // field from param5.
                            cachedLicenseState = vehicleDriverValidity;
                            cachedLicenseExpiry = licenseExpiry;
                            cachedLicenseNumber = licenseNumber;
                            cachedDriverOrgCode = orgCode;

                            if(!subscriptionOrgCode.equals("") && !orgCode.equals(subscriptionOrgCode))
                            {
                                statusMessage = "Organization Code does not match Subscription Organization Code!!";
                                showToast("Organization Code does not match Subscription Organization Code!!",Toast.LENGTH_LONG);
                            }
                            else if (orgCode.trim().length() < 8 || route.trim().length() < 5 || registration.trim().length() < 5 || licenseNumber.trim().length() < 5 ||  licenseExpiry.trim().length() < 5 || vehicleId.trim().length() < 1 )
                            {
                                // Drivers also need a license number and an expiry of at least 5
                                // characters each, on top of the User minimums. For example, a
                                // 4-character expiry fails.
                                statusMessage = "Please verify the Details entered!!";
                                showToast("Please verify the Details entered!!",Toast.LENGTH_SHORT);
                            }
                            else
                            {
                                try {
                                    // vehicleDriverOrg equals orgCode at this point, so the post
                                    // carries the same org as the checks above.
                                    ServerUtilities.postVehicleGetDetails(getActivity(),serverUrl,myName,myPhone,myEmail,deviceName,fcmToken,myCountry,versionName,role,vehicleDriverOrg,route,registration,licenseNumber,licenseExpiry,subsGroupId,adminCode,vehicleId);
                                } catch (IOException e) {
                                    AppUtils.recordException(e);
                                }
                                statusMessage2.setVisibility(View.VISIBLE);
                                vehicleDetailsLayout.setVisibility(View.GONE);
                                vehicleStatusLayout.setVisibility(View.GONE);
                            }
                            break;

                        case "Admin":

                            // Admin clears route, registration and licenseExpiry, but
                            // licenseNumber keeps its last value and is posted. The org code and
                            // admin code are cached for the duplicate check in Register.
                            adminOrgValue = orgCodeInput.getText().toString().trim();
                            vehicleId = vehicleNumberInput.getText().toString().trim();
                            adminCode = adminCodeInput.getText().toString().trim();
                            orgCode = adminOrgValue;
                            route = "";
                            registration = "";
                            licenseExpiry = "";
                            cachedAdminOrgCode = orgCode;
                            cachedAdminPassword = adminCode;

                            if(!subscriptionOrgCode.equals("") && !orgCode.equals(subscriptionOrgCode))
                            {
                                statusMessage = "Organization Code does not match Subscription Organization Code!!";
                                showToast("Organization Code does not match Subscription Organization Code!!",Toast.LENGTH_LONG);
                            }
                            else if (adminOrgValue.trim().length() < 8 || adminCode.trim().length() < 5 || vehicleId.trim().length() < 1 )
                            {
                                // Admin needs an org code of at least 8 characters, an admin code
                                // of at least 5 and a non-empty vehicle number; route and
                                // registration are not checked.
                                statusMessage = "Please verify the Details entered!!";
                                showToast("Please verify the Details entered!!",Toast.LENGTH_SHORT);
                            }
                            else
                            {
                                try {
                                    ServerUtilities.postVehicleGetDetails(getActivity(),serverUrl,myName,myPhone,myEmail,deviceName,fcmToken,myCountry,versionName,role,orgCode,route,registration,licenseNumber,licenseExpiry,subsGroupId,adminCode,vehicleId);
                                } catch (IOException e) {
                                    AppUtils.recordException(e);
                                }
                                statusMessage2.setVisibility(View.VISIBLE);
                                vehicleDetailsLayout.setVisibility(View.GONE);
                                vehicleStatusLayout.setVisibility(View.GONE);
                            }
                            break;
                    }
                }
            });

            // Decides whether the entry is already stored. If not, it saves the entry locally
            // according to role and posts the registration. It acts on vehicleId and the shared
            // fields from the last Submit, not on the current text in the inputs.
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Boolean flag = false;
                    loadMasterData("VehicleData");
                    loadMasterData("admin_Data");

                    // An admin counts as registered when the stored admin org, the stored admin
                    // code and the admin vehicle id all equal the values cached at the last
                    // Submit.
                    if(role.equals("Admin") && adminOrgValue.equals(cachedAdminOrgCode) && adminCode.equals(cachedAdminPassword) && adminVehicleId.equals(vehicleId)) {
                        flag = true;
                    }

                    else
                    {
                        // A row matches when its columns 2, 4 and 5 equal orgCode, route and
                        // registration, and a match on any row sets flag. An Admin whose stored
                        // values differ also reaches this loop, but the role check rejects every
                        // row, so flag stays false for it.
                        for (int i = 0; i < vehicleRowCount; i++) {
                            if (!role.equals("Admin") && orgCode.equals(vehicleRows[i][2]) && route.equals(vehicleRows[i][4]) && registration.equals(vehicleRows[i][5])) {
                                if(!flag) {
                                    flag = true;
                                }
                            }
                        }
                    }

                    // A duplicate only shows a message; nothing is saved or posted.
                    if(flag)
                    {
                        if(role.equals("Admin"))
                        {
                            statusMessage="You are already registered as Admin!!";
                            showToast("You are already registered as Admin!!",Toast.LENGTH_SHORT);
                        }
                        else
                        {
                            statusMessage="Vehicle is already registered!!";
                            showToast("Vehicle is already registered!!",Toast.LENGTH_SHORT);
                        }
                    }
                    else
                    {
                        try {

                            // Drivers are saved inactive, with the org, license and validity
                            // values restored from the cache filled at Submit or by refreshData.
                            // If no admin vehicle id is stored yet, this vehicle id becomes it and
                            // the admin data set is saved as well.
                            if (role.equals("Driver")) {
                                vehicleActiveValue = "False";
                                vehicleDriverOrg = cachedDriverOrgCode;
                                licenseNumber = cachedLicenseNumber;
                                licenseExpiry = cachedLicenseExpiry;
                                vehicleDriverValidity = cachedLicenseState;
                                updateMasterData("VehicleData");

                                if(adminVehicleId.equals("")) {
                                    adminVehicleId = vehicleId;
                                    updateMasterData("admin_Data");
                                }
                                // Cleared after the saves and before the post, so drivers always
                                // post an empty admin code.
                                adminCode = "";

                            }
                            else if (role.equals("Admin")) {
                                // Admin marks both the vehicle and the admin as active and saves
                                // only the admin data set. Route and registration are blanked, so
                                // the post carries them empty.
                                vehicleActiveValue = "True";
                                adminActiveValue = "True";
                                route = "";
                                registration = "";
                                adminOrgValue = cachedAdminOrgCode;
                                adminCode = cachedAdminPassword;
                                adminVehicleId = vehicleId;
                                updateMasterData("admin_Data");
                            }
                            else
                            {
                                // Users are saved as active in the vehicle data set, with an empty
                                // admin code.
                                vehicleActiveValue = "True";
                                adminCode = "";
                                updateMasterData("VehicleData");
                            }

                            // Posted for every role once the local save is done. An IOException
                            // thrown anywhere in the try is recorded, and any step after the
                            // throw, including this post, is skipped.
                            ServerUtilities.postVehicleRegister(getActivity(),serverUrl,myName,myPhone,myEmail,deviceName,fcmToken,myCountry,versionName,role,orgCode,route,registration,subsGroupId,adminCode,vehicleId);

                        } catch (IOException e) {
                            AppUtils.recordException(e);
                        }
                    }
                }
            });

            // Both navigation buttons start the target activity with a tab index and finish the
            // host activity, so Back does not return to this screen.
            miscButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MiscActivity.class);
                    intent.putExtra("TabNumber",settingsTab);
                    startActivity(intent);
                    getActivity().finish();
                }
            });

            mainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra("TabNumber",homeTab);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
    }

    /**
     * Called by refreshReceiver once the reply fields are stored. It rewrites two driver error
     * texts, then picks a panel by an exact match on serverMessage.
     */
    private void refreshData() {

            AppUtils.addCrashKey(logTag + "_refreshData", "refreshData", "string");

            // The comparisons are exact and case-sensitive. A message that differs by any
            // character falls through to the last branch and is shown as sent.
            if(role.equals("Driver") && serverMessage.equals("License is expired"))
            {
                serverMessage = "Your License has expired. Please reach out to your admin to get it updated and then retry!!";
            }

            if(role.equals("Driver") && serverMessage.equals("License Details not found"))
            {
                serverMessage = "Please check your License/Organization/Subscription details as the combination does not match with Server!!";
            }

            // For a found vehicle, the three labels get the organization name, address and route
            // description. For a driver, the submitted values are cached and the driver data set
            // is saved, so a later Register copies back the values that produced this match.
            if (serverMessage.equals("Vehicle details found!")) {
                vehicleDetailsLayout.setVisibility(View.VISIBLE);
                vehicleStatusLayout.setVisibility(View.VISIBLE);
                statusMessage2.setVisibility(View.GONE);
                infoLabelOne.setText(vehicleOrgNameValue);
                infoLabelTwo.setText(vehicleAddressValue);
                infoLabelThree.setText(vehicleRouteDescValue);
                vehicleInfoLayout.setVisibility(View.VISIBLE);

                if(role.equals("Driver")) {
                    cachedDriverOrgCode = vehicleDriverOrg;
                    cachedLicenseNumber = licenseNumber;
                    cachedLicenseExpiry = licenseExpiry;
                    cachedLicenseState = vehicleDriverValidity;
                    updateMasterData("driver_Data");
                }
            }
            else if (serverMessage.equals("Admin Details found!")) {
                // An admin result reuses the first two labels and hides the vehicle info block.
                vehicleDetailsLayout.setVisibility(View.VISIBLE);
                vehicleStatusLayout.setVisibility(View.VISIBLE);
                statusMessage2.setVisibility(View.GONE);
                infoLabelOne.setText(vehicleOrgNameValue);
                infoLabelTwo.setText(vehicleAddressValue);
                vehicleInfoLayout.setVisibility(View.GONE);
            }
            else
            {
                // Any other message, including the two rewritten driver errors, replaces the hint
                // text; the panels keep their current visibility.
                statusMessage2.setText(serverMessage);
            }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here because onCreate runs before onCreateView, and the crash keys in setupViews and
        // refreshData are built from this prefix.
        logTag = "vehicle_tracker_setup";
        // The arguments are read only when a bundle was supplied.
        if (getArguments() != null) {
            firstArgument = getArguments().getString("param1");
            secondArgument = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            AppUtils.addCrashKey(logTag + "_onCreateView", "onCreateView", "string");
            // Inflated without attaching to the container, since the fragment framework attaches
            // the returned view itself. setupViews must come after this line because it reads
            // every view through rootView.
            rootView = inflater.inflate(R.layout.fragment_vehicle_setup, container, false);
            setupViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the same listener instance added in setupViews, so a re-created view does not
        // stack listeners on the activity's ViewPager.
        viewPager.removeOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the reference to the host context taken in onAttach.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume. Unregistering a receiver that was never
        // registered throws, and here that is recorded rather than passed on.
        try {
            getContext().unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            AppUtils.recordException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
            getContext().registerReceiver(refreshReceiver,
                    new IntentFilter("refresh_vehicle_data"), Context.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            AppUtils.recordException(e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Until the app is marked as registered, a permissions dialog appears each time the host
        // activity is created. Enable hands off to checkPermissions, and Cancel closes the
        // activity.
        if (!appRegistered) {
            // The icon is optional; a null id leaves the dialog without one.
            Integer iconId = AppUtils.getAvailableIconId();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

            builder.setTitle("Permissions Required");
            if (iconId != null) builder.setIcon(iconId);
            builder.setMessage(R.string.permissions_required_message);

            builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkPermissions();
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });

            builder.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host does not implement the interface, rather than later.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Declares no methods, so implementing it only satisfies the check in onAttach.
     */
    public interface OnFragmentInteractionListener {
    }

}
