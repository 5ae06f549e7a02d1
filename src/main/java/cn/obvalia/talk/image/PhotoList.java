/*
 * Fetches an owner's photos, adding the owner id to each request, and can prepend header rows
 * before observers are told of a change. On the first notification after construction or refresh,
 * a record built from the owner's avatar goes to the top. When the signed-in user is the owner, an
 * empty record goes above it. The pendingHeader flag stops later notifications from adding these
 * rows again.
 */
package cn.obvalia.talk.image;

import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoList extends JsonCache {

    private boolean pendingHeader = true;
    private GroupMember owner = null;
    private boolean showOwnerHeader = false;

    public PhotoList(GroupMember owner, boolean showOwnerHeader) {
        this.owner = owner;
        this.pendingHeader = true;
        this.showOwnerHeader = showOwnerHeader;
    }

    @Override
    protected Object parseItem(JSONObject o) {
        return parseRecord(o);
    }

    @Override
    public void notifyObservers() {
        if (pendingHeader && showOwnerHeader) {
            // When both rows are added, the order is the empty record, then the owner record, then
            // the fetched photos.
            items.add(0, new PhotoRecord(owner));

            if (ServiceLocator.getHttpClient().getUserId() == owner.getId()) {
                items.add(0, new PhotoRecord());
            }
            pendingHeader = false;
        }
        super.notifyObservers();
    }

    public void setOwner(GroupMember owner) {
        this.owner = owner;
    }

    @Override
    protected void putOffset(JSONObject jsonObject) throws JSONException {
        super.putOffset(jsonObject);
        try {
            // The owner must be set before a request is built.
            jsonObject.put("owner", owner.getId());
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void refresh() {
        pendingHeader = true;
        super.refresh();
    }

    protected PhotoRecord parseRecord(JSONObject o) {
        return new PhotoRecord().fromJson(o);
    }

    @Override
    protected String getKey() {
        return "/media/photo/get";
    }

    // 抛出受检异常而无需声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
