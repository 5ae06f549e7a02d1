/*
 * Keeps the list of countries as CountryInfo entries. The constructor reads the downloaded country
 * file from the user session and falls back to the bundled country.json asset when that file is
 * missing or unreadable. It then registers for resource downloads, so a finished kCountry download
 * reloads the list from the file. Each parse replaces the list and then calls onCountriesLoaded on
 * every listener.
 */
package cn.obvalia.talk.account;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.device.ResourceDownloader;

public class CountryManager implements ResourceDownloader.ResourceListener {
    private final CopyOnWriteArraySet<CountryListener> listeners = new CopyOnWriteArraySet<>();
    private final ArrayList<CountryInfo> countries = new ArrayList<>();

    public CountryManager() {
        // The listener set is still empty during construction, so this first parse notifies
        // nobody.
        if (!loadFromCache()) {
            JSONArray jsonCountries = FileUtils.readJsonArrayFromAsset(BaseApplication.getInstance().getAssets(), "country.json", "UTF-8");
            if (null != jsonCountries) {
                parseCountries(jsonCountries);
            }
        }
        ServiceLocator.getUserSession().addListener(this);
    }

    private void parseCountries(JSONArray jsonCountries) {
        countries.clear();
        // One CountryInfo is added per array entry, so the list length equals the array length.
        for (int i = 0; i < jsonCountries.length(); i++) {
            JSONObject jsonObject = jsonCountries.optJSONObject(i);
            CountryInfo country = new CountryInfo();
            country.fromJson(jsonObject);
            countries.add(country);
        }

        for (CountryListener listener : listeners) {
            listener.onCountriesLoaded();
        }
    }

    private boolean loadFromCache() {
        File file = ServiceLocator.getUserSession().getCountryFile();
        if (null != file) {
            JSONArray jsonCountries = FileUtils.readJsonArray(file, "UTF-8");
            if (null != jsonCountries) {
                parseCountries(jsonCountries);
                return true;
            } else {
                // An unreadable file is deleted; the constructor then falls back to the asset,
                // while onResourceReady keeps the current list.
                file.delete();
            }
        }

        return false;
    }

    public ArrayList<CountryInfo> getCountries() {
        // Live list, cleared and refilled on each parse.
        return countries;
    }

    public void addListener(CountryListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onResourceReady(ResourceDownloader.ResourceType resourceType) {
        if (ResourceDownloader.ResourceType.kCountry == resourceType) {
            loadFromCache();
        }
    }

    public void removeListener(CountryListener listener) {
        listeners.remove(listener);
    }


    public interface CountryListener {
        void onCountriesLoaded();
    }
}
