/*
 * Holds one shared cache for the online-service endpoint, created on the first getInstance call;
 * the private constructor makes getInstance the only way to get it.
 */
package cn.obvalia.talk.chat;

import cn.obvalia.talk.net.GroupMemberCache;

public class OnlineServiceRequest extends GroupMemberCache {

    private OnlineServiceRequest() {
        super("/ugc/curriculum/onlineservice/get");
    }

    private static OnlineServiceRequest instance;

    public static OnlineServiceRequest getInstance() {
        if (instance == null) {
            instance = new OnlineServiceRequest();
        }
        return instance;
    }
}
