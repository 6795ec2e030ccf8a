/*
 * Backs one Flutter video texture with either an ExoPlayer-based player or an IjkMediaPlayer,
 * chosen once by create from the URL. Both paths render into a Surface built from the texture
 * entry's SurfaceTexture and report through the shared PlayerEventSink. Each control method checks
 * exoPlayer first and falls back to ijkPlayer. Each constructor sets only one of them. dispose
 * releases the texture, the surface and whichever player exists, after which control calls do
 * nothing.
 */
package video.player;

import N.H_2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import io.flutter.view.TextureRegistry;

import q.y_2;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import x.w_2;

final class VideoPlayer {
    private w_2 exoPlayer;
    private IjkMediaPlayer ijkPlayer;
    private final PlayerEventSink eventSink;
    private final TextureRegistry.SurfaceTextureEntry textureEntry;
    private Surface surface;
    private final PlaybackOptions options;
    private Activity activity;

    /**
     * ExoPlayer path: the player is built first, and the surface made from the texture is then
     * handed to it.
     */
    VideoPlayer(Activity activity, Context context, PlayerEventSink events, TextureRegistry.SurfaceTextureEntry textureEntry, PlayerSource source, PlaybackOptions options) {
        this.activity = activity;
        this.eventSink = events;
        this.textureEntry = textureEntry;
        this.options = options;

        exoPlayer = createExoPlayer(context, source);
        surface = new Surface(textureEntry.surfaceTexture());
        exoPlayer.l(surface);
    }

    /**
     * IjkPlayer path: options are set before the url is given. Any exception is logged and sent to
     * Flutter as a VideoError, but setupPlayer still runs afterwards, so the surface and callbacks
     * are attached even after a failure.
     */
    VideoPlayer(Activity activity, PlayerEventSink events, TextureRegistry.SurfaceTextureEntry textureEntry,
                PlayerSource source, String url, PlaybackOptions options) {
        this.activity = activity;
        this.eventSink = events;
        this.textureEntry = textureEntry;
        this.options = options;

        ijkPlayer = new IjkMediaPlayer();
        try {
            // 设置协议白名单
            ijkPlayer.J(1, "protocol_whitelist", "async,cache,crypto,file,http,https,ijkhttphook,ijkinject,ijklivehook,ijklongurl,ijksegment,ijktcphook,pipe,rtp,tcp,tls,udp,ijkurlhook,data");
            
            // 设置连接超时（微秒）- 30秒
            ijkPlayer.I(1, "timeout", 30000000L);
            
            // 失败后自动重连
            ijkPlayer.I(1, "reconnect", 1L);
            
            // 禁用 Range 检测
            ijkPlayer.I(1, "http-detect-range-support", 0L);
            
            // 设置用户代理
            ijkPlayer.J(1, "user_agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36");

            // 播放器设置：硬件解码、丢帧、准备完成后不自动播放
            ijkPlayer.I(4, "mediacodec", 1L);
            ijkPlayer.I(4, "framedrop", 1L);
            ijkPlayer.I(4, "start-on-prepared", 0L);

            // 只对非m3u8流应用这些设置
            if (url != null && !url.toLowerCase().contains("m3u8")) {
                // 设置最大分析时长
                ijkPlayer.I(1, "analyzeduration", 1000000L);
                // 设置最大分析大小
                ijkPlayer.I(1, "probesize", 65536L);
            }

            ijkPlayer.G(url);
            ijkPlayer.E();
        } catch (Exception e) {
            Log.wtf("VideoPlayer", "Error setting data source: " + e.getMessage());
            this.eventSink.error("VideoError", e.getMessage(), null);
        }
        setupPlayer();
    }

    /**
     * Chooses the backend. Plain http or https URLs that are neither HLS nor loopback go to
     * ExoPlayer. Everything else goes to IjkMediaPlayer after the static setup below. This
     * includes null and any URL containing m3u8.
     */
    static VideoPlayer create(Activity activity, Context context, PlayerEventSink events,
                            TextureRegistry.SurfaceTextureEntry textureEntry, PlayerSource source, String url, PlaybackOptions options) {
        // 如果是网络URL，优先使用ExoPlayer
        if (isNetworkUrl(url)) {
            return new VideoPlayer(activity, context, events, textureEntry, source, options);
        }
    
        IjkMediaPlayer.C(null);
        
        // 开启 JNI 监控
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        // The profiling begun above is ended in dispose only on the IjkPlayer branch, which
        // matches this path.
        return new VideoPlayer(activity, events, textureEntry, source, url, options);
    }

    /**
     * Builds the player from the source's own media source factory and a custom load control, then
     * gives it the source's media. It hands an ExoPlayerEventListener both the player and
     * eventSink. The second argument of the call after the media is the negation of mixWithOthers.
     */
    private w_2 createExoPlayer(Context context, PlayerSource source) {
        H_2.a_2 mediaSourceFactory = source.createMediaSourceFactory(context);

        x.r_2 loadControl = new x.r_2.b_2()
                .c(15000, 50000, 2500, 5000)
                .a();

        w_2 exoPlayer = new w_2.b_2(context)
                .p(mediaSourceFactory)
                .o(loadControl)
                .g();

        exoPlayer.K(source.createMediaSource());
        exoPlayer.o(
                new q.b_2.e_2()
                        .b(3)
                        .a(),
                !options.mixWithOthers);
        exoPlayer.V(new ExoPlayerEventListener(exoPlayer, eventSink));
        exoPlayer.a();

        return exoPlayer;
    }

    private static void applyOptions(boolean mixWithOthers) {
    }

    /**
     * Creates the Surface for the IjkPlayer path and passes method references for the size change,
     * completion, error and buffering handlers below, which turn native events into
     * PlayerEventSink calls.
     */
    private void setupPlayer() {
        surface = new Surface(textureEntry.surfaceTexture());
        ijkPlayer.L(surface);
        applyOptions(options.mixWithOthers);
        
        ijkPlayer.o(this::onVideoSizeChanged);
        ijkPlayer.m(this::onCompletion);
        ijkPlayer.n(this::onError);
        ijkPlayer.l(this::onBufferingUpdate);
    }

    /**
     * Every size change sends initialized with width, height and duration, with a fixed 0 as the
     * last argument.
     */
    private void onVideoSizeChanged(tv.danmaku.ijk.media.player.b_2 mediaPlayer) {
        int videoWidth = mediaPlayer.a();
        int videoHeight = mediaPlayer.b();
        long duration = mediaPlayer.getDuration();
        eventSink.initialized(videoWidth, videoHeight, duration, 0);
    }

    private void onCompletion(tv.danmaku.ijk.media.player.b_2 mediaPlayer) {
        eventSink.completed();
    }

    /**
     * what and extra are only formatted into text: what 1 and extra -110 give "IJKPlayer error: 1,
     * -110".
     */
    private boolean onError(tv.danmaku.ijk.media.player.b_2 mediaPlayer, int what, int extra) {
        String errorMessage = "IJKPlayer error: " + what + ", " + extra;
        Log.wtf("VideoPlayer", errorMessage);
        eventSink.error("VideoError", errorMessage, null);
        return true;
    }

    /**
     * Converts the buffered percentage into a position in the same unit as getDuration: duration
     * 120000 at 25 percent gives 30000. Multiplying before dividing in long arithmetic keeps small
     * percentages from truncating to 0.
     */
    private void onBufferingUpdate(tv.danmaku.ijk.media.player.b_2 mediaPlayer, int percent) {
        long duration = mediaPlayer.getDuration();
        long bufferedPosition = (duration * percent) / 100;
        eventSink.bufferingUpdate(bufferedPosition);
    }

    /**
     * Lowercases first, so the checks ignore case. HLS and loopback hosts are rejected before the
     * scheme test, so an https URL containing localhost still returns false.
     */
    private static boolean isNetworkUrl(String url) {
        if (url == null) return false;
        url = url.toLowerCase();
        // 排除 HLS 流，交给 IjkPlayer 播放
        if (url.contains("m3u8")) return false;
        // 排除本地地址
        if (url.contains("127.0.0.1") || url.contains("localhost")) return false;
        return url.startsWith("http://") || url.startsWith("https://");
    }

    void play() {
        if (exoPlayer != null) {
            exoPlayer.k(true);
        } else if (ijkPlayer != null) {
            ijkPlayer.M();
        }
    }

    void pause() {
        if (exoPlayer != null) {
            exoPlayer.k(false);
        } else if (ijkPlayer != null) {
            ijkPlayer.D();
        }
    }

    void setLooping(boolean looping) {
        if (exoPlayer != null) {
            exoPlayer.H(looping ? 2 : 0);
        } else if (ijkPlayer != null) {
            ijkPlayer.H(looping);
        }
    }

    void setVolume(double volume) {
        // Clamps to the 0..1 range before either backend sees it: 1.5 becomes 1.0 and -0.2 becomes
        // 0.0. IjkPlayer gets the same value for both channels.
        float bracketedValue = (float) Math.max(0.0, Math.min(1.0, volume));
        if (exoPlayer != null) {
            exoPlayer.i(bracketedValue);
        } else if (ijkPlayer != null) {
            ijkPlayer.setVolume(bracketedValue, bracketedValue);
        }
    }

    /**
     * Does nothing without an activity. The window change is posted to the UI thread because
     * Android window attributes must be changed there.
     */
    void setBrightness(double brightness) {
        if (activity == null) return;
        float bracketedValue = (float) Math.max(0.0, Math.min(1.0, brightness));
        activity.runOnUiThread(() -> setScreenBrightness(bracketedValue));
    }

    /**
     * Reads, edits and writes back the whole LayoutParams, because setAttributes applies the full
     * set of window attributes.
     */
    private void setScreenBrightness(float brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = brightness;
        window.setAttributes(layoutParams);
    }

    void setSpeed(double value) {
        if (exoPlayer != null) {
            exoPlayer.e(new y_2((float) value));
        } else if (ijkPlayer != null) {
            ijkPlayer.K((float) value);
        }
    }

    /**
     * Only the ExoPlayer path reports on request; the IjkPlayer path reports buffering through
     * onBufferingUpdate instead.
     */
    void sendBufferedPosition() {
        if (exoPlayer != null) {
            eventSink.bufferingUpdate(exoPlayer.r());
        }
    }

    void seekTo(int location) {
        if (exoPlayer != null) {
            exoPlayer.T(location);
        } else if (ijkPlayer != null) {
            ijkPlayer.seekTo(location);
        }
    }

    /**
     * Returns 0 once dispose has set both players to null.
     */
    long getPosition() {
        if (exoPlayer != null) {
            return exoPlayer.U();
        } else if (ijkPlayer != null) {
            return ijkPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Releases the texture entry and surface first, then whichever player exists, and sets it to
     * null so later control calls do nothing. Native profiling ends only on the IjkPlayer branch,
     * pairing with create.
     */
    void dispose() {
        textureEntry.release();
        if (surface != null) {
            surface.release();
        }
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        } else if (ijkPlayer != null) {
            ijkPlayer.F();
            ijkPlayer = null;
            // 关闭 JNI 监控
            IjkMediaPlayer.native_profileEnd();
        }
    }
}
