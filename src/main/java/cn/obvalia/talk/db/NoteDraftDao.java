package cn.obvalia.talk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.obvalia.talk.core.ServiceLocator;

/**
 * Note drafts of the current user, kept only on the device. A draft is read back as the JSON a
 * NoteInfo parses (lid, title, text, ct, ut, pictures, and draft set to true). Times are whatever
 * the caller stores (seconds).
 */
public class NoteDraftDao {

    private static ContentValues values(long lid, String title, String text, long createTime,
                                        long updateTime, JSONArray pictures) {
        ContentValues values = new ContentValues();
        values.put("lid", lid);
        values.put("title", title);
        values.put("text", text);
        values.put("ct", createTime);
        values.put("ut", updateTime);
        values.put("pictures", pictures == null ? "[]" : pictures.toString());
        return values;
    }

    /**
     * Returns the row id, which is lid, or -1 when a draft with this lid exists already.
     */
    public static long insertDraft(long lid, String title, String text, long createTime,
                                   long updateTime, JSONArray pictures) {
        return ServiceLocator.getDatabase().insert(UserDbHelper.kTableNoteDraft, null,
                values(lid, title, text, createTime, updateTime, pictures));
    }

    /**
     * Overwrites the draft with this lid, or stores it when there is none.
     */
    public static void replaceDraft(long lid, String title, String text, long createTime,
                                    long updateTime, JSONArray pictures) {
        ServiceLocator.getDatabase().replace(UserDbHelper.kTableNoteDraft, null,
                values(lid, title, text, createTime, updateTime, pictures));
    }

    public static void deleteDraft(long lid) {
        ServiceLocator.getDatabase().delete(UserDbHelper.kTableNoteDraft, "lid = ?",
                new String[]{String.valueOf(lid)});
    }

    public static int countDrafts() {
        return (int) DatabaseUtils.queryNumEntries(ServiceLocator.getDatabase(), UserDbHelper.kTableNoteDraft);
    }

    /**
     * Null when there is no draft with this lid.
     */
    public static JSONObject queryDraftById(long lid) {
        Cursor cursor = ServiceLocator.getDatabase().query(UserDbHelper.kTableNoteDraft, null,
                "lid = ?", new String[]{String.valueOf(lid)}, null, null, null);
        try {
            return cursor.moveToFirst() ? toJson(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * All drafts, the last updated first.
     */
    public static JSONArray queryAllDrafts() {
        JSONArray drafts = new JSONArray();
        Cursor cursor = ServiceLocator.getDatabase().query(UserDbHelper.kTableNoteDraft, null,
                null, null, null, null, "ut DESC");
        try {
            while (cursor.moveToNext()) {
                drafts.put(toJson(cursor));
            }
        } finally {
            cursor.close();
        }
        return drafts;
    }

    private static JSONObject toJson(Cursor cursor) {
        JSONObject json = new JSONObject();
        try {
            json.put("lid", cursor.getLong(cursor.getColumnIndexOrThrow("lid")));
            json.put("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
            json.put("text", cursor.getString(cursor.getColumnIndexOrThrow("text")));
            json.put("ct", cursor.getLong(cursor.getColumnIndexOrThrow("ct")));
            json.put("ut", cursor.getLong(cursor.getColumnIndexOrThrow("ut")));
            json.put("pictures", new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("pictures"))));
            json.put("draft", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
