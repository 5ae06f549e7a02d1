/*
 * Pages through the explanation list endpoint 24 items at a time and turns each item into a
 * PictureBookProduct. Each response's ext object adds entries to a book lookup and a lock-status
 * map, both keyed by book id, and sets a total book count and an unlock count. The maps are only
 * added to or overwritten, never cleared. setLockStatus lets callers change a status locally
 * without a request.
 */
package com.alvevel.reading.product.data;

import com.alvevel.reading.book.model.Book;
import cn.obvalia.talk.net.JsonCache;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绘本讲解列表
 */

public class PictureBookExplainList extends JsonCache {

    /**
     * Keyed by the id of each parsed Book, so when an id repeats, the last book parsed wins.
     */
    private HashMap<Long, Book> books = new HashMap<>();
    /**
     * Holds the raw status ints from the server; LockType lists the values 0, 1 and 2.
     */
    private HashMap<Long, Integer> lockStatuses = new HashMap<>();
    private int bookCount;
    private int unlockCount;

    public Book getBook(long bookId) {
        return books.get(bookId);
    }

    public void setLockStatus(long bookId, int status) {
        lockStatuses.put(bookId, status);
    }

    public int getLockStatus(long bookId) {
        return lockStatuses.get(bookId);
    }

    @Override
    protected void putOffset(JSONObject offset) throws JSONException {
        super.putOffset(offset);
        // Adds a page size of 24 on top of whatever offset fields the base class writes.
        offset.put("limit", 24);
    }

    @Override
    protected void parseExt(JSONObject ext) {
        super.parseExt(ext);

        JSONArray bookinfos = ext.optJSONArray("bookinfos");
        if (bookinfos != null) {
            for (int i = 0, count = bookinfos.length(); i < count; ++i) {
                JSONObject bookInfoJson = bookinfos.optJSONObject(i);
                if (bookInfoJson != null) {
                    Book book = new Book();
                    book.parse(bookInfoJson);
                    books.put(book.getBookId(), book);
                }
            }
        }

        // optInt returns 0 for a missing key, so a response without these fields sets both counts
        // to 0.
        bookCount = ext.optInt("bookcount");
        unlockCount = ext.optInt("unlockcount");
        JSONArray lock_infos = ext.optJSONArray("lockinfos");
        if (lock_infos != null) {
            for (int i = 0, count = lock_infos.length(); i < count; ++i) {
                JSONObject jsonObject = lock_infos.optJSONObject(i);
                if (jsonObject != null) {
                    // An entry without "bookid" is stored under key 0, because optLong defaults to
                    // 0.
                    long bookId = jsonObject.optLong("bookid");
                    int status = jsonObject.optInt("status");
                    lockStatuses.put(bookId, status);
                }
            }
        }

    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return createProductInfo(jsonObject);
    }

    protected PictureBookProduct createProductInfo(JSONObject jsonObject) {
        PictureBookProduct pictureBookProductInfo = new PictureBookProduct();
        pictureBookProductInfo.parseJson(jsonObject);
        return pictureBookProductInfo;
    }

    @Override
    protected String getKey() {
        return "/ugc/picturebook/product/explain/list";
    }

    public int getBookCount() {
        return bookCount;
    }

    public enum LockType {
        unlock(0),  //已解锁
        signInLock(1),  //签到
        shareLock(2);  //分享

        private int value;

        LockType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }


}
