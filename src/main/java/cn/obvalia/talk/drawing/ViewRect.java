/*
 * Describes a rectangle by its four edges, serialized as topleft and bottomright objects that each
 * hold x and y. Width, height and center are derived from the edges.
 */
package cn.obvalia.talk.drawing;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewRect implements Serializable {

	private float top;
	private float left;
	private float bottom;
	private float right;

	/**
	 * Chains to the copy constructor with null, which gives the unit rectangle from 0,0 to 1,1.
	 */
	public ViewRect() {
		this(null);
	}

	/**
	 * Arguments run left, top, right, bottom, which differs from the field order.
	 */
	public ViewRect(float left, float top, float right, float bottom) {
		super();
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public ViewRect(ViewRect rect) {
        super();
		if (rect != null) {
			top = rect.getTop();
			bottom = rect.getBottom();
			left = rect.getLeft();
			right = rect.getRight();
		} else {
			this.left = 0;
			this.top = 0;
			this.right = 1;
			this.bottom = 1;
		}
	}

	/**
	 * Null input leaves the current edges, so a default-built rectangle stays the unit one.
	 */
	public ViewRect parse(JSONObject jsonObject) {
		if (jsonObject != null) {
			top = (float) jsonObject.optJSONObject("topleft").optDouble("y");
			left = (float) jsonObject.optJSONObject("topleft").optDouble("x");
			bottom = (float) jsonObject.optJSONObject("bottomright")
					.optDouble("y");
			right = (float) jsonObject.optJSONObject("bottomright").optDouble(
					"x");
		}
		return this;
	}

	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		JSONObject topLeft = new JSONObject();
		JSONObject bottomRight = new JSONObject();
		try {
			topLeft.put("y", top);
			topLeft.put("x", left);
			bottomRight.put("y", bottom);
			bottomRight.put("x", right);
			object.put("topleft", topLeft);
			object.put("bottomright", bottomRight);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * For left 0.2 and right 0.8 the width is 0.6, and getCenterX gives 0.5.
	 */
	public float getWidth() {
		return right - left;
	}

	/**
	 * The height is positive only when bottom exceeds top.
	 */
	public float getHeight() {
		return bottom - top;
	}

	public float getCenterX() {
		return (right + left) / 2;
	}

	public float getCenterY() {
		return (top + bottom) / 2;
	}

	public float getTop() {
		return top;
	}

	public float getLeft() {
		return left;
	}

	public float getBottom() {
		return bottom;
	}

	public float getRight() {
		return right;
	}

}
