/*
 * Drives CompressPlugin through the messenger the same way ExampleHost does. Each test attaches
 * the plugin, listens on its progress channel and sends calls whose replies ExampleHost.call waits
 * for. The tests fix how images are scaled into limits and re-encoded as JPEG. They also fix how
 * video compression reports progress and keeps its input, and which error code each bad input
 * gets. JUnit makes a new instance for each test, so every test starts with a fresh messenger,
 * plugin and event list.
 */
package app.compress;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import host.ExampleHost;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompressPluginTest {
    private static final String EVENTS = "flutter_mm_core/media_compressor/events";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(
            RuntimeEnvironment.getApplication(), messenger, new TextureRegistry());
    private final CompressPlugin plugin = new CompressPlugin();
    /**
     * With a null channel name the sink keeps events but prints nothing.
     */
    private final ExampleHost.Events events = new ExampleHost.Events(null);

    @Before
    public void attach() {
        plugin.onAttachedToEngine(binding);
        // listen returns false when no stream handler is on the channel, so this fails if
        // attaching did not register the progress channel.
        assertTrue(messenger.listen(EVENTS, events));
    }

    /**
     * Takes keys and values in turn; e.g. call("m", "bytes", b, "quality", 50) sends {bytes: b,
     * quality: 50}. An odd count throws ArrayIndexOutOfBoundsException at the last key.
     */
    private ExampleHost.Reply call(String method, Object... keysAndValues) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return ExampleHost.call(messenger, "flutter_mm_core/media_compressor", method, arguments);
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bitmap is blank but encoded losslessly as PNG, so the input has an exact size and
        // nothing else matters.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void assertJpegSize(byte[] jpeg, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        // Type and size are compared as one string so a failure shows both; bytes that do not
        // decode leave outMimeType null and the width and height -1.
        assertEquals("image/jpeg " + width + "x" + height, options.outMimeType + " " + options.outWidth + "x" + options.outHeight);
    }

    private File file(String name, byte[] bytes) throws Exception {
        // The rule's folder is made new for each test and deleted after it.
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void compressImageBytesFitsInsideTheLimitsAndNeverEnlarges() throws Exception {
        // 400x300 into 200x200 scales by min(200/400, 200/300) = 0.5, giving 200x150 with the
        // aspect ratio kept.
        assertJpegSize((byte[]) call("compressImageBytes", "bytes", png(400, 300), "maxWidth", 200,
                "maxHeight", 200, "quality", 50).value, 200, 150);
        // With no limits given, 4000x1000 must come out as 1920x480, which is a scale of 0.48 that
        // keeps the 4:1 ratio.
        assertJpegSize((byte[]) call("compressImageBytes", "bytes", png(4000, 1000)).value, 1920, 480);
        // 100x50 already fits, and it keeps its size because images are never enlarged.
        assertJpegSize((byte[]) call("compressImageBytes", "bytes", png(100, 50)).value, 100, 50);
    }

    @Test
    public void compressImageFileWritesTheJpegInNewFolders() throws Exception {
        File source = file("in.png", png(300, 600));
        // Neither a nor b exists yet, so the plugin has to create the parent folders before
        // writing.
        File target = new File(folder.getRoot(), "a/b/out.jpg");
        ExampleHost.Reply reply = call("compressImageFile", "sourcePath", source.getPath(),
                "targetPath", target.getPath(), "maxWidth", 100, "maxHeight", 100);
        // The reply is the target's absolute path even though a plain path was sent. 300x600 into
        // 100x100 scales by 1/6, giving 50x100.
        assertEquals(target.getAbsolutePath(), reply.value);
        assertJpegSize(Files.readAllBytes(target.toPath()), 50, 100);
    }

    @Test
    public void compressVideoReportsProgressUntilCancelledAndKeepsTheInputUnlessFivePercentSmaller() throws Exception {
        // The file is all zero bytes; the test relies only on its size.
        File input = file("in.mp4", new byte[100_000]);
        File output = new File(folder.getRoot(), "out/out.mp4");
        Map<String, String> kept = Map.of("compressedFilePath", input.getAbsolutePath());
        // The copy is as large as the input, so the input is kept and the copy removed.
        assertEquals(kept, call("compressVideo", "path", input.getPath(), "outputPath", output.getPath(), "id", "v1").value);
        assertFalse(output.exists());
        // More than two events means progress was reported along the way, and the last event must
        // be 1.0 for id v1.
        assertTrue(events.received.size() > 2);
        assertEquals(Map.of("id", "v1", "progress", 1.0), events.received.get(events.received.size() - 1));

        // The list is cleared so the next call's events can be compared on their own.
        events.received.clear();
        // With outputPath equal to path, the input must survive at its full 100 000 bytes. A
        // missing id is reported as "", and only the final 1.0 event arrives.
        assertEquals(kept, call("compressVideo", "path", input.getPath(), "outputPath", input.getPath()).value);
        assertEquals(100_000, input.length());
        assertEquals(List.of(Map.of("id", "", "progress", 1.0)), events.received);

        // Once the stream is cancelled no more events reach the sink, so the count stays at the
        // one event left from the call before.
        messenger.cancel(EVENTS);
        call("compressVideo", "path", input.getPath(), "outputPath", output.getPath());
        assertEquals(1, events.received.size());
    }

    @Test
    public void errorsNameWhatWentWrongAndDetachUnregisters() throws Exception {
        File text = file("text.txt", "not a picture".getBytes());
        // A missing or empty byte array, a blank targetPath and an empty video path all give
        // INVALID_ARGUMENT. The blank target wins even though the source is not an image.
        assertEquals("INVALID_ARGUMENT", call("compressImageBytes").code);
        assertEquals("INVALID_ARGUMENT", call("compressImageBytes", "bytes", new byte[0]).code);
        assertEquals("INVALID_ARGUMENT", call("compressImageFile", "sourcePath", text.getPath(), "targetPath", " ").code);
        assertEquals("INVALID_ARGUMENT", call("compressVideo", "path", "", "outputPath", "out.mp4").code);
        // Bytes or a file that do not decode as an image give IMAGE_COMPRESSION_ERROR.
        assertEquals("IMAGE_COMPRESSION_ERROR", call("compressImageBytes", "bytes", "xyz".getBytes()).code);
        assertEquals("IMAGE_COMPRESSION_ERROR", call("compressImageFile", "sourcePath", text.getPath(),
                "targetPath", folder.getRoot() + "/t.jpg").code);
        assertEquals("VIDEO_NOT_FOUND", call("compressVideo", "path", folder.getRoot() + "/none.mp4",
                "outputPath", folder.getRoot() + "/o.mp4").code);
        // Robolectric's retriever then throws for the text file, so the plugin meets a file that
        // exists but cannot be read as video.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(text.getPath()), new IllegalArgumentException());
        File output = new File(folder.getRoot(), "o.mp4");
        assertEquals("COMPRESSION_ERROR", call("compressVideo", "path", text.getPath(), "outputPath", output.getPath()).code);
        // The failed compression leaves no output file behind.
        assertFalse(output.exists());
        // A method the plugin does not know is answered as not implemented.
        assertEquals("not implemented", call("resize").text);

        // After detaching, even a valid call finds no handler and is not implemented, and the
        // progress channel can no longer be listened to.
        plugin.onDetachedFromEngine(binding);
        assertEquals("not implemented", call("compressImageBytes", "bytes", png(10, 10)).text);
        assertFalse(messenger.listen(EVENTS, events));
    }

}
