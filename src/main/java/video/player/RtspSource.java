/*
 * Plays an RTSP address by passing the URL to PlayerSource and supplying the media3 RTSP media
 * source factory that the player builder uses.
 */
package video.player;

import N.H_2;

import android.content.Context;

import androidx.media3.exoplayer.rtsp.RtspMediaSource;

final class RtspSource extends PlayerSource {

    RtspSource(String rtspUrl) {
        super(rtspUrl);
    }

    @Override
    q.s_2 createMediaSource() {
        return new q.s_2.c_2().h(url).a();
    }

    @Override
    H_2.a_2 createMediaSourceFactory(Context context) {
        return new RtspMediaSource.Factory();
    }
}
