/*
 * setup() runs create, start and resume, so the stub's onResume starts SDLThread. The test joins
 * every thread with that name before destroying the activity, so the printed log ends only after
 * the native main has finished.
 */
package org.nordavan.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches MainActivity under Robolectric as Android would, waits for the native main
 * thread to end and prints the log. Run with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out;
        // An exception thrown on SDLThread does not fail a JUnit test. Printing it to stdout keeps
        // it beside the log.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace(System.out));
        final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // getAllStackTraces lists only live threads. An SDLThread that has already ended is simply
        // not found, and nothing is joined.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("SDLThread")) {
                thread.join();
            }
        }
        app.destroy();
    }
}
