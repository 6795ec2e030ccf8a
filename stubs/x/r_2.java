// Stand-in for the media player library (ExoPlayer): a load control, built by b_2.
package x;

public final class r_2 {
    /** Minimum and maximum buffer, buffer for playback, and for playback after a rebuffer, in ms. */
    public final int[] bufferDurationsMs;

    private r_2(int[] bufferDurationsMs) {
        this.bufferDurationsMs = bufferDurationsMs;
    }

    public static final class b_2 {
        private int[] bufferDurationsMs;

        public b_2 c(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                     int bufferForPlaybackAfterRebufferMs) {
            // No range checks here, unlike ExoPlayer's builder, which rejects inconsistent buffer
            // durations.
            bufferDurationsMs = new int[] {minBufferMs, maxBufferMs, bufferForPlaybackMs,
                    bufferForPlaybackAfterRebufferMs};
            return this;
        }

        public r_2 a() {
            return new r_2(bufferDurationsMs);
        }
    }
}
