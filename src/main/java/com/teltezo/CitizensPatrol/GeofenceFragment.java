/*
 * Runs a dashboard tab that shows and toggles geofence, tracking and notify-mode settings held in
 * inherited fields, and opens the alert, location history and contact-tracking screens. onCreate
 * gets a geofencing client and the "RunTimeVariables" preferences. onCreateView inflates the
 * layout, sets up the banner ad and calls updateViews, which looks up every widget, paints button
 * states from the inherited flags and wires click handlers. Those handlers flip a flag, save it
 * with updateMasterData and call updateViews again to repaint. The preference flags subsExpired
 * and limitedFunctionality decide which buttons act and override the painted states. A broadcast
 * receiver, live between onResume and onPause, and a ViewPager page listener trigger the same
 * repaint from outside.
 */
package com.teltezo.CitizensPatrol;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.ads.AdSize;

/**
 * The host context must implement FragmentInteractionListener; onAttach throws a RuntimeException
 * when it does not.
 */
public class GeofenceFragment extends CitizenBaseFragment implements View.OnClickListener {

    // the fragment initialization parameters
    private String firstArgument;
    /**
     * Filled from the "param1" and "param2" arguments in onCreate; both stay null when the
     * fragment is created without an arguments bundle.
     */
    private String secondArgument;

    /**
     * Reassigned by each updateViews call through findViewById on rootView, so they point at the
     * layout inflated in the latest onCreateView.
     */
    Button geofenceButton, trackingButton, alertButton, historyButton, contactButton;
    RadioGroup modeGroup;
    View rootView;
    TextView statusText;
    LinearLayout containerLayout;

    private FragmentInteractionListener listener;
    /**
     * Set true in onCreateView when runAds is on and cleared in onPause. An interstitial therefore
     * shows on the first resume after the view is built with ads on (true, ad shown, then false on
     * pause), but not on later resumes of the same view.
     */
    boolean adsShown = false;
    /**
     * A field of the fragment instance, not of the view, so the ViewPager listener is added once
     * even though updateViews runs on each refresh and on each view recreation.
     */
    boolean pageListenerAdded = false;
    /**
     * Read once, when the fragment instance is created, and reused as the icon of every
     * subscription dialog.
     */
    int dialogIcon = AppUtils.getNotificationIconId();

    /**
     * Repaints only when the "message" extra equals "refresh"; calling equals on the literal means
     * a missing extra (null) is ignored instead of throwing.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getStringExtra("message");
            if("refresh".equals(s)) {
                updateViews();
            }
        }
    };

    public GeofenceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before onCreateView and updateViews run, because both build crash key names from it,
        // such as "geofence_frag_onCreateView".
        logTag = "geofence_frag";

        if (getArguments() != null) {
            firstArgument = getArguments().getString("param1");
            secondArgument = getArguments().getString("param2");
        }

        geofencingClient = LocationServices.getGeofencingClient(AppUtils.getAppContext());

        // prefs must exist before onCreateView, since setupAds and the runAds check read it there.
        prefs = AppUtils.getAppContext().getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.addCrashKey(logTag+"_onCreateView", "onCreateView", "string");
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.dashboard_tab_1, container, false);
        // setupAds and the adsShown check read the same runAds preference, so the banner and the
        // later interstitial follow one setting.
        setupAds();
        if(prefs.getBoolean("runAds",false)) {
            adsShown = true;
        }

        // The first full paint and wiring of the widgets; it needs rootView to be assigned above.
        updateViews();
        return rootView;
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host so the detached activity is not kept by this fragment.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        adsShown = false;
        // unregisterReceiver throws when the receiver is not registered, for example when
        // registration failed in onResume; the error is recorded instead of crashing the pause.
        try {
            getContext().unregisterReceiver(refreshReceiver);
        } catch(Exception e) {
            AppUtils.recordException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adsShown) {
            AppUtils.showInterstitialAd(getActivity());
        }
        try {
            // The broadcast must carry the action "refresh_subscription" and also the extra
            // message "refresh" to cause a repaint.
            getContext().registerReceiver(refreshReceiver, new IntentFilter("refresh_subscription"));
        } catch(Exception e) {
            AppUtils.recordException(e);
        }
    }

    /**
     * With runAds on, the container is made visible and a banner is loaded. Otherwise its children
     * are removed and it is set INVISIBLE, which, unlike GONE, keeps its space in the layout.
     */
    private void setupAds() {
        adContainer = rootView.findViewById(R.id.bannerContainer);
        if(prefs.getBoolean("runAds",false)) {
            adContainer.setVisibility(View.VISIBLE);
            AppUtils.loadBannerAd(adContainer, AdSize.BANNER);
        } else {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called from onCreateView, the broadcast receiver, the page listener and the geofence and
     * tracking clicks. Each call looks up the widgets again and replaces every click and check
     * listener with new ones.
     */
    private void updateViews() {
        AppUtils.addCrashKey(logTag+"_initialize", "initialize", "string");
        // The three loads come before the inherited flags are read below, so the paint uses their
        // latest values.
        loadMasterData("HelpRequestData");
        loadMasterData("HelpRegistrationData");
        loadMasterData("subscription");
        geofenceButton = (Button) rootView.findViewById(R.id.geofence);
        trackingButton = (Button) rootView.findViewById(R.id.track_me);
        alertButton = (Button) rootView.findViewById(R.id.alert);
        historyButton = (Button) rootView.findViewById(R.id.loc_history);
        contactButton = (Button) rootView.findViewById(R.id.contactTrackReport);
        modeGroup = (RadioGroup) rootView.findViewById(R.id.mode);
        statusText = (TextView) rootView.findViewById(R.id.statusText);

        containerLayout = rootView.findViewById(R.id.containerLayout);

        adContainer = rootView.findViewById(R.id.bannerContainer);

        // Tracking is enabled only while geofence is on, and its look follows geoFenceOption. With
        // geofence off, tracking is greyed out and disabled, and its text is left as it was.
        if (geoFence == true) {
            geofenceButton.setBackgroundResource(R.drawable.dnd_impressed_theme_big_rounded_corner_1dp_on);
            geofenceButton.setText(R.string.DashboardButtonStateGeofenceOn);

            trackingButton.setEnabled(true);
            if (geoFenceOption == true) {
                trackingButton.setBackgroundResource(R.drawable.dnd_impressed_theme_big_rounded_corner_1dp_on);
                trackingButton.setText(R.string.DashboardButtonStateTrackOn);
            } else {
                trackingButton.setBackgroundResource(R.drawable.dnd_impressed_theme_big_rounded_corner_1dp);
                trackingButton.setText(R.string.DashboardButtonStateTrackOff);
            }
        } else {
            geofenceButton.setBackgroundResource(R.drawable.dnd_impressed_theme_big_rounded_corner_1dp);
            geofenceButton.setText(R.string.DashboardButtonStateGeofenceOff);
            trackingButton.setBackgroundResource(R.drawable.dnd_impressed_theme_big_rounded_corner_1dp_disabled);
            trackingButton.setEnabled(false);
        }

        // A string switch throws NullPointerException when geoFenceNotify is null. A value other
        // than the four cases leaves the radio selection unchanged.
        switch (geoFenceNotify) {
            case "None":
                modeGroup.check(R.id.nomode);
                break;
            case "Incoming":
                modeGroup.check(R.id.mod1);
                break;
            case "Self":
                modeGroup.check(R.id.mod2);
                break;
            case "All":
                modeGroup.check(R.id.mod3);
                break;
        }

        geofenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The geofence button is blocked only by subsExpired, unlike the tracking and
                    // contact buttons, which are also blocked by limitedFunctionality.
                    if(prefs.getBoolean("subsExpired",false) ) {

                        TextView tv = new TextView(getActivity());
                        // The expired message, two HTML line breaks and the paid site URL are
                        // joined and parsed as HTML; LinkMovementMethod makes the link clickable.
                        tv.setText(AppUtils.fromHtml(getString(R.string.subscriptionExpired)+"<br/> If you would like to purchase the full version then please visit:<br/> "+getString(R.string.paidSiteURL)));
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        tv.setGravity(Gravity.CENTER_HORIZONTAL);

                        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                                .setTitle("Paid Subscription/Pro Version Required:")
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(dialogIcon)
                                .setView(tv)
                                .create();

                        dialog.show();
                        ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        // Geofence can be toggled only while neither geoFenceActive nor
                        // vehicleTrackerFlag is set. After a toggle the flag is saved and
                        // processGeoFences(false) runs; otherwise a toast explains why.
                        // updateViews repaints in both cases.
                        if (!geoFenceActive && !vehicleTrackerFlag) {
                            geoFence = !geoFence;
                            updateMasterData("HelpRequestData");
                            processGeoFences(false);
                        } else {
                            statusMessage = "Cannot Enable/Disable GeoFence when tracking is ON!!";
                            AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
                        }
                        updateViews();
                    }
            }
        });

        trackingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(prefs.getBoolean("subsExpired",false) || prefs.getBoolean("limitedFunctionality",false)) {

                    TextView tv = new TextView(getActivity());
                    tv.setText(AppUtils.fromHtml(getString(R.string.subscriptionExpired)+"<br/> If you would like to purchase the full version then please visit:<br/> "+getString(R.string.paidSiteURL)));
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);

                    final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                            .setTitle("Paid Subscription/Pro Version Required:")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(dialogIcon)
                            .setView(tv)
                            .create();

                    dialog.show();
                    ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

                } else {
                    // Loads CurrentLocation, flips geoFenceOption, saves HelpRequestData and
                    // repaints, so the button text switches between the Track On and Track Off
                    // strings.
                    loadMasterData("CurrentLocation");
                    geoFenceOption = !geoFenceOption;
                    updateMasterData("HelpRequestData");
                    updateViews();
                }
            }
        });

        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens generic_alert with alertType "alert8", id -1 and empty type and subType,
                // then finishes the host activity so Back does not return to it.
                Intent intent = new Intent(getActivity().getApplicationContext(), generic_alert.class);
                intent.putExtra("alertType", "alert8");
                intent.putExtra("id", -1);
                intent.putExtra("type", "");
                intent.putExtra("subType", "");
                startActivity(intent);
                getActivity().finish();
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentLocationCount is checked after the CurrentLocation load. With a count of
                // 0 only a toast is shown and the screen stays.
                loadMasterData("CurrentLocation");
                if (currentLocationCount > 0) {
                    Intent intent = new Intent(getActivity(), location_history.class);
                    intent.putExtra("RowNumber", -1);
                    intent.putExtra("optionType", "loc_history");
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    statusMessage = "Saved Location History is empty!!";
                    AppUtils.showToast(statusMessage, Toast.LENGTH_LONG);
                }
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(prefs.getBoolean("subsExpired",false) || prefs.getBoolean("limitedFunctionality",false)) {

                    TextView tv = new TextView(getActivity());
                    tv.setText(AppUtils.fromHtml(getString(R.string.subscriptionExpired)+"<br/> If you would like to purchase the full version then please visit:<br/> "+getString(R.string.paidSiteURL)));
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);

                    final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                            .setTitle("Paid Subscription/Pro Version Required:")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, null)
                            .setIcon(dialogIcon)
                            .setView(tv)
                            .create();

                    dialog.show();
                    ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    // Opens ContactTracking with RowNumber -1 and optionType "mngContactTracking",
                    // then finishes the host, as the history button does.
                    Intent intent = new Intent(getActivity(), ContactTracking.class);
                    intent.putExtra("RowNumber", -1);
                    intent.putExtra("optionType", "mngContactTracking");
                    startActivity(intent);
                    getActivity().finish();
                }
            }
        });

        RadioGroup.OnCheckedChangeListener radioGroupListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int id) {
                // geoFenceNotify takes the label text of the checked button. The labels must read
                // "None", "Incoming", "Self" or "All" for the switch above to restore the
                // selection on the next repaint.
                RadioButton checkedButton = (RadioButton) getActivity().findViewById(id);
                loadMasterData("HelpRequestData");
                geoFenceNotify = (String) checkedButton.getText();
                updateMasterData("HelpRequestData");
            }
        };

        modeGroup.setOnCheckedChangeListener(radioGroupListener);

        // These overrides run after the normal paint. subsExpired clears geoFenceActive and
        // geoFence and greys out both main buttons. The buttons stay enabled so a tap still
        // reaches the subscription dialog.
        if(prefs.getBoolean("subsExpired",false)) {
            geoFenceActive = false;
            geoFence = false;
            trackingButton.setBackgroundResource(R.drawable.dnd_impressed_theme_big_rounded_corner_1dp_disabled);
            trackingButton.setText("TRACKING - OFF");
            trackingButton.setEnabled(true);
            geofenceButton.setBackgroundResource(R.drawable.dnd_impressed_theme_big_rounded_corner_1dp_disabled);
            geofenceButton.setText("Geofence - OFF");
            geofenceButton.setEnabled(true);
            contactButton.setBackgroundResource(R.drawable.dnd_impressed_theme_big_rounded_corner_1dp_disabled);
            statusText.setTextColor(Color.BLACK);
            statusText.setText("**** \nPlease visit Google Play for Pro version OR subscribe to enable above options\n****");
        } else if (prefs.getBoolean("limitedFunctionality",false)) {
            geoFenceActive = false;
            trackingButton.setBackgroundResource(R.drawable.dnd_impressed_theme_big_rounded_corner_1dp_disabled);
            trackingButton.setEnabled(true);
        }
        // Saves on every repaint, so the overrides above, such as geoFence set to false when
        // subsExpired, are written back.
        updateMasterData("HelpRequestData");

        // refresh when this fragment's page becomes the selected one
        if (!pageListenerAdded) ((ViewPager) getActivity().findViewById(R.id.viewPager)).addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Repaints only when the selected page index equals the inherited geofenceTab
                // value, so switching back to this tab shows current state.
                if(position == geofenceTab) {
                    updateViews();
                }
            }
        });
        // Set after the first registration; it is never reset, so the single listener lasts for
        // the life of this fragment instance.
        pageListenerAdded = true;
    }

    /**
     * The buttons use their own anonymous listeners set in updateViews, so this listener method
     * for the class does nothing.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, with the host's name in the message, when the host does not
        // implement the interface.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Must be implemented by the context this fragment is attached to.
     */
    public interface FragmentInteractionListener {
    }
}
