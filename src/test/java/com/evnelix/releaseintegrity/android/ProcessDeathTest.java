/*
 * Simulates a runtime restored from a bundle after its process died. Os.kill is shadowed so that
 * the saved process always reads as gone. A bundle already at attempt 1 is refused. One at attempt
 * 0 goes to recovery marked for a fresh gate, with attempt 1 and the old pid. Recovery in the new
 * process starts the gate once, and a restored duplicate does not. The gate then admits the
 * runtime, and the fresh reentry is counted as admitted and stabilized, and is no longer active.
 */
package com.evnelix.releaseintegrity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdmittingNativeBridge.class, ProcessDeathTest.ExitedProcesses.class},
        instrumentedPackages = "com.evnelix.releaseintegrity.android")
public class ProcessDeathTest {
    private static final String ATTEMPT = "pt.integrity.reentry_attempt";

    /** Plays the device's part: every probed old process has exited. */
    @Implements(Os.class)
    public static class ExitedProcesses {
        @Implementation
        protected static void kill(final int pid, final int signal) throws ErrnoException {
            // ESRCH is the errno for a process that does not exist, so every probe reports the old
            // pid as exited.
            throw new ErrnoException("kill", OsConstants.ESRCH);
        }
    }

    private static Bundle savedRuntime(final int attempt) {
        final Bundle saved = new Bundle();
        // Each bundle claims generation 1 under the runtime's key, with only the attempt count
        // varying between cases.
        saved.putLong("pt.release_integrity.runtime_recreation_generation", 1);
        saved.putInt(ATTEMPT, attempt);
        return saved;
    }

    @Test
    public void restoredBundleReentersTheGateOnceThroughRecovery() {
        ShadowProcess.setPid(100);
        final Intent runtime = new Intent(RuntimeEnvironment.getApplication(), ProtectedPythonSDLActivity.class);
        // A bundle that has already reentered once is refused with F02 and is not sent back
        // through the gate.
        Robolectric.buildActivity(ProtectedPythonSDLActivity.class, runtime).create(savedRuntime(1));
        Host.assertRefused("F02");

        // At attempt 0 the runtime asks recovery for a fresh gate, raising the attempt to 1 and
        // recording pid 100, the process that restored the bundle.
        Robolectric.buildActivity(ProtectedPythonSDLActivity.class, runtime).create(savedRuntime(0));
        final Intent recovery = Host.nextStarted(ReleaseIntegrityRecoveryActivity.class);
        assertTrue(recovery.getBooleanExtra("pt.integrity.fresh_gate", false));
        assertEquals(1, recovery.getIntExtra(ATTEMPT, 0));
        assertEquals(100, recovery.getIntExtra("pt.integrity.old_process_id", 0));

        // Pid 200 stands for the new process. With pid 100 reported gone, recovery starts the gate
        // with attempt 1 and finishes, and nothing else is started.
        ShadowProcess.setPid(200);
        final Activity first = Host.launch(ReleaseIntegrityRecoveryActivity.class, recovery).get();
        final Intent gate = Host.nextStarted(ReleaseIntegrityGateActivity.class);
        assertEquals(1, gate.getIntExtra(ATTEMPT, 0));
        assertTrue(first.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A recovery created from saved state with the same intent finishes without starting a
        // second gate.
        final Activity second = Robolectric.buildActivity(ReleaseIntegrityRecoveryActivity.class, recovery)
                .create(new Bundle()).get();
        assertTrue(second.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Running the gate intent through launches the runtime at attempt 1. The fresh reentry is
        // admitted and stabilized, and the active attempt returns to 0.
        Host.launchRuntime(gate);
        assertEquals(1, Host.metric("fresh_reentry_admissions"));
        assertEquals(1, Host.metric("fresh_reentry_stabilized"));
        assertEquals(0, Host.metric("active_fresh_reentry_attempt"));
    }
}
