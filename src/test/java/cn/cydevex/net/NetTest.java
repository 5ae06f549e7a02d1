/*
 * Runs the HTTP task classes against a local backend: a signed JSON request, a multipart upload, a
 * file download with progress, cancelling by tag in a one-worker queue, and the error codes for a
 * refusal, an unreachable host and no connectivity. Every task gets the same callback, which adds
 * the task to a synchronized list. run executes a task and polls the main looper until that
 * callback has fired. lastRequest reads the last entry of the server's record of received
 * requests.
 */
package cn.cydevex.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import standin.backend.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private BackendServer server;
    private NetClient client;
    /**
     * Synchronized because the callback may run off the test thread while the test thread polls
     * the list.
     */
    private final List<HttpTask> finished = Collections.synchronizedList(new ArrayList<HttpTask>());
    private final HttpTask.HttpTaskCallback record = new HttpTask.HttpTaskCallback() {
        @Override
        public void onTaskFinish(HttpTask task) {
            finished.add(task);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestBackend.start(tmp.newFolder("backend"));
        TestBackend.initLogs(context, server);
        client = new NetClient(context);
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    private HttpTask run(HttpTask task) throws Exception {
        task.execute();
        TestBackend.await(() -> finished.contains(task));
        return task;
    }

    /**
     * The server records each request as JSON with path, query and body, and the most recent one
     * belongs to the task just run.
     */
    private JSONObject lastRequest() throws Exception {
        List<JSONObject> requests = server.requests();
        return requests.get(requests.size() - 1);
    }

    @Test
    public void jsonRequestIsSignedAndItsReplyParsed() throws Exception {
        TestBackend.reply(server, "/klian/echo", "{\"ret\":1,\"data\":{\"ent\":{\"name\":\"Ann\"}}}");
        JSONObject params = new JSONObject().put("a", 1);

        HttpTask task = run(new JsonRequest(server.getUrl() + "/klian/echo", client, params, record));

        assertTrue(task.result.success);
        assertEquals("Ann", task.result.data.optJSONObject("ent").optString("name"));
        JSONObject sent = lastRequest();
        assertEquals("{\"a\":1}", sent.getString("body"));
        // The expected sign is the MD5 of the exact body bytes as lowercase hex, zero-padded to 32
        // digits, and the query also carries v=1.
        String md5 = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest("{\"a\":1}".getBytes(StandardCharsets.UTF_8))));
        assertEquals("sign=" + md5 + "&v=1", sent.getString("query"));
    }

    @Test
    public void multipartRequestCarriesFilesAndJson() throws Exception {
        File photo = tmp.newFile("photo.jpg");
        Files.write(photo.toPath(), "jpeg-bytes".getBytes(StandardCharsets.UTF_8));
        List<NetClient.FormPart> parts = new ArrayList<>();
        parts.add(new NetClient.FormPart(photo, "image", "image/jpeg"));

        HttpTask task = run(new BatchRequest(server.getUrl() + "/klian/upload", client, parts,
                new JSONObject().put("k", "v"), record));

        assertTrue(task.response.success);
        String body = lastRequest().getString("body");
        assertTrue(body.contains("name=\"image\"; filename=\"photo.jpg\""));
        assertTrue(body.contains("jpeg-bytes"));
        // The JSON part must come after the file part in the body.
        assertTrue(body.indexOf("name=\"json\"") > body.indexOf("jpeg-bytes"));
        assertTrue(body.contains("{\"k\":\"v\"}"));
    }

    @Test
    public void fileDownloadReportsProgress() throws Exception {
        // 200 KiB of seeded random bytes, so the download spans several reads and the content
        // check can be repeated.
        byte[] content = new byte[200 * 1024];
        new Random(7).nextBytes(content);
        File served = new File(server.getFolder(), "files/book.bin");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), content);
        File target = new File(tmp.getRoot(), "down/book.bin");
        final List<int[]> progress = Collections.synchronizedList(new ArrayList<int[]>());

        FileTask task = new FileTask(server.getUrl() + "/files/book.bin", client, target.getPath(), record);
        task.setProgressListener((total, current) -> progress.add(new int[]{total, current}));
        run(task);
        // The test also waits for at least one progress callback before it reads the first.
        TestBackend.await(() -> !progress.isEmpty());

        assertTrue(task.result.success);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        // The first progress report is total 204800 (200 * 1024) with current 0.
        assertArrayEquals(new int[]{content.length, 0}, progress.get(0));
        // No target.tmp file may remain once the download has finished.
        assertFalse(new File(target.getPath() + ".tmp").exists());
    }

    @Test
    public void cancelByTagDropsQueuedAndRunningTasks() throws Exception {
        // A queue of size 1, so at most one of the tagged tasks can have started when cancel runs
        // and the rest are still queued.
        TaskQueue queue = new TaskQueue(1);
        Object screen = new Object();
        List<HttpTask> tagged = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            HttpTask task = new JsonRequest(server.getUrl() + "/klian/tagged", client, new JSONObject(), record);
            task.setTag(screen);
            queue.submit(task, false);
            tagged.add(task);
        }
        HttpTask other = new JsonRequest(server.getUrl() + "/klian/other", client, new JSONObject(), record);
        queue.submit(other, false);

        // Cancels every task tagged with screen, so only the untagged task is expected to call
        // back.
        HttpTask.cancel(screen);
        TestBackend.await(() -> finished.contains(other));

        assertEquals(1, finished.size());
        int sent = 0;
        for (JSONObject request : server.requests()) {
            if (request.getString("path").equals("/klian/tagged")) sent++;
        }
        // The one tagged task that may have started before the cancel can still reach the server;
        // more than one means queued tasks were sent.
        assertTrue("queued tasks were sent", sent <= 1);
    }

    @Test
    public void serverRefusalAndNetworkFailureAreErrors() throws Exception {
        TestBackend.reply(server, "/klian/refuse", "{\"ret\":-4,\"msg\":\"too often\"}");
        HttpTask refused = run(new JsonRequest(server.getUrl() + "/klian/refuse", client, new JSONObject(), record));
        assertFalse(refused.result.success);
        assertEquals(-4, refused.result.errorCode);
        assertEquals("too often", refused.result.getErrorMessage());
        // ret -4 also marks the response as needing logout.
        assertTrue(refused.response.needsLogout());

        int closedPort;
        // The port is free again once the socket closes, so connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HttpTask failed = run(new JsonRequest("http://127.0.0.1:" + closedPort + "/klian/x", client, new JSONObject(), record));
        assertFalse(failed.result.success);
        // A connection failure while the device is connected gives code 1000 and a message with a
        // fixed prefix; the offline case below gives 1001.
        assertEquals(1000, failed.result.errorCode);
        assertTrue(failed.result.getErrorMessage(), failed.result.getErrorMessage().startsWith("网络异常"));
        assertFalse(failed.response.needsLogout());

        // Without connectivity (as the receiver last heard) the same failure reads "no network".
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        try {
            shadowOf(cm).setActiveNetworkInfo(null);
            // The broadcast lets NetworkStateReceiver see the change, and its isConnected is
            // polled until it reads false.
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            TestBackend.await(() -> !NetworkStateReceiver.isConnected());
            HttpTask offline = run(new JsonRequest("http://127.0.0.1:" + closedPort + "/klian/x", client, new JSONObject(), record));
            assertEquals(1001, offline.result.errorCode);
        } finally {
            // Restores the earlier network info and broadcasts again, so later tests see a
            // connected state.
            shadowOf(cm).setActiveNetworkInfo(active);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            TestBackend.await(NetworkStateReceiver::isConnected);
        }
    }
}
