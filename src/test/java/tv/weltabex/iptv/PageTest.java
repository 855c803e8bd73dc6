/*
 * Base for the app tests. Before each test it registers a pass-through H.264 decoder with
 * Robolectric, starts a MediaServer and launches MainActivity through Launcher; after each test it
 * closes every launched activity and stops the server. The helpers read the app from the outside:
 * call sends NativePlayer methods, events and waitFor read listener answers while moving the
 * clock, and container, player and view find the native player's views by position and text.
 */
package tv.weltabex.iptv;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The app launched as the start launches it, a local media server, and the page's side of the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTest {
    MainActivity activity;
    MediaServer server;

    @Before
    public void launchApp() throws Exception {
        // Host set-up: a pass-through H.264 decoder, so the player selects and renders the video.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
        baseline.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline;
        baseline.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("pass.avc")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {baseline})
                        .setColorFormats(new int[] {21}).build()).build());
        // The decoder copies each input buffer to its output unchanged, with 65536-byte buffers on
        // both sides.
        ShadowMediaCodec.addDecoder("pass.avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        server = new MediaServer();
        activity = Launcher.launch(MainActivity.class);
    }

    @After
    public void close() {
        Launcher.closeAll();
        server.close();
    }

    /** Calls a NativePlayer method with the given option names and values; returns the answer. */
    JSONObject call(String method, Object... options) throws Exception {
        JSONObject values = new JSONObject();
        // Options alternate name and value; for example call("play", "url", u, "title", "One")
        // sends {"url": u, "title": "One"}.
        for (int i = 0; i < options.length; i += 2) values.put((String) options[i], options[i + 1]);
        return Launcher.call(activity, "NativePlayer", method, values);
    }

    /** The data of every event that reached a listener, oldest first. */
    static List<String> events(String listener) {
        List<String> events = new ArrayList<>();
        // A zero idle first lets main-thread work that is already due deliver pending events.
        Launcher.idle(Duration.ZERO);
        try {
            for (JSONObject answer : Launcher.answers(listener)) events.add(answer.getJSONObject("data").toString());
        } catch (Exception error) {
            throw new AssertionError(error);
        }
        return events;
    }

    static boolean has(String listener, String data) {
        return events(listener).contains(data);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 3000 rounds of 10 ms device time plus 10 ms real sleep, about 30 s of device time;
        // the condition is checked before each round and once more at the end.
        for (int round = 0; round < 3000 && !condition.getAsBoolean(); round++) {
            Launcher.idle(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met");
    }

    String lastScript() {
        List<String> scripts = Launcher.scripts();
        return scripts.get(scripts.size() - 1);
    }

    FrameLayout container() {
        ViewGroup root = activity.findViewById(android.R.id.content);
        // The player container is taken to be the last child of the content root.
        return (FrameLayout) root.getChildAt(root.getChildCount() - 1);
    }

    ExoPlayer player() {
        // The container's first child is the PlayerView.
        return (ExoPlayer) ((PlayerView) container().getChildAt(0)).getPlayer();
    }

    /** The view whose text starts with the given text, shown or not; null when there is none. */
    TextView view(String text) {
        return view(shown -> shown.startsWith(text));
    }

    TextView view(Predicate<String> text) {
        return find(container(), text);
    }

    private static TextView find(ViewGroup group, Predicate<String> text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Depth-first in child order, so the first matching TextView wins even when a later
            // one matches exactly.
            if (child instanceof TextView && text.test(((TextView) child).getText().toString())) return (TextView) child;
            if (child instanceof ViewGroup) {
                TextView nested = find((ViewGroup) child, text);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    static boolean shown(View view) {
        // Checks only the view's own visibility, unlike isShown, which also needs every ancestor
        // to be visible.
        return view.getVisibility() == View.VISIBLE;
    }
}
