/*
 * Runs the upload client against a local UploadServer that keeps uploads in a temporary folder and
 * logs each request as its path, a tab and its JSON body. Four cases are covered: a full block
 * upload, a broken upload resumed from the ResumeStore record, a resume the server no longer
 * knows, and a small file uploaded twice. Each is checked through the request log, the Outcome
 * listener and a byte-for-byte download of the result. setUp starts the server and initialises
 * LogManager before the NetClient is made; tearDown stops the server and clears the URL property.
 */
package cn.cydevex.upload.client;

import android.content.Context;
import android.os.Looper;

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
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import cn.cydevex.log.LogManager;
import cn.cydevex.log.LogReporter;
import cn.cydevex.net.NetClient;
import standin.upload.UploadServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChunkedUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private NetClient netClient;
    private UploadServer server;
    private File serverFolder;

    /** Records what the uploader reports. */
    private static class Outcome implements ChunkUploader.UploadListener {
        /**
         * Counts onProgress calls, which breakAfterTwoBlocks uses as blocks sent; the fields are
         * volatile because the polling loop reads them while callbacks may come from another
         * thread.
         */
        volatile int blocks;
        volatile UploadResult result;
        volatile Exception error;
        /**
         * Optional hook run after each progress call, once blocks has been incremented.
         */
        Runnable onBlock;

        @Override
        public void onProgress(int total, int progress) {
            blocks++;
            if (onBlock != null) onBlock.run();
        }

        @Override
        public void onSuccess(UploadResult result) {
            this.result = result;
        }

        @Override
        public void onError(Exception ex) {
            error = ex;
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        serverFolder = tmp.newFolder("server");
        startServer(serverFolder);
        // As at app start: network logs need the log manager.
        LogReporter reporter = new LogReporter(context);
        // Log reports go to the same local server as the uploads.
        reporter.setBaseUrl(server.getUrl());
        LogManager.getInstance().init(context, reporter);
        netClient = new NetClient(context);
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so a later test does not see this server's URL.
        System.clearProperty("talk.upload.url");
    }

    private void startServer(File folder) throws Exception {
        // The started server's URL is published in talk.upload.url; a restart calls this again and
        // publishes the new URL.
        server = new UploadServer(folder, 0).start();
        System.setProperty("talk.upload.url", server.getUrl());
    }

    private UploadService api() {
        return new UploadClient("https://upload.example.invalid", netClient) {
        };
    }

    private File sourceFile(int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size means the same size always gives the same bytes.
        new Random(size).nextBytes(bytes);
        File file = tmp.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static byte[] download(String uri) throws Exception {
        try (InputStream in = new URL(uri).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Requests of one path the stand-in received, as their JSON. */
    private List<JSONObject> requests(String path) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        // Each log line is a path, a tab, then the JSON; the limit of 2 keeps any later tabs
        // inside the JSON part.
        for (String line : Files.readAllLines(new File(serverFolder, "requests.log").toPath())) {
            String[] parts = line.split("\t", 2);
            if (parts[0].equals(path)) list.add(new JSONObject(parts[1]));
        }
        return list;
    }

    private List<Integer> blocksSent() throws Exception {
        List<Integer> blocks = new ArrayList<>();
        // Block indices in the order the server logged them.
        for (JSONObject json : requests("/upload/blockdata")) blocks.add(json.getInt("block"));
        return blocks;
    }

    /** 4 blocks of 512 KB and a longer last one: over 2 MB, so it goes in blocks. */
    private static final int BIG = 4 * UploadServer.BLOCK_SIZE + UploadServer.BLOCK_SIZE + 1000;

    @Test
    public void uploadTaskSendsFileInBlocksAndServerAssemblesIt() throws Exception {
        File source = sourceFile(BIG);
        Outcome outcome = new Outcome();
        UploadTask task = new UploadTask(api(), new ResumeStore(context), outcome);
        task.start(source.getPath(), "video/mp4", "palfish_live_upvideo");
        // UploadTask reports asynchronously. Each round drains the main looper and sleeps 50 ms,
        // for up to 600 rounds (about 30 s), until a result or an error is set.
        for (int i = 0; i < 600 && outcome.result == null && outcome.error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertNull(outcome.error);
        assertNotNull(outcome.result);
        // Each of blocks 0 to 4 is sent exactly once: four full blocks, then a last block 1000
        // bytes longer than BLOCK_SIZE.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), blocksSent());
        assertArrayEquals(Files.readAllBytes(source.toPath()), download(outcome.result.getUri()));
    }

    /** Uploads until two blocks are through, then the server goes away. */
    private void breakAfterTwoBlocks(File source, ResumeStore store) {
        Outcome outcome = new Outcome();
        // Stops the server inside the second progress callback, so the remaining block requests
        // fail and the upload ends with an error.
        outcome.onBlock = () -> {
            if (outcome.blocks == 2) server.stop();
        };
        // upload returns only after the listener has been called, so the checks below can read the
        // outcome straight away.
        new ChunkUploader(api(), store).setListener(outcome).upload(source.getPath(), "video/mp4", "test");
        assertNotNull(outcome.error);
        assertNull(outcome.result);
    }

    @Test
    public void brokenUploadResumesWithoutResendingStoredBlocks() throws Exception {
        File source = sourceFile(BIG);
        breakAfterTwoBlocks(source, new ResumeStore(context));

        // Restarted on the same folder, so the server still has the upload begun before the break.
        startServer(serverFolder);
        Outcome outcome = new Outcome();
        // A new store reads the resume record back from disk.
        ResumeStore store = new ResumeStore(context);
        new ChunkUploader(api(), store).setListener(outcome).upload(source.getPath(), "video/mp4", "test");

        assertNull(outcome.error);
        // Only the first attempt called blockinit; the resumed run used the stored upload.
        assertEquals(1, requests("/upload/blockinit").size());
        // The log spans both runs: blocks 0 and 1 from the first, then 2 to 4, with none sent
        // twice.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), blocksSent());
        assertArrayEquals(Files.readAllBytes(source.toPath()), download(outcome.result.getUri()));
        // A finished upload leaves no resume record for the file.
        assertNull(store.find(source.getPath()));
    }

    @Test
    public void resumeAgainstServerThatLostTheUploadReportsServerError() throws Exception {
        File source = sourceFile(BIG);
        ResumeStore store = new ResumeStore(context);
        breakAfterTwoBlocks(source, store);

        // A new empty folder, so the restarted server has no record of the upload id kept in
        // store.
        startServer(tmp.newFolder("empty"));
        Outcome outcome = new Outcome();
        new ChunkUploader(api(), store).setListener(outcome).upload(source.getPath(), "video/mp4", "test");

        assertNull(outcome.result);
        // The failure arrives as ClientException carrying the server's message, and no result is
        // reported.
        assertTrue(outcome.error instanceof UploadService.ClientException);
        assertTrue(outcome.error.getMessage().contains("unknown uploadid"));
    }

    @Test
    public void smallFileGoesInOneRequestAndIsThenFoundByMd5() throws Exception {
        // 3000 bytes is well under one block, so the file goes in a single /upload/once request.
        File source = sourceFile(3000);
        Outcome first = new Outcome();
        new ChunkUploader(api(), new ResumeStore(context)).setListener(first).upload(source.getPath(), "image/jpeg", "test");
        Outcome second = new Outcome();
        new ChunkUploader(api(), new ResumeStore(context)).setListener(second).upload(source.getPath(), "image/jpeg", "test");

        assertArrayEquals(Files.readAllBytes(source.toPath()), download(first.result.getUri()));
        assertEquals(first.result.getUri(), second.result.getUri());
        // The second upload got the first one's URI without a second /upload/once request.
        assertEquals(1, requests("/upload/once").size());
    }
}
