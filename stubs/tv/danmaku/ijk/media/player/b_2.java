// Stand-in for the media player library (IjkMediaPlayer): the player interface, and the shapes of
// the listeners that IjkMediaPlayer calls.
package tv.danmaku.ijk.media.player;

public interface b_2 {
    int a();

    int b();

    long getDuration();

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(b_2 player);
    }

    interface OnCompletionListener {
        void onCompletion(b_2 player);
    }

    interface OnErrorListener {
        boolean onError(b_2 player, int what, int extra);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(b_2 player, int percent);
    }
}
