/*
 * Runs a native media3 ExoPlayer video surface over the Capacitor web view. JavaScript places and
 * drives it through the plugin methods and gets events back through notifyListeners, such as
 * playerState, playerError, reconnecting, channelSwipe and fullscreenChannelSelected. The view
 * tree is built in code: the player, an overlay layer with badges and clock, and a fullscreen
 * layer with a quick-action bar and side panels for channels, EPG, subtitles and options. State is
 * shared through fields and changed only on the main thread, via runOnUiThread and a main-looper
 * Handler. playGeneration lets delayed tasks see that a newer play() has replaced their channel
 * and do nothing. load() must run first, since it creates the handler and arrays; ensurePlayer()
 * then builds the player and views once, on first use.
 */
package tv.weltabex.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager;
import androidx.media3.exoplayer.source.preload.TargetPreloadStatusControl;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {
    /**
     * True only when the build-time language constant is exactly "en"; any other value keeps the
     * Croatian texts.
     */
    private boolean english() {
        return "en".equals(BuildConfig.APP_LANGUAGE);
    }

    /**
     * Looks up a fixed set of interface strings and returns the English one in an English build.
     * Any other text passes through unchanged, and so does null. That includes channel names and
     * group names, which panelRow and groupChip also route through here. Two keys share one
     * result: both "Omiljeni" and "Favoriti" become "Favorites".
     */
    private String tr(String value) {
        if (!english() || value == null) {
            return value;
        }

        switch (value) {
            case "Kanali": return "Channels";
            case "Sve": return "All";
            case "Omiljeni":
            case "Favoriti": return "Favorites";
            case "Bez grupe": return "No group";
            case "Dnevni EPG": return "Daily EPG";
            case "Titlovi": return "Subtitles";
            case "Pronađi mrežne titlove": return "Find online subtitles";
            case "Isključi titlove": return "Turn subtitles off";
            case "Nema ugrađenih titlova": return "No embedded subtitles";
            case "Možete pretražiti mrežne izvore.":
                return "You can search online sources.";
            case "Opis": return "Description";
            case "Opcije playera": return "Player options";
            case "Izađi iz cijelog zaslona": return "Exit fullscreen";
            case "Spremi kanal u favorite": return "Save channel to favorites";
            case "Opis emisije nije dostupan.":
                return "Programme description is not available.";
            case "Zvuk": return "Sound";
            case "Filmovi": return "Movies";
            case "Serije": return "Series";
            default: return value;
        }
    }

    /**
     * Built once by ensurePlayer and set back to null only in exitApp after release. Most callers
     * test it for null, because load() builds it asynchronously and a failed build leaves it null.
     */
    private ExoPlayer player;
    private PlayerView playerView;
    /**
     * Owns the preloaded sources for the neighbouring channels. It is created from the same
     * builder as the player, so both share one media source factory and one load control.
     */
    private DefaultPreloadManager preloadManager;
    /**
     * Kept as a field so the player and the preload manager are built from one builder instance.
     */
    private DefaultPreloadManager.Builder preloadBuilder;
    /** The items the preload manager holds, with the ranking each was added at. */
    private final java.util.Map<MediaItem, Integer> preloadRankings = new java.util.HashMap<>();
    /**
     * While true, play() keeps the container translated off-screen and setStartupCovered keeps the
     * volume at zero.
     */
    private boolean startupCovered = false;
    /**
     * The volume captured when the cover turns on, written back when it turns off. It defaults to
     * full volume, 1.
     */
    private float startupSavedVolume = 1f;
    /**
     * Root of every native view, added once to the activity's content view. To hide it or change
     * mode the code moves, resizes or hides it; it is never detached, except when the plugin is
     * destroyed.
     */
    private FrameLayout container;
    private TextView channelBadge;
    private TextView numericChannelBadge;
    private View fullscreenChrome;
    private View epgProgress;
    private Button playButton;
    private Button contentListButton;
    private Button epgButton;
    private Button subtitlesButton;
    private Button favoriteButton;
    private Button muteButton;
    private LinearLayout channelPanel;
    private LinearLayout epgPanel;
    private LinearLayout subtitlePanel;
    private LinearLayout extraPanel;
    private TextView subtitleBadge;
    private TextView resolutionBadge;
    private TextView programmeDetail;
    private LinearLayout quickActions;
    private LinearLayout channelRows;
    /**
     * JSON channel objects from setFullscreenData. The panels read the keys id, name, group,
     * favorite, fav1, fav2, fav3 and type. Entries that fail to parse are skipped one by one.
     */
    private JSArray fullscreenChannels;
    /**
     * JSON programme objects, read with the keys time, end, title, category and description to
     * build the EPG rows and their description text.
     */
    private JSArray fullscreenProgrammes;
    private String fullscreenGroup = "@favorites";
    /**
     * "live" makes the OK key leave fullscreen instead of toggling pause, and makes STATE_ENDED
     * trigger a reconnect. Any other value plays as on-demand content.
     */
    private String fullscreenContentType = "live";
    private String contentLabel = "Kanali";
    private String currentChannelTitle = "";
    /**
     * The placeholder shown when no EPG data came with play(). scrollEpgToCurrent searches the EPG
     * rows for this text.
     */
    private String currentProgrammeTitle = "Nema EPG podataka";
    private String currentProgrammeTime = "";
    private String currentProgrammeDescription = "";
    private String currentProgrammeCategory = "";
    /**
     * Main-looper handler for every delayed task. Some tasks are posted with the tokens "badge"
     * and "fullscreen-ui" so they can be cancelled as a group with removeCallbacksAndMessages.
     */
    private Handler handler;
    /**
     * Assigned in load(), not inline, and run after the fullscreen controls have been idle for 4
     * s; see showFullscreenControls.
     */
    private Runnable hideFullscreenUi;
    /**
     * The URL last handed to the player. play() compares against it to resume the same stream
     * instead of reloading it.
     */
    private String currentStreamUrl = "";
    private String currentResolution = "";
    private TextView unavailableOverlay;
    /**
     * Digits typed for numeric channel entry, at most four. The badge shows them.
     */
    private String nativeNumericText = "";

    /**
     * Posted 1400 ms after the last previewed digit. Each new digit cancels and reposts it, so the
     * badge stays up while typing continues.
     */
    private final Runnable hideNativeNumeric = () -> {
        nativeNumericText = "";
        if (numericChannelBadge != null) {
            numericChannelBadge.setVisibility(View.GONE);
        }
    };

    /**
     * The mode flag that most methods check. toggleFullscreenInternal flips it, hide() clears it,
     * and enterPipInternal sets it without building the fullscreen chrome.
     */
    private boolean fullscreen = false;
    /**
     * Wall-clock time of the last entry into fullscreen. dispatchFullscreenKey uses it to drop an
     * OK key-up that arrives within 700 ms.
     */
    private long fullscreenEnteredAt = 0;
    private TextView fullscreenClock;
    /**
     * Read by the preload status control every time the preload manager evaluates rankings, so a
     * configure() call takes effect at the next invalidate(), which happens in play().
     */
    private boolean aggressivePreload = false;
    /**
     * Number of automatic retries since the last STATE_READY, from 0 to 3. It also sets the
     * backoff delay in onPlayerError.
     */
    private int retryCount = 0;
    /**
     * Incremented by each play(). Delayed retries, the deferred setMediaSource, the no-frame timer
     * and logo loads capture it and do nothing once it has moved on.
     */
    private int playGeneration = 0;
    private boolean currentChannelHasFrame = false;
    /**
     * Makes sure the German subtitle preference is applied only once per play(); play() resets it.
     */
    private boolean automaticGermanSubtitleApplied = false;
    /**
     * Zero means not buffering. Otherwise it is the wall-clock start of the current stall,
     * measured by the watchdog.
     */
    private long bufferingStartedAt = 0;
    /**
     * Time of the last automatic reconnect. restartLiveStream ignores calls within 5 s of it, so
     * the watchdog and the STATE_ENDED handler cannot restart the stream twice in a row.
     */
    private long lastAutomaticReconnectAt = 0;
    /**
     * Temporary export file in the cache directory, written between beginM3uExport and
     * finishM3uExport.
     */
    private File exportFile;
    /**
     * Non-null only while an export is open. append and finish reject when it is null.
     */
    private java.io.BufferedWriter exportWriter;

    /**
     * Hides the resolution badge only in embedded mode, because in fullscreen the badge belongs to
     * the controls and hideFullscreenUi hides it.
     */
    private final Runnable hideEmbeddedResolution = () -> {
        if (!fullscreen && resolutionBadge != null) {
            resolutionBadge.setVisibility(View.GONE);
        }
    };

    /**
     * Shows HH:mm in the default locale and re-posts itself every second while fullscreen is on.
     * The first tick after fullscreen ends does not re-post, so the loop stops by itself.
     */
    private final Runnable updateFullscreenClock = new Runnable() {
        @Override public void run() {
            if (fullscreenClock != null) {
                fullscreenClock.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
            }
            if (handler != null && fullscreen) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Runs every 4 s for the plugin's lifetime and restarts the stream after a stall longer than
     * 22 s. Because checks are 4 s apart, a stall that began 2 s before a check is seen at 22 s,
     * which is not enough, and acted on at 26 s. So a stall is handled between 22 and 26 s after
     * it began.
     */
    private final Runnable playbackWatchdog = new Runnable() {
        @Override public void run() {
            if (player != null
                    && player.getPlaybackState() == Player.STATE_BUFFERING
                    && bufferingStartedAt > 0
                    && System.currentTimeMillis() - bufferingStartedAt > 22_000) {
                restartLiveStream("buffering");
            }

            if (handler != null) {
                handler.postDelayed(this, 4_000);
            }
        }
    };

    /**
     * Static and volatile, so key-handling code outside this plugin can read it without going
     * through activeInstance. showKeyboard sets it; keyboardDismissed and clearKeyboardActive
     * clear it.
     */
    private static volatile boolean keyboardActive = false;

    /**
     * Called by Capacitor when the plugin loads. The handler and the empty arrays are set up
     * synchronously, so plugin methods can use them at once.
     */
    @Override
    public void load() {
        handler = new Handler(Looper.getMainLooper());
        fullscreenChannels = new JSArray();
        fullscreenProgrammes = new JSArray();
        hideFullscreenUi = () -> {
            if (quickActions != null) quickActions.setVisibility(View.GONE);
            if (channelBadge != null) channelBadge.setVisibility(View.GONE);
            if (subtitleBadge != null) subtitleBadge.setVisibility(View.GONE);
            if (resolutionBadge != null && fullscreen) resolutionBadge.setVisibility(View.GONE);
            if (fullscreenChrome != null) fullscreenChrome.setVisibility(View.GONE);
            if (epgProgress != null) epgProgress.setVisibility(View.GONE);
            if (playerView != null) playerView.hideController();
        };
        // Publishes this instance for the static key and picture-in-picture hooks.
        activeInstance = this;
        // The player is built on the UI thread, and any failure is only logged. The plugin stays
        // loaded with player null, and a later ensurePlayer() call tries again.
        getActivity().runOnUiThread(() -> {
            try {
                ensurePlayer();
            } catch (Throwable error) {
                android.util.Log.e("ElternNativePlayer", "Player initialization failed", error);
            }
        });
    }

    /**
     * The plugin instance the static hooks act on. handleOnDestroy clears it only when it still
     * points to the instance being destroyed.
     */
    private static NativePlayerPlugin activeInstance;

    /**
     * Returns true only when it has scheduled the controls to appear, that is in fullscreen with
     * the quick actions hidden. A false return lets the caller treat the key as usual.
     */
    public static boolean revealFullscreenControls() {
        NativePlayerPlugin instance = activeInstance;
        if (instance == null || !instance.fullscreen || instance.quickActions == null) return false;
        if (instance.quickActions.getVisibility() == View.VISIBLE) return false;
        instance.getActivity().runOnUiThread(instance::showFullscreenControls);
        return true;
    }

    public static boolean isFullscreenActive() {
        NativePlayerPlugin instance = activeInstance;
        return instance != null && instance.fullscreen;
    }

    /**
     * Appends a digit, strips leading zeros but keeps the last digit, and keeps only the last four
     * digits. Examples: "" then 0 gives "0", because the lookahead needs a digit after the zeros;
     * "0" then 5 gives "5"; "1234" then 5 gives "2345". The hide timer restarts with every digit.
     */
    public static void previewNumericDigit(int digit) {
        NativePlayerPlugin instance = activeInstance;
        if (instance == null) return;
        instance.getActivity().runOnUiThread(() -> {
            if (instance.numericChannelBadge == null) return;
            instance.nativeNumericText = (instance.nativeNumericText + digit).replaceFirst("^0+(?=\\d)", "");
            if (instance.nativeNumericText.length() > 4) {
                instance.nativeNumericText = instance.nativeNumericText.substring(instance.nativeNumericText.length() - 4);
            }
            instance.numericChannelBadge.setText(instance.nativeNumericText);
            instance.numericChannelBadge.setVisibility(View.VISIBLE);
            instance.numericChannelBadge.bringToFront();
            instance.handler.removeCallbacks(instance.hideNativeNumeric);
            instance.handler.postDelayed(instance.hideNativeNumeric, 1400);
        });
    }

    public static boolean isKeyboardActive() {
        return keyboardActive;
    }

    public static void clearKeyboardActive() {
        keyboardActive = false;
    }

    /**
     * Handles remote-control DPAD/OK keys while the player is in fullscreen.
     */
    public static boolean dispatchFullscreenKey(KeyEvent event) {
        NativePlayerPlugin instance = activeInstance;
        if (instance == null || !instance.fullscreen) return false;
        int keyCode = event.getKeyCode();
        // While the programme description is open it captures navigation. Back, left and right
        // close it; up and down scroll it by half a page; OK is swallowed. Each acts on key-up but
        // consumes key-down too, so the activity never sees half of a key press.
        if (instance.programmeDetail != null
                && instance.programmeDetail.getVisibility() == View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_UP) instance.closeProgrammeDescription();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    instance.scrollProgrammeDescription(keyCode == KeyEvent.KEYCODE_DPAD_DOWN);
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                return true;
            }
        }

        // Outside the description, up opens it (toggleProgrammeDescription), again on key-up only.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (event.getAction() == KeyEvent.ACTION_UP) instance.toggleProgrammeDescription();
            return true;
        }
        // Any key other than up or an OK key returns false, so the activity handles it normally.
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER
                && keyCode != KeyEvent.KEYCODE_ENTER
                && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;

        // OK keys are consumed on key-down and acted upon on key-up.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        // Any action other than down or up, such as a repeat, is consumed without effect.
        if (event.getAction() != KeyEvent.ACTION_UP) return true;

        // Ignore a key-up that arrives right after fullscreen was entered.
        if (System.currentTimeMillis() - instance.fullscreenEnteredAt < 700) {
            return true;
        }

        // With a panel open, OK is turned into a click on the focused view, because the key itself
        // is consumed here. The container is skipped so OK cannot re-enter its own key listener.
        View focused = instance.getActivity().getCurrentFocus();
        boolean panelOpen =
                (instance.channelPanel != null && instance.channelPanel.getVisibility() == View.VISIBLE)
                || (instance.epgPanel != null && instance.epgPanel.getVisibility() == View.VISIBLE)
                || (instance.subtitlePanel != null && instance.subtitlePanel.getVisibility() == View.VISIBLE)
                || (instance.extraPanel != null && instance.extraPanel.getVisibility() == View.VISIBLE);
        if (panelOpen) {
            if (focused != null && focused != instance.container && focused.isShown() && focused.isClickable()) {
                focused.performClick();
            }
            return true;
        }

        // For live content, OK leaves fullscreen. For other content it toggles pause and shows the
        // controls so the new state is visible.
        if ("live".equals(instance.fullscreenContentType)) {
            instance.getActivity().runOnUiThread(instance::toggleFullscreenInternal);
            return true;
        }

        if (instance.player != null) {
            if (instance.player.isPlaying()) instance.player.pause();
            else instance.player.play();
        }
        instance.showFullscreenControls();
        return true;
    }

    /**
     * On key-up in fullscreen, red, green and yellow open the favourite lists fav1, fav2 and fav3,
     * and blue opens the save-to-favourites choice. Key-down is never consumed.
     */
    public static boolean dispatchColorKey(KeyEvent event) {
        NativePlayerPlugin instance = activeInstance;
        if (instance == null || !instance.fullscreen || event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_PROG_RED:
                instance.showColorChannelList("fav1");
                return true;
            case KeyEvent.KEYCODE_PROG_GREEN:
                instance.showColorChannelList("fav2");
                return true;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                instance.showColorChannelList("fav3");
                return true;
            case KeyEvent.KEYCODE_PROG_BLUE:
                instance.showFavoriteChoice();
                return true;
            default:
                return false;
        }
    }

    /**
     * Lets JavaScript send the same colour actions by name. handled is false when not in
     * fullscreen or when the colour is unknown, so the caller can fall back to its own handling.
     */
    @PluginMethod
    public void handleColorKey(PluginCall call) {
        String color = call.getString("color", "");
        getActivity().runOnUiThread(() -> {
            JSObject result = new JSObject();
            boolean handled = fullscreen;
            if (handled) {
                switch (color) {
                    case "red": showColorChannelList("fav1"); break;
                    case "green": showColorChannelList("fav2"); break;
                    case "yellow": showColorChannelList("fav3"); break;
                    case "blue": showFavoriteChoice(); break;
                    default: handled = false;
                }
            }
            result.put("handled", handled);
            call.resolve(result);
        });
    }

    /**
     * Does nothing once the player exists or while there is no activity. Everything created here
     * lives until handleOnDestroy.
     */
    private void ensurePlayer() {
        if (player != null || getActivity() == null) return;

        Activity activity = getActivity();
        // The ranking passed to the preload manager is a position around the current channel: 0 is
        // the previous channel, 1 the playing one, 2 the next. With aggressive preload the next
        // channel buffers 2500 ms and the previous 1000 ms. Otherwise both only get their source
        // prepared. Every other ranking is not preloaded.
        TargetPreloadStatusControl<Integer, DefaultPreloadManager.PreloadStatus> preloadControl = index -> {
            if (index == 2) return aggressivePreload
                    ? DefaultPreloadManager.PreloadStatus.specifiedRangeLoaded(2500)
                    : DefaultPreloadManager.PreloadStatus.PRELOAD_STATUS_SOURCE_PREPARED;
            if (index == 0) return aggressivePreload
                    ? DefaultPreloadManager.PreloadStatus.specifiedRangeLoaded(1000)
                    : DefaultPreloadManager.PreloadStatus.PRELOAD_STATUS_SOURCE_PREPARED;
            return DefaultPreloadManager.PreloadStatus.PRELOAD_STATUS_NOT_PRELOADED;
        };
        java.util.HashMap<String, String> streamHeaders = new java.util.HashMap<>();
        // Default headers sent with every stream request.
        streamHeaders.put("Accept", "*/*");
        streamHeaders.put("Accept-Encoding", "gzip");
        streamHeaders.put("Connection", "close");
        // Every HTTP stream request goes through this factory with the headers above, a 15 s
        // connect timeout and a 25 s read timeout. Cross-protocol redirects are allowed, so an
        // http URL that redirects to https, or the reverse, is followed.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("VLC/3.0.21 LibVLC/3.0.21 IPTV")
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(25000)
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(streamHeaders);
        DefaultDataSource.Factory dataSourceFactory =
                new DefaultDataSource.Factory(activity, httpFactory);
        // Buffers at least 26 s and at most 90 s. Playback starts after 3.5 s of media, and after
        // a rebuffer it resumes at 6 s. Time thresholds take priority over the byte-size limit.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(26_000, 90_000, 3_500, 6_000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        // The player and the preload manager are built from one builder, so they share the
        // media source factory and the load control.
        preloadBuilder = new DefaultPreloadManager.Builder(activity, preloadControl)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                .setLoadControl(loadControl);
        player = preloadBuilder.buildExoPlayer();
        preloadManager = preloadBuilder.build();

        // Starts hidden at 320 by 180 dp at the top-left of the content view, until updateFrame
        // places it.
        container = new FrameLayout(activity);
        container.setBackgroundColor(Color.BLACK);
        container.setVisibility(View.GONE);
        container.setClipToOutline(true);
        // Focusable in touch mode so it can hold focus, and receive its key listener, after
        // toggleFullscreenInternal requests focus.
        container.setFocusableInTouchMode(true);
        // In fullscreen an OK key-up shows the controls and puts focus on the EPG button, so the
        // d-pad can move across the action bar.
        container.setOnKeyListener((focusedView, keyCode, event) -> {
            if (!fullscreen || event.getAction() != KeyEvent.ACTION_UP) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                showFullscreenControls();
                if (epgButton != null) epgButton.requestFocus();
                return true;
            }
            return false;
        });

        playerView = new PlayerView(activity);
        playerView.setPlayer(player);
        // During a channel switch, keep ExoPlayer's last rendered frame through
        // the reset.
        playerView.setKeepContentOnPlayerReset(true);
        // With a transparent shutter and the kept frame, a channel switch shows the old picture
        // instead of a black flash.
        playerView.setShutterBackgroundColor(Color.TRANSPARENT);
        playerView.setUseController(true);
        playerView.setControllerShowTimeoutMs(4000);
        // The controller is only shown on request, never automatically.
        playerView.setControllerAutoShow(false);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // Not focusable, so d-pad focus goes to the container and the native buttons, never to the
        // library's controller.
        playerView.setFocusable(false);
        playerView.setFocusableInTouchMode(false);
        // Child order is drawing order: later views sit on top. The stack is player, unavailable
        // overlay, touch layer, clock, numeric badge, resolution badge, chrome, channel badge, EPG
        // line, then the fullscreen layer. Views added after the touch layer get their own touches
        // first.
        container.addView(playerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Shown when three retries have failed, or when no frame has rendered 5 s after a play().
        // The first rendered frame hides it.
        unavailableOverlay = new TextView(activity);
        unavailableOverlay.setText("Kanal trenutačno nije dostupan\nListajte dalje za sljedeći kanal");
        unavailableOverlay.setTextColor(Color.WHITE);
        unavailableOverlay.setTextSize(16);
        unavailableOverlay.setGravity(Gravity.CENTER);
        unavailableOverlay.setPadding(dp(24), dp(18), dp(24), dp(18));
        // Arguments of rounded() are fill colour, corner radius in dp and 1 dp stroke colour.
        unavailableOverlay.setBackground(rounded(Color.argb(220, 13, 27, 30), 16, Color.argb(150, 126, 210, 184)));
        unavailableOverlay.setVisibility(View.GONE);
        FrameLayout.LayoutParams unavailableParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        unavailableParams.setMargins(dp(24), dp(24), dp(24), dp(24));
        container.addView(unavailableOverlay, unavailableParams);

        // Invisible layer above the player that handles tap and swipe gestures.
        View touchLayer = new View(activity);
        touchLayer.setBackgroundColor(Color.TRANSPARENT);
        container.addView(touchLayer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Clock in the top-right corner, visible only in fullscreen and driven by
        // updateFullscreenClock.
        fullscreenClock = new TextView(activity);
        fullscreenClock.setTextColor(Color.WHITE);
        fullscreenClock.setTextSize(12);
        fullscreenClock.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        fullscreenClock.setGravity(Gravity.CENTER);
        fullscreenClock.setPadding(dp(6), dp(3), dp(6), dp(3));
        fullscreenClock.setBackgroundColor(Color.TRANSPARENT);
        fullscreenClock.setVisibility(View.GONE);
        FrameLayout.LayoutParams clockParams = new FrameLayout.LayoutParams(
                dp(68), dp(32), Gravity.TOP | Gravity.END);
        clockParams.setMargins(0, dp(16), dp(18), 0);
        container.addView(fullscreenClock, clockParams);

        // Large monospace badge at top centre for typed channel digits, fed by previewNumericDigit
        // and showNumericEntry.
        numericChannelBadge = new TextView(activity);
        numericChannelBadge.setTextColor(Color.WHITE);
        numericChannelBadge.setTextSize(28);
        numericChannelBadge.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        numericChannelBadge.setGravity(Gravity.CENTER);
        numericChannelBadge.setPadding(dp(16), dp(10), dp(16), dp(10));
        numericChannelBadge.setBackground(rounded(Color.argb(225, 10, 35, 31), 14, Color.rgb(154, 255, 224)));
        numericChannelBadge.setVisibility(View.GONE);
        FrameLayout.LayoutParams numericParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        numericParams.setMargins(0, dp(34), 0, 0);
        container.addView(numericChannelBadge, numericParams);

        // Placed bottom-right. updateResolutionBadgeLayout changes its margins, padding and
        // background whenever the mode changes.
        resolutionBadge = new TextView(activity);
        resolutionBadge.setTextColor(Color.WHITE);
        resolutionBadge.setTextSize(11);
        resolutionBadge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        resolutionBadge.setGravity(Gravity.CENTER);
        resolutionBadge.setPadding(dp(9), dp(5), dp(9), dp(5));
        resolutionBadge.setBackground(rounded(Color.argb(175, 12, 35, 39), 12, Color.argb(165, 146, 225, 203)));
        resolutionBadge.setVisibility(View.GONE);
        FrameLayout.LayoutParams resolutionParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        resolutionParams.setMargins(0, 0, dp(10), dp(10));
        container.addView(resolutionBadge, resolutionParams);

        // Translucent 110 dp bar at the bottom that the channel badge, EPG line and action bar sit
        // on. It is shown and hidden together with them.
        fullscreenChrome = new View(activity);
        fullscreenChrome.setBackground(rounded(Color.argb(205, 72, 78, 80), 12, Color.argb(105, 220, 230, 228)));
        fullscreenChrome.setVisibility(View.GONE);
        FrameLayout.LayoutParams fullscreenChromeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(110), Gravity.BOTTOM);
        fullscreenChromeParams.setMargins(dp(18), 0, dp(18), dp(16));
        container.addView(fullscreenChrome, fullscreenChromeParams);

        // Shrinks the library controller's play/pause button to 34 dp and shifts it right. The
        // null check skips this when that id is not in the inflated controller layout.
        View nativePlayPause = playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause);
        if (nativePlayPause != null) {
            ViewGroup.LayoutParams playPauseParams = nativePlayPause.getLayoutParams();
            playPauseParams.width = dp(34);
            playPauseParams.height = dp(34);
            nativePlayPause.setLayoutParams(playPauseParams);
            nativePlayPause.setPadding(dp(7), dp(7), dp(7), dp(7));
            nativePlayPause.setTranslationX(dp(8));
        }

        // Holds three text lines (channel, current programme, next programme) with the channel
        // logo as a left compound drawable, set later by loadBadgeLogo.
        channelBadge = new TextView(activity);
        channelBadge.setTextColor(Color.WHITE);
        channelBadge.setTextSize(14);
        channelBadge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        channelBadge.setGravity(Gravity.CENTER_VERTICAL);
        channelBadge.setBackgroundColor(Color.TRANSPARENT);
        channelBadge.setPadding(dp(14), dp(10), dp(16), dp(10));
        channelBadge.setCompoundDrawablePadding(dp(12));
        channelBadge.setVisibility(View.GONE);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(88), Gravity.BOTTOM);
        badgeParams.setMargins(dp(32), 0, dp(32), dp(19));
        container.addView(channelBadge, badgeParams);

        // A 3 dp line just above the chrome's bottom edge. It always spans the full width, and is
        // shown and hidden together with the chrome.
        epgProgress = new View(activity);
        epgProgress.setBackgroundColor(Color.rgb(222, 226, 66));
        epgProgress.setVisibility(View.GONE);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(3), Gravity.BOTTOM);
        progressParams.setMargins(dp(38), 0, dp(38), dp(18));
        container.addView(epgProgress, progressParams);

        // Must run after the container exists, since it adds to it. It must also run before the
        // touch listener below, which uses the panels it creates.
        buildFullscreenUi(activity);

        GestureDetector gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown is needed for the detector to go on and report taps,
            // double taps and flings.
            @Override public boolean onDown(MotionEvent event) { return true; }

            @Override public boolean onDoubleTap(MotionEvent event) {
                toggleFullscreenInternal();
                return true;
            }

            // Fires only after the double-tap timeout has passed, so a double tap toggles
            // fullscreen without also opening the controls.
            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                if (fullscreen) showFullscreenControls(); else playerView.showController();
                return true;
            }

            // The larger axis of motion decides the direction, and the swipe must cover at least
            // 65 dp. A negative distance, that is a swipe left or up, means next channel. Example
            // at density 2: dx = -200 px, dy = 40 px gives a horizontal move of -200, past the 130
            // px threshold, so "next" is sent.
            @Override public boolean onFling(
                    MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                if (start == null || end == null) return false;
                float dx = end.getX() - start.getX();
                float dy = end.getY() - start.getY();
                boolean horizontal = Math.abs(dx) >= Math.abs(dy);
                float distance = horizontal ? dx : dy;
                if (Math.abs(distance) < dp(65)) return false;
                JSObject data = new JSObject();
                data.put("direction", distance < 0 ? "next" : "previous");
                data.put("fullscreen", fullscreen);
                notifyListeners("channelSwipe", data, true);
                return true;
            }
        });
        // ACTION_UP first closes panels and the description, and hides visible fullscreen
        // controls. The event still reaches the gesture detector afterwards, so a tap confirmed
        // later can show the controls again.
        touchLayer.setOnTouchListener((view, event) -> {
            // Lifting the finger closes any open panel.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                channelPanel.setVisibility(View.GONE);
                epgPanel.setVisibility(View.GONE);
                subtitlePanel.setVisibility(View.GONE);
                extraPanel.setVisibility(View.GONE);
                programmeDetail.setVisibility(View.GONE);
                if (fullscreen && quickActions.getVisibility() == View.VISIBLE) {
                    hideFullscreenUi.run();
                }
            }
            return gestures.onTouchEvent(event);
        });
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Reaching READY clears the retry count, so the next failure starts backoff at 1 s
                // again. It also stops the watchdog's stall timer.
                if (state == Player.STATE_READY) {
                    retryCount = 0;
                    bufferingStartedAt = 0;
                } else if (state == Player.STATE_BUFFERING && bufferingStartedAt == 0) {
                    bufferingStartedAt = System.currentTimeMillis();
                } else if (state == Player.STATE_ENDED) {
                    // Treat an ended live item as a dropped connection and reconnect. Any other
                    // content type simply ends.
                    bufferingStartedAt = 0;
                    if ("live".equals(fullscreenContentType)) handler.postDelayed(() -> restartLiveStream("ended"), 700);
                }
                // Any state other than ready, buffering or ended is reported to JavaScript as
                // "idle".
                JSObject data = new JSObject();
                data.put("state", state == Player.STATE_READY ? "ready"
                        : state == Player.STATE_BUFFERING ? "buffering"
                        : state == Player.STATE_ENDED ? "ended" : "idle");
                notifyListeners("playerState", data, true);
            }

            // Logs the HTTP status, URI and response headers when the failure is a bad response
            // code, then reports the error code name to JavaScript.
            @Override public void onPlayerError(PlaybackException error) {
                Throwable cause = error.getCause();
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    HttpDataSource.InvalidResponseCodeException http =
                            (HttpDataSource.InvalidResponseCodeException) cause;
                    android.util.Log.e("ElternStream",
                            "HTTP " + http.responseCode
                                    + " uri=" + http.dataSpec.uri
                                    + " headers=" + http.headerFields);
                }
                JSObject data = new JSObject(); data.put("message", error.getErrorCodeName());
                notifyListeners("playerError", data, true);

                // Retries at most three times, with delays doubling from 1 s. Because retryCount
                // is post-incremented, the shifts give 1000, 2000 and 4000 ms, and "attempt"
                // reports 1, 2 and 3. A fourth failure shows the unavailable overlay instead. A
                // retry whose generation is stale does nothing.
                if (retryCount < 3) {
                    int generation = playGeneration;
                    long delay = 1000L << retryCount++;
                    handler.postDelayed(() -> {
                        if (generation != playGeneration || player == null) return;
                        // Falling behind the live window means the old position is gone. Seeking
                        // to the default position jumps to the live edge before preparing again.
                        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                            player.seekToDefaultPosition();
                        }
                        player.prepare();
                        player.play();
                        JSObject retry = new JSObject();
                        retry.put("attempt", retryCount);
                        notifyListeners("reconnecting", retry, true);
                    }, delay);
                } else if (unavailableOverlay != null) {
                    unavailableOverlay.setVisibility(View.VISIBLE);
                }
            }

            // Forwards every size to JavaScript. The badge shows only real sizes, for example
            // "1920 × 1080", prefixed "Rezolucija: " in fullscreen. In embedded mode the bare size
            // appears for 4 s.
            @Override public void onVideoSizeChanged(VideoSize size) {
                JSObject data = new JSObject();
                data.put("width", size.width);
                data.put("height", size.height);
                notifyListeners("videoSize", data, true);
                if (size.width > 0 && size.height > 0 && resolutionBadge != null) {
                    currentResolution = size.width + " × " + size.height;
                    resolutionBadge.setText(fullscreen ? "Rezolucija: " + currentResolution : currentResolution);
                    updateResolutionBadgeLayout();
                    handler.removeCallbacks(hideEmbeddedResolution);
                    if (!fullscreen) {
                        resolutionBadge.setVisibility(View.VISIBLE);
                        handler.postDelayed(hideEmbeddedResolution, 4000);
                    }
                }
            }

            // The first decoded frame proves the channel works: it marks the frame, hides the
            // unavailable overlay and undoes play()'s dimming.
            @Override public void onRenderedFirstFrame() {
                currentChannelHasFrame = true;
                JSObject data = new JSObject();
                data.put("state", "playing");
                notifyListeners("playerState", data, true);
                if (unavailableOverlay != null) unavailableOverlay.setVisibility(View.GONE);

                // Fade the video back in once the first frame is rendered.
                if (playerView != null) {
                    playerView.animate().cancel();
                    playerView.animate().alpha(1f).setDuration(220).start();
                }
            }

            // New tracks can bring or remove subtitle languages, so the badge and the German
            // preference are recomputed.
            @Override public void onTracksChanged(Tracks tracks) {
                updateEmbeddedSubtitleState();
            }
        });

        // Added to the activity's content root, on top of the web view, at a placeholder size.
        FrameLayout root = activity.findViewById(android.R.id.content);
        root.addView(container, new FrameLayout.LayoutParams(dp(320), dp(180)));
        // The buffering watchdog first runs 4 s from now; the other reconnects come from the
        // player callbacks above.
        handler.removeCallbacks(playbackWatchdog);
        handler.postDelayed(playbackWatchdog, 4_000);
    }

    /**
     * The shared reconnect used by the watchdog (reason "buffering") and by STATE_ENDED on live
     * content (reason "ended"). It jumps to the live edge and prepares again, and reports
     * JavaScript a reconnecting event with the reason. Nothing happens without a media item or
     * within 5 s of the previous restart.
     */
    private void restartLiveStream(String reason) {
        if (player == null || player.getCurrentMediaItem() == null) return;
        long now = System.currentTimeMillis();
        if (now - lastAutomaticReconnectAt < 5_000) return;
        lastAutomaticReconnectAt = now;
        bufferingStartedAt = 0;
        player.seekToDefaultPosition();
        player.prepare();
        player.play();
        JSObject data = new JSObject(); data.put("reason", reason);
        notifyListeners("reconnecting", data, true);
    }

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url", "");
        String title = call.getString("title", "");
        String logo = call.getString("logo", "");
        String currentTitle = call.getString("currentTitle", "Nema EPG podataka");
        String currentTime = call.getString("currentTime", "");
        String currentDescription = call.getString("currentDescription", "");
        String currentCategory = call.getString("currentCategory", "");
        String nextTitle = call.getString("nextTitle", "Nema podataka");
        String nextTime = call.getString("nextTime", "");
        String previousUrl = call.getString("previousUrl", "");
        String nextUrl = call.getString("nextUrl", "");
        String subtitleUrl = call.getString("subtitleUrl", "");

        getActivity().runOnUiThread(() -> {
            // Keeps the display on during playback.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ensurePlayer();
            // Bumping the generation makes pending retries, deferred source hand-offs, no-frame
            // checks and logo loads from the previous play() do nothing.
            playGeneration++;
            retryCount = 0;
            currentChannelHasFrame = false;
            automaticGermanSubtitleApplied = false;
            final int generation = playGeneration;
            if (unavailableOverlay != null) {
                unavailableOverlay.setVisibility(View.GONE);
            }
            // Places the container from the call's x, y, width and height; this does nothing while
            // in fullscreen.
            updateFrame(call);
            container.setVisibility(View.VISIBLE);
            container.setClickable(true);
            // While the startup cover is shown, keep the surface off-screen.
            container.setTranslationX(startupCovered
                    ? getActivity().getWindow().getDecorView().getWidth() + dp(120)
                    : 0f);
            if (playerView != null) playerView.setEnabled(true);

            currentChannelTitle = title;
            currentProgrammeTitle = currentTitle;
            currentProgrammeTime = currentTime;
            currentProgrammeDescription = currentDescription;
            currentProgrammeCategory = currentCategory;
            // Example: title "News", time "20:00" and "Evening", next "21:00" and "Film" give
            // "News", "20:00  Evening" and "Slijedi: 21:00  Film" on three lines. Empty times drop
            // their prefix.
            channelBadge.setText(title + "\n"
                    + (currentTime.isEmpty() ? "" : currentTime + "  ") + currentTitle
                    + "\nSlijedi: " + (nextTime.isEmpty() ? "" : nextTime + "  ") + nextTitle);
            // Clears the old logo now, since the new one loads asynchronously and may never
            // arrive.
            channelBadge.setCompoundDrawables(null, null, null, null);
            loadBadgeLogo(logo);
            channelBadge.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
            if (fullscreenChrome != null) fullscreenChrome.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
            if (epgProgress != null) epgProgress.setVisibility(fullscreen ? View.VISIBLE : View.GONE);

            // The same URL with media still loaded only resumes playback. The stream is not
            // reloaded, though the badge text and programme fields above were still updated.
            if (url.equals(currentStreamUrl) && player != null && player.getMediaItemCount() > 0) {
                if (!player.isPlaying()) player.play();
                if (fullscreen) {
                    channelPanel.setVisibility(View.GONE);
                    epgPanel.setVisibility(View.GONE);
                    subtitlePanel.setVisibility(View.GONE);
                    extraPanel.setVisibility(View.GONE);
                    programmeDetail.setVisibility(View.GONE);
                    showFullscreenControls();
                }
                call.resolve();
                return;
            }

            // A new stream has an unknown resolution until onVideoSizeChanged reports it.
            currentResolution = "";
            handler.removeCallbacks(hideEmbeddedResolution);
            if (resolutionBadge != null) resolutionBadge.setVisibility(View.GONE);

            currentStreamUrl = url;
            // Only the playing item carries the subtitle configuration; the neighbours are built
            // without one. The preload lookup relies on MediaItem value equality, so a neighbour
            // becomes this item again only when neither carries subtitles.
            final MediaItem preparedItem = buildMediaItem(url, subtitleUrl);
            // Dims the current picture while switching; onRenderedFirstFrame fades it back to full
            // opacity.
            playerView.animate().cancel();
            playerView.animate().alpha(0.58f).setDuration(90).start();
            player.stop();
            player.clearMediaItems();
            // The preload manager holds the previous channel at ranking 0 and the next at 2, around
            // the current index 1. The item about to play keeps the source it was preloaded into.
            java.util.Map<MediaItem, Integer> neighbours = new java.util.HashMap<>();
            if (!previousUrl.isEmpty()) neighbours.put(buildMediaItem(previousUrl, ""), 0);
            if (!nextUrl.isEmpty()) neighbours.put(buildMediaItem(nextUrl, ""), 2);
            // Keeps the item about to play and any neighbour still held at the same ranking; every
            // other held item is released. Example: held {A: 0, C: 2}, now playing C with previous
            // B and next D. A is removed, because its ranking 0 does not equal the null for A. C
            // stays as the prepared item. B and D are then added below.
            for (MediaItem held : new java.util.ArrayList<>(preloadRankings.keySet())) {
                if (held.equals(preparedItem) || preloadRankings.get(held).equals(neighbours.get(held))) continue;
                preloadManager.remove(held);
                preloadRankings.remove(held);
            }
            // putIfAbsent adds only items not already held. A neighbour held at another ranking
            // was removed above, so it comes back at its new ranking.
            neighbours.forEach((item, ranking) -> {
                if (preloadRankings.putIfAbsent(item, ranking) == null) preloadManager.add(item, ranking);
            });
            // The playing channel is always ranking 1. invalidate() makes the manager evaluate the
            // rankings again through the status control.
            preloadManager.setCurrentPlayingIndex(1);
            preloadManager.invalidate();
            // Hand the new stream to the player after a short pause, preloaded when it can be.
            handler.postDelayed(() -> {
                if (generation != playGeneration || player == null) return;
                // getMediaSource returns the preloaded source only for an item the manager still
                // holds, which happens when the new channel was a preloaded neighbour. Otherwise
                // the item loads from scratch.
                MediaSource preloaded = preloadManager.getMediaSource(preparedItem);
                if (preloaded != null) player.setMediaSource(preloaded);
                else player.setMediaItem(preparedItem);
                player.prepare();
                player.play();
            }, 80);
            // Runs on the now-empty player, so the subtitle badge is cleared until onTracksChanged
            // reports the new tracks.
            updateEmbeddedSubtitleState();
            if (fullscreen) {
                channelPanel.setVisibility(View.GONE);
                epgPanel.setVisibility(View.GONE);
                subtitlePanel.setVisibility(View.GONE);
                extraPanel.setVisibility(View.GONE);
                programmeDetail.setVisibility(View.GONE);
                showFullscreenControls();
            }
            // Shows the unavailable overlay if no frame has rendered 5 s after this play() and no
            // newer play() has started.
            handler.postDelayed(() -> {
                if (generation == playGeneration
                        && !currentChannelHasFrame
                        && unavailableOverlay != null) {
                    unavailableOverlay.setVisibility(View.VISIBLE);
                }
            }, 5000);

            // The "badge" token cancels the previous channel's hide timer, so the badge stays up
            // for 3 s from the latest switch.
            handler.removeCallbacksAndMessages("badge");
            handler.postAtTime(() -> channelBadge.setVisibility(View.GONE), "badge", SystemClock.uptimeMillis() + 3000);
            call.resolve();
        });
    }

    /**
     * A subtitle URL containing ".srt" anywhere, in any case, is taken as SubRip; any other URL as
     * WebVTT. Example: "/sub.SRT?x=1" is SubRip. The track is tagged "hr" and flagged default.
     */
    private MediaItem buildMediaItem(String url, String subtitleUrl) {
        MediaItem.Builder builder = new MediaItem.Builder().setUri(Uri.parse(url));
        if (subtitleUrl != null && !subtitleUrl.isEmpty()) {
            String mime = subtitleUrl.toLowerCase(Locale.ROOT).contains(".srt")
                    ? MimeTypes.APPLICATION_SUBRIP : MimeTypes.TEXT_VTT;
            MediaItem.SubtitleConfiguration subtitle = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
                    .setMimeType(mime)
                    .setLanguage("hr")
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build();
            builder.setSubtitleConfigurations(Collections.singletonList(subtitle));
        }
        return builder.build();
    }

    /**
     * Color.parseColor throws for strings it cannot read, such as "red-ish" or an empty string.
     * The exception is swallowed and the fallback returned.
     */
    private int parseColor(String value, int fallback) {
        try { return Color.parseColor(value); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Builds the player first if needed. In fullscreen the call resolves without touching the
     * layout.
     */
    @PluginMethod
    public void setFrame(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            ensurePlayer();
            if (fullscreen) {
                // The frame is left unchanged while fullscreen.
                call.resolve();
                return;
            }
            updateFrame(call);
            call.resolve();
        });
    }

    @PluginMethod
    public void hide(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Invalidate pending channel switches and delayed auto-hide work.
            handler.removeCallbacksAndMessages(null);
            // The handler queue was emptied just above, which also drops pending retries, the
            // clock tick and the badge timer. The buffering watchdog keeps running.
            handler.postDelayed(playbackWatchdog, 4_000);
            // The flag is cleared directly, not through toggleFullscreenInternal, so no animation
            // runs, normalLayout is not restored and no fullscreenExited event is sent.
            fullscreen = false;
            if (quickActions != null) quickActions.setVisibility(View.GONE);
            if (channelBadge != null) channelBadge.setVisibility(View.GONE);
            if (fullscreenChrome != null) fullscreenChrome.setVisibility(View.GONE);
            if (epgProgress != null) epgProgress.setVisibility(View.GONE);
            if (channelPanel != null) channelPanel.setVisibility(View.GONE);
            if (epgPanel != null) epgPanel.setVisibility(View.GONE);
            if (subtitlePanel != null) subtitlePanel.setVisibility(View.GONE);
            if (extraPanel != null) extraPanel.setVisibility(View.GONE);
            if (programmeDetail != null) programmeDetail.setVisibility(View.GONE);
            if (resolutionBadge != null) resolutionBadge.setVisibility(View.GONE);
            if (playerView != null) {
                playerView.hideController();
                // The controller is turned back on, as in embedded mode, but the view is disabled
                // while hidden.
                playerView.setUseController(true);
                playerView.setEnabled(false);
            }
            if (container != null) {
                // Hide the container off-screen without releasing the player.
                container.setVisibility(View.GONE);
                container.setClickable(false);
                container.setTranslationX(
                        getActivity().getWindow().getDecorView().getWidth() + dp(120));
                // Shrunk to 1 dp. normalLayout keeps the last real frame, and the next updateFrame
                // replaces this layout.
                container.setLayoutParams(new FrameLayout.LayoutParams(dp(1), dp(1)));
            }
            if (player != null) player.pause();
            // Shows the system bars again in case fullscreen had hidden them. Any exception on the
            // way is ignored.
            try {
                getActivity().getWindow()
                        .getDecorView()
                        .getWindowInsetsController()
                        .show(android.view.WindowInsets.Type.systemBars());
            } catch (Exception ignored) { }
            call.resolve();
        });
    }

    @PluginMethod
    public void setStartupCovered(PluginCall call) {
        // The flag is read off the UI thread; volume and layout are changed on it.
        boolean covered = call.getBoolean("covered", false);
        getActivity().runOnUiThread(() -> {
            // Mute while covered and restore the saved volume afterwards.
            if (covered && !startupCovered && player != null) {
                // The volume is saved only on the change into covered. A second covered call then
                // cannot overwrite it with the muted 0. Example: volume 0.8, covered true saves
                // 0.8 and sets 0; covered true again keeps 0.8; covered false restores 0.8.
                startupSavedVolume = player.getVolume();
            }
            startupCovered = covered;
            if (player != null) {
                player.setVolume(covered ? 0f : startupSavedVolume);
            }
            // Covering makes the container visible but pushes it off-screen to the right.
            // Uncovering does not move it back; the next play() or setVisible(true) does.
            if (container != null && covered) {
                container.setVisibility(View.VISIBLE);
                container.setClickable(false);
                container.setTranslationX(getActivity().getWindow().getDecorView().getWidth() + dp(120));
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void setVisible(PluginCall call) {
        // Defaults to visible when the argument is missing.
        boolean visible = call.getBoolean("visible", true);
        getActivity().runOnUiThread(() -> {
            if (container == null) {
                call.resolve();
                return;
            }
            // Keep the container from taking d-pad focus.
            container.setFocusable(false);
            container.setFocusableInTouchMode(false);
            if (visible) {
                container.setVisibility(View.VISIBLE);
                // Showing only moves the container back on-screen. Its size comes from the last
                // layout, so a container hidden earlier stays at 1 dp until setFrame or play
                // places it.
                container.setTranslationX(0f);
                container.setClickable(true);
                if (playerView != null) playerView.setEnabled(true);
            } else {
                container.setVisibility(View.GONE);
                container.setClickable(false);
                container.setTranslationX(getActivity().getWindow().getDecorView().getWidth() + dp(120));
                container.setLayoutParams(new FrameLayout.LayoutParams(dp(1), dp(1)));
                if (playerView != null) playerView.setEnabled(false);
            }
            call.resolve();
        });
    }

    /**
     * Replaces the whole digit text instead of appending. Empty text hides the badge and cancels
     * the pending hide; non-empty text schedules no hide of its own.
     */
    @PluginMethod
    public void showNumericEntry(PluginCall call) {
        String text = call.getString("text", "");
        getActivity().runOnUiThread(() -> {
            ensurePlayer();
            nativeNumericText = text;
            if (numericChannelBadge != null) {
                numericChannelBadge.setText(text);
                numericChannelBadge.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
                numericChannelBadge.bringToFront();
            }
            if (text.isEmpty()) handler.removeCallbacks(hideNativeNumeric);
            call.resolve();
        });
    }

    @PluginMethod
    public void toggleFullscreen(PluginCall call) {
        // Read on the calling thread. Without the argument the previous content type is kept.
        fullscreenContentType = call.getString("contentType", fullscreenContentType);
        getActivity().runOnUiThread(() -> {
            toggleFullscreenInternal();
            call.resolve();
        });
    }

    @PluginMethod
    public void showMessage(PluginCall call) {
        String message = call.getString("message", "");
        getActivity().runOnUiThread(() -> {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            call.resolve();
        });
    }

    @PluginMethod
    public void showKeyboard(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            keyboardActive = true;
            View webView = getBridge().getWebView();
            InputMethodManager manager =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void keyboardDismissed(PluginCall call) {
        // Only clears the flag; it does not close the keyboard.
        keyboardActive = false;
        call.resolve();
    }

    @PluginMethod
    public void updateProgramme(PluginCall call) {
        String title = call.getString("title", "");
        String currentTitle = call.getString("currentTitle", "Nema EPG podataka");
        String currentTime = call.getString("currentTime", "");
        String nextTitle = call.getString("nextTitle", "Nema podataka");
        String nextTime = call.getString("nextTime", "");
        getActivity().runOnUiThread(() -> {
            if (channelBadge != null) {
                channelBadge.setText(title + "\n" + (currentTime.isEmpty() ? "" : currentTime + "  ")
                        + currentTitle + "\nSlijedi: "
                        + (nextTime.isEmpty() ? "" : nextTime + "  ") + nextTitle);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void handleBack(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSObject result = new JSObject();
            boolean handled = fullscreen;
            if (handled) {
                handler.removeCallbacks(hideFullscreenUi);
                quickActions.setVisibility(View.GONE);
                channelBadge.setVisibility(View.GONE);
                fullscreenChrome.setVisibility(View.GONE);
                epgProgress.setVisibility(View.GONE);
                channelPanel.setVisibility(View.GONE);
                epgPanel.setVisibility(View.GONE);
                subtitlePanel.setVisibility(View.GONE);
                extraPanel.setVisibility(View.GONE);
                programmeDetail.setVisibility(View.GONE);
                playerView.hideController();
                toggleFullscreenInternal();
            }
            result.put("handled", handled);
            call.resolve(result);
        });
    }

    /**
     * Reports the build's language, "en" in this build.
     */
    @PluginMethod
    public void getAppLanguage(PluginCall call) {
        // Needs no UI thread because it only reads a build constant.
        JSObject result = new JSObject();
        result.put("language", BuildConfig.APP_LANGUAGE);
        call.resolve(result);
    }

    @PluginMethod
    public void configure(PluginCall call) {
        aggressivePreload = call.getBoolean("aggressivePreload", false);
        call.resolve();
    }

    @PluginMethod
    public void selectAudio(PluginCall call) {
        String language = call.getString("language", "");
        getActivity().runOnUiThread(() -> {
            if (player != null) {
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setPreferredAudioLanguage(language).build());
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void getAudioTracks(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSArray tracks = new JSArray();
            Set<String> seen = new HashSet<>();
            if (player != null) {
                player.getCurrentTracks().getGroups().forEach(group -> {
                    if (group.getType() != C.TRACK_TYPE_AUDIO) return;
                    for (int i = 0; i < group.length; i++) {
                        Format format = group.getTrackFormat(i);
                        String language = format.language == null ? "und" : format.language;
                        if (seen.add(language)) {
                            JSObject track = new JSObject();
                            track.put("language", language);
                            track.put("label", format.label == null ? language : format.label);
                            tracks.put(track);
                        }
                    }
                });
            }
            JSObject result = new JSObject();
            result.put("tracks", tracks);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void setSubtitleStyle(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            ensurePlayer();
            if (playerView == null || playerView.getSubtitleView() == null) {
                call.resolve();
                return;
            }
            // The size percent scales the default fraction of the view height. Example: 100 gives
            // 0.053, and 150 gives 0.0795.
            int sizePercent = call.getInt("size", 100);
            int foreground = parseColor(call.getString("color", "#ffffff"), Color.WHITE);
            int background = parseColor(call.getString("background", "#000000"), Color.BLACK);
            String style = call.getString("style", "normal");
            // "outline" and "shadow" pick the edge type, and "bold" only switches the typeface.
            // Any other style means plain text with no edge.
            int edgeType = "outline".equals(style) ? CaptionStyleCompat.EDGE_TYPE_OUTLINE
                    : "shadow".equals(style) ? CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW
                    : CaptionStyleCompat.EDGE_TYPE_NONE;
            Typeface typeface = "bold".equals(style)
                    ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            playerView.getSubtitleView().setFractionalTextSize(sizePercent / 100f * 0.053f);
            // The background keeps the caller's RGB but always gets alpha 205 out of 255. The
            // window colour is transparent and the edge colour black.
            playerView.getSubtitleView().setStyle(new CaptionStyleCompat(
                    foreground,
                    Color.argb(205, Color.red(background), Color.green(background), Color.blue(background)),
                    Color.TRANSPARENT, edgeType, Color.BLACK, typeface));
            call.resolve();
        });
    }

    @PluginMethod
    public void enterPip(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            enterPipInternal();
            call.resolve();
        });
    }

    @PluginMethod
    public void exitApp(PluginCall call) {
        // Stops and releases the player, then closes every activity in the task and removes the
        // task from recents.
        getActivity().runOnUiThread(() -> {
            Activity activity = getActivity();
            if (activity == null) {
                call.resolve();
                return;
            }
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
            activity.finishAffinity();
            activity.finishAndRemoveTask();
            call.resolve();
        });
    }

    @PluginMethod
    public void setFullscreenData(PluginCall call) {
        // Replaces both lists, keeps the remembered group when none is given, and rebuilds the
        // channel and EPG panels with that group first.
        getActivity().runOnUiThread(() -> {
            fullscreenChannels = call.getArray("channels", new JSArray());
            fullscreenProgrammes = call.getArray("programmes", new JSArray());
            fullscreenGroup = call.getString("selectedGroup", fullscreenGroup);
            contentLabel = call.getString("contentLabel", "Kanali");
            // An explicit null or empty label falls back to "Kanali", like a missing one.
            if (contentLabel == null || contentLabel.isEmpty()) contentLabel = "Kanali";
            if (contentListButton != null) contentListButton.setText(contentLabel);
            if (epgButton != null) epgButton.setVisibility(View.VISIBLE);
            if (subtitlesButton != null) subtitlesButton.setVisibility(View.VISIBLE);
            rebuildFullscreenPanelsRememberedGroupFirst();
            call.resolve();
        });
    }

    @PluginMethod
    public void updateFullscreenProgrammes(PluginCall call) {
        // Only the EPG panel is rebuilt, so the channel list and the selected group are left
        // alone.
        getActivity().runOnUiThread(() -> {
            fullscreenProgrammes = call.getArray("programmes", new JSArray());
            contentLabel = call.getString("contentLabel", contentLabel);
            rebuildEpgPanelOnly();
            call.resolve();
        });
    }

    @PluginMethod
    public void saveSubtitle(PluginCall call) {
        try {
            String suppliedName = call.getString("name", "subtitle.vtt");
            String extension = suppliedName.toLowerCase(Locale.ROOT).endsWith(".srt") ? ".srt" : ".vtt";
            File subtitle = new File(getContext().getCacheDir(), "subtitle" + extension);
            try (FileOutputStream output = new FileOutputStream(subtitle)) {
                output.write(call.getString("text", "").getBytes(StandardCharsets.UTF_8));
            }
            JSObject result = new JSObject();
            result.put("uri", Uri.fromFile(subtitle).toString());
            call.resolve(result);
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    @PluginMethod
    public void beginM3uExport(PluginCall call) {
        try {
            if (exportWriter != null) exportWriter.close();
            exportFile = new File(getContext().getCacheDir(), "weltabex-export.m3u");
            exportWriter = new java.io.BufferedWriter(new java.io.OutputStreamWriter(
                    new java.io.FileOutputStream(exportFile), StandardCharsets.UTF_8), 65536);
            exportWriter.write("#EXTM3U\n");
            call.resolve();
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    @PluginMethod
    public void appendM3uExport(PluginCall call) {
        try {
            if (exportWriter == null) throw new Exception("Izvoz nije pokrenut");
            exportWriter.write(call.getString("text", ""));
            call.resolve();
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    @PluginMethod
    public void finishM3uExport(PluginCall call) {
        try {
            if (exportWriter == null) throw new Exception("Izvoz nije pokrenut");
            exportWriter.close();
            exportWriter = null;
            // Every character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore. Example: "My List (DE).m3u" becomes "My_List__DE_.m3u".
            String name = call.getString("name", "WeltaBex-ENG-DE.m3u")
                    .replaceAll("[^a-zA-Z0-9._-]", "_");
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, name);
            values.put(android.provider.MediaStore.Downloads.MIME_TYPE, "audio/x-mpegurl");
            // MediaStore.Downloads and RELATIVE_PATH need API 29 or later. The file is placed
            // under Download/WeltaBex.
            values.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, "Download/WeltaBex");
            Uri uri = getContext().getContentResolver().insert(
                    android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new Exception("Nije moguće otvoriti mapu Downloads");
            // Copies the cache file into the new Downloads entry in 64 KiB chunks, then deletes
            // the cache copy. The entry's content URI goes back to JavaScript.
            try (java.io.OutputStream output = getContext().getContentResolver().openOutputStream(uri);
                 java.io.FileInputStream input = new java.io.FileInputStream(exportFile)) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            }
            exportFile.delete();
            JSObject result = new JSObject();
            result.put("uri", uri.toString());
            result.put("name", name);
            call.resolve(result);
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * The frame arrives in web (CSS) pixels relative to the web view and is converted with dp().
     * The web view's screen offset from the content root is added. Example at density 2 with both
     * at screen (0, 80): x = 10, y = 50 give margins 20 and 100 px. Width and height are at least
     * 1 px.
     */
    private void updateFrame(PluginCall call) {
        if (container == null || fullscreen) return;
        int x = dp(call.getDouble("x", 0.0));
        int y = dp(call.getDouble("y", 0.0));
        int width = dp(call.getDouble("width", 320.0));
        int height = dp(call.getDouble("height", 180.0));

        int[] web = new int[2];
        int[] root = new int[2];
        getBridge().getWebView().getLocationOnScreen(web);
        getActivity().findViewById(android.R.id.content).getLocationOnScreen(root);

        normalLayout = new FrameLayout.LayoutParams(Math.max(1, width), Math.max(1, height));
        normalLayout.leftMargin = web[0] + x - root[0];
        normalLayout.topMargin = web[1] + y - root[1];
        container.setLayoutParams(normalLayout);
    }

    /**
     * The last embedded frame, restored when fullscreen ends. It stays null until the first
     * updateFrame.
     */
    private FrameLayout.LayoutParams normalLayout;

    /**
     * In fullscreen the badge sits 42 dp from the right and 94 dp from the bottom, above the
     * chrome, as bare 12 sp text. Embedded, it is an 11 sp pill 10 dp from the corner.
     * bringToFront keeps it above views added after it.
     */
    private void updateResolutionBadgeLayout() {
        if (resolutionBadge == null) return;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        params.setMargins(0, 0, fullscreen ? dp(42) : dp(10), dp(fullscreen ? 94 : 10));
        resolutionBadge.setLayoutParams(params);
        resolutionBadge.setTextSize(fullscreen ? 12 : 11);
        resolutionBadge.setPadding(fullscreen ? 0 : dp(9), fullscreen ? 0 : dp(5),
                fullscreen ? 0 : dp(9), fullscreen ? 0 : dp(5));
        resolutionBadge.setBackground(fullscreen ? null
                : rounded(Color.argb(175, 12, 35, 39), 12, Color.argb(165, 146, 225, 203)));
        resolutionBadge.bringToFront();
    }

    private void toggleFullscreenInternal() {
        if (container == null) return;
        // The flag is flipped first, so everything below, including updateResolutionBadgeLayout
        // and showFullscreenControls, sees the new mode.
        fullscreen = !fullscreen;
        if (fullscreen) {
            fullscreenEnteredAt = System.currentTimeMillis();
            // The transition only animates scale and opacity; it does not tear
            // down or recreate ExoPlayer.
            container.animate().cancel();
            // The entry starts slightly faded and 0.8 % smaller and animates to full size within
            // 190 ms, hiding the jump in layout.
            container.setAlpha(0.82f);
            container.setScaleX(0.992f);
            container.setScaleY(0.992f);

            container.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Hides the status and navigation bars for immersive playback.
            getActivity().getWindow().getDecorView().getWindowInsetsController()
                    .hide(android.view.WindowInsets.Type.systemBars());
            handler.removeCallbacks(hideFullscreenUi);
            channelBadge.setVisibility(View.GONE);
            fullscreenChrome.setVisibility(View.GONE);
            epgProgress.setVisibility(View.GONE);
            quickActions.setVisibility(View.GONE);
            fullscreenClock.setVisibility(View.VISIBLE);
            updateResolutionBadgeLayout();
            handler.removeCallbacks(updateFullscreenClock);
            // Runs one tick at once, so the clock shows the time immediately rather than a second
            // later.
            updateFullscreenClock.run();
            channelPanel.setVisibility(View.GONE);
            epgPanel.setVisibility(View.GONE);
            subtitlePanel.setVisibility(View.GONE);
            extraPanel.setVisibility(View.GONE);
            // ExoPlayer's own controller is disabled in fullscreen.
            playerView.setUseController(false);
            // Focus moves to the container so its key listener and the d-pad handling reach the
            // fullscreen views.
            container.requestFocus();
            showFullscreenControls();
            container.animate()
                    .alpha(1f).scaleX(1f).scaleY(1f)
                    .setDuration(190).start();
        } else {
            handler.removeCallbacks(hideEmbeddedResolution);
            if (resolutionBadge != null) resolutionBadge.setVisibility(View.GONE);
            container.animate().cancel();
            // The exit shrinks and fades for 90 ms and only then restores the embedded layout, so
            // the size jump happens while dimmed, before growing back over 150 ms. With no saved
            // layout the container stays full-size.
            container.animate()
                    .alpha(0.82f).scaleX(0.992f).scaleY(0.992f).setDuration(90)
                    .withEndAction(() -> {
                        if (normalLayout != null) container.setLayoutParams(normalLayout);
                        updateResolutionBadgeLayout();
                        container.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150).start();
                    }).start();
            getActivity().getWindow().getDecorView().getWindowInsetsController()
                    .show(android.view.WindowInsets.Type.systemBars());
            channelBadge.setVisibility(View.GONE);
            subtitleBadge.setVisibility(View.GONE);
            fullscreenChrome.setVisibility(View.GONE);
            epgProgress.setVisibility(View.GONE);
            handler.removeCallbacks(hideFullscreenUi);
            playerView.hideController();
            quickActions.setVisibility(View.GONE);
            channelPanel.setVisibility(View.GONE);
            epgPanel.setVisibility(View.GONE);
            subtitlePanel.setVisibility(View.GONE);
            extraPanel.setVisibility(View.GONE);
            programmeDetail.setVisibility(View.GONE);
            handler.removeCallbacks(updateFullscreenClock);
            fullscreenClock.setVisibility(View.GONE);
            playerView.setUseController(true);
            container.clearFocus();
            // Hands focus back to the web view so the page's own navigation gets keys again.
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().requestFocus();
            }

            // Tells JavaScript that fullscreen ended through this path, such as a double tap, back
            // or the options panel.
            notifyListeners("fullscreenExited", new JSObject(), true);
        }
    }

    private void buildFullscreenUi(Activity activity) {
        quickActions = new LinearLayout(activity);
        quickActions.setOrientation(LinearLayout.HORIZONTAL);
        quickActions.setGravity(Gravity.CENTER_VERTICAL);
        quickActions.setPadding(0, dp(7), 0, dp(7));
        quickActions.setBackgroundColor(Color.TRANSPARENT);
        quickActions.setVisibility(View.GONE);

        // The button shows the action glyph for the current state and swaps it on every press.
        playButton = actionButton("Ⅱ");
        playButton.setMinWidth(0);
        playButton.setMinimumWidth(0);
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(dp(68), dp(40));
        playParams.setMargins(dp(3), 0, dp(3), 0);
        playButton.setLayoutParams(playParams);
        playButton.setOnClickListener(view -> {
            if (player.isPlaying()) { player.pause(); playButton.setText("▶"); }
            else { player.play(); playButton.setText("Ⅱ"); }
            playButton.requestFocus();
        });
        epgButton = actionButton("EPG");
        favoriteButton = actionButton("★");
        favoriteButton.setOnClickListener(view -> showFavoriteChoice());
        muteButton = actionButton("Mute");
        // Mute switches between 0 and full volume 1, so unmuting does not bring back an earlier
        // lower volume. The label names the action still available.
        muteButton.setOnClickListener(view -> {
            float volume = player.getVolume();
            player.setVolume(volume > 0 ? 0f : 1f);
            muteButton.setText(volume > 0 ? "Zvuk" : "Mute");
            muteButton.requestFocus();
        });
        Button more = actionButton("☰");
        more.setMinWidth(0);
        more.setMinimumWidth(0);
        more.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(68), dp(40));
        iconParams.setMargins(dp(3), 0, dp(3), 0);
        more.setLayoutParams(iconParams);
        // Opening the EPG closes the other panels. The scroll to the current programme waits 80 ms
        // for the panel to lay out, so row positions are valid.
        epgButton.setOnClickListener(view -> {
            boolean opening = epgPanel.getVisibility() != View.VISIBLE;
            epgPanel.setVisibility(opening ? View.VISIBLE : View.GONE);
            channelPanel.setVisibility(View.GONE);
            subtitlePanel.setVisibility(View.GONE);
            extraPanel.setVisibility(View.GONE);
            if (opening) epgPanel.postDelayed(this::scrollEpgToCurrent, 80);
        });
        Button description = actionButton("Opis");
        description.setOnClickListener(view -> toggleProgrammeDescription());
        contentListButton = actionButton(contentLabel);
        contentListButton.setOnClickListener(view -> {
            channelPanel.setVisibility(channelPanel.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
            epgPanel.setVisibility(View.GONE);
            subtitlePanel.setVisibility(View.GONE);
            extraPanel.setVisibility(View.GONE);
        });
        subtitlesButton = actionButton("Titlovi");
        subtitlesButton.setOnClickListener(view -> toggleEmbeddedSubtitlePanel());
        // Rebuilt on every press so the audio tracks and the resize label match the current
        // stream. Focus goes to the first option, since child 0 is the panel title.
        more.setOnClickListener(view -> {
            rebuildExtraPanel();
            extraPanel.setVisibility(extraPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            channelPanel.setVisibility(View.GONE);
            epgPanel.setVisibility(View.GONE);
            subtitlePanel.setVisibility(View.GONE);
            programmeDetail.setVisibility(View.GONE);
            handler.removeCallbacks(hideFullscreenUi);
            if (extraPanel.getVisibility() == View.VISIBLE && extraPanel.getChildCount() > 1) {
                extraPanel.getChildAt(1).requestFocus();
            } else {
                more.requestFocus();
            }
        });
        View spacer = new View(activity);
        // A zero-width view of weight 1 takes all free space and pushes the buttons to the right
        // edge.
        quickActions.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        // The quick-action buttons are only added on non-TV devices.
        boolean television = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        if (!television) {
            quickActions.addView(playButton);
            quickActions.addView(contentListButton);
            quickActions.addView(epgButton);
            quickActions.addView(description);
            quickActions.addView(subtitlesButton);
            quickActions.addView(favoriteButton);
            quickActions.addView(muteButton);
            quickActions.addView(more);
        }

        FrameLayout.LayoutParams actionsParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        actionsParams.setMargins(dp(30), 0, dp(30), dp(28));
        container.addView(quickActions, actionsParams);

        // Channel list on the right and EPG on the left, both filling the height except for a 150
        // dp strip at the bottom kept free for the action bar.
        channelPanel = sidePanel();
        FrameLayout.LayoutParams channelPanelParams = new FrameLayout.LayoutParams(
                dp(310), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END);
        channelPanelParams.setMargins(0, dp(18), dp(12), dp(150));
        container.addView(channelPanel, channelPanelParams);

        epgPanel = sidePanel();
        FrameLayout.LayoutParams epgPanelParams = new FrameLayout.LayoutParams(
                dp(330), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START);
        epgPanelParams.setMargins(dp(12), dp(18), 0, dp(150));
        container.addView(epgPanel, epgPanelParams);

        // Subtitle and options panels wrap their content and sit bottom-left and bottom-right,
        // just above the action bar.
        subtitlePanel = sidePanel();
        FrameLayout.LayoutParams subtitlePanelParams = new FrameLayout.LayoutParams(
                dp(300), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        subtitlePanelParams.setMargins(dp(12), 0, 0, dp(145));
        container.addView(subtitlePanel, subtitlePanelParams);

        extraPanel = sidePanel();
        FrameLayout.LayoutParams extraPanelParams = new FrameLayout.LayoutParams(
                dp(280), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        extraPanelParams.setMargins(0, 0, dp(14), dp(132));
        container.addView(extraPanel, extraPanelParams);

        // Scrolls through ScrollingMovementMethod for touch, and through
        // scrollProgrammeDescription for the d-pad up and down keys.
        programmeDetail = new TextView(activity);
        programmeDetail.setTextColor(Color.WHITE);
        programmeDetail.setTextSize(14);
        programmeDetail.setGravity(Gravity.TOP);
        programmeDetail.setLineSpacing(dp(2), 1.0f);
        programmeDetail.setPadding(dp(22), dp(16), dp(22), dp(16));
        programmeDetail.setBackground(rounded(Color.argb(246, 28, 39, 53), 12, Color.argb(170, 220, 230, 228)));
        programmeDetail.setMovementMethod(new ScrollingMovementMethod());
        programmeDetail.setFocusable(true);
        programmeDetail.setFocusableInTouchMode(true);
        programmeDetail.setVisibility(View.GONE);
        FrameLayout.LayoutParams detailParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(178), Gravity.BOTTOM);
        detailParams.setMargins(dp(18), 0, dp(18), dp(18));
        container.addView(programmeDetail, detailParams);

        // Top-right badge with the subtitle languages, set by updateEmbeddedSubtitleState.
        subtitleBadge = new TextView(activity);
        subtitleBadge.setTextColor(Color.WHITE);
        subtitleBadge.setTextSize(12);
        subtitleBadge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        subtitleBadge.setGravity(Gravity.CENTER);
        subtitleBadge.setPadding(dp(10), dp(6), dp(10), dp(6));
        subtitleBadge.setBackground(rounded(Color.argb(205, 20, 74, 62), 14, Color.argb(180, 139, 224, 195)));
        subtitleBadge.setVisibility(View.GONE);
        FrameLayout.LayoutParams subtitleParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        subtitleParams.setMargins(0, dp(22), dp(24), 0);
        container.addView(subtitleBadge, subtitleParams);
    }

    /**
     * Finds the first row whose text contains the current programme title, scrolls so it sits 48
     * dp below the top, and highlights it. The row's top is relative to the rows layout, which is
     * the scroll view's only child, so the offsets match.
     */
    private void scrollEpgToCurrent() {
        if (epgPanel == null || currentProgrammeTitle == null || currentProgrammeTitle.isEmpty()) return;
        ScrollView scroll = findScrollView(epgPanel);
        TextView row = findProgrammeRow(epgPanel, currentProgrammeTitle);
        if (scroll == null || row == null) return;
        int target = Math.max(0, row.getTop() - dp(48));
        scroll.scrollTo(0, target);
        row.setBackground(rounded(Color.argb(210, 45, 104, 87), 13, Color.argb(220, 180, 255, 230)));
    }

    /**
     * Depth-first search that returns the first ScrollView in child order, or null.
     */
    private ScrollView findScrollView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ScrollView) return (ScrollView) child;
            if (child instanceof ViewGroup) {
                ScrollView nested = findScrollView((ViewGroup) child);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first TextView containing the title, by substring. Example:
     * "News" matches the row "20:00   Evening News", and also any earlier row containing "News".
     */
    private TextView findProgrammeRow(ViewGroup group, String title) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView
                    && ((TextView) child).getText().toString().contains(title)) return (TextView) child;
            if (child instanceof ViewGroup) {
                TextView nested = findProgrammeRow((ViewGroup) child, title);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /**
     * Every action button is 40 dp tall and focusable, with its label passed through tr(). The
     * background brightens and gets a white stroke while focused, so d-pad focus is visible.
     */
    private Button actionButton(String text) {
        Button button = new Button(getContext());
        button.setText(tr(text));
        button.setTextColor(Color.WHITE);
        button.setTextSize(12);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setMinWidth(dp(70));
        button.setMinimumHeight(0);
        button.setFocusable(true);
        button.setBackground(rounded(Color.argb(120, 49, 84, 91), 14, Color.argb(100, 175, 220, 210)));
        button.setOnFocusChangeListener((view, focused) -> button.setBackground(rounded(
                focused ? Color.argb(225, 58, 101, 112) : Color.argb(120, 49, 84, 91),
                14,
                focused ? Color.WHITE : Color.argb(100, 175, 220, 210))));
        button.setPadding(dp(11), 0, dp(11), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(40));
        params.setMargins(dp(3), 0, dp(3), 0);
        button.setLayoutParams(params);
        return button;
    }

    private void loadBadgeLogo(String logoUrl) {
        if (logoUrl == null || logoUrl.isEmpty()) return;
        // Decoded on a separate thread, and any failure is ignored. play() clears the old icon
        // first, so the badge then has none. The image is scaled to a 42 dp square whatever its
        // aspect ratio, and is dropped if another play() came in the meantime.
        int generation = playGeneration;
        // The download and decode run on a plain background thread, because network access is not
        // allowed on the main thread.
        new Thread(() -> {
            try (java.io.InputStream stream = new java.net.URL(logoUrl).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                if (bitmap == null) return;
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dp(42), dp(42), true);
                getActivity().runOnUiThread(() -> {
                    if (generation == playGeneration) channelBadge.setCompoundDrawablesWithIntrinsicBounds(
                            new BitmapDrawable(getContext().getResources(), scaled), null, null, null);
                });
            } catch (Exception ignored) { }
        }).start();
    }

    /**
     * Returned hidden; the caller sets layout parameters and toggles visibility.
     */
    private LinearLayout sidePanel() {
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(12), dp(12), dp(12), dp(12));
        panel.setBackground(rounded(Color.argb(218, 12, 24, 28), 18, Color.argb(105, 170, 220, 205)));
        panel.setElevation(dp(10));
        panel.setVisibility(View.GONE);
        return panel;
    }

    private TextView panelTitle(String text) {
        TextView title = new TextView(getContext());
        title.setText(tr(text));
        title.setTextColor(Color.WHITE);
        title.setTextSize(19);
        title.setPadding(dp(10), dp(8), dp(10), dp(14));
        return title;
    }

    /**
     * Builds group chips for "Sve" and for each distinct non-empty group in order of first
     * appearance. Then come a list of every channel and the EPG rows. Channels without a group
     * appear only under "Sve".
     */
    private void rebuildFullscreenPanels() {
        if (channelPanel == null) return;
        channelPanel.removeAllViews();
        epgPanel.removeAllViews();

        channelPanel.addView(panelTitle("Kanali"));
        HorizontalScrollView groupScroll = new HorizontalScrollView(getContext());
        groupScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout groups = new LinearLayout(getContext());
        groups.setOrientation(LinearLayout.HORIZONTAL);
        Button all = groupChip("Sve");
        all.setOnClickListener(view -> renderChannelRows(""));
        groups.addView(all);
        java.util.Set<String> groupNames = new java.util.HashSet<>();
        for (int i = 0; i < fullscreenChannels.length(); i++) {
            try {
                String group = fullscreenChannels.getJSONObject(i).optString("group", "");
                if (!group.isEmpty() && groupNames.add(group)) {
                    Button chip = groupChip(group);
                    chip.setOnClickListener(view -> renderChannelRows(group));
                    groups.addView(chip);
                }
            } catch (Exception ignored) { }
        }
        groupScroll.addView(groups);
        channelPanel.addView(groupScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)));

        ScrollView channelScroll = new ScrollView(getContext());
        channelRows = new LinearLayout(getContext());
        channelRows.setOrientation(LinearLayout.VERTICAL);
        channelScroll.addView(channelRows);
        channelPanel.addView(channelScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        renderChannelRows("");

        epgPanel.addView(panelTitle("Dnevni EPG"));
        ScrollView epgScroll = new ScrollView(getContext());
        LinearLayout epgRows = new LinearLayout(getContext());
        epgRows.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < fullscreenProgrammes.length(); i++) {
            try {
                JSObject program = JSObject.fromJSONObject(fullscreenProgrammes.getJSONObject(i));
                TextView row = panelRow(program.getString("time") + "   " + program.getString("title"),
                        program.getString("category"));
                row.setOnClickListener(view -> showProgrammeDescription(
                        program.getString("time") + " – " + program.getString("end") + "\n"
                                + program.getString("title") + "\n\n" + program.getString("description")));
                epgRows.addView(row);
            } catch (Exception ignored) { }
        }
        epgScroll.addView(epgRows);
        epgPanel.addView(epgScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * An empty group shows every channel. A row click sends the channel id to JavaScript and
     * closes the panel; the switch itself comes later through play().
     */
    private void renderChannelRows(String group) {
        if (channelRows == null) return;
        channelRows.removeAllViews();
        for (int i = 0; i < fullscreenChannels.length(); i++) {
            try {
                JSObject channel = JSObject.fromJSONObject(fullscreenChannels.getJSONObject(i));
                String channelGroup = channel.getString("group", "");
                if (!group.isEmpty() && !group.equals(channelGroup)) continue;
                TextView row = panelRow(channel.getString("name"), channelGroup);
                String id = channel.getString("id");
                row.setOnClickListener(view -> {
                    JSObject event = new JSObject();
                    event.put("id", id);
                    notifyListeners("fullscreenChannelSelected", event, true);
                    channelPanel.setVisibility(View.GONE);
                });
                channelRows.addView(row);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Single-line chip, so long group names stay on one line inside the scrolling chip row.
     */
    private Button groupChip(String text) {
        Button chip = new Button(getContext());
        chip.setText(tr(text));
        chip.setTextColor(Color.WHITE);
        chip.setTextSize(12);
        chip.setAllCaps(false);
        chip.setSingleLine(true);
        chip.setBackground(rounded(Color.rgb(38, 70, 61), 22, Color.rgb(66, 119, 99)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(40));
        params.setMargins(0, 0, dp(8), dp(8));
        chip.setLayoutParams(params);
        return chip;
    }

    /**
     * Both lines pass through tr(), so the fixed placeholder texts are translated while channel
     * names pass through unchanged.
     */
    private TextView panelRow(String title, String subtitle) {
        TextView row = new TextView(getContext());
        row.setText(tr(title) + (subtitle == null || subtitle.isEmpty() ? "" : "\n" + tr(subtitle)));
        row.setTextColor(Color.WHITE);
        row.setTextSize(13);
        row.setPadding(dp(14), dp(10), dp(14), dp(10));
        row.setBackground(rounded(Color.argb(92, 55, 88, 80), 13, Color.argb(90, 150, 205, 188)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(6));
        row.setLayoutParams(params);
        return row;
    }

    /**
     * A fixed 42 dp row that can take focus and clicks, so the d-pad can move through the options.
     */
    private TextView optionRow(String title) {
        TextView row = panelRow(title, "");
        row.setTextSize(13);
        row.setPadding(dp(13), dp(10), dp(13), dp(10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42));
        params.setMargins(0, 0, 0, dp(5));
        row.setLayoutParams(params);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setFocusable(true);
        row.setClickable(true);
        row.setOnFocusChangeListener((view, focused) -> row.setBackground(rounded(
                focused ? Color.argb(235, 58, 101, 112) : Color.argb(92, 55, 88, 80),
                13,
                focused ? Color.WHITE : Color.argb(90, 150, 205, 188))));
        return row;
    }

    /**
     * Keeps the row's own colour and lightens it on focus instead of using the shared teal focus
     * style.
     */
    private TextView favoriteOptionRow(String title, int color) {
        TextView row = optionRow(title);
        row.setBackground(rounded(color, 13, Color.argb(170, 255, 255, 255)));
        row.setOnFocusChangeListener((view, focused) -> row.setBackground(rounded(
                focused ? lighten(color) : color,
                13,
                focused ? Color.WHITE : Color.argb(170, 255, 255, 255))));
        return row;
    }

    /**
     * Adds 35 to each channel and caps it at 255. Example: rgb(184, 64, 78) becomes rgb(219, 99,
     * 113).
     */
    private int lighten(int color) {
        return Color.rgb(Math.min(255, Color.red(color) + 35), Math.min(255, Color.green(color) + 35),
                Math.min(255, Color.blue(color) + 35));
    }

    /**
     * Radius is in dp, and the stroke is always 1 dp wide.
     */
    private GradientDrawable rounded(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * Shows the action bar and hides it, with the channel badge, 3 s later. The "fullscreen-ui"
     * token cancels a previous timer, so the 3 s restart on each call.
     */
    private void showFullscreenActions() {
        quickActions.setVisibility(View.VISIBLE);
        handler.removeCallbacksAndMessages("fullscreen-ui");
        handler.postAtTime(() -> {
            quickActions.setVisibility(View.GONE);
            channelBadge.setVisibility(View.GONE);
        }, "fullscreen-ui", SystemClock.uptimeMillis() + 3000);
    }

    /**
     * Like rebuildFullscreenPanels, but the favourites chip comes first, channels without a group
     * gather under "Bez grupe", and the list opens on the favourites.
     */
    private void rebuildFullscreenPanelsFavoritesFirst() {
        if (channelPanel == null) return;
        channelPanel.removeAllViews(); epgPanel.removeAllViews();
        channelPanel.addView(panelTitle("Kanali"));
        HorizontalScrollView scroll = new HorizontalScrollView(getContext());
        scroll.setHorizontalScrollBarEnabled(false); LinearLayout chips = new LinearLayout(getContext()); chips.setOrientation(LinearLayout.HORIZONTAL);
        Button favorites = groupChip("Omiljeni"); favorites.setOnClickListener(v -> openChannelGroup("@favorites")); chips.addView(favorites);
        Set<String> groups = new HashSet<>();
        for (int i=0; i<fullscreenChannels.length(); i++) try {
            String g = fullscreenChannels.getJSONObject(i).optString("group", "Bez grupe");
            if (groups.add(g)) { Button chip = groupChip(g); chip.setOnClickListener(v -> openChannelGroup(g)); chips.addView(chip); }
        } catch (Exception ignored) {}
        scroll.addView(chips); channelPanel.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)));
        ScrollView listScroll = new ScrollView(getContext()); channelRows = new LinearLayout(getContext()); channelRows.setOrientation(LinearLayout.VERTICAL);
        listScroll.addView(channelRows); channelPanel.addView(listScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); openChannelGroup("@favorites");
        epgPanel.addView(panelTitle("Dnevni EPG")); ScrollView epg = new ScrollView(getContext()); LinearLayout rows = new LinearLayout(getContext()); rows.setOrientation(LinearLayout.VERTICAL);
        for (int i=0; i<fullscreenProgrammes.length(); i++) try { JSObject p = JSObject.fromJSONObject(fullscreenProgrammes.getJSONObject(i));
            TextView row = panelRow(p.getString("time") + "   " + p.getString("title"), p.getString("category"));
            row.setOnClickListener(v -> showProgrammeDescription(p.getString("time") + " – " + p.getString("end") + "\n" + p.getString("title") + "\n\n" + p.getString("description")));
            rows.addView(row);
        } catch (Exception ignored) {}
        epg.addView(rows); epgPanel.addView(epg, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    private void openChannelGroup(String group) {
        fullscreenGroup = group; if (channelRows == null) return; channelRows.removeAllViews();
        for (int i=0; i<fullscreenChannels.length(); i++) try {
            JSObject c = JSObject.fromJSONObject(fullscreenChannels.getJSONObject(i)); String g = c.getString("group", "Bez grupe");
            if (("@favorites".equals(group) && !c.optBoolean("favorite", false)) || (!"@favorites".equals(group) && !group.equals(g))) continue;
            TextView row = panelRow(c.getString("name"), "");
            String id = c.getString("id"); row.setOnClickListener(v -> { fullscreenGroup = g; JSObject e = new JSObject(); e.put("id", id); notifyListeners("fullscreenChannelSelected", e, true); channelPanel.setVisibility(View.GONE);});
            channelRows.addView(row);
        } catch (Exception ignored) {}
    }

    /**
     * Does nothing outside fullscreen. It shows the chrome, badge, progress line, action bar and
     * resolution badge, which reads "…" until a size is known. Each call restarts the 4 s
     * auto-hide.
     */
    private void showFullscreenControls() {
        if (!fullscreen) return;
        fullscreenChrome.setVisibility(View.VISIBLE); epgProgress.setVisibility(View.VISIBLE); quickActions.setVisibility(View.VISIBLE); channelBadge.setVisibility(View.VISIBLE);
        if (resolutionBadge != null) {
            updateResolutionBadgeLayout();
            resolutionBadge.setText(currentResolution.isEmpty() ? "Rezolucija: …" : "Rezolucija: " + currentResolution);
            resolutionBadge.setVisibility(View.VISIBLE);
        }
        playerView.hideController(); handler.removeCallbacks(hideFullscreenUi); handler.postDelayed(hideFullscreenUi, 4000);
    }

    /**
     * Fills the channel panel with the channels flagged for fav1, fav2 or fav3. The "live" filter
     * keeps type live, the default, and any other filter shows all. The group chips are replaced
     * until the next panel rebuild. Auto-hide is cancelled and focus goes to the first row for the
     * remote.
     */
    private void showColorChannelList(String filter) {
        if (!fullscreen || channelPanel == null) return; handler.removeCallbacks(hideFullscreenUi); channelPanel.removeAllViews();
        String title = "fav1".equals(filter)?"Fav 1":"fav2".equals(filter)?"Fav 2":"fav3".equals(filter)?"Fav 3":"Live TV";
        channelPanel.addView(panelTitle(title)); ScrollView s = new ScrollView(getContext()); LinearLayout rows = new LinearLayout(getContext()); rows.setOrientation(LinearLayout.VERTICAL); TextView first=null;
        for (int i=0;i<fullscreenChannels.length();i++) try { JSObject c=JSObject.fromJSONObject(fullscreenChannels.getJSONObject(i));
            if(("fav1".equals(filter)&&!c.optBoolean("fav1",false))||("fav2".equals(filter)&&!c.optBoolean("fav2",false))||("fav3".equals(filter)&&!c.optBoolean("fav3",false))||("live".equals(filter)&&!"live".equals(c.getString("type","live")))) continue;
            String id=c.getString("id"); TextView row=optionRow(c.getString("name")); row.setOnClickListener(v->{JSObject e=new JSObject();e.put("id",id);notifyListeners("fullscreenChannelSelected",e,true);channelPanel.setVisibility(View.GONE);hideFullscreenUi.run();container.requestFocus();}); rows.addView(row); if(first==null) first=row; } catch(Exception ignored){}
        s.addView(rows); channelPanel.addView(s, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); channelPanel.setVisibility(View.VISIBLE); quickActions.setVisibility(View.GONE); channelBadge.setVisibility(View.GONE); fullscreenChrome.setVisibility(View.GONE); epgProgress.setVisibility(View.GONE); epgPanel.setVisibility(View.GONE); extraPanel.setVisibility(View.GONE); programmeDetail.setVisibility(View.GONE); if(first!=null) first.requestFocus();
    }

    /**
     * Offers four favourite slots, each in its own colour. Auto-hide is cancelled and the first
     * slot takes focus, so the panel waits for a choice.
     */
    private void showFavoriteChoice() {
        if (!fullscreen || extraPanel == null) return;
        handler.removeCallbacks(hideFullscreenUi);
        extraPanel.removeAllViews();
        extraPanel.addView(panelTitle("Spremi kanal u favorite"));
        TextView fav1 = favoriteOptionRow("Fav 1", Color.rgb(184, 64, 78));
        TextView fav2 = favoriteOptionRow("Fav 2", Color.rgb(24, 137, 83));
        TextView fav3 = favoriteOptionRow("Fav 3", Color.rgb(180, 137, 25));
        TextView fav4 = favoriteOptionRow("Fav 4", Color.rgb(48, 105, 138));
        fav1.setOnClickListener(v -> sendFavoriteChoice("fav1"));
        fav2.setOnClickListener(v -> sendFavoriteChoice("fav2"));
        fav3.setOnClickListener(v -> sendFavoriteChoice("fav3"));
        fav4.setOnClickListener(v -> sendFavoriteChoice("fav4"));
        extraPanel.addView(fav1);
        extraPanel.addView(fav2);
        extraPanel.addView(fav3);
        extraPanel.addView(fav4);
        extraPanel.setVisibility(View.VISIBLE);
        channelPanel.setVisibility(View.GONE);
        epgPanel.setVisibility(View.GONE);
        fav1.requestFocus();
    }

    /**
     * Only reports the chosen slot; saving it is up to JavaScript. The controls come back with
     * focus on the play button.
     */
    private void sendFavoriteChoice(String target) {
        JSObject event = new JSObject();
        event.put("target", target);
        notifyListeners("fullscreenFavoriteRequested", event, true);
        extraPanel.setVisibility(View.GONE);
        showFullscreenControls();
        playButton.requestFocus();
    }

    /**
     * Rows are: online search, subtitles off, then each distinct embedded text track by language
     * and label, with "nepoznat" when the language is missing. Off disables the text track type;
     * picking a track enables it again with that language preferred.
     */
    private void rebuildSubtitlePanel() {
        subtitlePanel.removeAllViews(); subtitlePanel.addView(panelTitle("Titlovi"));
        TextView online = panelRow("Pronađi mrežne titlove", "OpenSubtitles i SubDL");
        online.setOnClickListener(v -> { notifyListeners("fullscreenSubtitleRequested", new JSObject(), true); subtitlePanel.setVisibility(View.GONE); });
        subtitlePanel.addView(online);
        TextView off = panelRow("Isključi titlove", ""); off.setOnClickListener(v -> { player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT,true).build()); subtitlePanel.setVisibility(View.GONE); }); subtitlePanel.addView(off);
        Set<String> seen = new HashSet<>();
        player.getCurrentTracks().getGroups().forEach(group -> { if (group.getType()!=C.TRACK_TYPE_TEXT) return;
            for(int i=0;i<group.length;i++){ Format f=group.getTrackFormat(i); String lang=f.language==null?"nepoznat":f.language, label=f.label==null?lang:f.label; if(seen.add(lang+"|"+label)){TextView row=panelRow(label, lang); row.setOnClickListener(v->{player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT,false).setPreferredTextLanguage(lang).build()); subtitlePanel.setVisibility(View.GONE);}); subtitlePanel.addView(row);} }});
        // With no embedded tracks a disabled hint row is added, pointing to the online search.
        if(seen.isEmpty()){ TextView empty=panelRow("Nema ugrađenih titlova","Možete pretražiti mrežne izvore."); empty.setEnabled(false); subtitlePanel.addView(empty); }
    }

    /**
     * True when any text track group has at least one track.
     */
    private boolean hasEmbeddedSubtitles() {
        if (player == null) return false;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT && group.length > 0) return true;
        }
        return false;
    }

    /**
     * Languages are upper-cased and blank ones shown as "CC", joined with " / " in HashSet order.
     * For "de" and "en" the badge reads "DE / EN" or "EN / DE". It shows only in fullscreen while
     * a text track is selected.
     */
    private void updateEmbeddedSubtitleState() {
        if (player == null || subtitleBadge == null) return;
        java.util.Set<String> languages = new java.util.HashSet<>();
        boolean selected = false;
        boolean hasGerman = false;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                String language = format.language == null || format.language.trim().isEmpty() ? "CC" : format.language.toUpperCase(Locale.ROOT);
                languages.add(language);
                selected = selected || group.isTrackSelected(i);
                if (language.equals("DE") || language.equals("DEU") || language.equals("GER")) hasGerman = true;
            }
        }
        StringBuilder label = new StringBuilder();
        for (String language : languages) {
            if (label.length() > 0) label.append(" / ");
            label.append(language);
        }
        subtitleBadge.setText(label.toString());
        subtitleBadge.setVisibility(fullscreen && selected && !languages.isEmpty() ? View.VISIBLE : View.GONE);
        // A German track (DE, DEU or GER) turns on text tracks with German preferred, once per
        // play(), so a later manual choice is not overridden.
        if (hasGerman && !automaticGermanSubtitleApplied) {
            automaticGermanSubtitleApplied = true;
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setPreferredTextLanguage("de")
                    .build());
        }
    }

    /**
     * The panel is refilled before its visibility is checked; refilling leaves visibility alone,
     * so the press still toggles.
     */
    private void toggleEmbeddedSubtitlePanel() {
        rebuildSubtitlePanel();
        boolean show = subtitlePanel.getVisibility() != View.VISIBLE;
        subtitlePanel.setVisibility(show ? View.VISIBLE : View.GONE);
        channelPanel.setVisibility(View.GONE);
        epgPanel.setVisibility(View.GONE);
        extraPanel.setVisibility(View.GONE);
        programmeDetail.setVisibility(View.GONE);
        if (show) {
            subtitlePanel.requestFocus();
            handler.removeCallbacks(hideFullscreenUi);
        }
    }

    /**
     * Closing the description brings the controls back and restarts their 4 s auto-hide.
     */
    private void closeProgrammeDescription() {
        if (programmeDetail == null) return;
        programmeDetail.setVisibility(View.GONE);
        showFullscreenControls();
    }


    /**
     * Starts at the top and hides every other overlay. The auto-hide is cancelled, so the text
     * stays until closed.
     */
    private void showProgrammeDescription(CharSequence text) {
        programmeDetail.setText(text);
        programmeDetail.scrollTo(0, 0);
        programmeDetail.setVisibility(View.VISIBLE);
        programmeDetail.requestFocus();
        channelPanel.setVisibility(View.GONE);
        epgPanel.setVisibility(View.GONE);
        subtitlePanel.setVisibility(View.GONE);
        extraPanel.setVisibility(View.GONE);
        quickActions.setVisibility(View.GONE);
        channelBadge.setVisibility(View.GONE);
        fullscreenChrome.setVisibility(View.GONE);
        epgProgress.setVisibility(View.GONE);
        handler.removeCallbacks(hideFullscreenUi);
    }

    /**
     * Moves by half the view height, at least 42 dp, clamped between 0 and the text height minus
     * the view height plus the paddings. Example: text 900 px, view 356 px, paddings 32 + 32 give
     * a maximum of 608; from 0 one step down reaches 178.
     */
    private void scrollProgrammeDescription(boolean down) {
        if (programmeDetail == null) return;
        int step = Math.max(dp(42), programmeDetail.getHeight() / 2);
        int next = programmeDetail.getScrollY() + (down ? step : -step);
        int maxScroll = 0;
        if (programmeDetail.getLayout() != null) {
            maxScroll = Math.max(0, programmeDetail.getLayout().getHeight()
                    - programmeDetail.getHeight() + programmeDetail.getPaddingTop()
                    + programmeDetail.getPaddingBottom());
        }
        programmeDetail.scrollTo(0, Math.max(0, Math.min(next, maxScroll)));
    }

    /**
     * A second press closes the overlay. Otherwise the text is built from the fields play() set,
     * with a placeholder when there is no description.
     */
    private void toggleProgrammeDescription() {
        if (programmeDetail == null) return;
        if (programmeDetail.getVisibility() == View.VISIBLE) {
            closeProgrammeDescription();
            return;
        }
        StringBuilder text = new StringBuilder();
        if (!currentChannelTitle.isEmpty()) text.append(currentChannelTitle).append("\n");
        if (!currentProgrammeTime.isEmpty()) text.append(currentProgrammeTime).append("  ");
        text.append(currentProgrammeTitle);
        if (!currentProgrammeCategory.isEmpty()) text.append("\n").append(currentProgrammeCategory);
        text.append("\n\n").append(currentProgrammeDescription.isEmpty()
                ? "Opis emisije nije dostupan." : currentProgrammeDescription);
        showProgrammeDescription(text);
    }

    private void rebuildExtraPanel() {
        extraPanel.removeAllViews();
        extraPanel.addView(panelTitle("Opcije playera"));

        TextView pip = optionRow("Slika u slici");
        pip.setOnClickListener(view -> enterPipInternal());
        extraPanel.addView(pip);

        // The zoom state is read while building, so the click flips it and rebuilds the panel to
        // relabel the row.
        boolean zoomed = playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
        TextView scale = optionRow(zoomed ? "Prilagodi sliku" : "Ispuni zaslon");
        scale.setOnClickListener(view -> {
            playerView.setResizeMode(zoomed
                    ? AspectRatioFrameLayout.RESIZE_MODE_FIT : AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            rebuildExtraPanel();
        });
        extraPanel.addView(scale);

        // One option per distinct language and label pair. A blank label or "und" shows as
        // "Izvorni zvuk", and a missing language is sent as "und".
        Set<String> languages = new HashSet<>();
        player.getCurrentTracks().getGroups().forEach(group -> {
            if (group.getType() != C.TRACK_TYPE_AUDIO) return;
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                String language = format.language == null ? "und" : format.language;
                String label = format.label != null && !format.label.trim().isEmpty()
                        && !"und".equalsIgnoreCase(format.label) ? format.label : "Izvorni zvuk";
                if (languages.add(language + "|" + label)) {
                    TextView audio = optionRow("Audio: " + label);
                    audio.setOnClickListener(view -> {
                        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                                .setPreferredAudioLanguage(language).build());
                        extraPanel.setVisibility(View.GONE);
                    });
                    extraPanel.addView(audio);
                }
            }
        });

        // The exit option is offered only in fullscreen.
        if (fullscreen) {
            TextView exit = optionRow("Izađi iz cijelog zaslona");
            exit.setOnClickListener(view -> toggleFullscreenInternal());
            extraPanel.addView(exit);
        }
    }

    private void enterPipInternal() {
        // Needs API 26 or later for picture-in-picture.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getActivity() == null || player == null) return;
        hideAllFullscreenOverlays();
        // Sets the fullscreen flag and fills the window without the fullscreen chrome, so the
        // video fills the 16:9 picture-in-picture window.
        if (!fullscreen) {
            fullscreen = true;
            container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        android.app.PictureInPictureParams params = new android.app.PictureInPictureParams.Builder()
                .setAspectRatio(new android.util.Rational(16, 9)).build();
        getActivity().enterPictureInPictureMode(params);
    }

    /**
     * Called from outside the plugin; it hides every overlay on the UI thread whether
     * picture-in-picture is starting or ending.
     */
    public static void onPictureInPictureModeChanged(boolean inPip) {
        NativePlayerPlugin instance = activeInstance;
        if (instance == null) return;
        instance.getActivity().runOnUiThread(instance::hideAllFullscreenOverlays);
    }

    /**
     * Hides every overlay and the library controller without changing the fullscreen flag or the
     * layout.
     */
    private void hideAllFullscreenOverlays() {
        if (handler != null) handler.removeCallbacks(hideFullscreenUi);
        if (quickActions != null) quickActions.setVisibility(View.GONE);
        if (channelBadge != null) channelBadge.setVisibility(View.GONE);
        if (fullscreenChrome != null) fullscreenChrome.setVisibility(View.GONE);
        if (epgProgress != null) epgProgress.setVisibility(View.GONE);
        if (channelPanel != null) channelPanel.setVisibility(View.GONE);
        if (epgPanel != null) epgPanel.setVisibility(View.GONE);
        if (subtitlePanel != null) subtitlePanel.setVisibility(View.GONE);
        if (extraPanel != null) extraPanel.setVisibility(View.GONE);
        if (programmeDetail != null) programmeDetail.setVisibility(View.GONE);
        if (playerView != null) playerView.hideController();
    }

    /**
     * Chip order: the remembered group if it is a real group, then "Favoriti", then every other
     * group in order of first appearance. Example: remembered "Sport" with channels in News, Sport
     * and no group gives Sport, Favorites, News, Bez grupe. The list opens on the remembered
     * group.
     */
    private void rebuildFullscreenPanelsRememberedGroupFirst() {
        if (channelPanel == null) return;
        channelPanel.removeAllViews(); epgPanel.removeAllViews(); channelPanel.addView(panelTitle(contentLabel));
        HorizontalScrollView scroll = new HorizontalScrollView(getContext()); scroll.setHorizontalScrollBarEnabled(false); LinearLayout chips = new LinearLayout(getContext()); chips.setOrientation(LinearLayout.HORIZONTAL);
        Set<String> groups = new HashSet<>(); if(fullscreenGroup!=null&&!fullscreenGroup.isEmpty()&&!"@favorites".equals(fullscreenGroup)){Button current=groupChip(fullscreenGroup); current.setOnClickListener(v->openChannelGroup(fullscreenGroup)); chips.addView(current); groups.add(fullscreenGroup);}
        Button favorites=groupChip("Favoriti"); favorites.setOnClickListener(v->openChannelGroup("@favorites")); chips.addView(favorites);
        for(int i=0;i<fullscreenChannels.length();i++)try{String g=fullscreenChannels.getJSONObject(i).optString("group","Bez grupe");if(groups.add(g)){Button b=groupChip(g);b.setOnClickListener(v->openChannelGroup(g));chips.addView(b);}}catch(Exception ignored){}
        scroll.addView(chips); channelPanel.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(54)));
        ScrollView list=new ScrollView(getContext()); channelRows=new LinearLayout(getContext()); channelRows.setOrientation(LinearLayout.VERTICAL); list.addView(channelRows); channelPanel.addView(list,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); openChannelGroup(fullscreenGroup);
        epgPanel.addView(panelTitle("Dnevni EPG")); ScrollView epg=new ScrollView(getContext()); LinearLayout rows=new LinearLayout(getContext()); rows.setOrientation(LinearLayout.VERTICAL); for(int i=0;i<fullscreenProgrammes.length();i++)try{JSObject p=JSObject.fromJSONObject(fullscreenProgrammes.getJSONObject(i));TextView r=panelRow(p.getString("time")+"   "+p.getString("title"),p.getString("category"));r.setOnClickListener(v->showProgrammeDescription(p.getString("time")+" – "+p.getString("end")+"\n"+p.getString("title")+"\n\n"+p.getString("description")));rows.addView(r);}catch(Exception ignored){}
        epg.addView(rows); epgPanel.addView(epg,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
    }

    /**
     * Rebuilds only the EPG rows and leaves the channel panel alone.
     */
    private void rebuildEpgPanelOnly() {
        if (epgPanel == null) return; epgPanel.removeAllViews(); epgPanel.addView(panelTitle("Dnevni EPG"));
        ScrollView scroll=new ScrollView(getContext()); LinearLayout rows=new LinearLayout(getContext()); rows.setOrientation(LinearLayout.VERTICAL);
        for(int i=0;i<fullscreenProgrammes.length();i++)try{JSObject p=JSObject.fromJSONObject(fullscreenProgrammes.getJSONObject(i));TextView r=panelRow(p.getString("time")+"   "+p.getString("title"),p.getString("category"));r.setOnClickListener(v->showProgrammeDescription(p.getString("time")+" – "+p.getString("end")+"\n"+p.getString("title")+"\n\n"+p.getString("description")));rows.addView(r);}catch(Exception ignored){}
        scroll.addView(rows); epgPanel.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
    }

    /**
     * Converts dp to pixels using the screen density and rounds to the nearest pixel. Example: 65
     * at density 2.75 is 178.75, giving 179.
     */
    private int dp(double value) {
        return (int) Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the static hook only if it still points here, so a newer instance is not cut off.
        if (activeInstance == this) activeInstance = null;
        // Drops the watchdog with every other pending task: retries, restarts and the clock tick.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // Detaches the view before releasing the player, then releases the preload manager and
        // removes the container from the activity.
        if (playerView != null) playerView.setPlayer(null);
        if (player != null) player.release();
        if (preloadManager != null) preloadManager.release();
        if (container != null && container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        super.handleOnDestroy();
    }
}
