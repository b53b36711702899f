package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Cross promotion: checks for and launches other applications, using the
 * context in {@link ContextHolder}.
 */
public class AndroidXPromoUtility {
    /**
     * Starts the launch activity of the package in a new task; does nothing if
     * the package is not installed or has no launch activity.
     * 
     * @param packageName
     */
    public static void launchApplication(String packageName) {
        Context context = ContextHolder.getContext();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }

    /**
     * @param packageName
     * @return true if the package is installed
     */
    public static boolean isApplicationInstalled(String packageName) {
        try {
            ContextHolder.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
