/*
 * Helpers that act as the host. Intents started by the code under test are taken one at a time
 * from the shadow application's queue. Activities are built and brought to resumed with
 * Robolectric, and dialog messages are checked for a support code. Metrics are looked up by name
 * in the runtime's parallel name and value arrays. nextStarted consumes the intent it returns, so
 * calls must follow the order in which the code started activities.
 */
package com.evnelix.releaseintegrity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers that play the host: intents the code started, dialogs it showed, its metrics. */
final class Host {
    private Host() {}

    static Intent launcherIntent() {
        final String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Resolves the manifest's launcher activity for this package; the platform returns null if
        // none is declared.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
    }

    static Intent nextStarted(final Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent from the queue, so each started activity can
        // be checked only once, and a later call sees the next one.
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> ActivityController<T> launch(final Class<T> type, final Intent intent) {
        // setup runs create with no saved state, then start, post-create, resume and visible, so
        // each launch here is a fresh creation.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Starts the gate from the launcher intent and the runtime it asks for. */
    static ActivityController<ProtectedPythonSDLActivity> launchRuntime(final Intent gateIntent) {
        launch(ReleaseIntegrityGateActivity.class, gateIntent);
        return launch(ProtectedPythonSDLActivity.class, nextStarted(ProtectedPythonSDLActivity.class));
    }

    static void assertRefused(final String code) {
        assertCode(code, dialogOf(nextStarted(ReleaseIntegrityRecoveryActivity.class)));
    }

    static void assertCode(final String code, final String message) {
        assertTrue(message, message.contains("Support code: " + code));
    }

    /** Starts the recovery activity and returns the message of the dialog it shows. */
    static String dialogOf(final Intent intent) {
        // The dialog recorded before the launch lets messageAfter tell a new dialog from an older
        // one still reported as the latest.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        launch(ReleaseIntegrityRecoveryActivity.class, intent);
        return messageAfter(before);
    }

    static String messageAfter(final AlertDialog before) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        assertNotSame("no new dialog", before, dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    static long metric(final String name) {
        // The name's index in lifecycleMetricNames picks the value in lifecycleMetrics. An unknown
        // name gives index -1, and the array access throws.
        final int index = Arrays.asList(ProtectedPythonSDLActivity.lifecycleMetricNames()).indexOf(name);
        return ProtectedPythonSDLActivity.lifecycleMetrics()[index];
    }
}
