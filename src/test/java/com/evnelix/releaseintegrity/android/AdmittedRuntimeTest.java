/*
 * Checks, with the native admission shadowed to admit, that a runtime handed reentry attempt 2 is
 * refused with F02 before any admission is counted. It then checks that a plain launch admits one
 * runtime, which becomes the engine's live activity in generation 1, and that a second launch in
 * the same process is refused without adding a success.
 */
package com.evnelix.releaseintegrity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renpy.android.PythonSDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdmittingNativeBridge.class,
        instrumentedPackages = "com.evnelix.releaseintegrity.android")
public class AdmittedRuntimeTest {
    @Test
    public void admitsOneRuntimePerProcess() {
        // The gate copies this extra onto the runtime intent it starts, so the runtime sees
        // attempt 2.
        final Intent badAttempt = Host.launcherIntent().putExtra("pt.integrity.reentry_attempt", 2);
        Host.launch(ReleaseIntegrityGateActivity.class, badAttempt);
        Host.launch(ProtectedPythonSDLActivity.class, Host.nextStarted(ProtectedPythonSDLActivity.class));
        Host.assertRefused("F02");
        assertEquals(0, Host.metric("admission_attempts"));

        final ProtectedPythonSDLActivity runtime = Host.launchRuntime(Host.launcherIntent()).get();
        assertSame(runtime, PythonSDLActivity.mActivity);
        assertEquals(1, Host.metric("admission_attempts"));
        assertEquals(1, Host.metric("admission_successes"));
        assertEquals(1, Host.metric("active_runtime_generation"));

        Host.launchRuntime(Host.launcherIntent());
        Host.assertRefused("F02");
        assertEquals(1, Host.metric("admission_successes"));
    }
}
