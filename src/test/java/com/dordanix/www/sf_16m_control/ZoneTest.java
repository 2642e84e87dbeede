/*
 * Checks the Zones screen: zone and source lists built from replies, commands sent for the
 * selected zone, volume replies with their maximum, frames split across reads, and frames for
 * another unit.
 */
package com.dordanix.www.sf_16m_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoneTest extends AppTestBase {

    @Test
    public void zonesAndSourcesFromRepliesAndUserActionsSent() throws Exception {
        startAndPoll(false, "[U1APPQ0]");
        Spinner zones = view(R.id.spinnerZone);
        Spinner sources = view(R.id.spinnerSource);
        // Names zone 1, maps outputs 1 and 2 to zones 1 and 3, names input 1 and marks it stereo.
        reply("(U1Z1N\"Lounge\")(U1O1Z1)(U1O2Z3)(U1I1N\"CD\")(U1I1STEREO1)",
                () -> sources.getAdapter().getItem(0).equals("CD") && sources.getCount() == 19);
        // Only zones 1 and 3 have outputs, so two zones are listed; zone 3 got no name and keeps
        // the default.
        assertEquals(2, zones.getCount());
        assertEquals("Lounge", zones.getAdapter().getItem(0));
        assertEquals("Zone 3", zones.getAdapter().getItem(1));
        // With input 1 stereo, the list has 19 entries and its second is Source 3, so input 2 is
        // not listed.
        assertEquals("Source 3", sources.getAdapter().getItem(1));

        zones.setSelection(1);
        idle();
        sources.setSelection(1);
        // Position 1 in each list is zone 3 and input 3.
        waitFor(() -> unit.hasReceived("[U1Z3I3]"));
        Switch mute = view(R.id.switchMute);
        mute.performClick();
        waitFor(() -> unit.hasReceived("[U1Z3M1]"));

        SeekBar volume = view(R.id.seekBarVolume);
        // -20 gives progress 60 (dB plus 80), and the volume reply is expected to clear the mute
        // set by the click.
        reply("(U1Z3V-20)", () -> volume.getProgress() == 60);
        assertFalse(mute.isChecked());
    }

    @Test
    public void volumeDragStopsAtMaxVolume() throws Exception {
        startAndPoll(false, "[U1APPQ0]");
        SeekBar volume = view(R.id.seekBarVolume);
        // -52 gives 28. The maximum of -50 is 30, where the drag toward 32 must stop.
        reply("(U1Z1MV-50)(U1Z1V-52)", () -> volume.getProgress() == 28);
        drag(volume, 32);
        assertEquals(30, volume.getProgress());
    }

    @Test
    public void replyArrivingAfterLeavingIsDropped() throws Exception {
        startAndPoll(false, "[U1APPQ0]");
        replyAfterLeaving("(U1Z1N\"Lounge\")");
    }

    @Test
    public void parserJoinsSplitFramesAndIgnoresOtherUnits() throws Exception {
        startAndPoll(false, "[U1APPQ0]");
        SeekBar volume = view(R.id.seekBarVolume);
        unit.send("(U1Z1");
        // The pause lets the first part arrive in a read of its own, so the parser has to join it
        // with the rest.
        Thread.sleep(100);
        reply("V-10)", () -> volume.getProgress() == 70);

        Switch mute = view(R.id.switchMute);
        // Waiting on mute also covers the unit 2 frame ahead of it, which must leave the volume at
        // 70.
        reply("(U2Z1V-70)(U1Z1M1)", mute::isChecked);
        assertEquals(70, volume.getProgress());
    }
}
