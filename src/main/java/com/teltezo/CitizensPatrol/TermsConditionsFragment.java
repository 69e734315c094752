package com.teltezo.CitizensPatrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

/**
 * Terms screen. Unregistered users get Register, which opens MiscActivity on the help tab, and
 * Cancel, which closes the activity.
 */
public class TermsConditionsFragment extends PatrolFragment {

    private String argument1;
    private String argument2;
    private TermsFragmentListener listener;

    ViewPager viewPager;
    Button registerButton;
    Button cancelButton;

    View rootView;

    private void initViews() {

        registerButton = rootView.findViewById(AppResources.ViewIds.registerButton);
        cancelButton = rootView.findViewById(AppResources.ViewIds.cancelButton);

        viewPager = (ViewPager) u().findViewById(AppResources.ViewIds.pager);

        // Both data sets must be loaded before appRegistered and fcmToken are read below.
        loadMasterData("HelpRegistrationData");
        loadMasterData("HelpRequestData");

        // Registered users see neither button, and no listeners are attached.
        if (appRegistered) {
            registerButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        } else {

            registerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(u().getApplicationContext(), MiscActivity.class);
                    intent.putExtra("TabNumber", helpTab);
                    startActivity(intent);
                    u().finish();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    u().finish();
                }
            });

            // A token is requested only when none is stored, whether null or empty.
            if ((fcmToken == null || fcmToken.equals("")) && !appRegistered) {
                registerFcmToken();
            }
            // Shown each time the view is built for an unregistered user.
            showRegistrationChecklist();
        }
    }

    public void showRegistrationChecklist() {
        AppUtils.showAlertDialog(u(), "Before proceeding, please check that:",
                "  1. Internet is enabled,\n"
                + "  2. Location Service is enabled,\n"
                + "  3. All google services are enabled,\n"
                + "  4. No firewall is blocking the app.\n"
                + "  5. All required permissions are granted to App.\n"
                + "\nAfter Registration, a success message from Server should be received, else your registration is not complete!!");
    }

    @Override
    public void B0(Bundle savedInstanceState) {
        super.B0(savedInstanceState);
        logTag = "terms_conditions";
        if (z() != null) {
            argument1 = z().getString("param1");
            argument2 = z().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.addCrashKey(logTag + "_onCreateView", "onCreateView", "string");
        // prefs is opened before initViews, which runs next.
        prefs = AppUtils.getAppContext().getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        rootView = (View) inflater.inflate(AppResources.LayoutIds.termsConditions, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void K0() {
        super.K0();
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement TermsFragmentListener, otherwise attaching throws.
        if (context instanceof TermsFragmentListener) {
            listener = (TermsFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public interface TermsFragmentListener {

    }
}
