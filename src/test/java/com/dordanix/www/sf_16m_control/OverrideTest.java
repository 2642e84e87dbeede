/*
 * Checks that a tap on override 3 sends the A2 command and that the later A0 reply leaves the
 * switch unchecked.
 */
package com.dordanix.www.sf_16m_control;

import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverrideTest extends AppTestBase {

    @Test
    public void tapSendsToggleAndReplySetsSwitch() throws Exception {
        startAndPoll(false, "[U1APPQ0]");
        navigateAndPoll(R.id.nav_overrides, "[U1APPQ3]");

        Switch override3 = view(R.id.switchOverride3);
        override3.performClick();
        waitFor(() -> unit.hasReceived("[U1AO3A2]"));
        reply("(U1AO3A0)", () -> !override3.isChecked());
    }
}
