/*
 * Checks the connection lifecycle against FakeUnit: a normal start that connects, sets serial mode
 * and polls, then a start with nothing listening, then a start with no active network.
 */
package com.dordanix.www.sf_16m_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppTestBase {

    @Test
    public void startConnectsSetsSerialModeAndPolls() throws Exception {
        startAndPoll(false, "[U1APPQ0]");
        // The serial command must already be there by the time the poll request has arrived.
        assertTrue(unit.hasReceived("[U1SERIAL0]"));
        ProgressBar poll = view(R.id.progressBarPoll);
        waitFor(() -> poll.getVisibility() == View.VISIBLE);
        assertEquals("Connected to SF-16M.", snackbarText());

        // The bar stays visible while the poll is unanswered; the unit's echo of the poll is
        // expected to hide it.
        reply("(U1APPQ0)", () -> poll.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void failuresAreShownAndNoConnectionWithoutNetwork() throws Exception {
        // With the socket closed, nothing listens on port 23, so the connect attempt fails.
        unit.close();
        startApp(false);
        waitFor(() -> "Failed to connect to SF-16M!".equals(snackbarText()));
        controller.pause().stop();

        // Binds port 23 again right after the close; this relies on FakeUnit's reuse-address
        // setting.
        unit = new FakeUnit();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startApp(false);
        idle();
        assertEquals("Network not available!", snackbarText());
        // Gives any background connect time to happen, so zero clients and no commands show that
        // none was tried.
        Thread.sleep(300);
        assertEquals(0, unit.clientCount());
        assertTrue(unit.received.isEmpty());
    }
}
