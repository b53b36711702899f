/*
 * Calls the PGD bridge as native code would, after setUp stores a fixed ANDROID_ID and hands over
 * the application context. Each test arranges device state through Robolectric shadows (telephony,
 * Wi-Fi, build, package manager, a content provider, broadcasts) and then checks what the bridge
 * returns. addLauncherActivity is public because Example also uses it to give the QA tool a launch
 * activity.
 */
package com.vallalix.android.pgcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Calls the PGD bridge as the native code does, after handing over the context.
 */
@RunWith(RobolectricTestRunner.class)
public class PGDJavaUtilityTest {
    /**
     * Fixed so that hardwareUdidIsSha1OfAndroidId can recompute the expected hash.
     */
    private static final String ANDROID_ID = "3f1a2b3c4d5e6f70";

    private Application app;

    /** The Facebook app's attribution provider, as the host has it installed. */
    public static class AttributionProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One column per projected name, and the row holds one value, so a query must ask for
            // exactly one column: MatrixCursor.addRow rejects a row of any other length.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"fb-attribution"});
            return cursor;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // UDID and AndroidXPromoUtility read the context from ContextHolder, so this must come
        // before any bridge call.
        PGDJavaUtility.setContext(app);
    }

    /** Gives the host a launch activity, as an installed app has. */
    public static void addLauncherActivity(Application app, ComponentName main) {
        // getLaunchIntentForPackage looks for an activity with a MAIN action and LAUNCHER category
        // filter, so both are set.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void identifiersJsonHasEachValidIdentifier() throws Exception {
        // TelephonyManager.getDeviceId needs READ_PHONE_STATE, so the IMEI is readable only after
        // this grant.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("0A:1B:2C:3D:4E:5F");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // The test then expects no android_serial key.
        ShadowBuild.setSerial("0123456789ABCDEF"); // a known invalid serial
        // Registered under the authority of the library's attribution URI, so a query there
        // returns fb-attribution.
        Robolectric.setupContentProvider(AttributionProvider.class,
                Identifiers.FACEBOOK_ATTRIBUTION_ID_CONTENT_URI.getAuthority());

        JSONObject ids = new JSONObject(PGDJavaUtility.getIdentifiersJSON());

        assertEquals("356938035643809", ids.getString("imei"));
        // Expected normalisation: 0A:1B:2C:3D:4E:5F becomes 0a1b2c3d4e5f, lowercased with the
        // colons removed.
        assertEquals("0a1b2c3d4e5f", ids.getString("mac_address"));
        assertFalse(ids.has("android_serial"));
        assertEquals(ANDROID_ID, ids.getString("android_id"));
        // orig_udid must be the same generated UDID that getUDID returns.
        assertEquals(PGDJavaUtility.getUDID(), ids.getString("orig_udid"));
        assertEquals("fb-attribution", ids.getString("fb_attribution_id"));
    }

    @Test
    public void udidIsGeneratedOnceAndSaved() {
        String udid = PGDJavaUtility.getUDID();
        // ff followed by 32 lowercase hex digits, 34 characters in all.
        assertTrue(udid.matches("ff[0-9a-f]{32}"));
        // The second call must return the saved value, not a newly generated one.
        assertEquals(udid, PGDJavaUtility.getUDID());
        assertEquals(udid, new UserPreferences(app).getGeneratedUDID());
    }

    @Test
    public void hardwareUdidIsSha1OfAndroidId() throws Exception {
        // SHA-1 over the ISO-8859-1 bytes; BigInteger with signum 1 reads the digest as unsigned,
        // and %040x pads to 40 digits so a digest starting with a zero byte keeps its width.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(ANDROID_ID.getBytes("iso-8859-1"));
        assertEquals(String.format("%040x", new BigInteger(1, sha1)), PGDJavaUtility.getHardwareUDID());
    }

    @Test
    public void buildInfo() {
        ShadowBuild.setDevice("testdevice");
        // Expected form is ANDROID, a space, then the SDK level, for example ANDROID 28 on SDK 28.
        assertEquals("ANDROID " + Build.VERSION.SDK_INT, PGDJavaUtility.getBuildVersionSdk());
        assertEquals("testdevice", PGDJavaUtility.getBuildDevice());
    }

    @Test
    public void referrerIsTheOneTheStoreBroadcast() {
        // No referrer is stored before the store broadcast arrives.
        assertNull(PGDJavaUtility.getReferrerUrl());
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=promo"));
        // Delivers the broadcast to ReferrerReceiver before the referrer is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=promo", PGDJavaUtility.getReferrerUrl());
    }

    @Test
    public void installedAppsAreFoundAndLaunched() {
        ComponentName main = new ComponentName("com.example.promoted", "com.example.promoted.Main");
        PackageInfo promoted = new PackageInfo();
        promoted.packageName = main.getPackageName();
        // Installing makes getPackageInfo succeed; the launcher activity is what lets
        // launchApplication find a launch intent.
        shadowOf(app.getPackageManager()).installPackage(promoted);
        addLauncherActivity(app, main);

        assertTrue(PGDJavaUtility.isApplicationInstalled("com.example.promoted"));
        assertFalse(PGDJavaUtility.isApplicationInstalled("com.example.missing"));

        // A missing package has no launch intent, so nothing is started.
        PGDJavaUtility.launchApplication("com.example.missing");
        assertNull(shadowOf(app).getNextStartedActivity());
        PGDJavaUtility.launchApplication("com.example.promoted");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        // Launching from an application context rather than an activity requires
        // FLAG_ACTIVITY_NEW_TASK, checked here by bit mask.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
