package cn.cydevex.net;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import cn.cydevex.log.LogManager;
import cn.cydevex.log.LogReporter;
import standin.backend.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the backend stand-in, its data files, and waiting on the main looper.
 */
public class TestBackend {
    /** Starts the stand-in on a free port and points the app at it (talk.api.url). */
    public static BackendServer start(File folder) throws IOException {
        BackendServer server = new BackendServer(folder, 0).start();
        System.setProperty("talk.api.url", server.getUrl());
        return server;
    }

    public static void stop(BackendServer server) {
        server.stop();
        System.clearProperty("talk.api.url");
    }

    /** Writes the reply for path (DATA/path.json). */
    public static void reply(BackendServer server, String path, String json) throws IOException {
        File file = new File(server.getFolder(), path + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** What the app does at start-up before any request: the log manager reports to the backend. */
    public static void initLogs(Context context, BackendServer server) {
        LogReporter reporter = new LogReporter(context);
        reporter.setBaseUrl(server.getUrl() + "/klian");
        LogManager.getInstance().init(context, reporter);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
