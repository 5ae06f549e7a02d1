/*
 * Stand-in for the push server of cn.telnevia.push (its route host and its socket host), on 127.0.0.1.
 * It answers the route request (GET, any path) with its own address as {"heart","ip","port","connect":"bare"},
 * then speaks the push protocol on a plain socket: frames of varint length + Talk bytes + a 0 byte.
 * SYN gets SYNACK with a client id, HEART gets HEART, ACKs and upstream BUSSINESS talks are recorded,
 * and deliver() sends BUSSINESS talks to every connected client.
 * Run alone: java standin.push.PushServer [heartSeconds] prints the route URL and serves until killed.
 */
package standin.push;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import packet.Packets;

public final class PushServer implements Closeable {
    private final ServerSocket routeSocket;
    private final ServerSocket pushSocket;
    private final int heartSeconds;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final AtomicLong nextMsgId = new AtomicLong(1);
    private final AtomicInteger clientCount = new AtomicInteger();
    private final Set<Long> acked = ConcurrentHashMap.newKeySet();
    private final AtomicInteger heartbeats = new AtomicInteger();
    private final List<byte[]> received = new CopyOnWriteArrayList<>();
    private final List<String> routeRequests = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    private PushServer(int heartSeconds) throws IOException {
        this.heartSeconds = heartSeconds;
        InetAddress local = InetAddress.getByName("127.0.0.1");
        routeSocket = new ServerSocket(0, 50, local);
        pushSocket = new ServerSocket(0, 50, local);
        daemon("push-route", this::serveRoutes);
        daemon("push-accept", this::acceptClients);
    }

    /** Binds both ports on 127.0.0.1 (free ports) and starts serving. */
    public static PushServer start(int heartSeconds) throws IOException {
        return new PushServer(heartSeconds);
    }

    /** The URL the client's route request goes to (PushManager.appKey). */
    public String routeUrl() {
        return "http://127.0.0.1:" + routeSocket.getLocalPort() + "/route/route";
    }

    /** The route answer: this server's socket, the heartbeat in seconds, and a plain (bare) connection. */
    public String routeJson() {
        return "{\"heart\":\"" + heartSeconds + "\",\"ip\":\"127.0.0.1\",\"port\":\"" + pushSocket.getLocalPort()
                + "\",\"connect\":\"bare\"}";
    }

    public int pushPort() {
        return pushSocket.getLocalPort();
    }

    /** Sends data as a BUSSINESS talk of data type 2 (JSON) with a new msg id, which it returns. */
    public long deliver(byte[] data) throws IOException {
        long msgId = nextMsgId.getAndIncrement();
        deliver(msgId, 2, data, false);
        return msgId;
    }

    /** Sends one BUSSINESS talk to every connected client; gzip sets compress_type 1. */
    public void deliver(long msgId, int dataType, byte[] data, boolean gzip) throws IOException {
        byte[] payload = data;
        if (gzip) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
                zip.write(data);
            }
            payload = out.toByteArray();
        }
        Packets.Talk talk = Packets.Talk.newBuilder().setType(Packets.Talk.TalkType.BUSSINESS)
                .setMsgId(msgId).setDt(dataType).setPayload(ByteString.copyFrom(payload))
                .setCompressType(gzip ? 1 : 0).build();
        for (Socket client : clients) {
            write(client, talk);
        }
    }

    public boolean isAcked(long msgId) {
        return acked.contains(msgId);
    }

    /** Clients that completed SYN / SYNACK. */
    public int clientCount() {
        return clientCount.get();
    }

    public int heartbeats() {
        return heartbeats.get();
    }

    /** Payloads of the BUSSINESS talks the clients sent. */
    public List<byte[]> received() {
        return received;
    }

    public List<String> routeRequests() {
        return routeRequests;
    }

    /** Waits up to timeoutMillis for condition; true if it held. */
    public static boolean await(java.util.function.BooleanSupplier condition, long timeoutMillis)
            throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    @Override
    public void close() {
        closed = true;
        quiet(routeSocket);
        quiet(pushSocket);
        for (Socket client : clients) quiet(client);
    }

    private void serveRoutes() {
        while (!closed) {
            try (Socket socket = routeSocket.accept()) {
                socket.setSoTimeout(5000);
                InputStream in = socket.getInputStream();
                String requestLine = readLine(in);
                while (!readLine(in).isEmpty()) {
                    // headers are not needed
                }
                routeRequests.add(requestLine);
                byte[] body = routeJson().getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // closed, or a client that went away
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private void acceptClients() {
        while (!closed) {
            try {
                Socket socket = pushSocket.accept();
                clients.add(socket);
                daemon("push-client", () -> serveClient(socket));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serveClient(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            while (!closed) {
                Packets.Talk talk = readFrame(in);
                if (talk == null) break;
                switch (talk.getType()) {
                    case SYN:
                        write(socket, Packets.Talk.newBuilder().setType(Packets.Talk.TalkType.SYNACK)
                                .setClientId("client-" + clientCount.incrementAndGet()).build());
                        break;
                    case HEART:
                        heartbeats.incrementAndGet();
                        write(socket, Packets.Talk.newBuilder().setType(Packets.Talk.TalkType.HEART).build());
                        break;
                    case ACK:
                        acked.add(talk.getMsgId());
                        break;
                    case BUSSINESS:
                        received.add(talk.getPayload().toByteArray());
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            // client gone or bad frame
        } finally {
            clients.remove(socket);
            quiet(socket);
        }
    }

    /** One frame, or null at the end of the stream. */
    public static Packets.Talk readFrame(InputStream in) throws IOException {
        long length = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.read();
            if (b == -1) return null;
            length |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) break;
            if (shift > 28) throw new IOException("bad length");
        }
        byte[] data = in.readNBytes((int) length);
        if (data.length != length || in.read() != 0) throw new IOException("bad frame");
        return Packets.Talk.parseFrom(data);
    }

    private static void write(Socket socket, Packets.Talk talk) throws IOException {
        byte[] data = talk.toByteArray();
        ByteArrayOutputStream frame = new ByteArrayOutputStream(data.length + 6);
        int length = data.length;
        while ((length & ~0x7f) != 0) {
            frame.write((length & 0x7f) | 0x80);
            length >>>= 7;
        }
        frame.write(length);
        frame.write(data);
        frame.write(0);
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    private static void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void quiet(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    public static void main(String[] args) throws Exception {
        PushServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 60);
        System.out.println("push route: " + server.routeUrl() + "  push port: " + server.pushPort());
        Thread.currentThread().join();
    }
}
