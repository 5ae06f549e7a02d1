/*
 * Settings for the local picture picker: single or multiple choice, a default limit of nine,
 * cropping, a camera entry, an original-image toggle, orientation, and the usage the picker is
 * opened for.
 */
package cn.obvalia.talk.ui.utils.picture;

import java.io.Serializable;

/**
 * 选图参数
 */
public class PictureSelectOptions implements Serializable {

    /**
     * 单选
     */
    public boolean singleChoice = false;


    /**
     * 最多选择图片个数
     */
    public int maxCount = 9;

    /**
     * 是否允许裁剪
     */
    public boolean allowCrop = false;

    /**
     * 是否允许选择多张
     */
    public boolean allowMultiSelect = true;

    /**
     * 是否显示相机入口
     */
    public boolean showCamera = false;

    /**
     * 是否显示原图
     */
    public boolean showOriginal = true;

    /**
     * 是否横屏显示
     */
    public boolean landscape = false;

    /**
     * 使用场景
     */
    public Usage usage = Usage.kDefault;

    public PictureSelectOptions() {
        singleChoice = false;
    }

    /**
     * Where the picker is used from; it stays kDefault unless set.
     */
    public enum Usage {
        kDefault,
        kPhotoAlbumImage,
        kInnerPhoto,
        kChatImage,
    }
}
