package com.brironor.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.brironor.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 83;
    public static final String VERSION_NAME = "26.08.83";
}
