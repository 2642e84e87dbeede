/*
 * Checks the scenes screen: a name reply renames the slot in the list, and Load and Save act on
 * the selected slot.
 */
package com.dordanix.www.sf_16m_control;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneTest extends AppTestBase {

    @Test
    public void namesFromRepliesAndLoadSaveOfSelectedSlot() throws Exception {
        startAndPoll(false, "[U1APPQ0]");
        navigateAndPoll(R.id.nav_scenes, "[U1APPQ2]");

        Spinner scenes = view(R.id.spinnerSceneNames);
        // Position 1 is slot 2, so the reply, Load and Save below all use SP2.
        scenes.setSelection(1);
        idle();
        reply("(U1SP2N\"Party\")", () -> scenes.getAdapter().getItem(1).equals("Party"));
        view(R.id.buttonSceneLoad).performClick();
        waitFor(() -> unit.hasReceived("[U1SP2LOAD]"));
        view(R.id.buttonSceneSave).performClick();
        waitFor(() -> unit.hasReceived("[U1SP2SAVE]"));
    }

    @Test
    public void replyArrivingAfterLeavingIsDropped() throws Exception {
        startAndPoll(false, "[U1APPQ0]");
        navigateAndPoll(R.id.nav_scenes, "[U1APPQ2]");
        // Passes when the late name reply is handled without an exception.
        replyAfterLeaving("(U1SP1N\"Dinner\")");
    }
}
