/*
 * Tests two cache utilities on real files. CacheCleanTask deletes files older than a limit,
 * including files in subfolders but not the folders themselves, and a limit of 0 deletes every
 * file. CacheManager fetches a URL from a local BackendServer once, keeps a copy in its voiceTmp
 * folder and answers a repeat request without another download. Both work in the background, so
 * waitFor polls until the expected state appears.
 */
package cn.cydevex.util;

import android.app.Application;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import cn.cydevex.net.NetClient;
import cn.cydevex.net.TestBackend;
import cn.cydevex.util.cache.CacheCleanTask;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheCleanupTest {
    private static final long DAY = 24L * 3600 * 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the name as the file's content and moves its modification time ageMs into the past;
     * assertTrue fails if the file system refuses that time.
     */
    private static File file(File dir, String name, long ageMs) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), name.getBytes(StandardCharsets.UTF_8));
        assertTrue(f.setLastModified(System.currentTimeMillis() - ageMs));
        return f;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Up to 200 rounds of 20 ms (about 4 s), draining the main looper each round; the final
        // idle runs callbacks posted just as the condition became true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cleanTaskDeletesExpiredFilesOnlyAndZeroTimeDeletesAll() throws Exception {
        File dir = tmp.newFolder("cache");
        File sub = new File(dir, "sub");
        assertTrue(sub.mkdir());
        File old = file(dir, "old", 8 * DAY);
        File oldInSub = file(sub, "oldInSub", 8 * DAY);
        File fresh = file(dir, "fresh", DAY);

        // With a 7-day limit the two 8-day-old files go, and the 1-day-old one stays.
        new CacheCleanTask(dir.getPath(), 7 * DAY).start();
        waitFor(() -> !old.exists() && !oldInSub.exists());

        assertFalse(old.exists());
        assertFalse(oldInSub.exists());
        assertTrue(fresh.exists());
        // The subfolder is kept even after its only file is deleted.
        assertTrue(sub.isDirectory());

        // A limit of 0 treats every remaining file as expired.
        new CacheCleanTask(dir.getPath(), 0).start();
        waitFor(() -> !fresh.exists());
        assertFalse(fresh.exists());
        assertTrue(sub.isDirectory());
    }

    @Test
    public void cacheManagerDownloadsOnceAndHandsOutCopies() throws Exception {
        BackendServer server = TestBackend.start(tmp.newFolder("server"));
        File media = new File(server.getFolder(), "media");
        assertTrue(media.mkdirs());
        Files.write(new File(media, "voice.amr").toPath(), "voice-bytes".getBytes(StandardCharsets.UTF_8));
        try {
            Application app = RuntimeEnvironment.getApplication();
            TestBackend.initLogs(app, server);
            // CacheManager is a process-wide instance, initialised here with the application and a
            // new NetClient.
            CacheManager cache = CacheManager.getInstance();
            cache.init(app, new NetClient(app));
            String url = server.getUrl() + "/media/voice.amr";

            AtomicReference<String> done = new AtomicReference<>();
            cache.cacheAsync(url, done::set);
            // Waits for both the callback's URL and a cached file.
            waitFor(() -> done.get() != null && cache.getCachedFile(url) != null);
            assertEquals(url, done.get());

            File copy = cache.getCachedFile(url);
            assertNotNull(copy);
            assertEquals("voice-bytes", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
            assertEquals(cache.getCacheDir("voiceTmp"), copy.getParentFile());

            // A second request is answered from the disk cache without another download.
            AtomicReference<String> again = new AtomicReference<>();
            // Answered synchronously: the callback has already run when cacheAsync returns.
            cache.cacheAsync(url, again::set);
            assertEquals(url, again.get());
            // Across both requests the server logged the media path only once.
            assertEquals(1, server.requests().stream()
                    .filter(r -> r.optString("path").equals("/media/voice.amr")).count());

            // Local files are never cached.
            assertNull(cache.getCachedFile("file:///sdcard/a.amr"));
        } finally {
            TestBackend.stop(server);
        }
    }
}
