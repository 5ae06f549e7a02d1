package cn.obvalia.talk.ui.widget.voice;

/**
 * State of the shared VoicePlayer, reported to its StatusListeners. kPreparing lasts from play
 * until the source is ready, kPause keeps the player for a later resume, and kIdle means no player.
 */
public enum PlaybackState {
    kIdle,
    kPreparing,
    kPlaying,
    kPause
}
