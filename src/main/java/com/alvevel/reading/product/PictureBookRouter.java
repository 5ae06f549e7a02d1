/*
 * Registers two URL patterns with the shared Router so that a matched path opens the picture-book
 * pages screen: one for a user's product by product id, one for the official product by book id.
 * Each handler reads the id from the path segment and the "screen" parameter, which it turns into
 * a book orientation. It returns true only when it has opened a screen. The routes exist only
 * after execute has run.
 */
package com.alvevel.reading.product;

import android.app.Activity;

import com.alvevel.reading.book.model.Book;
import com.alvevel.reading.product.ui.pages.PictureBookPagesActivity;
import cn.obvalia.talk.event.Callback;
import cn.obvalia.talk.model.ParamMap;
import cn.obvalia.talk.route.Router;

/**
 * 页面跳转路由
 */

public class PictureBookRouter implements Callback {

    private void registerRoutes() {
        Router.getInstance().addRoute("/picturebook/product/:product_id", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                long product_id = paramMap.getLong("product_id");
                // A product id of 0 makes the handler return false, so the route counts as not
                // handled and no screen opens.
                if (product_id != 0) {
                    Book.Orientation orientation = Book.Orientation.fromValue(paramMap.getInt("screen"));
                    PictureBookPagesActivity.openProduct(activity, product_id, orientation, 0);
                    return true;
                } else {
                    return false;
                }
            }
        });

        //打开官方绘本详情
        Router.getInstance().addRoute("/picturebook/product_official/:book_id", new Router.Handler2() {
            @Override
            public boolean handle(Activity activity, ParamMap paramMap) {
                long bookId = paramMap.getLong("book_id");
                // Same rule as the product route: a book id of 0 is rejected before any
                // orientation is read.
                if (bookId == 0) {
                    return false;
                }

                Book.Orientation orientation = Book.Orientation.fromValue(paramMap.getInt("screen"));
                PictureBookPagesActivity.openOfficialProduct(activity, bookId, orientation);
                return true;
            }
        });

    }


    @Override
    public void execute() {
        // The class keeps no state, so this call only adds the two patterns to the Router.
        registerRoutes();
    }

}
