package cn.cydevex.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

@SuppressWarnings("unused")
public class AppUtils {

	/**
	 * Get version name
	 * @return the application version name if found, or "unknown" if failed
	 */
	public static String getVersionName(Context context) {
		// Stays "unknown" on any exception or when the version name is empty.
		String versionName = "unknown";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			if(!StringUtils.isEmpty(info.versionName))
				versionName = info.versionName;
		} catch (Exception e) {
			Logger.error(e.toString());
		}
        return versionName;
	}

	/**
	 * @return the application version code, or -1 if not found
	 */
	public static int getVersionCode(Context context) {
		// Stays -1 only on NameNotFoundException. Other exceptions propagate.
		int res = -1;
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			res = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(e.toString());
		}
		return res;
	}

    public static void createNoMediaFile(String path) {
        // if last character is not '/', append '/'
        if (!path.endsWith("/")) path = path + "/";
        // A ".nomedia" file makes the Android media scanner skip this folder. The folder must
        // already exist, and creation failures are ignored.
        File file = new File(path + ".nomedia");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                // swallow
            }
        }
    }

	public static boolean isNightTime() {
		long localTime = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("HH");
		String time_str = sdf.format(localTime).toString();
		Logger.verbose("time_str: " + time_str);
		// before 08:00 or from 23:00 on is night time
		if (time_str.compareTo("08") < 0 || time_str.compareTo("23") >= 0) {
			return true;
		}
		else {
			return false;
		}
	}
}
