/*
 * Stand-in for the helper library com.kd.arsHelpers.utils: VersionUtils, the version of the AR
 * System Java API in use (the stand-in's: 7.5).
 */
package com.kd.arsHelpers.utils;

public class VersionUtils {
    private static final String API_VERSION = "7.5";

    public static String getApiVersion() {
        return API_VERSION;
    }

    public static double getApiVersionNumber() {
        return Double.parseDouble(API_VERSION);
    }
}
