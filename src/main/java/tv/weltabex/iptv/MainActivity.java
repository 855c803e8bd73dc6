/*
 * Hosts the Capacitor web view and adapts it to the build flavor. It registers the native plugins
 * and tags the page as tv, tablet or mobile through delayed JavaScript. On non-tv builds it pads
 * the web view by the system insets. dispatchKeyEvent gives NativePlayerPlugin first claim on keys
 * through its keyboard, fullscreen and color hooks before turning remote keys into DOM events, so
 * the order of its checks decides which side handles a key. While the web view exists, Back never
 * closes the activity and instead becomes a weltabexBack event for the page.
 */
package tv.weltabex.iptv;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Installed before super.onCreate, so java.net connections opened later in this process share
    // one in-memory cookie store that accepts every cookie.
    CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    // Plugins must be registered before super.onCreate, because BridgeActivity builds the bridge
    // there.
    registerPlugin(NativePlayerPlugin.class);
    registerPlugin(NativeHttpPlugin.class);
    super.onCreate(savedInstanceState);
    if ("tv".equals(BuildConfig.FLAVOR)) {
      // Sent three times, at 0.7, 2.5 and 5 s, so a page that finishes loading late still gets the
      // dataset marker; the page may therefore see the ready event up to three times.
      markAsTv(700);
      markAsTv(2500);
      markAsTv(5000);
    } else if (BuildConfig.FLAVOR.startsWith("tablet")) {
      markAsTablet(150);
      markAsTablet(700);
      markAsTablet(2500);
      // Only non-tv builds pad the web view; the tv branch leaves it edge to edge.
      applySafeInsets();
    } else {
      markAsMobile(150);
      markAsMobile(700);
      markAsMobile(2500);
      applySafeInsets();
    }
  }

  private void applySafeInsets() {
    // The listener runs again on every inset change, such as a rotation, and replaces the padding
    // each time; it returns the insets unconsumed so child views still receive them.
    ViewCompat.setOnApplyWindowInsetsListener(bridge.getWebView(), (view, windowInsets) -> {
      Insets insets = windowInsets.getInsets(
        WindowInsetsCompat.Type.systemBars() |
        WindowInsetsCompat.Type.displayCutout()
      );
      view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
      return windowInsets;
    });
    // Asks for an inset pass right away, because the view may already have received its insets
    // before the listener was attached.
    ViewCompat.requestApplyInsets(bridge.getWebView());
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    NativePlayerPlugin.onPictureInPictureModeChanged(isInPictureInPictureMode);
  }

  private void markAsTv(long delayMs) {
    bridge.getWebView().postDelayed(() -> {
      // Skips the script if the bridge or its web view is gone by the time the delay ends.
      if (bridge == null || bridge.getWebView() == null) return;
      // homeLaunch tells the page whether this instance is the HomeActivity subclass that
      // BootStartReceiver starts.
      String isHome = this instanceof HomeActivity ? "true" : "false";
      bridge.getWebView().evaluateJavascript(
        "document.documentElement.dataset.device='tv';" +
        "document.documentElement.dataset.homeLaunch='" + isHome + "';" +
        "window.dispatchEvent(new Event('weltabexTvReady'))",
        null
      );
    }, delayMs);
  }

  private void markAsMobile(long delayMs) {
    bridge.getWebView().postDelayed(() -> {
      if (bridge == null || bridge.getWebView() == null) return;
      bridge.getWebView().evaluateJavascript(
        "document.documentElement.dataset.device='mobile';" +
        "window.dispatchEvent(new Event('weltabexMobileReady'))",
        null
      );
    }, delayMs);
  }

  private void markAsTablet(long delayMs) {
    bridge.getWebView().postDelayed(() -> {
      if (bridge == null || bridge.getWebView() == null) return;
      bridge.getWebView().evaluateJavascript(
        "document.documentElement.dataset.device='tablet';" +
        "window.dispatchEvent(new Event('weltabexTabletReady'))",
        null
      );
    }, delayMs);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // While the plugin reports an active keyboard, every key goes to the default dispatch and all
    // the mappings below are skipped; releasing Back also clears the flag, so the next Back is
    // mapped again.
    if (NativePlayerPlugin.isKeyboardActive()) {
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
        NativePlayerPlugin.clearKeyboardActive();
      }
      return super.dispatchKeyEvent(event);
    }

    if ("tv".equals(BuildConfig.FLAVOR) && event.getAction() == KeyEvent.ACTION_DOWN &&
        event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) {
      // Digit key codes are contiguous, so for example KEYCODE_5 minus KEYCODE_0 gives 5.
      int number = event.getKeyCode() - KeyEvent.KEYCODE_0;
      NativePlayerPlugin.previewNumericDigit(number);
      // The native preview runs on every press, including repeats, but the web event is sent only
      // on the first press of a held key; the key is consumed either way.
      if (bridge != null && bridge.getWebView() != null && event.getRepeatCount() == 0) {
        bridge.getWebView().evaluateJavascript(
          "window.dispatchEvent(new KeyboardEvent('keydown',{key:'" + number + "',keyCode:" + event.getKeyCode() + ",bubbles:true}))",
          null
        );
      }
      return true;
    }

    if ("tv".equals(BuildConfig.FLAVOR) && event.getAction() == KeyEvent.ACTION_DOWN &&
        event.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && event.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9) {
      // Numpad digits follow the same path, but their synthetic event carries no keyCode field.
      int number = event.getKeyCode() - KeyEvent.KEYCODE_NUMPAD_0;
      NativePlayerPlugin.previewNumericDigit(number);
      if (bridge != null && bridge.getWebView() != null && event.getRepeatCount() == 0) {
        bridge.getWebView().evaluateJavascript(
          "window.dispatchEvent(new KeyboardEvent('keydown',{key:'" + number + "',bubbles:true}))",
          null
        );
      }
      return true;
    }

    // The fullscreen and color hooks run before the web mappings, so the native player can consume
    // a key before the page sees it.
    if (NativePlayerPlugin.dispatchFullscreenKey(event)) {
      return true;
    }

    if (NativePlayerPlugin.dispatchColorKey(event)) {
      return true;
    }

    // In fullscreen, select and arrow mapping is skipped, and those keys fall through to the Back,
    // channel and default handling below.
    if ("tv".equals(BuildConfig.FLAVOR) && !NativePlayerPlugin.isFullscreenActive() && event.getAction() == KeyEvent.ACTION_DOWN) {
      if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
          event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
          event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER) {
        if (event.getRepeatCount() == 0 && bridge != null && bridge.getWebView() != null) {
          // Only the first press clicks the focused element; held repeats are consumed without
          // clicking.
          bridge.getWebView().evaluateJavascript("document.activeElement&&document.activeElement.click()", null);
        }
        return true;
      }

      String key = null;
      switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_UP:
          key = "ArrowUp";
          break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
          key = "ArrowDown";
          break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
          key = "ArrowLeft";
          break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
          key = "ArrowRight";
          break;
        default:
          break;
      }

      if (key != null && bridge != null && bridge.getWebView() != null) {
        bridge.getWebView().evaluateJavascript(
          "window.dispatchEvent(new KeyboardEvent('keydown',{key:'" + key +
          "',bubbles:true,repeat:" + (event.getRepeatCount() > 0 ? "true" : "false") + "}))",
          null
        );
        return true;
      }
    }

    // Both the down and the up of Back are consumed, so the activity never finishes through this
    // path; only the up sends weltabexBack, which gives one event per press.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      if (event.getAction() == KeyEvent.ACTION_UP && bridge != null && bridge.getWebView() != null) {
        bridge.getWebView().evaluateJavascript("window.dispatchEvent(new Event('weltabexBack'))", null);
      }
      return true;
    }

    if (event.getAction() == KeyEvent.ACTION_UP &&
        (event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN)) {
      String direction = event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP ? "up" : "down";
      // Channel keys, like the color keys below, act on key up and are consumed only when the web
      // view exists; otherwise they reach super.dispatchKeyEvent.
      if (bridge != null && bridge.getWebView() != null) {
        bridge.getWebView().evaluateJavascript(
          "window.dispatchEvent(new CustomEvent('elternChannelStep',{detail:'" + direction + "'}))",
          null
        );
        return true;
      }
    }

    if (event.getAction() == KeyEvent.ACTION_UP &&
        (event.getKeyCode() == KeyEvent.KEYCODE_PROG_RED ||
         event.getKeyCode() == KeyEvent.KEYCODE_PROG_GREEN ||
         event.getKeyCode() == KeyEvent.KEYCODE_PROG_YELLOW ||
         event.getKeyCode() == KeyEvent.KEYCODE_PROG_BLUE)) {
      // Any code that is not red, green or yellow here must be blue, because the enclosing check
      // admits only those four.
      String color = event.getKeyCode() == KeyEvent.KEYCODE_PROG_RED
        ? "red"
        : event.getKeyCode() == KeyEvent.KEYCODE_PROG_GREEN
          ? "green"
          : event.getKeyCode() == KeyEvent.KEYCODE_PROG_YELLOW ? "yellow" : "blue";
      if (bridge != null && bridge.getWebView() != null) {
        bridge.getWebView().evaluateJavascript(
          "window.dispatchEvent(new CustomEvent('elternColorKey',{detail:'" + color + "'}))",
          null
        );
        return true;
      }
    }

    return super.dispatchKeyEvent(event);
  }

  @Override
  public void onBackPressed() {
    // Mirrors the Back mapping in dispatchKeyEvent; the default behavior, which closes the
    // activity, runs only when there is no web view.
    if (bridge != null && bridge.getWebView() != null) {
      bridge.getWebView().evaluateJavascript("window.dispatchEvent(new Event('weltabexBack'))", null);
      return;
    }
    super.onBackPressed();
  }
}
