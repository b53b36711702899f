package com.vallalix.android.pgcommon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's com.android.vending.INSTALL_REFERRER broadcast and
 * saves its referrer for {@link PGDJavaUtility#getReferrerUrl()}.
 */
public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new UserPreferences(context).setReferrerUrl(intent.getStringExtra("referrer"));
    }
}
