/*
 * Checks the groups screen: its controls must send G1 commands, replies must move its controls,
 * and a reply that arrives after the activity is destroyed must be handled without an exception.
 */
package com.dordanix.www.sf_16m_control;

import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupTest extends AppTestBase {

    @Test
    public void groupCommandsSentAndVolumeStepReplied() throws Exception {
        startAndPoll(false, "[U1APPQ0]");
        navigateAndPoll(R.id.nav_groups, "[U1APPQ4]");

        Spinner source = view(R.id.spinnerGroupSource);
        // Positions are zero-based and source numbers one-based, so position 3 sends input 4.
        source.setSelection(3);
        waitFor(() -> unit.hasReceived("[U1G1I4]"));
        ((Switch) view(R.id.switchGroupMute)).performClick();
        waitFor(() -> unit.hasReceived("[U1G1M1]"));
        ((Switch) view(R.id.switchGroupPower)).performClick();
        waitFor(() -> unit.hasReceived("[U1G1P0]"));

        SeekBar volume = view(R.id.seekBarGroupVolume);
        // A step-up reply; on the dB-plus-80 scale shown by ZoneTest, 41 is -39.
        reply("(U1G1VU)", () -> volume.getProgress() == 41);

        Switch mute = view(R.id.switchGroupMute);
        // Power off is expected to disable mute for group 1, and switching to group 2, which got
        // no reply, to enable it again.
        reply("(U1G1P0)", () -> !mute.isEnabled());
        ((Spinner) view(R.id.spinnerGroupName)).setSelection(1);
        idle();
        assertTrue(mute.isEnabled());
    }

    @Test
    public void replyArrivingAfterLeavingIsDropped() throws Exception {
        startAndPoll(false, "[U1APPQ0]");
        navigateAndPoll(R.id.nav_groups, "[U1APPQ4]");
        replyAfterLeaving("(U1G1N\"Foyer\")");
    }
}
