package com.vallalix.android.pgcommon;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

/**
 * This class is responsible for returning various types of identifiers used 
 * to create an identifier for cross promotion campaigns.  This also generates
 * a UDID, this method generates a UDID and stores it in the shared preferences.
 *
 */

public class Identifiers {
    public static final String FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME = "aid";
    public static final Uri FACEBOOK_ATTRIBUTION_ID_CONTENT_URI =
    Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    
    private Context context;
    private UserPreferences userPreferences;
    
    public Identifiers(Context context) {
        this.context = context;
    }
    
    
    /**
     * Generates a JSON name pair string containing the available identifiers.
     * 
     * @return a JSON string containing the identifiers, or null if there are none
     */
    public String getIdentifiersJson() {
        JSONObject ids = new JSONObject();
        safeAdd(ids, "imei", getIMEI());
        safeAdd(ids, "mac_address", getMacAddress());
        safeAdd(ids, "android_serial", getAndroidSerial());
        safeAdd(ids, "android_id", getAndroidID());
        safeAdd(ids, "orig_udid", UDID.getUDID());
        safeAdd(ids, "fb_attribution_id", getFacebookAttributionId());
        return (ids.length() > 0)?ids.toString():null;
    }
    
    /**
     * Gets the Identifier used to uniquely identify the Android device the app
     * is installed on.
     * 
     * @return the android id, or null if unavailable
     */
    public String getAndroidID() {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), 
                Settings.Secure.ANDROID_ID);
        }
        catch (Throwable tr) {}
        return androidId;
    }
    
    // Adds the value only if it is not null
    private void safeAdd(JSONObject json, String key, String value) {
        if (value != null) {
            try {
                json.put(key, value);
            } catch (Throwable t) {}
        }
    }

    /**
     * Gets the android serial number of the device.
     * 
     * @return a string containing the android serial number
     */
    public String getAndroidSerial() {
        String serialno = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            serialno = simpleIdFilter(Build.SERIAL);
        return serialno;
    }

    /**
     * Gets the Mac Address of the WiFi interface on the Android device.
     * 
     * @return a string containing the hex variation of the Mac address.
     */
    public String getMacAddress() {
        String mac = null;
        try {
            WifiManager wm = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = (wm == null ? null : wm.getConnectionInfo());
            mac = (wifiInfo == null ? null : simpleIdFilter(macFilter(wifiInfo.getMacAddress())));
        } catch (Throwable t) {}
        return mac;
    }

    private String macFilter(String rawMac) {
        String mac = null;
        if (rawMac != null) {
            mac = rawMac.toLowerCase().replace(":", "");
            if (!mac.matches("[0-9a-f]{12}")) {
                mac = null;
            }
        }
        return mac;
    }

    /**
     * Internal SHA-1 implementation
     * 
     * @param origin A string containing the value to hash.
     * @return a string containing the SHA1 hash.
     */
    private String SHA1(String origin) {
        String res = null;
        if (origin != null) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(origin.getBytes("iso-8859-1"), 0, origin.length());
                byte[] bytes = md.digest();
                res = convertToHex(bytes);
            } catch (Exception tr) {
                Log.i("Identifiers", "Error generating generating SHA-1: ", tr);
            }
        }
        return res;
    }

    /**
     * Generating ODIN1 Open Device Identification Number.
     * 
     * @return ODIN1 number SHA1(ANDROID_ID)
     */
    public String getODIN() {
        return SHA1(getAndroidID());
    }

    /**
     * Internal convert to hex routine
     * 
     * @param bytes
     * @return the lower case hex string
     */
    private String convertToHex(byte[] bytes) {
        final StringBuilder builder = new StringBuilder();
        int val;
        for (int i = 0; i < bytes.length; i++) {
            val = (bytes[i] >>> 4) & 0x0F;
            for (int j = 0;; j++) {
                if (val >= 0 && val <= 9)
                    builder.append((char) ('0' + val));
                else
                    builder.append((char) ('a' + (val - 10)));
                val = bytes[i] & 0x0F;
                if (j >= 1)
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * Gets the IMEI number for the device.
     * 
     * @return the IMEI number
     */
    public String getIMEI() {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imei = (tm == null ? null : simpleIdFilter(tm.getDeviceId()));
        } catch (Throwable t) {}
        return imei;
    }
    
    /**
     * Internal filter to filter out null and invalid values
     * @param input
     * @return the input, or null if it is invalid
     */
    private String simpleIdFilter(String input) {
        if(input==null) return null;
        String checkVal = input.toLowerCase();
        if(checkVal.matches("(null|unknown|9774d56d682e549c|0123456789abcdef|0*)"))
            return null;
        return input;
    }

    /**
     * Internal routine to generate the user preference storage object.
     * @return the user preferences
     */
    private UserPreferences getUserPreferences() {
        if (userPreferences == null) {
            userPreferences = new UserPreferences(context);
        }
        return userPreferences;
    }

    /**
     * Gets the saved UDID from the preferences storage, this is a UDID that is 
     * generated based on a random number from Java.
     * 
     * @return the UDID
     */
    public String getSavedUDID() {
        return getUserPreferences().getGeneratedUDID();
    }
    /**
     * Generates a UDID and stores it in the preferences storage.
     * 
     * @return the generated UDID.
     */
    public String getGeneratedUDID() {
        String udid = "ff" + UUID.randomUUID().toString().replace("-", "");
        getUserPreferences().setGeneratedUDID(udid);
        return udid;
    }

    /**
    * Gets the Facebook Attribution ID.
    * 
    * @return The Facebook Attribution ID for the device.
    */
    public String getFacebookAttributionId() {
        String aidCol[] = new String[] { FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME };
        Cursor attrCursor = context.getContentResolver().query(FACEBOOK_ATTRIBUTION_ID_CONTENT_URI, aidCol, null, null, null);
        String attributionId = null;
        // Here we query the content url for 1 row with 1 column (the attribution id.)  
        // We will grab the first column and return the value of that 
        // ATTRIBUTION ID we found
        try {
            if (attrCursor != null && attrCursor.moveToFirst()) {
                attributionId = attrCursor.getString(attrCursor.getColumnIndex(FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME));
            }
        } finally {
            if (attrCursor != null) {
                attrCursor.close();
            }
        }
        return attributionId;
    }
}
