/*
 * Connects the compression code to Flutter while the plugin is attached to an engine. On attach,
 * setup creates one ProgressStreamHandler and hands it to an ImageVideoCompressor, so progress
 * from video copies reaches the event channel. The compressor answers method-channel calls. On
 * detach, the worker thread is stopped, both channel handlers are cleared and every field is
 * nulled.
 */
package app.compress

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class CompressPlugin : FlutterPlugin {

    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    private var handler: ImageVideoCompressor? = null
    private var streamHandler: ProgressStreamHandler? = null

    private fun setup(messenger: BinaryMessenger, context: Context) {
        // The same stream handler instance must be shared by the compressor and the event channel,
        // or progress events would reach no listener.
        val progressStreamHandler = ProgressStreamHandler()
        val imageVideoCompressor = ImageVideoCompressor(context, progressStreamHandler)
        this.methodChannel = MethodChannel(messenger, "flutter_mm_core/media_compressor").also {
            it.setMethodCallHandler(imageVideoCompressor)
        }
        this.eventChannel = EventChannel(messenger, "flutter_mm_core/media_compressor/events").also {
            it.setStreamHandler(progressStreamHandler)
        }
        streamHandler = progressStreamHandler
        handler = imageVideoCompressor
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        setup(binding.binaryMessenger, binding.applicationContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The executor is shut down before handlers are removed, so no new work is queued on a
        // compressor that is being discarded.
        handler?.shutdown()
        methodChannel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        handler = null
        streamHandler = null
        methodChannel = null
        eventChannel = null
    }
}
