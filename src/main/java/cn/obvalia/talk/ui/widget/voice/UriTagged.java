/*
 * Something that can report the URI tag it belongs to.
 */
package cn.obvalia.talk.ui.widget.voice;

public interface UriTagged {
    String getUriTag();
}
