/*
 * onCreate here only logs each name from getLibraries, whereas SDL's activity loads each of those
 * native libraries.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for SDL's Android activity, which SDL ships only in its own source tree and no
 * registry serves. Its native SDL library and the app's own native library cannot be had or loaded
 * here, so this does the host's part and no more: it names the libraries that it would load, and
 * once resumed it starts the native main on a thread of its own, which hands it the arguments from
 * getArguments() and logs them. Written from MainActivity's calls, not from SDL's source.
 */
public class SDLActivity extends Activity {
    private static final String TAG = "SDL";
    private Thread mainThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            Log.v(TAG, "Library: " + library);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started once and never on the UI thread: getArguments() reads what onCreate set, and
        // native message boxes wait for the UI thread. An exception here ends the thread uncaught.
        if (mainThread == null) {
            mainThread = new Thread(() ->
                    Log.v(TAG, "Native main arguments: " + Arrays.toString(getArguments())), "SDLThread");
            mainThread.start();
        }
    }

    protected String[] getLibraries() {
        return new String[0];
    }

    protected String[] getArguments() {
        return new String[0];
    }

    /**
     * Always returns -1 without showing anything, unlike SDL, which shows a dialog and returns the
     * id of the pressed button.
     */
    public int messageboxShowMessageBox(int flags, String title, String message, int[] buttonFlags,
            int[] buttonIds, String[] buttonTexts, int[] colors) {
        return -1;
    }
}
