/*
 * Caches group info by dialog id and persists it, together with each group's members, to a
 * per-user file in the account data directory. When the user's own file is absent, a shared
 * default file is loaded instead. Setters and server responses change the cached GroupInfo in
 * place, then call scheduleSave, which folds changes into one posted save followed by
 * GroupsListener callbacks. requestMembers and requestProfile fetch from the server with at most
 * one call in flight per dialog id. A members request that returns code 2 leads to a profile
 * request.
 */
package cn.obvalia.talk.chat.group;

import android.os.Handler;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;

public class GroupManager {

    public interface GroupsListener {
        void onGroupsChanged();
    }

    /**
     * Keyed by dialog id; ids of 0 or less are skipped when loading from file, while server
     * updates insert whatever id they parse.
     */
    private final HashMap<Long, GroupInfo> groups = new HashMap<>();
    private final CopyOnWriteArrayList<GroupsListener> listeners = new CopyOnWriteArrayList<>();

    public GroupManager() {
        loadGroups();
    }

    private void loadGroups() {
        if (new File(getFilePath()).exists()) {
            parseGroups(getFilePath());
        } else {
            parseGroups(getDefaultFilePath());
        }
    }

    private void parseGroups(String filePath) {
        JSONObject content = FileUtils.readJsonObject(new File(filePath), "GBK");
        if (content != null) {
            JSONArray jsonArray = content.optJSONArray("groups");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        // Entries whose dialog id is 0 or less are skipped, so the file never adds
                        // unkeyed groups.
                        GroupInfo group = new GroupInfo().parseFullJson(jsonObject);
                        if (group.getDialogId() > 0) {
                            groups.put(group.getDialogId(), group);
                        }
                    }
                }
            }
        }
    }

    private void saveGroups() {
        JSONObject object = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (GroupInfo group : groups.values()) {
                jsonArray.put(group.toFullJson());
                // Each group's members are saved alongside it on every save.
                group.saveMembers();
            }
            object.put("groups", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileUtils.writeJsonObject(object, new File(getFilePath()), "GBK");
    }

    /**
     * The user id comes first in this name; e.g. user 42 gives dataDir + "42GroupManager.dat".
     */
    private String getFilePath() {
        return ServiceLocator.getAccountStore().getDataDir() +
                ServiceLocator.getHttpClient().getUserId() + "GroupManager.dat";
    }

    private String getDefaultFilePath() {
        return ServiceLocator.getAccountStore().getDataDir() +
                "GroupManager.dat";
    }

    /**
     * True while a save is posted; changes made in the meantime are written by that same save,
     * since it reads the map when it runs.
     */
    private boolean saving;
    /**
     * Bound to the looper of the creating thread, so saves and listener callbacks run there.
     */
    private Handler handler = new Handler();

    private void scheduleSave() {
        if (saving) {
            return;
        }

        saving = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                saveGroups();
                notifyListeners();
                saving = false;
            }
        });
    }

    private void notifyListeners() {
        for (GroupsListener listener : listeners) {
            listener.onGroupsChanged();
        }
    }

    public GroupInfo getGroup(long dialogId) {
        GroupInfo groupInfo = groups.get(dialogId);
        // Unknown ids get a new empty GroupInfo that is not put in the map, so each such call
        // returns a different object and changes to it are not kept.
        return groupInfo == null ? new GroupInfo() : groupInfo;
    }

    /**
     * Setters act only on cached groups; an unknown dialog id is ignored and no save is posted.
     */
    public void setGroupName(long dialogId, String name) {
        if (groups.containsKey(dialogId)) {
            groups.get(dialogId).setName(name);
            scheduleSave();
        }
    }

    public void setGroupMuted(long dialogId, boolean muted) {
        GroupInfo group = groups.get(dialogId);
        if (group != null) {
            group.setMember(muted);
            scheduleSave();
        }
    }

    public void setGroupNotice(long dialogId, String sign) {
        if (groups.containsKey(dialogId)) {
            groups.get(dialogId).setSign(sign);
            scheduleSave();
        }
    }

    public void setGroupPinned(long dialogId, boolean pinned) {
        if (groups.containsKey(dialogId)) {
            groups.get(dialogId).setQuiet(pinned);
            scheduleSave();
        }
    }

    public void setGroupSaved(long dialogId, boolean saved) {
        if (groups.containsKey(dialogId)) {
            groups.get(dialogId).setFast(saved);
            scheduleSave();
        }
    }

    public void addListener(GroupsListener listener) {
        listeners.add(listener);
    }

    public void updateGroup(JSONObject jsonObject) {
        GroupInfo group = new GroupInfo().updateFromJson(jsonObject);
        // New ids are inserted as the parsed object; known ids are updated in place, so anyone
        // holding the cached GroupInfo sees the change.
        if (!groups.containsKey(group.getDialogId())) {
            groups.put(group.getDialogId(), group);
        } else {
            GroupInfo groupInfo = groups.get(group.getDialogId());
            groupInfo.updateFromJson(jsonObject);
        }

        scheduleSave();
    }

    /**
     * Dialog ids with a members request in flight; each is removed in the callback before the
     * response is handled.
     */
    private final HashSet<Long> memberRequestIds = new HashSet<>();

    public void requestMembers(final long dialogId) {

        // Id 0 is skipped, so no request is made for a group that is not loaded.
        if (dialogId == 0) {
            return;
        }

        if (memberRequestIds.contains(dialogId)) {
            return;
        } else {
            memberRequestIds.add(dialogId);
        }

        JSONObject postObject = new JSONObject();
        try {
            postObject.put("dialogid", dialogId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/im/group/member", postObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                memberRequestIds.remove(dialogId);
                if (httpTask.response.success) {
                    // The parsed copy only supplies the key for an existing entry; that entry is
                    // then re-parsed from the same data so it stays the same object.
                    GroupInfo parsedGroup = new GroupInfo().parseFullJson(httpTask.response.data);
                    if (!groups.containsKey(parsedGroup.getDialogId())) {
                        groups.put(parsedGroup.getDialogId(), parsedGroup);
                    } else {
                        GroupInfo group = groups.get(parsedGroup.getDialogId());
                        group.parseFullJson(httpTask.response.data);
                    }
                    // After any successful members response, setMember(true) is applied through
                    // setGroupMuted, which posts its own save.
                    setGroupMuted(dialogId, true);
                    scheduleSave();
                } else if (2 == httpTask.response.code) {
                    requestProfile(dialogId, true);
                } else {
                    ToastUtil.showToast(httpTask.response.getErrorMessage());
                }
            }
        });
    }

    public void removeListener(GroupsListener listener) {
        listeners.remove(listener);
    }

    /**
     * Dialog ids with a profile request in flight; unlike requestMembers, id 0 is not filtered
     * out.
     */
    private final HashSet<Long> profileRequestIds = new HashSet<>();

    public void requestProfile(final long dialogId, final boolean showToastError) {

        if (profileRequestIds.contains(dialogId)) {
            return;
        } else {
            profileRequestIds.add(dialogId);
        }

        JSONObject postObject = new JSONObject();
        try {
            postObject.put("dialogid", dialogId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/im/group/profileask", postObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                profileRequestIds.remove(dialogId);
                if (httpTask.response.success) {
                    GroupInfo group = new GroupInfo().parseFullJson(httpTask.response.data);
                    if (groups.containsKey(group.getDialogId())) {
                        GroupInfo cachedGroup = groups.get(group.getDialogId());
                        cachedGroup.parseFullJson(httpTask.response.data);
                    } else {
                        groups.put(group.getDialogId(), group);
                    }
                    // When the response has an "admininfo" object, that member is merged into the
                    // record store too.
                    if (httpTask.response.data.has("admininfo")) {
                        GroupMember member = new GroupMember().fromJson(httpTask.response.data.optJSONObject("admininfo"));
                        ServiceLocator.getRecordStore().updateMember(member);
                    }
                    scheduleSave();
                } else if (showToastError) {
                    ToastUtil.showToast(httpTask.response.getErrorMessage());
                }
            }
        });
    }
}
