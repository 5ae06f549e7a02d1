/*
 * Keeps one long-lived push connection on its own thread. run fetches a route over HTTP, opens a
 * plain or TLS socket to the routed host, sends a SYN talk and then parses framed talks until the
 * session ends, retrying with exponential back-off. Each incoming talk goes through dispatch,
 * which records the client id, acknowledges and broadcasts business messages, and reacts to
 * heartbeat, reroute and error replies. All outgoing talks pass through the synchronized write,
 * which serves the reader, heartbeat sending and send. The state counter gates the work: wakeUp
 * sets it to 1 so connections are made, and disconnect or quit set it to 2 and close the socket.
 */
package cn.telnevia.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

import cn.telnevia.push.manager.PushManager;
import packet.Packets;

class MessageThread extends Thread
{
    /**
     * Zero byte appended after every outgoing frame; readData closes the connection on any
     * incoming frame that does not end with it.
     */
    static final byte[] TERMINATOR = new byte[] { 0 };
    InputStream inputStream;
    OutputStream outputStream;
    Socket socket;
    String clientId;
    /**
     * Set only by a SYNACK reply and cleared after each session ends; send refuses to write while
     * it is false.
     */
    boolean connected;
    private boolean stopped;
    /**
     * Counts connection attempts since the last heartbeat or business reply; it drives the
     * back-off delay in run and is reset to 0 by those replies and by wakeUp.
     */
    private int retryCount;
    /**
     * Elapsed-realtime stamps of the last heartbeat sent and the last talk parsed; checkHeartbeat
     * compares them to detect a heartbeat that got no answer.
     */
    private long sendRealtime;
    private long recvRealtime;

    /**
     * 1 means connections should be made and 2 means idle; it starts at 2, so nothing connects
     * until wakeUp is called.
     */
    final AtomicInteger state = new AtomicInteger(2);
    PendingIntent heartbeatIntent;
    /**
     * Null makes run fetch a fresh route before the next connect; it is cleared on a connect
     * failure, on REROUTE, or after a session that never got a SYNACK.
     */
    Route route = null;
    Context context;
    File msgIdDir;
    AlarmManager alarmManager;

    public MessageThread(Context context)
    {
        this.context = context;
        this.alarmManager = ((AlarmManager)this.context.getSystemService("alarm"));
        // This single PendingIntent is scheduled as a repeating alarm in run and cancelled in
        // disconnect and before every reconnect.
        this.heartbeatIntent = PendingIntent.getBroadcast(this.context, 1, new Intent("cn.telnevia.push.heartbeat"), PendingIntent.FLAG_UPDATE_CURRENT);
        // Holds one empty marker file per delivered message id, which dispatch uses to skip
        // duplicates.
        this.msgIdDir = new File(this.context.getFilesDir(), "msg_id");
        if (!this.msgIdDir.exists())
            this.msgIdDir.mkdir();
    }

    private String sign(String installId)
    {
        // Hex MD5 of a fixed prefix plus the id; getInstallId stores it next to the id and rejects
        // a stored id whose checksum no longer matches.
        return NetworkUtil.md5Hex("is03wq" + installId);
    }

    private void saveInstallId(String installId, File file) throws JSONException
    {
        // Key "0" holds the checksum and key "1" the id, the layout that getInstallId reads back.
        JSONObject json = new JSONObject();
        json.put("0", sign(installId));
        json.put("1", installId);
        NetworkUtil.writeJsonFile(json, file);
    }

    /**
     * Drains the stream in 1 KB chunks until end of stream; on an IOException the trace is printed
     * and the bytes read before it are returned, so a truncated gzip payload yields a partial
     * array rather than an exception.
     */
    public static byte[] readAll(InputStream in)
    {
        byte[] buffer = new byte[1024];
        ByteArrayBuffer output = new ByteArrayBuffer(1024);
        try
        {
            while (true)
            {
                int count = in.read(buffer);
                if (count == -1)
                    break;
                output.append(buffer, 0, count);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return output.toByteArray();
    }

    /**
     * Reads the id from a per-app file under StorageConfig.rootDir and accepts it only when the
     * stored checksum matches; otherwise it asks NetworkUtil for a device id and saves it if
     * non-empty. A valid stored id is written back unchanged on every call, and an empty or null
     * id is returned when none can be produced.
     */
    private String getInstallId() throws JSONException
    {
        File installIdFile = new File(StorageConfig.rootDir + PushManager.appId + ".install_id");
        JSONObject stored = NetworkUtil.readJsonFile(installIdFile);
        String installId = null;
        if (stored != null)
        {
            String storedSign = stored.optString("0");
            installId = stored.optString("1");
            // On a mismatch the id is discarded, so the next branch regenerates it.
            if (storedSign.equals(sign(installId)))
                PushLog.log("MessageThread get install id " + installId + " from disk");
            else
            {
                PushLog.log("MessageThread get invalid install id " + installId + " from disk");
                installId = null;
            }
        }
        if (TextUtils.isEmpty(installId))
        {
            installId = NetworkUtil.getDeviceUniqueId(this.context);
            if (!TextUtils.isEmpty(installId))
            {
                PushLog.log("MessageThread get install id " + installId + " from create");
                saveInstallId(installId, installIdFile);
            }
        }
        else
            saveInstallId(installId, installIdFile);
        return installId;
    }

    private Socket createSocket() throws IOException, KeyManagementException, NoSuchAlgorithmException
    {
        PushLog.log("useTLS: " + this.route.useTls());
        // TLS is chosen unless the route's connect mode is exactly bare; either socket stays
        // unconnected until run calls connect.
        if (this.route.useTls())
            return createTlsSocket();
        return new Socket();
    }

    // The platform's default trust managers check the server certificate; the route only yields a bare IP.
    private Socket createTlsSocket()
            throws IOException, KeyManagementException, NoSuchAlgorithmException
    {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, null);
        return sslContext.getSocketFactory().createSocket();
    }

    private void notifyHeartbeat()
    {
        // Tells the app a heartbeat reply arrived; every broadcast from this class carries a fresh
        // aid from PushManager.nextId.
        PushManager.app.sendBroadcast(new Intent(PushManager.getHeartbeatAction()).putExtra("aid", PushManager.nextId()));
    }

    private void sendHeartbeat()
    {
        // Android forbids network writes on the main thread, so there the heartbeat is written
        // from a pooled background task; on any other thread it is written directly.
        if (Looper.myLooper() == Looper.getMainLooper())
            new CompatAsyncTask()
            {
                protected Void doInBackground(Void[] params)
                {
                    MessageThread.this.write(Packets.Talk.newBuilder().setType(Packets.Talk.TalkType.HEART).build());
                    return null;
                }
            }.executeCompat();
        else
            write(Packets.Talk.newBuilder().setType(Packets.Talk.TalkType.HEART).build());
    }

    // Each frame is a varint length, the encoded talk and a trailing zero byte.
    void readData() throws IOException
    {
        // Bytes received but not yet consumed; a frame split across reads stays here until the
        // rest of it arrives.
        byte[] data = new byte[0];
        byte[] buffer = new byte[1024];
        // The loop exits on a state change or end of stream; a read error, including the socket
        // timeout set in run, propagates to run instead.
        while (shouldPush())
        {
            PushLog.log("MessageThread.readData.socket=%s,localServer:%s:%d,remoteServer=%s",
                    this.socket,
                    this.socket.getLocalAddress(), this.socket.getLocalPort(),
                    this.socket.getRemoteSocketAddress());
            PushLog.log("MessageThread.readData.socket Local Address:%s",
                    NetworkUtil.getLocalIpAddress());
            int count = this.inputStream.read(buffer);
            PushLog.log("MessageThread.readData read:%s", count);
            if (count < 0)
            {
                PushLog.log("MessageThread.readData very break,count < 0");
                break;
            }
            // Appends only the count bytes just read, not the whole 1 KB buffer.
            data = NetworkUtil.concatBytesPartial(data, buffer, count);
            PushLog.log(
                    "ClientPush.readData Util.byteMerger,data.length=%d,data=%s,buffer.length=%d",
                    data.length, data.toString(), buffer.length);
            while (data.length > 0)
            {
                Pair<Long, Integer> varInt = NetworkUtil.readVarint(data);
                // A negative length stops parsing and keeps the buffer, so more bytes are read
                // before trying again.
                if (varInt.first.longValue() < 0L)
                {
                    PushLog.log("MessageThread.readData break,varInt.first");
                    break;
                }

                // Example: a 1-byte varint holding 3 gives 1 + 1 + 3 = 5 bytes, with the talk at
                // indexes 1 to 3 and the zero terminator at index 4.
                int totalLength = varInt.second.intValue() + 1
                        + varInt.first.intValue();
                if (data.length < totalLength)
                {
                    PushLog.log("MessageThread.readData break,data.length=%d,totalLength=%d",
                            data.length, totalLength);
                    break;
                }
                // A nonzero byte where the terminator belongs ends the session: the socket is
                // closed and run reconnects.
                if (data[(totalLength - 1)] != 0)
                {
                    PushLog.log("MessageThread.readData very break,data[%d - 1]=%d,data=%s",
                            totalLength, data[(totalLength - 1)], data.toString());
                    NetworkUtil.closeSocket(this.socket);
                    return;
                }

                Packets.Talk talk = Packets.Talk.parseFrom(Arrays.copyOfRange(
                        data, varInt.second.intValue(),
                        (int)(varInt.second.intValue() + varInt.first.longValue())));
                PushLog.log("MessageThread.readData talk=%s", talk);
                if (talk != null)
                {
                    // Any parsed talk counts as a reply for checkHeartbeat, not only HEART.
                    this.recvRealtime = SystemClock.elapsedRealtime();
                    // Errors from dispatch are logged and swallowed, so one bad message does not
                    // drop the connection.
                    try
                    {
                        dispatch(talk);
                    }
                    catch (Throwable t)
                    {
                        PushLog.log("MessageThread.readData throwable=%s", t.toString());
                        t.printStackTrace();
                    }
                }
                // Drops the consumed frame; leftover bytes from the same read are parsed in the
                // next inner pass.
                data = Arrays.copyOfRange(data, totalLength, data.length);
                PushLog.log(
                        "MessageThread.readData Arrays.copyOfRange end,totalLength=%d,data.length=%d,data=%s",
                        totalLength, data.length, data);
            }
        }
        // Also reached when state leaves 1, so the socket is closed before run loops.
        NetworkUtil.closeSocket(this.socket);
    }

    /**
     * Closes the socket when a heartbeat has gone unanswered for more than 60 s, which ends the
     * read in readData so run reconnects; otherwise it sends a heartbeat when forced or once 60%
     * of the route's interval has passed since the last send. Example: a heart of 300 s gives a
     * 300000 ms interval, so an unforced heartbeat goes out once 180000 ms have passed.
     */
    public void checkHeartbeat(boolean force)
    {
        long now = SystemClock.elapsedRealtime();
        PushLog.log("MessageThread.checkHeartbeat, sendRealtime: " + this.sendRealtime
                + ", recvRealtime: " + this.recvRealtime + ", curRealtime: " + now);
        if (this.sendRealtime > this.recvRealtime)
        {
            long delay = now - this.sendRealtime;
            if (delay > 60000L)
            {
                PushLog.log("MessageThread.checkHeartbeat, time=%d, kHeartbeatRespTimeout=%d",
                        delay, 60000L);
                NetworkUtil.closeSocket(this.socket);
                return;
            }
        }
        // The route is read into a local once, so the null check and the interval use the same
        // object even if the field is cleared meanwhile.
        Route currentRoute = this.route;
        if (this.connected && (currentRoute != null)
                && ((force) || (this.sendRealtime + 0.6D * currentRoute.heartbeatInterval <= now)))
        {
            PushLog.log("MessageThread.checkHeartbeat, send heartbeat");
            // Stamped before the write, so the next check measures the reply delay from this send.
            this.sendRealtime = now;
            sendHeartbeat();
        }
    }

    /**
     * Frames the talk as varint length, body and terminator, and sends it in one flushed write. It
     * is synchronized so frames from the reader, heartbeat tasks and send callers never
     * interleave; on an IOException the socket is closed, which ends the current session, and
     * false is returned.
     */
    public synchronized boolean write(Packets.Talk talk)
    {
        byte[] data = null;
        boolean success = true;
        PushLog.log("MessageThread talk=%s", talk);
        try
        {
            data = talk.toByteArray();
            byte[] lengthBytes = NetworkUtil.encodeVarint(data.length);
            byte[] all = NetworkUtil.concatBytes(lengthBytes, data);
            byte[] sendBytes = NetworkUtil.concatBytes(all, TERMINATOR);
            this.outputStream.write(sendBytes);
            this.outputStream.flush();
            PushLog.log("MessageThread.write,dataLength=%d,all=%s,allString=%s",
                    data.length, Arrays.toString(sendBytes), new String(sendBytes, "UTF-8"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            NetworkUtil.closeSocket(this.socket);
            success = false;
        }
        return success;
    }

    // Sends an app packet upstream as a BUSSINESS talk; false while not connected.
    public boolean send(Packets.Packet packet)
    {
        return this.connected && write(Packets.Talk.newBuilder()
                .setType(Packets.Talk.TalkType.BUSSINESS).setPayload(packet.getData()).build());
    }

    /**
     * Resets the back-off, enables connecting and interrupts the thread so a back-off sleep in run
     * ends at once; if the thread is not sleeping, the interrupt flag stays set and the next sleep
     * returns immediately.
     */
    public void wakeUp()
    {
        this.retryCount = 0;
        this.state.set(1);
        interrupt();
    }

    /**
     * Handles one parsed talk on the reader thread; any exception it throws is logged by readData
     * and the connection continues.
     */
    void dispatch(Packets.Talk talk) throws IOException
    {
        switch (talk.getType())
        {
            case SYNACK:
                // From here on send may write, and the session counts as connected, which keeps
                // the route when this session later ends.
                this.connected = true;
                this.clientId = talk.getClientId();
                PushLog.log("MessageThread clientId:" + this.clientId);
                Log.i("push", "clientID: " + this.clientId);
                PushManager.app.sendBroadcast(new Intent(PushManager.getClientIdAction())
                        .putExtra("aid", PushManager.nextId())
                        .putExtra("client_id", this.clientId));
                break;
            case BUSSINESS:
                // A business message or heartbeat reply shows the link works, so the next
                // reconnect starts without back-off.
                this.retryCount = 0;
                long msId = talk.getMsgId();
                // The acknowledgement is sent before the duplicate check, so a redelivered message
                // is acknowledged again but not broadcast twice.
                write(Packets.Talk.newBuilder()
                        .setType(Packets.Talk.TalkType.ACK).setMsgId(msId)
                        .setDt(talk.getDt()).build());
                File msgIdFile = new File(this.msgIdDir, Long.toString(msId));
                if (!msgIdFile.exists())
                {
                    byte[] payload = talk.getPayload().toByteArray();
                    // Compress type 1 is gunzipped; any other value is passed on as it is.
                    switch (talk.getCompressType())
                    {
                        case 1:
                            payload = readAll(new GZIPInputStream(new ByteArrayInputStream(payload)));
                            break;
                        default:
                            break;
                    }
                    PushManager.app.sendBroadcast(new Intent(PushManager.getPushAction())
                            .putExtra("aid", PushManager.nextId()).putExtra("data", payload)
                            .putExtra("dt", talk.getDt())
                            .putExtra("msg_id", talk.getMsgId()));
                    try
                    {
                        msgIdFile.createNewFile();
                    }
                    catch (IOException ignored)
                    {
                    }
                    // After each new marker, 50 is passed to trimOldFiles to prune the marker
                    // directory.
                    NetworkUtil.trimOldFiles(this.msgIdDir, 50);
                }
                break;
            case HEART:
                this.retryCount = 0;
                notifyHeartbeat();
                break;
            case REROUTE:
                // Clearing the route makes run fetch a new one, and closing the socket ends
                // readData.
                this.route = null;
                PushLog.log("MessageThread send begin. GOT RE_ROUTE");
                NetworkUtil.closeSocket(this.socket);
                break;
            case ERR:
                PushLog.log("MessageThread send begin. GOT ERROR,talk=%s", talk.toString());
                // After an error reply the route is kept once SYNACK was seen, so run reconnects
                // to the same host.
                NetworkUtil.closeSocket(this.socket);
                break;
            default:
                break;
        }
    }

    /**
     * Stops further connects, cancels the heartbeat alarm and closes the socket, which ends
     * readData; the thread then keeps looping in run without connecting until wakeUp.
     */
    public void disconnect()
    {
        this.state.set(2);
        this.alarmManager.cancel(this.heartbeatIntent);
        NetworkUtil.closeSocket(this.socket);
    }

    /**
     * Unlike disconnect, this also ends the run loop once the current pass finishes.
     */
    public void quit()
    {
        this.stopped = true;
        disconnect();
    }

    public boolean shouldPush()
    {
        return this.state.get() == 1;
    }

    /**
     * Each pass sleeps for the back-off, skips ahead while state is not 1, fetches a route if
     * needed, connects with a 20 s timeout, sends SYN, schedules the heartbeat alarm and blocks in
     * readData until the session ends.
     */
    @Override
    public void run()
    {
        while (!this.stopped)
        {
            if (this.retryCount > 0)
            {
                // The back-off doubles from 2 s: retryCount 1 gives 2000 ms, 3 gives 8000 ms, and
                // 7 or more is capped at 120000 ms.
                long sleepTime = (long)Math.min(120000.0D,
                        1000.0D * Math.pow(2.0D, this.retryCount));
                PushLog.log("MessageThread sleep begin:%s", sleepTime);
                try
                {
                    sleep(sleepTime);
                }
                catch (InterruptedException e)
                {
                    PushLog.log("MessageThread sleep interrupted");
                }
            }
            // Counted before the state check, so idle passes also lengthen the sleep up to the cap
            // until wakeUp resets it.
            this.retryCount += 1;
            if (!shouldPush())
            {
                PushLog.log("MessageThread do not need push, continue");
                continue;
            }
            // Cancels any alarm left from the previous session before a new one is scheduled.
            this.alarmManager.cancel(this.heartbeatIntent);
            try
            {
                if (this.route == null)
                {
                    PushLog.log("MessageThread begin get route");
                    // The route request URL is built from PushManager.appKey, with the install id,
                    // app id and current time as query parameters.
                    String routeUrl = PushManager.appKey + "?";
                    routeUrl = routeUrl + "installid=" + getInstallId();
                    routeUrl = routeUrl + "&tls=true";
                    routeUrl = routeUrl + "&bare=true";
                    routeUrl = routeUrl + "&app=" + PushManager.appId;
                    routeUrl = routeUrl + "&ts=" + System.currentTimeMillis();
                    PushLog.log("route url: " + routeUrl);
                    this.route = new Route(NetworkUtil.httpRequest(routeUrl));
                }
                PushLog.log("MessageThread route:%s", this.route);
                // An earlier socket still marked connected is closed before the field is replaced.
                if ((this.socket != null) && (this.socket.isConnected()))
                {
                    PushLog.log("MessageThread origin mSocket connected,force close");
                    NetworkUtil.closeSocket(this.socket);
                }
                this.socket = createSocket();
                // The read timeout is twice the heartbeat interval, so a link silent for two
                // intervals makes readData throw.
                this.socket.setSoTimeout((int)this.route.heartbeatInterval * 2);
                try
                {
                    this.socket.connect(new InetSocketAddress(this.route.hostIp,
                            this.route.hostPort), 20000);
                }
                catch (Exception e)
                {
                    // A failed connect drops the route so the next pass fetches it again, and the
                    // pass skips the broken broadcast.
                    PushLog.log("MessageThread.run e=%s", e.toString());
                    this.route = null;
                    continue;
                }
                this.inputStream = this.socket.getInputStream();
                this.outputStream = this.socket.getOutputStream();
                // SYN carries the network type in its device id field plus the install id and app
                // identity; connected becomes true only when the SYNACK reply is dispatched.
                write(Packets.Talk.newBuilder()
                        .setType(Packets.Talk.TalkType.SYN)
                        .setDeviceId(NetworkUtil.getNetworkTypeDescription(this.context))
                        .setInstallId(getInstallId()).setAppId(PushManager.appId)
                        .setAppVer(PushManager.appVer).setOs("android").build());
                // The alarm fires every half interval, for example every 150000 ms for a 300 s
                // heart, using wall-clock RTC_WAKEUP time.
                long intervel = (long)(this.route.heartbeatInterval * 0.5D);
                this.alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervel, intervel,
                        this.heartbeatIntent);
                readData();
            }
            catch (Exception e)
            {
                PushLog.log("MessageThread send begin. Exception at PushHandler(START) ");
                PushLog.logException(e);
            }
            // A session that never reached SYNACK also discards the route, so the route lookup is
            // retried on the next pass.
            if (!this.connected)
                this.route = null;
            this.connected = false;
            // Sent after every pass that did not skip ahead, including passes where the route
            // fetch or SYN failed.
            PushManager.app.sendBroadcast(new Intent(PushManager.getBrokenAction()).putExtra("aid",
                    PushManager.nextId()));
            PushLog.log("MessageThread end read data");
        }
    }
}
