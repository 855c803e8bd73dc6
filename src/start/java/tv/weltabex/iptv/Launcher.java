/*
 * Drives the app under Robolectric from the outside. launch prepares the host (device clock, a
 * WebView package, a media content provider) and then builds the activity from a launcher intent,
 * while PageWebView records every script the bridge evaluates. post wraps a plugin call in the
 * bridge's message format and hands it to the "androidBridge" JavaScript interface. call, listen
 * and answers then read the replies back out of the recorded scripts by callback id. idle advances
 * the main looper in small steps so that background threads keep up, and closeAll must follow
 * every launch because launched keeps each controller until then.
 */
package tv.weltabex.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginHandle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

import tv.weltabex.iptv.stubs.MediaStoreProvider;

/**
 * The start: launches MainActivity under Robolectric, the host here, as Android's launcher does,
 * and prints what the app did. Run it with
 * {@code mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false}.
 * The tests enter the app the same way and speak to the plugins as the page does.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Host set-up: the WebView records every script the app sends to the page. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static and shared by every WebView, so it fills across activities; only launch clears
         * it. It is copy-on-write so that the loops in answers and scripts() work on a stable
         * snapshot even if a script arrives while they run.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recording before delegating keeps the order in which the app sent scripts, which
            // lastScript and answers depend on.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Static, so callback ids stay unique across activities and tests in one JVM; the first id is
     * "1" and the counter is never reset.
     */
    private static int callbackCount = 0;
    /**
     * Keeps controllers until closeAll, which is the only place activities are driven to destroy.
     */
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    /** What the app has sent to the page so far. */
    public static List<String> scripts() {
        return new ArrayList<>(PageWebView.scripts);
    }

    /** Starts the activity from a MAIN/LAUNCHER intent: create, start, resume. */
    public static <T extends MainActivity> T launch(Class<T> activityClass) {
        // Clearing first means scripts() and answers() see only what this launch and later calls
        // sent; anything recorded for an activity launched earlier in the same test is lost too.
        PageWebView.scripts.clear();
        // Host set-up: the device clock reads today's date, not the host's start at zero.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Registers a WebView package with the host so that queries for the current WebView
        // package return this name and version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The test MediaStoreProvider serves the "media" authority from the host's external
        // storage directory, so the media URIs the app writes resolve to real files there;
        // PlayerTest reads the exported M3U back from Download under it.
        ProviderInfo media = new ProviderInfo();
        media.authority = "media";
        MediaStoreProvider mediaStore = new MediaStoreProvider(Environment.getExternalStorageDirectory());
        mediaStore.attachInfo(RuntimeEnvironment.getApplication(), media);
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        // MAIN plus LAUNCHER is the intent the system launcher sends; setup() takes the activity
        // through create, start, resume and visible.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        launched.add(controller);
        // A zero idle runs the main-thread tasks that are already due, such as those posted during
        // resume, without moving the clock.
        idle(Duration.ZERO);
        return controller.get();
    }

    /** Pauses, stops and destroys every activity launched so far, as Android does when they close. */
    public static void closeAll() {
        // Each controller goes through pause, stop and destroy in launch order; clearing
        // afterwards makes a second closeAll do nothing.
        for (ActivityController<?> controller : launched) controller.pause().stop().destroy();
        launched.clear();
    }

    /**
     * Lets the app's main thread run while the clock moves on by the given time, in 10 ms steps,
     * so that the player's own threads keep pace with it.
     */
    public static void idle(Duration duration) {
        // Example: idle(25 ms) idles 10 ms with 25 left, then 10 ms with 15 left, then 5 ms
        // because 5 is below the step, and returns. idle(ZERO) idles zero once and returns.
        Duration step = Duration.ofMillis(10);
        for (Duration left = duration; ; left = left.minus(step)) {
            shadowOf(Looper.getMainLooper()).idleFor(left.compareTo(step) < 0 ? left : step);
            if (left.compareTo(step) <= 0) return;
            try {
                // One real millisecond per 10 ms of device time lets the player's real threads
                // run; an interrupt fails the test as an AssertionError.
                Thread.sleep(1);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /** Sends a plugin call as the page does, through the bridge's message handler; returns its callback id. */
    public static String post(MainActivity activity, String plugin, String method, JSONObject options)
            throws Exception {
        String callbackId = String.valueOf(++callbackCount);
        // This is the message shape the bridge's MessageHandler parses; a null options argument
        // becomes an empty object, so the message always carries one.
        JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
        // Posting straight to the bridge's "androidBridge" interface reaches the plugin the way
        // the page's script would, without running any page JavaScript.
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
                .postMessage(message.toString());
        return callbackId;
    }

    /** Calls a plugin method as the page does and waits for the answer the page gets. */
    public static JSONObject call(MainActivity activity, String plugin, String method, JSONObject options)
            throws Exception {
        String callbackId = post(activity, plugin, method, options);
        // Up to 500 rounds of 2 ms real sleep plus 1 ms device time, so it gives up after about
        // 500 ms of device time and at least a second of real time.
        for (int round = 0; round < 500; round++) {
            List<JSONObject> answers = answers(callbackId);
            // Only the first answer under the id is returned; later ones, such as events, are left
            // for answers().
            if (!answers.isEmpty()) return answers.get(0);
            Thread.sleep(2);
            idle(Duration.ofMillis(1));
        }
        throw new AssertionError("no answer to " + plugin + "." + method);
    }

    /** Listens to a NativePlayer event as the page does; its events come back under the returned id. */
    public static String listen(MainActivity activity, String event) throws Exception {
        // The returned id is the one that addListener's events come back under. The 20 ms idle
        // lets the registration be handled before the test triggers anything.
        String callbackId = post(activity, "NativePlayer", "addListener", new JSONObject().put("eventName", event));
        idle(Duration.ofMillis(20));
        return callbackId;
    }

    /** Every answer the page got for one callback, oldest first; events come back this way. */
    public static List<JSONObject> answers(String callbackId) throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        for (String script : PageWebView.scripts) {
            // Only replies from the bridge carry callback ids; page events such as dispatchEvent
            // scripts are skipped.
            if (!script.startsWith("window.Capacitor.fromNative(")) continue;
            // 28 is the length of "window.Capacitor.fromNative(", and the last character dropped
            // is its closing parenthesis, leaving the JSON object.
            JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
            if (callbackId.equals(answer.optString("callbackId"))) answers.add(answer);
        }
        return answers;
    }

    /**
     * Not an assertion test: after 3 s of device time it prints each plugin's class and method
     * count, or "not registered", followed by every script sent to the page.
     */
    @Test
    public void start() {
        MainActivity activity = launch(MainActivity.class);
        idle(Duration.ofSeconds(3));
        for (String id : new String[] {"NativePlayer", "NativeHttp"}) {
            PluginHandle plugin = activity.getBridge().getPlugin(id);
            System.out.println("plugin " + id + ": "
                    + (plugin == null ? "not registered" : plugin.getPluginClass().getName()
                    + ", " + plugin.getMethods().size() + " methods"));
        }
        for (String script : scripts()) System.out.println("page <- " + script);
    }
}
