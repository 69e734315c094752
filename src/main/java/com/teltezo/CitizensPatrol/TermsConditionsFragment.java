/*
 * Shows the terms and conditions and, only for an unregistered app, offers Register and Cancel
 * buttons. initViews loads the registration and request data. If appRegistered is set, both
 * buttons are hidden. Otherwise Register reopens MiscActivity on the help tab and finishes the
 * current activity, Cancel just finishes it, an FCM token is requested when none is stored, and a
 * checklist dialog is shown. The host must implement TermsFragmentListener.
 */
package com.teltezo.CitizensPatrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

public class TermsConditionsFragment extends CitizenBaseFragment {

    private String argument1;
    private String argument2;
    private TermsFragmentListener listener;

    ViewPager viewPager;
    Button registerButton;
    Button cancelButton;

    View rootView;

    /**
     * Must run after rootView is inflated. The data loads come before the appRegistered test
     * because that flag is read from the loaded records.
     */
    private void initViews() {

        registerButton = rootView.findViewById(R.id.registerButton);
        cancelButton = rootView.findViewById(R.id.cancelButton);

        viewPager = (ViewPager) getActivity().findViewById(R.id.viewPager);

        loadMasterData("HelpRegistrationData");
        loadMasterData("HelpRequestData");

        if (appRegistered) {
            registerButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        } else {

            registerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Finishing the current activity after starting the new one leaves only
                    // MiscActivity, opened on the help tab, on the stack.
                    Intent intent = new Intent(getActivity().getApplicationContext(), MiscActivity.class);
                    intent.putExtra("TabNumber", helpTab);
                    startActivity(intent);
                    getActivity().finish();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    getActivity().finish();
                }
            });

            // A token is requested only when fcmToken is null or empty.
            if ((fcmToken == null || fcmToken.equals("")) && !appRegistered) {
                registerFcmToken();
            }
            showRegistrationChecklist();
        }
    }

    /**
     * Shown each time the view is created while the app is unregistered.
     */
    public void showRegistrationChecklist() {
        AppUtils.showAlertDialog(getActivity(), "Before proceeding, please check that:",
                "  1. Internet is enabled,\n"
                + "  2. Location Service is enabled,\n"
                + "  3. All google services are enabled,\n"
                + "  4. No firewall is blocking the app.\n"
                + "  5. All required permissions are granted to App.\n"
                + "\nAfter Registration, a success message from Server should be received, else your registration is not complete!!");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logTag = "terms_conditions";
        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
    }

    /**
     * Preferences are opened here before initViews runs, so they are ready when it executes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.addCrashKey(logTag + "_onCreateView", "onCreateView", "string");
        prefs = AppUtils.getAppContext().getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        rootView = (View) inflater.inflate(R.layout.terms_conditions, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Throws a RuntimeException when the host does not implement TermsFragmentListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TermsFragmentListener) {
            listener = (TermsFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public interface TermsFragmentListener {

    }
}
