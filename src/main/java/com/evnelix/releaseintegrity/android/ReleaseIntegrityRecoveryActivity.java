/*
 * Shows the failure dialog, or after a process death starts the gate again in a fresh process.
 * open carries a support code, while reverify carries a fresh-gate flag, attempt 1 and the
 * caller's process id. For a fresh gate, onCreate checks every 50 ms, with up to 40 rescheduled
 * checks, until the old process is gone, then starts the gate by class name and finishes; bad
 * extras or a timeout show F06 instead. Each instance claims a generation under RECOVERY_LOCK, and
 * posted checks stop once the instance is terminal or a newer one has taken over.
 * FRESH_GATE_LAUNCHED allows one gate launch per fresh-gate sequence.
 */
package com.evnelix.releaseintegrity.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class ReleaseIntegrityRecoveryActivity extends Activity {
    private static final Object RECOVERY_LOCK = new Object();
    private static final String FRESH_GATE = "pt.integrity.fresh_gate";
    private static final String TERMINAL_FAILURE = "pt.integrity.terminal_failure";
    private static final String SUPPORT_CODE = "pt.integrity.support_code";
    private static final String REENTRY_ATTEMPT = "pt.integrity.reentry_attempt";
    private static final String OLD_PROCESS_ID = "pt.integrity.old_process_id";
    /**
     * The first check runs at once and 40 more follow at 50 ms intervals, so the old process has
     * about 2000 ms to exit before F06 is shown.
     */
    private static final long PROCESS_EXIT_CHECK_MILLIS = 50;
    private static final int MAX_PROCESS_EXIT_CHECKS = 40;
    private static final AtomicLong RECOVERY_SEQUENCE = new AtomicLong(0);
    /**
     * Reset by a new fresh-gate launch and set by the first successful gate start, so a second
     * instance racing on the same sequence finishes quietly.
     */
    private static final AtomicBoolean FRESH_GATE_LAUNCHED = new AtomicBoolean(false);
    private static long activeRecoveryGeneration;
    private static WeakReference<ReleaseIntegrityRecoveryActivity> currentRecovery =
            new WeakReference<>(null);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Once set, ownsActiveRecovery returns false, which stops polling and any later gate launch
     * from this instance.
     */
    private final AtomicBoolean terminal = new AtomicBoolean(false);
    private AlertDialog ownedDialog;
    private long ownedRecoveryGeneration;
    private Runnable pendingExitCheck;
    /**
     * Saved in onSaveInstanceState so a recreated instance shows the same dialog.
     */
    private String terminalFailureCode;

    /**
     * Clears the existing task, so the failure screen replaces whatever was running; the code is
     * checked against the allowed list first.
     */
    static void open(final Context context, final String code) {
        final Intent intent = new Intent(context, ReleaseIntegrityRecoveryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SUPPORT_CODE, safeCode(code));
        context.startActivity(intent);
    }

    static void reverify(final Context context) {
        final Intent intent = new Intent(context, ReleaseIntegrityRecoveryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(FRESH_GATE, true);
        intent.putExtra(REENTRY_ATTEMPT, 1);
        // Records the caller's process id because the caller kills itself right after this call,
        // and the new instance waits for that process to end.
        intent.putExtra(OLD_PROCESS_ID, Process.myPid());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent launchIntent = getIntent();
        final boolean freshGate = launchIntent != null
                && launchIntent.getBooleanExtra(FRESH_GATE, false);
        // Claims ownership before any branch, so a newer instance invalidates the pending checks
        // of older ones.
        claimRecoveryGeneration(savedInstanceState, freshGate);
        // A failure saved before recreation wins over the launch intent, so a restored fresh-gate
        // instance shows the dialog instead of polling again.
        if (savedInstanceState != null && savedInstanceState.containsKey(TERMINAL_FAILURE)) {
            terminalFailureCode = safeCode(savedInstanceState.getString(TERMINAL_FAILURE));
            showRecovery(terminalFailureCode);
            return;
        }
        if (freshGate) {
            final int attempt = launchIntent.getIntExtra(REENTRY_ATTEMPT, 0);
            final int oldProcessId = launchIntent.getIntExtra(OLD_PROCESS_ID, 0);
            // A process id equal to this one would mean the old process is still this process, so
            // waiting could never succeed.
            if (attempt != 1 || oldProcessId <= 0 || oldProcessId == Process.myPid()) {
                showRecovery("F06");
                return;
            }
            waitForOldProcessExit(oldProcessId, attempt, MAX_PROCESS_EXIT_CHECKS);
            return;
        }
        showRecovery(launchIntent == null ? "F06"
                : safeCode(launchIntent.getStringExtra(SUPPORT_CODE)));
    }

    private void claimRecoveryGeneration(final Bundle savedInstanceState,
            final boolean freshGate) {
        synchronized (RECOVERY_LOCK) {
            ReleaseIntegrityRecoveryActivity previous = currentRecovery.get();
            // The flag is reset only for a fresh-gate launch that is not a restore and has no live
            // previous instance, so a second concurrent launch cannot clear the first one's claim.
            if (freshGate && savedInstanceState == null
                    && (previous == null || previous.isFinishing() || previous.isDestroyed())) {
                FRESH_GATE_LAUNCHED.set(false);
            }
            ownedRecoveryGeneration = activeRecoveryGeneration = RECOVERY_SEQUENCE.incrementAndGet();
            currentRecovery = new WeakReference<>(this);
        }
    }

    private boolean ownsActiveRecovery() {
        synchronized (RECOVERY_LOCK) {
            return !terminal.get() && ownedRecoveryGeneration != 0
                    && ownedRecoveryGeneration == activeRecoveryGeneration
                    && currentRecovery.get() == this;
        }
    }

    private void waitForOldProcessExit(final int oldProcessId, final int attempt,
            final int checksRemaining) {
        if (!ownsActiveRecovery()) {
            return;
        }
        if (oldProcessHasExited(oldProcessId)) {
            enterFreshGate(attempt);
            return;
        }
        if (checksRemaining <= 0) {
            showRecovery("F06");
            return;
        }
        final long generation = ownedRecoveryGeneration;
        // Each posted check first confirms this instance still owns the active generation, and
        // otherwise does nothing.
        pendingExitCheck = new Runnable() {
            @Override public void run() {
                if (generation != ownedRecoveryGeneration || !ownsActiveRecovery()) {
                    return;
                }
                waitForOldProcessExit(oldProcessId, attempt, checksRemaining - 1);
            }
        };
        handler.postDelayed(pendingExitCheck, PROCESS_EXIT_CHECK_MILLIS);
    }

    /**
     * Signal 0 sends nothing. ESRCH means no such process exists; any other error, such as a
     * permission refusal, counts as still running, so polling goes on until it times out.
     */
    private static boolean oldProcessHasExited(final int processId) {
        try {
            // Signal 0 only probes whether the process still exists.
            Os.kill(processId, 0);
            return false;
        } catch (final ErrnoException exception) {
            return exception.errno == OsConstants.ESRCH;
        } catch (final Throwable failure) {
            return false;
        }
    }

    private void enterFreshGate(final int attempt) {
        if (!ownsActiveRecovery()) {
            return;
        }
        // The losing instance finishes without a dialog, because another instance already started
        // the gate.
        if (!FRESH_GATE_LAUNCHED.compareAndSet(false, true)) {
            terminal.set(true);
            handler.removeCallbacksAndMessages(null);
            finishRecoveryTask();
            return;
        }
        handler.removeCallbacksAndMessages(null);
        final Intent intent = new Intent();
        intent.setClassName(getPackageName(), IntegrityConfig.GATE_ACTIVITY);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(REENTRY_ATTEMPT, attempt);
        try {
            startActivity(intent);
        } catch (final Throwable failure) {
            // Clears the flag so a later sequence can try again, then shows F06, which is saved
            // for recreation.
            FRESH_GATE_LAUNCHED.compareAndSet(true, false);
            terminalFailureCode = "F06";
            showRecovery(terminalFailureCode);
            return;
        }
        terminal.set(true);
        finishRecoveryTask();
    }

    private void showRecovery(final String code) {
        // Set before anything else so posted checks stop, and any existing dialog is replaced
        // rather than stacked.
        terminal.set(true);
        handler.removeCallbacksAndMessages(null);
        terminalFailureCode = safeCode(code);
        try {
            if (ownedDialog != null) {
                ownedDialog.dismiss();
            }
            ownedDialog = ReleaseIntegrityRecovery.show(this, terminalFailureCode);
        } catch (final Throwable failure) {
            // If even the dialog cannot be shown, the task is removed and the process is killed.
            finishRecoveryTask();
            Process.killProcess(Process.myPid());
        }
    }

    private void finishRecoveryTask() {
        try {
            finishAndRemoveTask();
        } catch (final Throwable failure) {
            try {
                finish();
            } catch (final Throwable ignored) {
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Written before super so the code is in the bundle with the rest of the saved state.
        if (terminalFailureCode != null) {
            outState.putString(TERMINAL_FAILURE, safeCode(terminalFailureCode));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Stops pending checks so none of them runs against a destroyed activity.
        terminal.set(true);
        handler.removeCallbacksAndMessages(null);
        pendingExitCheck = null;
        try {
            if (ownedDialog != null) {
                ownedDialog.dismiss();
                ownedDialog = null;
            }
        } finally {
            synchronized (RECOVERY_LOCK) {
                // The shared reference is cleared only if this instance still owns it, so a newer
                // instance's claim stays in place.
                if (ownedRecoveryGeneration == activeRecoveryGeneration
                        && currentRecovery.get() == this) {
                    currentRecovery.clear();
                }
            }
            super.onDestroy();
        }
    }

    /**
     * Only F01 to F06 pass through unchanged; null and any other value become F06.
     */
    private static String safeCode(final String code) {
        if ("F01".equals(code) || "F02".equals(code) || "F03".equals(code)
                || "F04".equals(code) || "F05".equals(code) || "F06".equals(code)) {
            return code;
        }
        return "F06";
    }
}
