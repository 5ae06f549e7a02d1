/*
 * Serializable settings for browsing and picking remote photos: the photo list, a maximum count,
 * and flags for the selector, single choice, the local entry and preview, set through chained
 * setters.
 */
package cn.obvalia.talk.ui.utils.picture;

import java.io.Serializable;
import java.util.ArrayList;

import cn.obvalia.talk.image.MediaInfo;

public class RemotePictureOptions implements Serializable{

    private  ArrayList<MediaInfo> photos;
    private  int maxCount;
    private  boolean showSelector;
    private  boolean singleSelect;
    private  boolean showLocalEntry;
    private  boolean previewable;

    /**
     * The selector and single select start off, and previewable and showLocalEntry start false by
     * field default.
     */
    public RemotePictureOptions(ArrayList<MediaInfo> photos, int maxCount) {
        // The list is kept by reference, not copied. Serializing these options needs each
        // MediaInfo in it to be Serializable.
        this.photos = photos;
        this.maxCount = maxCount;
        this.showSelector = false;
        this.singleSelect = false;
    }

    public RemotePictureOptions setShowSelector(boolean showSelector) {
        this.showSelector = showSelector;
        return this;
    }

    /**
     * An alias of setShowSelector; both write the same flag.
     */
    public RemotePictureOptions setSelectable(boolean selectable) {
        return setShowSelector(selectable);
    }

    public RemotePictureOptions setPreviewable(boolean previewable) {
        this.previewable = previewable;
        return this;
    }

    public RemotePictureOptions setShowLocalEntry(boolean showLocalEntry) {
        this.showLocalEntry = showLocalEntry;
        return this;
    }

    public ArrayList<MediaInfo> getPhotos() {
        return photos;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public RemotePictureOptions setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
        return this;
    }

    /**
     * Stored inverted, so allowing multiple turns single select off, and isAllowMultiple reads it
     * back as the negation.
     */
    public RemotePictureOptions setAllowMultiple(boolean allowMultiple) {
        return setSingleSelect(!allowMultiple);
    }

    public boolean isShowSelector() {
        return showSelector;
    }

    public boolean isSingleSelect() {
        return singleSelect;
    }

    public boolean isAllowMultiple() {
        return !singleSelect;
    }

    public boolean isShowLocalEntry() {
        return showLocalEntry;
    }

    public boolean isPreviewable() {
        return previewable;
    }
}
