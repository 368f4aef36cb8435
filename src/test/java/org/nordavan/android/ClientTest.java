/*
 * Checks that MainActivity refuses to build native arguments without a verified client.
 * getArguments must throw IllegalStateException in two cases: when the assets hold no client, and
 * when a copy written to the install path fails the checksum. Neither failed call may store a
 * device uuid.
 */
package org.nordavan.android;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    @Test
    public void withoutAVerifiedClientStartupAborts() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("org.nordavan.android", activity.getPackageName());
        final File installed = new File(activity.getFilesDir(), "Clash-3.124.ipa");
        // No client in the assets.
        assertThrows(IllegalStateException.class, activity::getArguments);
        // The failed call must not have copied anything to the install path.
        assertFalse(installed.exists());
        assertFalse(activity.getSharedPreferences("device", MODE_PRIVATE).contains("uuid"));
        // An installed copy that fails the checksum is not trusted.
        Files.write(installed.toPath(), new byte[] {1, 2, 3});
        assertThrows(IllegalStateException.class, activity::getArguments);
        assertFalse(activity.getSharedPreferences("device", MODE_PRIVATE).contains("uuid"));
    }
}
