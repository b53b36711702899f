/*
 * Static entry points for PGD code, each forwarding to UDID, Identifiers, UserPreferences,
 * AndroidXPromoUtility or Build. getIdentifiersJSON and getReferrerUrl build their objects from
 * ContextHolder.getContext(), which setContext fills, so setContext is meant to be called before
 * them.
 */
package com.vallalix.android.pgcommon;

import android.content.Context;
import android.os.Build;

/**
 * This PGD utility class is meant to bridge between PGD Android code and the java Android code
 */
public class PGDJavaUtility {
    public static void setContext(Context context) {
        ContextHolder.setContext(context);
    }
    
    public static String getUDID() {
        return UDID.getUDID();
    }

    public static String getHardwareUDID() {
        return UDID.getHardwareUDID();
    }

    public static String getIdentifiersJSON() {
        return (new Identifiers(ContextHolder.getContext())).getIdentifiersJson();
    }

    /**
     * For example, SDK level 19 yields "ANDROID 19".
     */
    public static String getBuildVersionSdk() {
        return "ANDROID " + Build.VERSION.SDK_INT;
    }

    public static String getBuildDevice() {
        return Build.DEVICE;
    }

    public static String getReferrerUrl() {
        return (new UserPreferences(ContextHolder.getContext())).getReferrerUrl();
    }

    public static void launchApplication(String packageName) {
        AndroidXPromoUtility.launchApplication(packageName);
    }
    
    public static boolean isApplicationInstalled(String packageName) {
        return AndroidXPromoUtility.isApplicationInstalled(packageName);
    }
}
