/*
 * Models a chat group: its info fields, a mute flag, a membership flag, a member count and an
 * optional member list, with JSON conversion in two shapes. updateFromJson and toJson handle the
 * flat "info" object. parseFullJson and toFullJson wrap that object with "quiet", "ismember" and
 * "cn". The member list is not part of toFullJson. saveMembers writes the list to a per-dialog
 * file in GBK, and parseFullJson reads it back when the incoming JSON has no "members" key.
 */
package cn.obvalia.talk.net;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.ImageRequest.ImageType;

public class GroupInfo implements Serializable {
    private long userId;
    private long dialogId;
    private String groupId;
    private String name;
    private String sign;
    private String avatar;
    private String origAvatar;
    private boolean fast;
    private ArrayList<GroupMember> members;
    private int ctype;
    private boolean quiet;
    private boolean member;
    private int memberCount;

    public GroupInfo() {
        dialogId = 0;
        quiet = false;
    }

    public GroupInfo(long dialogId) {
        this.dialogId = dialogId;
    }

    /**
     * Replaces the list only when the array has at least one entry. A null or empty array keeps
     * the old list, but memberCount is still recomputed from it. For example, three entries give
     * memberCount 3. A null element still adds a blank GroupMember, because fromJson ignores null.
     */
    private GroupInfo parseMembers(JSONArray membersArray) {
        if (membersArray != null && membersArray.length() > 0) {
            members = new ArrayList<>();
            for (int i = 0; i < membersArray.length(); ++i) {
                JSONObject memberJson = membersArray.optJSONObject(i);
                GroupMember member = new GroupMember();
                member.fromJson(memberJson);
                members.add(member);
            }
        }
        memberCount = members == null ? 0 : members.size();
        return this;
    }

    /**
     * Concatenates the data directory, "GroupMembers", dialogId and ".bat" with no separator
     * inserted, so dialog 42 maps to GroupMembers42.bat. Saving or loading before dialogId is set
     * uses the file for id 0.
     */
    private String membersFilePath() {
        return ServiceLocator.getAccountStore().getDataDir() + "GroupMembers" + dialogId + ".bat";
    }

    /**
     * When readJsonObject yields null, the current list and count stay as they were.
     */
    private void loadMembers() {
        File file = new File(membersFilePath());
        JSONObject jsonObject = FileUtils.readJsonObject(file, "GBK");
        if (jsonObject != null) {
            parseMembers(jsonObject.optJSONArray("members"));
        }
    }

    /**
     * Each key falls back to the current value, so a partial object changes only the fields it
     * carries. A null object changes nothing. The quiet, member and members fields are never
     * touched here.
     */
    public GroupInfo updateFromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            dialogId = jsonObject.optLong("dialogid", dialogId);
            userId = jsonObject.optLong("uid", userId);
            groupId = jsonObject.optString("gid", groupId);
            name = jsonObject.optString("name", name);
            sign = jsonObject.optString("sign", sign);
            avatar = jsonObject.optString("avatar", avatar);
            origAvatar = jsonObject.optString("origavatar", origAvatar);
            ctype = jsonObject.optInt("ctype", ctype);
            fast = jsonObject.optBoolean("fast", fast);
        }

        return this;
    }

    /**
     * Writes the file even when members is null, giving an empty "members" array. Reloading that
     * array keeps whatever list is already in memory. A JSONException is only logged, and the file
     * is still written.
     */
    public void saveMembers() {
        JSONObject jsonObject = new JSONObject();

        try {
            JSONArray membersArray = new JSONArray();
            if (members != null) {
                for (GroupMember member : members) {
                    membersArray.put(member.toJson());
                }
            }
            jsonObject.put("members", membersArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        File file = new File(membersFilePath());
        FileUtils.writeJsonObject(jsonObject, file, "GBK");
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFast(boolean fast) {
        this.fast = fast;
    }

    /**
     * The info object is applied first so that its dialogId decides which member file loadMembers
     * reads. When "members" is absent, "cn" (default 0) overrides the count taken from the file.
     * jsonObject is dereferenced directly, so it must not be null.
     */
    public GroupInfo parseFullJson(JSONObject jsonObject) {
        updateFromJson(jsonObject.optJSONObject("info"));
        quiet = jsonObject.optBoolean("quiet", quiet);
        if (jsonObject.has("members")) {
            parseMembers(jsonObject.optJSONArray("members"));
        } else {
            loadMembers();
            memberCount = jsonObject.optInt("cn", 0);
        }

        member = jsonObject.optBoolean("ismember", member);

        return this;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("dialogid", dialogId);
            jsonObject.put("uid", userId);
            jsonObject.put("gid", groupId);
            jsonObject.put("name", name);
            jsonObject.put("sign", sign);
            jsonObject.put("avatar", avatar);
            jsonObject.put("origavatar", origAvatar);
            jsonObject.put("ctype", ctype);
            jsonObject.put("fast", fast);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    /**
     * Unlike toJson, this method lets JSONException propagate. Members are not included, so a
     * round trip depends on the saved file for the list.
     */
    public JSONObject toFullJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("info", toJson());
        jsonObject.put("quiet", quiet);
        jsonObject.put("ismember", member);
        jsonObject.put("cn", memberCount);

        return jsonObject;
    }

    /**
     * Changes memberCount only on a real transition. Leaving subtracts one and joining adds one,
     * so a count of 10 with member true becomes 9 after setMember(false). Repeating the same value
     * leaves the count unchanged.
     */
    public void setMember(boolean member) {
        if (this.member && !member) {
            memberCount--;
        } else if (!this.member && member) {
            memberCount++;
        }
        this.member = member;
    }

    public long getDialogId() {
        return dialogId;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isMine() {
        return getUserId() == ServiceLocator.getHttpClient().getUserId();
    }

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public String getSign() {
        return sign;
    }

    /**
     * When no list was parsed, returns a fresh empty list, so adding to it does not change this
     * group.
     */
    public ArrayList<GroupMember> getMembers() {
        return members == null ? new ArrayList<GroupMember>() : members;
    }

    public boolean isFast() {
        return fast;
    }

    public int getCtype() {
        return ctype;
    }

    public boolean isQuiet() {
        return quiet;
    }

    public boolean isMember() {
        return member;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public BitmapTask getAvatarImage() {
        return ServiceLocator.getStudyService().getImage(ImageType.kAvatar, avatar);
    }

    public String getAvatar() {
        return avatar;
    }
}
