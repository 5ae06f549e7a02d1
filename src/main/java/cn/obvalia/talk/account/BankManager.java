/*
 * Keeps the list of banks as ShareCategory entries. The constructor reads the downloaded bank file
 * from the user session and falls back to the bundled bank.json asset when that file is missing or
 * unreadable. It then registers for resource downloads, so a finished kBank download reloads the
 * list from the file. Each parse replaces the list and then calls onBanksLoaded on every listener.
 */
package cn.obvalia.talk.account;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;

import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.ShareCategory;
import cn.obvalia.talk.device.ResourceDownloader;

public class BankManager implements ResourceDownloader.ResourceListener {
    private final CopyOnWriteArraySet<BankListener> listeners = new CopyOnWriteArraySet<>();
    private final ArrayList<ShareCategory> banks = new ArrayList<>();

    public BankManager() {
        // The listener set is still empty during construction, so this first parse notifies
        // nobody.
        if (!loadFromCache()) {
            JSONArray order = FileUtils.readJsonArrayFromAsset(BaseApplication.getInstance().getAssets(), "bank.json", "UTF-8");
            if (null != order) {
                parseBanks(order);
            }
        }
        ServiceLocator.getUserSession().addListener(this);
    }

    private void parseBanks(JSONArray orders) {
        banks.clear();
        for (int i = 0; i < orders.length(); i++) {
            banks.add(new ShareCategory().fromJson(orders.optJSONObject(i)));
        }

        for (BankListener listener : listeners) {
            listener.onBanksLoaded();
        }
    }

    private boolean loadFromCache() {
        File file = ServiceLocator.getUserSession().getBankFile();
        if (null != file) {
            JSONArray jsonLocations = FileUtils.readJsonArray(file, "UTF-8");
            if (null != jsonLocations) {
                parseBanks(jsonLocations);
                return true;
            } else {
                // An unreadable file is deleted; the constructor then falls back to the asset,
                // while onResourceReady keeps the current list.
                file.delete();
            }
        }

        return false;
    }

    public ArrayList<ShareCategory> getBanks() {
        // Live list, cleared and refilled on each parse.
        return banks;
    }

    public void addListener(BankListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onResourceReady(ResourceDownloader.ResourceType resourceType) {
        if (ResourceDownloader.ResourceType.kBank == resourceType) {
            loadFromCache();
        }
    }

    public void removeListener(BankListener listener) {
        listeners.remove(listener);
    }


    public interface BankListener {
        void onBanksLoaded();
    }
}
