package com.caltetec.recorder;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.nativecall.recorder";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 31;
    public static final String VERSION_NAME = "4.0.0";

    /** Whether this is a Play Store build. */
    public static final boolean IS_PLAY_STORE_BUILD = false;
}
