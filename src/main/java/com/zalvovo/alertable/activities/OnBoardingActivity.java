/*
 * Shows two pages. On page 0 the advisory choices are held in fields that the setters update. On
 * page 1 the locations are edited, and setNextButtonEnabled controls whether Next can be used.
 * Next is always enabled on page 0 and moves to page 1; on page 1 it ends onboarding.
 */
package com.zalvovo.alertable.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.fragments.OnBoardingFilters;
import com.zalvovo.alertable.fragments.OnBoardingLocationsFragment;
import com.zalvovo.alertable.managers.PrefsInitializer;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.managers.RemotePrefsManager;

import java.util.List;

/**
 * First run: advisory choices, then the user's locations (saved as they change). Next on the last
 * page saves the choices, registers with the server (asking for the welcome message) and opens the
 * main screen.
 */
public class OnBoardingActivity extends LocationActivity {

    private ViewPager pager;
    /**
     * Both start from the stored values and are written back only in finishOnBoarding, so leaving
     * before the end keeps the stored advisory settings unchanged.
     */
    private boolean advisoriesTemp;
    private boolean advisorySoundTemp;
    /**
     * Starts false, so Next on the locations page stays disabled until setNextButtonEnabled(true)
     * is called.
     */
    private boolean nextButtonEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first: LocationActivity sets up Places and the attach listener
        // there, before any of the pager's fragments attach.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);
        setTitle(R.string.onboarding_title);
        advisoriesTemp = PrefsManager.getInstance().getAdvisoriesPreference();
        advisorySoundTemp = PrefsManager.getInstance().getAdvisorySoundPreference();

        pager = findViewById(R.id.onboarding_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new OnBoardingFilters() : new OnBoardingLocationsFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Changing page makes the menu recompute whether the Next item is enabled.
                invalidateOptionsMenu();
            }
        });
    }

    public void setAdvisoriesTempPrefernce(boolean advisories) {
        advisoriesTemp = advisories;
    }

    public void setAdvisorySoundTempPreference(boolean advisorySound) {
        advisorySoundTemp = advisorySound;
    }

    public void setNextButtonEnabled(boolean enabled) {
        nextButtonEnabled = enabled;
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again, which applies the new flag.
        invalidateOptionsMenu();
    }

    /** Kept in preferences at once, since the fragment reloads its list from there. */
    @Override
    public void onUserLocationsChanged(List<UserLocation> locations) {
        PrefsManager.getInstance().setUserLocations(locations);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.onboarding_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // For example, on page 1 with nextButtonEnabled false, Next is disabled; on page 0 it is
        // enabled whatever the flag says.
        menu.findItem(R.id.action_next).setEnabled(pager.getCurrentItem() == 0 || nextButtonEnabled);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_next) {
            if (pager.getCurrentItem() == 0) {
                pager.setCurrentItem(1);
            } else {
                finishOnBoarding();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Onboarding is marked complete only after the advisory choices and the default preferences
     * are stored. From then on LoadingActivity routes straight to the main screen, and the server
     * call that follows sends the stored state.
     */
    private void finishOnBoarding() {
        PrefsManager prefs = PrefsManager.getInstance();
        prefs.saveAdvisoriesFilter(advisoriesTemp);
        prefs.saveAdvisorySoundPreference(advisorySoundTemp);
        PrefsInitializer.initializePreferences();
        prefs.saveOnboardingComplete(true);
        RemotePrefsManager.getInstance().saveRemotePreferences(true);

        // finish removes onboarding from the back stack, so Back from the main screen does not
        // return here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
