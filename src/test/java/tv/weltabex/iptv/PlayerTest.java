/*
 * Exercises the playback side of the NativePlayer plugin against the local MediaServer: badges and
 * state events, retry and reconnect timing, resuming the same URL, neighbour preloading, the stall
 * watchdog, M3U export through the media provider, frame placement, audio and subtitle settings,
 * and the smaller utility calls. Timings are checked by advancing the device clock with
 * Launcher.idle and reading listener events, and the server's request counts show whether a stream
 * was fetched again.
 */
package tv.weltabex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PlayerTest extends PageTest {

    @Test
    public void playShowsThePlayerWithItsBadgeAndReportsItsStates() throws Exception {
        String states = Launcher.listen(activity, "playerState");
        String reconnecting = Launcher.listen(activity, "reconnecting");
        // The badge is expected as the title, then the current time and title separated by two
        // spaces, then the next programme after "Slijedi:"; the logo loads from the server, hence
        // the wait for its drawable.
        call("play", "url", server.url("/a/channel.ts"), "title", "One", "logo", server.url("/logo.png"),
                "currentTitle", "News", "currentTime", "20:00", "nextTitle", "Film", "nextTime", "21:00");
        assertTrue(shown(container()));
        assertEquals("One\n20:00  News\nSlijedi: 21:00  Film", view("One").getText().toString());
        waitFor(() -> has(states, "{\"state\":\"ready\"}") && view("One").getCompoundDrawables()[0] != null);
        // The first reported state is buffering.
        assertEquals("{\"state\":\"buffering\"}", events(states).get(0));
        assertFalse(shown(view("Kanal trenutačno nije dostupan")));
        // After 5 s of device time the short test stream has ended, the unavailable notice shows,
        // and a reconnect with reason ended follows.
        Launcher.idle(Duration.ofSeconds(5));
        assertTrue(shown(view("Kanal trenutačno nije dostupan")));
        waitFor(() -> has(reconnecting, "{\"reason\":\"ended\"}"));
        assertTrue(has(states, "{\"state\":\"ended\"}"));
    }

    @Test
    public void aFilmThatEndsIsNotRestarted() throws Exception {
        String states = Launcher.listen(activity, "playerState");
        String reconnecting = Launcher.listen(activity, "reconnecting");
        // Marking the content as vod before play means the stream's end brings no reconnect.
        call("toggleFullscreen", "contentType", "vod");
        call("play", "url", server.url("/a/channel.ts"));
        waitFor(() -> has(states, "{\"state\":\"ended\"}"));
        Launcher.idle(Duration.ofSeconds(1));
        assertTrue(events(reconnecting).isEmpty());
    }

    @Test
    public void errorsRetryAfterOneTwoAndFourSecondsThenShowUnavailable() throws Exception {
        String reconnecting = Launcher.listen(activity, "reconnecting");
        String errors = Launcher.listen(activity, "playerError");
        // The file is missing, so the server's 404 surfaces as a bad HTTP status error.
        call("play", "url", server.url("/missing.ts"));
        waitFor(() -> has(errors, "{\"message\":\"ERROR_CODE_IO_BAD_HTTP_STATUS\"}"));
        // Nothing is reconnecting at 980 ms, so the first retry waits at least a second.
        Launcher.idle(Duration.ofMillis(980));
        assertTrue(events(reconnecting).isEmpty());
        // Four errors are the first attempt plus three retries, numbered 1 to 3, after which the
        // unavailable notice shows.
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
        // The request count taken before the second play must still match a second later, which
        // shows that the same URL only resumes and is not fetched again.
        int asked = server.requests.get("/a/channel.ts");
        call("play", "url", server.url("/a/channel.ts"), "title", "Again");
        assertTrue(player().getPlayWhenReady());
        Launcher.idle(Duration.ofSeconds(1));
        assertEquals(asked, (int) server.requests.get("/a/channel.ts"));
    }

    @Test
    public void neighboursArePreloadedAndTheNextChannelPlaysFromItsPreloadedSource() throws Exception {
        String states = Launcher.listen(activity, "playerState");
        // aggressivePreload turns on loading of the previous and next channels.
        call("configure", "aggressivePreload", true);
        call("play", "url", server.url("/a/channel.ts"),
                "previousUrl", server.url("/p/channel.ts"), "nextUrl", server.url("/n/channel.ts"));
        // Each MPEG-TS source asks twice: for its data and, from the end, for its duration.
        waitFor(() -> server.requests.getOrDefault("/p/channel.ts", 0) == 2
                && server.requests.getOrDefault("/n/channel.ts", 0) == 2);
        call("play", "url", server.url("/n/channel.ts"), "previousUrl", server.url("/a/channel.ts"));
        // Waiting for a ready after the first idle means the switch to the next channel has
        // finished.
        waitFor(() -> events(states).lastIndexOf("{\"state\":\"ready\"}") > events(states).indexOf("{\"state\":\"idle\"}"));
        assertEquals(server.url("/n/channel.ts"), player().getCurrentMediaItem().localConfiguration.uri.toString());
        // Still two requests: the next channel played from its preloaded source without another
        // fetch.
        assertEquals(2, (int) server.requests.get("/n/channel.ts"));
    }

    @Test
    public void aStreamStuckBufferingIsRestartedAfterTwentyTwoSeconds() throws Exception {
        String reconnecting = Launcher.listen(activity, "reconnecting");
        call("hide");
        call("play", "url", server.url("/stall/channel.ts"));
        // The stalled stream brings no reconnect by 20 s and exactly one, with reason buffering,
        // by 28 s, which fits the 22 s limit.
        Launcher.idle(Duration.ofSeconds(20));
        assertTrue(events(reconnecting).isEmpty());
        Launcher.idle(Duration.ofSeconds(8));
        assertEquals("[{\"reason\":\"buffering\"}]", events(reconnecting).toString());
    }

    @Test
    public void m3uExportIsSavedInDownloads() throws Exception {
        // Appending before beginM3uExport fails with an error message.
        JSONObject early = call("appendM3uExport", "text", "x");
        assertEquals("Izvoz nije pokrenut", early.getJSONObject("error").getString("message"));
        call("beginM3uExport");
        call("appendM3uExport", "text", "#EXTINF:-1,One\nhttp://one\n");
        call("appendM3uExport", "text", "#EXTINF:-1,Two\nhttp://two\n");
        // Spaces and parentheses become underscores: "My List (1).m3u" gives "My_List__1_.m3u",
        // where the space and the opening parenthesis give the double underscore.
        JSONObject saved = call("finishM3uExport", "name", "My List (1).m3u").getJSONObject("data");
        assertEquals("My_List__1_.m3u", saved.getString("name"));
        assertTrue(saved.getString("uri").startsWith("content://media/external/downloads/"));
        File file = new File(Environment.getExternalStorageDirectory(), "Download/WeltaBex/My_List__1_.m3u");
        // The file starts with the #EXTM3U header, followed by the appended chunks in order.
        assertEquals("#EXTM3U\n#EXTINF:-1,One\nhttp://one\n#EXTINF:-1,Two\nhttp://two\n",
                new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The temporary export file in the cache is removed after finishing.
        assertFalse(new File(activity.getCacheDir(), "weltabex-export.m3u").exists());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void framesAreGivenInDpRelativeToTheWebViewAndHiddenFramesShrink() throws Exception {
        call("play", "url", server.url("/a/channel.ts"));
        call("setFrame", "x", 10, "y", 20, "width", 160, "height", 90);
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) container().getLayoutParams();
        assertEquals("320x180+20+40", frame.width + "x" + frame.height + "+" + frame.leftMargin + "+" + frame.topMargin);
        call("setVisible", "visible", false);
        assertFalse(shown(container()));
        // A hidden frame shrinks to a width of 2 px.
        assertEquals(2, container().getLayoutParams().width);
        call("setVisible", "visible", true);
        assertTrue(shown(container()));
        assertEquals(0f, container().getTranslationX(), 0f);
        // Covering at startup mutes the player and shifts the container right; uncovering restores
        // volume 1.
        call("setStartupCovered", "covered", true);
        assertEquals(0f, player().getVolume(), 0f);
        assertTrue(container().getTranslationX() > 0);
        call("setStartupCovered", "covered", false);
        assertEquals(1f, player().getVolume(), 0f);
        // hide both hides the container and pauses playback.
        call("hide");
        assertFalse(shown(container()));
        assertFalse(player().getPlayWhenReady());
    }

    @Test
    public void updateProgrammeRewritesTheBadge() throws Exception {
        call("play", "url", server.url("/a/channel.ts"), "title", "One");
        call("updateProgramme", "title", "One", "currentTitle", "Quiz", "nextTitle", "Late Show", "nextTime", "23:00");
        // Without a currentTime the second badge row holds only the title, while the next row
        // keeps its time.
        assertEquals("One\nQuiz\nSlijedi: 23:00  Late Show", view("One").getText().toString());
    }

    @Test
    public void audioTracksAreListedOncePerLanguageAndSelectedByLanguage() throws Exception {
        String states = Launcher.listen(activity, "playerState");
        call("play", "url", server.url("/a/channel.ts"));
        waitFor(() -> has(states, "{\"state\":\"ready\"}"));
        JSONObject tracks = call("getAudioTracks").getJSONObject("data");
        // Expected one entry per language, with each label equal to its language code.
        assertEquals("[{\"language\":\"de\",\"label\":\"de\"},{\"language\":\"und\",\"label\":\"und\"}]",
                tracks.getJSONArray("tracks").toString());
        call("selectAudio", "language", "und");
        // Selecting by language sets the player's preferred audio language.
        assertEquals("[und]", player().getTrackSelectionParameters().preferredAudioLanguages.toString());
    }

    @Test
    public void subtitleStyleFallsBackOnBadColoursAndMapsItsEdges() throws Exception {
        SubtitleView subtitles = ((PlayerView) container().getChildAt(0)).getSubtitleView();
        // Size 150 gives a text size fraction of 0.0795, which is 1.5 times 0.053; an unparseable
        // colour falls back to white, the background gets alpha 205, and outline maps to
        // EDGE_TYPE_OUTLINE.
        call("setSubtitleStyle", "size", 150, "color", "not a colour", "background", "#ff0000", "style", "outline");
        CaptionStyleCompat style = ReflectionHelpers.getField(subtitles, "style");
        assertEquals(Color.WHITE, style.foregroundColor);
        assertEquals(Color.argb(205, 255, 0, 0), style.backgroundColor);
        assertEquals(CaptionStyleCompat.EDGE_TYPE_OUTLINE, style.edgeType);
        assertEquals(0.0795f, (float) ReflectionHelpers.getField(subtitles, "defaultTextSize"), 0.0001f);
        // A bad background falls back to black with alpha 205, and bold means no edge with the
        // bold typeface.
        call("setSubtitleStyle", "color", "#00ff00", "background", "bad", "style", "bold");
        style = ReflectionHelpers.getField(subtitles, "style");
        assertEquals(Color.GREEN, style.foregroundColor);
        assertEquals(Color.argb(205, 0, 0, 0), style.backgroundColor);
        assertEquals(CaptionStyleCompat.EDGE_TYPE_NONE, style.edgeType);
        assertEquals(Typeface.DEFAULT_BOLD, style.typeface);
    }

    @Test
    public void messagesKeyboardAndLanguage() throws Exception {
        call("showMessage", "message", "Saved");
        // showMessage appears as a toast.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        call("showKeyboard");
        assertTrue(NativePlayerPlugin.isKeyboardActive());
        call("keyboardDismissed");
        assertFalse(NativePlayerPlugin.isKeyboardActive());
        // Expected "en" under the host's locale.
        assertEquals("en", call("getAppLanguage").getJSONObject("data").getString("language"));
    }

    @Test
    public void pictureInPictureAndExit() throws Exception {
        call("enterPip");
        // After enterPip the activity is in picture-in-picture mode; exitApp then releases the
        // player and finishes the activity.
        assertTrue(activity.isInPictureInPictureMode());
        ExoPlayer player = player();
        call("exitApp");
        assertTrue(player.isReleased());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void subtitlesAreSavedAsSrtOnlyForSrtNames() throws Exception {
        // The extension check ignores case, so "film.SRT" is saved as subtitle.srt in the cache;
        // "film.srt.txt" does not end in .srt and is saved as subtitle.vtt.
        JSONObject srt = call("saveSubtitle", "name", "film.SRT", "text", "1\n00:00:01,000 --> 00:00:02,000\nHi\n").getJSONObject("data");
        assertEquals(Uri.fromFile(new File(activity.getCacheDir(), "subtitle.srt")).toString(), srt.getString("uri"));
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nHi\n",
                new String(Files.readAllBytes(new File(activity.getCacheDir(), "subtitle.srt").toPath()), "UTF-8"));
        assertTrue(call("saveSubtitle", "name", "film.srt.txt", "text", "WEBVTT").getJSONObject("data").getString("uri").endsWith("subtitle.vtt"));
    }
}
