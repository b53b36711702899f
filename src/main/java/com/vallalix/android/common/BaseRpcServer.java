package com.vallalix.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements a generic RPC server over Android broadcasts. Sub-classes need to
 * implement {@link #isApprovedSender(Signature[], String)} to verify the sender
 * before serving the request, and
 * {@link #handleRequest(String, JSONObject)} to support the actual requests.
 */
public abstract class BaseRpcServer extends BroadcastReceiver implements RpcConstants {
    protected Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if(ack(intent)) {
            try {
                Intent responseIntent = makeResponseIntent(intent);
                responseIntent.setAction("com.vallalix.android.rpc.RESPONSE");
                handleAction(intent, responseIntent);
                context.sendBroadcast(responseIntent);
            } catch(Throwable t) {
                try {
                    Intent errorIntent = makeResponseIntent(intent);
                    errorIntent.setAction("com.vallalix.android.rpc.ERROR");
                    errorIntent.putExtra("message", "Failed: "+t.toString());
                    errorIntent.putExtra("exception", t);
                    this.context.sendBroadcast(errorIntent);
                } catch(SecurityException se) {
                    Log.e("RPC_ERROR", se.toString());
                } catch(Throwable o) { }
            }
        }
    }
    
    protected void handleAction(Intent input, Intent output) {
        try {
            String jsonString = input.getStringExtra("request.json");
            JSONObject request = new JSONObject(jsonString);
            JSONObject response = handleRequest(input.getStringExtra("request.method"), request);
            output.putExtra("response.json", response.toString());
        } catch(JSONException je) {
            throw new RuntimeException(je);
        }
    }
    
    /**
     * Send acknowledgement back to sender
     * @param intent from sender
     * @return true if the acknowledgement was sent
     */
    protected boolean ack(Intent intent) {
        boolean ack = false;
        try {
            Intent ackIntent = makeResponseIntent(intent);
            ackIntent.setAction("com.vallalix.android.rpc.ACK");
            context.sendBroadcast(ackIntent);
            ack = true;
        } catch(Throwable t) {
        }
        return ack;
    }
    /**
     * Build a response intent from a request intent. Swaps the request's reply
     * component into the class and package names of the response.
     * 
     * @param requestIntent
     * @return the response {@link Intent}
     */
    protected Intent makeResponseIntent(Intent requestIntent) {
        String responsePackage = requestIntent.getStringExtra("reply.packageName");
        verifySender(responsePackage);
        String responseClass = requestIntent.getStringExtra("reply.className");
        String requestId = requestIntent.getStringExtra("req_id");
        return new Intent().setClassName(responsePackage, responseClass)
                .putExtra("req_id", requestId);
    }
    /**
     * Checks that sender is allowed access and wont be throwing a response out
     * to an arbitrary app. The signature check is left to the sub-class, see
     * {@link #isApprovedSender(Signature[], String)}
     * 
     * @param responsePackage
     * @throws SecurityException
     */
    protected void verifySender(String responsePackage) throws SecurityException {
        // only QAtool is allowed to be used
        if(!responsePackage.equals("com.vallalix.android.qatool"))
            throw new SecurityException("Package not allowed access: "+responsePackage);
        PackageInfo acceptablePackageInfo = getPackageInfo(responsePackage,
                PackageManager.GET_SIGNATURES);
        Signature[] signatures = acceptablePackageInfo.signatures;
        StringBuilder sb = new StringBuilder();
        for(int sigIndex = 0; sigIndex<signatures.length; sigIndex++) {
            byte[] sigBytes = signatures[sigIndex].toByteArray();
            if(sb.length()>0) sb.append(",");
            sb.append(md5(sigBytes));
        }
        String senderSignatureHash = sb.toString();
        if(!isApprovedSender(signatures, senderSignatureHash))
            throw new SecurityException("Signature not allowed access: "+senderSignatureHash);    
    }
    /**
     * Get package info for package with given flags
     * @param responsePackage
     * @param flags
     * @return the package info, or null if the package is not found
     */
    protected PackageInfo getPackageInfo(String responsePackage, int flags) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(responsePackage, flags);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return info;
    }
    /**
     * Validation step not only for package name but for signature -- all parties must be approved for communications
     * this prevents a reply package from rerouting a response to anywhere.
     * @param signatures
     * @param senderSignatureHash
     * @return true if the sender is approved
     */
    protected abstract boolean isApprovedSender(Signature[] signatures, String senderSignatureHash);
    
    /**
     * Default MD5 hash method
     * @param inputBytes
     * @return the hex encoded hash
     */
    public static String md5(byte[] inputBytes) {
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(inputBytes);
            byte[] digest = digester.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<digest.length; i++) {
                hexString.append(Integer.toString( (digest[i] & 0xff) + 0x100, 16).substring(1));
            }
            return hexString.toString();           
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * 
     * @param method of request
     * @param params
     * @return the response
     */
    protected abstract JSONObject handleRequest(String method, JSONObject params)
            throws JSONException;
    
}
