/*
 * Runs the host side of a Flutter app under Robolectric and replays a script of commands against
 * the video player and compressor plugins. Both plugins are attached to one messenger and the
 * video plugin gets an activity. Then each line of the file is echoed and run as a listen, call or
 * random command. call() sends a method call and waits for its Reply, and Events records what
 * arrives on an event channel. The tests reuse both helpers. At the end the plugins are detached
 * in the reverse order.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.compress.CompressPlugin;
import app.random.IntGenerator;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;
import video.player.VideoPlayerPlugin;

/**
 * README's example: does the Flutter host's part under Robolectric, then plays the lines of the
 * file named by -Dcalls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        // Both plugins register their channels on this one messenger, and call() and listen go
        // through it, so every channel named in the script is looked up here.
        BinaryMessenger messenger = new BinaryMessenger();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(
                RuntimeEnvironment.getApplication(), messenger, new TextureRegistry());
        // setup() takes the activity through create, start and resume, so it has a window whose
        // attributes a player can change.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CompressPlugin compress = new CompressPlugin();
        VideoPlayerPlugin video = new VideoPlayerPlugin();
        // Both plugins are attached before the loop so their channels exist when the script runs;
        // the video plugin also needs the activity before any create call, since create passes it
        // to each new player.
        compress.onAttachedToEngine(binding);
        video.onAttachedToEngine(binding);
        // The lambda serves as the ActivityPluginBinding, which here declares only getActivity.
        video.onAttachedToActivity(() -> activity);

        // The script file is named by the calls system property; without -Dcalls, Paths.get(null)
        // throws NullPointerException.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            System.out.println("> " + line);
            // A blank line trims to "" and splits into the single word "", which matches no
            // command, so it is only echoed; unknown commands are echoed and skipped too.
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("listen")) {
                messenger.listen(words[1], new Events(words[1]));
            } else if (words[0].equals("call")) {
                Map<String, Object> arguments = new HashMap<>();
                // Words from the fourth on are key=value pairs; e.g. "call
                // flutter_mm_core/video_player seekTo textureId=0 position=700" sends {textureId:
                // 0, position: 700}. The limit of 2 keeps later '=' in the value, and a word
                // without '=' throws ArrayIndexOutOfBoundsException.
                for (int i = 3; i < words.length; i++) {
                    String[] pair = words[i].split("=", 2);
                    arguments.put(pair[0], value(pair[1]));
                }
                // If no answer came before call() gave up, text is still null and this prints
                // "null".
                System.out.println(call(messenger, words[1], words[2], arguments).text);
            } else if (words[0].equals("random")) {
                // "random 3" prints three ints; a count of 0 or less prints none.
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    System.out.println(IntGenerator.FallbackGenerator.nextInt());
                }
            }
        }
        // Detaching the video plugin from the engine disposes every player it still holds.
        video.onDetachedFromActivity();
        video.onDetachedFromEngine(binding);
        compress.onDetachedFromEngine(binding);
    }

    private static Object value(String text) throws Exception {
        if (text.matches("-?\\d+")) {
            return Integer.valueOf(text);
        } else if (text.matches("-?\\d*\\.\\d+")) {
            return Double.valueOf(text);
        } else if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        return text.startsWith("@") ? Files.readAllBytes(Paths.get(text.substring(1))) : text;
    }

    /** Sends a method call as the engine would, and idles the main looper until its reply is there. */
    public static Reply call(BinaryMessenger messenger, String channel, String method,
                             Map<String, Object> arguments) throws InterruptedException {
        Reply reply = new Reply();
        messenger.send(channel, new MethodCall(method, arguments), reply);
        // Any of Reply's three callbacks sets text, even success(null), which ends the wait.
        // Otherwise the loop idles the main looper and sleeps 5 ms for at most 10 000 rounds,
        // about 50 seconds, and then returns the reply with text still null.
        for (int i = 0; reply.text == null && i < 10_000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return reply;
    }

    private static String show(Object value) {
        // Byte arrays such as compressed images are shown only by length, e.g. "2048 bytes",
        // rather than by content.
        return value instanceof byte[] ? ((byte[]) value).length + " bytes" : String.valueOf(value);
    }

    /**
     * A success sets value and an error sets code, and every callback sets the printable text that
     * call() waits for.
     */
    public static final class Reply implements MethodChannel.Result {
        public Object value;
        public String code;
        public String text;

        @Override
        public void success(Object result) {
            value = result;
            text = "reply: " + show(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            text = "error: " + errorCode + " " + errorMessage;
        }

        @Override
        public void notImplemented() {
            text = "not implemented";
        }
    }

    /** Keeps the events that reach a listener; with a channel name it prints each one too. */
    public static final class Events implements EventChannel.EventSink {
        /**
         * Events arrive in order, and errors and end of stream are stored as strings, so tests can
         * compare received with a plain list of maps and strings.
         */
        public final List<Object> received = new ArrayList<>();
        private final String channel;

        public Events(String channel) {
            this.channel = channel;
        }

        @Override
        public void success(Object event) {
            received.add(event);
            if (channel != null) {
                System.out.println("event " + channel + ": " + show(event));
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // An error is recorded through success as "error <code> <message>", so it lands in
            // received and prints like any event; the details are dropped.
            success("error " + errorCode + " " + errorMessage);
        }

        @Override
        public void endOfStream() {
            success("end of stream");
        }
    }
}
