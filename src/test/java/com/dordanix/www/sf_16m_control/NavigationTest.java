/*
 * Checks the drawer: which screen appears at start, that choosing an item swaps the screen and
 * closes the drawer, that Back closes an open drawer without finishing, and that the chosen screen
 * is shown again by a new activity.
 */
package com.dordanix.www.sf_16m_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestBase {

    @Test
    public void startShowsZonesAndTheChosenScreenComesBackAfterStop() throws Exception {
        startAndPoll(false, "[U1APPQ0]");
        NavigationView nav = view(R.id.nav_view);
        assertTrue(shown() instanceof ZoneFragment);
        assertEquals("Zones", nav.getMenu().getItem(0).getTitle().toString());

        DrawerLayout drawer = view(R.id.drawer_layout);
        // false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        navigate(R.id.nav_groups);
        assertTrue(shown() instanceof GroupFragment);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, Back is expected to close the drawer rather than leave the app.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        waitFor(() -> unit.hasReceived("[U1APPQ4]"));
        controller.pause().stop();

        // A new activity from a fresh controller; the old one was stopped but not destroyed, so
        // the choice must outlive that instance.
        startApp(false);
        assertTrue(shown() instanceof GroupFragment);
    }

    /** Runs the drawer's slide to its end, as the frames that draw it would. */
    private static void settle(DrawerLayout drawer) {
        // Fifty 20 ms steps give one second of looper time; computeScroll is called after each
        // step to move the drawer's scroller.
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }
}
