/*
 * Lists three actions: start a comment, delete a comment, start playback.
 */
package cn.obvalia.talk.ui.directbroadcasting;

public enum DirectBroadcastingAction {
    kStartComment,
    kDeleteComment,
    kStartPlayback
}
