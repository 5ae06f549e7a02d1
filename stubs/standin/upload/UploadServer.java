/*
 * Stand-in for the upload server that cn.cydevex.upload.client talks to (the real one can't be had).
 * A small working HTTP server on 127.0.0.1 that speaks the client's protocol: it opens block sessions,
 * stores each block it receives in its folder, assembles the file when the client completes the
 * upload, answers the whole-file and sample checks from the files it holds, and takes small files in
 * one request. Replies are {"ret":1,"data":{...fields}} (NetClient hands data to the client) or
 * {"ret":-1,"msg":"..."}. Every request is written
 * to requests.log in the folder as "path<TAB>json".
 *
 * Folder layout: sessions/<uploadid>/size (declared size), sessions/<uploadid>/<block> (block bytes),
 * files/<md5> (finished files, served back at /upload/file/<md5>).
 *
 * Start: java standin.upload.UploadServer <folder> [port]   (port 0 or none = a free port)
 */
package standin.upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class UploadServer {
    /** The block size handed out by /upload/blockinit. */
    public static final int BLOCK_SIZE = 512 * 1024;

    private final File folder;
    private final File sessions;
    private final File files;
    private final HttpServer server;
    private long lastUploadId;

    public UploadServer(File folder, int port) throws IOException {
        this.folder = folder;
        this.sessions = new File(folder, "sessions");
        this.files = new File(folder, "files");
        sessions.mkdirs();
        files.mkdirs();
        // Upload ids go on from the sessions already in the folder, so a restarted server keeps them.
        String[] names = sessions.list();
        for (String name : names == null ? new String[0] : names) {
            lastUploadId = Math.max(lastUploadId, Long.parseLong(name));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public UploadServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL to give the client (system property talk.upload.url). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public File getFolder() {
        return folder;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "upload-data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        UploadServer server = new UploadServer(folder, port).start();
        System.out.println("upload stand-in at " + server.getUrl() + " storing in " + folder.getAbsolutePath());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/upload/file/")) {
                File file = new File(files, path.substring("/upload/file/".length()).replace("/", ""));
                if (!file.isFile()) {
                    send(exchange, 404, "application/octet-stream", new byte[0]);
                } else {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> parts = null;
            JSONObject json;
            if (contentType != null && contentType.startsWith("multipart/")) {
                parts = parseMultipart(body, contentType);
                byte[] jsonPart = parts.get("json");
                json = new JSONObject(jsonPart == null ? "{}" : new String(jsonPart, StandardCharsets.UTF_8));
            } else {
                json = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
            }
            log(path + "\t" + json);

            JSONObject data;
            switch (path) {
                case "/upload/blockinit":
                    data = blockInit(json);
                    break;
                case "/upload/blockdata":
                    data = blockData(json, parts == null ? null : parts.get("data"));
                    break;
                case "/upload/blockcomplete":
                    data = blockComplete(json);
                    break;
                case "/upload/allcheck":
                    data = allCheck(json);
                    break;
                case "/upload/samplecheck":
                    data = sampleCheck(json);
                    break;
                case "/upload/once":
                    data = once(parts == null ? null : parts.get("data"));
                    break;
                default:
                    send(exchange, 404, "application/json", new byte[0]);
                    return;
            }
            send(exchange, 200, "application/json", new JSONObject().put("ret", 1).put("data", data).toString().getBytes(StandardCharsets.UTF_8));
        } catch (UploadError | JSONException e) {
            String reply = "{\"ret\":-1,\"msg\":" + JSONObject.quote(e.getMessage()) + "}";
            send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject blockInit(JSONObject json) throws IOException, JSONException, UploadError {
        long size = json.optLong("size");
        if (size <= 0) {
            throw new UploadError("size must be positive");
        }
        long uploadId = ++lastUploadId;
        File dir = new File(sessions, String.valueOf(uploadId));
        dir.mkdirs();
        Files.write(new File(dir, "size").toPath(), String.valueOf(size).getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("uploadid", uploadId).put("bsize", BLOCK_SIZE);
    }

    private JSONObject blockData(JSONObject json, byte[] data) throws IOException, JSONException, UploadError {
        File dir = session(json);
        long size = declaredSize(dir);
        int block = json.optInt("block", -1);
        long offset = (long) block * BLOCK_SIZE;
        if (block < 0 || offset >= size) {
            throw new UploadError("block out of range: " + block);
        }
        if (data == null || data.length == 0 || offset + data.length > size) {
            throw new UploadError("bad block data at " + block);
        }
        Files.write(new File(dir, String.valueOf(block)).toPath(), data);
        return new JSONObject().put("size", data.length);
    }

    /**
     * Joins the blocks in order. Every block but the last is BLOCK_SIZE long; the last one ends
     * exactly at the declared size.
     */
    private JSONObject blockComplete(JSONObject json) throws IOException, JSONException, UploadError {
        File dir = session(json);
        long size = declaredSize(dir);
        File assembled = new File(dir, "assembled");
        try (FileOutputStream out = new FileOutputStream(assembled)) {
            long written = 0;
            for (int block = 0; written < size; block++) {
                File part = new File(dir, String.valueOf(block));
                if (!part.isFile()) {
                    throw new UploadError("block " + block + " missing");
                }
                long length = part.length();
                if (written + length != size && length != BLOCK_SIZE) {
                    throw new UploadError("block " + block + " has wrong size " + length);
                }
                out.write(Files.readAllBytes(part.toPath()));
                written += length;
            }
            if (written != size) {
                throw new UploadError("assembled " + written + " bytes, expected " + size);
            }
        }
        JSONObject result = store(assembled);
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();
        return result;
    }

    private JSONObject allCheck(JSONObject json) throws JSONException {
        String md5 = json.optString("md5").toLowerCase();
        File file = new File(files, md5);
        if (md5.isEmpty() || !file.isFile()) {
            return new JSONObject();
        }
        return new JSONObject().put("uri", getUrl() + "/upload/file/" + md5).put("md5", md5);
    }

    private JSONObject sampleCheck(JSONObject json) throws IOException, JSONException {
        String sample = json.optString("sample");
        boolean same = false;
        for (File file : files.listFiles()) {
            same |= sample.equalsIgnoreCase(fingerprint(file));
        }
        return new JSONObject().put("issame", same);
    }

    private JSONObject once(byte[] data) throws IOException, JSONException, UploadError {
        if (data == null || data.length == 0) {
            throw new UploadError("no file data");
        }
        File temp = File.createTempFile("once", ".tmp", folder);
        Files.write(temp.toPath(), data);
        return store(temp);
    }

    /** Moves a finished file to files/<md5> and answers its uri and md5. */
    private JSONObject store(File file) throws IOException, JSONException {
        String md5 = hex(md5(Files.readAllBytes(file.toPath())));
        Files.move(file.toPath(), new File(files, md5).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new JSONObject().put("uri", getUrl() + "/upload/file/" + md5).put("md5", md5);
    }

    private File session(JSONObject json) throws UploadError {
        File dir = new File(sessions, String.valueOf(json.optLong("uploadid")));
        if (!new File(dir, "size").isFile()) {
            throw new UploadError("unknown uploadid " + json.optLong("uploadid"));
        }
        return dir;
    }

    private static long declaredSize(File dir) throws IOException {
        return Long.parseLong(new String(Files.readAllBytes(new File(dir, "size").toPath()), StandardCharsets.UTF_8));
    }

    /** The client's sample fingerprint: MD5 of 1 KB read at each quarter of the file (whole file up to 4 KB). */
    private static String fingerprint(File file) throws IOException {
        long length = file.length();
        if (length <= 4096) {
            return hex(md5(Files.readAllBytes(file.toPath())));
        }
        byte[] buf = new byte[4096];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            for (int i = 0; i < 4; i++) {
                raf.seek(i * (length / 4));
                raf.read(buf, i * 1024, 1024);
            }
        }
        return hex(md5(buf));
    }

    private static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Splits a multipart/form-data body into its parts by name. */
    private static Map<String, byte[]> parseMultipart(byte[] body, String contentType) throws UploadError {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            throw new UploadError("multipart without boundary");
        }
        String delimiter = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "").trim();
        // ISO-8859-1 keeps one char per byte, so string positions are byte positions.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                throw new UploadError("broken multipart body");
            }
            String headers = text.substring(start, headersEnd);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                byte[] content = new byte[next - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                parts.put(name, content);
            }
            pos = next + 2;
        }
        return parts;
    }

    private void log(String line) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(folder, "requests.log"), true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        in.close();
        return bytes;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A request the server refuses; answered as {"ret":-1,"msg":...}. */
    private static class UploadError extends Exception {
        UploadError(String message) {
            super(message);
        }
    }
}
