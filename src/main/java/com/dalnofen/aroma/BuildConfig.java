package com.dalnofen.aroma;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.manxn.app";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.1.4";
    public static final int VERSION_CODE = 5;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String DIAGNOSTICS_ENDPOINT =
            "http://diagnostics.example/api/diagnostics/events";
    public static final String DIAGNOSTICS_APP_KEY = "";
}
