package tv.weltabex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class PlayerTest extends PageTest {

    @Test
    public void playShowsThePlayerWithItsBadgeAndReportsItsStates() throws Exception {
        String states = Launcher.listen(activity, "playerState");
        String reconnecting = Launcher.listen(activity, "reconnecting");
        call("play", "url", server.url("/a/channel.ts"), "title", "One", "logo", server.url("/logo.png"),
                "currentTitle", "News", "currentTime", "20:00", "nextTitle", "Film", "nextTime", "21:00");
        assertTrue(shown(container()));
        assertEquals("One\n20:00  News\nSlijedi: 21:00  Film", view("One").getText().toString());
        waitFor(() -> has(states, "{\"state\":\"ready\"}") && view("One").getCompoundDrawables()[0] != null);
        assertEquals("{\"state\":\"buffering\"}", events(states).get(0));
        assertFalse(shown(view("Kanal trenutačno nije dostupan")));
        Launcher.idle(Duration.ofSeconds(5));
        assertTrue(shown(view("Kanal trenutačno nije dostupan")));
        waitFor(() -> has(reconnecting, "{\"reason\":\"ended\"}"));
        assertTrue(has(states, "{\"state\":\"ended\"}"));
    }

    @Test
    public void errorsRetryAfterOneTwoAndFourSecondsThenShowUnavailable() throws Exception {
        String reconnecting = Launcher.listen(activity, "reconnecting");
        String errors = Launcher.listen(activity, "playerError");
        call("play", "url", server.url("/missing.ts"));
        waitFor(() -> has(errors, "{\"message\":\"ERROR_CODE_IO_BAD_HTTP_STATUS\"}"));
        Launcher.idle(Duration.ofMillis(980));
        assertTrue(events(reconnecting).isEmpty());
        waitFor(() -> events(errors).size() == 4);
        Launcher.idle(Duration.ofSeconds(8));
        assertEquals("[{\"attempt\":1}, {\"attempt\":2}, {\"attempt\":3}]", events(reconnecting).toString());
        assertTrue(shown(view("Kanal trenutačno nije dostupan")));
    }

    @Test
    public void theSameUrlAgainOnlyResumes() throws Exception {
        String states = Launcher.listen(activity, "playerState");
        call("play", "url", server.url("/a/channel.ts"));
        waitFor(() -> has(states, "{\"state\":\"ready\"}"));
        player().pause();
        int asked = server.requests.get("/a/channel.ts");
        call("play", "url", server.url("/a/channel.ts"), "title", "Again");
        assertTrue(player().getPlayWhenReady());
        Launcher.idle(Duration.ofSeconds(1));
        assertEquals(asked, (int) server.requests.get("/a/channel.ts"));
    }

    @Test
    public void neighboursArePreloadedAndTheNextChannelPlaysFromItsPreloadedSource() throws Exception {
        String states = Launcher.listen(activity, "playerState");
        call("configure", "aggressivePreload", true);
        call("play", "url", server.url("/a/channel.ts"),
                "previousUrl", server.url("/p/channel.ts"), "nextUrl", server.url("/n/channel.ts"));
        waitFor(() -> server.requests.containsKey("/p/channel.ts") && server.requests.containsKey("/n/channel.ts"));
        Thread.sleep(500);
        int asked = server.requests.get("/n/channel.ts");
        call("play", "url", server.url("/n/channel.ts"), "previousUrl", server.url("/a/channel.ts"));
        waitFor(() -> events(states).lastIndexOf("{\"state\":\"ready\"}") > events(states).indexOf("{\"state\":\"idle\"}"));
        assertEquals(server.url("/n/channel.ts"), player().getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(asked, (int) server.requests.get("/n/channel.ts"));
    }

    @Test
    public void aStreamStuckBufferingIsRestartedAfterTwentyTwoSeconds() throws Exception {
        String reconnecting = Launcher.listen(activity, "reconnecting");
        call("play", "url", server.url("/stall/channel.ts"));
        Launcher.idle(Duration.ofSeconds(20));
        assertTrue(events(reconnecting).isEmpty());
        Launcher.idle(Duration.ofSeconds(8));
        assertEquals("[{\"reason\":\"buffering\"}]", events(reconnecting).toString());
    }

    @Test
    public void m3uExportIsSavedInDownloads() throws Exception {
        JSONObject early = call("appendM3uExport", "text", "x");
        assertEquals("Izvoz nije pokrenut", early.getJSONObject("error").getString("message"));
        call("beginM3uExport");
        call("appendM3uExport", "text", "#EXTINF:-1,One\nhttp://one\n");
        call("appendM3uExport", "text", "#EXTINF:-1,Two\nhttp://two\n");
        JSONObject saved = call("finishM3uExport", "name", "My List (1).m3u").getJSONObject("data");
        assertEquals("My_List__1_.m3u", saved.getString("name"));
        assertTrue(saved.getString("uri").startsWith("content://media/external/downloads/"));
        File file = new File(Environment.getExternalStorageDirectory(), "Download/WeltaBex/My_List__1_.m3u");
        assertEquals("#EXTM3U\n#EXTINF:-1,One\nhttp://one\n#EXTINF:-1,Two\nhttp://two\n",
                new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertFalse(new File(activity.getCacheDir(), "weltabex-export.m3u").exists());
    }
}
