/*
 * Shows the registration form where the user enters their own name, phone and email plus two
 * further sets of contact details, and either registers the device with the server or starts
 * account deactivation. Values move between shared state held in the base fragment, the
 * SharedPreferences file "RunTimeVariables" and the form. setupViews loads saved data into the
 * inputs on every view creation and resume; the register button reads them back, validates them,
 * stores them through updateMasterData and posts them with ServerUtilities.postRegister.
 * onActivityCreated puts a permissions dialog in front of unregistered users and restores a local
 * backup once after registration. The host activity must implement OnFragmentInteractionListener,
 * and a page-change listener is attached to the activity's ViewPager and removed again when the
 * view is destroyed.
 */
package com.teltezo.CitizensPatrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Extends the base fragment, whose fields (prefs, prefsEditor, logTag, appRegistered and the my
 * and prefMy values) carry the state this form reads and writes.
 */
public class RegisterFragment extends CitizenBaseFragment {

    /**
     * Bundle argument keys; onCreate copies their string values into mParam1 and mParam2 when
     * arguments are present.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    
    /**
     * Host activity, cast in onAttach and cleared in onDetach, so it is non-null only while the
     * fragment is attached.
     */
    private OnFragmentInteractionListener listener;
    /**
     * The activity's ViewPager, looked up in setupViews and kept so onDestroyView can detach
     * pageChangeListener from it.
     */
    ViewPager tabPager;
    /**
     * Current listener on tabPager; setupViews removes the previous one before adding a new one,
     * so repeated calls from onCreateView and onResume never stack listeners.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    final Context activityContext = getActivity();
    private final String logTag5 = "Citizen's Patrol:";

    /**
     * setupViews binds each input to one shared value: firstNameInput to myName, lastNameInput to
     * myPhone, emailInput to myEmail, streetInput, cityInput and secondaryEmailInput to
     * prefMyF1Name, prefMyF1Phone and prefMyF1Email, and the last three inputs to the prefMyF2
     * values.
     */
    EditText firstNameInput, lastNameInput, emailInput, streetInput, cityInput, secondaryEmailInput, phoneInput, alternatePhoneInput, tertiaryEmailInput;
    Button registerButton, clearButton, cancelButton;
    CheckBox optInCheckBox, deactivateCheckBox;
    View rootView;
    /**
     * isDeactivating flips on each click of deactivateCheckBox and puts the register button into
     * deactivation mode; it survives onResume, which re-checks the box from it.
     */
    Boolean isDeactivating = false, isReady = true;
    /**
     * Holds element 0 of the list from AppUtils.getUserAddress, which is also copied into
     * myCountry.
     */
    String addressLine = "";

    public RegisterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setupViews runs, because onCreateView and setupViews build crash keys from
        // logTag.
        logTag = "register";
        // prefs and prefsEditor must exist before onActivityCreated and the click handlers, which
        // read and write flags such as appFirstRun, isOnline and registerEmail through them.
        prefs = AppUtils.getAppContext().getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        AppUtils.addCrashKey(logTag + "_onCreateView","onCreateView","string");

        // rootView must be assigned before setupViews, which finds every input, button and
        // checkbox inside it.
        rootView = inflater.inflate(R.layout.fragment_register, container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host activity does not implement the listener interface,
        // rather than at a later cast.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        listener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The ViewPager belongs to the activity and outlives this view, so the listener is removed
        // here to stop it calling into a fragment whose view is gone.
        if (tabPager != null && pageChangeListener != null) {
            tabPager.removeOnPageChangeListener(pageChangeListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the whole setup so the inputs reflect shared values that other screens may have
        // changed while this one was paused.
        setupViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // appFirstRun is written true while the app is unregistered; the first time this runs
        // after registration, the else-if branch restores the local backup and writes false.
        // Example: a fresh install sets true, the next creation after registering restores and
        // sets false, and later creations do neither.
        if (!appRegistered) {
            prefsEditor.putBoolean("appFirstRun", true);
            prefsEditor.apply();

            Integer intNotoficationIconId = AppUtils.getAvailableIconId();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
            builder.setTitle("Permissions Required");
            // The icon is set only when AppUtils returns an id; a null id leaves the dialog
            // without an icon.
            if (intNotoficationIconId!=null) { builder.setIcon(intNotoficationIconId); }
            builder.setMessage(R.string.sub_title_location_permission_text);
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Continue hands over to the base class permission check and Exit closes the
                    // host activity, so an unregistered user reaches the form only through this
                    // dialog.
                    checkPermissions();
                }
            });
            builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });

            builder.show();
        } else if (prefs.getBoolean("appFirstRun", true)) {
            //restore local data
            restoreLocalBackup("Register");

            prefsEditor.putBoolean("appFirstRun", false);
            prefsEditor.apply();
        }
    }

    /**
     * Runs from both onCreateView and onResume. It loads saved master data, resolves the device id
     * and address, rebinds every view and sets all click listeners again, so everything it sets is
     * recomputed on each resume.
     */
    private void setupViews() {

        AppUtils.addCrashKey(logTag + "_initialize","initialize","string");

        //load data if available
        loadMasterData("HelpRequestData");
        loadMasterData("HelpRegistrationData");
        loadMasterData("StatisticsData");
        loadMasterData("subscription");
        loadMasterData("defaults");
        //get app version
        versionName = AppUtils.getVersion();
        // Location is loaded on its own here so latitude and longitude are current for the address
        // lookup that follows.
        loadMasterData("location");
        // The reverse lookup runs only when both coordinates are non-zero and the isOnline flag is
        // true (default true); for example, latitude 0.0 skips it and the previous address values
        // stay. Index 0 of the result goes to addressLine and myCountry, 1 to myState, 2 to myCity
        // and 3 to myAddress.
        if (latitude != 0.0 && longitude != 0.0 && prefs.getBoolean("isOnline", true)) {
            ArrayList<String> addressList = AppUtils.getUserAddress(AppUtils.getAppContext(), latitude, longitude);
            addressLine = addressList.get(0);
            myState = addressList.get(1);
            myCity = addressList.get(2);
            myAddress = addressList.get(3);
            myCountry = addressLine;
        }

        // countryId comes from the SIM and is used by the register handler to name the country
        // when no location is known.
        countryId = AppUtils.getSimCountryCode();

        //Allow network on main thread - this is not a good approach.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // A missing device name is replaced by the Secure ANDROID_ID and saved at once through
        // updateMasterData, so later runs reuse it.
        if (deviceName == null || deviceName.equals("")) {
            deviceName = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.i("RegisterActivity: ", "My Device ID = " + deviceName);
            updateMasterData("HelpRegistrationData");
        }

        // The pager is looked up in the activity, not in rootView, so the hosting activity's
        // layout must contain R.id.viewPager.
        tabPager = (ViewPager) getActivity().findViewById(R.id.viewPager);
        if (pageChangeListener != null) {
            tabPager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (!appRegistered&&isReady) {
                    int currentTab = settingsTab;
                }
            }
        };
        tabPager.addOnPageChangeListener(pageChangeListener);
        // For a registered user with no email but a non-empty groupId, groupId becomes the email
        // and is saved, so the email input below shows it.
        if (appRegistered && myEmail.equals("") && !groupId.equals("")) {
            myEmail= groupId;
            updateMasterData("HelpRegistrationData");
        }
        firstNameInput = rootView.findViewById(R.id.first_name_input);
        // setText runs on every setupViews call, so on resume the shared values overwrite anything
        // typed but not yet saved.
        firstNameInput.setText(myName);

        lastNameInput = rootView.findViewById(R.id.last_name_input);
        lastNameInput.setText(myPhone);

        emailInput = rootView.findViewById(R.id.email_input);
        emailInput.setText(myEmail);

        streetInput = rootView.findViewById(R.id.street_input);
        streetInput.setText(prefMyF1Name);

        cityInput = rootView.findViewById(R.id.city_input);
        cityInput.setText(prefMyF1Phone);

        secondaryEmailInput = rootView.findViewById(R.id.secondary_email_input);
        secondaryEmailInput.setText(prefMyF1Email);

        phoneInput = rootView.findViewById(R.id.phone_input);
        phoneInput.setText(prefMyF2Name);

        alternatePhoneInput = rootView.findViewById(R.id.alternate_phone_input);
        alternatePhoneInput.setText(prefMyF2Phone);

        tertiaryEmailInput = rootView.findViewById(R.id.tertiary_email_input);
        tertiaryEmailInput.setText(prefMyF2Email);

        registerButton = rootView.findViewById(R.id.register_button);
        clearButton = rootView.findViewById(R.id.clear_button);
        cancelButton = rootView.findViewById(R.id.cancel_button);
        optInCheckBox = rootView.findViewById(R.id.check_optin);
        // Both checkboxes take their state from code, not from the layout: opt-in from sharePhone
        // and deactivate from isDeactivating.
        optInCheckBox.setChecked(sharePhone);
        deactivateCheckBox = rootView.findViewById(R.id.check_deactivate);
        deactivateCheckBox.setChecked(isDeactivating);

        // The email input is locked in the free version unless subscriptionStatus is exactly
        // "Inactive".
        if (AppUtils.isFreeVersion&&!subscriptionStatus.equals("Inactive")) {
            emailInput.setEnabled(false);
            emailInput.setFocusable(false);
        }


        registerButton.setOnClickListener(new View.OnClickListener() {
                          /**
                           * Deactivates the account when requested, otherwise validates the entered
                           * details and registers them with the server.
                           *
                           * @param view the Button that was clicked
                           */
                          @Override
                          public void onClick(View view) {
                              // Sent to the server as a string; it stays "true" unless the same
                              // email has already registered today, as checked below.
                              String isReRegisterDay = "true";
                              // In deactivation mode no field is read. With neither help flag
                              // active it opens the generic_alert screen and closes this activity;
                              // otherwise it shows a dialog. It returns in both cases.
                              if (isDeactivating) {
                                  if (!myHelpStatus && !meAsHelperStatus) {
                                      Intent intent = new Intent(getActivity().getApplicationContext(), generic_alert.class);
                                      intent.putExtra("alertType", "alert6"); //alert6: Deactivate confirmation
                                      intent.putExtra("id", -1);
                                      intent.putExtra("type", "");
                                      intent.putExtra("subType", "");
                                      startActivity(intent);
                                      getActivity().finish();
                                   } else {
                                      AppUtils.showAlertDialog(getActivity(), "Help Active!", "Cannot deactivate account with active help request. Please close your request before retrying!!!");
                                    }
                                  return;
                              }

                              // The trimmed inputs are copied into the shared fields before
                              // validation, so a failed validation still leaves the shared fields
                              // holding what was typed.
                              myName = firstNameInput.getText().toString().trim();
                              myPhone = lastNameInput.getText().toString().trim();
                              myEmail = emailInput.getText().toString().trim();
                              prefMyF1Name = streetInput.getText().toString().trim();
                              prefMyF1Phone = cityInput.getText().toString().trim();
                              prefMyF1Email = secondaryEmailInput.getText().toString().trim();
                              prefMyF2Name = phoneInput.getText().toString().trim();
                              prefMyF2Phone = alternatePhoneInput.getText().toString().trim();
                              prefMyF2Email = tertiaryEmailInput.getText().toString().trim();
                              loadMasterData("location");
                              // currentDateTime is converted from the dd-MMM-yy form to the
                              // yyyy-MM-dd form; if reformatDate returns an empty string, the
                              // current time in that same pattern is used instead.
                              String registerDateTime = AppUtils.reformatDate(currentDateTime, "dd-MMM-yy HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                              if (registerDateTime.equals(""))
                                  registerDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());

                              // With a known location the country is the looked-up address line,
                              // or empty when offline. Without one it is the display name of the
                              // SIM country; for example, countryId "US" gives "United States" in
                              // an English default locale. countryId is refreshed only after this,
                              // so the value from setupViews is used here.
                              if (latitude != 0.0 && longitude != 0.0) {
                                  if (prefs.getBoolean("isOnline", true)) {
                                      ArrayList<String> addressList = AppUtils.getUserAddress(AppUtils.getAppContext(), latitude, longitude);
                                      addressLine = addressList.get(0);
                                      myState = addressList.get(1);
                                      myCity = addressList.get(2);
                                      myAddress = addressList.get(3);
                                  } else {
                                      myAddress = "";
                                      addressLine = "";
                                  }
                                  myCountry = addressLine;
                              } else {
                                  Locale loc = new Locale("", countryId);
                                  myCountry = loc.getDisplayCountry();
                              }
                              countryId = AppUtils.getSimCountryCode();
                              // The name needs at least 3 and the phone at least 6 characters
                              // after trimming: "Al" or "12345" fails, while "Ann" with "123456"
                              // passes.
                              if (myName.trim().length() > 2 && myPhone.trim().length() > 5) {
                                  // Each email may be empty or must pass AppUtils.isValidEmail;
                                  // one bad address rejects the whole form.
                                  if ((myEmail.trim().equals("") || AppUtils.isValidEmail(myEmail)) &&
                                          (prefMyF1Email.trim().equals("") || AppUtils.isValidEmail(prefMyF1Email)) &&
                                          (prefMyF2Email.trim().equals("") || AppUtils.isValidEmail(prefMyF2Email))) {
                                      registerDate = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a").format(Calendar.getInstance().getTime());
                                      if (myHelpStatus||meAsHelperStatus) {
                                          AppUtils.showAlertDialog(getActivity(), "Help Active!", "Change in registration details will not update help data!!!");
                                      }
                                      loadMasterData("subscription");
                                      updateMasterData("HelpRegistrationData"); //update fields before checking for registered date
                                      try {
                                          // A stored date counts only for the same email. Zero or
                                          // fewer elapsed days from the stored dd-MMM-yyyy date to
                                          // today mean it registered today, so isReRegisterDay
                                          // becomes "false". A parse failure is caught and
                                          // printed, leaving "true".
                                          if (!prefs.getString("registerEmailDate", "").isEmpty()) {
                                              if (prefs.getString("registerEmail", "").equals(myEmail)) {
                                                  //same device and email - but is it registered for the day?
                                                  if (AppUtils.getElapsedDays(prefs.getString("registerEmailDate", ""), new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(Calendar.getInstance().getTime()), "Short", "days") <= 0) {
                                                      isReRegisterDay = "false";
                                                  }
                                              }
                                          }
                                      } catch (Exception err) {
                                          err.printStackTrace();
                                      }
                                      // The stored date and email are overwritten only after the
                                      // check above, which needs the previous values; in the other
                                      // order the check would always find today's date.
                                      prefsEditor.putString("registerEmailDate", new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(Calendar.getInstance().getTime()));
                                      prefsEditor.putString("registerEmail", myEmail);
                                      prefsEditor.apply();

                                      Log.i("RegisterActivity: ", myName + ", " + myPhone + ", " + myEmail + ", " + myCountry + ", " + deviceName + ", " + prefMyF1Name + ", " + prefMyF1Phone + ", " + prefMyF2Name + ", " + prefMyF2Phone);
                                      // Without a token nothing is posted; registerFcmToken is
                                      // requested and the user is asked to retry.
                                      if (fcmToken != null && !fcmToken.equals("")) {
                                          // A new user is posted, marked registered and saved even
                                          // if postRegister throws an IOException, which is only
                                          // recorded. MiscActivity then opens on settingsTab and
                                          // this activity closes.
                                          if (!appRegistered) {
                                              //update new user registration information
                                              try {
                                                  ServerUtilities.postRegister(AppUtils.getAppContext(), serverUrl, myName, myPhone, myEmail, deviceName, fcmToken, prefMyF1Name, prefMyF1Phone, prefMyF1Email, prefMyF2Name, prefMyF2Phone, prefMyF2Email, myCountry, Double.toString(latitude), Double.toString(longitude), Boolean.toString(sharePhone), "No", versionName, countryId, subsGroupId, registerDateTime, isReRegisterDay);
                                              } catch (IOException ex) {
                                                  AppUtils.recordException(ex);
                                              }
                                              appRegistered = true;
                                              updateMasterData("HelpRegistrationData");
                                              Intent intent = new Intent(getActivity().getApplicationContext(), MiscActivity.class);
                                              intent.putExtra("TabNumber", settingsTab);
                                              startActivity(intent);
                                              getActivity().finish();
                                          } else {
                                              //re-register if location work is there
                                              if (latitude != 0.0 && longitude != 0.0) {
                                                  try {
                                                      ServerUtilities.postRegister(AppUtils.getAppContext(), serverUrl, myName, myPhone, myEmail, deviceName, fcmToken, prefMyF1Name, prefMyF1Phone, prefMyF1Email, prefMyF2Name, prefMyF2Phone, prefMyF2Email, myCountry, Double.toString(latitude), Double.toString(longitude), Boolean.toString(sharePhone), "No", versionName, countryId, subsGroupId, registerDateTime, isReRegisterDay);
                                                  } catch (IOException ex) {
                                                      AppUtils.recordException(ex);
                                                  }
                                              } else {
                                                  AppUtils.showAlertDialog(getActivity(), "Current location missing", "Cannot register as unable to determine your current Location.\n" +
                                                          "Please check that:\n\n" +
                                                          "  1. Location Service is enabled,\n" +
                                                          "  2. Citizen's Patrol has access to location in App Permissions under Settings.\n" +
                                                          "  3. MyLocation page is able to get your location details!!!\n\n");
                                              }
                                          }
                                      } else {
                                          //warn user if no valid FCM token (new installation)
                                          registerFcmToken();
                                          AppUtils.showAlertDialog(getActivity(), "FCM token missing", "Trying to get the unique token from Google.\n" +
                                                  "Please try again after sometime.\n" +
                                                  "If this error is still not fixed after a few minutes then, please:\n" +
                                                  "try Uninstalling & re-installing the app again.\n"
                                          );
                                      }
                                  } else {
                                      // Reached only when some email failed validation; empty
                                      // addresses pass the first clause, so the failing one is
                                      // non-empty and this error is shown.
                                      if (myEmail.trim().length() != 0 || prefMyF1Email.trim().length() != 0 || prefMyF2Email.trim().length() != 0) {
                                          AppUtils.showAlertDialog(getActivity(), "Registration Error!", "Please enter valid email address");
                                    }
                                  }
                              } else {
                                  // Shown when the name or the phone is too short.
                                  AppUtils.showAlertDialog(getActivity(), "Registration Error!", "Please enter your complete details");
                              }
                        }
                      }
        );

        clearButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Resets the registration values and clears the input fields.
             *
             * @param view the Button that was clicked
             */
            @Override
            public void onClick(View view) {
                // Clearing nulls the shared values in memory only, and updateMasterData is not
                // called here. setText(null) then displays each field as empty.
                myName = null;
                myPhone = null;
                myEmail = null;
                prefMyF1Name = null;
                prefMyF1Phone = null;
                prefMyF1Email = null;
                prefMyF2Name = null;
                prefMyF2Phone = null;
                prefMyF2Email = null;
                //re-bind views
                firstNameInput = rootView.findViewById(R.id.first_name_input);
                firstNameInput.setText(myName);
                lastNameInput = rootView.findViewById(R.id.last_name_input);
                lastNameInput.setText(myPhone);
                emailInput = rootView.findViewById(R.id.email_input);
                emailInput.setText(myEmail);
                streetInput = rootView.findViewById(R.id.street_input);
                streetInput.setText(prefMyF1Name);
                cityInput = rootView.findViewById(R.id.city_input);
                cityInput.setText(prefMyF1Phone);
                secondaryEmailInput = rootView.findViewById(R.id.secondary_email_input);
                secondaryEmailInput.setText(prefMyF1Email);
                phoneInput = rootView.findViewById(R.id.phone_input);
                phoneInput.setText(prefMyF2Name);
                alternatePhoneInput = rootView.findViewById(R.id.alternate_phone_input);
                alternatePhoneInput.setText(prefMyF2Phone);
                tertiaryEmailInput = rootView.findViewById(R.id.tertiary_email_input);
                tertiaryEmailInput.setText(prefMyF2Email);
            }
                      }
        );

        cancelButton.setOnClickListener(new View.OnClickListener() {
                    /**
                     * Closes the screen; a registered user is taken back to the main screen.
                     *
                     * @param view the Button that was clicked
                     */
                    @Override
                    public void onClick(View view) {
                        // An unregistered user simply leaves; a registered one is sent to
                        // MainActivity on homeTab.
                        if (!appRegistered) {
                            getActivity().finish();
                        } else {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.putExtra("TabNumber", homeTab);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    }
        }
        );

        optInCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The opt-in state is read from the box and saved immediately, without waiting for
                // the Register button.
                sharePhone = optInCheckBox.isChecked();
                updateMasterData("HelpRegistrationData");
            }
        });

        deactivateCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is toggled rather than read from the box; both flip on each click, so
                // they stay in step. The button's background and label change to show which action
                // Register will take.
                isDeactivating = !isDeactivating;
                if (isDeactivating) {
                    registerButton.setBackgroundResource(R.drawable.deactivate_button_selector);
                    registerButton.setText("Deactivate");
                } else {
                    registerButton.setBackgroundResource(R.drawable.register_button_selector);
                    registerButton.setText("Register");
                }
            }
        });

        // The opt-in box is made visible only on devices that AppUtils reports as phone capable;
        // otherwise the layout's own visibility stays.
        if (AppUtils.isPhoneCapable()) { optInCheckBox.setVisibility(View.VISIBLE); }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
