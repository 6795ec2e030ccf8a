/*
 * Subclasses such as RtspSource keep the url given at construction and provide from it a q.s_2 and
 * an H_2.a_2. Only the H_2.a_2 needs an Android Context.
 */
package video.player;

import N.H_2;

import android.content.Context;

/**
 * Where a player's media comes from: the media item and the factory that builds its source.
 */
abstract class PlayerSource {
    final String url;

    PlayerSource(String url) {
        this.url = url;
    }

    abstract q.s_2 createMediaSource();

    abstract H_2.a_2 createMediaSourceFactory(Context context);
}
