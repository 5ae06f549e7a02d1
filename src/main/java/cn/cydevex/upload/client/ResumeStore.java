/*
 * Stores resume records for chunked uploads, one per file path, as a JSON file under the app's
 * files directory. The constructor resolves the file path and loads any saved list. put and remove
 * rewrite the whole file after each change, and find searches only the in-memory list. The public
 * methods are synchronized on the store, so changes to the list and the file happen under one
 * lock.
 */
package cn.cydevex.upload.client;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.util.Logger;
import cn.cydevex.util.cache.FileUtils;

public class ResumeStore {
    private Context context;
    private String filePath;
    /**
     * put keeps at most one record per path; records loaded from the file are added as they are
     * found.
     */
    private ArrayList<ResumeRecord> records = new ArrayList<ResumeRecord>();

    public ResumeStore(Context context) {
        this.context = context.getApplicationContext();
        this.filePath = resolveFilePath();
        load();
    }

    private void load() {
        String filePath = this.filePath;
        JSONObject json = FileUtils.readJsonObject(new File(filePath), "utf-8");
        // Each stored item becomes a record, with the key bsize mapped to blockSize; missing
        // numeric keys fall back to 0 and a missing path to an empty string.
        if (json != null) {
            JSONArray array = json.optJSONArray("list");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                ResumeRecord record = new ResumeRecord();
                record.uploadId = item.optLong("uploadId");
                record.path = item.optString("path");
                record.blockSize = item.optInt("bsize");
                record.index = item.optInt("index");
                records.add(record);
            }
        }
    }

    private void save() {
        String filePath = this.filePath;
        try {
            JSONArray array = new JSONArray();
            for (ResumeRecord record : records) {
                JSONObject item = new JSONObject();
                item.put("path", record.path);
                item.put("uploadId", record.uploadId);
                item.put("bsize", record.blockSize);
                item.put("index", record.index);
                array.put(item);
            }
            JSONObject root = new JSONObject();
            root.put("list", array);
            // The full list is written each time, so after every put or remove the file holds the
            // whole in-memory list.
            FileUtils.writeJsonObject(root, new File(filePath), "utf-8");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String resolveFilePath() {
        File filesDir = context.getFilesDir();
        if (!filesDir.exists())
            filesDir.mkdir();
        // The file ends up at file_upload_resume/file_upload_resume.dat under the app's files
        // directory.
        File uploadDir = new File(filesDir.getAbsolutePath() + "/file_upload_resume/");
        Logger.debug(uploadDir.getAbsolutePath());
        if (!uploadDir.exists())
            uploadDir.mkdir();
        return uploadDir.getAbsolutePath() + "/file_upload_resume.dat";
    }

    public synchronized ResumeRecord find(String filePath) {
        ResumeRecord result = null;
        for (ResumeRecord record : records) {
            if (record.path.equals(filePath)) {
                result = record;
                break;
            }
        }
        return result;
    }

    public synchronized void put(ResumeRecord record) {
        // Removing inside the for-each loop works only because the loop breaks right after;
        // continuing would throw ConcurrentModificationException.
        for (ResumeRecord item : records) {
            if (record.path.equals(item.path)) {
                records.remove(item);
                break;
            }
        }
        records.add(record);
        save();
    }

    public synchronized void remove(String filePath) {
        for (ResumeRecord record : records) {
            // Saves only when a record matched; an unknown path leaves both the list and the file
            // unchanged.
            if (filePath.equals(record.path)) {
                records.remove(record);
                save();
                break;
            }
        }
    }

    /**
     * A plain mutable record, written by save under the keys path, uploadId, bsize and index.
     */
    public static class ResumeRecord {
        public String path;
        public long uploadId;
        public int blockSize;
        public int index;
    }
}
