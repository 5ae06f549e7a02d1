/*
 * Keeps a process-wide map from user id to stroke color, which setColors replaces wholesale.
 */
package cn.obvalia.talk.drawing;

import java.util.HashMap;

public class PathColorMap {
	private HashMap<Long, Integer> colors = new HashMap<>();
	private static PathColorMap instance;
	private PathColorMap() {
		super();
	}
	
	public static PathColorMap getInstance() {
		if (instance == null) {
			instance = new PathColorMap();
		}
		return instance;
	}
	
	public void setColors(HashMap<Long, Integer> colors) {
		this.colors.clear();
		if (colors != null) {
			this.colors.putAll(colors);
		}
	}
	
	public boolean hasColor(long uid) {
		return colors.containsKey(uid);
	}
	
	/**
	 * Forces full opacity, so 0x3366CC becomes 0xFF3366CC. Check hasColor first, since unboxing a
	 * missing entry throws.
	 */
	public int getColor(long uid) {
		return colors.get(uid) | (0XFF << 24);
	}
}
