/*
 * Serves QA requests for the broadcast RPC base class. A sender is approved if its joined
 * signature hash is on a fixed list, or if its signatures equal this app's own. The request's
 * method name then selects one of three actions: list a directory, run a batch of copy, move and
 * delete operations, or kill the process. File paths in requests may start with a {name} prefix,
 * which parseFile resolves against one of the app's own directories. Every result is a JSONObject,
 * which the base class puts into the response broadcast.
 */
package com.vallalix.android.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the RPC Server for QA Access
 *
 */
public class RpcServer extends BaseRpcServer {
    /// Valid signatures that can use this RPC server
    private static final Collection<String> APPROVED_SIGNATURES = Collections
            .unmodifiableCollection(Arrays.asList(
                    "539aea03b278d7ba9e7ca092e08aaad6" // QAtool
                    ));
    
    /**
     * The sender hash is comma-joined across all of the sender's signatures, so a multi-signature
     * sender only matches the list if that whole joined string is listed. Otherwise both arrays
     * must have the same length and be equal element by element in the same order. For example,
     * one equal signature on each side gives true, while an extra signature on either side gives
     * false.
     */
    @Override
    protected boolean isApprovedSender(Signature[] senderSignatures, String senderSignatureHash) {
        boolean approved = false;
        if(APPROVED_SIGNATURES.contains(senderSignatureHash)) {
            approved = true;
        } else {
            PackageInfo appPackage = getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] appSignatures = appPackage.signatures;
            // otherwise the sender must have exactly the same signatures as
            // this application itself
            if(senderSignatures.length == appSignatures.length) {
                approved = true;
                for(int sigIndex=0; sigIndex<senderSignatures.length; sigIndex++) {
                    if(!senderSignatures[sigIndex].equals(appSignatures[sigIndex])) {
                        approved = false;
                        break;
                    }
                }
            }
        }
        return approved;
    }

    /**
     * An unknown method throws, and the base class turns that into an ERROR broadcast instead of a
     * response.
     */
    @Override
    protected JSONObject handleRequest(String method, JSONObject request) throws JSONException {
        JSONObject response;
        if("files.list".equals(method)) {
            response = filesList(request);
        } else if ("files.do".equals(method)) {
            response = filesDo(request);
        } else if ("kill".equals(method)) {
            // the process is killed asynchronously
            Runnable killSwitch = new Runnable(){
                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }};
            // Posting defers the kill until the current onReceive call returns, so the empty
            // response below is built and broadcast first.
            Handler killHandler = new Handler();
            killHandler.post(killSwitch);
            response = new JSONObject();
        } else {
            throw new RuntimeException("Unsupported RPC method: '"+method+"'");
        }
        return response;
    }
    /**
     * Handles the files.do request
     * @param request
     * @return the results of all operations
     * @throws JSONException
     */
    private JSONObject filesDo(JSONObject request) throws JSONException {
        // With the default stopOnFailure of true, operations [ok, fail, ok] give two results and
        // success false. With stopOnFailure false, they give three results and still success
        // false. An empty operations array gives success true.
        JSONArray results = new JSONArray();
        boolean stopOnErrors = request.optBoolean("stopOnFailure", true);
        JSONArray operations = request.getJSONArray("operations");
        boolean errors = false;
        for(int opIndex=0; opIndex<operations.length(); opIndex++) {
            JSONObject opRequest = operations.getJSONObject(opIndex);
            JSONObject opResult = doFileOp(opRequest);
            results.put(opResult);
            if(!opResult.optBoolean("success", false)) {
                errors = true;
                if(stopOnErrors) break;
            }
        }
        return new JSONObject()
            .put("operations", results)
            .put("success", !errors);
    }
    /**
     * Handles the file operations copy, move and delete
     * @param request
     * @return the result of the operation
     * @throws JSONException 
     */
    private JSONObject doFileOp(JSONObject request) throws JSONException {
        // Success starts false, so an exception or unknown op leaves it false. Exceptions are
        // recorded under "exception" rather than thrown, so filesDo can still decide whether to
        // continue.
        JSONObject result = new JSONObject().put("success", false);
        try {
            String opString = request.getString("op");
            result.put("op", opString);
            File srcFile = parseFile(request.getString("file"));
            result.put("file", srcFile.getPath());
            if("copy".equals(opString) || "move".equals(opString)) {
                File dstFile = parseFile(request.getString("dst"));
                // overwriting is read before the copy or move, so it reports whether dst existed
                // beforehand.
                result.put("dst", dstFile);
                result.put("overwriting", dstFile.exists());
                if("copy".equals(opString)) {
                    FileUtils.copyFile(srcFile, dstFile);
                } else {
                    FileUtils.moveFile(srcFile, dstFile);
                }
                result.put("success", true);
            } else if ("delete".equals(opString)) {
                // Each branch reports the boolean returned by its delete call as success.
                if(request.optBoolean("quiet", false)) {
                    result.put("success", srcFile.delete());
                } else {
                    result.put("success", FileUtils.deleteQuietly(srcFile));
                }
            } else {
                result.put("exception", "Unknown Operator: "+opString);
            }
        } catch(Exception e) {
            result.put("exception", e.toString());
        }
        return result;
    }
    /**
     * For example, "{internal}files/a.txt" splits into ["internal", "files/a.txt"] and becomes a
     * File under the app data directory. An unknown name such as "{foo}x", or a prefix with
     * non-lowercase letters, falls back to the literal path.
     */
    private File parseFile(String filename) {
        if(filename.matches("\\{[a-z]+\\}.*")) {
            String[] parts = filename.substring(1).split("\\}", 2);
            File basedir = getNamedRootFile(parts[0]);
            if(basedir!=null) return new File(basedir, parts[1]);   
        }
        return new File(filename);        
    }
    /**
     * The listing is keyed by the root's absolute path. A missing "path" key throws a
     * JSONException out to handleRequest.
     */
    private JSONObject filesList(JSONObject request) throws JSONException {
        boolean recurse = request.optBoolean("recursive", false);
        File root = parseFile(request.getString("path"));
        JSONObject listing = listDir(root, recurse);
        JSONObject namedRoot = new JSONObject().put(root.getAbsolutePath(), listing);
        return new JSONObject().put("result", namedRoot);
    }

    /**
     * internal is the parent of the files directory. databases is the parent of a database path
     * built from a placeholder name, which need not exist. external is the parent of the external
     * cache directory. Any other name gives null.
     */
    private File getNamedRootFile(String name) {
        File baseDir = null;
        if(name!=null) {
            if("internal".equals(name)) {
                // root dir is the app's data folder
                baseDir = context.getFilesDir().getParentFile();
            } else if ("databases".equals(name)) {
                baseDir = context.getDatabasePath("foo").getParentFile();
            } else if ("external".equals(name)) {
                baseDir = context.getExternalCacheDir().getParentFile();
            }
        }
        return baseDir;
    }
    /**
     * Directories map to nested objects, which are empty when not recursing, and files map to JSON
     * null. listFiles returns null for a non-directory or an I/O error, which yields an empty
     * object.
     */
    private JSONObject listDir(File directory, boolean recurse) throws JSONException {
        File[] listFiles = directory.listFiles();
        JSONObject content = new JSONObject();
        if(listFiles!=null) {
            for(File subfile : listFiles) {
                if(subfile.isDirectory()) {
                    JSONObject dirInfo = recurse ? listDir(subfile, recurse) : new JSONObject();
                    content.put(subfile.getName(), dirInfo);
                } else {
                    // files are null valued in the json
                    content.put(subfile.getName(), JSONObject.NULL);
                }
            }
        }
        return content;
    }   
}
