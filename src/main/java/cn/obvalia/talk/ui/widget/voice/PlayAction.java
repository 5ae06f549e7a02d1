/*
 * Four playback commands that a voice view can ask for: start, pause, continue and stop.
 */
package cn.obvalia.talk.ui.widget.voice;

public enum PlayAction {
    kStart,
    kPause,
    kContinue,
    kStop
}
