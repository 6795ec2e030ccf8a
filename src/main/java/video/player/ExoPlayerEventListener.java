/*
 * Follows the w_2 player's playback state and errors and passes them to a PlayerEventSink.
 * Buffering sends the value of player.r() as a bufferingUpdate, the ready state sends the video's
 * size and duration, ended sends completed, and an error goes out as a VideoError carrying the
 * exception's message.
 */
package video.player;

import x.w_2;

/**
 * Turns ExoPlayer's reports into the player's events. Only the first ready state sends
 * initialized.
 */
final class ExoPlayerEventListener implements w_2.Listener {
    private final w_2 player;
    private final PlayerEventSink events;
    /**
     * Set on the first ready state and never cleared, so going back to ready after buffering sends
     * no second initialized; VideoPlayerTest reports ready twice and expects a single event.
     */
    private boolean initialized = false;

    ExoPlayerEventListener(w_2 player, PlayerEventSink events) {
        this.player = player;
        this.events = events;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == w_2.STATE_BUFFERING) {
            events.bufferingUpdate(player.r());
        } else if (playbackState == w_2.STATE_READY && !initialized) {
            initialized = true;
            // The rotation correction is always sent as 0.
            events.initialized(player.videoWidth, player.videoHeight, player.duration, 0);
        } else if (playbackState == w_2.STATE_ENDED) {
            events.completed();
        }
    }

    @Override
    public void onPlayerError(Exception error) {
        events.error("VideoError", error.getMessage(), null);
    }
}
