/*
 * Holds the fixed values that identify this release and its integrity parts: protocol and schema
 * numbers, the native bundle version and digest, the package and product identifiers, the asset
 * paths of the manifest and its signature, and the class and process names of the gate, recovery
 * and runtime activities.
 */
package com.evnelix.releaseintegrity.android;

public final class IntegrityConfig {
    public static final int ENVELOPE_PROTOCOL = 2;
    public static final int MANIFEST_SCHEMA = 2;
    public static final int OVERLAY_PROTOCOL = 1;
    public static final int C_ABI = 4;
    public static final String NATIVE_BUNDLE_VERSION = "1.6.4";
    public static final String NATIVE_PROTOCOL_SHA256 = "10aa25e26b0c3e2b4c810a068d9493936b6a21b9920ec8d22d90cedf01df444a";
    public static final String PACKAGE_ID = "com.evnelix.bunkeredwithfemboy";
    public static final String PRODUCT_ID = "pink-twilight.bunkered-with-femboy";
    public static final String CHANNEL = "android-public";
    public static final String EDITION = "full";
    /**
     * NativeBridge passes this name to System.loadLibrary, which maps it to
     * NATIVE_LIBRARY_BASENAME by adding the lib prefix and .so suffix, so the two must change
     * together.
     */
    public static final String NATIVE_LIBRARY = "release_integrity";
    public static final String NATIVE_LIBRARY_BASENAME = "librelease_integrity.so";
    public static final String MANIFEST_MEMBER = "assets/pt-release-integrity/manifest.json";
    public static final String SIGNATURE_MEMBER = "assets/pt-release-integrity/manifest.sig";
    /**
     * The recovery activity starts the gate by this class name, so renaming the gate class means
     * changing this string too.
     */
    public static final String GATE_ACTIVITY = "com.evnelix.releaseintegrity.android.ReleaseIntegrityGateActivity";
    public static final String RECOVERY_ACTIVITY = "com.evnelix.releaseintegrity.android.ReleaseIntegrityRecoveryActivity";
    public static final String RUNTIME_ACTIVITY = "com.evnelix.releaseintegrity.android.ProtectedPythonSDLActivity";
    public static final String RECOVERY_PROCESS = ":pt_integrity_recovery";

    private IntegrityConfig() {}
}
