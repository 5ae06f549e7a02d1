/*
 * Resolves and creates the app's directories. The save, cache, pic and voice directories sit under
 * a root on external storage named after the package. The public directory sits directly on
 * external storage, and the data directory sits in internal app files. Each path is built on first
 * request and then cached; getters that need the root return null when external storage cannot be
 * used.
 */
package cn.obvalia.talk.device;

import android.os.Environment;
import android.widget.Toast;

import java.io.File;

import cn.cydevex.util.AppUtils;
import cn.obvalia.talk.core.BaseApplication;

public class StoragePaths {

    private String rootDir;
    private String saveDir;
    private String cacheDir;
    private String picDir;
    private String publicDir;
    private String voiceDir;
    private String dataDir;

    /**
     * The root gets a no-media marker through AppUtils.createNoMediaFile; on failure rootDir stays
     * null and a toast is shown.
     */
    private boolean ensureRootDir() {
        File dir = Environment.getExternalStorageDirectory();
        if (dir != null) {
            rootDir = dir.getPath();
            if (!rootDir.endsWith("/")) {
                rootDir += "/";
            }

            rootDir += BaseApplication.getInstance().getPackageName() + "/";
            dir = new File(rootDir);
            if (dir.exists() || dir.mkdirs()) {
                AppUtils.createNoMediaFile(rootDir);
            } else {
                rootDir = null;
            }
        } else {
            rootDir = null;
        }
        if (rootDir == null) { // SD卡不可用
            Toast.makeText(BaseApplication.getInstance(), "SD卡不可用，请检查！", Toast.LENGTH_LONG).show();
        }

        return rootDir != null;
    }

    private boolean hasRootDir() {
        // While no root exists, each call tries again and shows the toast again on failure.
        return rootDir != null || ensureRootDir();
    }

    public String getSaveDir() {
        if (saveDir == null && hasRootDir()) {
            saveDir = rootDir + "save/";
            new File(saveDir).mkdirs();
        }

        return saveDir;
    }

    public String getCacheDir() {
        if (cacheDir == null && hasRootDir()) {
            cacheDir = rootDir + "cache/";
            new File(cacheDir).mkdirs();
        }

        return cacheDir;
    }

    /**
     * Does not use the package root, and checks existence on every call, recreating the directory
     * if it was removed.
     */
    public String getPublicDir() {
        if (publicDir == null) {
            publicDir = Environment.getExternalStorageDirectory() + "/palfish/";
        }
        if (!new File(publicDir).exists()) {
            new File(publicDir).mkdirs();
        }
        return publicDir;
    }

    public String getPicDir() {
        if (picDir == null && getCacheDir() != null) {
            picDir = getCacheDir() + "pic/";
            new File(picDir).mkdirs();
        }

        return picDir;
    }

    public String getVoiceDir() {
        if (voiceDir == null && getCacheDir() != null) {
            voiceDir = getCacheDir() + "voice/";
            new File(voiceDir).mkdirs();
        }

        return voiceDir;
    }

    public String getTempPath() {
        return getPicDir() + "temp";
    }

    public String getDataDir() {
        if (null == dataDir) {
            // Lives in internal storage, so it works even without external storage.
            File file = BaseApplication.getInstance().getFilesDir();
            if (null != file) {
                dataDir = file.getPath() + "/data/";
                new File(dataDir).mkdirs();
            }
        }

        return dataDir;
    }
}
