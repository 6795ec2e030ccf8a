/*
 * Wraps a Flutter EventChannel sink so that success, error and end-of-stream calls made before any
 * listener exists are kept and replayed in order once setDownstream supplies the real sink. Every
 * incoming call appends to one shared queue and then tries a flush. Flush does nothing while
 * downstream is null; otherwise it forwards the whole queue and clears it. Errors and
 * end-of-stream are stored as marker objects so a single list keeps their relative order.
 */
package video.player;

import java.util.ArrayList;

import io.flutter.plugin.common.EventChannel;

/**
 * Buffering EventSink that queues events until a downstream sink is set.
 */
final class BufferingEventSink implements EventChannel.EventSink {

    /**
     * Events wait here in arrival order until a downstream sink is set, then replay through the
     * matching success, error or endOfStream call.
     */
    private final ArrayList<Object> pendingEvents = new ArrayList<>();
    private EventChannel.EventSink downstream;
    private boolean done = false;

    @Override
    public void success(Object event) {
        bufferEvent(event);
        flush();
    }

    @Override
    public void error(String code, String message, Object details) {
        bufferEvent(new ErrorEvent(code, message, details));
        flush();
    }

    @Override
    public void endOfStream() {
        bufferEvent(new EndOfStreamSignal());
        flush();
        // done is set only after the flush, so the end-of-stream marker itself is still queued
        // and, with a downstream present, delivered.
        done = true;
    }

    /**
     * Once done is set, events are dropped here, so nothing after endOfStream is ever queued or
     * delivered.
     */
    private void bufferEvent(Object event) {
        if (done) {
            return;
        }
        pendingEvents.add(event);
    }

    public void setDownstream(EventChannel.EventSink downstream) {
        this.downstream = downstream;
        flush();
    }

    private void flush() {
        if (downstream == null) {
            return;
        }
        for (Object event : pendingEvents) {
            if (event instanceof EndOfStreamSignal) {
                downstream.endOfStream();
            } else if (event instanceof ErrorEvent) {
                ErrorEvent errorEvent = (ErrorEvent) event;
                downstream.error(errorEvent.code, errorEvent.message, errorEvent.details);
            } else {
                downstream.success(event);
            }
        }
        // Clearing after the loop keeps a downstream set later from receiving already delivered
        // events a second time.
        pendingEvents.clear();
    }

    static class EndOfStreamSignal {
    }

    private static class ErrorEvent {
        String code;
        String message;
        Object details;

        ErrorEvent(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }
    }
}
