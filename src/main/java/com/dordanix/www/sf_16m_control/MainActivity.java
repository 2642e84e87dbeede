/*
 * Hosts a navigation drawer that swaps one of five fragment types into a single container, and
 * opens a separate settings activity. onStart reads the saved drawer choice and the advanced-mode
 * preference, relabels the first drawer item to match the mode, and shows the chosen screen
 * through setNavigationSelection. onStop saves the choice back. Drawer taps take the same
 * setNavigationSelection path. Volume keys go to whichever fragment currentFragment names, so
 * currentFragment must stay in step with what the container holds.
 */
package com.dordanix.www.sf_16m_control;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Each fragment is created the first time its screen is chosen and then reused, so each screen
     * type keeps one instance for the life of the activity.
     */
    ZoneFragment mZoneFragment = null;
    OutputFragment mOutputFragment = null;
    GroupFragment mGroupFragment = null;
    OverrideFragment mOverrideFragment = null;
    SceneFragment mSceneFragment = null;

    /**
     * Drawer menu item id of the screen now shown. onStop saves it to preferences and onStart
     * reads it back; 0 means nothing was saved.
     */
    int currentFragment;
    /**
     * Read from "advanced_mode_preference" on every onStart; it decides whether the control entry
     * shows outputs or zones.
     */
    boolean advancedMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setup drawer view
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // lock the screen to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // This is read on each start, so a change made in SettingsActivity takes effect when this
        // activity returns to the foreground.
        advancedMode = sharedPref.getBoolean("advanced_mode_preference", false);

        currentFragment = sharedPref.getInt("current_fragment", 0);
        // A stored 0 means there is no earlier choice, so the control screen becomes the default.
        if (currentFragment == 0) {
            currentFragment = R.id.nav_control;
        }
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setCheckedItem(currentFragment);
        // Item 0 of the drawer menu is relabelled between "Outputs" and "Zones" to match the
        // fragment that setNavigationSelection picks for nav_control in the same mode.
        MenuItem control = navigationView.getMenu().getItem(0);
        if (advancedMode) {
            control.setIcon(R.drawable.ic_call_made_24dp);
            control.setTitle("Outputs");
        } else {
            control.setIcon(R.drawable.ic_call_split_24dp);
            control.setTitle("Zones");
        }

        // Because this runs from onStart, the container's fragment is set again each time the
        // activity becomes visible, including after a return from SettingsActivity.
        setNavigationSelection(currentFragment);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // save attributes to preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("current_fragment", currentFragment);
        // apply writes in the background; onStart later reads the value back through the same
        // default preferences.
        editor.apply();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and leaves the activity only when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer closes before the fragment swap, and returning true shows the tapped item as
        // selected.
        drawer.closeDrawer(GravityCompat.START);
        setNavigationSelection(item.getItemId());
        return true;
    }

    /**
     * Replaces the container's fragment with the screen for a drawer id, using a fade, or opens
     * settings. For nav_control the fragment type depends on advancedMode. currentFragment is
     * updated in every case except settings, so after a return from settings onStart restores the
     * earlier screen. An id not listed in the switch commits nothing.
     */
    private void setNavigationSelection(int id) {
        FragmentTransaction ft = null;
        // if we're changing fragments then setup animations
        if (id != R.id.nav_settings) {
            ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        switch (id) {
            case R.id.nav_control:
                if (advancedMode) {
                    // advanced mode
                    if (mOutputFragment == null) { mOutputFragment = new OutputFragment(); }
                    ft.replace(R.id.fragment_container, mOutputFragment).commit();
                } else {
                    // basic mode
                    if (mZoneFragment == null) { mZoneFragment = new ZoneFragment(); }
                    ft.replace(R.id.fragment_container, mZoneFragment).commit();
                }
                currentFragment = id;
                break;
            case R.id.nav_groups:
                if (mGroupFragment == null) { mGroupFragment = new GroupFragment(); }
                ft.replace(R.id.fragment_container, mGroupFragment).commit();
                currentFragment = id;
                break;
            case R.id.nav_overrides:
                if (mOverrideFragment == null) { mOverrideFragment = new OverrideFragment(); }
                ft.replace(R.id.fragment_container, mOverrideFragment).commit();
                currentFragment = id;
                break;
            case R.id.nav_scenes:
                if (mSceneFragment == null) { mSceneFragment = new SceneFragment(); }
                ft.replace(R.id.fragment_container, mSceneFragment).commit();
                currentFragment = id;
                break;
            case R.id.nav_settings:
                // The visible fragment is removed before settings opens, so when the user comes
                // back onStart puts in a fragment that matches the new mode.
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (f != null) {
                    getSupportFragmentManager().beginTransaction().remove(f).commit();
                }
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
        }
    }

    /**
     * Volume keys go to the fragment in the container. On the control screen the cast type follows
     * advancedMode, and the groups screen gets its own calls. For those two screens the key counts
     * as handled (true) even when no fragment is found. On other screens the default handling
     * runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                switch (currentFragment) {
                    case R.id.nav_control:
                        if (advancedMode) {
                            OutputFragment frag = (OutputFragment)
                                    getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                            if (frag != null) {
                                frag.volumeUp();
                            }
                        } else {
                            ZoneFragment frag = (ZoneFragment)
                                    getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                            if (frag != null) {
                                frag.volumeUp();
                            }
                        }
                        return true;
                    case R.id.nav_groups:
                        GroupFragment frag = (GroupFragment)
                                getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        if (frag != null) {
                            frag.volumeUp();
                        }
                        return true;

                    default:
                        return super.onKeyDown(keyCode, event);
                }

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                switch (currentFragment) {
                    case R.id.nav_control:
                        if (advancedMode) {
                            OutputFragment frag = (OutputFragment)
                                    getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                            if (frag != null) {
                                frag.volumeDown();
                            }
                        } else {
                            ZoneFragment frag = (ZoneFragment)
                                    getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                            if (frag != null) {
                                frag.volumeDown();
                            }
                        }
                        return true;
                    case R.id.nav_groups:
                        GroupFragment frag = (GroupFragment)
                                getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        if (frag != null) {
                            frag.volumeDown();
                        }
                        return true;

                    default:
                        return super.onKeyDown(keyCode, event);
                }

            default:
        }
        // Every key other than volume up and volume down ends up here.
        return super.onKeyDown(keyCode, event);
    }
}
