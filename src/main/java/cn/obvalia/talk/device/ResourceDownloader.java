/*
 * Keeps four downloadable data files (country, bank, location and student score) in step with the
 * resource object from ServiceLocator.getTaskService(). Each entry there gives an md5 and a url.
 * The local file is named after the md5 in the account data directory, and a download starts only
 * when that file is missing, so a changed md5 leads to a fresh download under a new name. The
 * constructor registers for config changes, after which each change runs downloadAll, and
 * ResourceListeners are told which type finished.
 */
package cn.obvalia.talk.device;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

import cn.cydevex.net.FileTask;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.HttpTask.HttpTaskCallback;
import cn.obvalia.talk.core.ServiceLocator;

public class ResourceDownloader implements OnlineConfig.ConfigListener {

    /**
     * Tells a ResourceListener which of the four files a finished download belongs to.
     */
    public enum ResourceType {
        kCountry,
        kBank,
        kLocation,
        kStudentScore,
    }

    public interface ResourceListener {
        void onResourceReady(ResourceType type);
    }

    private final HashSet<ResourceListener> listeners = new HashSet<>();

    private void notifyListeners(final ResourceType type) {
        // Iterates over a copy, so listeners may register others during onResourceReady.
        ArrayList<ResourceListener> listenersClone = new ArrayList<>(listeners);
        for (ResourceListener listener : listenersClone) {
            listener.onResourceReady(type);
        }
    }

    public ResourceDownloader() {
        // Construction only registers for later config changes and starts no download, so data
        // already in the resource object needs an explicit downloadAll call.
        ServiceLocator.getTaskService().addListener(this);
    }

    private void downloadStudentScore() {
        final String filePath = getStudentScoreFilePath();
        final String url = getStudentScoreUrl();
        // Skips the download when the entry is missing, when its md5 is empty, or when a file with
        // that md5 name already exists.
        if (filePath != null
                && url != null
                && !new File(filePath).exists()) {
            new FileTask(url, ServiceLocator.getImageCache(), filePath,
                    new HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask task_) {
                            // Listeners are told the download finished without any check of the
                            // response, so they should examine the file themselves.
                            notifyListeners(ResourceType.kStudentScore);
                        }
                    }).execute();
        }
    }

    private void downloadCountry() {
        final String filePath = getCountryFilePath();
        final String url = getCountryUrl();
        if (filePath != null
                && url != null
                && !new File(filePath).exists()) {
            new FileTask(url, ServiceLocator.getImageCache(), filePath,
                    new HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask task_) {
                            notifyListeners(ResourceType.kCountry);
                        }
                    }).execute();
        }
    }

    private void downloadBank() {
        final String filePath = getBankFilePath();
        final String url = getBankUrl();
        if (filePath != null
                && url != null
                && !new File(filePath).exists()) {
            new FileTask(url, ServiceLocator.getImageCache(), filePath,
                    new HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask task_) {
                            notifyListeners(ResourceType.kBank);
                        }
                    }).execute();
        }
    }

    private void downloadLocation() {
        final String filePath = getLocationFilePath();
        final String url = getLocationUrl();
        if (filePath != null
                && url != null
                && !new File(filePath).exists()) {
            new FileTask(url, ServiceLocator.getImageCache(), filePath,
                    new HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask task_) {
                            notifyListeners(ResourceType.kLocation);
                        }
                    }).execute();
        }
    }

    /**
     * Example: a country entry with md5 "abc" maps to the data directory followed by "abc.txt"; a
     * missing entry or an empty md5 gives null.
     */
    private String getCountryFilePath() {
        String ret = null;
        final JSONObject country = ServiceLocator.getTaskService().getResource().optJSONObject("country");
        if (country != null) {
            final String md5 = country.optString("md5");
            if (md5 != null && !md5.isEmpty()) {
                ret = ServiceLocator.getAccountStore().getDataDir() + md5 + ".txt";
            }
        }

        return ret;
    }

    private String getCountryUrl() {
        final JSONObject country = ServiceLocator.getTaskService().getResource().optJSONObject("country");

        // optString returns an empty string, not null, when the url key is absent; null means only
        // that the whole entry is missing.
        return country == null ? null : country.optString("url");
    }

    private String getStudentScoreFilePath() {
        String ret = null;
        // The student score entry is stored under the key stuscore.
        final JSONObject studentScore = ServiceLocator.getTaskService().getResource().optJSONObject("stuscore");
        if (studentScore != null) {
            final String md5 = studentScore.optString("md5");
            if (md5 != null && !md5.isEmpty()) {
                ret = ServiceLocator.getAccountStore().getDataDir() + md5 + ".txt";
            }
        }

        return ret;
    }

    private String getStudentScoreUrl() {
        final JSONObject stuscore = ServiceLocator.getTaskService().getResource().optJSONObject("stuscore");

        return stuscore == null ? null : stuscore.optString("url");
    }

    private String getBankFilePath() {
        String ret = null;
        final JSONObject bank = ServiceLocator.getTaskService().getResource().optJSONObject("bank");
        if (bank != null) {
            final String md5 = bank.optString("md5");
            if (md5 != null && !md5.isEmpty()) {
                ret = ServiceLocator.getAccountStore().getDataDir() + md5 + ".txt";
            }
        }

        return ret;
    }

    private String getBankUrl() {
        final JSONObject bank = ServiceLocator.getTaskService().getResource().optJSONObject("bank");

        return bank == null ? null : bank.optString("url");
    }

    private String getLocationFilePath() {
        String ret = null;
        final JSONObject location = ServiceLocator.getTaskService().getResource().optJSONObject("location");
        if (location != null) {
            final String md5 = location.optString("md5");
            if (md5 != null && !md5.isEmpty()) {
                ret = ServiceLocator.getAccountStore().getDataDir() + md5 + ".txt";
            }
        }

        return ret;
    }

    private String getLocationUrl() {
        final JSONObject location = ServiceLocator.getTaskService().getResource().optJSONObject("location");

        return location == null ? null : location.optString("url");
    }

    /**
     * Starts up to four downloads, one per type, each skipped on its own conditions.
     */
    public void downloadAll() {
        downloadCountry();
        downloadBank();
        downloadLocation();
        downloadStudentScore();
    }

    public void addListener(final ResourceListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns the expected file for the current md5 even before it is downloaded, so callers
     * should check exists(); returns null when the entry or the md5 is missing.
     */
    public File getCountryFile() {
        final String filePath = getCountryFilePath();
        return filePath != null ? new File(filePath) : null;
    }

    public File getBankFile() {
        final String filePath = getBankFilePath();
        return filePath != null ? new File(filePath) : null;
    }

    @Override
    public void onConfigChanged() {
        // A new config may carry new md5 values, which map to new file names and so trigger new
        // downloads; files under the old names are left in place.
        downloadAll();
    }

    public File getLocationFile() {
        final String filePath = getLocationFilePath();
        return filePath != null ? new File(filePath) : null;
    }
}
