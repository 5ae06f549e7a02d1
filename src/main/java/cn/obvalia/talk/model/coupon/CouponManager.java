/*
 * Keeps a per-account list of newly received coupons in memory and mirrors it to a GBK-encoded
 * JSON file under the "messages" key. getInstance hands out one shared manager, loaded from the
 * file of the account that is current at the time. addCoupon appends a coupon, saves and posts
 * kGainNewCoupon on the default EventBus, and takeCoupons drains the list. Every change rewrites
 * the whole file.
 */
package cn.obvalia.talk.model.coupon;

import de.greenrobot.event.EventBus;

import cn.cydevex.EnumHolder;
import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponManager
{
    public enum CouponEvent {
        kGainNewCoupon,
    }

    private static CouponManager instance;
    private ArrayList<Coupon> coupons = new ArrayList<>();
    private String filePath;
    
    private CouponManager(){
        loadCoupons();
    }

    /**
     * Created again whenever the current account changes; the constructor reads that account's
     * cache file.
     */
    public static CouponManager getInstance() {
        // The path stored at load time is compared with a freshly built path (data directory plus
        // current user id), so a different user id makes a new manager.
        if (instance == null || !instance.filePath.equals(instance.getCacheFilePath())) {
            instance = new CouponManager();
        }
        return instance;
    }

    private String getCacheFilePath(){
        return ServiceLocator.getAccountStore().getDataDir() + "CouponMessageManager" + ServiceLocator.getHttpClient().getUserId();
    }

    private void loadCoupons() {
        // filePath is set before reading, so later saves go to the same file the list was loaded
        // from.
        String path = filePath = getCacheFilePath();
        JSONObject object = FileUtils.readJsonObject(new File(path), "GBK");
        if (object != null) {
            JSONArray array = object.optJSONArray("messages");
            for (int i = 0; i < array.length(); ++i) {
                coupons.add(new Coupon().parse(array.optJSONObject(i)));
            }
        }
    }

    private void saveCoupons() {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();

        for (Coupon msg : coupons) {
            array.put(msg.toJson());
        }

        try {
            object.put("messages", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Uses the same GBK charset as loadCoupons, so the file reads back as it was written.
        FileUtils.writeJsonObject(object, new File(filePath), "GBK");
    }

    public void addCoupon(Coupon msg) {
        if (msg != null) {
            coupons.add(msg);
            saveCoupons();
            EventBus.getDefault().post(new EnumHolder(CouponEvent.kGainNewCoupon));
        }
    }

    /**
     * Returns a copy and empties the stored list. For example, with 3 pending coupons the caller
     * gets 3 and a second call gets none. The file is rewritten only when something was removed.
     */
    public ArrayList<Coupon> takeCoupons() {
        ArrayList<Coupon> list = new ArrayList<>(coupons);
        if (!coupons.isEmpty()) {
            coupons.clear();
            saveCoupons();
        }
        return list;
    }

    public void notifyIfNew() {
        if (!coupons.isEmpty()) {
            EventBus.getDefault().post(new EnumHolder(CouponEvent.kGainNewCoupon));
        }
    }
}
