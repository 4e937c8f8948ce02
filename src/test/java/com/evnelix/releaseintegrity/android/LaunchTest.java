/*
 * No native shadow is configured here, so the plain launch is refused. The gate starts the runtime
 * with attempt 0, and the runtime sends the host to recovery with the fresh-copy message and F02.
 */
package com.evnelix.releaseintegrity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherGateRunsTheRuntimeWhichTheRefusingLibrarySendsToF02() {
        Host.launch(ReleaseIntegrityGateActivity.class, Host.launcherIntent());
        final Intent runtime = Host.nextStarted(ProtectedPythonSDLActivity.class);
        // The default of -1 proves that the extra is present: the gate writes 0 when its own
        // launch intent has none.
        assertEquals(0, runtime.getIntExtra("pt.integrity.reentry_attempt", -1));
        Host.launch(ProtectedPythonSDLActivity.class, runtime);
        final String message = Host.dialogOf(Host.nextStarted(ReleaseIntegrityRecoveryActivity.class));
        assertTrue(message, message.contains("download a fresh official copy"));
        Host.assertCode("F02", message);
    }
}
