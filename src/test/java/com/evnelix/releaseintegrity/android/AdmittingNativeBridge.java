package com.evnelix.releaseintegrity.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The tests' own shadow behind the integrity check: it skips the library and admits. */
@Implements(NativeBridge.class)
public class AdmittingNativeBridge {
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static int nativeConsumeAdmission() {
        return 1;
    }
}
