/*
 * Launches MainActivity under Robolectric and reads back its window attributes to check how it
 * picks a display mode. Each test first sets the modes that the default display supports. Only
 * modes at the current 320x470 resolution count, and some rates at that size are still passed
 * over. The first test also checks that launching keeps the screen on and logs the names of both
 * native libraries.
 */
package org.nordavan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.Display;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The modes must be set before this call, because only create() runs and the attributes are
     * read straight after it.
     */
    private static WindowManager.LayoutParams launch() {
        return Robolectric.buildActivity(MainActivity.class).create().get().getWindow().getAttributes();
    }

    @Test
    public void launchKeepsTheScreenOnAndPicksTheHighestRateAtTheCurrentResolution() {
        // The default display is 320x470.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 320, 470, 60f),
                new Display.Mode(2, 320, 470, 120.3f),
                new Display.Mode(3, 320, 470, 144f),
                new Display.Mode(4, 640, 940, 120.4f),
                new Display.Mode(5, 320, 470, 90f));
        final WindowManager.LayoutParams attributes = launch();
        assertNotEquals(0, attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Mode 2 is expected over mode 3's 144 and mode 5's 90. Its 120.3 must come out as a
        // preferred rate of exactly 120.
        assertEquals(2, attributes.preferredDisplayModeId);
        assertEquals(120f, attributes.preferredRefreshRate, 0f);
        // The host names the native libraries that it loads.
        for (String library : new String[] {"SDL2", "nordaVan"}) {
            // ShadowLog collects every log call, and a message only has to contain the library
            // name somewhere.
            assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(library)));
        }
    }

    @Test
    public void withNoEligibleModeTheRateStaysSixty() {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 320, 470, 24f),
                new Display.Mode(2, 640, 940, 90f),
                new Display.Mode(3, 320, 470, 144f));
        final WindowManager.LayoutParams attributes = launch();
        // No mode qualifies here: 24 and 144 are at the current resolution but rejected, and 90 is
        // at another resolution. Id 0 means no preferred mode, and the rate falls back to 60.
        assertEquals(0, attributes.preferredDisplayModeId);
        assertEquals(60f, attributes.preferredRefreshRate, 0f);
    }
}
