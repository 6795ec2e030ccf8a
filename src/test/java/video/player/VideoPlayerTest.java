/*
 * Builds VideoPlayer instances directly with a shared texture, sink and activity and reads their
 * private exoPlayer and ijkPlayer fields by reflection. It then checks the controls and events
 * each kind of player passes on. In these tests only the HTTPS .mp4 clip uses the w_2 player. An
 * https .m3u8 stream, loopback http, rtsp and a file address all get IjkMediaPlayer. The last two
 * tests cover BufferingEventSink on its own and the plugin's routing by texture id over the
 * messenger.
 */
package video.player;

import static org.junit.Assert.*;

import android.app.Activity;

import androidx.media3.exoplayer.rtsp.RtspMediaSource;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.ExampleHost;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import x.w_2;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private final TextureRegistry.SurfaceTextureEntry texture = new TextureRegistry().createSurfaceTexture();
    private final PlayerEventSink sink = new PlayerEventSink();
    private final ExampleHost.Events events = new ExampleHost.Events(null);
    private final PlaybackOptions options = new PlaybackOptions();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private VideoPlayer create(String url) {
        // This runs again on every create, which in the loop test sets the same downstream each
        // time.
        sink.onListen(null, events);
        return VideoPlayer.create(activity, RuntimeEnvironment.getApplication(), sink, texture, new RtspSource(url), url, options);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(VideoPlayer player, String name) throws Exception {
        Field field = VideoPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(player);
    }

    private static Map<String, Object> initialized(int width, int height, long duration) {
        // Built the way PlayerEventSink.initialized builds its map, with duration as a Long and
        // rotationCorrection 0, so equals matches.
        return Map.of("event", "initialized", "width", width, "height", height, "duration", duration, "rotationCorrection", 0);
    }

    @Test
    public void httpPlaysThroughExoPlayerUntilDisposed() throws Exception {
        // Set before create so the new player reads it; the w_2 player must then not handle audio
        // focus.
        options.mixWithOthers = true;
        VideoPlayer player = create("HTTPS://media.example.com/clip.mp4");
        w_2 exo = field(player, "exoPlayer");
        // The upper-case scheme is kept as given in the media item's uri.
        assertEquals("HTTPS://media.example.com/clip.mp4", exo.mediaItem.uri);
        assertTrue(exo.mediaSourceFactory instanceof RtspMediaSource.Factory);
        // These are the four buffer durations, in ms, that the player's load control must be
        // given.
        assertArrayEquals(new int[] {15000, 50000, 2500, 5000}, exo.loadControl.bufferDurationsMs);
        assertFalse(exo.handleAudioFocus);

        player.play();
        player.setLooping(true);
        // Out-of-range values are clamped, so volume 1.5 reaches the player as 1f, and looping
        // shows as repeatMode 2.
        player.setVolume(1.5);
        player.setSpeed(1.25);
        // seekTo takes an int, but getPosition returns a long, so 1500 comes back as 1500L.
        player.seekTo(1500);
        assertEquals(List.of(true, 2, 1f, 1.25f, 1500L),
                List.of(exo.playWhenReady, exo.repeatMode, exo.volume, exo.playbackParameters.speed, player.getPosition()));
        // The expected events start with a bufferingUpdate of 0 from before any report. Then come
        // 4000 from the buffering report, 4000 again from sendBufferedPosition, a single
        // initialized although ready is reported twice, completed, and the error as a string.
        exo.reportBuffering(4000);
        player.sendBufferedPosition();
        for (int i = 0; i < 2; i++) {
            exo.reportReady(640, 360, 90000);
        }
        exo.reportEnded();
        exo.reportError(new RuntimeException("source lost"));
        assertEquals(List.of(Map.of("event", "bufferingUpdate", "position", 0L), Map.of("event", "bufferingUpdate", "position", 4000L),
                Map.of("event", "bufferingUpdate", "position", 4000L),
                initialized(640, 360, 90000), Map.of("event", "completed"), "error VideoError source lost"), events.received);

        player.dispose();
        // A pause after dispose must not reach the released player, so playWhenReady stays true
        // from the earlier play().
        player.pause();
        assertTrue(exo.released && texture.released && exo.playWhenReady);
        // A disposed player reports position 0.
        assertEquals(0, player.getPosition());
    }

    @Test
    public void everyOtherAddressPlaysThroughIjkMediaPlayer() throws Exception {
        for (String url : new String[] {"https://a.example.com/live.m3u8", "http://127.0.0.1/v.mp4",
                "http://localhost:8080/v.mp4", "rtsp://camera.example.com/live", "file:///v.mp4"}) {
            VideoPlayer player = create(url);
            assertNull(field(player, "exoPlayer"));
            IjkMediaPlayer ijk = field(player, "ijkPlayer");
            // Every address must get no w_2 player, and the ijk player must be prepared with the
            // address as its data source.
            assertTrue(ijk.prepared && url.equals(ijk.dataSource));
            assertEquals(30000000L, ijk.options.get("1:timeout"));
            // Every address gets the same timeout option, and only addresses without m3u8 get an
            // analyzeduration option.
            assertEquals(url.contains("m3u8") ? null : 1000000L, ijk.options.get("1:analyzeduration"));
        }
        // None of these creations sends an event.
        assertTrue(events.received.isEmpty());
        // A null url sends a single VideoError event that says there is no data source.
        create(null);
        assertEquals(List.of("error VideoError No data source"), events.received);
    }

    @Test
    public void ijkControlsAndEventsReachThePlayerUntilDisposed() throws Exception {
        VideoPlayer player = create("rtsp://camera.example.com/live");
        IjkMediaPlayer ijk = field(player, "ijkPlayer");
        // profiledLibrary must name libijkplayer.so after create and be null again after dispose.
        assertEquals("libijkplayer.so", IjkMediaPlayer.profiledLibrary);
        player.play();
        player.setLooping(true);
        // Volume -0.2 is clamped to 0f, speed 2 passes through, and brightness 1.5 reaches the
        // activity window's screenBrightness as 1f.
        player.setVolume(-0.2);
        player.setSpeed(2);
        player.seekTo(3000);
        player.setBrightness(1.5);
        assertEquals(List.of(true, true, 0f, 2f, 3000L, 1f), List.of(ijk.playing, ijk.looping, ijk.leftVolume, ijk.speed,
                player.getPosition(), activity.getWindow().getAttributes().screenBrightness));

        // With a duration of 200000, a buffering report of 25 becomes position 50000, that is
        // 200000 × 25 / 100.
        ijk.reportVideoSize(1280, 720, 200000);
        ijk.reportBuffering(25);
        ijk.reportCompletion();
        // The error listener must return true, and the message carries both numbers.
        assertTrue(ijk.reportError(-10000, 0));
        assertEquals(List.of(initialized(1280, 720, 200000), Map.of("event", "bufferingUpdate", "position", 50000L),
                Map.of("event", "completed"), "error VideoError IJKPlayer error: -10000, 0"), events.received);

        player.dispose();
        player.pause();
        // As with the w_2 player, a pause after dispose leaves playing true.
        assertTrue(ijk.released && ijk.playing);
        assertNull(IjkMediaPlayer.profiledLibrary);
    }

    @Test
    public void eventsWaitForAListenerAndStopAtTheEndOfTheStream() {
        // Events sent before any downstream is set are held, then delivered in order once one is
        // set.
        BufferingEventSink buffer = new BufferingEventSink();
        buffer.success("first");
        // An error is held too and keeps its place among the successes.
        buffer.error("E", "lost", null);
        assertTrue(events.received.isEmpty());
        buffer.setDownstream(events);
        buffer.endOfStream();
        // Anything sent after endOfStream is dropped, so "late" never arrives.
        buffer.success("late");
        assertEquals(List.of("first", "error E lost", "end of stream"), events.received);
    }

    @Test
    public void pluginCreatesAndControlsPlayersByTextureId() throws Exception {
        // A fresh messenger and binding, so the channels in this test are its own.
        BinaryMessenger messenger = new BinaryMessenger();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(
                RuntimeEnvironment.getApplication(), messenger, new TextureRegistry());
        VideoPlayerPlugin plugin = new VideoPlayerPlugin();
        plugin.onAttachedToEngine(binding);
        String channel = "flutter_mm_core/video_player";
        assertEquals(0L, ExampleHost.call(messenger, channel, "create", Map.of("uri", "https://a.example.com/v.mp4")).value);
        // textureId is sent as Integer 0 here and as Long 0L below, and both must find the same
        // player.
        ExampleHost.call(messenger, channel, "seekTo", Map.of("textureId", 0, "position", 700));
        // position answers with the seek target, 700, as a Long.
        assertEquals(700L, ExampleHost.call(messenger, channel, "position", Map.of("textureId", 0L)).value);
        assertTrue(messenger.listen(channel + "/events/0", events));
        // The two events sent before anyone listened, including the buffered update from position,
        // are delivered on listen.
        assertEquals(2, events.received.size());
        plugin.onDetachedFromEngine(binding);
        // After detach the method channel has no handler, so the messenger answers not
        // implemented.
        assertEquals("not implemented", ExampleHost.call(messenger, channel, "play", Map.of("textureId", 0)).text);
    }
}
