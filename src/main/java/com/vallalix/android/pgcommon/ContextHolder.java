package com.vallalix.android.pgcommon;

import android.content.Context;

/**
 * Holds the application context that the PGD code hands over through
 * {@link PGDJavaUtility#setContext(Context)}.
 */
public class ContextHolder {
    private static Context context;

    public static void setContext(Context context) {
        ContextHolder.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
