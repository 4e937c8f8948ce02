/*
 * Checks that a configuration change recreates the runtime in the same generation. The saved
 * bundle is claimed once, the new activity becomes the engine's live one, and nothing counts as a
 * close. Replaying that bundle after the recreated runtime is destroyed without saving again is
 * refused with F02 and counted as rejected.
 */
package com.evnelix.releaseintegrity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renpy.android.PythonSDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdmittingNativeBridge.class,
        instrumentedPackages = "com.evnelix.releaseintegrity.android")
public class RecreationTest {
    @Test
    public void configurationChangeKeepsTheGenerationOnce() {
        final ActivityController<ProtectedPythonSDLActivity> first = Host.launchRuntime(Host.launcherIntent());
        final Intent intent = first.getIntent();
        final Bundle saved = new Bundle();
        // Pause, save, stop and destroy without finish, in the order the system uses for a
        // configuration change.
        first.pause().saveInstanceState(saved).stop().destroy();

        final ActivityController<ProtectedPythonSDLActivity> second = Robolectric
                .buildActivity(ProtectedPythonSDLActivity.class, intent).setup(saved);
        assertSame(second.get(), PythonSDLActivity.mActivity);
        assertEquals(1, Host.metric("recreations_claimed"));
        assertEquals(1, Host.metric("active_runtime_generation"));
        assertEquals(0, Host.metric("runtime_closes"));

        // Destroyed without a new save, so the first bundle was its only claim.
        second.pause().stop().destroy();
        // Same intent and bundle as the accepted recreation, whose one claim is already spent.
        Robolectric.buildActivity(ProtectedPythonSDLActivity.class, intent).create(saved);
        Host.assertRefused("F02");
        assertEquals(1, Host.metric("recreations_rejected"));
        assertEquals(1, Host.metric("recreations_claimed"));
    }
}
