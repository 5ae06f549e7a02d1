/*
 * Event kinds, carried in an EnumHolder on EventBus, for podcast changes.
 */
package cn.obvalia.talk.ui.podcast;

public enum  PodcastEvent {
    kUpdatePodcastList,
    kDeletePodcast
}
