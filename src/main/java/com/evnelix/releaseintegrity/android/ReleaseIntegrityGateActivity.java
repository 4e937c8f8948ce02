package com.evnelix.releaseintegrity.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Launcher activity. A fresh creation starts the runtime activity, handing on the reentry attempt
 * it was started with, and stays beneath it until the runtime reports its close.
 */
public final class ReleaseIntegrityGateActivity extends Activity {
    private static final Object GATE_LOCK = new Object();
    private static final String REENTRY_ATTEMPT = "pt.integrity.reentry_attempt";
    private static WeakReference<ReleaseIntegrityGateActivity> currentGate = new WeakReference<>(null);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (GATE_LOCK) {
            currentGate = new WeakReference<>(this);
        }
        // A recreated gate already has its runtime above it.
        if (savedInstanceState != null) {
            return;
        }
        final Intent launchIntent = getIntent();
        final Intent intent = new Intent();
        intent.setClassName(getPackageName(), IntegrityConfig.RUNTIME_ACTIVITY);
        intent.putExtra(REENTRY_ATTEMPT, launchIntent == null ? 0
                : launchIntent.getIntExtra(REENTRY_ATTEMPT, 0));
        startActivity(intent);
    }

    /** Called once per runtime generation, so a closed runtime does not uncover an empty gate. */
    static void runtimeClosed() {
        final ReleaseIntegrityGateActivity gate;
        synchronized (GATE_LOCK) {
            gate = currentGate.get();
            currentGate.clear();
        }
        if (gate != null && !gate.isFinishing()) {
            gate.finish();
        }
    }

    @Override
    protected void onDestroy() {
        synchronized (GATE_LOCK) {
            if (currentGate.get() == this) {
                currentGate.clear();
            }
        }
        super.onDestroy();
    }
}
