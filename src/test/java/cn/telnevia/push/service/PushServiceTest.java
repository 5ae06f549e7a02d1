package cn.telnevia.push.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.protobuf.ByteString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import cn.telnevia.push.ipc.PushMessage;
import cn.telnevia.push.manager.PushManager;
import packet.Packets;
import cn.obvalia.talk_customer.TestApplication;
import standin.push.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PushServer server;
    private ServiceController<PushService> service;

    /**
     * Runs both before and after each test, so every step copes with fields that are still null.
     */
    @Before
    @After
    public void unbind() throws Exception {
        // The app's own push service would also follow the route that init gives the test's one.
        if (TestApplication.push != null) TestApplication.push.destroy();
        TestApplication.push = null;
        if (service != null) service.destroy();
        if (server != null) server.close();
        // PushManager is a process-wide singleton: each test's app starts unbound, whatever ran before.
        java.lang.reflect.Field command = PushManager.class.getDeclaredField("command");
        command.setAccessible(true);
        command.set(PushManager.INSTANCE, null);
    }

    /** Runs the main looper (broadcasts) until condition holds, at most 30 s. */
    private boolean await(BooleanSupplier condition) throws InterruptedException {
        return PushServer.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        }, 30000);
    }

    /**
     * Returns, in send order, the broadcasts with this action that the application has sent so
     * far. Broadcasts pile up over a test, so later checks also see earlier ones.
     */
    private List<Intent> sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void pushedMessageIsAckedAndHandedToTheApp() throws Exception {
        server = PushServer.start(60);
        // The service runs in this process: binding hands PushManager the service's own binder.
        service = Robolectric.buildService(PushService.class);
        // The binder must be registered before init binds, so that PushManager receives this
        // service's own binder rather than nothing.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PushService.class), service.get().onBind(null));
        PushManager.init(app, "push.test", "1.0", server.routeUrl(), "http://127.0.0.1/");
        // create runs after init, so the service starts with PushManager already set up.
        service.create();

        assertTrue(await(() -> server.clientCount() == 1 && !sent(PushManager.getClientIdAction()).isEmpty()));
        assertEquals("client-1", sent(PushManager.getClientIdAction()).get(0).getStringExtra("client_id"));
        // The first route request's query must carry the tls and bare flags plus the app name
        // given to init.
        assertTrue(server.routeRequests().get(0).contains("tls=true&bare=true&app=push.test"));

        byte[] json = "{\"type\":1}".getBytes(StandardCharsets.UTF_8);
        // deliver returns the id the server gave the message; the ack and the broadcast's msg_id
        // extra are both checked against it.
        long msgId = server.deliver(json);
        assertTrue(await(() -> server.isAcked(msgId) && !sent(PushManager.getPushAction()).isEmpty()));
        Intent push = sent(PushManager.getPushAction()).get(0);
        assertArrayEquals(json, push.getByteArrayExtra("data"));
        assertEquals(2, push.getIntExtra("dt", 0));
        assertEquals(msgId, push.getLongExtra("msg_id", 0));

        // A forced heartbeat goes out and the server's answer reaches the app.
        PushManager.INSTANCE.tryStart();
        // Exactly one heartbeat is expected at the server, and its answer has to come back as a
        // heartbeat broadcast.
        assertTrue(await(() -> server.heartbeats() == 1 && !sent(PushManager.getHeartbeatAction()).isEmpty()));

        // What the app sends goes up as a business talk.
        byte[] up = {1, 2, 3};
        assertTrue(PushManager.INSTANCE.isRunning());
        // Goes through the service's binder field directly; the server should receive the same
        // three bytes as one upstream message.
        service.get().binder.send(new PushMessage(Packets.Packet.newBuilder().setData(ByteString.copyFrom(up)).build()));
        assertTrue(await(() -> server.received().size() == 1));
        assertArrayEquals(up, server.received().get(0));
    }

    /** A MessageThread that is not started: the test feeds readData itself. */
    private MessageThread idleThread() {
        app.getSharedPreferences("push", 0).edit().putBoolean("status", false).commit();
        // No server listens on this route; the thread below is never started, and its streams are
        // replaced with in-memory ones.
        PushManager.init(app, "push.test", "1.0", "http://127.0.0.1:1/route", "http://127.0.0.1/");
        MessageThread thread = new MessageThread(app);
        // An unconnected Socket gives close calls something to act on; the trailing-zero test
        // checks that it ends up closed.
        thread.socket = new Socket();
        thread.outputStream = new ByteArrayOutputStream();
        thread.state.set(1);
        return thread;
    }

    private static Packets.Talk business(long msgId, byte[] data, boolean gzip) throws IOException {
        // With gzip the payload is compressed and compress type 1 marks it; the reader is expected
        // to hand the unzipped bytes on.
        if (gzip) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
                zip.write(data);
            }
            data = out.toByteArray();
        }
        return Packets.Talk.newBuilder().setType(Packets.Talk.TalkType.BUSSINESS).setMsgId(msgId).setDt(2)
                .setPayload(ByteString.copyFrom(data)).setCompressType(gzip ? 1 : 0).build();
    }

    /** The frames as MessageThread.write puts them on the wire. */
    private static byte[] frames(Packets.Talk... talks) {
        // Uses the production write path so the test frames match the real wire format byte for
        // byte.
        MessageThread writer = new MessageThread(RuntimeEnvironment.getApplication());
        writer.outputStream = new ByteArrayOutputStream();
        for (Packets.Talk talk : talks) writer.write(talk);
        return ((ByteArrayOutputStream) writer.outputStream).toByteArray();
    }

    private static List<Packets.Talk> written(MessageThread thread) throws IOException {
        InputStream in = new ByteArrayInputStream(((ByteArrayOutputStream) thread.outputStream).toByteArray());
        List<Packets.Talk> talks = new ArrayList<>();
        // Reads frames back with the server's parser until it gives null at the end of the stream.
        for (Packets.Talk talk; (talk = PushServer.readFrame(in)) != null; ) talks.add(talk);
        return talks;
    }

    @Test
    public void framesSplitAcrossReadsAreAckedAndHandedOnOnce() throws Exception {
        MessageThread thread = idleThread();
        byte[] big = new byte[300]; // a two-byte length
        Arrays.fill(big, (byte) 'a');
        byte[] zipped = "{\"gz\":true}".getBytes(StandardCharsets.UTF_8);
        // Three frames with ids 7, 8 (gzipped) and 7 again, so both reassembly and duplicate
        // handling are checked.
        byte[] wire = frames(business(7, big, false), business(8, zipped, true), business(7, big, false));
        thread.inputStream = new FilterInputStream(new ByteArrayInputStream(wire)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps every read at 3 bytes, so each frame, its length prefix included, arrives
                // over many reads and readData must reassemble it.
                return super.read(b, off, Math.min(len, 3));
            }
        };
        thread.readData();

        List<Packets.Talk> acks = written(thread);
        // Every frame is acked, the duplicate included, in arrival order: ids 7, 8, 7.
        assertEquals(3, acks.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(Packets.Talk.TalkType.ACK, acks.get(i).getType());
            assertEquals(i == 1 ? 8 : 7, acks.get(i).getMsgId());
        }
        List<Intent> pushes = sent(PushManager.getPushAction());
        assertEquals(2, pushes.size()); // the repeated msg id 7 is not handed on again
        assertArrayEquals(big, pushes.get(0).getByteArrayExtra("data"));
        // The second push carries the unzipped JSON, so decompression happens before the
        // broadcast.
        assertArrayEquals(zipped, pushes.get(1).getByteArrayExtra("data"));
    }

    @Test
    public void frameWithoutTrailingZeroClosesTheConnection() throws Exception {
        MessageThread thread = idleThread();
        byte[] wire = frames(business(5, new byte[] {1}, false), business(6, new byte[] {2}, false));
        // Both frames have one-byte varint ids and one-byte payloads, so they are equally long and
        // half the wire ends the first frame. Its last byte, the trailing zero, is overwritten
        // with 1.
        int firstEnd = wire.length / 2;
        wire[firstEnd - 1] = 1;
        thread.inputStream = new ByteArrayInputStream(wire);
        thread.readData();

        // The bad trailer closes the socket before any ack or push is made, and the second frame
        // is not handed on.
        assertTrue(thread.socket.isClosed());
        assertTrue(written(thread).isEmpty());
        assertTrue(sent(PushManager.getPushAction()).isEmpty());
    }

    @Test
    public void aHeartbeatCheckAfterARerouteSendsNothing() throws Exception {
        MessageThread thread = idleThread();
        // connected is forced true so checkHeartbeat would have a link to write on; after a
        // REROUTE it is still expected to write nothing.
        thread.connected = true;
        thread.dispatch(Packets.Talk.newBuilder().setType(Packets.Talk.TalkType.REROUTE).build());
        thread.checkHeartbeat(false);
        assertTrue(written(thread).isEmpty());
    }
}
