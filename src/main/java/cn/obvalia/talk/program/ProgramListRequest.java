/*
 * Fetches a page of programs from a URL the caller gives, with optional cateid and stype fields,
 * and parses each item into a ProgramInfo. On first-page responses the album in "ent.cate" is
 * captured before the parent parses. parseExt records category titles by id and pushes users into
 * the record store. parseProgram then uses those titles as each program's subtitle.
 */
package cn.obvalia.talk.program;

import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramListRequest extends JsonCache {
    private long cateId;
    private String url;
    private HashMap<Long, String> cateNames = new HashMap<Long, String>();
    private int limit;
    private int stype;
    private AlbumInfo albumInfo;

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseProgram(jsonObject);
    }

    public ProgramListRequest(String url) {
        this(url, 0);
    }

    public ProgramListRequest(String url, int stype) {
        this(url, stype, 0);
    }

    /**
     * stype and limit of 0 mean unset, and cateId stays 0 until setCateId is called.
     */
    public ProgramListRequest(String url, int stype, int limit) {
        this.limit = limit;
        this.url = url;
        cateId = 0;
        this.stype = stype;
    }

    /**
     * Must be called before the request body is built to take effect; 0 leaves cateid out.
     */
    public void setCateId(long cateId) {
        this.cateId = cateId;
    }

    @Override
    protected void putOffset(JSONObject jsonObject) throws JSONException {
        super.putOffset(jsonObject);
        try {
            // Unlike cateid and stype, limit is always sent, even when it is 0.
            jsonObject.put("limit", limit);
            if (cateId != 0) {
                jsonObject.put("cateid", cateId);
            }

            if (stype != 0) {
                jsonObject.put("stype", stype);
            }
        } catch (JSONException exception) {
            throw rethrow(exception);
        }
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) {
        // The album is only refreshed from first-page responses, so an appended page keeps the
        // last value. If "ent" has no "cate", the album is cleared. This runs before
        // super.parseResponse.
        if (!isAppending() && jsonObject.has("ent")) {
            JSONObject ent = jsonObject.optJSONObject("ent");
            JSONObject cate = ent.optJSONObject("cate");
            if (null != cate) {
                albumInfo = new AlbumInfo().fromJson(cate);
            } else {
                albumInfo = null;
            }
        }
        super.parseResponse(jsonObject);
    }

    @Override
    protected void parseExt(JSONObject jsonObject) {
        JSONArray cates = jsonObject.optJSONArray("cates");
        if (null != cates) {
            for (int i = 0; i < cates.length(); ++i) {
                JSONObject cateJson = cates.optJSONObject(i);
                // Titles build up across pages, and a repeated cateid keeps the latest title.
                cateNames.put(cateJson.optLong("cateid"), cateJson.optString("title"));
            }
        }

        JSONArray users = jsonObject.optJSONArray("users");
        if (null != users) {
            for (int i = 0; i < users.length(); ++i) {
                // Users go to the shared record store, where ProgramInfo.getUser later finds them
                // by uid.
                ServiceLocator.getRecordStore()
                        .updateMember(new GroupMember().fromJson(users.optJSONObject(i)));
            }
        }
    }

    protected ProgramInfo parseProgram(JSONObject jsonObject) {
        ProgramInfo programInfo = new ProgramInfo().fromJson(jsonObject);
        // A category id with no title in the map sets the subtitle to null.
        programInfo.setSubtitle(cateNames.get(programInfo.getCateId()));
        return programInfo;
    }

    public AlbumInfo getAlbumInfo() {
        return albumInfo;
    }

    @Override
    protected String getKey() {
        return url;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
