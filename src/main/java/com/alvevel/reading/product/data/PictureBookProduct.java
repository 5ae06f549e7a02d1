/*
 * Holds one user-made picture-book product parsed from JSON, plus the author and book that the
 * page list attaches afterwards. buildShareInfo turns these into a ShareMessage whose path matches
 * the router patterns. The official path is keyed by book id and the user-product path by product
 * id.
 */
package com.alvevel.reading.product.data;

import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.model.config.ShareMessage;
import cn.obvalia.talk.net.GroupMember;

import com.alvevel.reading.book.model.Book;

import org.json.JSONObject;

/**
 * 绘本绘制的某一作品
 */

public class PictureBookProduct {

    private long productId;
    private long bookId;
    private long uid;
    private GroupMember author;
    private ProductState state;
    private long playCount;
    private long likeCount;
    private boolean liked;
    private long createTime;
    private Book book;
    private boolean initialized = false;

    public long getProductId() {
        return productId;
    }

    /**
     * Builds a link that matches the router patterns. For example, product 42 with orientation
     * value 1 gives "/picturebook/product/42?screen=1&view=detail&h_src=" followed by the app
     * type. Both book and author must be set first. The title depends on whether the author's id
     * equals the logged-in user id.
     */
    public ShareMessage buildShareInfo(boolean isOfficial) {
        String path;
        if (isOfficial) {
            // The official route reads book_id, so this path uses bookId. The orientation value
            // becomes the screen parameter, which the route handler turns back into an
            // orientation.
            path = "/picturebook/product_official/" + bookId + "?screen=" + book.getOrientation().getValue() + "&view=detail&h_src=" + BaseApplication.getAppType();
        } else {
            path = "/picturebook/product/" + productId + "?screen=" + book.getOrientation().getValue() + "&view=detail&h_src=" + BaseApplication.getAppType();
        }
        // Compares the author's id with the logged-in user's id from the HTTP client to choose
        // between the two titles.
        boolean meAccount = author.getId() == ServiceLocator.getHttpClient().getUserId();
        String title;
        if (meAccount) {
            title = "我发布了一本绘本作品，你也来听听看吧~";
        } else {
            title = "我发现了一本很棒的绘本作品，你也来听听吧~";
        }
        // The title and the book name in Chinese title marks are each passed twice to the
        // ShareMessage constructor.
        String bookTitle = "《" + book.getTitle() + "》";

        return new ShareMessage(title, title, bookTitle, bookTitle, book.getCoverUrl(), path);
    }

    public void setAuthor(GroupMember author) {
        this.author = author;
    }

    public void parseJson(JSONObject json) {
        // optLong, optInt and optBoolean return 0 or false for missing keys, so missing fields
        // leave ids and counts at 0, liked false and state Unfinished.
        productId = json.optLong("productid");
        bookId = json.optLong("bookid");
        uid = json.optLong("uid");
        state = ProductState.fromValue(json.optInt("state"));
        playCount = json.optLong("playcount");
        likeCount = json.optLong("likecount");
        liked = json.optBoolean("islike");
        createTime = json.optLong("ct");
    }

    public long getBookId() {
        return bookId;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public Book getBook() {
        return book;
    }

    public long getUid() {
        return uid;
    }

    public GroupMember getAuthor() {
        return author;
    }

    public long getPlayCount() {
        return playCount;
    }

    public enum ProductState {
        Unfinished(0),
        Finished(1),
        Published(2);

        private int value;

        ProductState(int value) {
            this.value = value;
        }

        /**
         * Any value other than 0, 1 or 2 falls back to Unfinished; for example, 2 gives Published
         * and 7 gives Unfinished.
         */
        static ProductState fromValue(int value) {
            for (ProductState state : ProductState.values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return Unfinished;
        }
    }
}
