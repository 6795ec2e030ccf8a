// Stand-in for the media player library (ExoPlayer): the RTSP media source's factory.
package androidx.media3.exoplayer.rtsp;

import N.H_2;

public final class RtspMediaSource {
    /**
     * Empty here, while media3's RtspMediaSource.Factory builds RTSP media sources.
     */
    public static final class Factory implements H_2.a_2 {
    }
}
