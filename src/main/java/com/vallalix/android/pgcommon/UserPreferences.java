package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the generated UDID and the install referrer in the app's shared
 * preferences.
 */
public class UserPreferences {
    private static final String PREFERENCES_NAME = "com.vallalix.android.pgcommon";
    private static final String GENERATED_UDID = "generated_udid";
    private static final String REFERRER_URL = "referrer_url";

    private SharedPreferences preferences;

    public UserPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the saved generated UDID, or null if none was saved
     */
    public String getGeneratedUDID() {
        return preferences.getString(GENERATED_UDID, null);
    }

    public void setGeneratedUDID(String udid) {
        preferences.edit().putString(GENERATED_UDID, udid).commit();
    }

    /**
     * @return the referrer the app was installed with, or null if none was received
     */
    public String getReferrerUrl() {
        return preferences.getString(REFERRER_URL, null);
    }

    public void setReferrerUrl(String referrerUrl) {
        preferences.edit().putString(REFERRER_URL, referrerUrl).commit();
    }
}
