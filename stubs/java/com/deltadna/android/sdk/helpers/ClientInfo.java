/*
 * Stand-in for the DeltaDNA analytics SDK's ClientInfo: device facts read from the platform.
 */
package com.deltadna.android.sdk.helpers;

import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Device facts from Build, the default Locale and TimeZone; device type and system name are fixed
 * strings.
 */
public final class ClientInfo {
    private ClientInfo() {}

    public static String deviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String deviceType() {
        return "MOBILE_PHONE";
    }

    public static String deviceModel() {
        return Build.MODEL;
    }

    public static String operatingSystem() {
        return "ANDROID";
    }

    public static String operatingSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String manufacturer() {
        return Build.MANUFACTURER;
    }

    public static String timezoneOffset() {
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "%+03d%02d", minutes / 60, Math.abs(minutes % 60));
    }

    public static String languageCode() {
        return Locale.getDefault().getLanguage();
    }
}
