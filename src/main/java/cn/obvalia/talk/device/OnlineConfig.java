/*
 * Keeps a server-driven configuration made of a version number, a config object of keys read by
 * the getters, and a resource object, saved to a file in the account data directory. The
 * constructor loads the saved copy. fetch posts the current version to /appconfig/get, and when
 * the server reports a different version, onTaskFinish replaces and saves the data and announces
 * it to registered ConfigListeners. Many getters read one key from config, choosing the _cn or _en
 * variant by DisplayUtils.isChinese(), and return an empty string when the key is absent.
 */
package cn.obvalia.talk.device;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.HttpTask.HttpTaskCallback;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;
import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.ImageRequest;
import cn.obvalia.talk.model.order.SubjectScore;

public class OnlineConfig implements HttpTaskCallback {

    /**
     * Version of the data held now; it is sent with fetch and compared with the server reply. It
     * is 0 when no saved file exists.
     */
    private int version;
    private JSONObject config;
    private JSONObject resource;

    private final HashSet<ConfigListener> listeners = new HashSet<>();

    public interface ConfigListener {
        void onConfigChanged();
    }

    /**
     * The fetch request in flight; it is non-null while one is pending, which keeps fetch from
     * sending a second.
     */
    private HttpTask request;

    public OnlineConfig() {
        load();
    }

    private void save(final JSONObject jsonObject) {
        // The whole server reply is written, so load later reads back the same version, config and
        // resource keys.
        FileUtils.writeJsonObject(jsonObject, new File(getFilePath()), "GBK");
    }

    /**
     * A null object leaves the current values. An object missing config or resource resets that
     * part to empty. Either way, config and resource end up non-null.
     */
    private void apply(JSONObject jsonObject) {
        if (jsonObject != null) {
            version = jsonObject.optInt("version");
            config = jsonObject.optJSONObject("config");
            resource = jsonObject.optJSONObject("resource");
        }

        if (null == config) {
            config = new JSONObject();
        }

        if (null == resource) {
            resource = new JSONObject();
        }
    }

    private void load() {
        final String filePath = getFilePath();
        final JSONObject jsonObject = FileUtils.readJsonObject(new File(filePath), "GBK");
        apply(jsonObject);
    }

    private String getFilePath() {
        return ServiceLocator.getAccountStore().getDataDir() + "OnlineConfig.dat";
    }

    public String getGovLogoUrl(final int gov) {
        return getGovLogoUrl(0, gov);
    }

    /**
     * Reads the key gov_logo_url_<version>_<gov>; for example, version 0 and gov 3 read
     * gov_logo_url_0_3.
     */
    public String getGovLogoUrl(int version, int gov) {
        return getConfig().optString("gov_logo_url_" + version + "_" + gov);
    }

    public void fetch() {
        if (null == request) {
            JSONObject info = new JSONObject();
            ApiClient.fillCommonParams(info);
            try {
                info.put("version", version);
            } catch (final JSONException ignore) {
            }

            request = ApiClient.post("/appconfig/get", info, this);
        }
    }

    /**
     * Backed by a HashSet, so adding the same listener twice registers it once, and the call order
     * is not defined.
     */
    public void addListener(final ConfigListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final ConfigListener listener) {
        listeners.remove(listener);
    }

    public String getPriceTrailTip() {
        return (DisplayUtils.isChinese() ? getConfig().optString("price_trail_tip_cn") : getConfig().optString("price_trail_tip_en"));
    }

    public String getPriceChangeTip() {
        return (DisplayUtils.isChinese() ? getConfig().optString("price_change_tip_cn") : getConfig().optString("price_change_tip_en"));
    }

    public String getRtcAvgPrice() {
        return (DisplayUtils.isChinese() ? getConfig().optString("rtc_avg_price_cn") : getConfig().optString("rtc_avg_price_en"));
    }

    public String getChgPriceConfirm() {
        return (DisplayUtils.isChinese() ? getConfig().optString("chg_price_confirm_cn") : getConfig().optString("chg_price_confirm_en"));
    }

    public JSONObject getConfig() {
        if (null == config) {
            config = new JSONObject();
        }

        return config;
    }

    public JSONObject getResource() {
        return resource;
    }

    /**
     * App type 2 reads the teacher entry, 3 reads the junior student entry, and any other type
     * reads the student entry.
     */
    public JSONObject getSplashAction() {
        if (BaseApplication.getAppType() == 2) {
            return getConfig().optJSONObject("splash_action_teacher");
        } else if (BaseApplication.getAppType() == 3) {
            return getConfig().optJSONObject("splash_action_student_junior");
        } else {
            return getConfig().optJSONObject("splash_action_student");
        }
    }

    /**
     * Returns null, not an empty list, when the key is missing or the array is empty; entries that
     * parse to null are skipped.
     */
    public ArrayList<SubjectScore> getSepScores() {
        ArrayList<SubjectScore> ret = null;

        final JSONArray jsonArray = getConfig().optJSONArray("sepscores");
        if (null != jsonArray && jsonArray.length() != 0) {
            ret = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                SubjectScore subjectScore = new SubjectScore().parse(jsonArray.optJSONObject(i));
                if (null != subjectScore) {
                    ret.add(subjectScore);
                }
            }
        }

        return ret;
    }

    public ArrayList<Integer> getLiveReward() {
        ArrayList<Integer> ret = null;

        final JSONArray jsonArray = getConfig().optJSONArray("live_reward");
        if (null != jsonArray && jsonArray.length() != 0) {
            ret = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // A non-integer entry is logged and skipped, so the list can be shorter than the
                // array.
                try {
                    ret.add(jsonArray.getInt(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    public String getReservePic() {
        return (DisplayUtils.isChinese() ? getConfig().optString("reserve_pic_cn") : getConfig().optString("reserve_pic_en"));
    }

    public String getRtcHandupConfirm() {
        return (DisplayUtils.isChinese() ? getConfig().optString("rtc_handup_confirm_cn") : getConfig().optString("rtc_handup_confirm_en"));
    }

    public BitmapTask getSalaryNotify() {
        final String url = DisplayUtils.isChinese() ? getConfig().optString("salary_notify_cn") : getConfig().optString("salary_notify_en");

        return ServiceLocator.getStudyService().getImage(ImageRequest.ImageType.kOrdinaryUri, url);
    }

    public JSONObject getHomeJump() {
        JSONObject homeJump = null;

        try {
            // A missing key gives an empty string, which org.json refuses to parse, so the result
            // is null.
            homeJump = DisplayUtils.isChinese() ? new JSONObject(getConfig().optString("home_jump_cn")) :
                    new JSONObject(getConfig().optString("home_jump_en"));
        } catch (JSONException e) {
        }

        return homeJump;
    }

    public String getShareDomain() {
        return getConfig().optString("share_domain");
    }

    @Override
    public void onTaskFinish(HttpTask httpTask_) {
        // Cleared first, so a new fetch may be sent even if handling this reply throws.
        request = null;

        final JSONObject jsonObject = httpTask_.response.json;

        // A missing version in the reply defaults to the current one and so changes nothing; any
        // different value, lower or higher, replaces the data.
        if (httpTask_.response.success && jsonObject != null) {
            final int serverVersion = jsonObject.optInt("version", version);
            Logger.info("mVersion: " + version + ", version: " + serverVersion);
            Logger.info("object: " + jsonObject.toString());
            if (version != serverVersion) {
                apply(jsonObject);
                save(jsonObject);

                // Listeners are called from a copy, so one may add or remove listeners inside
                // onConfigChanged without a ConcurrentModificationException.
                ArrayList<ConfigListener> listenersClone = new ArrayList<>(listeners);
                for (ConfigListener listener : listenersClone) {
                    listener.onConfigChanged();
                }
            }
        }
    }

    public boolean isJuniorVerify() {
        return getConfig().optBoolean("palfish_junior_verify");
    }

    public String getWhiteBoardUrl() {
        return getConfig().optString("white_board_url");
    }
}
