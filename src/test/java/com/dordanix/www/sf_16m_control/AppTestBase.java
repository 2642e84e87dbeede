package com.dordanix.www.sf_16m_control;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Test helper: starts MainActivity as the launcher does, pointed at a FakeUnit on this machine. */
abstract class AppTestBase {
    FakeUnit unit;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void listen() throws Exception {
        unit = new FakeUnit();
    }

    void startApp(boolean advancedMode) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ip_address_preference", "127.0.0.1")
                .putBoolean("advanced_mode_preference", advancedMode).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Starts the app and waits until the shown screen has sent its poll request. */
    void startAndPoll(boolean advancedMode, String poll) throws Exception {
        startApp(advancedMode);
        waitFor(() -> unit.hasReceived(poll));
    }

    void navigate(int itemId) {
        android.support.design.widget.NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Chooses a drawer item and waits until its screen has sent its poll request. */
    void navigateAndPoll(int itemId, String poll) throws InterruptedException {
        navigate(itemId);
        waitFor(() -> unit.hasReceived(poll));
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    <T extends View> T view(int id) { return activity.findViewById(id); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the main looper run until the condition holds, five seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Sends reply frames and waits until the app has taken them in. */
    void reply(String frames, BooleanSupplier applied) throws Exception {
        unit.send(frames);
        waitFor(applied);
    }

    /** Sends reply frames and, once they wait on the main thread, closes the app before they are handled. */
    void replyAfterLeaving(String frames) throws Exception {
        idle();
        unit.send(frames);
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        controller.pause().stop().destroy();
        controller = null;
        idle();
    }

    /** Drags the bar with a finger, from the left edge to where the given progress lies. */
    static void drag(SeekBar bar, int progress) {
        float x = bar.getPaddingLeft() + progress * (bar.getWidth() - bar.getPaddingLeft()
                - bar.getPaddingRight()) / (float) bar.getMax();
        long time = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 0, 0));
        idle();
    }

    String snackbarText() {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop();
        unit.close();
    }
}
