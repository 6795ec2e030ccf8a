// Stand-in for the media player library (IjkMediaPlayer): a player that decodes nothing. It keeps
// what it is told, and the caller's side reports what a real player would through the report
// methods, which call the listeners that were set.
package tv.danmaku.ijk.media.player;

import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

public final class IjkMediaPlayer implements b_2 {
    /** The library whose JNI profiling runs, or null. */
    public static String profiledLibrary;

    /** Options by "category:name". */
    public final Map<String, Object> options = new HashMap<>();
    public String dataSource;
    public Surface surface;
    public boolean prepared, playing, looping, released;
    public float leftVolume = 1f, rightVolume = 1f, speed = 1f;
    public long position;
    private int videoWidth, videoHeight;
    private long duration;
    private OnVideoSizeChangedListener onVideoSizeChanged;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnBufferingUpdateListener onBufferingUpdate;

    public static void C(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
        profiledLibrary = libName;
    }

    public static void native_profileEnd() {
        profiledLibrary = null;
    }

    public void J(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void I(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void G(String path) {
        dataSource = path;
    }

    /** Prepares asynchronously: the caller's side reports the video size once it is ready. */
    public void E() {
        if (dataSource == null) {
            throw new IllegalStateException("No data source");
        }
        prepared = true;
    }

    public void L(Surface surface) {
        this.surface = surface;
    }

    public void o(OnVideoSizeChangedListener listener) {
        onVideoSizeChanged = listener;
    }

    public void m(OnCompletionListener listener) {
        onCompletion = listener;
    }

    public void n(OnErrorListener listener) {
        onError = listener;
    }

    public void l(OnBufferingUpdateListener listener) {
        onBufferingUpdate = listener;
    }

    public void M() {
        playing = true;
    }

    public void D() {
        playing = false;
    }

    public void H(boolean looping) {
        this.looping = looping;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }

    public void K(float speed) {
        this.speed = speed;
    }

    public void seekTo(long position) {
        this.position = position;
    }

    /**
     * Returns the last seek target, which stays fixed while playing, where IjkMediaPlayer reports
     * a position that advances during playback.
     */
    public long getCurrentPosition() {
        return position;
    }

    @Override
    public int a() {
        return videoWidth;
    }

    @Override
    public int b() {
        return videoHeight;
    }

    @Override
    public long getDuration() {
        // Zero until reportVideoSize sets it; IjkMediaPlayer reads the duration from the prepared
        // media.
        return duration;
    }

    public void F() {
        released = true;
    }

    public void reportVideoSize(int videoWidth, int videoHeight, long duration) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.duration = duration;
        onVideoSizeChanged.onVideoSizeChanged(this);
    }

    public void reportBuffering(int percent) {
        onBufferingUpdate.onBufferingUpdate(this, percent);
    }

    public void reportCompletion() {
        onCompletion.onCompletion(this);
    }

    public boolean reportError(int what, int extra) {
        return onError.onError(this, what, extra);
    }
}
