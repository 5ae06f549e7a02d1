package cn.obvalia.talk.ui.utils.picture;

import java.io.Serializable;
import java.util.ArrayList;

import cn.obvalia.talk.image.MediaInfo;

/**
 * Defaults to no selector and multi-select. Setters return this so they chain after the
 * constructor. The photo list is kept as given, not copied.
 */
public class RemotePictureOptions implements Serializable{

    private  ArrayList<MediaInfo> photos;
    private  int position;
    private  boolean showSelector;
    private  boolean singleSelect;

    public RemotePictureOptions(ArrayList<MediaInfo> photos, int position) {
        this.photos = photos;
        this.position = position;
        this.showSelector = false;
        this.singleSelect = false;
    }

    public RemotePictureOptions setShowSelector(boolean showSelector) {
        this.showSelector = showSelector;
        return this;
    }

    public ArrayList<MediaInfo> getPhotos() {
        return photos;
    }

    public int getPosition() {
        return position;
    }

    public RemotePictureOptions setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
        return this;
    }

    public boolean isShowSelector() {
        return showSelector;
    }

    public boolean isSingleSelect() {
        return singleSelect;
    }
}
