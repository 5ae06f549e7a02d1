/*
 * Loads the pages of one book or product through a PictureBookPageList and relays its callbacks to
 * a single outer listener. It also sends product actions (share, play, listen finish, publish,
 * task submit) to the server. Each load method replaces pageList, so getPage, getProduct and the
 * report methods act on the latest load, and one load method must run before they are used. The
 * outer onSuccess waits until the first page's picture has been preloaded. After a successful
 * server call, an EnumHolder holding an EventType and a ProductEvent is posted on the default
 * EventBus.
 */
package com.alvevel.reading.product.data;

import android.content.Context;
import android.graphics.Bitmap;

import cn.cydevex.EnumHolder;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绘本数据管理，观察者管理类
 */

public class PictureBookManager implements PictureBookPageList.PageListener {

    /**
     * The application context is kept so that a manager built from an Activity does not hold on to
     * that Activity.
     */
    private Context appContext = null;
    private PictureBookPageList pageList;
    /**
     * Makes reportListenFinish send at most one request at a time. A failed server reply sets it
     * back to false so a later call can try again.
     */
    private boolean listenReported = false;
    private boolean published = false;
    private PictureBookPageList.PageListener listener;

    public PictureBookManager(Context context) {
        appContext = context.getApplicationContext();
    }

    //上报分享行为
    public static void reportShareStart(final PictureBookProduct product) {
        // Because the method is static, it takes the product directly instead of reading pageList.
        // A null product is only logged.
        if (product == null) {
            Logger.error("cannot report share start for no product");
            return;
        }
        JSONObject json = new JSONObject();
        long id = product.getProductId();
        try {
            json.put("productid", id);
            ApiClient.post("/ugc/picturebook/product/share", json, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    // The ProductShare event is posted only when the server reports success; a
                    // failure is silent.
                    if (task.result.success) {
                        EnumHolder holder =
                                new EnumHolder(EventType.ProductShare);
                        ProductEvent event = new ProductEvent();
                        event.bookId = product.getBookId();
                        event.productId = product.getProductId();
                        holder.setValue(event);
                        de.greenrobot.event.EventBus.getDefault().post(holder);
                    }
                }
            });
        } catch (JSONException e) {
            Logger.error("json exception: " + e.getMessage());
        }
    }

    public PictureBookPage getPage(int index) {
        return (PictureBookPage) pageList.getItem(index);
    }

    @Override
    public void onSuccess() {
        // This is the page list's first-refresh callback. When page 0 is missing, the outer
        // listener gets onError2 instead of onSuccess.
        PictureBookPage page = (PictureBookPage) pageList.getItem(0);
        if (page == null) {
            onError2("empty pages !");
            return;
        }

        //预加载第一张绘制图片
        ServiceLocator.getPushService().preload(page.getPictureUrl(), new ImageLoader.LoadListener() {
            @Override
            public void onLoaded(boolean success, Bitmap bitmap) {
                // Success reaches the outer listener only after page 0's picture has loaded; a
                // failed preload is reported as a network error string.
                if (success) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    onError2(appContext.getString(AppResources.StringRes.read_network_error));
                }
            }
        });
    }

    //加载官方讲解页面
    public void loadOfficialPages(long bookid) {
        // Type 1 picks the official endpoint, keyed by book id. The page list sends product type
        // only for type 2, so 0 is passed here.
        pageList = new PictureBookPageList(1, bookid, 0);
        // The manager registers itself before refresh so that every page-list result passes
        // through its onSuccess, onError2 and onComplete first.
        pageList.setPageListener(this);
        pageList.refresh();
    }

    //加载作品讲解页面
    public void loadProductPages(long productId, int productType) {
        // Type 2 keys the request by product id and sends productType with it.
        pageList = new PictureBookPageList(2, productId, productType);
        pageList.setPageListener(this);
        pageList.refresh();
    }

    //作品发布
    public void publishProduct(long productId, final PublishListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("productid", productId);
            ApiClient.post("/ugc/picturebook/product/publish", json, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.result.success) {
                        // The outer callback, the event and the published flag all sit inside the
                        // listener null check. With a null listener, none of them happen on
                        // success.
                        if (listener != null) {
                            listener.onSuccess();

                            EnumHolder holder =
                                    new EnumHolder(EventType.ProductPublishFinish);
                            // The event's ids come from the page list's current product when the
                            // reply arrives, not from the productId argument.
                            PictureBookProduct product = pageList.getProduct();
                            ProductEvent event = new ProductEvent();
                            event.bookId = product.getBookId();
                            event.productId = product.getProductId();
                            holder.setValue(event);
                            de.greenrobot.event.EventBus.getDefault().post(holder);

                            published = true;
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(task.result.errMsg());
                        }
                        // Any failure reply clears the flag, even after an earlier publish
                        // succeeded.
                        published = false;
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts the task id. On success it calls the listener and posts TaskSubmitSuccess, carrying
     * the task id and the ids of the loaded product.
     */
    public void submitTask(final long taskId, final TaskListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("taskid", taskId);
            ApiClient.post("/ugc/picturebook/task/submit", json, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.result.success) {
                        if (listener != null) {
                            listener.onSuccess();

                            EnumHolder holder =
                                    new EnumHolder(EventType.TaskSubmitSuccess);
                            ProductEvent event = new ProductEvent();
                            PictureBookProduct product = pageList.getProduct();
                            event.taskId = taskId;
                            event.bookId = product.getBookId();
                            event.productId = product.getProductId();
                            holder.setValue(event);
                            de.greenrobot.event.EventBus.getDefault().post(holder);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(task.result.errMsg());
                        }
                    }

                }
            });
        } catch (Exception ignored) {
        }
    }

    public void setPageListener(PictureBookPageList.PageListener listener) {
        this.listener = listener;
    }


    @Override
    public void onError2(String errmsg) {
        if (listener != null) {
            listener.onError2(errmsg);
        }
    }

    @Override
    public void onComplete() {
        if (listener != null) {
            listener.onComplete();
        }
    }

    //上报播放
    public void reportListenStart(final int producttype) {
        // A product must already be loaded. The request body carries its id and the given product
        // type.
        PictureBookProduct product = pageList.getProduct();
        if (product == null) {
            Logger.error("cannot report listen start for no product");
            return;
        }
        JSONObject json = new JSONObject();
        long id = product.getProductId();
        try {
            json.put("productid", id);
            json.put("producttype", producttype);
            ApiClient.post("/ugc/picturebook/product/play", json, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.result.success) {
                        EnumHolder holder =
                                new EnumHolder(EventType.ProductPlay);
                        // The product is read again inside the callback, so it can differ from the
                        // one sent if a new load replaced pageList meanwhile.
                        PictureBookProduct product = pageList.getProduct();
                        ProductEvent event = new ProductEvent();
                        event.bookId = product.getBookId();
                        event.productId = product.getProductId();
                        holder.setValue(event);
                        de.greenrobot.event.EventBus.getDefault().post(holder);
                    }
                }
            });
        } catch (JSONException e) {
            Logger.error("json exception: " + e.getMessage());
        }
    }

    public void loadBookPages(long bookId){
        // Type 3 falls into the page list's default branch, so the request is keyed by book id and
        // sent to the non-official endpoint.
        pageList = new PictureBookPageList(3, bookId, 0);
        pageList.setPageListener(this);
        pageList.refresh();
    }

    public PictureBookPageList getPageList() {
        return pageList;
    }

    public PictureBookProduct getProduct() {
        return pageList.getProduct();
    }

    public PictureBookProduct getOfficialProduct() {
        return pageList.getOfficialProduct();
    }

    public void reportListenFinish() {
        // The flag is set before the request, so a second call while the first is pending returns
        // here. Only a failure reply sets it back to false.
        if (listenReported) {
            return;
        }
        listenReported = true;

        PictureBookProduct product = pageList.getProduct();
        if (product == null) {
            Logger.error("cannot report listen finish for no product");
            return;
        }

        //上报收听完成
        JSONObject json = new JSONObject();
        long id = product.getProductId();
        try {
            json.put("productid", product.getProductId());
            ApiClient.post("/ugc/picturebook/product/read/set", json, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.result.success) {
                        EnumHolder holder =
                                new EnumHolder(EventType.ProductListenFinish);
                        PictureBookProduct product = pageList.getProduct();
                        ProductEvent event = new ProductEvent();
                        event.bookId = product.getBookId();
                        event.productId = product.getProductId();
                        holder.setValue(event);
                        de.greenrobot.event.EventBus.getDefault().post(holder);
                        JSONObject ext = task.result.data.optJSONObject("ext");
                    } else {
                        listenReported = false;
                    }
                }
            });
        } catch (JSONException e) {
            Logger.error("json exception: " + e.getMessage());
        }
    }

    /**
     * Tags for the EnumHolder events posted on the default EventBus; each holder's value is a
     * ProductEvent.
     */
    public enum EventType {
        TaskSubmitSuccess,
        ProductPublishFinish,
        ProductPlay,
        ProductListenFinish,
        ProductShare,
        GetStudyInfoSuccess,

    }

    public interface TaskListener {
        void onSuccess();

        void onError(String errmsg);
    }

    /**
     * Payload of those events. taskId is filled only for TaskSubmitSuccess and stays 0 for the
     * other events.
     */
    public static class ProductEvent {
        public long taskId;
        public long bookId;
        public long productId;
    }

    public interface PublishListener {
        void onSuccess();

        void onError(String errmsg);
    }

}
