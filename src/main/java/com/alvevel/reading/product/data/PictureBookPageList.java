/*
 * Loads every page of one picture book through JsonCache paging and builds a PictureBookPage for
 * each item. The constructor's type picks the endpoint and request keys: 1 is the official list by
 * book id, 2 is one product's list by product id and product type, and any other value is the
 * product list by book id. Each response's ext supplies the book, the author users, two record-URL
 * maps, the product and the official product. createPage then looks up each page's record URLs by
 * page id in whatever maps the latest ext left. Because the class is its own result listener, it
 * calls loadMore until hasMore is false, telling the outer listener onSuccess on the refresh and
 * onComplete at the end.
 */
package com.alvevel.reading.product.data;

import cn.cydevex.b.paging.PagingLoader;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import com.alvevel.reading.book.model.Book;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绘本某一页列表
 * 同时生成讲解和官方讲解列表并关联
 */

public class PictureBookPageList extends JsonCache implements PagingLoader.OnResultListener {

    //讲解用户列表
    private HashMap<Long, GroupMember> users = new HashMap<>();
    //讲解音频路径列表
    private HashMap<Long, String> pageUrls = new HashMap<>();
    //官方讲解音频路径列表
    private HashMap<Long, String> officialPageUrls = new HashMap<>();
    //保存一本绘本信息，随页一起下发
    private Book book;
    //作品
    private PictureBookProduct product;
    //官方作品
    private PictureBookProduct officialProduct;
    //列表类型：1 官方讲解，2 按作品id，其他 按绘本id
    private int pageType;
    private PageListener listener;
    //作品id
    private long productId;
    //书id
    private long bookId;
    //作品类型
    private int productType;

    /**
     * For type 2 the id is a product id, otherwise a book id; the other id stays 0.
     */
    public PictureBookPageList(int type, long id, int productType) {
        this.pageType = type;
        this.productType = productType;
        if (type == 2) {
            this.productId = id;
        } else {
            this.bookId = id;
        }
        // Registering itself lets onResult drive the paging loop.
        addResultListener(this);
    }

    /**
     * Builds a page-id-to-URL map. Entries with page id 0 or an empty URL are skipped, and a
     * repeated page id overwrites the earlier one.
     */
    private HashMap<Long, String> parseUrlMap(JSONArray jsonArray) {
        HashMap<Long, String> pageUrls = new HashMap<>();
        if (jsonArray == null || jsonArray.length() == 0) {
            return pageUrls;
        }
        for (int i = 0, count = jsonArray.length(); i < count; ++i) {
            JSONObject page = jsonArray.optJSONObject(i);
            Long pageId = page.optLong("pageid");
            String url = page.optString("url");
            if (pageId != 0 && url != null && url.length() > 0) {
                pageUrls.put(pageId, url);
            }
        }

        return pageUrls;
    }

    private PictureBookProduct createProduct(JSONObject productinfo) {
        PictureBookProduct product = null;
        if (productinfo != null) {
            product = new PictureBookProduct();
            product.parseJson(productinfo);
            // The author is looked up in users by uid, so users must be parsed first; an unknown
            // uid leaves the author null.
            product.setAuthor(users.get(product.getUid()));
            product.setBook(book);
        }
        return product;
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return createPage(jsonObject);
    }

    public void setPageListener(PageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(boolean success, boolean isRefresh, String errmsg) {
        if (!success) {
            if (listener != null) {
                listener.onError2(errmsg);
            }
            return;
        }

        // onSuccess fires only for the refresh result, not for the loadMore results that follow.
        if (isRefresh) {
            if (listener != null) {
                listener.onSuccess();
            }
        }

        // Keeps requesting pages until hasMore is false, then sends onComplete. A failure at any
        // step ends the loop through the branch above.
        if (this.hasMore()) {
            loadMore();
        } else if (listener != null) {
            listener.onComplete();
        }
    }

    @Override
    protected void putOffset(JSONObject offset) throws JSONException {
        super.putOffset(offset);
        if (pageType == 2) {
            offset.put("productid", productId);
            offset.put("producttype", productType);
        } else {
            offset.put("bookid", bookId);
        }
    }

    @Override
    protected void parseExt(JSONObject ext) {
        super.parseExt(ext);

        JSONObject bookinfo = ext.optJSONObject("bookinfo");
        if (bookinfo != null) {
            Book book = new Book();
            book.parse(bookinfo);
            this.book = book;
        }

        JSONArray users = ext.optJSONArray("users");
        if (users != null) {
            for (int i = 0, count = users.length(); i < count; ++i) {
                JSONObject user = users.optJSONObject(i);
                if (user != null) {
                    GroupMember member = new GroupMember().fromJson(user);
                    this.users.put(member.getId(), member);
                }
            }
        }

        // The record maps and both products are replaced, not merged, on every ext. A response
        // without productinfo sets product to null.
        this.pageUrls = parseUrlMap(ext.optJSONArray("records"));
        JSONObject productinfo = ext.optJSONObject("productinfo");
        this.product = createProduct(productinfo);

        officialPageUrls = parseUrlMap(ext.optJSONArray("officialrecords"));
        JSONObject officialProductinfo = ext.optJSONObject("officialproductinfo");
        this.officialProduct = createProduct(officialProductinfo);
    }

    protected PictureBookPage createPage(JSONObject jsonObject) {
        PictureBookPage page = new PictureBookPage();
        page.parseJson(jsonObject);
        // Own recordings become the local path and official ones the remote URL; a page with no
        // matching entry gets null for either.
        page.setLocalRecordPath(pageUrls.get(page.getPageId()));
        page.setRemoteRecordUrl(officialPageUrls.get(page.getPageId()));
        return page;
    }


    //书
    public Book getBook() {
        return book;
    }

    @Override
    protected String getKey() {
        if (pageType == 1) {
            return ("/ugc/picturebook/official/product/bookid/page/list");
        } else if (pageType == 2){
            return ("/ugc/picturebook/product/productid/page/list");
        }else {
            return ("/ugc/picturebook/product/bookid/page/list");
        }
    }

    public PictureBookProduct getProduct() {
        return product;
    }

    public PictureBookProduct getOfficialProduct() {
        return officialProduct;
    }

    public interface PageListener {
        void onSuccess();

        void onComplete();

        void onError2(String errmsg);
    }
}
