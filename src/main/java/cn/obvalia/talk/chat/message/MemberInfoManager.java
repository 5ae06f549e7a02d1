/*
 * Caches user profiles as GroupMember objects keyed by user id and fetches missing ones from
 * /profile/stu/other. Members merged with isMember true are recorded in memberIds, and only those
 * are written to a single file in the account data directory; the rest stay in memory. Changes go
 * through scheduleSave, which folds saves into one Handler post and then notifies
 * MembersListeners. getMember and getSelf return a cached or stub member at once and start a
 * background fetch when data is missing.
 */
package cn.obvalia.talk.chat.message;

import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.device.ApiClient;

public class MemberInfoManager {

    public MemberInfoManager() {
        loadFromFile();
    }

    private void loadFromFile() {
        JSONObject content = FileUtils.readJsonObject(new File(getFilePath()), "GBK");
        if (content != null) {
            JSONArray membersJson = content.optJSONArray("members");
            if (membersJson != null) {
                for (int i = 0; i < membersJson.length(); i++) {
                    JSONObject memberJson = membersJson.optJSONObject(i);
                    if (memberJson != null) {
                        GroupMember member = new GroupMember().fromJson(memberJson);
                        members.put(member.getId(), member);
                        // Loaded members count as kept, so they are written back on the next save.
                        memberIds.add(member.getId());
                    }
                }
            }
        }
    }

    private final HashMap<Long, GroupMember> members = new HashMap<>();
    /**
     * User ids with a profile request in flight; HashSet.add returning false below means a request
     * is already running.
     */
    private final HashSet<Long> requestingUserIds = new HashSet<>();

    private void requestUserInfo(final long userId) {
        // Id 0 is never requested.
        if (0 == userId) {
            return;
        }

        if (requestingUserIds.add(userId)) {
            JSONObject request = new JSONObject();
            try {
                request.put("user_id", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ApiClient.post("/profile/stu/other", request,
                    new HttpTask.HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask httpTask) {
                            // Removed before parsing, so after a failed or empty response a later
                            // call can try again.
                            requestingUserIds.remove(userId);
                            if (httpTask.response.success) {
                                JSONObject memberJson = httpTask.response.data.optJSONObject("user_info");
                                if (memberJson != null) {
                                    // Fetched profiles are merged with isMember true, which makes
                                    // them part of the saved file.
                                    mergeMember(new GroupMember().fromJson(memberJson), true);
                                }
                            }
                        }
                    });
        }
    }

    private void saveToFile() {
        JSONObject object = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (GroupMember member : members.values()) {
                // Members that reached the map only through updateMember or getSelf are left out
                // of the file.
                if (memberIds.contains(member.getId())) {
                    jsonArray.put(member.toJson());
                }
            }
            object.put("members", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileUtils.writeJsonObject(object, new File(getFilePath()), "GBK");
    }

    private String getFilePath() {
        // The same file name is used whatever user is signed in.
        return ServiceLocator.getAccountStore().getDataDir() + "MemberInfoManager.dat";
    }

    /**
     * True while a save is posted; changes made in the meantime are written by that one save.
     */
    private boolean saving;
    /**
     * Bound to the looper of the creating thread, so saves and listener calls run there.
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
                saveToFile();
                notifyListeners();
                saving = false;
            }
        });
    }

    private void notifyListeners() {
        for (MembersListener listener : listeners) {
            listener.onMembersChanged();
        }
    }

    /**
     * A missing entry is replaced by a blank stub that is put in the map but not in memberIds, so
     * it is not saved. A fetch starts whenever the avatar is empty.
     */
    public GroupMember getSelf() {
        // built-in account: id 2 in the servicer app, id 1 otherwise
        GroupMember member = members.get(
                BaseApplication.isServicerApp() ? 2L : 1L);

        if (member == null) {
            member = new GroupMember(
                    BaseApplication.isServicerApp() ? 2L : 1L,
                    "", "", "", 1);
            members.put(member.getId(), member);
        }
        if (TextUtils.isEmpty(member.getAvatar())) {
            requestUserInfo(member.getId());
        }
        return member;
    }

    /**
     * Unknown ids get a new stub that is not cached, so repeated calls return different objects
     * until a fetch merges the real profile.
     */
    public GroupMember getMember(long userId) {
        GroupMember member = members.get(userId);
        if (null == member) {
            member = new GroupMember(userId);
            requestUserInfo(member.getId());
        }

        return member;
    }

    /**
     * Outside updates, such as group admin info, are merged without joining memberIds, so they are
     * saved only if the id is already kept.
     */
    public void updateMember(GroupMember member) {
        mergeMember(member, false);
    }

    /**
     * Ids of members to persist; filled by loading and by mergeMember with isMember true, and
     * never cleared.
     */
    private final HashSet<Long> memberIds = new HashSet<>();

    /**
     * Existing entries are updated in place with copyFrom, so references held elsewhere see the
     * change. A save is posted only when isSame reports a difference or the id is new.
     */
    public void mergeMember(GroupMember newMember, boolean isMember) {
        if (isMember) {
            memberIds.add(newMember.getId());
        }

        GroupMember member = members.get(newMember.getId());
        if (member != null) {
            if (!member.isSame(newMember)) {
                member.copyFrom(newMember);
                scheduleSave();
            }
        } else {
            members.put(newMember.getId(), newMember);
            scheduleSave();
        }
    }

    private final CopyOnWriteArrayList<MembersListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(MembersListener listener) {
        listeners.add(listener);
    }

    public interface MembersListener {
        void onMembersChanged();
    }

}
