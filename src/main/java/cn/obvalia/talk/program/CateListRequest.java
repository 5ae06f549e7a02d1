/*
 * Requests a category list from a fixed endpoint path and parses each returned item into a new
 * AlbumInfo. The stype given to the constructor is sent with every request, and a limit is added
 * only once one has been set.
 */
package cn.obvalia.talk.program;

import cn.obvalia.talk.net.JsonCache;

import org.json.JSONException;
import org.json.JSONObject;

public class CateListRequest extends JsonCache {
    private int stype;
    private int limit;

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseAlbum(jsonObject);
    }

    public CateListRequest(int stype) {
        this.stype = stype;
        limit = 0;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    protected void putOffset(JSONObject jsonObject) throws JSONException {
        super.putOffset(jsonObject);
        try {
            jsonObject.put("stype", stype);
            // A limit of 0, the default, leaves the key out of the request body entirely.
            if (limit != 0) {
                jsonObject.put("limit", limit);
            }
        } catch (JSONException exception) {
            throw rethrow(exception);
        }
    }

    protected AlbumInfo parseAlbum(JSONObject jsonObject) {
        // Each call builds a fresh AlbumInfo, so parsed items share no state.
        return new AlbumInfo().fromJson(jsonObject);
    }

    @Override
    protected String getKey() {
        return "/ugc/prog/catelist";
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
