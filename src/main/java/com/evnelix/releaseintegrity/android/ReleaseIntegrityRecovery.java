/*
 * Shows the blocking failure dialog for a support code and ends the whole task when the player
 * dismisses it.
 */
package com.evnelix.releaseintegrity.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

/** Plain user-facing failures; technical error details do not reach the player. */
final class ReleaseIntegrityRecovery {
    private ReleaseIntegrityRecovery() {}

    /**
     * A null code is shown as F06. F04 gets the device-compatibility message and every other code
     * gets the reinstall message.
     */
    static AlertDialog show(final Activity activity, final String code) {
        String supportCode = code == null ? "F06" : code;
        final String message;
        if ("F04".equals(supportCode)) {
            message = "This version can't run on this device. Please check the system requirements or contact Lantern Row Studio for help.\n\nSupport code: F04";
        } else {
            message = "Some required game files couldn't be confirmed. Please download a fresh official copy and install it again.\n\nSupport code: " + supportCode + "\n\nYour saves weren't changed.";
        }
        // The dialog cannot be cancelled, so the Close Game button is the only way out.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Cozy Cafe needs a quick repair")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Close Game", new DialogInterface.OnClickListener() {
                    @Override public void onClick(final DialogInterface ignored, final int which) {
                        close(activity);
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // Returning true consumes every key. Back closes the game only on key release, so a single
        // press does not fire twice.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(final DialogInterface ignored, final int key,
                    final KeyEvent event) {
                if (key == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    close(activity);
                }
                return true;
            }
        });
        dialog.show();
        return dialog;
    }

    private static void close(final Activity activity) {
        // Removes the task from recents as well as finishing the activity, so the failed game
        // cannot be resumed from there.
        activity.finishAndRemoveTask();
    }
}
