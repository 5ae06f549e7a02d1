/*
 * Keeps a per-chat-id flag saying whether more history can be fetched, held in a map and mirrored
 * to a per-user JSON file read and written as GBK text. getInstance rebuilds the store whenever
 * the current user's file path differs from the loaded one, so a different user id loads that
 * user's file. A record is created on first lookup with hasMore true and saved at once. setHasMore
 * only changes memory, so callers must call save to keep the change.
 */
package cn.obvalia.talk.chat.message;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;

/**
 * 聊天是否有后台历史消息提供
 */
public class HasMoreStore {
  /**
   * One store per process for the current user, loaded from that user's file on first use.
   */
  private static HasMoreStore instance;
  private HashMap<Long, HasMoreRecord> records = new HashMap<>();
  private String filePath;

  public HasMoreStore() {
    load();
  }

  public static HasMoreStore getInstance() {
    // Compares against a freshly built path, so a change of user id or data directory replaces the
    // cached instance.
    if (instance == null || !instance.filePath.equals(instance.getFilePath())) {
      instance = new HasMoreStore();
    }

    return instance;
  }

  private String getFilePath() {
    return ServiceLocator.getAccountStore().getDataDir()
        + ServiceLocator.getHttpClient().getUserId() + "_chat_server_has_more.dat";
  }

  /**
   * When readJsonArray returns null, records stay empty. For duplicate chat ids, the first record
   * is kept.
   */
  private void load() {
    filePath = getFilePath();
    JSONArray array = FileUtils.readJsonArray(new File(filePath), "GBK");
    if (array != null) {
      for (int i = 0; i < array.length(); i++) {
        HasMoreRecord record = new HasMoreRecord().fromJson(array.optJSONObject(i));
        if (!records.containsKey(record.getChatId())) {
          records.put(record.getChatId(), record);
        }
      }
    }
  }

  /**
   * An unknown chat id defaults to hasMore true, and the whole map is rewritten to disk
   * immediately.
   */
  public HasMoreRecord getRecord(long chatId) {
    HasMoreRecord record;
    if (records.containsKey(chatId)) {
      record = records.get(chatId);
    } else {
      record = new HasMoreRecord(chatId, true);
      records.put(chatId, record);
      save();
    }

    return record;
  }

  /**
   * Rewrites every record on each call, in HashMap iteration order.
   */
  public void save() {
    JSONArray array = new JSONArray();
    for (HasMoreRecord record : records.values()) {
      array.put(record.toJson());
    }

    FileUtils.writeJsonArray(array, new File(filePath), "GBK");
  }

  public static class HasMoreRecord implements Serializable {
    private long chatId;
    private boolean hasMore;

    public HasMoreRecord() {

    }

    public HasMoreRecord(long chatId, boolean hasMore) {
      this.chatId = chatId;
      this.hasMore = hasMore;
    }

    public HasMoreRecord fromJson(JSONObject object) {
      chatId = object.optLong("chat_id");
      hasMore = object.optBoolean("has_more");
      return this;
    }

    public JSONObject toJson() {
      JSONObject ret = new JSONObject();
      try {
        ret.put("chat_id", chatId);
        ret.put("has_more", hasMore);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      return ret;
    }

    public void setHasMore(boolean hasMore) {
      this.hasMore = hasMore;
    }

    public long getChatId() {
      return chatId;
    }

    public boolean isHasMore() {
      return hasMore;
    }
  }
}
