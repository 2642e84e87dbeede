/*
 * Checks that choosing Settings in the drawer starts SettingsActivity, and that turning on
 * advanced mode there makes the returning main activity show Outputs first.
 */
package com.dordanix.www.sf_16m_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    @Test
    public void advancedModeTickedInSettingsShowsOutputs() throws Exception {
        startAndPoll(false, "[U1APPQ0]");
        navigate(R.id.nav_settings);
        // Robolectric records the intent instead of launching the activity; the test launches it
        // by hand below.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // Stops the main activity, as happens when the settings screen covers it.
        controller.pause().stop();

        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, started).setup();
        ListView list = settings.get().getListView();
        ListAdapter adapter = list.getAdapter();
        // Finds the row by key, not position, and clicks it as a tap would, so the preference
        // changes through its own click handling.
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("advanced_mode_preference".equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        settings.pause().stop().destroy();

        // Brings back the same stopped instance, as Back from settings does.
        controller.restart().start().resume();
        idle();
        NavigationView nav = view(R.id.nav_view);
        assertTrue(shown() instanceof OutputFragment);
        assertEquals("Outputs", nav.getMenu().getItem(0).getTitle().toString());
    }
}
