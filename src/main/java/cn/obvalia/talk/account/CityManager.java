/*
 * Keeps the province list in two forms: allCities with every parsed ProvinceInfo, and cities with
 * three province codes removed. The constructor reads the downloaded location file from the user
 * session and falls back to the bundled city.json asset when the file is missing or unreadable. It
 * then registers for resource downloads, so a finished kLocation download reloads from the file.
 * Each parse rebuilds both lists and then calls onCitiesLoaded on every listener.
 */
package cn.obvalia.talk.account;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;

import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.ProvinceInfo;
import cn.obvalia.talk.device.ResourceDownloader;

public class CityManager implements ResourceDownloader.ResourceListener {
    private final CopyOnWriteArraySet<CityListener> listeners = new CopyOnWriteArraySet<>();
    private final ArrayList<ProvinceInfo> allCities = new ArrayList<>();
    /**
     * Filtered copy of allCities; getCities returns this list, and allCities has no getter here.
     */
    private final ArrayList<ProvinceInfo> cities = new ArrayList<>();

    public CityManager() {
        // The listener set is still empty during construction, so this first parse notifies
        // nobody.
        if (!loadFromCache()) {
            JSONArray jsonCities = FileUtils.readJsonArrayFromAsset(BaseApplication.getInstance().getAssets(), "city.json", "UTF-8");
            if (null != jsonCities) {
                parseCities(jsonCities);
            }
        }
        ServiceLocator.getUserSession().addListener(this);
    }

    private void parseCities(JSONArray jsonCities) {
        allCities.clear();
        cities.clear();
        for (int i = 0; i < jsonCities.length(); i++) {
            allCities.add(new ProvinceInfo().fromJson(jsonCities.optJSONObject(i)));
        }
        // Codes 710000, 810000 and 820000 stay in allCities but are not copied to cities.
        for (ProvinceInfo city : allCities) {
            // 排除台湾、香港、澳门
            if (city.getCode() != 710000
                    && city.getCode() != 810000
                    && city.getCode() != 820000) {
                cities.add(city);
            }
        }

        for (CityListener listener : listeners) {
            listener.onCitiesLoaded();
        }
    }

    private boolean loadFromCache() {
        File file = ServiceLocator.getUserSession().getLocationFile();
        if (null != file) {
            JSONArray jsonLocations = FileUtils.readJsonArray(file, "UTF-8");
            if (null != jsonLocations) {
                parseCities(jsonLocations);
                return true;
            } else {
                // An unreadable file is deleted; the constructor then falls back to the asset,
                // while onResourceReady keeps the current lists.
                file.delete();
            }
        }
        return false;
    }

    public ArrayList<ProvinceInfo> getCities() {
        // Live list, cleared and refilled on each parse.
        return cities;
    }

    public void addListener(CityListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onResourceReady(ResourceDownloader.ResourceType resourceType) {
        if (ResourceDownloader.ResourceType.kLocation == resourceType) {
            loadFromCache();
        }
    }

    public void removeListener(CityListener listener) {
        listeners.remove(listener);
    }

    public interface CityListener {
        void onCitiesLoaded();
    }
}
