/*
 * Wraps the engine activity so the engine starts only after a single native admission per process,
 * and a system recreation is accepted only when the new instance carries the generation number its
 * predecessor saved. Shared static state under RUNTIME_LOCK records the one active generation,
 * whether an admission is in flight, whether a recreation is expected, whether the close was
 * claimed, and a weak reference to the live owner. A fresh launch runs readFreshReentryAttempt and
 * then consumeFirstAdmission; a restored launch runs claimExpectedRecreation, and when that fails
 * either reverifies after process death or rejects. Each rejection opens the recovery screen and
 * kills the process before the engine runs.
 */
package com.evnelix.releaseintegrity.android;

import android.os.Bundle;
import android.os.Process;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

import org.renpy.android.PythonSDLActivity;

public final class ProtectedPythonSDLActivity extends PythonSDLActivity {
    private static final Object RUNTIME_LOCK = new Object();
    private static final String REENTRY_ATTEMPT = "pt.integrity.reentry_attempt";
    private static final String RECREATION_GENERATION =
            "pt.release_integrity.runtime_recreation_generation";
    /**
     * Generations start at 1, so 0 can mean that no runtime is active or owned.
     */
    private static final AtomicLong RUNTIME_SEQUENCE = new AtomicLong(0);
    private static final AtomicLong ADMISSION_ATTEMPTS = new AtomicLong(0);
    private static final AtomicLong ADMISSION_SUCCESSES = new AtomicLong(0);
    private static final AtomicLong RECREATIONS_CLAIMED = new AtomicLong(0);
    private static final AtomicLong RECREATIONS_REJECTED = new AtomicLong(0);
    private static final AtomicLong RUNTIME_CLOSES = new AtomicLong(0);
    private static final AtomicLong FRESH_REENTRY_ADMISSIONS = new AtomicLong(0);
    private static final AtomicLong FRESH_REENTRY_STABILIZED = new AtomicLong(0);
    /**
     * Set to 0 by closeRuntimeOnce, which ends the current generation.
     */
    private static long activeRuntimeGeneration;
    private static boolean admissionPending;
    private static boolean recreationExpected;
    private static boolean runtimeCloseClaimed;
    /**
     * Held weakly so this static field does not keep a destroyed activity alive; liveRuntimeOwner
     * also ignores an owner that is finishing or destroyed.
     */
    private static WeakReference<ProtectedPythonSDLActivity> currentRuntime = new WeakReference<>(null);
    private long ownedRuntimeGeneration;
    /**
     * Used when admission is refused without an exception; replaced with F06 when the native call
     * throws.
     */
    private String firstAdmissionFailureCode = "F02";
    private int freshReentryAttempt;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (!claimExpectedRecreation(savedInstanceState)) {
                RECREATIONS_REJECTED.incrementAndGet();
                // A recreation that cannot be claimed may still come from a process that died and
                // restarted; in that case it goes through a fresh verification instead of failing
                // with F02.
                if (shouldReverifyAfterProcessDeath(savedInstanceState)) {
                    reverifyAfterProcessDeath();
                    return;
                }
                rejectBeforeEngine("F02");
                return;
            }
        } else if (!readFreshReentryAttempt() || !consumeFirstAdmission()) {
            rejectBeforeEngine(firstAdmissionFailureCode);
            return;
        }
        try {
            super.onCreate(savedInstanceState);
        } catch (Throwable failure) {
            closeRuntimeOnce();
            rejectBeforeEngine("F06");
        }
    }

    /**
     * A missing intent or extra counts as 0. Any value other than 0 or 1, for example 2, returns
     * false and makes onCreate reject with the default code.
     */
    private boolean readFreshReentryAttempt() {
        int requested = getIntent() == null ? 0
                : getIntent().getIntExtra(REENTRY_ATTEMPT, 0);
        if (requested != 0 && requested != 1) {
            return false;
        }
        freshReentryAttempt = requested;
        return true;
    }

    /**
     * Works in two phases because the native call runs outside the lock. admissionPending reserves
     * the slot so a concurrent caller is refused, and the state is checked again after the call
     * because another instance may have become the owner in the meantime.
     */
    private boolean consumeFirstAdmission() {
        synchronized (RUNTIME_LOCK) {
            if (admissionPending || activeRuntimeGeneration != 0
                    || liveRuntimeOwner() != null) {
                return false;
            }
            admissionPending = true;
        }
        int authorized;
        try {
            ADMISSION_ATTEMPTS.incrementAndGet();
            authorized = NativeBridge.nativeConsumeAdmission();
        } catch (Throwable failure) {
            synchronized (RUNTIME_LOCK) {
                admissionPending = false;
            }
            firstAdmissionFailureCode = "F06";
            return false;
        }
        synchronized (RUNTIME_LOCK) {
            admissionPending = false;
            if (authorized != 1 || activeRuntimeGeneration != 0 || liveRuntimeOwner() != null) {
                return false;
            }
            // On the first success in a process RUNTIME_SEQUENCE goes from 0 to 1, so both the
            // owned and the active generation become 1.
            ownedRuntimeGeneration = activeRuntimeGeneration = RUNTIME_SEQUENCE.incrementAndGet();
            recreationExpected = false;
            runtimeCloseClaimed = false;
            currentRuntime = new WeakReference<>(this);
            ADMISSION_SUCCESSES.incrementAndGet();
            if (freshReentryAttempt == 1) {
                FRESH_REENTRY_ADMISSIONS.incrementAndGet();
            }
            return true;
        }
    }

    /**
     * Succeeds only when the bundle holds a nonzero generation and an attempt of 0 or 1, and this
     * process's onSaveInstanceState marked that same generation as expected, with no close claimed
     * and no live owner.
     */
    private boolean claimExpectedRecreation(final Bundle savedInstanceState) {
        long generation = savedInstanceState.getLong(RECREATION_GENERATION, 0);
        int attempt = savedInstanceState.getInt(REENTRY_ATTEMPT, 0);
        if (generation == 0 || (attempt != 0 && attempt != 1)) {
            return false;
        }
        synchronized (RUNTIME_LOCK) {
            if (!recreationExpected || runtimeCloseClaimed || generation != activeRuntimeGeneration
                    || liveRuntimeOwner() != null) {
                return false;
            }
            // Clearing the flag makes the claim single-use, so a second instance restored from the
            // same bundle is rejected.
            recreationExpected = false;
            ownedRuntimeGeneration = generation;
            freshReentryAttempt = attempt;
            currentRuntime = new WeakReference<>(this);
            RECREATIONS_CLAIMED.incrementAndGet();
            return true;
        }
    }

    /**
     * True only when this process has no runtime state and no admission history, which is the case
     * of a new process restored from a saved bundle. A bundle saved with attempt 1 does not
     * qualify and falls through to F02.
     */
    private boolean shouldReverifyAfterProcessDeath(final Bundle savedInstanceState) {
        long generation = savedInstanceState.getLong(RECREATION_GENERATION, 0);
        int attempt = savedInstanceState.getInt(REENTRY_ATTEMPT, 0);
        if (generation == 0 || attempt != 0) {
            return false;
        }
        synchronized (RUNTIME_LOCK) {
            return activeRuntimeGeneration == 0 && !admissionPending && !recreationExpected
                    && !runtimeCloseClaimed && liveRuntimeOwner() == null
                    && RUNTIME_SEQUENCE.get() == 0 && ADMISSION_ATTEMPTS.get() == 0
                    && ADMISSION_SUCCESSES.get() == 0;
        }
    }

    /**
     * The kill is in finally so the process ends even if starting recovery throws; recovery waits
     * for this process id to disappear before it starts the gate.
     */
    private void reverifyAfterProcessDeath() {
        try {
            ReleaseIntegrityRecoveryActivity.reverify(this);
        } finally {
            Process.killProcess(Process.myPid());
        }
    }

    private static ProtectedPythonSDLActivity liveRuntimeOwner() {
        ProtectedPythonSDLActivity owner = currentRuntime.get();
        return owner == null || owner.isFinishing() || owner.isDestroyed() ? null : owner;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        synchronized (RUNTIME_LOCK) {
            // Only the current, open, non-finishing owner writes the marker; any other instance
            // saves none, so its recreation takes the rejection path.
            if (currentRuntime.get() == this && ownedRuntimeGeneration != 0
                    && ownedRuntimeGeneration == activeRuntimeGeneration
                    && !runtimeCloseClaimed && !isFinishing()) {
                recreationExpected = true;
                outState.putLong(RECREATION_GENERATION, ownedRuntimeGeneration);
                outState.putInt(REENTRY_ATTEMPT, freshReentryAttempt);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        synchronized (RUNTIME_LOCK) {
            // After the first resume of a re-entered runtime the attempt drops to 0, so a later
            // saved bundle can again qualify for reverification after process death.
            if (currentRuntime.get() == this && ownedRuntimeGeneration != 0
                    && ownedRuntimeGeneration == activeRuntimeGeneration
                    && !runtimeCloseClaimed && freshReentryAttempt == 1) {
                freshReentryAttempt = 0;
                FRESH_REENTRY_STABILIZED.incrementAndGet();
            }
        }
    }

    private void rejectBeforeEngine(final String code) {
        try {
            // Killing in finally makes sure the engine never starts in this process, even if
            // opening recovery fails.
            ReleaseIntegrityRecoveryActivity.open(this, code);
        } finally {
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Ends the active generation at most once. The claimed flag and the zeroed generation make any
     * later call a no-op, and the gate is notified outside the lock.
     */
    private void closeRuntimeOnce() {
        boolean emitClose = false;
        synchronized (RUNTIME_LOCK) {
            if (ownedRuntimeGeneration != 0 && ownedRuntimeGeneration == activeRuntimeGeneration
                    && !runtimeCloseClaimed) {
                runtimeCloseClaimed = true;
                recreationExpected = false;
                activeRuntimeGeneration = 0;
                emitClose = true;
                if (currentRuntime.get() == this) {
                    currentRuntime.clear();
                }
            }
        }
        if (emitClose) {
            RUNTIME_CLOSES.incrementAndGet();
            ReleaseIntegrityGateActivity.runtimeClosed();
        }
    }

    @Override
    protected void onDestroy() {
        // Read before super.onDestroy, while the finishing state still describes why this instance
        // is going away.
        final boolean terminalDestroy = isFinishing();
        boolean retainForRecreation = false;
        try {
            super.onDestroy();
        } finally {
            synchronized (RUNTIME_LOCK) {
                if (currentRuntime.get() == this && ownedRuntimeGeneration == activeRuntimeGeneration
                        && !runtimeCloseClaimed) {
                    currentRuntime.clear();
                    // The generation survives only a destroy that is not finishing and that
                    // follows a save which marked a recreation; every other destroy closes it.
                    retainForRecreation = !terminalDestroy && recreationExpected;
                }
            }
            if (!retainForRecreation) {
                closeRuntimeOnce();
            }
            // Drops the inherited mActivity reference when it points at this instance, so it does
            // not outlive the destroyed activity.
            if (mActivity == this) {
                mActivity = null;
            }
        }
    }

    /**
     * The snapshot is taken under the lock so the flags and the generation agree with each other.
     * The first element is the format version 2, and the order must match lifecycleMetricNames.
     */
    public static long[] lifecycleMetrics() {
        synchronized (RUNTIME_LOCK) {
            ProtectedPythonSDLActivity owner = currentRuntime.get();
            return new long[] {
                2,
                ADMISSION_ATTEMPTS.get(),
                ADMISSION_SUCCESSES.get(),
                RECREATIONS_CLAIMED.get(),
                RECREATIONS_REJECTED.get(),
                RUNTIME_CLOSES.get(),
                activeRuntimeGeneration,
                owner == null ? 0 : 1,
                recreationExpected ? 1 : 0,
                FRESH_REENTRY_ADMISSIONS.get(),
                FRESH_REENTRY_STABILIZED.get(),
                owner == null ? 0 : owner.freshReentryAttempt,
            };
        }
    }

    /**
     * Each name sits at the same index as its value in lifecycleMetrics.
     */
    public static String[] lifecycleMetricNames() {
        return new String[] {
            "version",
            "admission_attempts",
            "admission_successes",
            "recreations_claimed",
            "recreations_rejected",
            "runtime_closes",
            "active_runtime_generation",
            "runtime_owner_present",
            "recreation_expected",
            "fresh_reentry_admissions",
            "fresh_reentry_stabilized",
            "active_fresh_reentry_attempt",
        };
    }
}
