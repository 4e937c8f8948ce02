/*
 * Loads the native integrity library when the class is first initialized and declares its JNI
 * entry points as static native methods. The Java side reaches the native code only through these
 * methods.
 */
package com.evnelix.releaseintegrity.android;

public final class NativeBridge {
    static {
        // If loading fails, class initialization throws and any later use of this class throws as
        // well; the runtime activity catches Throwable around its native call and reports F06 in
        // that case.
        System.loadLibrary(IntegrityConfig.NATIVE_LIBRARY);
    }

    private NativeBridge() {}

    public static native int nativeEnvelopeVersion();
    public static native int nativeManifestSchemaVersion();
    public static native int nativeCAbiVersion();
    public static native String[] nativeIdentity();
    public static native int nativeBegin(byte[] nonce, byte[] mac, String packageId, String productId,
            String channel, String edition, String version, String manifestMember, String signatureMember);
    public static native int nativeRegisterMember(byte[] member, long critical, int role, boolean existed);
    public static native int nativeAttachRuntime(String packageId, String runtimeClass, String gateClass, String processName);
    public static native int nativeSubmitDigest(byte[] digest, byte[] member, long critical);
    public static native int nativeAuthorizeRuntime();
    public static native int nativeFinishCritical();
    public static native int nativeStatus();
    public static native int nativeFinishMembership();
    public static native int nativeFinishBackground();
    public static native long[] nativeMetrics();
    public static native int nativeFailureCategory();
    public static native int nativeCheckpointSite(long target, long result);
    public static native int nativeObserve(long target, long result);
    public static native void nativeAbort();
    /**
     * The runtime activity treats a return of 1 as admission granted and any other value as a
     * refusal.
     */
    public static native int nativeConsumeAdmission();
}
