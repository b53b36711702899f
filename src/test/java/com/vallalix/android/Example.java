/*
 * Acts as the host app in a Robolectric run and only prints, asserting nothing. It seeds app
 * files, installs the QA tool with the app's signature, sends one RPC request built from system
 * properties and prints each reply. It then sets an ANDROID_ID, a launch activity for the QA tool
 * and an install referrer, hands the context to the bridge and prints each bridge result.
 */
package com.vallalix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.vallalix.android.common.RpcServerTest;
import com.vallalix.android.pgcommon.PGDJavaUtility;
import com.vallalix.android.pgcommon.PGDJavaUtilityTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host for the library: sends one RPC request as the QA tool would
 * and prints the replies, then gives the device an ANDROID_ID, the QA tool a launch activity and
 * the app an install referrer, and prints what each PGD bridge call returns. Run as
 * mvn test -Dtest=Example -Drpc.method=files.list -Drpc.json='{"path":"{internal}","recursive":true}'
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The directory must exist first, since createNewFile on saves/slot1.dat throws
        // IOException when its parent is missing.
        new File(app.getFilesDir(), "saves").mkdirs();
        new File(app.getFilesDir(), "saves/slot1.dat").createNewFile();
        new File(app.getFilesDir(), "settings.json").createNewFile();
        // Same signature as the app, so the server answers; RpcServerTest shows that a differently
        // signed QA tool gets no replies.
        RpcServerTest.installQaTool(app, RpcServerTest.APP_SIGNATURE);

        String method = System.getProperty("rpc.method", "files.list");
        String json = System.getProperty("rpc.json", "{\"path\":\"{internal}\",\"recursive\":true}");
        System.out.println("request " + method + " " + json);
        for (Intent reply : RpcServerTest.request(app, RpcServerTest.QA_TOOL, method, json)) {
            // Error replies carry message, the others response.json; a reply with neither prints
            // only its action.
            String body = reply.hasExtra("message") ? reply.getStringExtra("message")
                    : reply.getStringExtra("response.json");
            System.out.println(reply.getAction() + (body == null ? "" : " " + body));
        }

        // Without an ANDROID_ID, getHardwareUDID would print null.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f1a2b3c4d5e6f70");
        PGDJavaUtilityTest.addLauncherActivity(app,
                new ComponentName(RpcServerTest.QA_TOOL, RpcServerTest.QA_TOOL + ".Main"));
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", "utm_source=example"));
        // Delivers the queued referrer broadcast, so getReferrerUrl sees it.
        shadowOf(Looper.getMainLooper()).idle();
        PGDJavaUtility.setContext(app);
        System.out.println("getIdentifiersJSON: " + PGDJavaUtility.getIdentifiersJSON());
        System.out.println("getUDID: " + PGDJavaUtility.getUDID());
        System.out.println("getHardwareUDID: " + PGDJavaUtility.getHardwareUDID());
        System.out.println("getBuildVersionSdk: " + PGDJavaUtility.getBuildVersionSdk());
        System.out.println("getBuildDevice: " + PGDJavaUtility.getBuildDevice());
        System.out.println("getReferrerUrl: " + PGDJavaUtility.getReferrerUrl());
        System.out.println("isApplicationInstalled(qatool): "
                + PGDJavaUtility.isApplicationInstalled(RpcServerTest.QA_TOOL));
        PGDJavaUtility.launchApplication(RpcServerTest.QA_TOOL);
        // Prints the intent that launchApplication started, or null if the QA tool had no launch
        // activity.
        System.out.println("launchApplication(qatool) started: " + shadowOf(app).getNextStartedActivity());
    }
}
