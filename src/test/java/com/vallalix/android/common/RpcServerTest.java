/*
 * Drives the manifest-registered RPC server the way the QA tool does and checks its replies.
 * request sends an explicit broadcast, idles the main looper so the server runs, and keeps only
 * broadcasts in the rpc action namespace. response adds the checks that every successful call
 * shares and returns the parsed JSON. installQaTool sets up the signature match the server needs.
 */
package com.vallalix.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * Sends RPC requests to the manifest-registered {@link RpcServer} as the QA
 * tool would, and reads the broadcasts that it sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class RpcServerTest {
    public static final String QA_TOOL = "com.vallalix.android.qatool";
    /**
     * Shared by the app and, by default, the QA tool; the server answers only when the two match.
     */
    public static final Signature APP_SIGNATURE = new Signature("0123456789abcdef");

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        installQaTool(app, APP_SIGNATURE);
    }

    /** Signs the app and installs the QA tool with the given signature. */
    public static void installQaTool(Application app, Signature qaSignature) {
        // The app's own package always gets APP_SIGNATURE, so passing a different qaSignature
        // makes the two differ.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {APP_SIGNATURE};
        PackageInfo qaTool = new PackageInfo();
        qaTool.packageName = QA_TOOL;
        qaTool.signatures = new Signature[] {qaSignature};
        shadowOf(app.getPackageManager()).installPackage(qaTool);
    }

    /** Sends the request broadcast and returns the replies, in order. */
    public static List<Intent> request(Application app, String replyPackage, String method, String json) {
        // Clears earlier broadcasts so the returned list holds only replies to this request.
        shadowOf(app).clearBroadcastIntents();
        // Explicit intent to the server class; the test expects replies addressed to replyPackage,
        // with req_id 42 echoed back.
        app.sendBroadcast(new Intent().setClassName(app, RpcServer.class.getName())
                .putExtra("reply.packageName", replyPackage)
                .putExtra("reply.className", QA_TOOL + ".RpcClient")
                .putExtra("req_id", "42")
                .putExtra("request.method", method)
                .putExtra("request.json", json));
        // Runs the server's onReceive, and anything it posts, before reading what was sent.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> replies = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // The request itself has no action, so this check leaves it out along with unrelated
            // broadcasts.
            if (sent.getAction() != null && sent.getAction().startsWith("com.vallalix.android.rpc.")) {
                replies.add(sent);
            }
        }
        return replies;
    }

    /**
     * A successful call yields exactly an ACK followed by a RESPONSE addressed to the QA tool and
     * echoing req_id 42.
     */
    private JSONObject response(String method, String json) throws Exception {
        List<Intent> replies = request(app, QA_TOOL, method, json);
        assertEquals(2, replies.size());
        assertEquals("com.vallalix.android.rpc.ACK", replies.get(0).getAction());
        Intent response = replies.get(1);
        assertEquals("com.vallalix.android.rpc.RESPONSE", response.getAction());
        assertEquals(QA_TOOL, response.getComponent().getPackageName());
        assertEquals("42", response.getStringExtra("req_id"));
        return new JSONObject(response.getStringExtra("response.json"));
    }

    @Test
    public void filesListListsTheTreeRecursively() throws Exception {
        File files = app.getFilesDir();
        new File(files, "sub").mkdirs();
        new File(files, "a.txt").createNewFile();
        new File(files, "sub/b.txt").createNewFile();

        JSONObject result = response("files.list", "{\"path\":\"{internal}/files\",\"recursive\":true}")
                .getJSONObject("result");

        // The result is keyed by absolute path, files map to null and directories to nested
        // objects, so a length of 2 means only a.txt and sub.
        JSONObject listing = result.getJSONObject(files.getAbsolutePath());
        assertTrue(listing.isNull("a.txt"));
        assertTrue(listing.getJSONObject("sub").isNull("b.txt"));
        assertEquals(2, listing.length());
    }

    @Test
    public void filesDoCopiesMovesDeletesAndStopsOnFailure() throws Exception {
        File files = app.getFilesDir();
        File a = new File(files, "a.txt");
        java.nio.file.Files.write(a.toPath(), "data".getBytes());

        // Copy a to b, move b to c, delete a: only c.txt should remain, holding data.
        JSONObject done = response("files.do", "{\"operations\":["
                + "{\"op\":\"copy\",\"file\":\"{internal}/files/a.txt\",\"dst\":\"{internal}/files/b.txt\"},"
                + "{\"op\":\"move\",\"file\":\"{internal}/files/b.txt\",\"dst\":\"{internal}/files/c.txt\"},"
                + "{\"op\":\"delete\",\"file\":\"{internal}/files/a.txt\"}]}");
        assertTrue(done.getBoolean("success"));
        assertEquals(3, done.getJSONArray("operations").length());
        assertFalse(a.exists());
        assertFalse(new File(files, "b.txt").exists());
        assertEquals("data", new String(java.nio.file.Files.readAllBytes(new File(files, "c.txt").toPath())));

        // The copy fails because its source is missing; the delete of c.txt runs only if the batch
        // goes on after a failure.
        String failing = "\"operations\":["
                + "{\"op\":\"copy\",\"file\":\"{internal}/files/missing\",\"dst\":\"{internal}/files/d.txt\"},"
                + "{\"op\":\"delete\",\"file\":\"{internal}/files/c.txt\",\"quiet\":true}]";
        // By default the batch stops at the first failure: one result carrying an exception, and
        // c.txt untouched.
        JSONObject stopped = response("files.do", "{" + failing + "}");
        assertFalse(stopped.getBoolean("success"));
        JSONArray results = stopped.getJSONArray("operations");
        assertEquals(1, results.length());
        assertTrue(results.getJSONObject(0).has("exception"));
        assertTrue(new File(files, "c.txt").exists());

        // With stopOnFailure false both operations run and c.txt is deleted, yet success stays
        // false because one failed.
        JSONObject continued = response("files.do", "{\"stopOnFailure\":false," + failing + "}");
        assertFalse(continued.getBoolean("success"));
        assertEquals(2, continued.getJSONArray("operations").length());
        assertFalse(new File(files, "c.txt").exists());
    }

    @Test
    public void killAnswersThenKillsTheProcess() throws Exception {
        // The empty response must arrive before the kill, since response requires both replies.
        assertEquals(0, response("kill", "{}").length());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void refusesForeignSendersAndUnsupportedMethods() {
        // A reply package other than the QA tool gets no broadcast at all, not even an ACK.
        assertTrue(request(app, "com.example.other", "files.list", "{\"path\":\"/\"}").isEmpty());

        // An unknown method is still acknowledged, then answered with ERROR whose message starts
        // with Failed: .
        List<Intent> replies = request(app, QA_TOOL, "reboot", "{}");
        assertEquals(2, replies.size());
        assertEquals("com.vallalix.android.rpc.ERROR", replies.get(1).getAction());
        assertTrue(replies.get(1).getStringExtra("message").startsWith("Failed: "));

        // Re-signs the QA tool with a signature unlike the app's; the server then stays silent.
        installQaTool(app, new Signature("fedcba9876543210"));
        assertTrue(request(app, QA_TOOL, "files.list", "{\"path\":\"/\"}").isEmpty());
    }
}
