// Stand-in for the Flutter engine's messenger: it keeps the channels' handlers by name, so that the
// host's side can send method calls and listen to event channels.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** As the engine: with no handler the call is not implemented; a handler that throws answers an error. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            // Flutter's MethodChannel answers a throwing handler with e.getMessage() and a stack
            // trace; this stub sends e.toString() and no details.
            result.error("error", e.toString(), null);
        }
    }

    /** Returns false when no stream handler is registered on the channel. */
    public boolean listen(String channel, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(null, events);
        }
        return handler != null;
    }

    public void cancel(String channel) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(null);
        }
    }
}
