/*
 * Launches a native runtime through SDL as an Android activity and gives it a bundled IPA, launch
 * flags and a blocking message box. On create it keeps the screen on and picks a refresh rate into
 * targetRefreshRate, which getArguments later passes as the frame limit and display rate, so that
 * value is only the chosen one if configureRefreshRate has already run; otherwise it stays at 60.
 * getArguments copies the IPA out of the assets, checks it against a SHA-256 value, keeps one
 * persistent random device id and derives an integer render scale. messageboxShowMessageBox runs
 * on a worker thread, posts the dialog to the UI thread and blocks until it is dismissed.
 */
package org.nordavan.android;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.libsdl.app.SDLActivity;

public class MainActivity extends SDLActivity {
    /**
     * Stays at 60 when no suitable display mode or rate is found; volatile so a value written in
     * configureRefreshRate is seen by whichever thread builds the arguments.
     */
    private volatile float targetRefreshRate = 60.0f;
    /**
     * Only read and written on the UI thread: in the posted runnable, in the dismiss listener and
     * in onDestroy.
     */
    private AlertDialog nativeAlert;

    /**
     * Returns the id of the pressed button, 0 for the default OK button, or -1 after a cancel, bad
     * input, a call on the UI thread, a finishing activity, a failed show or an interrupt.
     */
    @Override
    public int messageboxShowMessageBox(
            final int flags,
            final String title,
            final String message,
            final int[] buttonFlags,
            final int[] buttonIds,
            final String[] buttonTexts,
            final int[] colors
    ) {
        // The runnable below is queued on this same looper, so waiting here would block forever.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e("ClashDialog", "Cannot wait for a native dialog on the UI thread");
            return -1;
        }
        // buttonIds is read at the same index as buttonTexts, so the two arrays must have equal
        // lengths.
        if (buttonIds == null || buttonTexts == null || buttonIds.length != buttonTexts.length) {
            return -1;
        }

        // Each path in the runnable counts this down, through the dismiss listener or directly, so
        // the waiting caller is always released.
        final CountDownLatch dismissed = new CountDownLatch(1);
        final AtomicInteger selected = new AtomicInteger(-1);
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                dismissed.countDown();
                return;
            }
            try {
                // Dismissing an older dialog releases its own waiting caller; its listener leaves
                // nativeAlert alone once it points at the new dialog.
                if (nativeAlert != null) {
                    nativeAlert.dismiss();
                }
                final InputMethodManager keyboard =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        this,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert
                ).setTitle(title).setMessage(message).setCancelable(true);
                // No texts shows a single OK that returns 0. One to three texts map in order to
                // the positive, negative and neutral buttons. More become a list. For example,
                // texts {"Yes","No"} with ids {5,7}: tapping No stores 7.
                if (buttonTexts.length == 0) {
                    builder.setPositiveButton("OK", (dialog, which) -> selected.set(0));
                } else if (buttonTexts.length <= 3) {
                    builder.setPositiveButton(buttonTexts[0], (dialog, which) ->
                            selected.set(buttonIds[0]));
                    if (buttonTexts.length > 1) {
                        builder.setNegativeButton(buttonTexts[1], (dialog, which) ->
                                selected.set(buttonIds[1]));
                    }
                    if (buttonTexts.length > 2) {
                        builder.setNeutralButton(buttonTexts[2], (dialog, which) ->
                                selected.set(buttonIds[2]));
                    }
                } else {
                    // which is the tapped row's position, used as an index into buttonIds.
                    builder.setItems(buttonTexts, (dialog, which) -> selected.set(buttonIds[which]));
                }
                final AlertDialog dialog = builder.create();
                // A button or list click stores its id before the dialog dismisses itself, so
                // selected is set before the latch opens. A cancel dismisses without a click and
                // leaves -1.
                dialog.setOnDismissListener(ignored -> {
                    if (nativeAlert == dialog) {
                        nativeAlert = null;
                    }
                    dismissed.countDown();
                });
                nativeAlert = dialog;
                dialog.show();
            } catch (RuntimeException error) {
                Log.e("ClashDialog", "Cannot show native game alert", error);
                dismissed.countDown();
            }
        });
        try {
            dismissed.await();
        } catch (InterruptedException error) {
            // The interrupt flag is restored and the method returns whatever selected holds, even
            // if the dialog is still open.
            Thread.currentThread().interrupt();
        }
        return selected.get();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here fires the listener, which releases any caller still waiting.
        if (nativeAlert != null) {
            nativeAlert.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        configureRefreshRate();
    }

    private void configureRefreshRate() {
        final Display display = getWindowManager().getDefaultDisplay();
        final WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Display.Mode and preferredDisplayModeId need API 23 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Display.Mode current = display.getMode();
            Display.Mode best = null;
            for (Display.Mode mode : display.getSupportedModes()) {
                // Only modes at the current resolution between 30 and 120.5 Hz are kept. For
                // example, 60, 90 and 120.0001 Hz leave 120.0001, which the cap below turns into
                // 120.
                if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                        || mode.getPhysicalHeight() != current.getPhysicalHeight()
                        || mode.getRefreshRate() < 30.0f
                        || mode.getRefreshRate() > 120.5f) {
                    continue;
                }
                if (best == null || mode.getRefreshRate() > best.getRefreshRate()) {
                    best = mode;
                }
            }
            if (best != null) {
                targetRefreshRate = Math.min(120.0f, best.getRefreshRate());
                attributes.preferredDisplayModeId = best.getModeId();
            }
        } else {
            // On older devices the rate is capped at 60, and a reported rate below 30 keeps the
            // default.
            final float displayRate = display.getRefreshRate();
            if (displayRate >= 30.0f) {
                targetRefreshRate = Math.min(60.0f, displayRate);
            }
        }
        attributes.preferredRefreshRate = targetRefreshRate;
        getWindow().setAttributes(attributes);
    }

    @Override
    protected String[] getArguments() {
        final File ipa = new File(getFilesDir(), "Clash-3.124.ipa");
        final String expectedSha256 = BuildConfig.IPA_SHA256;
        try {
            // Copy the bundled IPA out of the assets unless a verified copy is already installed.
            if (!ipa.isFile() || !expectedSha256.equals(sha256(ipa))) {
                // The copy goes to a temporary name and is synced before hashing, so a partial or
                // unchecked file never sits under the final name.
                final File temporary = new File(getFilesDir(), "Clash-3.124.ipa.tmp");
                try (InputStream input = getAssets().open("Clash-3.124.ipa");
                     FileOutputStream output = new FileOutputStream(temporary)) {
                    final byte[] buffer = new byte[65536];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                    }
                    output.getFD().sync();
                }
                // On a mismatch the temporary file stays behind and is overwritten on the next
                // attempt.
                if (!expectedSha256.equals(sha256(temporary))) {
                    throw new IOException("Bundled client checksum mismatch");
                }
                if (!temporary.renameTo(ipa)) {
                    throw new IOException("Cannot install bundled client");
                }
            }

            final SharedPreferences preferences = getSharedPreferences("device", MODE_PRIVATE);
            // The id is made once and reused across launches; commit is synchronous, so a failed
            // save throws before the id is used.
            String deviceId = preferences.getString("uuid", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                if (!preferences.edit().putString("uuid", deviceId).commit()) {
                    throw new IllegalStateException("Cannot save virtual device identity");
                }
            }

            final DisplayMetrics display = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(display);
            // Sorting the sides makes the scale the same in either orientation.
            final int shortSide = Math.min(display.widthPixels, display.heightPixels);
            final int longSide = Math.max(display.widthPixels, display.heightPixels);
            // Integer upscale factor relative to the 480x320 iPhone screen.
            final int renderScale = Math.max(1, (int) Math.ceil(Math.min(
                    longSide / 480.0,
                    shortSide / 320.0
            )));
            // The rate is appended as a float, for example "--fps-limit=120.0".
            return new String[] {
                    ipa.getAbsolutePath(),
                    "--allow-network-access",
                    "--virtual-device-id=" + deviceId,
                    "--fps-limit=" + targetRefreshRate,
                    "--display-refresh-rate=" + targetRefreshRate,
                    "--scale-hack=" + renderScale,
                    "--landscape-left",
                    "--device-family=iphone-3gs",
            };
        } catch (IOException | NoSuchAlgorithmException error) {
            // Checked failures become unchecked here because this override declares no checked
            // exceptions.
            throw new IllegalStateException("Unable to prepare RetroClash client", error);
        }
    }

    /**
     * Returns 64 lowercase hex digits; masking with 0xff keeps negative bytes from printing with a
     * sign.
     */
    private static String sha256(File file) throws IOException, NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            final byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        }
        final StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    @Override
    protected String[] getLibraries() {
        return new String[] {
                "SDL2",
                "nordaVan"
        };
    }
}
