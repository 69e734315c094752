/*
 * Settings tab of a ViewPager screen. It copies shared fields inherited from CitizenBaseFragment
 * (friendOnly, emergency, defaultEmergency, noSms, vehicleTrackerOption, distanceUnit and the
 * emergency numbers) into switches, radio groups and text fields, and writes each change back
 * through updateMasterData. initViews rebinds the views from rootView, loads the stored state into
 * them, wires the listeners and then applies subscription limits, so it can only run after
 * onCreate has set prefs and onCreateView has inflated the layout. It runs again whenever the
 * settings page is selected, and when a "refresh" broadcast arrives between onResume and onPause.
 * The action button runs backup, restore or factory reset only while no help or tracking request
 * is active.
 */
package com.teltezo.CitizensPatrol;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.location.LocationServices;

public class SettingsFragment extends CitizenBaseFragment implements View.OnClickListener {
    Button actionButton;
    Switch emergencySwitch;
    Switch friendOnlySwitch;
    Switch meAsHelperSwitch;

    Switch openMiscSwitch;
    Switch smsSwitch;
    RadioGroup unitGroup;
    RadioGroup actionGroup;
    RadioButton selectedUnitButton;
    RadioButton selectedActionButton;
    /**
     * Text of the checked action radio button. It starts as Backup to match the first child that
     * initViews checks, and it decides which branch the action button runs.
     */
    String actionType = "Backup";
    TextView subscriptionNoticeText;
    EditText policeText;
    EditText ambulanceText;
    EditText fireText;
    View rootView;
    /**
     * Set from the runAds preference in onCreateView and cleared in onPause, so onResume shows an
     * interstitial at most once per view creation.
     */
    boolean adsEnabled = false;
    /**
     * Keeps a second page-change listener from being added, since initViews runs again from that
     * listener and from the refresh broadcast.
     */
    boolean pageListenerAdded = false;

    private OnFragmentInteractionListener listener;
    private String param1;
    private String param2;

    /**
     * Registered for the refresh_subscription action in onResume and removed in onPause. Only a
     * message extra exactly equal to "refresh" rebuilds the views; a missing or different message
     * is ignored.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filterMessage  = intent.getStringExtra("message");
            if ("refresh".equals(filterMessage)) {
                initViews();
            }
        }
    };

    /**
     * Required empty public constructor
     **/
    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Reloads the three master data sets before touching the views, so the controls reflect the
     * latest stored values rather than those from the previous pass.
     */
    private void initViews() {
        AppUtils.addCrashKey(logTag + "_initialize", "initialize", "string");
        loadMasterData("HelpRequestData");
        loadMasterData("HelpRegistrationData");
        loadMasterData("subscription");
        emergencySwitch = rootView.findViewById(R.id.emergency_switch);
        meAsHelperSwitch = rootView.findViewById(R.id.me_as_helper_switch);
        friendOnlySwitch = rootView.findViewById(R.id.friend_only_switch);
        smsSwitch = rootView.findViewById(R.id.sms_switch);
        openMiscSwitch = rootView.findViewById(R.id.open_misc_switch);
        actionButton = rootView.findViewById(R.id.action_button);

        unitGroup = rootView.findViewById(R.id.unit_group);
        actionGroup = rootView.findViewById(R.id.action_group);
        policeText = rootView.findViewById(R.id.police_text);
        ambulanceText = rootView.findViewById(R.id.ambulance_text);
        fireText = rootView.findViewById(R.id.fire_text);
        subscriptionNoticeText = rootView.findViewById(R.id.subscription_notice_text);

        // The SMS switch shows the inverse of noSms: noSms false means the switch is on.
        friendOnlySwitch.setChecked(friendOnly);
        emergencySwitch.setChecked(emergency);
        meAsHelperSwitch.setChecked(defaultEmergency);
        smsSwitch.setChecked(!noSms);
        openMiscSwitch.setChecked(vehicleTrackerOption);

        // These three switches are re-enabled on every pass because an earlier pass may have
        // greyed them out; the subscription checks at the end disable them again if still needed.
        friendOnlySwitch.setTextColor(Color.BLACK);
        friendOnlySwitch.setEnabled(true);
        smsSwitch.setTextColor(Color.BLACK);
        smsSwitch.setEnabled(true);
        openMiscSwitch.setTextColor(Color.BLACK);
        openMiscSwitch.setEnabled(true);

        // With default numbers on, the custom numbers are overwritten by the defaults; otherwise
        // the custom numbers are shown. Either way, updateMeAsHelperFields below sets the field
        // text again.
        if (defaultEmergency) {
            emerPolice = defEmerPolice;
            emerAmbulance = defEmerAmbulance;
            emerFire = defEmerFire;
        } else {
            policeText.setText(emerPolice);
            ambulanceText.setText(emerAmbulance);
            fireText.setText(emerFire);
        }

        // Order matters: fields first, then the helper switch from emergency, and last
        // updateEmergencyControls, which can disable both switches and the fields when friendOnly
        // or testMode is set, so its result wins.
        updateMeAsHelperFields();
        updateMeAsHelperControls();
        updateEmergencyControls();

        // Any distanceUnit other than exactly Km selects the second unit button.
        if (distanceUnit.equals("Km")) {
            //noinspection ConstantConditions
            unitGroup.check(unitGroup.getChildAt(0).getId());
        } else {
            //noinspection ConstantConditions
            unitGroup.check(unitGroup.getChildAt(1).getId());
        }
        //noinspection ConstantConditions
        actionGroup.check(actionGroup.getChildAt(0).getId());
        // The change listener is attached further down, so checking the first action button above
        // does not run it and actionType keeps its current value.
        actionButton.setBackgroundResource(R.drawable.backup_button);
        actionButton.setText("Backup");

        // Maps the button label to the stored code: Kilometer becomes Km and any other label
        // becomes Mi, and the code is then saved with the registration data. The toast shows the
        // label before mapping, e.g. "Unit Selected: Kilometer !!".
        unitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectedUnitButton = getActivity().findViewById(checkedId);
                distanceUnit = (String) selectedUnitButton.getText();
                statusMessage = "Unit Selected: " + distanceUnit + " !!" ;
                AppUtils.showToast(statusMessage, Toast.LENGTH_SHORT);
                if (distanceUnit.equals("Kilometer")) {
                    distanceUnit = "Km";
                } else {
                    distanceUnit = "Mi";
                }
                updateMasterData("HelpRegistrationData");
            }
        });
        // Turning emergency off greys the helper switch and locks the number fields through
        // updateMeAsHelperControls.
        emergencySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emergency = emergencySwitch.isChecked();
                updateMeAsHelperControls();
                updateMasterData("HelpRequestData");
            }
        });
        // Turning default numbers on shows the defaults and locks the fields; turning it off shows
        // the custom numbers, with any blank one filled from the defaults.
        meAsHelperSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultEmergency = meAsHelperSwitch.isChecked();
                updateMeAsHelperFields();
                updateMasterData("HelpRequestData");
            }
        });
        // Friend-only on greys both the emergency and helper switches and locks the number fields.
        friendOnlySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                friendOnly = friendOnlySwitch.isChecked();
                updateEmergencyControls();
                updateMasterData("HelpRequestData");
            }
        });
        // Stored inverted, so a checked switch saves noSms as false.
        smsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noSms = !smsSwitch.isChecked();
                updateMasterData("HelpRequestData");
            }
        });

        // Only the three known labels restyle the button; any other label still becomes actionType
        // but leaves the button as it was.
        actionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectedActionButton = getActivity().findViewById(checkedId);
                actionType = (String) selectedActionButton.getText();
                switch (actionType) {
                    case "Backup":
                        actionButton.setBackgroundResource(R.drawable.backup_button);
                        actionButton.setText("Backup");
                        break;
                    case "Restore":
                        actionButton.setBackgroundResource(R.drawable.restore_button);
                        actionButton.setText("Restore");
                        break;
                    case "Factory Reset":
                        actionButton.setBackgroundResource(R.drawable.factory_reset_button);
                        actionButton.setText("Factory Reset");
                        break;
                }
            }
        });

        // Reloads request, default and registration data so the active-request flags tested below
        // are current. Each action is refused with a dialog while any of myHelpStatus,
        // meAsHelperStatus, trackMeActive or vehicleTrackerFlag is set, and the help flags take
        // precedence over tracking when choosing the message.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent alertIntent = new Intent(getActivity().getApplicationContext(), generic_alert.class);
                loadMasterData("HelpRequestData");
                loadMasterData("defaults");
                loadMasterData("HelpRegistrationData");
                switch (actionType) {
                    case "Backup":
                        if (myHelpStatus
                                || meAsHelperStatus
                                || trackMeActive
                                || vehicleTrackerFlag) {
                            if (myHelpStatus
                                    || meAsHelperStatus) {
                                AppUtils.showAlertDialog(getActivity(), "Help Active!", "Cannot Backup data while Help request is active. Please close your request before retrying!!!");
                            } else {
                                AppUtils.showAlertDialog(getActivity(), "Tracking Active!", "Cannot Backup data while Tracking request is active. Please close your request before retrying!!!");
                            }
                        } else {
                            // AppUtils.backupData runs first, then BackupUploader receives a
                            // positional array: remote file name from myPhone, upload URL on
                            // prodServerUrl, local database path, and the Manual tag.
                            AppUtils.backupData("Regular");
                            String[] dbInfo = {myPhone + ".db", prodServerUrl + "db_Backup.php", AppUtils.getAppContext().getDatabasePath("MyDBName.db").getAbsolutePath(), "Manual"};
                            new BackupUploader().execute(dbInfo);
                        }
                        break;
                    case "Restore":
                        if (myHelpStatus
                                || meAsHelperStatus
                                || trackMeActive
                                || vehicleTrackerFlag) {
                            if (myHelpStatus
                                    || meAsHelperStatus) {
                                AppUtils.showAlertDialog(getActivity(), "Help Active!", "Cannot Restore data while Help request is active. Please close your request before retrying!!!");
                            } else {
                                AppUtils.showAlertDialog(getActivity(), "Tracking Active!", "Cannot Restore data while Tracking request is active. Please close your request before retrying!!!");
                            }
                        } else {
                            // Restores through the inherited restoreLocalBackup, passing Settings
                            // as the caller.
                            restoreLocalBackup("Settings");
                        }
                        break;
                    case "Factory Reset":
                        if (myHelpStatus
                                || meAsHelperStatus
                                || trackMeActive
                                || vehicleTrackerFlag) {
                            if (myHelpStatus
                                    || meAsHelperStatus) {
                                AppUtils.showAlertDialog(getActivity(), "Help Active!", "Cannot Reset App while Help request is active. Please close your request before retrying!!!");
                            } else {
                                AppUtils.showAlertDialog(getActivity(), "Tracking Active!", "Cannot Reset App while Tracking is active. Please close your request before retrying!!!");
                            }
                        } else {
                            // The database is uploaded with the Auto tag, then the alert activity
                            // opens with alertType alert9 and id -1, and this activity finishes.
                            String[] dbInfo = {myPhone + ".db", prodServerUrl + "db_Backup.php", AppUtils.getAppContext().getDatabasePath("MyDBName.db").getAbsolutePath(), "Auto"};
                            new BackupUploader().execute(dbInfo);
                            alertIntent.putExtra("alertType", "alert9");
                            alertIntent.putExtra("id", -1);
                            alertIntent.putExtra("type", "");
                            alertIntent.putExtra("subType", "");
                            startActivity(alertIntent);
                            getActivity().finish();
                        }
                        break;
                }
                // Runs after every choice, including ones refused by the dialogs above.
                AppUtils.setupJobService(55279487, false, 3, true, logTag);
            }
        });
        // The option is saved before leaving; the screen then switches to MiscActivity with
        // settingsTab as the tab number and this activity finishes.
        openMiscSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vehicleTrackerOption = openMiscSwitch.isChecked();
                updateMasterData("HelpRequestData");
                Intent miscIntent = new Intent(getActivity(), MiscActivity.class);
                miscIntent.putExtra("TabNumber", settingsTab);
                startActivity(miscIntent);
                getActivity().finish();
            }
        });
        // An expired subscription forces emergency and default numbers on, and friend-only, SMS
        // suppression, vehicle tracking and geofence off. It then disables all five switches and
        // the number fields, saves the forced values and shows the notice text.
        if (prefs.getBoolean("subsExpired", false)) {
            friendOnly = false;
            noSms = false;
            emergency = true;
            defaultEmergency = true;
            vehicleTrackerOption = false;
            geoFenceActive = false;
            friendOnlySwitch.setTextColor(Color.GRAY);
            friendOnlySwitch.setEnabled(false);
            smsSwitch.setTextColor(Color.GRAY);
            smsSwitch.setEnabled(false);
            emergencySwitch.setTextColor(Color.GRAY);
            emergencySwitch.setEnabled(false);
            meAsHelperSwitch.setTextColor(Color.GRAY);
            meAsHelperSwitch.setEnabled(false);
            openMiscSwitch.setTextColor(Color.GRAY);
            openMiscSwitch.setEnabled(false);
            policeText.setEnabled(false);
            ambulanceText.setEnabled(false);
            fireText.setEnabled(false);
            updateMasterData("HelpRequestData");
            subscriptionNoticeText.setTextColor(Color.BLACK);
            subscriptionNoticeText.setText("**** \nPlease visit Google Play for Pro version OR subscribe to enable above options\n****");
        }
        // Limited mode disables only the friend-only and misc switches, and it also unchecks the
        // misc switch to match the forced value.
        if (prefs.getBoolean("limitedFunctionality", false)) {
            friendOnly = false;
            friendOnlySwitch.setTextColor(Color.GRAY);
            friendOnlySwitch.setEnabled(false);
            vehicleTrackerOption = false;
            openMiscSwitch.setTextColor(Color.GRAY);
            openMiscSwitch.setEnabled(false);
            openMiscSwitch.setChecked(vehicleTrackerOption);
            updateMasterData("HelpRequestData");
        }
        // Reruns initViews when the settings page is selected; the flag keeps this to one listener
        // per fragment instance.
        ViewPager viewPager = getActivity().findViewById(R.id.viewPager);
        if (!pageListenerAdded) viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                if (index == settingsTab) {
                    initViews();
                }
            }
        });
        pageListenerAdded = true;
    }

    /**
     * Required by View.OnClickListener; each control uses its own listener instead.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Sets logTag and opens the RunTimeVariables preferences and editor before onCreateView,
     * because initViews reads prefs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logTag = "settings";
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
        geofencingClient = LocationServices.getGeofencingClient(AppUtils.getAppContext());
        prefs = AppUtils.getAppContext().getSharedPreferences("RunTimeVariables", Activity.MODE_PRIVATE);
        prefsEditor = prefs.edit();

    }

    /**
     * With emergency off, the helper switch and number fields are locked; otherwise the switch is
     * enabled and the fields follow defaultEmergency.
     */
    public void updateMeAsHelperControls() {
        if (!emergency) {
            meAsHelperSwitch.setTextColor(Color.GRAY);
            meAsHelperSwitch.setEnabled(false);
            disableRegistrationFields();
        } else {
            meAsHelperSwitch.setTextColor(Color.BLACK);
            meAsHelperSwitch.setEnabled(true);
            updateMeAsHelperFields();
        }
    }

    /**
     * With defaults on, the fields show the default numbers and are locked; otherwise they show
     * the editable custom numbers.
     */
    public void updateMeAsHelperFields() {
        if (defaultEmergency) {
            policeText.setText(defEmerPolice);
            ambulanceText.setText(defEmerAmbulance);
            fireText.setText(defEmerFire);
            disableRegistrationFields();
        } else {
            enableRegistrationFields();
        }
    }

    public void disableRegistrationFields() {
        policeText.setEnabled(false);
        ambulanceText.setEnabled(false);
        fireText.setEnabled(false);
    }

    /**
     * Blank custom numbers fall back to the defaults, e.g. an empty emerFire becomes defEmerFire
     * before it is shown. The three values must be non-null, since equals is called on them.
     */
    public void enableRegistrationFields() {
        if (emerAmbulance.equals("")) {
            emerAmbulance = defEmerAmbulance;
        }
        if (emerPolice.equals("")) {
            emerPolice = defEmerPolice;
        }
        if (emerFire.equals("")) {
            emerFire = defEmerFire;
        }
        policeText.setText(emerPolice);
        ambulanceText.setText(emerAmbulance);
        fireText.setText(emerFire);
        policeText.setEnabled(true);
        ambulanceText.setEnabled(true);
        fireText.setEnabled(true);
        policeText.setFocusableInTouchMode(true);
        ambulanceText.setFocusableInTouchMode(true);
        fireText.setFocusableInTouchMode(true);
    }

    /**
     * initViews needs rootView, so it runs only after inflation; the ad flag is set afterwards
     * from the runAds preference.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        AppUtils.addCrashKey(logTag + "_onCreateView", "onCreateView", "string");
        rootView = inflater.inflate(R.layout.settings_frag, container, false);
        initViews();
        if (prefs.getBoolean("runAds", false)) {
            adsEnabled = true;
        }
        return rootView;
    }

    /**
     * When friendOnly or testMode is set, both switches and the number fields are locked
     * regardless of emergency. Otherwise updateMeAsHelperControls decides the final state.
     */
    public void updateEmergencyControls() {
        if (friendOnly
                || testMode) {
            emergencySwitch.setTextColor(Color.GRAY);
            emergencySwitch.setEnabled(false);
            meAsHelperSwitch.setTextColor(Color.GRAY);
            meAsHelperSwitch.setEnabled(false);
            disableRegistrationFields();
        } else {
            emergencySwitch.setTextColor(Color.BLACK);
            emergencySwitch.setEnabled(true);
            meAsHelperSwitch.setTextColor(Color.BLACK);
            meAsHelperSwitch.setEnabled(true);
            updateMeAsHelperControls();
        }

    }

    /**
     * Typed numbers are copied back and saved only when default numbers are off; with defaults on,
     * the fields hold the defaults and nothing is copied.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (!defaultEmergency) {
            emerPolice = policeText.getText().toString();
            emerAmbulance = ambulanceText.getText().toString();
            emerFire = fireText.getText().toString();
            updateMasterData("HelpRequestData");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Unregistering throws if the receiver is not registered, for example when registration failed
     * in onResume, so the exception is recorded and ignored.
     */
    @Override
    public void onPause() {
        super.onPause();
        adsEnabled = false;
        try {
            getContext().unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            AppUtils.recordException(e);
        }
    }

    /**
     * The interstitial shows only after a fresh onCreateView with runAds set, since onPause clears
     * the flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adsEnabled) {
            AppUtils.showInterstitialAd(getActivity());
        }
        try {
            getContext().registerReceiver(refreshReceiver, new IntentFilter("refresh_subscription"));
        } catch (Exception e) {
            AppUtils.recordException(e);
        }
    }

    /**
     * Saves typed custom numbers here as well, so they are stored even when the view is not
     * destroyed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!defaultEmergency) {
            emerPolice = policeText.getText().toString();
            emerAmbulance = ambulanceText.getText().toString();
            emerFire = fireText.getText().toString();
            updateMasterData("HelpRequestData");
        }
    }

    /**
     * The host activity must implement OnFragmentInteractionListener, or attaching throws a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Must be implemented by activities that contain this fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
