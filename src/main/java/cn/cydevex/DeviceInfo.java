/*
 * Supplies two per-app values from an application Context, each worked out once and then cached in
 * a field: a device id kept in the private "common" SharedPreferences file, and a channel name
 * read from the manifest's application meta-data. getDeviceId reads the id through getPreferences,
 * which opens the preferences file on first use and reuses it after that.
 */
package cn.cydevex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;
import cn.cydevex.util.StringUtils;

public class DeviceInfo {
    private String deviceId;
    private SharedPreferences preferences;
    private Context context;
    private String channel;

    public DeviceInfo(Context context) {
        // Keeping the application Context instead of the passed-in one means this object does not
        // keep a shorter-lived Context, such as an Activity, reachable.
        this.context = context.getApplicationContext();
    }


    public String getDeviceId() {

        if (!StringUtils.isEmpty(deviceId)) {

            return deviceId;
        }

        SharedPreferences preferences = getPreferences();

        deviceId = preferences.getString("device_id", null);

        // A stored id that is missing or shorter than 8 characters is regenerated
        if (StringUtils.isEmpty(deviceId) || deviceId.length() < 8) {

            deviceId = DisplayUtils.getUniqueId(context);

            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("device_id", deviceId);

            // commit() writes synchronously and returns only after the value is stored, so the id
            // is on disk before this method returns it.
            editor.commit();
        }

        return deviceId;
    }

    public String getChannel() {

        if (channel != null) {

            return channel;
        }

        try {

            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // metaData is null when the manifest declares no meta-data, and the resulting
            // NullPointerException is caught below just like NameNotFoundException, so channel
            // stays null and becomes "none".
            channel = appInfo.metaData.getString("UMENG_CHANNEL");

        } catch (Exception e) {

            Logger.error(e.toString());
        }

        if (channel == null) {

            channel = "none";
        }

        Logger.info("mPackageChannel: " + channel);

        return channel;
    }

    public SharedPreferences getPreferences() {

        if (preferences == null) {

            preferences = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        }

        return preferences;
    }
}
