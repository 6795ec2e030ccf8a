/*
 * Handles three method-channel calls by running media work on one background thread and replying
 * on the main thread. onMethodCall picks a handler by method name. Each handler checks its
 * required arguments on the calling thread, then queues a task on the single-thread executor, so
 * calls run one at a time in arrival order. Image calls decode the image, downscale it and encode
 * it as JPEG through compressBitmap. The video call checks the file and copies it, sending
 * progress to the shared ProgressStreamHandler. Replies and errors are posted to the main looper.
 */
package app.compress

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min

class ImageVideoCompressor(
    private val context: Context,
    private val events: ProgressStreamHandler,
) : MethodChannel.MethodCallHandler {
    /**
     * There is a single worker thread, so queued jobs never overlap.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "compressImageBytes" -> compressImageBytes(call, result)
            "compressImageFile" -> compressImageFile(call, result)
            "compressVideo" -> compressVideo(call, result)
            else -> result.notImplemented()
        }
    }

    fun shutdown() {
        executor.shutdownNow()
    }

    private fun compressImageBytes(call: MethodCall, result: MethodChannel.Result) {
        val bytes = call.argument<ByteArray>("bytes")
        // Missing or empty bytes are rejected at once on the calling thread, and nothing is
        // queued.
        if (bytes == null || bytes.isEmpty()) {
            result.error("INVALID_ARGUMENT", "bytes are required", null)
            return
        }

        executor.execute {
            try {
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: throw IllegalStateException("Unable to decode image")
                // When size or quality arguments are absent they fall back to 1920, 1080 and 85.
                val maxWidth = call.argument<Int>("maxWidth") ?: 1920
                val maxHeight = call.argument<Int>("maxHeight") ?: 1080
                val quality = call.argument<Int>("quality") ?: 85
                val compressed = compressBitmap(bitmap, maxWidth, maxHeight, quality)
                // The reply is posted to the main thread rather than sent from the worker thread.
                mainHandler.post { result.success(compressed) }
            } catch (e: Exception) {
                postError(result, "IMAGE_COMPRESSION_ERROR", e.message ?: "Image compression failed")
            }
        }
    }

    private fun compressImageFile(call: MethodCall, result: MethodChannel.Result) {
        val sourcePath = call.argument<String>("sourcePath")
        val targetPath = call.argument<String>("targetPath")
        if (sourcePath.isNullOrBlank() || targetPath.isNullOrBlank()) {
            result.error("INVALID_ARGUMENT", "sourcePath and targetPath are required", null)
            return
        }

        executor.execute {
            try {
                val bitmap = BitmapFactory.decodeFile(sourcePath)
                    ?: throw IllegalStateException("Unable to decode image")
                val maxWidth = call.argument<Int>("maxWidth") ?: 1920
                val maxHeight = call.argument<Int>("maxHeight") ?: 1080
                val quality = call.argument<Int>("quality") ?: 85
                val compressed = compressBitmap(bitmap, maxWidth, maxHeight, quality)
                val output = File(targetPath)
                // Missing parent directories are created, and FileOutputStream replaces any
                // existing target file.
                output.parentFile?.mkdirs()
                FileOutputStream(output).use { it.write(compressed) }
                mainHandler.post { result.success(output.absolutePath) }
            } catch (e: Exception) {
                postError(result, "IMAGE_COMPRESSION_ERROR", e.message ?: "Image compression failed")
            }
        }
    }

    private fun compressVideo(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path")
        val outputPath = call.argument<String>("outputPath")
        val id = call.argument<String>("id") ?: ""
        if (path.isNullOrBlank() || outputPath.isNullOrBlank()) {
            result.error("INVALID_ARGUMENT", "path and outputPath are required", null)
            return
        }

        executor.execute {
            try {
                val input = File(path)
                // A missing path or a directory is reported as VIDEO_NOT_FOUND before any metadata
                // check.
                if (!input.exists() || !input.isFile) {
                    postError(result, "VIDEO_NOT_FOUND", "Video file not found")
                    return@execute
                }

                // Unreadable media makes this throw, and the catch below turns that into
                // COMPRESSION_ERROR.
                checkVideoMetadata(path)
                val output = File(outputPath)
                output.parentFile?.mkdirs()

                // Opening an output stream on the input file would truncate it before it is read,
                // so the same path is returned unchanged with progress 1.0.
                if (input.absolutePath == output.absolutePath) {
                    events.reportProgress(id, 1.0)
                    postPath(result, output.absolutePath)
                    return@execute
                }

                copyVideo(input, output, id)
                events.reportProgress(id, 1.0)

                // Keep the original unless the copy is at least 5% smaller
                val finalPath = if (output.length() * 100 < input.length() * 95) {
                    output.absolutePath
                } else {
                    output.delete()
                    input.absolutePath
                }
                postPath(result, finalPath)
            } catch (e: Exception) {
                postError(result, "COMPRESSION_ERROR", e.message ?: "Video compression failed")
            }
        }
    }

    private fun copyVideo(input: File, output: File, id: String) {
        // The total is floored at 1 so the division below never uses zero. An empty file hits end
        // of stream on the first read and reports nothing here.
        val total = input.length().coerceAtLeast(1L)
        var copied = 0L
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)

        input.inputStream().use { source ->
            output.outputStream().use { target ->
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) {
                        break
                    }
                    target.write(buffer, 0, read)
                    copied += read
                    // Progress is reported after each chunk as a running fraction: 4096 of 16384
                    // bytes gives 0.25.
                    events.reportProgress(id, copied.toDouble() / total.toDouble())
                }
            }
        }
    }

    private fun compressBitmap(
        bitmap: Bitmap,
        maxWidth: Int,
        maxHeight: Int,
        quality: Int,
    ): ByteArray {
        val widthRatio = maxWidth.toFloat() / bitmap.width.toFloat()
        val heightRatio = maxHeight.toFloat() / bitmap.height.toFloat()
        // A 3840x2160 image with the defaults 1920x1080 gets ratios 0.5 and 0.5, so scale is 0.5.
        // An 800x600 image gets ratios above 1, so scale is 1 and no resize happens.
        val scale = min(1f, min(widthRatio, heightRatio)).coerceAtLeast(0.01f)
        val resized = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else {
            bitmap
        }

        val output = ByteArrayOutputStream()
        // Quality is clamped, so 0 becomes 1 and 150 becomes 100.
        resized.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), output)
        if (resized !== bitmap) {
            resized.recycle()
        }
        // The source bitmap is also recycled, so callers must not touch it after this returns.
        bitmap.recycle()
        return output.toByteArray()
    }

    // setDataSource throws when the file is not readable media
    private fun checkVideoMetadata(path: String) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        } finally {
            // Releasing in finally frees the retriever even when setDataSource throws.
            retriever.release()
        }
    }

    private fun postPath(result: MethodChannel.Result, path: String) {
        // A successful video call replies with a map keyed compressedFilePath. The image calls
        // reply with bytes or a bare path.
        mainHandler.post { result.success(mapOf("compressedFilePath" to path)) }
    }

    private fun postError(result: MethodChannel.Result, code: String, message: String) {
        mainHandler.post { result.error(code, message, null) }
    }
}
