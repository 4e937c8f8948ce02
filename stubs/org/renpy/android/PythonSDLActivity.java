/*
 * Stand-in for the Ren'Py engine activity, which is not part of this project and is not rebuilt
 * here. It only records the live engine activity in mActivity, as ProtectedPythonSDLActivity
 * expects; no engine runs.
 */
package org.renpy.android;

import android.app.Activity;
import android.os.Bundle;

public class PythonSDLActivity extends Activity {
    public static PythonSDLActivity mActivity;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
    }
}
