/*
 * Launches the gate and the runtime, saves the runtime's generation-1 state, then finishes the
 * runtime and checks that the close is counted once, the active generation drops to 0 and the gate
 * beneath is finishing. A second launch takes generation 2, and the stale generation-1 bundle is
 * then refused with F02 instead of being claimed as a recreation.
 */
package com.evnelix.releaseintegrity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdmittingNativeBridge.class,
        instrumentedPackages = "com.evnelix.releaseintegrity.android")
public class CloseTest {
    @Test
    public void finishingClosesOnceAndRetiresTheGeneration() {
        final ReleaseIntegrityGateActivity gate = Host
                .launch(ReleaseIntegrityGateActivity.class, Host.launcherIntent()).get();
        final ActivityController<ProtectedPythonSDLActivity> runtime = Host.launch(
                ProtectedPythonSDLActivity.class, Host.nextStarted(ProtectedPythonSDLActivity.class));
        final Intent intent = runtime.getIntent();
        final Bundle generationOne = new Bundle();
        // The bundle is captured while generation 1 is still active, so it can be replayed after
        // that generation is retired.
        runtime.saveInstanceState(generationOne);
        assertFalse(gate.isFinishing());

        // The runtime is finished and then driven through destroy, as on a real close, not a
        // configuration change.
        runtime.get().finish();
        runtime.pause().stop().destroy();
        assertEquals(1, Host.metric("runtime_closes"));
        assertEquals(0, Host.metric("active_runtime_generation"));
        assertTrue(gate.isFinishing());

        final ActivityController<ProtectedPythonSDLActivity> next = Host.launchRuntime(Host.launcherIntent());
        assertEquals(2, Host.metric("active_runtime_generation"));
        // Leaves generation 2 expecting its recreation, so only the generation tells the bundles apart.
        next.pause().saveInstanceState(new Bundle()).stop().destroy();
        // Replays the generation-1 bundle with the first intent: it must be refused without
        // touching the close count or counting a claimed recreation.
        Robolectric.buildActivity(ProtectedPythonSDLActivity.class, intent).create(generationOne);
        Host.assertRefused("F02");
        assertEquals(1, Host.metric("runtime_closes"));
        assertEquals(0, Host.metric("recreations_claimed"));
    }
}
