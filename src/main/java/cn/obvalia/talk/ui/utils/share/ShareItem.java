/*
 * Holds one serializable share target: a message type, a display name and a selected flag that
 * starts false and changes only through setSelected.
 */
package cn.obvalia.talk.ui.utils.share;

import cn.obvalia.talk.chat.message.MessageType;

import java.io.Serializable;

public class ShareItem implements Serializable {

    private MessageType target;
    private String name;
    private boolean selected;

    public ShareItem(MessageType target, String name) {
        this.target = target;
        this.name = name;
        this.selected = false;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public MessageType getTarget() {
        return target;
    }

    public String getName() {
        return name;
    }
}
