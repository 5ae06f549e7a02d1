// Stand-in for the Netease live player SDK (com.netease.neliveplayer), which is not served: the
// player type and the listener interfaces through which it reports.
package com.netease.neliveplayer;

public interface NELivePlayer {
    interface OnBufferingUpdateListener {
        void onBufferingUpdate(NELivePlayer player, int percent);
    }

    interface OnCompletionListener {
        void onCompletion(NELivePlayer player);
    }

    interface OnErrorListener {
        boolean onError(NELivePlayer player, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(NELivePlayer player, int what, int extra);
    }

    interface OnPreparedListener {
        void onPrepared(NELivePlayer player);
    }
}
