/*
 * Pulls missed messages from /im/sync_msgs in pages. It stores the user records from each response
 * and collects parsed messages until the server reports no more. It then gives the callback the
 * collected messages in reverse order, the highest msgid seen and the server's max_record_msgid.
 * Only one request runs at a time: a sync() during a request sets waitingRequest, and finish then
 * starts one fresh sync.
 */
package cn.obvalia.talk.chat.message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetClient;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.net.GroupMember;

public class MessageSyncTask {
  /**
   * Grows across pages, is sent as "beenget" and is cleared in finish whether the sync succeeded
   * or not.
   */
  private ArrayList<ChatMessage> pendingMessages = new ArrayList<>();
  /**
   * Highest msgid seen in any page. finish never resets it, so it carries over into later syncs.
   */
  private long lastMsgId;
  private HttpTask request;
  private SyncCallback callback;
  private boolean waitingRequest;

  public MessageSyncTask(SyncCallback callback) {
    this.callback = callback;
  }

  /**
   * sync and the queued follow-up pass 0 for both bounds. Later pages echo the bmsgid and emsgid
   * from the previous response.
   */
  private void requestSync(long bmsgId, long emsgId) {
    JSONObject object = new JSONObject();

    try {
      object.put("max_msgid", ServiceLocator.getFileStore().getMaxMessageId());
      object.put("bmsgid", bmsgId);
      object.put("emsgid", emsgId);
      object.put("beenget", pendingMessages.size());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    request = ApiClient.post("/im/sync_msgs", object,
        new HttpTask.HttpTaskCallback() {
          @Override
          public void onTaskFinish(HttpTask task) {
            // Cleared before handling, because onSyncResponse may start the next page, which sets
            // request again.
            request = null;
            onSyncResponse(task.response);
          }
        });
  }

  private void onSyncResponse(NetClient.Response response) {
    if (response.success) {
      JSONObject jsonDataEntry = response.json.optJSONObject("ent");
      JSONObject jsonDataEx = response.json.optJSONObject("ext");
      // Both ent and ext are required. A missing one ends the sync as failed and discards the
      // collected messages.
      if (jsonDataEntry == null || jsonDataEx == null) {
        Logger.error("ent or ext is null");
        finish(false, 0);
        return;
      }
      JSONArray usersJson = jsonDataEx.optJSONArray("users");
      if (usersJson != null) {
        saveUsers(usersJson);
      }
      JSONArray msgJsonArray = jsonDataEntry.optJSONArray("msgs");
      if (null != msgJsonArray) {
        parseMessages(msgJsonArray);
      }
      // 是否还有新的消息？
      boolean more = jsonDataEntry.optBoolean("more");
      // Example: a page with more=true, bmsgid 40 and emsgid 90 requests 40 and 90 next.
      // more=false ends the sync with max_record_msgid.
      if (more) {
        requestSync(jsonDataEntry.optLong("bmsgid"), jsonDataEntry.optLong("emsgid"));
      } else {
        finish(true, jsonDataEntry.optLong("max_record_msgid"));
      }
    } else {
      finish(false, 0);
    }
  }

  private void saveUsers(JSONArray usersJson) {
    for (int i = 0; i < usersJson.length(); i++) {
      JSONObject memberJson = usersJson.optJSONObject(i);
      if (memberJson != null) {
        GroupMember user = new GroupMember().fromJson(memberJson);
        ServiceLocator.getRecordStore().mergeMember(user, true);
      }
    }
  }

  private void finish(boolean succ, long maxRecordMsgId) {
    Logger.info("succ: " + succ + ", mIsWaitingRequest: " + waitingRequest);

    // The callback runs only on success when a msgid above 0 was seen or messages were collected.
    // The reversal turns collected A,B,C into C,B,A.
    if (succ && (lastMsgId > 0 || !pendingMessages.isEmpty())) {
      ArrayList<ChatMessage> messages = new ArrayList<>(pendingMessages);
      Collections.reverse(messages);
      if (callback != null) {
        callback.onMessagesSynced(lastMsgId, messages, maxRecordMsgId);
      }
    }

    pendingMessages.clear();
    // The sync requested during the previous request starts here, after pendingMessages has been
    // cleared.
    if (waitingRequest) {
      waitingRequest = false;
      requestSync(0, 0);
    }
  }

  private void parseMessages(JSONArray messagesJson) {
    for (int i = 0; i < messagesJson.length(); i++) {
      JSONObject object = messagesJson.optJSONObject(i);
      if (object != null) {
        // Counted before parse, so messages that parse drops still raise lastMsgId.
        lastMsgId = Math.max(lastMsgId, object.optLong("msgid"));
        ChatMessage entry = ChatMessage.parse(object);
        if (null != entry) {
          pendingMessages.add(entry);
        }
      }
    }
  }

  public void sync() {
    Logger.info("mIsWaitingRequest: " + waitingRequest);
    // Does nothing while getUserId() is 0 or negative.
    if (ServiceLocator.getHttpClient().getUserId() <= 0) {
      return;
    }

    // While a request is in flight, a call only sets the flag, so repeated calls collapse into one
    // queued sync.
    if (!waitingRequest) {
      if (request != null) {
        waitingRequest = true;
      } else {
        requestSync(0, 0);
      }
    }
  }

  /**
   * With callback null, finish no longer reports results, even if a response is still handled.
   */
  public void cancel() {
    if (request != null) {
      request.cancel();
      request = null;
    }

    this.callback = null;
  }

  public interface SyncCallback {
    void onMessagesSynced(long lastMsgId, Collection<ChatMessage> messages, long entMsgId);
  }
}
