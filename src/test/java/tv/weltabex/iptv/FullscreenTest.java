/*
 * Drives the native fullscreen player through the same plugin calls the page makes, and through
 * taps, remote keys and touch gestures on its views. Most tests start with enter, which plays a
 * channel from the local server, hands over the channel list and programme guide, and switches to
 * fullscreen. Views are then found by their text with PageTest.view and checked for visibility.
 * Events the overlay sends back to the page, such as channel picks, favourite and subtitle
 * requests or swipes, are read from listeners registered before the action, because answers are
 * matched by callback id.
 */
package tv.weltabex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FullscreenTest extends PageTest {

    /**
     * Alpha is a favourite in News with fav1, Beta is in Sport with fav2, and Gamma has no group;
     * the chips and favourite lists filter on these fields. The relaxed JSON with unquoted keys
     * and single quotes is accepted by org.json.
     */
    private static final String CHANNELS = "[{id:'1',name:'Alpha',group:'News',favorite:true,fav1:true},"
            + "{id:'2',name:'Beta',group:'Sport',fav2:true},{id:'3',name:'Gamma'}]";
    /**
     * A single programme carrying every field, so the EPG rows and the description view can be
     * checked against known text.
     */
    private static final String PROGRAMMES =
            "[{time:'20:00',end:'21:00',title:'Evening News',category:'Info',description:'Today.'}]";

    private void enter(String contentType) throws Exception {
        call("play", "url", server.url("/a/channel.ts"), "title", "One");
        // selectedGroup "Sport" makes the channel panel open on Sport, so Beta shows and Alpha
        // does not; contentLabel "TV" becomes the text of the list button that the channel test
        // clicks.
        call("setFullscreenData", "channels", new JSONArray(CHANNELS), "programmes", new JSONArray(PROGRAMMES),
                "selectedGroup", "Sport", "contentLabel", "TV");
        call("toggleFullscreen", "contentType", contentType);
    }

    private void click(String text) {
        assertTrue(view(text).performClick());
    }

    private View panelOf(String text) {
        // Climbs from the matched view to the container's direct child that holds it, which the
        // tests treat as the panel.
        View view = view(text);
        while (view.getParent() != container()) view = (View) view.getParent();
        return view;
    }

    /**
     * Both events go through the plugin's fullscreen key handler, but only the UP's result is
     * returned, so a test sees whether the release was consumed.
     */
    private static boolean dispatch(int keyCode) {
        NativePlayerPlugin.dispatchFullscreenKey(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return NativePlayerPlugin.dispatchFullscreenKey(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void fullscreenFillsTheWindowShowsClockAndControlsAndReportsItsExit() throws Exception {
        String exited = Launcher.listen(activity, "fullscreenExited");
        enter("live");
        // Entering fullscreen widens the container to MATCH_PARENT.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container().getLayoutParams().width);
        assertTrue(view("Rezolucija: …").isShown());
        assertTrue(view("EPG").isShown());
        // The clock is the container's fourth child (index 3), and its text must read as two
        // digits, a colon and two digits.
        android.widget.TextView clock = (android.widget.TextView) container().getChildAt(3);
        assertTrue(clock.isShown() && clock.getText().toString().matches("\\d\\d:\\d\\d"));
        // After 4 s without input the controls are hidden.
        Launcher.idle(Duration.ofSeconds(4));
        assertFalse(view("EPG").isShown());
        // The first back leaves fullscreen and fires exactly one fullscreenExited event; the
        // second has nothing to close and reports handled false.
        assertTrue(call("handleBack").getJSONObject("data").getBoolean("handled"));
        assertEquals(1, events(exited).size());
        assertFalse(call("handleBack").getJSONObject("data").getBoolean("handled"));
    }

    @Test
    public void theListButtonOpensTheChannelPanelWhoseRowsPickAChannel() throws Exception {
        String selected = Launcher.listen(activity, "fullscreenChannelSelected");
        enter("live");
        click("TV");
        assertTrue(shown(panelOf("Beta")));
        // Alpha is absent because the panel opens on the selected group, Sport.
        assertNull(view("Alpha"));
        click("Beta");
        // A pick sends only the channel id and closes the panel.
        assertEquals("[{\"id\":\"2\"}]", events(selected).toString());
        assertFalse(shown(panelOf("Beta")));
    }

    @Test
    public void channelChipsFilterByFavouriteAndByGroup() throws Exception {
        enter("live");
        ViewGroup chips = (ViewGroup) view("Favorites").getParent();
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < chips.getChildCount(); i++) order.append(((android.widget.TextView) chips.getChildAt(i)).getText()).append(' ');
        // The expected chip order is the selected group, then Favorites, then the remaining group,
        // then "No group" for channels without one.
        assertEquals("Sport Favorites News No group ", order.toString());
        click("Favorites");
        // Favorites keeps only channels marked favorite, here Alpha.
        assertEquals("Alpha", view("Alpha").getText().toString());
        assertNull(view("Beta"));
        click("No group");
        assertEquals("Gamma", view("Gamma").getText().toString());
        assertNull(view("Alpha"));
    }

    @Test
    public void theSubtitlesButtonOpensThePanelWhoseOnlineRowAsksThePage() throws Exception {
        String requested = Launcher.listen(activity, "fullscreenSubtitleRequested");
        enter("live");
        click("Subtitles");
        assertTrue(shown(panelOf("Find online subtitles")));
        // The test stream has no embedded subtitles, so that row is disabled.
        assertFalse(view("No embedded subtitles").isEnabled());
        click("Find online subtitles");
        // The online row sends an event with empty data and leaves the search to the page.
        assertEquals("[{}]", events(requested).toString());
        click("Subtitles");
        click("Turn subtitles off");
        // Turning subtitles off adds the text track type to the player's disabled track types.
        assertTrue(player().getTrackSelectionParameters().disabledTrackTypes.contains(androidx.media3.common.C.TRACK_TYPE_TEXT));
    }

    @Test
    public void anExternalSubtitleIsBadgedAndListedInFullscreen() throws Exception {
        // The subtitle comes from sub.vtt on the server and loads asynchronously, so the test
        // waits until its badge is shown before opening the panel, where the same track appears as
        // a two-line row.
        call("play", "url", server.url("/a/channel.ts"), "subtitleUrl", server.url("/sub.vtt"));
        call("toggleFullscreen");
        waitFor(() -> view("HBS-HRV") != null && view("HBS-HRV").isShown());
        click("Subtitles");
        assertTrue(view("hbs-hrv\nhbs-hrv").isShown());
    }

    @Test
    public void theEpgPanelOpensADescriptionAndFollowsNewProgrammes() throws Exception {
        enter("live");
        click("EPG");
        // Rows read start time, three spaces, then the title.
        assertTrue(shown(panelOf("20:00   Evening News")));
        click("20:00   Evening News");
        // The description joins start and end with a dash, then the title, a blank line and the
        // description.
        assertEquals("20:00 – 21:00\nEvening News\n\nToday.", view("20:00 – 21:00").getText().toString());
        // New programmes replace the old rows instead of adding to them.
        call("updateFullscreenProgrammes", "programmes", new JSONArray("[{time:'21:00',title:'Film'}]"));
        assertNull(view("20:00   Evening News"));
        assertTrue(view("21:00   Film") != null);
    }

    @Test
    public void quickActionsPauseFavouriteMuteAndChangeThePicture() throws Exception {
        String favourite = Launcher.listen(activity, "fullscreenFavoriteRequested");
        String states = Launcher.listen(activity, "playerState");
        enter("live");
        // Waiting for ready means the pause button acts on a prepared player.
        waitFor(() -> has(states, "{\"state\":\"ready\"}"));
        // After pausing, the same button shows the play symbol.
        click("Ⅱ");
        assertFalse(player().getPlayWhenReady());
        assertEquals("▶", view("▶").getText().toString());
        click("Description");
        // With no current programme, the description shows the title followed by the no-data and
        // no-description texts.
        assertTrue(view("One\nNema EPG podataka\n\nOpis emisije nije dostupan.").isShown());
        // The star opens the favourite targets; picking Fav 2 sends target fav2 to the page.
        click("★");
        click("Fav 2");
        assertEquals("[{\"target\":\"fav2\"}]", events(favourite).toString());
        // Mute sets the volume to 0, and the button that then reads "Zvuk" restores it to 1.
        click("Mute");
        assertEquals(0f, player().getVolume(), 0f);
        click("Zvuk");
        assertEquals(1f, player().getVolume(), 0f);
        // The menu button opens the picture options; the fill option switches the PlayerView to
        // zoom resize mode.
        click("☰");
        click("Ispuni zaslon");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, ((PlayerView) container().getChildAt(0)).getResizeMode());
        click("Exit fullscreen");
        assertFalse(NativePlayerPlugin.isFullscreenActive());
    }

    @Test
    public void remoteKeysInFullscreenOpenTheDescriptionAndLeaveLiveFullscreen() throws Exception {
        enter("live");
        Launcher.idle(Duration.ofMillis(700));
        // In live fullscreen, UP opens the description, LEFT closes it, volume keys are left
        // unconsumed, and CENTER leaves fullscreen.
        assertTrue(dispatch(KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(view("One\nNema EPG podataka\n\n").isShown());
        assertTrue(dispatch(KeyEvent.KEYCODE_DPAD_LEFT));
        assertFalse(view("One\nNema EPG podataka\n\n").isShown());
        assertFalse(dispatch(KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(dispatch(KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(NativePlayerPlugin.isFullscreenActive());

        // In vod, ENTER keeps fullscreen and pauses playback instead.
        enter("vod");
        player().play();
        Launcher.idle(Duration.ofMillis(700));
        dispatch(KeyEvent.KEYCODE_ENTER);
        assertTrue(NativePlayerPlugin.isFullscreenActive());
        assertFalse(player().getPlayWhenReady());
    }

    @Test
    public void colourKeysOpenFavouriteListsOnlyInFullscreen() throws Exception {
        // Outside fullscreen, colour keys are not handled natively: handleColorKey reports false,
        // and the red key becomes an elternColorKey event for the page.
        call("setFullscreenData", "channels", new JSONArray(CHANNELS));
        assertFalse(call("handleColorKey", "color", "red").getJSONObject("data").getBoolean("handled"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_RED));
        assertTrue(lastScript().contains("'elternColorKey',{detail:'red'}"));
        call("toggleFullscreen");
        // In fullscreen the red key opens the Fav 1 list natively and sends nothing to the page.
        int sent = Launcher.scripts().size();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_RED));
        assertEquals(sent, Launcher.scripts().size());
        assertTrue(shown(panelOf("Fav 1")));
        assertTrue(view("Alpha") != null && view("Beta") == null);
        // Green switches to Fav 2, which holds only Beta, an unknown colour is not handled, and
        // blue opens Fav 4.
        assertTrue(call("handleColorKey", "color", "green").getJSONObject("data").getBoolean("handled"));
        assertTrue(view("Beta") != null && view("Alpha") == null);
        assertFalse(call("handleColorKey", "color", "purple").getJSONObject("data").getBoolean("handled"));
        assertTrue(NativePlayerPlugin.dispatchColorKey(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_BLUE)));
        assertTrue(shown(panelOf("Fav 4")));
    }

    @Test
    public void numericPreviewKeepsTheLastFourDigitsAndClearsAfterOnePointFourSeconds() throws Exception {
        // Six digits are entered and only the last four are kept, so 0 to 5 shows "2345".
        for (int digit : new int[] {0, 1, 2, 3, 4, 5}) NativePlayerPlugin.previewNumericDigit(digit);
        assertTrue(shown(view("2345")));
        // The preview is still shown at 1390 ms and gone at 1410 ms, which places the clearing at
        // 1.4 s.
        Launcher.idle(Duration.ofMillis(1390));
        assertTrue(shown(view("2345")));
        Launcher.idle(Duration.ofMillis(20));
        assertFalse(shown(view("2345")));
        // After the clear, a new entry starts from scratch: 0 then 7 shows text starting with 7,
        // not 0.
        NativePlayerPlugin.previewNumericDigit(0);
        NativePlayerPlugin.previewNumericDigit(7);
        assertTrue(shown(view("7")));
        // The page can also set the entry text directly.
        call("showNumericEntry", "text", "12");
        assertTrue(shown(view("12")));
    }

    @Test
    public void revealingControlsWorksOnlyInFullscreenWhileTheyAreHidden() throws Exception {
        // Reveal reports false outside fullscreen and false while the controls are still shown; it
        // reports true only once the 4 s timeout has hidden them.
        assertFalse(NativePlayerPlugin.revealFullscreenControls());
        enter("live");
        assertFalse(NativePlayerPlugin.revealFullscreenControls());
        Launcher.idle(Duration.ofSeconds(4));
        assertTrue(NativePlayerPlugin.revealFullscreenControls());
        assertTrue(view("EPG").isShown());
    }

    /**
     * Down time 0 and meta state 0; only the action, event time and position matter to the gesture
     * layer.
     */
    private MotionEvent touch(int action, long time, float x, float y) {
        return MotionEvent.obtain(0, time, action, x, y, 0);
    }

    /**
     * DOWN at (200, 200), a MOVE halfway 20 ms later and UP at the full offset 40 ms later;
     * returns whether the UP was consumed.
     */
    private boolean swipe(View layer, float dx, float dy) {
        long start = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, start, 200, 200));
        layer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, start + 20, 200 + dx / 2, 200 + dy / 2));
        return layer.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, start + 40, 200 + dx, 200 + dy));
    }

    @Test
    public void flingsOf65DpSwitchChannelsAndADoubleTapTogglesFullscreen() throws Exception {
        String swipes = Launcher.listen(activity, "channelSwipe");
        call("play", "url", server.url("/a/channel.ts"));
        call("setFullscreenData", "programmes", new JSONArray(PROGRAMMES));
        // The gesture layer is the container's third child (index 2).
        View layer = container().getChildAt(2);
        // Under the default density one pixel is one dp, so a 60 px swipe stays below the 65 dp
        // threshold and sends nothing, while 70 px sends an event.
        swipe(layer, -60, 0);
        Launcher.idle(Duration.ofMillis(400));
        assertTrue(events(swipes).isEmpty());
        swipe(layer, -70, 0);
        Launcher.idle(Duration.ofMillis(400));
        // 70 right with 10 down counts as previous, and 70 upward counts as next, so vertical
        // swipes switch channels too.
        swipe(layer, 70, 10);
        Launcher.idle(Duration.ofMillis(400));
        swipe(layer, 10, -70);
        assertEquals("[{\"direction\":\"next\",\"fullscreen\":false}, {\"direction\":\"previous\",\"fullscreen\":false},"
                + " {\"direction\":\"next\",\"fullscreen\":false}]", events(swipes).toString());

        Launcher.idle(Duration.ofMillis(400));
        // Two zero-length swipes 100 ms apart form a double tap, which enters fullscreen.
        swipe(layer, 0, 0);
        Launcher.idle(Duration.ofMillis(100));
        swipe(layer, 0, 0);
        assertTrue(NativePlayerPlugin.isFullscreenActive());
        // With the EPG panel open, a tap on the layer closes the panel.
        click("EPG");
        swipe(layer, 0, 0);
        assertFalse(shown(panelOf("Daily EPG")));
    }
}
