/*
 * Drives the home tab of a help-request app: it inflates the layout, wires the buttons and the
 * emergency-type radio group, and renders a status text from state held in inherited fields. Most
 * handlers follow one pattern: reload named data sets with loadMasterData, change flags such as
 * myHelpStatus, meAsHelperStatus or testMode, persist them with updateMasterData, then either call
 * refreshData or open generic_alert with an alertType extra. refreshData is the one place that
 * maps those flags to button looks and the status message, and it re-runs on resume, on a
 * "refresh_main" broadcast and when the pager selects the home tab. onCreate must set prefs before
 * onCreateView calls setupViews, and the host activity must implement
 * OnMainFragmentInteractionListener.
 */
package com.teltezo.CitizensPatrol;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Build;
import android.os.Process;
import android.util.TypedValue;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.ads.AdSize;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class MainFragment extends CitizenBaseFragment implements
        View.OnClickListener {

    Button helpButton;
    Button helpStatusButton;
    Button updateButton;
    CheckBox testModeCheckBox;
    RadioGroup emergencyGroup;
    RadioButton selectedRadio;
    TextView statusText;
    TextView emergencyText;
    ImageView callButton;
    ImageView websiteButton;

    final int requestCode2 = 1001;

    View rootView;
    private String firstArg;
    private String secondArg;
    private OnMainFragmentInteractionListener listener;
    private final String logPrefix = "Citizen's Patrol:";
    LinearLayout adBannerLayout;
    /**
     * Holds the emergency type chosen before test mode was switched on, so switching test mode off
     * can restore it; it is reset to empty once restored.
     */
    private String previousEmergencyType = "";
    /**
     * Sent as the "id" extra to generic_alert by the update button and the post-update alert;
     * nothing in this class changes it from -1.
     */
    private int alertId = -1;

    /**
     * Gates the missing-location dialog so it appears once per fragment instance, even though
     * setupViews runs again after every help request.
     */
    Boolean locationAlertPending = true;

    /**
     * Set to "i_need_help" just before the help request is posted and passed as the request type.
     */
    private String requestType = "";
    /**
     * Read from the "lastVersion" preference; refreshData compares it with 201 to decide whether
     * to show a one-time alert after an update.
     */
    private int lastKnownVersion = 0;
    /**
     * Kept so the listener can be removed before a new one is added and again in onDestroyView;
     * setupViews runs more than once, so without removal the pager would collect duplicate
     * listeners.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    public MainFragment() {
    }

    /**
     * Binds views, reloads every data set, schedules background work, runs the periodic preference
     * checks, attaches all listeners and renders through refreshData; it can run again after a
     * help request, which rebinds everything.
     */
    private void setupViews() {

        AppUtils.addCrashKey(logTag + "_initialize", "initialize", "string");

        helpButton = rootView.findViewById(R.id.helpButton);
        helpStatusButton = rootView.findViewById(R.id.helpStatusButton);
        updateButton = rootView.findViewById(R.id.updateButton);
        testModeCheckBox = rootView.findViewById(R.id.testModeCheckBox);
        emergencyGroup = rootView.findViewById(R.id.emergencyGroup);
        statusText = rootView.findViewById(R.id.statusText);
        emergencyText = rootView.findViewById(R.id.emergencyText);
        callButton = rootView.findViewById(R.id.callButton);
        websiteButton = rootView.findViewById(R.id.websiteButton);

        statusText.setGravity(Gravity.CENTER_HORIZONTAL);

        // These loads fill inherited fields such as appRegistered, emergency, friendOnly and the
        // emergency numbers, which everything below reads, so they must come first.
        loadMasterData("HelpRegistrationData");
        loadMasterData("HelpRequestData");
        loadMasterData("StatisticsData");
        loadMasterData("HelperData");
        loadMasterData("defaults");

        if (!deviceName.isEmpty()) Log.d(logPrefix, "Main " + deviceName + " " + myName + " " + myPhone);

        // A failure to load location is recorded and setup continues; latitude and longitude then
        // keep their earlier values, and a zero in either one triggers the warning below.
        try {
            loadMasterData("location");
        } catch (Exception ex) {
            AppUtils.recordException(ex);
        }

        // A value of exactly 0 for either coordinate is treated as having no location fix.
        if (appRegistered && locationAlertPending && (latitude == 0 || longitude == 0)) {
            AppUtils.showAlertDialog(getActivity(), "Current location missing", "Cannot determine your current Location.\nYour help request " +
                    "or other help request notifications may not reach you correctly as they depend on your location.\nPlease ensure:\n\n" +
                    "  1. Location Service is enabled,\n" +
                    "  2. Citizen's Patrol has access to location in App Permissions under Settings.\n" +
                    "  3. MyLocation page is able to get your location details!!!" +
                    "\n\n  **If you have just installed the app and all permissions are provided, then please restart your device and go to an " +
                    "open area and wait for couple of minutes for your device to get your location details!!!" +
                    "\n\n");
            //only show warning once to avoid annoying user
            locationAlertPending = !locationAlertPending;
        }

        // Two jobs are scheduled: this one also runs after boot with a 15*60 = 900 second
        // interval, and the second uses 15 seconds without boot; the help button later registers
        // the second id again with different settings.
        final int jobId = 34247237;

        final boolean boot = true;
        final int minSeconds = 15 * 60; //run every 15 minutes

        final boolean useAlarmManager = false;
        AppUtils.setupJobService(jobId, boot, minSeconds, useAlarmManager, logTag);

        final int jobId1 = 55279487;
        final boolean boot1 = false;
        final int minSeconds1 = 15;
        final boolean useAlarmManager1 = false;

        AppUtils.setupJobService(jobId1, boot1, minSeconds1, useAlarmManager1, logTag);

        //this is for recurring tasks check

        AppUtils.enableBootReceiver();
        // 15*60*1000 = 900000 milliseconds, well within int range.
        final int alarmInterval = 15 * 60 * 1000; //15 minutes in milliseconds
        final int requestCode = 5365;
        AppUtils.setAlarm(alarmInterval, requestCode);

        Locale locale = Locale.US;
        // Locale.US keeps the month abbreviation in English whatever the device language, so dates
        // stored in preferences are written and compared in one fixed format.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", locale);
        String currentDateString = sdf.format(Calendar.getInstance().getTime());

        if (appRegistered) {

            // This sentinel means the check has never run; the equality test below depends on the
            // stored value matching this exact string.
            String defaultLastCheckDateString = "01-Jan-00 00:00:00";
            String lastCheckDateString = prefs.getString("lastPermissionCheck", defaultLastCheckDateString);

            Objects.requireNonNull(lastCheckDateString);
            // The elapsed days are computed before the sentinel test, but on a first run the value
            // is ignored because the first branch takes precedence.
            int noOfDaysSince = AppUtils.getElapsedDays(lastCheckDateString, currentDateString,"LongLoc", "days");

            if (lastCheckDateString.equals(defaultLastCheckDateString)) {
                //first run: store a check date 12 hours in the past
                Date thatDay = AppUtils.addToDate(Calendar.getInstance().getTime(),0,0,
                                                                0, -12, 0, 0);
                // The stored value is 12 hours earlier than now, so the first battery check
                // happens once more than 15 days have passed since that time, not at the next
                // launch.
                sdf = new SimpleDateFormat("dd-MMM-yy HH:mm:ss", locale);

                String thatDayString = sdf.format(thatDay);
                prefsEditor.putString("lastPermissionCheck", thatDayString);
                prefsEditor.apply();

            } else if (noOfDaysSince > 15) {
                //check Doze whitelist every 15 days
                prefsEditor.putString("lastPermissionCheck", currentDateString);
                prefsEditor.apply();

                // The date is stored before the check runs, so the check comes due again only
                // after another 15 days, whatever the check itself does.
                callBatteryOptimizationCheck();
            }
        }

        String defaultLastCheckDateString = "01-Jan-00 00:00:00";
        String lastFcmDate = prefs.getString("lastFcmNotificationDate", defaultLastCheckDateString);
        // With the default of 201, a fresh install never triggers the post-update alert in
        // refreshData, because 201 < 201 is false.
        lastKnownVersion = prefs.getInt("lastVersion", 201);
        int noOfDaysSince = AppUtils.getElapsedDays(lastFcmDate, currentDateString, "LongLoc", "days");

        // The token is registered again only when more than one day has passed since the stored
        // notification date, and only for registered users.
        if (appRegistered && (noOfDaysSince > 1)) registerFcmToken();

        websiteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.websiteUrl))));
            }
        });

        // When emergency services are on, turning test mode on greys out and disables every radio
        // child and stashes emergencyType, so a test request carries no emergency type; turning it
        // off restores the type and re-enables the group unless friendOnly is set. Either way the
        // state is saved and re-rendered.
        testModeCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                testMode = testModeCheckBox.isChecked();

                if (emergency) {
                    if (testMode) {
                        emergencyText.setTextColor(Color.GRAY);
                        previousEmergencyType = emergencyType; //save to reinstate later when test mode is turned off
                        emergencyType = ""; //clear current selection

                        for (int i = 0; i < emergencyGroup.getChildCount(); i++) {
                            emergencyGroup.getChildAt(i).setEnabled(false);
                        }
                    } else {
                        emergencyType = previousEmergencyType; //reinstate previous selection
                        previousEmergencyType = ""; //reset for next selection

                        //if friendOnly, Emergency stays disabled
                        if (!friendOnly) {
                            emergencyText.setTextColor(Color.BLACK);

                            for (int i = 0; i < emergencyGroup.getChildCount(); i++) {
                                emergencyGroup.getChildAt(i).setEnabled(true);
                                emergencyGroup.setFocusableInTouchMode(true);
                            }
                        }
                    }
                }

                // refreshData also syncs the checkbox from testMode and greys the group again
                // whenever test mode, friendOnly or a disabled emergency flag applies.
                updateMasterData("HelpRequestData");
                refreshData();
            }
        });

        // There are two paths: with a request active or while helping someone, the click opens a
        // generic_alert (alert4 when helping, alert3 for one's own request); otherwise it builds
        // and sends a new help request.
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (myHelpStatus || meAsHelperStatus) {
                    if (meAsHelperStatus) {
                        alertType = "alert4";
                        // When helping, myHelpStatus is also set; refreshData later clears it
                        // again whenever both flags are true.
                        myHelpStatus = true;
                    } else {
                        alertType = "alert3";
                    }
                    updateMasterData("HelpRequestData");

                    Intent intent = new Intent(getActivity().getApplicationContext(), generic_alert.class);
                    intent.putExtra("alertType", alertType);
                    intent.putExtra("id", -1);
                    intent.putExtra("type", "");
                    intent.putExtra("subType", "");

                    startActivity(intent);

                    // The host activity is finished after the alert starts, so returning from the
                    // alert does not land back on this screen.
                    getActivity().finish();

                } else {

                    //if I am not requesting help and not helping anyone, then it is ok to request help
                    loadMasterData("HelpRegistrationData");
                    // Every data set, location included, is reloaded so the zero-coordinate test
                    // and the request use current values.
                    loadMasterData("HelpRequestData");
                    loadMasterData("StatisticsData");
                    loadMasterData("HelperData");

                    try {
                        loadMasterData("location");
                    } catch (Exception ex) {
                        AppUtils.recordException(ex);
                    }

                    // Without a location the request is abandoned before any state changes or
                    // anything is posted.
                    if (latitude == 0 || longitude == 0) {
                        statusMessage = "Unable to determine your location and hence cannot send Help Request!!";
                        AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
                        return;
                    }

                    //declare and initialize here so declared variable can be used later inside the runnable
                    final String helpTimeString = AppUtils.reformatDate(currentDateTime,"dd-MMM-yy HH:mm:ss","yyyy-MM-dd HH:mm:ss");

                    // The runnable is called with run() directly, so it runs at once on the
                    // calling thread and finishes before the emergency numbers are chosen and
                    // dialed.
                    Runnable runnable = new Runnable() {
                        public void run() {

                            // Expects at least four entries in order: country, state, city,
                            // address.
                            ArrayList<String> returnData = AppUtils.getUserAddress(AppUtils.getAppContext(), latitude, longitude);

                            // Index 0 to 3 map to country, state, city and address, and they are
                            // saved under HelpRegistrationData before the request goes out.
                            myCountry = returnData.get(0);
                            myState = returnData.get(1);
                            myCity = returnData.get(2);
                            myAddress = returnData.get(3);
                            updateMasterData("HelpRegistrationData");

                            //just in case it was not captured due to not being available earlier
                            countryId = AppUtils.getSimCountryCode();

                            myHelpStatus = true;

                            Locale locale = Locale.US;
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", locale);
                            // Date and time are kept as two display strings: "dd-MMM-yyyy" and a
                            // 12-hour "hh:mm a" clock.
                            helpDate = sdf.format(Calendar.getInstance().getTime());
                            sdf = new SimpleDateFormat("hh:mm a", locale);
                            helpTime = sdf.format(Calendar.getInstance().getTime());

                            // An active TrackMe session is reused and marked as not new; otherwise
                            // a new one starts with status "help_new", or "help_new_test" in test
                            // mode.
                            if(trackMeActive) {
                                trackMeNew = false;
                            } else {
                                trackMeActive = true;
                                if (testMode) {
                                    trackMeStatus = "help_new_test";
                                } else {
                                    trackMeStatus = "help_new";
                                }
                                trackMeNew = true;
                            }
                            updateMasterData("HelpRequestData");

                            // The help-initiated counter is incremented in memory and then
                            // persisted.
                            statHelpInitiated = statHelpInitiated + 1;
                            updateMasterData("StatisticsData");

                            requestType = "i_need_help";

                            // Boolean and double values go to the server as strings;
                            // Boolean.toString gives "true" or "false".
                            ServerUtilities.postHelpRequest(getActivity(), serverUrl, Boolean.toString(testMode), requestType,
                                    deviceName, myPhone, myCountry, myName, prefMyF1Phone, prefMyF2Phone, fcmToken,
                                    Double.toString(latitude), Double.toString(longitude), Boolean.toString(friendOnly),
                                    Boolean.toString(sharePhone), helpTimeString);

                            // processTrackMe runs after the post, using the trackMe flags set
                            // above.
                            processTrackMe();
                        }
                    };
                    runnable.run();

                    // With defaultEmergency set, the default numbers replace any custom ones
                    // before dialing.
                    if (defaultEmergency) {
                        emerPolice = defEmerPolice;
                        emerAmbulance = defEmerAmbulance;
                        emerFire = defEmerFire;
                    }

                    callEmergencyServices();
                    // setupViews runs again to rebind views and render the active request; it
                    // reschedules both jobs, so the call below, which comes after it, replaces the
                    // second job's settings with 10 seconds and the alarm option.
                    setupViews();

                    AppUtils.setupJobService(55279487, false, 10, true, logTag);
                }
            }
        });

        // Three cases: with your own request active it lists helpers, or shows a toast if none are
        // near; while helping or when a request is pending it opens generic_alert; otherwise it
        // only shows a toast.
        helpStatusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                loadMasterData("HelpRequestData");

                if (myHelpStatus) {

                    loadMasterData("HelperData");
                    // helperRowCount comes from the HelperData load just above, so the count
                    // reflects the latest stored helpers.
                    if (helperRowCount > 0) {
                        Intent intent = new Intent(getActivity(), helper_list.class);
                        startActivity(intent);

                        //added to terminate activity
                        getActivity().finish();

                    } else {
                        statusMessage = "Currently helpers in your vicinity are not available!!\nPlease ask your family and friends to install this app so " +
                                "that they are able to help in case of emergency!!";
                        AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
                    }
                } else if (meAsHelperStatus || helpRequesterStatus) {

                    // alert5 is used while helping and alert2 for a pending request; unlike the
                    // help button, this path leaves the host activity running.
                    if (meAsHelperStatus)
                        alertType = "alert5";
                    else
                        alertType = "alert2";

                    updateMasterData("HelpRequestData");

                    Intent intent = new Intent(getActivity().getApplicationContext(), generic_alert.class);
                    intent.putExtra("alertType", alertType);
                    intent.putExtra("id", -1);
                    intent.putExtra("type", "");
                    intent.putExtra("subType", "");

                    startActivity(intent);

                } else {
                    statusMessage = "Currently no help request is active!!";
                    AppUtils.showToast(statusMessage, Toast.LENGTH_SHORT);
                }
            }
        });

        // Builds a "tel:" URI from the requester's phone; a blank number or a device that cannot
        // place calls leaves callHelperPhone empty, and no call is made.
        callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                //just to make sure it doesn't use old data
                if (helpRequesterPhone.trim().equals("") || !AppUtils.isPhoneCapable()) callHelperPhone = "";
                else callHelperPhone = "tel:" + helpRequesterPhone.trim();

                callHelperName = helpRequesterName;

                // The chosen number and name are saved before dialing, whether or not a call
                // follows.
                updateMasterData("HelpRequestData");

                if (callHelperPhone != null && !callHelperPhone.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(callHelperPhone));
                    // Without the CALL_PHONE permission the click returns quietly with no message.
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    startActivity(intent);
                }
            }
        });

        //fall back to the default emergency numbers when none are set
        if (emerPolice.equals("")) {
            //just in case it was not captured due to not being available earlier
            countryId = AppUtils.getSimCountryCode();
            // An empty police number counts as no numbers being set, so all three defaults are
            // copied together and saved.
            emerPolice = defEmerPolice;
            emerAmbulance = defEmerAmbulance;
            emerFire = defEmerFire;
            updateMasterData("HelpRequestData");
        }

        refreshData();

        emergencyGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        // The checked button is looked up through the activity, and its label
                        // becomes emergencyType, so the switch below matches the labels "Police",
                        // "Ambulance" and "Fire" exactly; any other label shows "None".
                        selectedRadio = (RadioButton) getActivity().findViewById(checkedId);
                        emergencyType = (String) selectedRadio.getText();

                        statusMessage = "Emergency number to call: ";

                        switch (emergencyType) {
                            case "Police":
                                statusMessage = statusMessage + emerPolice;
                                AppUtils.showToast(statusMessage, Toast.LENGTH_SHORT);
                                break;
                            case "Ambulance":
                                statusMessage = statusMessage + emerAmbulance;
                                AppUtils.showToast(statusMessage, Toast.LENGTH_SHORT);
                                break;
                            case "Fire":
                                statusMessage = statusMessage + emerFire;
                                AppUtils.showToast(statusMessage, Toast.LENGTH_SHORT);
                                break;
                            default:
                                statusMessage = statusMessage + "None";
                                AppUtils.showToast(statusMessage, Toast.LENGTH_SHORT);
                                break;
                        }
                    }
                });

        // Any earlier listener is removed before the new one is added, so repeated setupViews
        // calls leave exactly one listener on the pager.
        ViewPager viewPager = getActivity().findViewById(R.id.viewPager);
        if (pageChangeListener != null) viewPager.removeOnPageChangeListener(pageChangeListener);
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting the home tab re-renders so status changes made on other tabs appear
                // here.
                if (position == homeTab) refreshData();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Reloads defaults so latestVersion is current; only a value above 201, for example 202,
        // opens alert1, passing the inherited alertType as the type.
        updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                loadMasterData("defaults");
                if (latestVersion > 201) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), generic_alert.class);
                    intent.putExtra("alertType", "alert1");
                    intent.putExtra("id", alertId);
                    intent.putExtra("type", alertType);
                    intent.putExtra("subType", "");
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts re-render the screen only
     * while the fragment is resumed.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            refreshData();
        }
    };

    /**
     * Renders flags into views with a fixed order of precedence: your own request, then helping
     * someone, then a pending request from someone else, then idle. The mode lines for geofence,
     * TrackMe, vehicle tracking, friend-only and emergency-off are appended after that.
     */
    private void refreshData() {

        AppUtils.addCrashKey(logTag + "_refreshData", "refreshData", "string");

        testModeCheckBox.setChecked(testMode);
        // The call button starts hidden, and only the helping branch can show it again.
        callButton.setVisibility(View.GONE);

        // This method only disables the emergency group; re-enabling happens in the test-mode
        // checkbox listener.
        if (!emergency || friendOnly || testMode) {
            emergencyText.setTextColor(Color.GRAY);
            for (int i = 0; i < emergencyGroup.getChildCount(); i++)
                emergencyGroup.getChildAt(i).setEnabled(false);
        }

        //reset backgrounds, adjusted below when needed
        helpButton.setBackgroundResource(R.drawable.button_normal);
        helpStatusButton.setBackgroundResource(R.drawable.button_normal);
        helpStatusButton.setText("Help Status");

        String statusString = "";
        // Being a requester and a helper at once is not allowed: the helping role wins, and your
        // own request flag is cleared and saved.
        if (myHelpStatus && meAsHelperStatus) {
            myHelpStatus = false;
            updateMasterData("HelpRequestData");
        }
        if (myHelpStatus) {

            if (testMode) {
                statusString = "**********" + "\nTHIS IS A TEST";
                statusString += "\nCANCEL THIS REQUEST AS SOON AS POSSIBLE";
                statusString += "\n" + "**********";
                statusString += "\nYour request for help is active.";
            } else {
                statusString = "Your request for help is active.";
            }

            statusString += "\n";

            helpButton.setBackgroundResource(R.drawable.button_active);
            helpButton.setText("Cancel Help");

            helpStatusButton.setVisibility(View.VISIBLE);
            helpStatusButton.setText("Help Status");
            // The single-line label uses 25sp, while the two-line labels in the other branches use
            // 20sp.
            helpStatusButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);

        } else if (meAsHelperStatus) {

            if (testMode) {
                statusString = "**********" + "\nTHIS IS A TEST";
                statusString += "\n" + "**********";
                statusString += "\nYou are helping: " + helpRequesterName;
            } else {
                statusString = "You are helping: " + helpRequesterName;
            }

            statusString += "\n";

            helpStatusButton.setVisibility(View.VISIBLE);
            helpStatusButton.setBackgroundResource(R.drawable.button_active);
            helpStatusButton.setText("Help Status\nHelping - " + helpRequesterName);
            helpStatusButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            // The call button appears only when the requester has a non-empty phone and the device
            // can place calls.
            if (!helpRequesterPhone.equals("") && helpRequesterPhone != null && AppUtils.isPhoneCapable())
                callButton.setVisibility(View.VISIBLE);

        } else if (helpRequesterStatus) {

            if (testMode) {
                statusString = "**********" + "\nTHIS IS A TEST";
                statusString += "\n" + "**********";
                statusString += "\nYou have pending request from: " + helpRequesterName;
            } else {
                statusString = "You have pending request from: " + helpRequesterName;
            }

            statusString += "\n";

            helpStatusButton.setVisibility(View.VISIBLE);
            helpStatusButton.setBackgroundResource(R.drawable.button_active);
            helpStatusButton.setText("Help Status\nRequester - " + helpRequesterName);
            helpStatusButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        } else {
            helpStatusButton.setVisibility(View.GONE);

            // Above 201 an update notice and button are shown; otherwise a stored lastKnownVersion
            // below 201, for example 200, is raised to 201 and alert1 opens once with type
            // "updated", and after that 201 < 201 stops it from firing again.
            if (latestVersion > 201) {

                statusString = "";
                statusString += "\nNew Update is available!";

                updateButton.setBackgroundResource(R.drawable.button_active);
                updateButton.setVisibility(View.VISIBLE);

            } else {

                statusString = "";

                loadMasterData("defaults");
                if (lastKnownVersion < 201) {
                    prefsEditor.putInt("lastVersion", 201);
                    prefsEditor.apply();
                    Intent intent = new Intent(AppUtils.getAppContext(), generic_alert.class);
                    intent.putExtra("alertType", "alert1");
                    intent.putExtra("id", alertId);
                    intent.putExtra("type", "updated");
                    intent.putExtra("subType", "");
                    startActivity(intent);
                }
            }

            if (testMode) statusString += "\nTest Mode is Active!";
        }

        // Geofence tracking cannot stay on without TrackMe, so the flag is cleared and saved.
        if (!trackMeActive && geoFenceActive) {
            geoFenceActive = false;
            updateMasterData("HelpRequestData");
        }

        // Geofence takes precedence, so only one of the two tracking lines ever appears.
        if (geoFenceActive)
            statusString += "\nGeoFence Tracking is active!";
        else if (trackMeActive)
            statusString += "\nTrackMe mode is active!";

        if (vehicleTrackerFlag)
            statusString += "\nVehicle Tracking is active!";

        if (friendOnly) {
            statusString += "\nFriend only mode active!";
            statusString += "\nEmergency services disabled!";
        } else if (!emergency) {
            statusString += "\nEmergency services disabled!";
        }

        statusString += "\n";

        statusText.setGravity(Gravity.CENTER);
        // When idle with no active modes the string holds only newlines, so trim() leaves it empty
        // and the view is hidden.
        if (statusString.trim().isEmpty())
            statusText.setVisibility(View.GONE);
        else {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(statusString);
            statusText.setTextColor(Color.BLUE);
        }
    }

    /**
     * Uses the "runAds" preference, which defaults to false; when it is off the banner's children
     * are removed and the layout is made INVISIBLE, which keeps its space in the layout, unlike
     * GONE.
     */
    private void setupAdBanner() {

        adBannerLayout = rootView.findViewById(R.id.adBannerLayout);

        boolean runAds = prefs.getBoolean("runAds", false);
        if (runAds) {
            adBannerLayout.setVisibility(View.VISIBLE);
            AppUtils.loadBannerAd(adBannerLayout, AdSize.BANNER);
        } else {
            adBannerLayout.removeAllViews();
            adBannerLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // logTag is set here because every crash key in this class is built from it.
        logTag = "main";

        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }

        // prefs and prefsEditor must be ready before onCreateView, since setupViews and
        // refreshData read and write them.
        prefs = AppUtils.getAppContext().getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Queues the location work with id 1000 and a "force_boot" extra each time the fragment is
        // created.
        Intent intent = new Intent(AppUtils.getAppContext(), sharedLocationJobIntentService.class);
        intent.putExtra("force_boot", "boot");
        JobIntentService.enqueueWork(AppUtils.getAppContext(), sharedLocationJobIntentService.class, 1000, intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AppUtils.addCrashKey(logTag + "_onCreateView", "onCreateView", "string");

        // The view is inflated before setupAdBanner and setupViews, because both look up their
        // views through rootView.
        rootView = inflater.inflate(R.layout.main_layout, container, false);

        setupAdBanner();

        setupViews();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The activity may already be gone, so the pager lookup is guarded, and the field is
        // cleared in any case.
        ViewPager viewPager = getActivity() == null ? null : (ViewPager) getActivity().findViewById(R.id.viewPager);
        if (viewPager != null && pageChangeListener != null) viewPager.removeOnPageChangeListener(pageChangeListener);
        pageChangeListener = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Has no methods; onAttach only checks that the host implements it.
     */
    public interface OnMainFragmentInteractionListener {
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws if the receiver is not registered, for example when
            // registration failed in onResume; that case is recorded and ignored.
            getContext().unregisterReceiver(refreshReceiver);
        } catch (Exception ex) {
            AppUtils.recordException(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is re-rendered before registering, so state changed while paused shows up
        // even without a broadcast.
        refreshData();
        try {
            // On API 33 and above the receiver is registered as not exported, so only broadcasts
            // from this app reach it.
            if (Build.VERSION.SDK_INT >= 33) getContext().registerReceiver(refreshReceiver, new IntentFilter("refresh_main"), Context.RECEIVER_NOT_EXPORTED);
            else getContext().registerReceiver(refreshReceiver, new IntentFilter("refresh_main"));
        } catch (Exception ex) {
            AppUtils.recordException(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // checkPermissions runs once the host activity exists, after onCreateView has set up the
        // views.
        checkPermissions();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes attaching fail with a
        // RuntimeException, so only such activities can host this fragment.
        if (context instanceof OnMainFragmentInteractionListener) {
            listener = (OnMainFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
}
