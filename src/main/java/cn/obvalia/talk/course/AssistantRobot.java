/*
 * Holds a group's assistant robot, filled by fromJson: whether a robot is available, what it can
 * do, and its member id. The robot's member record is never kept here; getRobot looks it up
 * through ServiceLocator's record store on each call, by the stored id.
 */
package cn.obvalia.talk.course;

import java.io.Serializable;

import org.json.JSONObject;

import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;

public class AssistantRobot implements Serializable {

    public enum AbilityType implements Serializable{
        kVoice(1),
        kText(2),
        kVoiceAndText(3);

        private int mValue;

        AbilityType(int value) {
            mValue = value;
        }

        /**
         * Maps the server's integer code back to a constant; any unmatched code, including the 0
         * that optInt gives when "ability" is absent, falls back to kVoiceAndText.
         */
        private static AbilityType fromValue(int value) {
            for (AbilityType abilityType : AbilityType.values()) {
                if (abilityType.mValue == value) {
                    return abilityType;
                }
            }
            return kVoiceAndText;
        }
    }

    /**
     * A null object leaves every field as it was and still returns this, so calls can be chained.
     */
    public AssistantRobot fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            mHave = jsonObject.optBoolean("have");
            mAbility = AbilityType.fromValue(jsonObject.optInt("ability"));
            mMemberId = jsonObject.optLong("robotid");
        }
        return this;
    }

    public boolean isAvailable() {
        return mHave;
    }

    public GroupMember getRobot() {
        return ServiceLocator.getRecordStore().getMember(mMemberId);
    }
    public AbilityType getAbility() {
        return mAbility;
    }

    private boolean mHave;
    private long mMemberId;
    private AbilityType mAbility;
}
