/*
 * Forwards progress updates to whichever Flutter listener is currently subscribed.
 */
package app.compress

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

class ProgressStreamHandler : EventChannel.StreamHandler {
    private var sink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    fun reportProgress(id: String, progress: Double) {
        // The sink is read when the posted task runs on the main thread, so updates after cancel
        // are dropped. Progress is clamped to 0..1.
        mainHandler.post {
            sink?.success(
                mapOf(
                    "id" to id,
                    "progress" to progress.coerceIn(0.0, 1.0),
                ),
            )
        }
    }
}
