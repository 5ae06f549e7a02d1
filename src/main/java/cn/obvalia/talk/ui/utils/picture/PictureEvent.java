package cn.obvalia.talk.ui.utils.picture;

/**
 * Picture selection events, posted on the EventBus inside an EnumHolder whose value is the
 * ArrayList of selected local picture paths.
 */
public enum PictureEvent {
    /**
     * Pictures were picked for a photo grid, a cover or an attachment.
     */
    kInnerPhotoSelected,
    /**
     * Pictures were picked to be sent as chat or live-room messages.
     */
    kMessageImageSelected,
}
