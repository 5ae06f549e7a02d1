/*
 * Collects device and app facts once, when the single instance is first built, and posts them as
 * JSON to a statistics endpoint. The constructor runs initDeviceInfo to fill every field.
 * reportDeviceInfo then wraps those fields through fillJson into "device" and "app_setup" objects.
 * The root check result is cached in a static field.
 */
package cn.obvalia.talk.device;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.util.AppUtils;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;

public class DeviceInfo {
    private String model;
    private String os;
    private String osVersion;
    private String resolution;
    private int dpi;
    private String mac;
    private int jailbreak;
    private String carrier;

    private String appName;
    private String appVersion;

    private String packageName;
    private String channel;

    private TelephonyManager telephonyManager;

    //保存上一次的检测结果
    private static int jailbreakCache = -1;

    private Context context;

    private static DeviceInfo instance;

    private DeviceInfo(Context context) {
        this.context = context;

        initDeviceInfo();
    }

    /**
     * Only the first call's context is kept; later calls return the same instance and ignore their
     * argument, so the device fields are set once.
     */
    public static DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    /**
     * Attaches two nested objects to the given json and returns that same object. isreg is read
     * live on each call: 0 for a guest session, 1 otherwise. Both app_key and package carry the
     * package name. A JSONException prints its trace and json may come back without the nested
     * objects.
     */
    private JSONObject fillJson(JSONObject json) {
        try {
            JSONObject deviceJson = new JSONObject();
            JSONObject appJson = new JSONObject();
            deviceJson.put("model", model);
            deviceJson.put("os", os);
            deviceJson.put("os_ver", osVersion);
            deviceJson.put("resolution", resolution);
            deviceJson.put("dpi", dpi);
            deviceJson.put("is_jailbreak", jailbreak);
            deviceJson.put("mac", mac);
            deviceJson.put("carrier", carrier);
            deviceJson.put("isreg", ServiceLocator.getHttpClient().isGuest() ? 0 : 1);

            appJson.put("app_key", packageName);
            appJson.put("app_name", appName);
            appJson.put("app_ver", appVersion);
            appJson.put("package", packageName);
            appJson.put("channel", channel);

            json.put("device", deviceJson);
            json.put("app_setup", appJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Runs only from the constructor; telephonyManager is assigned first because getCarrierName
     * reads it.
     */
    private void initDeviceInfo() {
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        model = Build.MODEL;
        os = "Android";
        osVersion = Build.VERSION.RELEASE;
        resolution = DisplayUtils.getScreenWidth(context) + "x" + DisplayUtils.getScreenHeight(context);
        dpi = DisplayUtils.getDpi(context);
        mac = DisplayUtils.getMacAddress(context);
        jailbreak = checkJailbreak();
        carrier = getCarrierName();

        appName = context.getString(R.string.app_name);
        appVersion = AppUtils.getVersionName(context);
        packageName = BaseApplication.getInstance().getPackageName();
        channel = ServiceLocator.getAppContext().getChannel();
    }

    /**
     * Maps the subscriber ID's leading five digits to a carrier name: 46000 and 46002 share one
     * name, while 46001 and 46003 each have their own. A null, empty or unmatched ID leaves
     * "unknown".
     */
    private String getCarrierName() {
        String carrier = "unknown";
        String imsi = telephonyManager.getSubscriberId();
        if (imsi != null && !"".equals(imsi)) {
            if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
                //中国移动
                carrier="中国移动";
            }else if(imsi.startsWith("46001")){
                //中国联通
                carrier="中国联通";
            }else if(imsi.startsWith("46003")){
                //中国电信
                carrier="中国电信";
            }
        }
        return carrier;
    }

    /**
     * 检测当前是否root，检测结果保存起来，避免每次去读文件
     *
     * @return 0,not root; 1,root
     */
    private int checkJailbreak() {
        // jailbreakCache is -1 until the first check and then holds 1 or 0, so the file probes run
        // at most once per process.
        if (jailbreakCache == 1) {
            return 1;
        } else if (jailbreakCache == 0) {
            return 0;
        } else {
            // Looks for an su binary in each directory, and the first hit marks the device rooted.
            // An exception during the probe is ignored and the result falls through to 0.
            String[] s = {"/system/bin/", "/system/xbin/", "/system/sbin/",
                    "/sbin/", "/vendor/bin/"};
            int len = s.length;
            try {
                for (int i = 0; i < len; i++) {
                    File f = new File(s[i] + "su");
                    if (f != null && f.exists()) {
                        jailbreakCache = 1;
                        return jailbreakCache;
                    }
                }
            } catch (Exception e) {
            }
            jailbreakCache = 0;
            return jailbreakCache;
        }
    }

    /**
     * Builds a fresh body on each call and passes no completion callback.
     */
    public void reportDeviceInfo() {
        ApiClient.post("/stat/report_device_info", fillJson(new
                JSONObject()), null);
    }
}
