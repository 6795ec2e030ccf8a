/*
 * Registers a method channel when attached to an engine and keeps the players it creates in a map
 * keyed by texture id. A create call makes a surface texture, an event channel named after that
 * texture's id and a VideoPlayer, and answers with the id. Every later call finds its player
 * through the textureId argument. The activity from onAttachedToActivity goes to each new player,
 * so attach it before create. Detaching from the engine disposes all players and removes the
 * method handler.
 */
package video.player;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

/**
 * The video player's start: each call goes to the player named by its textureId.
 */
public final class VideoPlayerPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    /**
     * The key is the surface texture's id, which also ends each player's event channel name; e.g.
     * the first player in VideoPlayerTest has id 0 and events on .../events/0.
     */
    private final Map<Long, VideoPlayer> players = new HashMap<>();
    /**
     * Kept from onAttachedToEngine; create takes the texture registry, messenger and application
     * context from it.
     */
    private FlutterPluginBinding binding;
    private MethodChannel methodChannel;
    private Activity activity;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        this.binding = binding;
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "flutter_mm_core/video_player");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        for (VideoPlayer player : players.values()) {
            player.dispose();
        }
        players.clear();
        // Once the handler is removed, the messenger answers later calls on this channel as not
        // implemented, as the last call in VideoPlayerTest shows.
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        // Players created after this are given a null activity.
        activity = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // create is handled first because it is the only method that has no textureId to look up.
        if (call.method.equals("create")) {
            create(call, result);
            return;
        }
        // The id may arrive as any Number (Integer 0 or Long 0L in VideoPlayerTest), so it is
        // widened with longValue() to match the Long keys; a get with an Integer would find
        // nothing.
        Number textureId = call.argument("textureId");
        VideoPlayer player = textureId == null ? null : players.get(textureId.longValue());
        switch (call.method) {
            case "play":
                player.play();
                break;
            case "pause":
                player.pause();
                break;
            case "setLooping":
                player.setLooping(call.argument("looping"));
                break;
            case "setVolume":
                // Reading the value as a Number accepts both Integer and Double, so a volume of 1
                // becomes 1.0.
                player.setVolume(call.<Number>argument("volume").doubleValue());
                break;
            case "setBrightness":
                player.setBrightness(call.<Number>argument("brightness").doubleValue());
                break;
            case "setPlaybackSpeed":
                player.setSpeed(call.<Number>argument("speed").doubleValue());
                break;
            case "seekTo":
                // intValue() truncates, so a position of 700.9 seeks to 700.
                player.seekTo(call.<Number>argument("position").intValue());
                break;
            case "position":
                // position first pushes the buffered position out as a bufferingUpdate event, then
                // answers with the current position. It returns early so the success(null) below
                // is not sent as a second answer.
                player.sendBufferedPosition();
                result.success(player.getPosition());
                return;
            case "dispose":
                player.dispose();
                // The player is disposed before it leaves the map, and after that its textureId
                // finds no player.
                players.remove(textureId.longValue());
                break;
            default:
                // Returning here skips the success(null) below, so each call gets exactly one
                // answer.
                result.notImplemented();
                return;
        }
        // Every control method that leaves the switch answers with a null success.
        result.success(null);
    }

    private void create(MethodCall call, MethodChannel.Result result) {
        String uri = call.argument("uri");
        PlaybackOptions options = new PlaybackOptions();
        // Boolean.TRUE.equals turns a missing or non-Boolean mixWithOthers into false.
        options.mixWithOthers = Boolean.TRUE.equals(call.argument("mixWithOthers"));
        TextureRegistry.SurfaceTextureEntry entry = binding.getTextureRegistry().createSurfaceTexture();
        PlayerEventSink events = new PlayerEventSink();
        // The event channel has its handler before the player is built, so events the player sends
        // before Dart listens are held in the sink's buffer.
        new EventChannel(binding.getBinaryMessenger(), "flutter_mm_core/video_player/events/" + entry.id())
                .setStreamHandler(events);
        // Every uri is wrapped in an RtspSource whatever its scheme, and the uri is also passed on
        // by itself.
        players.put(entry.id(), VideoPlayer.create(activity, binding.getApplicationContext(), events, entry,
                new RtspSource(uri), uri, options));
        // The answer is the texture id as a long; the first player in VideoPlayerTest gets 0L.
        result.success(entry.id());
    }
}
