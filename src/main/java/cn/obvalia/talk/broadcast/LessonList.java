/*
 * Pages through a server list of questions for one live session, cached under the key given to the
 * constructor. Each request carries the live id. Each response merges its users into the shared
 * record store and sets a total count from its end section. With autoRefresh on, every successful
 * page triggers the next until none remain, so the whole list ends up loaded.
 */
package cn.obvalia.talk.broadcast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

public class LessonList extends JsonCache<QuestionInfo> {

    public LessonList(String key, long lid, boolean autoRefresh) {
        this.key = key;
        this.liveId = lid;
        this.autoRefresh = autoRefresh;
    }

    /**
     * 根据时间，找到时间完全匹配的提问
     * @param millis 用于匹配的时间戳
     * @return 问题，如果未找到，返回空
     */
    public QuestionInfo findByTime(long millis) {
        // Answer times are scaled by 1000 before comparing, so millis must match exactly; the
        // first match in list order wins.
        for (QuestionInfo q : items) {
            if (q.getAnswerTime() * 1000L == millis) {
                return q;
            }
        }

        return null;
    }

    @Override
    protected QuestionInfo parseItem(JSONObject js) {
        return createItem(js);
    }

    /**
     * 删除某个提问
     * @param question 提问
     */
    public void removeLesson(QuestionInfo question) {
        // The count is lowered only when the question is actually present, so repeated removals do
        // not push it down further.
        if (items.indexOf(question) >= 0) {
            --count;
            items.remove(question);
            notifyObservers();
        }
    }

    @Override
    protected void notifyResult(boolean succ, String hint) {
        super.notifyResult(succ, hint);

        // Keeps requesting the next page after every successful result until hasMore() is false.
        if (succ && autoRefresh && hasMore()) {
            loadMore();
        }
    }

    @Override
    protected void putOffset(JSONObject js) {
        try {
            super.putOffset(js);
            js.put("lid", liveId);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void parseExt(JSONObject js) {
        JSONArray users = js.optJSONArray("users");
        if (users != null && users.length() > 0) {
            for (int i = 0, c = users.length(); i < c; ++i) {
                GroupMember member = new GroupMember().fromJson(users.optJSONObject(i));
                // Entries whose parsed id is 0 are skipped rather than merged.
                if (member.getId() != 0) {
                    ServiceLocator.getRecordStore().mergeMember(member, true);
                }
            }
        }
    }

    @Override
    protected void parseEnt(JSONObject js) {
        // Replaces the count with the server total, which is 0 when the key is absent.
        count = js.optInt("cn");
    }

    protected QuestionInfo createItem(JSONObject js) {
        return new QuestionInfo().parseJson(js);
    }

    public int getCount2() {
        return count;
    }

    @Override
    protected String getKey() {
        return key;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private int count;
    private String key;
    private long liveId;

    private boolean autoRefresh = false;
}
