/*
 * Calls messageboxShowMessageBox as native code would, each call from its own plain thread wrapped
 * in a CompletableFuture. Because the caller blocks until the UI thread shows and answers the
 * dialog, a test must idle the paused main looper before it can see the dialog. The test then acts
 * on the dialog by clicking a button or list item, cancelling it, opening a second dialog or
 * destroying the activity. Finally it reads the integer the released caller returned. A result of
 * -1 marks a call that ended without any button press.
 */
package org.nordavan.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest {
    /**
     * The activity is only created, never resumed, so the stub's onResume never starts SDLThread.
     * All message box calls therefore come from these tests.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).create();
    }

    /** Calls the message box as the native side does, from a thread that is not the UI thread. */
    private CompletableFuture<Integer> show(int[] ids, String[] texts) {
        // Button flags are zero-filled and colors are null. The executor starts a new thread per
        // call, so two callers waiting at once never compete for a shared pool thread.
        return CompletableFuture.supplyAsync(() -> controller.get()
                .messageboxShowMessageBox(0, "Title", "Message", new int[ids.length], ids, texts, null),
                call -> new Thread(call).start());
    }

    /** Runs the UI thread until a dialog other than the previous one is showing. */
    private static AlertDialog dialogAfter(AlertDialog previous) throws InterruptedException {
        // 500 passes with 10 ms sleeps give the caller thread about five seconds to post its
        // dialog. Each pass idles the main looper so that anything already posted runs.
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Skipping the previous dialog lets a test wait for a newer one while the earlier
            // dialog is still the latest or still showing.
            if (dialog != null && dialog != previous && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No dialog was shown");
    }

    private static int result(CompletableFuture<Integer> caller) throws Exception {
        // Idling first delivers the click or cancel queued on the main looper, so the listener can
        // release the caller. The timed get then fails the test instead of hanging.
        shadowOf(Looper.getMainLooper()).idle();
        return caller.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void upToThreeButtonsArePositiveNegativeAndNeutral() throws Exception {
        final int[] ids = {10, 20, 30};
        final String[] texts = {"Yes", "No", "Later"};
        // Buttons are expected in this order: the first text goes to the positive slot, the second
        // to negative, the third to neutral.
        final int[] slots = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        AlertDialog dialog = null;
        for (int index = 0; index < slots.length; index++) {
            final CompletableFuture<Integer> caller = show(ids, texts);
            dialog = dialogAfter(dialog);
            for (int slot = 0; slot < slots.length; slot++) {
                assertEquals(texts[slot], dialog.getButton(slots[slot]).getText().toString());
            }
            // Each round opens a new dialog and presses a different slot. Round 0 expects 10 from
            // Yes, round 1 expects 20 from No, and round 2 expects 30 from Later.
            dialog.getButton(slots[index]).performClick();
            assertEquals(ids[index], result(caller));
        }
    }

    @Test
    public void moreThanThreeButtonsBecomeAList() throws Exception {
        final CompletableFuture<Integer> caller =
                show(new int[] {5, 6, 7, 8}, new String[] {"A", "B", "C", "D"});
        // Item 2 is the third entry, C, whose id is 7, so the list keeps the order of the ids.
        shadowOf(dialogAfter(null)).clickOnItem(2);
        assertEquals(7, result(caller));
    }

    @Test
    public void noButtonsGiveOneOkThatReturnsZero() throws Exception {
        final CompletableFuture<Integer> caller = show(new int[0], new String[0]);
        final AlertDialog dialog = dialogAfter(null);
        // With empty arrays a single OK button is supplied, and pressing it returns 0 because
        // there is no id to return.
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0, result(caller));
    }

    @Test
    public void dismissingWithoutAPressReturnsMinusOne() throws Exception {
        final CompletableFuture<Integer> caller = show(new int[] {1}, new String[] {"Fine"});
        dialogAfter(null).cancel();
        assertEquals(-1, result(caller));
    }

    @Test
    public void mismatchedButtonsOrTheUiThreadReturnMinusOneAtOnce() throws Exception {
        // One id with two texts returns -1 without a dialog, which is why this future completes
        // without idling the looper.
        assertEquals(-1, (int) show(new int[] {1}, new String[] {"A", "B"}).get(5, TimeUnit.SECONDS));
        // This is called on the test thread, which Robolectric runs as the main looper's thread.
        // Waiting there would block the dialog itself, so the call must return -1 at once.
        assertEquals(-1, controller.get().messageboxShowMessageBox(
                0, "Title", "Message", new int[1], new int[] {1}, new String[] {"A"}, null));
    }

    @Test
    public void aSecondDialogReleasesTheFirstCaller() throws Exception {
        final CompletableFuture<Integer> first = show(new int[] {1}, new String[] {"A"});
        final AlertDialog firstDialog = dialogAfter(null);
        final CompletableFuture<Integer> second = show(new int[] {2}, new String[] {"B"});
        final AlertDialog secondDialog = dialogAfter(firstDialog);
        // The first caller gets -1 as soon as the second dialog replaces its dialog, before
        // anything is pressed.
        assertEquals(-1, result(first));
        secondDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(2, result(second));
    }

    @Test
    public void shutdownReleasesAWaitingCaller() throws Exception {
        final CompletableFuture<Integer> caller = show(new int[] {1}, new String[] {"A"});
        dialogAfter(null);
        // Destroying the activity must release a caller still blocked on a showing dialog.
        controller.destroy();
        assertEquals(-1, result(caller));
    }
}
