/*
 * Holds one page of a picture book: ids, record state and picture URL parsed from JSON, plus a
 * local record path and a remote record URL set afterwards by the page list. toJson writes back
 * the parsed fields but not the two record fields.
 */
package com.alvevel.reading.product.data;

import cn.cydevex.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绘本某一页
 * 用以保存页信息及讲解音频
 */

public class PictureBookPage {

    private long bookId;
    private long pageId;
    private RecordState state;
    private String pictureUrl;
    private String localRecordPath;
    private String remoteRecordUrl;

    public void setLocalRecordPath(String localRecordPath) {
        this.localRecordPath = localRecordPath;
    }

    public void parseJson(JSONObject page) {
        try {
            // getLong and getJSONObject throw when a key is missing, which stops parsing at that
            // key, and the error is only logged. For example, a page without a "picture" object
            // keeps its ids and state but leaves pictureUrl null.
            bookId = page.getLong("bookid");
            pageId = page.getLong("pageid");
            // A missing "state" gives NeedRecord (0), and so does any unknown value, through
            // fromValue.
            state = RecordState.fromValue(page.optInt("state", RecordState.NeedRecord.getValue()));
            pictureUrl = page.getJSONObject("picture").getString("origin");
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }
    }

    public boolean isNeedRecord() {
        return state == RecordState.NeedRecord;
    }

    public long getPageId() {
        return pageId;
    }

    public void setRemoteRecordUrl(String remoteRecordUrl) {
        this.remoteRecordUrl = remoteRecordUrl;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getLocalRecordPath() {
        return localRecordPath;
    }

    public boolean hasLocalRecord() {
        // An empty path counts as no local record, the same as null.
        return localRecordPath != null && localRecordPath.length() > 0;
    }

    public String getRemoteRecordUrl() {
        return remoteRecordUrl;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("bookid", bookId);
            object.put("pageid", pageId);
            // Call this only after parseJson has set state.
            object.put("state", state.getValue());

            JSONObject picture = new JSONObject();
            picture.put("origin", pictureUrl);

            object.put("picture", picture);
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }
        return object;
    }


    public enum RecordState {
        NeedRecord(0),  //需录音
        NoNeedRecord(1);  //不需录音

        private int value;

        RecordState(int value) {
            this.value = value;
        }

        /**
         * Linear search over the two constants: 1 gives NoNeedRecord, while 0, 5 or -1 give
         * NeedRecord.
         */
        public static RecordState fromValue(int value) {
            for (RecordState state : RecordState.values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return NeedRecord;
        }

        public int getValue() {
            return value;
        }
    }
}
