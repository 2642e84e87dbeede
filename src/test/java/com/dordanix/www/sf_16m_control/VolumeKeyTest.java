/*
 * Checks that volume up is consumed and sends a zone step command while the Zones screen is shown,
 * and that once Scenes is shown it is not consumed.
 */
package com.dordanix.www.sf_16m_control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VolumeKeyTest extends AppTestBase {

    @Test
    public void volumeUpStepsTheControlScreenOnly() throws Exception {
        startAndPoll(false, "[U1APPQ0]");
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(activity.dispatchKeyEvent(up));
        waitFor(() -> unit.hasReceived("[U1Z1VU]"));

        navigateAndPoll(R.id.nav_scenes, "[U1APPQ2]");
        // false means the activity does not consume the key on this screen.
        assertFalse(activity.dispatchKeyEvent(up));
    }
}
