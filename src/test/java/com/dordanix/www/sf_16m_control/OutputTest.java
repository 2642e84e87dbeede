/*
 * Checks the Outputs screen, which advanced mode shows at start with poll type 1: band replies set
 * the band controls, a band type choice sends a command, power-on applies the turn-on limits, a
 * drag stops at the maximum volume, and a late reply is handled without an exception.
 */
package com.dordanix.www.sf_16m_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutputTest extends AppTestBase {

    @Test
    public void bandRepliesShowAndBandChoicesSend() throws Exception {
        startAndPoll(true, "[U1APPQ1]");
        Spinner type2 = view(R.id.spinnerDSPType2);
        SeekBar gain2 = view(R.id.seekBarDSPGain2);
        SeekBar freq2 = view(R.id.seekBarDSPFreq2);
        // One band-2 reply is expected to set the type, gain and frequency controls together.
        reply("(U1O1B2HS-3F1000)", () -> type2.getSelectedItemPosition() == 2);
        assertEquals(12, gain2.getProgress());
        assertEquals(1523, freq2.getProgress());
        assertTrue(gain2.isEnabled() && freq2.isEnabled());

        Spinner type3 = view(R.id.spinnerDSPType3);
        type3.setSelection(3);
        // Band 3 got no reply, yet the command is expected to carry frequency 1000.
        waitFor(() -> unit.hasReceived("[U1O1B3LPF1000]"));
    }

    @Test
    public void powerOnAppliesTurnOnLimits() throws Exception {
        startAndPoll(true, "[U1APPQ1]");
        SeekBar volume = view(R.id.seekBarOutputVolume);
        // On the dB-plus-80 scale, 30 is -50, which is the turn-on maximum sent before power on.
        reply("(U1O1MXTO-50)(U1O1P1)", () -> volume.getProgress() == 30);
    }

    @Test
    public void volumeDragStopsAtMaxVolume() throws Exception {
        startAndPoll(true, "[U1APPQ1]");
        SeekBar volume = view(R.id.seekBarOutputVolume);
        // The maximum -50 sets the volume to 30, and the drag toward 33 must stop there.
        reply("(U1O1MV-50)", () -> volume.getProgress() == 30);
        drag(volume, 33);
        assertEquals(30, volume.getProgress());
    }

    @Test
    public void replyArrivingAfterLeavingIsDropped() throws Exception {
        startAndPoll(true, "[U1APPQ1]");
        replyAfterLeaving("(U1I1N\"CD\")");
    }
}
