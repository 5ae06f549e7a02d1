package cn.obvalia.talk.feed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PodcastList which queries only one type of podcast.
 *
 */
public class PodcastTypeList extends AbstractEntityList {
    /**
     * type is sent on every request. A limit of 0 means no limit key is sent.
     */
    private int type;
    private int limit;

    public PodcastTypeList(int type) {
        this.type = type;
        this.limit = 0;
    }

    /**
     * set limit count before query. no limit if 0
     * @param limit the maximum number of items to be return
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    protected void putOffset(JSONObject o) throws JSONException {
        super.putOffset(o);

        try {
            o.put("type", this.type);

            // Any non-zero value is sent as-is, including negative ones.
            if (limit != 0) {
                o.put("limit", limit);
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected String getKey() {
        return "/ugc/live/getall";
    }

    // 抛出受检异常而无需声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
