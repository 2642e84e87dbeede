/*
 * Runs the app once against a separate unit process and reports what it saw. The unit's output is
 * echoed on a second thread for the whole run, the address is stored before the activity is built,
 * and a loop samples the view tree until a progress bar has been seen to show and then hide. The
 * finally block stops the process even when a step throws.
 */
package com.dordanix.www.sf_16m_control;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The README's start command, not a test: starts the stand-in unit (stubs/UnitStandIn.java),
 * then MainActivity as its host does, pointed at 127.0.0.1; runs the main looper until the poll
 * has ended (20 s at most), prints the snackbar texts shown, saves the screen as a PNG and stops
 * the stand-in. Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Uses this JVM's own java launcher to run the source file directly; merging stderr lets
        // one reader see all of the child's output.
        Process unit = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/UnitStandIn.java").redirectErrorStream(true).start();
        BufferedReader unitOutput = new BufferedReader(new InputStreamReader(unit.getInputStream()));
        // Blocks until the unit's first line. UnitStandIn prints that line only after binding, so
        // the app connects after the port is open.
        System.out.println("unit: " + unitOutput.readLine());
        // Draining the rest keeps the child from stalling on a full pipe; the stream ends once
        // destroy kills the process.
        Thread echo = new Thread(() -> unitOutput.lines().forEach(line -> System.out.println("unit: " + line)));
        echo.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("ip_address_preference", "127.0.0.1").commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Ordered and without repeats, because the same snackbar is read on many turns.
            Set<String> snackbars = new LinkedHashSet<>();
            boolean polling = false;
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                // Each turn advances the looper's clock by 100 ms, while the sleep below gives the
                // socket threads 50 ms of real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
                if (snackbar != null) snackbars.add(snackbar.getText().toString());
                boolean barShown = pollBarShown(activity.findViewById(R.id.fragment_container));
                // Example: the bar is hidden on turns 1 to 3, shown from 4 to 9 and hidden at 10,
                // so polling becomes true at 4 and the loop breaks at 10.
                if (polling && !barShown) break;
                polling |= barShown;
                Thread.sleep(50);
            }
            System.out.println("poll " + (polling ? "ended" : "did not start"));
            for (String text : snackbars) System.out.println("snackbar: " + text);

            View root = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // Resolved under target, relative to the working directory.
            File png = new File("target/app-start.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png);
        } finally {
            unit.destroy();
            // The join is bounded, so the run ends after two seconds even if the echo thread is
            // still printing.
            echo.join(2000);
        }
    }

    private static boolean pollBarShown(View view) {
        if (view instanceof ProgressBar) return view.getVisibility() == View.VISIBLE;
        if (!(view instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (pollBarShown(group.getChildAt(i))) return true;
        }
        return false;
    }
}
