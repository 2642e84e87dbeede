package com.dordanix.www.sf_16m_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestBase {

    @Test
    public void startShowsZonesAndTheChosenScreenComesBackAfterStop() throws Exception {
        startAndPoll(false, "[U1APPQ0]");
        NavigationView nav = view(R.id.nav_view);
        assertTrue(shown() instanceof ZoneFragment);
        assertEquals("Zones", nav.getMenu().getItem(0).getTitle().toString());

        navigate(R.id.nav_groups);
        assertTrue(shown() instanceof GroupFragment);
        waitFor(() -> unit.hasReceived("[U1APPQ4]"));
        controller.pause().stop();

        controller = null;
        startApp(false);
        assertTrue(shown() instanceof GroupFragment);
    }
}
