/*
 * Rebuilds a saved drawing from a server record: its paths, the visible view area, a background
 * image URL, an id and a creation time.
 */
package cn.obvalia.talk.drawing;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawState implements Serializable {
	private long createTime;
	private ArrayList<DrawPath> paths = new ArrayList<DrawPath>();
	private ViewRect viewArea;
	private String imageUrl;
	private long lid;
	
	/**
	 * The drawstate value and each paths entry are read as text and parsed again, so they may
	 * arrive as JSON strings or nested objects. A JSONException stops parsing, keeping any paths
	 * already added while lid and ct stay 0. Null input returns an empty state.
	 */
	public DrawState parse(JSONObject jsonObject) {
		if (jsonObject != null) {
			try {
				JSONObject jsonDrawState = new JSONObject(jsonObject.optString("drawstate"));
				if (jsonDrawState.has("paths")) {
					JSONArray pathArray = new JSONArray(jsonDrawState.optString("paths"));
					for (int idx = 0; idx < pathArray.length(); ++idx) {
						DrawPath path = new DrawPath().parse(new JSONObject(pathArray.getString(idx)));
						paths.add(path);
					}
				}
				viewArea = new ViewRect().parse(jsonDrawState.optJSONObject("viewarea"));
				imageUrl = jsonDrawState.optString("imageurl");
				lid = jsonObject.optLong("lid");
				createTime = jsonObject.optLong("ct");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return this;
	}

	public DrawState() {
		super();
	}
	
	public ArrayList<DrawPath> getPaths() {
		return paths;
	}
	
	public long getCreateTime() {
		return createTime;
	}
	
	public String getImageUrl() {
		return imageUrl == null ? "" : imageUrl;
	}
	
	public ViewRect getViewArea() {
		return viewArea;
	}
}
