/*
 * Checks the log library end to end. Logs added to a channel are first written to that channel's
 * send queue file and are posted to the backend as one batch only after the upload delay. A store
 * that holds an oversize record must still read its later records. setUp empties the LogManager
 * singleton's channel map by reflection and starts a server. The batch test then gives the config
 * and data paths the same reply, initialises logging, advances the main looper so the config
 * request goes out, and waits for the config file.
 */
package cn.cydevex.log;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.cydevex.net.TestBackend;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// The library on its own: the app would have set up its log channels at start already.
@Config(application = android.app.Application.class)
public class LogTest {
    private static final String CONFIG = "{\"ret\":1,\"data\":{\"ent\":{\"clientip\":\"127.0.0.1\",\"items\":"
            + "[{\"logtype\":3,\"strategy\":1,\"netcontrol\":3,\"rate\":100}]}}}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // LogManager is one per process: channels opened by earlier tests would keep their files.
        java.lang.reflect.Field channels = LogManager.class.getDeclaredField("channels");
        channels.setAccessible(true);
        ((java.util.Map<?, ?>) channels.get(LogManager.getInstance())).clear();
        server = TestBackend.start(tmp.newFolder("backend"));
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    private List<JSONObject> reports() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject request : server.requests()) {
            if (request.getString("path").equals("/klian/report/log/data")) {
                out.add(new JSONObject(request.getString("body")));
            }
        }
        return out;
    }

    @Test
    public void logsAreCachedPerChannelThenReportedInABatch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestBackend.reply(server, "/klian/report/log/config", CONFIG);
        // The data endpoint answers with the same body, which carries ret 1.
        TestBackend.reply(server, "/klian/report/log/data", CONFIG);
        TestBackend.initLogs(context, server);
        // The config request goes out 500 ms after init; its reply sets channel 3 to upload at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        final File config = new File(context.getFilesDir(), "logs/config");
        // The test waits until the config reply has been stored in this file before it adds any
        // logs.
        TestBackend.await(config::exists);

        LogCache channel = LogManager.getInstance().getChannel(3);
        channel.addLog(7, "first");
        channel.addLog(7, "second");
        // Channel 3 queues into logs/3/1; a non-empty file while no report has arrived shows that
        // records wait before upload.
        final File sendQueue = new File(context.getFilesDir(), "logs/3/1");
        TestBackend.await(() -> sendQueue.length() > 0);
        assertTrue(reports().isEmpty());

        // Uploads wait 30 s so that records go out together (the wait is posted once the worker has queued them).
        TestBackend.await(() -> {
            // Each poll advances the looper by 30 s, so the delayed upload runs whenever it has
            // been posted; the wait ends once a report has arrived and the queue file is empty.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return !reports().isEmpty() && sendQueue.length() == 0;
        });

        JSONObject batch = reports().get(0);
        assertEquals(3, batch.getInt("logtype"));
        JSONArray data = batch.getJSONArray("data");
        assertEquals(2, data.length());
        // Each element of data is one record as a JSON string; index 1 holds the second log, so
        // the order of the addLog calls is kept.
        JSONObject record = new JSONObject(data.getString(1));
        assertEquals("second", record.getString("content"));
        assertEquals(7, record.getInt("subtype"));
        assertEquals("127.0.0.1", record.getString("localip"));
    }

    @Test
    public void anOversizeRecordLeavesTheStoreReadable() throws Exception {
        LogStore store = new LogStore(tmp.newFile());
        // A record whose msg is 70000 characters long, followed by a small one, is written to an
        // empty temporary file.
        store.append(LogItem.parse("{\"id\":\"1\",\"clientts\":1,\"msg\":\"" + "x".repeat(70000) + "\"}"));
        store.append(LogItem.parse("{\"id\":\"2\",\"clientts\":2,\"msg\":\"small\"}"));

        // Reading up to 10 records returns only the small one, so the oversize record is skipped
        // without breaking the read of the next record.
        List<LogItem> logs = store.readLogs(10);
        assertEquals(1, logs.size());
        assertEquals("2", logs.get(0).getId());
    }
}
