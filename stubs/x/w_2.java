// Stand-in for the media player library (ExoPlayer): a player that decodes nothing. It keeps what
// it is told, and the caller's side reports what a real player would through the report methods,
// which call the registered listeners.
package x;

import android.content.Context;
import android.view.Surface;

import N.H_2;
import q.s_2;
import q.y_2;

import java.util.ArrayList;
import java.util.List;

public final class w_2 {
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    public H_2.a_2 mediaSourceFactory;
    public r_2 loadControl;
    public final List<Listener> listeners = new ArrayList<>();
    public Surface surface;
    public s_2 mediaItem;
    public q.b_2 audioAttributes;
    public boolean handleAudioFocus, playWhenReady, released;
    public int repeatMode;
    public float volume = 1f;
    public y_2 playbackParameters = new y_2(1f);
    public long position, bufferedPosition, duration;
    public int videoWidth, videoHeight;

    public void l(Surface surface) {
        this.surface = surface;
    }

    public void K(s_2 mediaItem) {
        this.mediaItem = mediaItem;
    }

    public void o(q.b_2 audioAttributes, boolean handleAudioFocus) {
        this.audioAttributes = audioAttributes;
        this.handleAudioFocus = handleAudioFocus;
    }

    public void V(Listener listener) {
        listeners.add(listener);
    }

    /** Prepares: the player buffers until the caller's side reports it ready. */
    public void a() {
        setState(STATE_BUFFERING);
    }

    public void k(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public void H(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void i(float volume) {
        this.volume = volume;
    }

    public void e(y_2 playbackParameters) {
        this.playbackParameters = playbackParameters;
    }

    public long r() {
        return bufferedPosition;
    }

    public void T(long position) {
        this.position = position;
    }

    public long U() {
        return position;
    }

    public void release() {
        released = true;
    }

    public void reportBuffering(long bufferedPosition) {
        this.bufferedPosition = bufferedPosition;
        setState(STATE_BUFFERING);
    }

    public void reportReady(int videoWidth, int videoHeight, long duration) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.duration = duration;
        setState(STATE_READY);
    }

    public void reportEnded() {
        setState(STATE_ENDED);
    }

    public void reportError(Exception error) {
        for (Listener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    private void setState(int state) {
        // Notifies on every call, even when the state is unchanged, whereas ExoPlayer reports a
        // state only when it differs from the previous one.
        for (Listener listener : listeners) {
            listener.onPlaybackStateChanged(state);
        }
    }

    public interface Listener {
        void onPlaybackStateChanged(int playbackState);

        /**
         * Takes any Exception here; ExoPlayer passes a PlaybackException.
         */
        void onPlayerError(Exception error);
    }

    public static final class b_2 {
        private final w_2 player = new w_2();

        /**
         * Ignores the context, which ExoPlayer's builder keeps to build the player.
         */
        public b_2(Context context) {
        }

        public b_2 p(H_2.a_2 mediaSourceFactory) {
            player.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public b_2 o(r_2 loadControl) {
            player.loadControl = loadControl;
            return this;
        }

        public w_2 g() {
            return player;
        }
    }
}
