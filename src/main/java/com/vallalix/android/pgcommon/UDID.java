package com.vallalix.android.pgcommon;

/**
 * Gives the UDIDs of the device, using the context in {@link ContextHolder}.
 */
public class UDID {
    /**
     * Gets the saved UDID, generating and saving one the first time.
     * 
     * @return the UDID
     */
    public static String getUDID() {
        Identifiers identifiers = new Identifiers(ContextHolder.getContext());
        String udid = identifiers.getSavedUDID();
        if (udid == null) {
            udid = identifiers.getGeneratedUDID();
        }
        return udid;
    }

    /**
     * @return the ODIN1 of the device, or null if it has no ANDROID_ID
     */
    public static String getHardwareUDID() {
        return new Identifiers(ContextHolder.getContext()).getODIN();
    }
}
