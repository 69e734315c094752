/*
 * Shows and edits the user's subscription on one ViewPager tab. onCreateView inflates the layout,
 * and initViews binds the widgets, calls refreshData and wires the listeners. refreshData loads
 * the stored "subscription", "HelpRegistrationData" and "defaults" records, marks an overdue
 * Active subscription as Expired, and sets texts, check states and visibilities from the status.
 * The group check box switches between read-only organization/group text and editable inputs. The
 * action button either resets the stored subscription or submits a new one, writing master data
 * and posting to the server. onResume refreshes and registers a receiver for
 * "refresh_subscription" broadcasts, and onPause unregisters it.
 */
package com.teltezo.CitizensPatrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The host context must implement SubscriptionFragmentListener, or onAttach throws. Subscription
 * state is kept in inherited fields that loadMasterData and updateMasterData fill and save.
 */
public class SubscriptionFragment extends CitizenBaseFragment implements View.OnClickListener {

    private String argument1;
    private String argument2;
    private SubscriptionFragmentListener listener;
    /**
     * These status strings are compared with the inherited subscriptionStatus through equals,
     * which is case-sensitive, so a stored status must match them exactly.
     */
    private String statusActive = "Active";
    private String statusInactive = "Inactive";
    private String statusValidating = "Validating";
    private String statusRejected = "Rejected";
    private String statusExpired = "Expired";

    /**
     * Set to the radio button that the typeGroup listener last reported as checked.
     */
    Button selectedRadio;
    Button actionButton;
    RadioGroup typeGroup;
    TextView statusText;
    TextView validityText;
    TextView organizationText;
    TextView groupIdText;
    TextView detailsText;
    TextView labelText;
    TextView messageText;

    ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    View rootView;
    EditText orgInput;
    EditText groupIdInput;
    CheckBox groupCheck;
    CheckBox resetCheck;
    LinearLayout resetLayout;
    LinearLayout statusLayout;

    /**
     * Registered in onResume and unregistered in onPause. Broadcasts are expected to carry a
     * "message" extra, and only the value "refresh" has any effect.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");

            if ("refresh".equals(message)) {
                refreshData();
            }
        }
    };

    /**
     * Must run after rootView is inflated, because every lookup goes through it. refreshData runs
     * here before any listener is attached, so its first typeGroup.check call does not trigger the
     * type toast. Later refreshes from onResume or the receiver do trigger it, but only when the
     * selection actually changes, because RadioGroup ignores re-checking the same id.
     */
    private void initViews() {

        AppUtils.addCrashKey(logTag + "_initialize", "initialize", "string");
        actionButton = rootView.findViewById(R.id.actionButton);
        typeGroup = rootView.findViewById(R.id.typeGroup);
        statusText = rootView.findViewById(R.id.statusText);
        validityText = rootView.findViewById(R.id.validityText);
        labelText = rootView.findViewById(R.id.labelText);
        organizationText = rootView.findViewById(R.id.organizationText);
        groupIdText = rootView.findViewById(R.id.groupIdText);
        messageText = rootView.findViewById(R.id.messageText);
        orgInput = rootView.findViewById(R.id.orgInput);
        groupIdInput = rootView.findViewById(R.id.groupIdInput);
        groupCheck = rootView.findViewById(R.id.groupCheck);
        resetCheck = rootView.findViewById(R.id.resetCheck);
        resetLayout = rootView.findViewById(R.id.resetLayout);
        statusLayout = rootView.findViewById(R.id.statusLayout);
        detailsText = rootView.findViewById(R.id.detailsText);

        refreshData();

        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The subscription type is taken from the button's label, so the labels must match
                // the "Individual" test below and the one in refreshData.
                selectedRadio = (RadioButton) getActivity().findViewById(checkedId);
                subsType = (String) selectedRadio.getText();

                if (subsType.equals("Individual")) {
                    try {
                        statusMessage = "Subscription Type Selected: " + subsType + " !!\n" + "\nIndividual subscription currently not available!!!";
                        AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        statusMessage = "Subscription Type Selected: " + subsType + " !!";
                        AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                updateMasterData("subscription");
            }
        });

        // Checked means editing mode: the inputs and action button are shown in place of the
        // stored text. Programmatic setChecked calls do not fire this click listener, which is why
        // refreshData repeats the same layout logic.
        groupCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupCheck.isChecked()) {
                    labelText.setText("Group ID:");
                    organizationText.setVisibility(View.GONE);
                    groupIdText.setVisibility(View.GONE);
                    orgInput.setVisibility(View.VISIBLE);
                    groupIdInput.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    resetCheck.setVisibility(View.VISIBLE);
                    messageText.setText(getString(R.string.groupIdHint));
                    messageText.setVisibility(View.VISIBLE);
                    if (groupId.trim().length() > 0 && subsGroupId.trim().length() > 0) {
                        resetCheck.setVisibility(View.VISIBLE);
                        resetLayout.setVisibility(View.VISIBLE);
                    } else {
                        resetCheck.setVisibility(View.GONE);
                        resetLayout.setVisibility(View.GONE);
                    }
                } else {
                    labelText.setText("Organization:");
                    organizationText.setVisibility(View.VISIBLE);
                    groupIdText.setVisibility(View.VISIBLE);
                    orgInput.setVisibility(View.GONE);
                    groupIdInput.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    resetCheck.setVisibility(View.GONE);
                    resetLayout.setVisibility(View.GONE);
                    // For statuses other than Active or Validating, messageText keeps whatever
                    // text and visibility it already had.
                    if (subscriptionStatus.equals(statusActive)) {
                        messageText.setVisibility(View.GONE);
                    } else if (subscriptionStatus.equals(statusValidating)) {
                        messageText.setText(R.string.validatingNotice);
                        messageText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // This only relabels the button. The action handler reads resetCheck.isChecked() again
        // when the button is clicked.
        resetCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resetCheck.isChecked()) {
                    actionButton.setText("Reset Subscription");
                } else {
                    actionButton.setText("Subscribe");
                }
            }
        });

        // There are three outcomes: reset when resetCheck is ticked, refuse while the status is
        // Active or Validating, or otherwise validate the input and subscribe.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resetCheck.isChecked()) {

                    subscriptionStatus = statusInactive;
                    groupId = "";
                    subsOrgName = "";
                    subsGroupId = "";
                    subscriptionOrgCode = "";
                    subsAmountPaid = 0;
                    subsPaidDate = "";
                    subsFreq = "";
                    startDate = "";
                    endDate = "";
                    message = "";

                    updateMasterData("subscription");
                    // HelpRequestData is loaded, changed and saved in that order, so that only
                    // vehicleTrackerOption changes in the record that is written back.
                    loadMasterData("HelpRequestData");
                    vehicleTrackerOption = false;
                    updateMasterData("HelpRequestData");

                    ServerUtilities.postSubscription(getActivity(), serverUrl, myName, myPhone, deviceName, fcmToken, "reset", subsGroupId, groupId);
                    // Reopens MiscActivity on the subscription tab and finishes the current
                    // activity, so the screen is rebuilt from the reset data.
                    Intent intent = new Intent(getActivity(), MiscActivity.class);
                    intent.putExtra("TabNumber", subscriptionTab);
                    startActivity(intent);
                    getActivity().finish();

                } else if (subscriptionStatus.equals(statusValidating) || subscriptionStatus.equals(statusActive)) {
                    AppUtils.showAlertDialog(getActivity(), "Subscription Error!", "Cannot update when status is \"Active\" OR \"Validating\". Please reset subscription before submitting new request!!");
                } else {
                    // Loads registration data first so that myEmail is current for the comparison
                    // below.
                    loadMasterData("HelpRegistrationData");

                    // The orgInput text becomes subsGroupId and the groupIdInput text becomes
                    // groupId. These fields keep the new values even if validation fails, but
                    // nothing is then saved or posted.
                    subsGroupId = orgInput.getText().toString();
                    groupId = groupIdInput.getText().toString();
                    if (AppUtils.isValidEmail(groupId)) {
                        // A group ID that differs from myEmail replaces it in the saved
                        // registration data.
                        if (!(groupId.equals(myEmail))) {
                            myEmail = groupId;
                            updateMasterData("HelpRegistrationData");
                        }

                        updateMasterData("subscription");
                        ServerUtilities.postSubscription(getActivity(), serverUrl, myName, myPhone, deviceName, fcmToken, "subscribe", subsGroupId, groupId);

                        try {
                            // When the "limitedFunctionality" preference is set, vehicle tracking
                            // is switched off: the flags are saved, all tracking rows are
                            // deactivated, a non-empty admin value becomes "False", and a vehicle
                            // update with "All"/"No" values is posted.
                            if (prefs.getBoolean("limitedFunctionality", false)) {
                                loadMasterData("HelpRequestData");
                                vehicleTrackerFlag = false;
                                vehicleTrackerOption = false;
                                updateMasterData("HelpRequestData");

                                databaseHelper.deactivateAllVehicleTracking();
                                loadMasterData("admin_Data");
                                // An empty admin value is left as it is and is not saved.
                                if (!adminActiveValue.equals("")) {
                                    adminActiveValue = "False";
                                    updateMasterData("admin_Data");
                                }

                                ServerUtilities.postVehicleUpdate(getActivity(), serverUrl, myName, myPhone, myEmail, deviceName, fcmToken, myCountry, versionName, role,
                                        "All", "All", "All", "No", subsGroupId, adminCode, licenseExpiry,
                                        Double.toString(latitude), Double.toString(longitude), Double.toString(currentAltitude), vehicleUserId);
                            }
                        } catch (IOException e) {
                            AppUtils.recordException(e);
                        }

                        // This block sits outside the try, so it still runs after an IOException
                        // in the tracking block above.
                        if (prefs.getBoolean("limitedFunctionality", false)) {
                            loadMasterData("CurrentLocation");
                            // Deactivate every stored location row whose first column is above 4
                            for (int k = 0; k < currentLocationCount; k++) {
                                // Each matching row is copied into the saved-location fields and
                                // saved once, with only its geofence flag turned off (the table
                                // has no active column). A non-numeric value in column 0 or
                                // columns 4 to 6 throws out of the click handler.
                                if (Integer.parseInt(currentLocationRows[k][0]) > 4) {
                                    savedLocationName = currentLocationRows[k][1];
                                    currentLocationDate = currentLocationRows[k][2];
                                    currentLocationTime = currentLocationRows[k][3];
                                    savedLatitude = Double.parseDouble(currentLocationRows[k][4]);
                                    savedLongitude = Double.parseDouble(currentLocationRows[k][5]);
                                    savedAltitude = Double.parseDouble(currentLocationRows[k][6]);
                                    savedGeofenceFlag = "false";
                                    savedGeofenceRadius = Integer.parseInt(currentLocationRows[k][9]);
                                    updateMasterData("CurrentLocation");
                                }
                            }
                        }
                    } else {
                        AppUtils.showAlertDialog(getActivity(), "Subscription Error!", "Please check the details entered.");
                    }
                }
            }
        });

        // The ViewPager belongs to the host activity. The listener added here is removed in
        // onDestroyView. Selecting the subscription tab calls onPageShown.
        viewPager = (ViewPager) getActivity().findViewById(R.id.viewPager);
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                if (i == subscriptionTab) {
                    onPageShown();
                }
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    private void onPageShown() {
    }

    /**
     * The fragment arguments "param1" and "param2" are read when present. Preferences come from
     * the private "RunTimeVariables" file, which is later read for "limitedFunctionality".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logTag = "subscription";
        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }

        prefs = AppUtils.getAppContext().getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.addCrashKey(logTag + "_onCreateView", "onCreateView", "string");
        rootView = (View) inflater.inflate(R.layout.subscription, container, false);
        initViews();
        return rootView;
    }

    /**
     * Called from initViews, onResume and the refresh receiver. The Runnable is invoked directly,
     * so all loading and widget updates happen synchronously on the caller's thread.
     */
    public void refreshData() {

        AppUtils.addCrashKey(logTag + "_refreshData", "refreshData", "string");

        Runnable refreshRunnable = new Runnable() {
            public void run() {

                // This lowers the priority of the calling thread itself, because run() executes on
                // that thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                loadMasterData("subscription");
                loadMasterData("HelpRegistrationData");
                loadMasterData("defaults");
                // An active subscription whose validity date lies before today becomes expired
                if (subscriptionStatus.equals(statusActive)) {
                    DateFormat dateFormat;
                    try {
                        // Both endDate and today are handled as "yyyy-MM-dd" dates.
                        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date dateToCheck = dateFormat.parse(endDate, new ParsePosition(0));
                        // Formatting and then parsing today drops the time of day. An endDate
                        // equal to today is therefore not before it and stays Active, while the
                        // previous day becomes Expired.
                        Date today = dateFormat.parse(dateFormat.format(new Date()));
                        if (dateToCheck.before(today)) {
                            subscriptionStatus = statusExpired;
                            message = "Your subscription has expired. Please subscribe again OR reach out to your group administrator for renewing it.";
                            updateMasterData("subscription");
                        }
                    } catch (ParseException e) {
                        AppUtils.recordException(e);
                    }
                }
                // A blank group ID falls back to the registered email, which is then shown in both
                // the text view and the input.
                if (groupId.trim().length() == 0 && myEmail.trim().length() > 0) {
                    groupId = myEmail;
                }
                statusText.setText(subscriptionStatus);
                validityText.setText(endDate);
                organizationText.setText(subsOrgName);
                groupIdText.setText(groupId);
                groupIdInput.setText(groupId);
                detailsText.setText(message);
                if ((subscriptionStatus.equals(statusActive) || subscriptionStatus.equals(statusValidating)) && groupCheck.isChecked() == false) {
                    messageText.setVisibility(View.GONE);
                }
                if (subscriptionStatus.equals(statusValidating)) {
                    messageText.setText(R.string.validatingNotice);
                    messageText.setVisibility(View.VISIBLE);
                }
                if (subscriptionStatus.equals(statusRejected) || subscriptionStatus.equals(statusExpired)) {
                    statusLayout.setVisibility(View.VISIBLE);
                } else {
                    statusLayout.setVisibility(View.GONE);
                }
                // Validating, Active and Expired select read-only mode, while Inactive and
                // Rejected select editing mode. Any other status leaves both check boxes
                // unchanged, and the reset box is cleared only for the five known statuses.
                if (subscriptionStatus.equals(statusValidating) || subscriptionStatus.equals(statusActive) || subscriptionStatus.equals(statusExpired)) {
                    groupCheck.setChecked(false);
                    resetCheck.setChecked(false);
                } else if (subscriptionStatus.equals(statusInactive) || subscriptionStatus.equals(statusRejected)) {
                    groupCheck.setChecked(true);
                    resetCheck.setChecked(false);
                }

                // This relies on the layout order: child 0 is the Individual button and child 1 is
                // used for every other type.
                if (subsType.equals("Individual")) {
                    typeGroup.check(typeGroup.getChildAt(0).getId());
                } else {
                    typeGroup.check(typeGroup.getChildAt(1).getId());
                }

                // Repeats the groupCheck click layout, because setChecked above does not invoke
                // that listener. Unlike the click handler, this block does not change messageText.
                if (groupCheck.isChecked()) {
                    labelText.setText("Group ID:");
                    organizationText.setVisibility(View.GONE);
                    groupIdText.setVisibility(View.GONE);
                    orgInput.setVisibility(View.VISIBLE);
                    groupIdInput.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    resetCheck.setVisibility(View.VISIBLE);
                    if (groupId.trim().length() > 0 && subsGroupId.trim().length() > 0) {
                        resetCheck.setVisibility(View.VISIBLE);
                        resetLayout.setVisibility(View.VISIBLE);
                    } else {
                        resetCheck.setVisibility(View.GONE);
                        resetLayout.setVisibility(View.GONE);
                    }
                } else {
                    labelText.setText("Organization:");
                    organizationText.setVisibility(View.VISIBLE);
                    groupIdText.setVisibility(View.VISIBLE);
                    orgInput.setVisibility(View.GONE);
                    groupIdInput.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    resetCheck.setVisibility(View.GONE);
                    resetLayout.setVisibility(View.GONE);
                }

                // For the five known statuses resetCheck was just cleared, so the label becomes
                // "Subscribe".
                if (resetCheck.isChecked()) {
                    actionButton.setText("Reset Subscription");
                } else {
                    actionButton.setText("Subscribe");
                }
            }
        };
        // Saves the caller's priority so that the finally block restores it even if the refresh
        // throws.
        final int callerPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        try {
            refreshRunnable.run();
        } finally {
            android.os.Process.setThreadPriority(callerPriority);
        }
    }

    /**
     * Removes the page listener added in initViews, so that the pager stops calling back into a
     * destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. Any
     * exception here is recorded rather than rethrown.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            getContext().unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            AppUtils.recordException(e);
        }
    }

    /**
     * Refreshes before registering, so broadcasts can only arrive after the view already shows
     * current data.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.refreshData();
        try {
            getContext().registerReceiver(refreshReceiver, new IntentFilter("refresh_subscription"));
        } catch (Exception e) {
            AppUtils.recordException(e);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement
     * SubscriptionFragmentListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SubscriptionFragmentListener) {
            listener = (SubscriptionFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Empty. Each widget uses its own anonymous listener set in initViews.
     */
    @Override
    public void onClick(View v) {

    }

    public interface SubscriptionFragmentListener {

    }
}
