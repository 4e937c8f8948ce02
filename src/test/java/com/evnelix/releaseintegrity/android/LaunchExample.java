package com.evnelix.releaseintegrity.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Robolectric plays the host. It launches the manifest's launcher activity, then each
 * activity that the started one asks for, and prints the recovery dialog at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launch() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Intent intent = Host.launcherIntent();
        while (intent != null) {
            final String name = intent.getComponent().getClassName();
            System.out.println("start " + name + " extras " + intent.getExtras());
            final Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            Host.launch(type, intent);
            intent = shadowOf(app).getNextStartedActivity();
        }
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog " + shadowOf(dialog).getTitle());
            System.out.println(shadowOf(dialog).getMessage());
        }
    }
}
