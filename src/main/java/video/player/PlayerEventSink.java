/*
 * Each report becomes a new map whose "event" key names it, along with its values; e.g.
 * bufferingUpdate(4000) sends {event: bufferingUpdate, position: 4000}. Errors go on as error
 * envelopes rather than maps. onListen and onCancel only swap the buffer's downstream, so reports
 * may be sent before the player's event channel has a listener.
 */
package video.player;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.EventChannel;

/**
 * Turns a player's reports into events on its EventChannel. Events wait in a BufferingEventSink
 * until a listener is set.
 */
final class PlayerEventSink implements EventChannel.StreamHandler {
    private final BufferingEventSink sink = new BufferingEventSink();

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        sink.setDownstream(events);
    }

    @Override
    public void onCancel(Object arguments) {
        sink.setDownstream(null);
    }

    void initialized(int width, int height, long duration, int rotationCorrection) {
        Map<String, Object> event = event("initialized");
        event.put("width", width);
        event.put("height", height);
        // The duration stays a long, so listeners get a Long, while width and height arrive as
        // Integers; tests build their expected maps the same way.
        event.put("duration", duration);
        event.put("rotationCorrection", rotationCorrection);
        sink.success(event);
    }

    void completed() {
        sink.success(event("completed"));
    }

    void bufferingUpdate(long bufferedPosition) {
        Map<String, Object> event = event("bufferingUpdate");
        // The position is boxed as a Long, so tests compare it with 4000L and not 4000.
        event.put("position", bufferedPosition);
        sink.success(event);
    }

    void error(String code, String message, Object details) {
        sink.error(code, message, details);
    }

    /**
     * Every event gets its own mutable map, so maps already sent are never changed by a later
     * report.
     */
    private static Map<String, Object> event(String name) {
        Map<String, Object> event = new HashMap<>();
        event.put("event", name);
        return event;
    }
}
