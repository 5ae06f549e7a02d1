/*
 * Holds one picture book's id, title, image links, page count and page orientation, filled from a
 * server JSON object by parse, which returns the same instance so calls can be chained.
 */
package com.alvevel.reading.book.model;

import org.json.JSONObject;

/**
 * 绘本信息，随作品、讲解和任务列表一起下发
 */
public class Book {
    private long bookId;
    private String title;
    private String coverUrl;
    private String shareImageUrl;
    private int pages;
    /**
     * Stays Horizontal until parse reads a "screen" value.
     */
    private Orientation orientation = Orientation.Horizontal;

    /**
     * A null object leaves the book as it is. An unknown "screen" value reads as Horizontal.
     */
    public Book parse(JSONObject json) {
        if (null == json) {
            return this;
        }
        // The opt getters give 0 or an empty string for missing keys instead of throwing, so a
        // partial object still parses.
        bookId = json.optLong("bookid");
        title = json.optString("title");
        coverUrl = json.optString("cover");
        shareImageUrl = json.optString("sharepic");
        pages = json.optInt("pagecount");
        orientation = Orientation.fromValue(json.optInt("screen"));
        return this;
    }

    public long getBookId() {
        return bookId;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getShareImageUrl() {
        return shareImageUrl;
    }

    public int getPages() {
        return pages;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    /**
     * 绘本页面方向；数值即链接中的 screen 参数
     */
    public enum Orientation {
        Horizontal(1),
        Vertical(2);

        /**
         * The number carried by the "screen" key and, in the pages activity, by the "orientation"
         * intent extra.
         */
        private int value;

        Orientation(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * A linear search over values(). Any number other than 1 or 2, such as 0 for a missing
         * key, gives Horizontal.
         */
        public static Orientation fromValue(int value) {
            for (Orientation orientation : values()) {
                if (orientation.value == value) {
                    return orientation;
                }
            }
            return Horizontal;
        }
    }
}
