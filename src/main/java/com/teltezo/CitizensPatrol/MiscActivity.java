package com.teltezo.CitizensPatrol;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * The second tabbed screen, for the pages MainActivity does not host: settings, vehicle settings,
 * profile, subscription, help, welcome, about and privacy. It opens on the page named by the int
 * extra "TabNumber" (one of the tab constants settingsTab .. privacyTab).
 */
public class MiscActivity extends CitizenBaseActivity implements SettingsFragment.OnFragmentInteractionListener,
        VehicleSetupFragment.OnFragmentInteractionListener,
        RegisterFragment.OnFragmentInteractionListener,
        SubscriptionFragment.SubscriptionFragmentListener,
        FaqsFragment.FaqInteractionListener,
        VersionHistoryFragment.FragmentInteractionListener,
        AboutFragment.OnFragmentInteractionListener,
        TermsConditionsFragment.TermsFragmentListener {

    private ViewPager viewPager;

    // Page positions follow this insertion order and must match the tab constants.
    private void setupViewPager(ViewPager viewPager) {
        MainActivity.TabPagerAdapter tabPagerAdapter = new MainActivity.TabPagerAdapter(getSupportFragmentManager());

        tabPagerAdapter.addFragment(new SettingsFragment(), "Settings");
        tabPagerAdapter.addFragment(new VehicleSetupFragment(), "Vehicle Settings");
        tabPagerAdapter.addFragment(new RegisterFragment(), "Profile");
        tabPagerAdapter.addFragment(new SubscriptionFragment(), "Subscription");
        tabPagerAdapter.addFragment(new FaqsFragment(), "Help");
        tabPagerAdapter.addFragment(new VersionHistoryFragment(), "Welcome");
        tabPagerAdapter.addFragment(new AboutFragment(), "About");
        tabPagerAdapter.addFragment(new TermsConditionsFragment(), "Privacy");

        viewPager.setAdapter(tabPagerAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logTag = "MiscActivity";
        appContext = this;
        preferences = getSharedPreferences("RunTimeVariables", MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        AppUtils.addCrashKey(logTag + "_onCreate", "onCreate", "string");

        setTheme(R.style.appTheme);
        setContentView(R.layout.main_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = findViewById(R.id.viewPager);
        setupViewPager(viewPager);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        int tabNumber = getIntent().getIntExtra("TabNumber", -1);
        if (tabNumber != -1) viewPager.setCurrentItem(tabNumber);
    }

    /**
     * MainActivity finishes when it opens this screen, so going back rebuilds it. An unregistered
     * user has no main screen to go back to and leaves the app.
     */
    @Override
    public void onBackPressed() {
        loadMaster("HelpRegistrationData");
        if (appRegistered) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }
        super.onBackPressed();
    }
}
