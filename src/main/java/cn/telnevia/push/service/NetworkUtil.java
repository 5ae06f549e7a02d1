/*
 * Static helpers for the push client: MD5 hex digests and a device id, base-128 varints, joining
 * byte arrays, quiet closing, a plain HTTP GET, whole-file JSON reads and writes, pruning a
 * directory by age, and queries of the active network and local addresses. The class keeps no
 * state, and its methods share only small helpers such as closeQuietly, activeNetwork and md5Hex.
 * Most failures are logged through PushLog and turned into null, empty or default results, while
 * httpRequest and md5Hex throw instead.
 */
package cn.telnevia.push.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Byte, file, socket and network helpers of the push client.
 */
final class NetworkUtil
{
    private NetworkUtil()
    {
    }

    /**
     * Gives 32 lowercase hex characters: each of the 16 digest bytes is masked to 0..255 and
     * printed as two digits, so byte -1 gives "ff" and byte 10 gives "0a".
     */
    public static String md5Hex(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest)
                builder.append(String.format("%02x", b & 0xff));
            return builder.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The varint at the start of data and its length in bytes; first is -1 while it is incomplete. */
    public static Pair<Long, Integer> readVarint(byte[] data)
    {
        // Little-endian base 128: each byte adds its low seven bits at a shift of 7 times its
        // index, and a clear top bit ends the number. Example: bytes 0xAC 0x02 give 44 + (2 << 7)
        // = 300 with length 2. At most ten bytes are read. Data with no ending byte in that span,
        // including an empty array, yields -1 and length 0.
        long value = 0;
        for (int i = 0; i < data.length && i < 10; i++)
        {
            value |= (long)(data[i] & 0x7f) << (7 * i);
            if ((data[i] & 0x80) == 0)
                return new Pair<Long, Integer>(value, i + 1);
        }
        return new Pair<Long, Integer>(-1L, 0);
    }

    /**
     * Writes seven bits at a time, low group first, with the top bit set on every byte but the
     * last. Example: 300 gives 0xAC then 0x02. The unsigned shift lets a negative int end after
     * five bytes.
     */
    public static byte[] encodeVarint(int value)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(5);
        while ((value & ~0x7f) != 0)
        {
            out.write((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write(value);
        return out.toByteArray();
    }

    public static byte[] concatBytes(byte[] first, byte[] second)
    {
        return concatBytesPartial(first, second, second.length);
    }

    /** first followed by the first count bytes of second. */
    public static byte[] concatBytesPartial(byte[] first, byte[] second, int count)
    {
        // Example: a first array of 3 bytes and a count of 2 give 5 bytes. copyOf zero-fills the
        // tail that arraycopy then overwrites, and a count above second's length throws.
        byte[] result = Arrays.copyOf(first, first.length + count);
        System.arraycopy(second, 0, result, first.length, count);
        return result;
    }

    public static void closeSocket(Socket socket)
    {
        // A null socket is ignored, and a failed close is logged rather than thrown.
        if (socket == null)
            return;
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            PushLog.logException(e);
        }
    }

    /**
     * Unlike closeSocket, a failed close is dropped without logging.
     */
    public static void closeQuietly(Closeable closeable)
    {
        if (closeable == null)
            return;
        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
            // nothing to do
        }
    }

    /** GETs url and returns the body; any status but 200 is an IOException. */
    public static String httpRequest(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        try
        {
            // getResponseCode sends the request. Even another 2xx code fails here, with the url
            // and the code in the message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("route request " + url + " answered " + code);
            InputStream in = connection.getInputStream();
            // The inner finally closes the body before the outer one disconnects, on success and
            // on error.
            try
            {
                return new String(MessageThread.readAll(in), StandardCharsets.UTF_8);
            }
            finally
            {
                closeQuietly(in);
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * Overwrites the file with the UTF-8 JSON text. Errors are only logged, so callers cannot see
     * a failed write.
     */
    public static void writeJsonFile(JSONObject json, File file)
    {
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(file);
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            PushLog.logException(e);
        }
        finally
        {
            closeQuietly(out);
        }
    }

    /** The JSON object stored in file, or null when it is missing or unreadable. */
    public static JSONObject readJsonFile(File file)
    {
        // False both for a missing path and for a directory, and both return null without logging.
        if (!file.isFile())
            return null;
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(file);
            return new JSONObject(new String(MessageThread.readAll(in), StandardCharsets.UTF_8));
        }
        catch (IOException | JSONException e)
        {
            PushLog.logException(e);
            return null;
        }
        finally
        {
            closeQuietly(in);
        }
    }

    /** Deletes the oldest files of dir until at most keep are left. */
    public static void trimOldFiles(File dir, int keep)
    {
        // listFiles is null when dir is not a readable directory, and subdirectories count as
        // entries too.
        File[] files = dir.listFiles();
        if (files == null || files.length <= keep)
            return;
        Arrays.sort(files, new Comparator<File>()
        {
            @Override
            public int compare(File a, File b)
            {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Deletes the first length - keep entries: 7 files with keep 5 removes indices 0 and 1.
        for (int i = 0; i < files.length - keep; i++)
            files[i].delete();
    }

    /** An id of this device: ANDROID_ID hashed, or a random one where there is none. */
    public static String getDeviceUniqueId(Context context)
    {
        // Either way the result is 32 hex characters: the MD5 of ANDROID_ID, or a dashless random
        // UUID that differs on each call.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId))
            return UUID.randomUUID().toString().replace("-", "");
        return md5Hex(androidId);
    }

    public static boolean isNetworkAvailable(Context context)
    {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** The active network's type, e.g. "WIFI" or "MOBILE", or "NONE". */
    public static String getNetworkTypeDescription(Context context)
    {
        NetworkInfo info = activeNetwork(context);
        if (info == null)
            return "NONE";
        // Types other than Wi-Fi and mobile are "OTHER". A subtype name is appended after an
        // underscore, so an LTE mobile link gives "MOBILE_LTE".
        String type = info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI"
                : info.getType() == ConnectivityManager.TYPE_MOBILE ? "MOBILE" : "OTHER";
        if (TextUtils.isEmpty(info.getSubtypeName()))
            return type;
        return type + "_" + info.getSubtypeName();
    }

    private static NetworkInfo activeNetwork(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** The first address of this device that is not a loopback one, or "" if there is none. */
    public static String getLocalIpAddress()
    {
        ArrayList<String> addresses = getLocalIpAddressesWifiFirst();
        return addresses.isEmpty() ? "" : addresses.get(0);
    }

    /** The device's addresses, those of wlan interfaces first, loopback ones left out. */
    public static ArrayList<String> getLocalIpAddressesWifiFirst()
    {
        ArrayList<String> wifi = new ArrayList<String>();
        ArrayList<String> others = new ArrayList<String>();
        try
        {
            // Interfaces whose name starts with "wlan" count as Wi-Fi. IPv4 and IPv6 addresses are
            // both kept, in the form getHostAddress gives them.
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                boolean isWifi = face.getName().startsWith("wlan");
                for (InetAddress address : Collections.list(face.getInetAddresses()))
                {
                    if (address.isLoopbackAddress())
                        continue;
                    (isWifi ? wifi : others).add(address.getHostAddress());
                }
            }
        }
        catch (Exception e)
        {
            // Any exception ends the scan, and the addresses gathered up to then are still
            // returned.
            PushLog.logException(e);
        }
        // Joining puts every wlan address before the others while keeping each list's order.
        wifi.addAll(others);
        return wifi;
    }
}
