/*
 * Drives the recovery activity through its two entry points, open with a support code and
 * reverify, and reads the dialogs it shows. An unknown code shows F06, and a device-refusal code
 * keeps its message across recreation. The close button and a completed back press finish the
 * activity. A fresh-gate request with no other live process ends in F06, either at once or after a
 * wait of a few seconds.
 */
package com.evnelix.releaseintegrity.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class RecoveryDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent opened(final String code) {
        // open starts the recovery activity itself. The intent is read back so that each case can
        // launch it later, or more than once.
        ReleaseIntegrityRecoveryActivity.open(app, code);
        return Host.nextStarted(ReleaseIntegrityRecoveryActivity.class);
    }

    private Intent freshGate() {
        ReleaseIntegrityRecoveryActivity.reverify(app);
        return Host.nextStarted(ReleaseIntegrityRecoveryActivity.class);
    }

    @Test
    public void codesMessagesAndRecreation() {
        // X9 is not a known code, so the dialog falls back to F06.
        Host.assertCode("F06", Host.dialogOf(opened("X9")));
        final ActivityController<ReleaseIntegrityRecoveryActivity> device =
                Host.launch(ReleaseIntegrityRecoveryActivity.class, opened("F04"));
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        final String message = shadowOf(before).getMessage().toString();
        assertTrue(message, message.contains("can't run on this device"));
        Host.assertCode("F04", message);
        Host.assertCode("F02", Host.dialogOf(opened("F02")));
        // Recreation keeps the launch intent, so the rebuilt dialog shows F04 again even though
        // F02 was shown more recently.
        device.recreate();
        Host.assertCode("F04", Host.messageAfter(before));
    }

    @Test
    public void closeGameAndBackFinishTheTask() {
        final Activity closed = Host.launch(ReleaseIntegrityRecoveryActivity.class, opened("F01")).get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog delivers the click through a main-looper message, so the looper is idled
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.isFinishing());

        final Activity backed = Host.launch(ReleaseIntegrityRecoveryActivity.class, opened("F03")).get();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Key down alone leaves the dialog up and the activity running; only the matching key up
        // finishes it.
        assertFalse(backed.isFinishing());
        assertTrue(dialog.isShowing());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(backed.isFinishing());
    }

    @Test
    public void freshGateWithoutAnotherLiveProcessShowsF06() {
        // Reverify records the current pid as the old process. When recovery runs in that same
        // process there is no other one to wait for, so F06 shows.
        Host.assertCode("F06", Host.dialogOf(freshGate()));
        ShadowProcess.setPid(7);
        final Intent ownPid = freshGate();
        Host.assertCode("F06", Host.dialogOf(ownPid));
        ShadowProcess.setPid(8);
        // The pid now differs from the recorded 7, but attempt 2 still brings F06 without any
        // wait.
        Host.assertCode("F06", Host.dialogOf(new Intent(ownPid).putExtra("pt.integrity.reentry_attempt", 2)));

        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Same intent at pid 8: recovery waits instead of answering. After one second there is no
        // new dialog and it is not finishing; by three seconds F06 shows.
        final Activity waiting = Host.launch(ReleaseIntegrityRecoveryActivity.class, ownPid).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(waiting.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.assertCode("F06", Host.messageAfter(before));
    }
}
