/*
 * Stand-in for the app's backend (the HTTPS host of cn.obvalia.talk.device.ApiClient, which can't
 * be had). A small HTTP server on 127.0.0.1 that answers each request path from a JSON file in a
 * data folder named when it starts: path /a/b/c is answered from DATA/a/b/c.json, and with
 * {"ret":1,"data":{"ent":{}}} where there is no such file. A file at the exact path (DATA/a/b/c) is sent as
 * it is, for downloads. Every request is appended to DATA/requests.log, one JSON object a line:
 * {"method","path","query","body"}; a gzip body is logged unpacked.
 *
 * The app goes to it when the system property talk.api.url (or env TALK_API_URL) is
 * http://127.0.0.1:PORT.
 *
 * Start: java standin.backend.BackendServer <data folder> [port]   (port 0 or none = a free port)
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class BackendServer {
    private static final byte[] DEFAULT_REPLY = "{\"ret\":1,\"data\":{\"ent\":{}}}".getBytes(StandardCharsets.UTF_8);

    private final File folder;
    private final File logFile;
    private final HttpServer server;

    public BackendServer(File folder, int port) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        this.logFile = new File(folder, "requests.log");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for talk.api.url. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public File getFolder() {
        return folder;
    }

    /** The requests logged so far, oldest first. */
    public synchronized List<JSONObject> requests() throws IOException {
        List<JSONObject> out = new ArrayList<>();
        if (logFile.exists()) {
            for (String line : Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8)) {
                try {
                    out.add(new JSONObject(line));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        }
        return out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: BackendServer <data folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        BackendServer server = new BackendServer(new File(args[0]), port).start();
        System.out.println("backend stand-in at " + server.getUrl() + " serving " + server.getFolder());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            log(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body);

            byte[] reply = DEFAULT_REPLY;
            String type = "application/json; charset=utf-8";
            File raw = new File(folder, path);
            File json = new File(folder, path + ".json");
            if (!path.contains("..")) {
                if (raw.isFile()) {
                    reply = Files.readAllBytes(raw.toPath());
                    type = "application/octet-stream";
                } else if (json.isFile()) {
                    reply = Files.readAllBytes(json.toPath());
                }
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private synchronized void log(String method, String path, String query, byte[] body) throws IOException {
        if (body.length > 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        JSONObject line = new JSONObject();
        try {
            line.put("method", method);
            line.put("path", path);
            line.put("query", query == null ? "" : query);
            line.put("body", new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (FileOutputStream out = new FileOutputStream(logFile, true)) {
            out.write((line.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
