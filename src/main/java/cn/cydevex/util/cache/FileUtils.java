package cn.cydevex.util.cache;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import cn.cydevex.util.IoUtils;
import cn.cydevex.util.Logger;
import cn.cydevex.util.StringUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class FileUtils
{
    /**
     * compute the file's md5 sum.
     *
     * @param file the file to hash.
     * @return { file's md5 sum, or null if it fails.}
     */
    public static String computeMd5(File file)
    {
        // Stays null on any failure.
        String md5 = null;
        MessageDigest messageDigest;
        DigestInputStream dis = null;
        FileInputStream fis = null;

        try
        {
            messageDigest = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            dis = new DigestInputStream(fis, messageDigest);

            // read the file and update the hash calculation
            byte[] buffer = new byte[4096];
            // The loop body is empty because DigestInputStream updates the digest as bytes pass
            // through. read returns -1 at end of file.
            while (dis.read(buffer) > 0)
                ;
            // get the hash value as bytes
            messageDigest = dis.getMessageDigest();
            byte[] bytes = messageDigest.digest();
            // convert the byte to hex format
            md5 = StringUtils.toHex(bytes);
        }
        catch (NoSuchAlgorithmException e)
        {
            Logger.error(e.getMessage());
        }
        catch (FileNotFoundException e)
        {
            Logger.error(e.getMessage());
        }
        catch (IOException e)
        {
            Logger.error(e.getMessage());
        }
        finally
        {
            IoUtils.closeQuietly(dis);
            // fis is closed separately so it is released even if dis was never created.
            IoUtils.closeQuietly(fis);
        }

        return md5;
    }

    public static String computeMd5(String file)
    {
        return computeMd5(new File(file));
    }

    public static boolean copyFile(File src, File dest)
    {
        FileInputStream is = null;
        try
        {
            is = new FileInputStream(src);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }

        // writeStreamToFile closes the stream.
        return writeStreamToFile(is, dest);
    }

    /**
     * write content bytes to the specified file, fis will be closed
     *
     * @param fis the stream write from
     * @param f the file desc will write to
     * @return {true if copy file successfully, otherwise false.}
     */
    public static boolean writeStreamToFile(InputStream fis, File f)
    {
        boolean bOK = false;
        FileOutputStream fos = null;
        // An existing non-file target, such as a directory, returns false untouched. An existing
        // file is deleted and recreated, and a failed recreate is only logged.
        if (f.exists())
        {
            if (!f.isFile())
            {
                return bOK;
            }

            f.delete();
            try
            {
                f.createNewFile();
            }
            catch (IOException e)
            {
                Logger.warn(e.toString());
            }
        }

        try
        {
            fos = new FileOutputStream(f);
            // The buffer is 16 KB.
            byte[] buf = new byte[16 * 1024];

            int nReadBytes = fis.read(buf);

            while (-1 != nReadBytes)
            {
                fos.write(buf, 0, nReadBytes);
                nReadBytes = fis.read(buf);
            }

            // True only if every read and write finished without an exception. The input stream is
            // closed either way.
            bOK = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        closeQuietly(fis);
        closeQuietly(fos);

        return bOK;
    }

    /**
     * write the json object to the specified file with the charset,
     * through a temporary file.
     *
     * @param jsonObject { the json object which will write to the file.}
     * @param file       { the file desc will write to.}
     * @param charset    { file charset}
     * @return {true if write to the file successfully, otherwise false.}
     */
    public static boolean writeJsonObject(JSONObject jsonObject, File file, String charset)
    {
        Logger.verbose("file: " + file);

        File dirFile = file.getParentFile();
        if (dirFile != null && !dirFile.exists())
        {
            dirFile.mkdirs();
        }

        // Content goes to "<name>.tmp" first, so the target is replaced only after the whole
        // content is written. A failed write leaves the old file in place.
        File fileTmp = new File(file.getPath() + ".tmp");
        FileOutputStream fout = null;
        try
        {
            fout = new FileOutputStream(fileTmp);
            String fileContent = jsonObject.toString();
            fout.write(fileContent.getBytes(charset));
            fout.close();
        }
        catch (Throwable e)
        {
            Logger.warn(e.toString());
            closeQuietly(fout);
            return false; // failed
        }

        file.delete();
        if (!fileTmp.renameTo(file))
        {
            return false; // failed
        }

        return true; // success
    }

    /**
     * write the json array to the specified file with the charset.
     *
     * @param jsonArray { the json array which will write to the file.}
     * @param file      the file desc will write to.
     * @param charset   file charset
     * @return {true if write to the file successfully, otherwise false.}
     */
    public static boolean writeJsonArray(JSONArray jsonArray, File file, String charset)
    {
        Logger.verbose("file: " + file);

        File dirFile = file.getParentFile();
        if (dirFile != null && !dirFile.exists())
        {
            dirFile.mkdirs();
        }

        FileOutputStream fout = null;
        try
        {
            // Unlike writeJsonObject, this writes the target in place with no temporary file.
            fout = new FileOutputStream(file);
            String fileContent = jsonArray.toString();
            fout.write(fileContent.getBytes(charset));
            fout.close();
        }
        catch (Exception e)
        {
            Logger.warn(e.toString());
            closeQuietly(fout);
            return false; // failed
        }

        return true; // success
    }

    /**
     * read the charset string from a File, use the encoding specified.
     *
     * @param file the file to read from.
     * @param encoding the encoding for reading the content of the file.
     * @return {the json object reading from the file.}
     */
    public static JSONObject readJsonObject(File file, String encoding)
    {
        JSONObject result;
        Logger.verbose("file: " + file);

        // Null for a missing file, and also for any read or parse error.
        if (!file.exists())
        {
            result = null;
        }
        else
        {
            FileInputStream fin = null;
            try
            {
                fin = new FileInputStream(file);
                // The buffer size is taken from available().
                int length = fin.available();
                byte[] buffer = new byte[length];
                fin.read(buffer);
                fin.close();
                String res = new String(buffer, encoding);
                result = new JSONObject(res);
            }
            catch (Exception e)
            {
                Logger.warn(e.toString());
                closeQuietly(fin);
                result = null;
            }
        }

        return result;
    }

    /**
     * read the charset string from a File, use the encoding specified.
     *
     * @param file the file to read from.
     * @param encoding the encoding for reading the content of the file.
     * @return {the json array reading from the file.}
     */
    public static JSONArray readJsonArray(File file, String encoding)
    {
        JSONArray jsonArray = null;
        // Null if the file cannot be read or does not hold a JSON array.
        String str = readFileString(file, encoding);
        if (null != str)
        {
            try
            {
                jsonArray = new JSONArray(str);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }

    public static JSONArray readJsonArrayFromAsset(AssetManager assets, String fileName, String encoding)
    {
        JSONArray jsonArray = null;
        // Null if the asset cannot be read or does not hold a JSON array.
        String str = readAssetString(assets, fileName, encoding);

        if (null != str)
        {
            try
            {
                jsonArray = new JSONArray(str);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }

    /**
     * read string from specified file with the specified encoding.
     *
     * @param file the file to read from.
     * @param encoding the encoding to decode the file content.
     * @return {the string presentation of the file.}
     */
    public static String readFileString(File file, String encoding)
    {
        String res;
        FileInputStream fin = null;

        try
        {
            fin = new FileInputStream(file);
            // The buffer size is taken from available(). Any failure returns null.
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            fin.close();
            res = new String(buffer, encoding);
        }
        catch (Exception e)
        {
            Logger.warn(e.toString());
            closeQuietly(fin);
            res = null;
        }

        return res;
    }

    public static String readAssetString(AssetManager assets, String fileName, String encoding)
    {
        String res;
        InputStream fin = null;

        try
        {
            fin = assets.open(fileName);
            // The buffer size is taken from the asset stream's available().
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            fin.close();
            res = new String(buffer, encoding);
        }
        catch (Exception e)
        {
            Logger.warn(e.toString());
            closeQuietly(fin);
            res = null;
        }

        return res;
    }

    /**
     * save the bitmap to local file as jpeg.
     * @return { true if it is saved, otherwise false }.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file)
    {
        File dirFile = file.getParentFile();
        // If the parent folder is missing, it is created and the file cannot already exist.
        // Otherwise an existing file is deleted first.
        if (dirFile != null && !dirFile.exists())
        {
            dirFile.mkdirs();
        }
        else if (file.exists())
        {
            file.delete();
        }

        boolean bOK = false;
        try
        {
            FileOutputStream fout = new FileOutputStream(file.getAbsoluteFile());
            // JPEG at quality 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.close();
            bOK = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            bOK = false;
        }

        return bOK;
    }

    /**
     * compute part file's fingerprint
     *
     * @param file file to compute fingerprint.
     * @return {the md5 hex of four 1k parts of the file,
     *     or of the whole file if it is not larger than 4k
     *}
     */
    public static String computeFingerprint(File file)
    {
        String res = null;
        if (!file.exists() || !file.canRead())
            return res;

        long fileSize = file.length();
        // Files of 4096 bytes or less are hashed whole, so their fingerprint equals computeMd5.
        if (fileSize <= 4096) // if file size < 4k, use the whole file to compute
            return computeMd5(file);

        RandomAccessFile rFile = null;
        try
        {
            // read 1k buffer every 1/4 file.
            long step = fileSize / 4;
            rFile = new RandomAccessFile(file, "r");
            byte[] buf = new byte[4096];
            for (int i = 0; i < 4; ++i)
            {
                rFile.seek(i * step);
                rFile.read(buf, i * 1024, 1024);
            }
            // get the hash value as bytes
            byte[] bytes = StringUtils.md5(buf);
            // convert the byte to hex format
            res = StringUtils.toHex(bytes);
        }
        catch (FileNotFoundException e)
        {
            Logger.error(e.getMessage());
        }
        catch (IOException e)
        {
            Logger.error(e.getMessage());
        }
        finally
        {
            closeQuietly(rFile);
        }

        return res;
    }

    public static String computeFingerprint(String file)
    {
        return computeFingerprint(new File(file));
    }

    /**
     * close the stream quietly, if closed throw exception, just print it.
     *
     * @param stream The stream to be closed.
     */
    public static void closeQuietly(Closeable stream)
    {
        // Null is ignored, and close errors are printed, not thrown.
        if (null != stream)
        {
            try
            {
                stream.close();
            }
            catch (Throwable ignored)
            {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * delete file and the files in the directory if the file is directory. 
     * The dir contains sub dirs will be delete too.
     */
    public static void deleteRecursively(File file)
    {
        // A path that is neither a file nor a directory, such as a missing one, is left alone.
        if (file.isFile())
        {
            file.delete();
        }
        else if (file.isDirectory())
        {
            File[] files = file.listFiles();
            if (files != null && files.length != 0)
            {
                // Children go first because File.delete fails on a non-empty directory.
                for (File subFile : files)
                {
                    deleteRecursively(subFile);
                }
                file.delete();
            }
            else
            {
                file.delete();
            }
        }
    }
}
