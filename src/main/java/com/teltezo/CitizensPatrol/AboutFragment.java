/*
 * Builds the About screen. It shows the app version, adds " Dev" when the server URL is not a
 * production path, and colors the version by whether a messaging token is present. It also wires
 * the logos, share, rate and email controls to outside intents. Ten taps on the version label swap
 * serverUrl between the development and production URLs and pass the result to updateMasterData.
 * initViews runs from onCreateView and adds a page listener to the host activity's ViewPager,
 * which onDestroyView removes again.
 */
package com.teltezo.CitizensPatrol;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

/**
 * Activities that contain this fragment must implement the
 * {@link AboutFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class AboutFragment extends CitizenBaseFragment implements View.OnClickListener {

    ImageView logoView;
    ImageView logoAltView;
    TextView versionView;
    TextView emailView;
    TextView shareButton;
    TextView rateButton;
    View rootView;
    /**
     * Counts taps on the version label. It is set back to 0 on the tenth tap, so it stays between
     * 0 and 9 between toggles.
     */
    private int clickCount = 0;
    /**
     * Filled from the "param1" and "param2" arguments in onCreate, only when arguments exist.
     */
    private String firstArg;
    private String secondArg;

    private OnFragmentInteractionListener listener;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public AboutFragment() {
        // Required empty public constructor
    }

    public interface OnFragmentInteractionListener {
    }

    /**
     * Needs rootView to be inflated first, because every view is looked up in it. onCreateView
     * calls it right after inflation.
     */
    private void initViews(){
        AppUtils.addCrashKey(logTag+"_initialize","initialize","string");
        logoView = rootView.findViewById(R.id.logo);
        logoAltView = rootView.findViewById(R.id.logo_alt);
        emailView = rootView.findViewById(R.id.email);
        versionView = rootView.findViewById(R.id.version);
        shareButton = rootView.findViewById(R.id.share);
        rateButton = rootView.findViewById(R.id.rate);

        loadMasterData("HelpRegistrationData");
        loadMasterData("subscription");
        loadMasterData("defaults");

        // The check ignores case. For example, versionName "3.0" with a URL holding "/Prod/Src/"
        // stays "3.0", while any other URL shows "3.0 Dev".
        String displayVersion = versionName;
        if (!serverUrl.toLowerCase().contains("/prod/src/".toLowerCase())){
            displayVersion = versionName+" Dev";
        }
        versionView.setText(displayVersion);
        // Blue means fcmToken is non-null and non-empty; a null or empty token shows red.
        if (fcmToken != null && !fcmToken.isEmpty()) {
            versionView.setTextColor(Color.BLUE);
        } else {
            versionView.setTextColor(Color.RED);
        }
        // LinkMovementMethod makes any link spans in the email text respond to taps.
        emailView.setMovementMethod(LinkMovementMethod.getInstance());

        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.webSiteAddress))));
            }
        });
        logoAltView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.webSiteAddress))));
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appPackageName = getActivity().getPackageName();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // FLAG_ACTIVITY_NEW_DOCUMENT lets the share target open as its own entry in the
                // recent tasks list.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                // The link is built from the running package name, so it points at whatever
                // package this build is installed as.
                String shareText = "Citizen's Patrol - An app you can trust!!" + "\n\n Web Link:\n\n"
                        + "https://play.google.com/store/apps/details?id=" + appPackageName;
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Citizen's Patrol Link");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(shareIntent, "Citizen's Patrol link!"));
                // The host activity is finished right after the chooser starts, so backing out of
                // the chooser does not return to it.
                getActivity().finish();
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = getActivity().getPackageName();
                // The market: scheme needs an installed store app. When none can handle it,
                // ActivityNotFoundException sends the same package id to the https store page
                // instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                getActivity().finish();
            }
        });
        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = getString(R.string.email);
                // Spaces are removed from the string resource. EXTRA_EMAIL expects a String array,
                // hence the one-element array.
                String[] eAddress = new String[]{email.replace(" ", "")};
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, eAddress);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Citizen's Patrol" + ": Information Requested");
                startActivity(Intent.createChooser(emailIntent, "Send Email"));
            }
        });

        // Ten taps on the version label toggle between production and development servers
        versionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickCount ++;
                // Testing for exactly 10 and then resetting to 0 means taps 1 to 9 do nothing, the
                // tenth toggles, and the twentieth toggles back.
                if (clickCount == 10){
                    // "defaults" is loaded before the comparison, and updateMasterData("defaults")
                    // is called after the swap with the new serverUrl.
                    loadMasterData("defaults");
                    // Any URL other than devServerUrl switches to the development server,
                    // including one that matches neither URL.
                    if (serverUrl.equals(devServerUrl)){
                        serverUrl = prodServerUrl;
                        statusMessage = "You are on Production Server Now!!!!";
                        AppUtils.showToast("You are on Production Server Now!!!!",Toast.LENGTH_SHORT);
                    }else{
                        serverUrl = devServerUrl;
                        statusMessage = "You are on Development Server Now!!!!";
                        AppUtils.showToast("You are on Development Server Now!!!!",Toast.LENGTH_SHORT);
                    }
                    updateMasterData("defaults");
                    clickCount = 0;

                }
            }
        });


        // The pager belongs to the host activity, so this listener outlives the fragment's view
        // unless onDestroyView removes it.
        pager = getActivity().findViewById(R.id.viewPager);
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {

                // refresh runs only when the selected page index equals aboutTab.
                if (i == aboutTab){
                    refresh();
                }
            }
        };
        pager.addOnPageChangeListener(pageChangeListener);
    }

    private void refresh(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // logTag is set before addCrashKey so the crash key reads "about_onCreate".
        logTag = "about";
        // Runtime settings come from the private "RunTimeVariables" preferences file. prefsEditor
        // is created once here for later writes.
        prefs = AppUtils.getAppContext().getSharedPreferences("RunTimeVariables", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        AppUtils.addCrashKey(logTag+"_onCreate","onCreate","string");
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        AppUtils.addCrashKey(logTag+"_onCreateView","onCreateView","string");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.about_fragment, container, false);
        initViews();


        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This removal balances the add in initViews. Without it, recreating the view would stack
        // listeners on the pager and keep this fragment reachable from it.
        pager.removeOnPageChangeListener(pageChangeListener);
        pager = null;
        pageChangeListener = null;
       listener = null;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnFragmentInteractionListener fails at attach with a
        // RuntimeException. The reference is cleared again in onDestroyView.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
}
