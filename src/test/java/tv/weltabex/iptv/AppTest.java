/*
 * Checks the shell around the page: both plugins registered and the player hidden at launch, the
 * tablet marker script and inset padding, the home-screen variant, boot receivers that schedule
 * nothing, remote keys turned into page events, and overlays hidden by picture-in-picture. Each
 * test inherits a freshly launched MainActivity and a local media server from PageTest, and it
 * reads the page's side through Launcher.scripts().
 */
package tv.weltabex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppTest extends PageTest {

    /**
     * Sends a full press, DOWN then UP, as a remote does; the assertions after it look only at the
     * last script, so they don't depend on which of the two events sends it.
     */
    private void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void launchRegistersBothPluginsAndHidesThePlayerInTheContentRoot() {
        assertNotNull(activity.getBridge().getPlugin("NativePlayer"));
        assertNotNull(activity.getBridge().getPlugin("NativeHttp"));
        // The player container exists in the content root from launch but stays GONE until
        // something plays.
        assertEquals(View.GONE, container().getVisibility());
        assertNotNull(player());
    }

    @Test
    public void tabletBuildMarksThePageAsTabletAndPadsTheWebViewByTheInsets() {
        Launcher.idle(Duration.ofSeconds(3));
        String tablet = "document.documentElement.dataset.device='tablet';"
                + "window.dispatchEvent(new Event('weltabexTabletReady'))";
        // The count is pinned: after 3 s of device time the tablet script must have been sent
        // exactly three times.
        assertEquals(3, Collections.frequency(Launcher.scripts(), tablet));
        View webView = activity.getBridge().getWebView();
        // System bars give top 24 and bottom 48 and the cutout gives left 30, and the WebView's
        // padding is expected to take each side from whichever inset sets it.
        ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0)).build());
        assertEquals(30, webView.getPaddingLeft());
        assertEquals(24, webView.getPaddingTop());
        assertEquals(48, webView.getPaddingBottom());
    }

    @Test
    public void homeActivityIsTheSameAppWithItsPlayer() {
        HomeActivity home = Launcher.launch(HomeActivity.class);
        assertNotNull(home.getBridge().getPlugin("NativePlayer"));
        Launcher.idle(Duration.ofSeconds(3));
        // HomeActivity inherits MainActivity, so it sends the same tablet marker.
        assertTrue(lastScript().contains("dataset.device='tablet'"));
    }

    @Test
    public void bootSignalsStartNothingInTheTabletBuild() {
        Context context = RuntimeEnvironment.getApplication();
        // Both boot signals are sent, then 7 s of device time let any delayed work run before the
        // test checks that neither an alarm nor an activity start followed.
        new BootStartReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        new BootStartReceiver().onReceive(context, new Intent(Intent.ACTION_USER_PRESENT));
        Launcher.idle(Duration.ofSeconds(7));
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void remoteKeysBecomePageEvents() throws Exception {
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("window.dispatchEvent(new Event('weltabexBack'))", lastScript());
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("window.dispatchEvent(new CustomEvent('elternChannelStep',{detail:'up'}))", lastScript());
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertTrue(lastScript().contains("{detail:'down'}"));
        key(KeyEvent.KEYCODE_PROG_YELLOW);
        assertEquals("window.dispatchEvent(new CustomEvent('elternColorKey',{detail:'yellow'}))", lastScript());
        // The back callback produces the same page event as the BACK key.
        activity.onBackPressed();
        assertEquals("window.dispatchEvent(new Event('weltabexBack'))", lastScript());

        // While the keyboard is active, a channel key sends nothing to the page, and BACK clears
        // the keyboard state.
        call("showKeyboard");
        int sent = Launcher.scripts().size();
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(sent, Launcher.scripts().size());
        assertTrue(NativePlayerPlugin.isKeyboardActive());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(NativePlayerPlugin.isKeyboardActive());
    }

    @Test
    public void pictureInPictureChangeHidesTheOverlays() throws Exception {
        call("toggleFullscreen", "contentType", "live");
        // The EPG button's parent is the control bar, which the picture-in-picture change hides.
        assertTrue(shown((View) view("EPG").getParent()));
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertFalse(shown((View) view("EPG").getParent()));
    }
}
