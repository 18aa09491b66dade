/*
 * Runs a one-screen IPTV client with three tabs. The first is a live channel grid built from an
 * M3U playlist and played in one shared ExoPlayer. The other two are server portals shown in a
 * WebView. onCreate detects TV mode, builds the player and builds the whole view tree in code, and
 * onStart loads the playlist on a background executor and renders channel cards on the UI thread.
 * WebView navigations are intercepted: download-like links go to DownloadManager, and media links
 * open in the same ExoPlayer as "external media", with its own fullscreen, seek and volume
 * controls. dispatchKeyEvent routes remote keys in a fixed priority: the native search dialog,
 * HTML5 fullscreen video, external media, portal tabs, TV playback, then fullscreen channel
 * zapping. The flags tvPlaying, fullScreen, externalMediaPlaying, externalFullScreen and
 * webVideoFullscreen decide which views are visible, so they must change together with the views
 * they guard.
 */
package com.lanlenor.dotnetiptv;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Playlist fetched by loadPlaylist on every onStart; relative stream lines in the playlist are
     * resolved against this URL. The system property dotnetiptv.playlist.url points it elsewhere.
     */
    private static final String PLAYLIST_URL = System.getProperty("dotnetiptv.playlist.url", "http://10.121.121.10/iptv.m3u8");
    /**
     * Page loaded by tab 1. It is also the fallback Referer for external media when the WebView
     * has no current URL and tab 1 is active.
     */
    private static final String FTP_SERVER_URL = "http://10.16.100.244/dashboard.php?session=YOUR_SESSION_TOKEN";
    /**
     * Page loaded by tab 2, and the fallback Referer for every other tab.
     */
    private static final String FTP_SERVER_LIST_URL = "http://172.19.178.178/server-list/";

    /**
     * Request code matched in onRequestPermissionsResult to resume a download held back for the
     * storage permission.
     */
    private static final int REQUEST_DOWNLOAD_STORAGE = 7412;
    /**
     * The four pending download fields hold the arguments of a download across the permission
     * prompt. Only pendingDownloadUrl is cleared afterwards, and a null URL is what marks "nothing
     * pending".
     */
    private String pendingDownloadUrl;
    private String pendingDownloadUserAgent;
    private String pendingDownloadDisposition;
    private String pendingDownloadMimeType;

    /**
     * BG colours the window bars, the page, the WebView and the portal background; PANEL colours
     * buttons, the search field and idle channel cards.
     */
    private static final int BG = Color.rgb(16, 20, 24);
    private static final int PANEL = Color.rgb(29, 37, 43);
    /**
     * Replaced as a whole on the UI thread after a successful playlist load. Its order gives
     * channel numbers and the wrap order used by next and previous.
     */
    private final ArrayList<Channel> channels = new ArrayList<>();
    /**
     * Holds stream URLs, not names; cards and zapping are filtered against it whenever
     * showFavorites is true.
     */
    private final HashSet<String> favorites = new HashSet<>();
    /**
     * Single thread, so playlist downloads run one after another; the playlistRequestRunning flag
     * also drops overlapping requests.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Up to four channel logos download at once; the rest queue behind them.
     */
    private final ExecutorService logoExecutor = Executors.newFixedThreadPool(4);
    private ExoPlayer player;
    private PlayerView playerView;
    private EditText search;
    private TextView status, developerCredit;
    private TextView searchIcon;
    private LinearLayout content, header, channelControls, playerColumn, externalControls, bottomNav;
    private LinearLayout page;
    private ScrollView channelScroll;
    private GridLayout channelContainer;
    private WebView webView;
    private Button previousButton, nextButton, rotateButton;
    private Button externalPlayPauseButton, externalVolumeDownButton, externalVolumeUpButton, externalRotateButton, externalBackButton;
    private FrameLayout channelFullscreenOverlay;
    private ViewGroup.LayoutParams channelOriginalPlayerParams;
    private ViewGroup channelOriginalParent;
    private int searchVisibilityBeforeFullscreen = View.GONE;
    private View webChromeCustomView;
    private WebChromeClient.CustomViewCallback webChromeCustomViewCallback;
    /**
     * Set and cleared only on the UI thread, so a second onStart while a load is in flight returns
     * at once.
     */
    private boolean playlistRequestRunning;
    /**
     * When true, renderChannels and next/previous skip channels whose URL is not in favorites.
     */
    private boolean showFavorites;
    /**
     * True while the phone-style channel fullscreen overlay is up, and also while TV playback
     * fills the screen. The auto-hide runnable and the zapping keys read it.
     */
    private boolean fullScreen;
    /**
     * Computed once in onCreate and never changed, so layout choices made from it hold for the
     * whole activity life.
     */
    private boolean tvMode;
    /**
     * True while a channel plays full screen on TV; dispatchKeyEvent then consumes every key for
     * zapping and Back.
     */
    private boolean tvPlaying;
    /**
     * All delayed hides of the channel controls go through this main-thread handler, so
     * removeCallbacks cancels them reliably.
     */
    private final Handler controlsHandler = new Handler(Looper.getMainLooper());
    /**
     * Checks fullScreen again when it runs, so a hide posted before leaving fullscreen does
     * nothing afterwards.
     */
    private final Runnable hideControlsRunnable = () -> {
        if (fullScreen && channelControls != null) channelControls.setVisibility(View.GONE);
    };
    /**
     * Written from the JavaScript bridge, which the WebView calls off the UI thread, and read in
     * dispatchKeyEvent on the UI thread; hence volatile.
     */
    private volatile boolean webSearchInputFocused = false;
    /**
     * Saved when the page enters HTML5 fullscreen and restored by onHideCustomView or
     * onBackPressed.
     */
    private int orientationBeforeWebFullscreen = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private boolean webVideoFullscreen;
    /**
     * While true the shared player is showing a portal media link instead of a channel. Back, seek
     * and D-pad keys then follow the external-media branch.
     */
    private boolean externalMediaPlaying;
    private String externalMediaUrl = "";
    /**
     * 0 is Live TV, 1 the first portal, 2 the server list. Back handling, Referer fallbacks and
     * the reload after external media read it.
     */
    private int activeTab = 0;
    /**
     * The flag blocks a second dialog; the dialog reference lets dispatchKeyEvent and
     * onBackPressed forward keys to it or dismiss it.
     */
    private boolean nativeSearchDialogShowing = false;
    private AlertDialog nativeSearchDialog = null;

    /**
     * Opened from the bridge's openNativeSearchDialog through runOnUiThread. The flag is set
     * before anything is built, so a second bridge call that arrives while this one is still
     * setting up returns at the guard.
     */
    private void showNativePortalSearchDialog(String currentValue) {
        if (isFinishing() || nativeSearchDialogShowing || webView == null) return;
        nativeSearchDialogShowing = true;

        EditText input = new EditText(this);
        input.setSingleLine(true);
        // A null value from the page becomes an empty field instead of a crash in setText.
        input.setText(currentValue == null ? "" : currentValue);
        input.setHint("Search");
        input.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_CLASS_TEXT);
        input.setSelectAllOnFocus(false);
        input.setShowSoftInputOnFocus(true);
        // Search or Done on the soft keyboard submits the text the same way as the positive
        // button; other IME actions fall through to the default handling.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                submitPortalSearch(input.getText() == null ? "" : input.getText().toString());
                return true;
            }
            return false;
        });
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Search")
                .setView(input)
                .setPositiveButton("Search", (d, which) -> submitPortalSearch(input.getText() == null ? "" : input.getText().toString()))
                .setNegativeButton("Cancel", (d, which) -> {
                })
                .create();
        // Kept so dispatchKeyEvent can hand remote keys to this dialog instead of the WebView
        // underneath.
        nativeSearchDialog = dialog;
        // Clears both dialog fields and webSearchInputFocused, so the key router leaves its typing
        // mode. It then returns focus to the WebView only if the WebView is still on screen.
        dialog.setOnDismissListener(d -> {
            nativeSearchDialogShowing = false;
            nativeSearchDialog = null;
            webSearchInputFocused = false;
            if (webView != null && webView.getVisibility() == View.VISIBLE) {
                webView.requestFocus();
            }
        });
        // Focus and the caret at the end are set once the window exists. The keyboard is requested
        // 250 ms later, after the dialog window has had time to attach.
        dialog.setOnShowListener(d -> {
            input.requestFocus();
            input.setSelection(input.getText().length());
            input.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }, 250);
        });
        dialog.show();
        // getWindow is read after show(); the flags keep the keyboard up and resize the dialog to
        // fit above it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Types the query into the portal page and submits it there. Blank or null input, or a missing
     * WebView, does nothing. The script's result string is not read because the callback is null.
     */
    private void submitPortalSearch(String query) {
        if (webView == null || query == null || query.trim().isEmpty()) return;
        // JSONObject.quote turns the text into a quoted JavaScript string literal with escapes,
        // e.g. a"b becomes "a\"b", so the query cannot close the literal early.
        String safeQuery = JSONObject.quote(query.trim());
        // Field lookup order is: the input tagged data-lanlenor-native-search by the focus bridge,
        // then any search-like input, then the focused input or textarea. The value goes through
        // the native HTMLInputElement setter and input/change events fire, so script-driven pages
        // see the change. Submission tries the form, then a button in the parent or grandparent,
        // and finally synthetic Enter keydown/keyup events.
        String script = "(function(){var q=" + safeQuery + ";" +
                "var el=document.querySelector('[data-lanlenor-native-search]');" +
                "if(!el){el=document.querySelector('input[type=search],input[placeholder*=search i],input[name*=search i],input[id*=search i]');}" +
                "if(!el){var a=document.activeElement;if(a&&a.matches('input,textarea'))el=a;}" +
                "if(!el)return 'SEARCH_FIELD_NOT_FOUND';" +
                "var setter=Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value');" +
                "if(setter&&setter.set)setter.set.call(el,q);else el.value=q;" +
                "el.dispatchEvent(new Event('input',{bubbles:true}));" +
                "el.dispatchEvent(new Event('change',{bubbles:true}));" +
                "var form=el.form;if(form){if(form.requestSubmit)form.requestSubmit();else form.submit();return 'FORM_SUBMITTED';}" +
                "var btn=el.parentElement&&el.parentElement.querySelector('button,[type=submit],[role=button]');" +
                "if(!btn&&el.parentElement&&el.parentElement.parentElement)btn=el.parentElement.parentElement.querySelector('button,[type=submit],[role=button]');" +
                "if(btn){btn.click();return 'BUTTON_CLICKED';}" +
                "el.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter',code:'Enter',bubbles:true}));" +
                "el.dispatchEvent(new KeyboardEvent('keyup',{key:'Enter',code:'Enter',bubbles:true}));" +
                "return 'ENTER_SENT';})()";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Order matters: the player must exist before buildScreen hands it to the PlayerView, and the
     * startup banner is added after setContentView so it sits above the page in the decor view.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        // A device counts as TV if the UI mode says television, if it declares leanback, or if it
        // has no touchscreen. Any one of the three is enough.
        tvMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        // TV is locked to landscape before the layout is built; phones keep the default
        // orientation until a fullscreen mode changes it.
        if (tvMode) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        initializePlayer();
        buildScreen();
        showStartupBanner();
    }
    /**
     * The banner handler and runnable are fields so onDestroy can cancel a pending auto-hide.
     */
    private final Handler startupBannerHandler = new Handler(Looper.getMainLooper());
    private View startupBannerOverlay;
    private final Runnable hideStartupBannerRunnable = () -> hideStartupBanner();

    /**
     * Called on first launch and on every return from the background. Both cases end by reloading
     * the playlist.
     */
    @Override protected void onStart() {
        super.onStart();
        // On a return, playback is stopped and media cleared instead of resumed, and a TV
        // full-screen player drops back to the channel list. currentChannel is reset, so the next
        // zap starts from the first or last channel.
        if (hasStartedOnce) {
            if (tvMode && tvPlaying) showTvChannelList();
            if (player != null) {
                player.setPlayWhenReady(false);
                player.pause();
                player.stop();
                player.clearMediaItems();
            }
            currentChannel = null;
        }
        // Set after the check, so the very first onStart skips the stop-and-reset block.
        hasStartedOnce = true;
        loadPlaylist();
    }
    private boolean hasStartedOnce = false;

    /**
     * Returns early if a banner is already showing or the decor view cannot hold children. The
     * overlay is not clickable or focusable, so it does not take remote focus while it shows.
     */
    private void showStartupBanner() {
        if (startupBannerOverlay != null) return;
        View decor = getWindow().getDecorView();
        if (!(decor instanceof ViewGroup)) return;
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(Color.argb(190, 0, 0, 0));
        overlay.setFocusable(false);
        overlay.setClickable(false);

        ImageView banner = new ImageView(this);
        banner.setImageResource(R.drawable.splash_banner);
        banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        banner.setAdjustViewBounds(true);
        banner.setFocusable(false);
        FrameLayout.LayoutParams bannerLp;
        if (tvMode) {
            int screenW = getResources().getDisplayMetrics().widthPixels;
            // On TV the banner is 60% of the screen width and keeps its aspect ratio, e.g. 1920 px
            // wide gives 1152 px. The dp(1) floor keeps the width above zero.
            int bannerW = Math.max(dp(1), Math.round(screenW * 0.60f));
            bannerLp = new FrameLayout.LayoutParams(
                    bannerW,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
        } else {
            bannerLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
        }
        overlay.addView(banner, bannerLp);

        ((ViewGroup) decor).addView(overlay,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        // The reference marks the banner as showing, for the guard at the top and for
        // hideStartupBanner.
        startupBannerOverlay = overlay;
        startupBannerHandler.removeCallbacks(hideStartupBannerRunnable);
        // Auto-hide after 5 s; any earlier post is removed first so only one hide is pending.
        startupBannerHandler.postDelayed(hideStartupBannerRunnable, 5000L);
    }

    /**
     * Can be called more than once: a later call finds the reference null and only cancels the
     * timer.
     */
    private void hideStartupBanner() {
        startupBannerHandler.removeCallbacks(hideStartupBannerRunnable);
        if (startupBannerOverlay != null) {
            ViewGroup parent = (ViewGroup) startupBannerOverlay.getParent();
            if (parent != null) parent.removeView(startupBannerOverlay);
            startupBannerOverlay = null;
        }
    }

    /**
     * Creates the single ExoPlayer that live channels and external media share. The listener is
     * the only place playback errors reach the UI.
     */
    private void initializePlayer() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
        player = new ExoPlayer.Builder(this).build();
        // The true flag lets the player manage audio focus for these media attributes.
        player.setAudioAttributes(audioAttributes, true);
        player.setVolume(1f);
        // The player pauses itself when the audio output becomes noisy, such as when headphones
        // are unplugged.
        player.setHandleAudioBecomingNoisy(true);
        // Reads status, webView and the external-media fields at event time, so it follows
        // whichever mode is active when the event arrives.
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException e) {
                // A failure during external media hands the same URL to the HTML5 fallback page
                // instead of only showing an error.
                if (externalMediaPlaying && !externalMediaUrl.isEmpty()) {
                    // The Referer is the page the link came from when the WebView knows it,
                    // otherwise the URL of the active portal tab.
                    String referer = webView != null && webView.getUrl() != null ? webView.getUrl() 
                            : activeTab == 1 ? FTP_SERVER_URL : FTP_SERVER_LIST_URL;
                    if (status != null) status.setText("Native player could not open this link; trying browser player…");
                    showBrowserVideoFallback(externalMediaUrl, referer);
                } else if (status != null) {
                    // For channels the error is shown as its code name plus message, with
                    // "Unsupported stream" when the exception has no message.
                    status.setText("Playback error: " + e.getErrorCodeName() + " — " +
                        (e.getMessage() == null ? "Unsupported stream" : e.getMessage()));
                }
            }
            // Buffering, ready and ended states each set their own status text; the idle state
            // leaves the text alone.
            @Override public void onPlaybackStateChanged(int state) {
                if (status == null) return;
                if (state == Player.STATE_BUFFERING) status.setText("Buffering stream…");
                else if (state == Player.STATE_READY && player != null)
                    status.setText(player.isPlaying() ? "Playing — audio enabled" : "Stream ready");
                else if (state == Player.STATE_ENDED) status.setText("Stream ended");
            }
            // Only the start of playback is reported; stopping leaves the last status text in
            // place.
            @Override public void onIsPlayingChanged(boolean playing) {
                if (playing && status != null) status.setText("Playing");
            }
        });
    }

    /**
     * Small helper that creates a TextView with the given text, size in sp and colour.
     */
    private TextView label(String text, int sp, int color) {   TextView v = new TextView(this); v.setText(text); v.setTextSize(sp); v.setTextColor(color); return v; }
    /**
     * Builds every view in code. From top to bottom the page is: header, status, hidden search
     * field, content (player column, channel grid, WebView), bottom nav, credit line. The padding
     * here is in raw pixels; on phones the insets listener later replaces it with dp values.
     */
    private void buildScreen() {   page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);   int pad = tvMode?48:16; page.setPadding(pad,tvMode?27:28,pad,tvMode?27:8); page.setBackgroundColor(BG);
     header = new LinearLayout(this); header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL);
     TextView logo = label("DEMONET IPTV", tvMode?28:22, Color.WHITE); logo.setGravity(Gravity.CENTER_VERTICAL); logo.setTypeface(null, Typeface.BOLD); header.addView(logo,new LinearLayout.LayoutParams(0,58,1));
     // On TV the search icon and field cannot take focus, so the remote never lands on them.
     searchIcon = label("⌕", tvMode?34:32, Color.WHITE); searchIcon.setGravity(Gravity.CENTER); searchIcon.setFocusable(!tvMode); searchIcon.setFocusableInTouchMode(!tvMode); searchIcon.setClickable(true);
     LinearLayout.LayoutParams searchIconLp=new LinearLayout.LayoutParams(dp(52),58); searchIconLp.gravity=Gravity.CENTER_VERTICAL|Gravity.RIGHT; header.addView(searchIcon,searchIconLp); page.addView(header,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,58));
     // Hiding the field also clears its text. The text watcher then re-renders the grid, so the
     // full list comes back.
     searchIcon.setOnClickListener(v -> { if (search.getVisibility() == View.VISIBLE) { search.setVisibility(View.GONE); search.setText(""); } else { search.setVisibility(View.VISIBLE); search.requestFocus(); } });
     status = label("Connecting to playlist…", 13, Color.LTGRAY); page.addView(status,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
     search = new EditText(this); search.setSingleLine(true); search.setFocusable(!tvMode); search.setFocusableInTouchMode(!tvMode); search.setTextColor(Color.WHITE); search.setHintTextColor(Color.GRAY); search.setHint("Search channels…"); search.setBackgroundColor(PANEL); search.setPadding(dp(12),0,dp(12),0);
     LinearLayout.LayoutParams searchLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(tvMode?52:46)); searchLp.topMargin=dp(5); page.addView(search,searchLp);
     search.setVisibility(View.GONE);
     // Every keystroke rebuilds the whole grid through renderChannels.
     search.addTextChangedListener(new TextWatcher() {@Override public void beforeTextChanged(CharSequence a,int b,int c,int d){}
         @Override public void onTextChanged(CharSequence a,int b,int c,int d){renderChannels();}
         @Override public void afterTextChanged(Editable a){}});
     // Starts as a horizontal row on TV (player left, grid right); the TV block at the end of this
     // method switches it to vertical.
     content = new LinearLayout(this); content.setOrientation(tvMode?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL); LinearLayout.LayoutParams cLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1); cLp.topMargin=tvMode?10:16; page.addView(content,cLp);

     // keepContentOnPlayerReset keeps the last frame on screen while the player switches to
     // another stream.
     playerView=new PlayerView(this);playerView.setPlayer(player);playerView.setUseController(true);playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);playerView.setKeepContentOnPlayerReset(true);playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);playerView.setFocusable(true);
     // On TV the player takes all remaining height of its column by weight; on phones it is a
     // fixed 220 dp.
     LinearLayout.LayoutParams playerLp=tvMode?new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1):new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(220));
     playerColumn = new LinearLayout(this); playerColumn.setOrientation(LinearLayout.VERTICAL);
     // On TV the player column takes weight 1.05 against the grid's 1, so it is a little wider
     // than the grid.
     if (tvMode) content.addView(playerColumn,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1.05f)); else content.addView(playerColumn,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
     playerColumn.addView(playerView,playerLp);
     // Previous, Next and Rotate sit in this row. toggleFullScreen later moves the row into and
     // out of the player view.
     channelControls = new LinearLayout(this); channelControls.setOrientation(LinearLayout.HORIZONTAL); channelControls.setGravity(Gravity.CENTER); channelControls.setPadding(0,dp(6),0,dp(6));
     previousButton = makeButton("⏮ Previous"); nextButton = makeButton("Next ⏭"); rotateButton = makeButton("⛶ Rotate / Full screen");
     channelControls.addView(previousButton,new LinearLayout.LayoutParams(0,dp(tvMode?54:50),1));
     LinearLayout.LayoutParams nextLp=new LinearLayout.LayoutParams(0,dp(tvMode?54:50),1); nextLp.leftMargin=dp(5); channelControls.addView(nextButton,nextLp);
     LinearLayout.LayoutParams rotateLp=new LinearLayout.LayoutParams(0,dp(tvMode?54:50),1.25f); rotateLp.leftMargin=dp(5); channelControls.addView(rotateButton,rotateLp);
     playerColumn.addView(channelControls,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
     externalControls = new LinearLayout(this); externalControls.setOrientation(LinearLayout.HORIZONTAL); externalControls.setGravity(Gravity.CENTER); externalControls.setFocusable(false);
     externalPlayPauseButton = makeButton("⏸ Pause"); externalVolumeDownButton = makeButton("− Volume"); externalVolumeUpButton = makeButton("+ Volume"); externalRotateButton = makeButton("⛶ Rotate / Full screen"); externalBackButton = makeButton("Back to Server");
     // A focused external control turns blue and an unfocused one goes back to PANEL, so the
     // remote cursor is visible on TV.
     for (Button externalButton : new Button[]{externalPlayPauseButton, externalVolumeDownButton, externalVolumeUpButton, externalRotateButton, externalBackButton}) {
         externalButton.setFocusable(true); externalButton.setFocusableInTouchMode(true); externalButton.setTextSize(tvMode?14:12);
         externalButton.setOnFocusChangeListener((v, hasFocus) -> v.setBackgroundTintList(ColorStateList.valueOf(hasFocus ? Color.rgb(30,144,255) : PANEL)));
     }
     externalControls.addView(externalPlayPauseButton,new LinearLayout.LayoutParams(0,dp(tvMode?58:48),1));
     externalControls.addView(externalVolumeDownButton,new LinearLayout.LayoutParams(0,dp(tvMode?58:48),1));
     externalControls.addView(externalVolumeUpButton,new LinearLayout.LayoutParams(0,dp(tvMode?58:48),1));
     externalControls.addView(externalRotateButton,new LinearLayout.LayoutParams(0,dp(tvMode?58:48),1));
     externalControls.addView(externalBackButton,new LinearLayout.LayoutParams(0,dp(tvMode?58:48),1));
     // If a seek is pending, the button commits it: it seeks to the stored position and resumes
     // play. Otherwise it toggles play and pause. The label follows the new state, and the hide
     // timer restarts.
     externalPlayPauseButton.setOnClickListener(v -> { if (player != null) { if (externalSeekPending) { stopExternalSeekHold(); player.seekTo(externalSeekPositionMs); externalSeekPending = false; player.play(); } else { if (player.isPlaying()) player.pause(); else player.play(); } externalPlayPauseButton.setText(player.isPlaying() ? "⏸ Pause" : "▶ Play"); } showExternalControls(); });
     // Volume moves in steps of 0.10 and is clamped to [0, 1]. For example, from 0.05 one step
     // down gives 0, not a negative value.
     externalVolumeDownButton.setOnClickListener(v -> { if (player != null) player.setVolume(Math.max(0f, player.getVolume() - 0.10f)); showExternalControls(); });
     externalVolumeUpButton.setOnClickListener(v -> { if (player != null) player.setVolume(Math.min(1f, player.getVolume() + 0.10f)); showExternalControls(); });
     // Back to Server leaves fullscreen first, then stopExternalMedia restores the page and
     // reloads the portal.
     externalBackButton.setOnClickListener(v -> { if (externalFullScreen) toggleExternalFullscreen(); stopExternalMedia(); });
     externalRotateButton.setOnClickListener(v -> toggleExternalFullscreen());
     playerColumn.addView(externalControls,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); externalControls.setVisibility(View.GONE);
     // Previous and Next also restart the 5 s hide timer, so the overlay stays up while the user
     // keeps zapping.
     previousButton.setOnClickListener(v -> {playPreviousChannel(); scheduleControlsHide();});
     nextButton.setOnClickListener(v -> {playNextChannel(); scheduleControlsHide();});
     rotateButton.setOnClickListener(v -> toggleFullScreen());
     playerView.setClickable(true);
     // A tap shows the external controls when external media is full screen; otherwise it shows
     // the channel controls, which only react while fullScreen is set.
     playerView.setOnClickListener(v -> {
         if (externalMediaPlaying) { if (externalFullScreen) showExternalControls(); } else showPlaybackControls();
     });
     playerView.setOnTouchListener((v, event) -> { if (externalMediaPlaying && externalFullScreen && event.getAction() == MotionEvent.ACTION_UP) showExternalControls(); return false; });
     // Every touch release asks for the channel controls. Returning false lets the click listener
     // still run.
     playerView.setOnTouchListener((v, event) -> {if (event.getAction() == MotionEvent.ACTION_UP) showPlaybackControls(); return false;});
     // TV grids use tvGridColumns (5) and phone grids use 4; renderChannels sets the count again
     // on every rebuild.
     channelScroll = new ScrollView(this); channelContainer = new GridLayout(this); channelContainer.setColumnCount(tvMode?tvGridColumns():4);
     channelContainer.setUseDefaultMargins(false); channelContainer.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
     channelScroll.addView(channelContainer);
     // On TV the grid splits the row by weight next to the player; on phones it fills the height
     // below the player.
     LinearLayout.LayoutParams lp=tvMode?new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1):new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1);
     if(tvMode)lp.leftMargin=14; else lp.topMargin=8; content.addView(channelScroll,lp);

     // The three tab buttons call showTab with 0, 1 and 2. The nav is hidden during any
     // full-screen playback and shown again when that ends.
     bottomNav = new LinearLayout(this);
     bottomNav.setOrientation(LinearLayout.HORIZONTAL);
     bottomNav.setGravity(Gravity.CENTER);
     bottomNav.setBackgroundColor(Color.rgb(20, 27, 36));
     LinearLayout.LayoutParams navLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(tvMode ? 66 : 58));
     navLp.topMargin = dp(6);
     Button liveTv = makeButton("▣ Live TV");
     Button ftpServer = makeButton("FTP Server");
     Button ftpServerList = makeButton("FTP Server List");
     liveTv.setOnClickListener(v -> showTab(0));
     ftpServer.setOnClickListener(v -> showTab(1));
     ftpServerList.setOnClickListener(v -> showTab(2));
     bottomNav.addView(liveTv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
     bottomNav.addView(ftpServer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
     bottomNav.addView(ftpServerList, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
     page.addView(bottomNav, navLp);

     developerCredit = label("Developed by demonet.example", tvMode ? 11 : 10, Color.rgb(145, 153, 160));
     developerCredit.setGravity(Gravity.CENTER); developerCredit.setPadding(0, dp(3), 0, dp(2));
     page.addView(developerCredit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(tvMode ? 22 : 20)));

     // JavaScript and DOM storage are on because the injected scripts and the portal pages need
     // them. File access is off. Mixed content runs in compatibility mode.
     webView = new WebView(this);
     WebSettings ws = webView.getSettings();
     ws.setJavaScriptEnabled(true);
     ws.setDomStorageEnabled(true);
     // Lets portal videos start without a tap, which the auto-fullscreen script relies on.
     ws.setMediaPlaybackRequiresUserGesture(false);
     ws.setAllowFileAccess(false);
     ws.setJavaScriptCanOpenWindowsAutomatically(true);
     ws.setSupportMultipleWindows(false);
     ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
     // Third-party and first-party cookies are accepted so that CookieManager can later supply the
     // portal session to media and download requests.
     CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
     CookieManager.getInstance().setAcceptCookie(true);
     webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
     // Exposes PortalInputBridge to page scripts as LanlenorPortalInput; the focus bridge script
     // injected on TV calls it.
     webView.addJavascriptInterface(new PortalInputBridge(), "LanlenorPortalInput");
     webView.setFocusable(true);
     webView.setFocusableInTouchMode(true);
     // The WebView's own content gets focus before the WebView itself, so D-pad focus can land on
     // page elements.
     webView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
     webView.setOnFocusChangeListener((v, hasFocus) -> {
         if (hasFocus && tvMode) {
             v.setBackgroundColor(Color.rgb(20, 28, 36));
         }
     });
     // Handles HTML5 fullscreen requests from pages. The page's fullscreen view is laid over the
     // whole window and the WebView is hidden until the page leaves fullscreen.
     webView.setWebChromeClient(new WebChromeClient() {
         @Override
         public void onShowCustomView(View view, CustomViewCallback callback) {
             // Only one custom view at a time; a second request is refused at once by telling its
             // callback it is already hidden.
             if (webChromeCustomView != null) {
                 callback.onCustomViewHidden();
                 return;
             }
             webChromeCustomView = view;
             webChromeCustomViewCallback = callback;
             // The orientation is saved before landscape is forced so onHideCustomView can restore
             // it exactly.
             orientationBeforeWebFullscreen = getRequestedOrientation();
             webVideoFullscreen = true;
             if (webView != null) {
                 // Force native HTML5 controls on every video of the page.
                 webView.evaluateJavascript("(function(){document.querySelectorAll('video').forEach(function(v){v.controls=true;v.setAttribute('controls','controls');v.setAttribute('playsinline','');v.removeAttribute('disablepictureinpicture');});return 'controls-enabled';})()", null);
             }
             // Added to the decor view so the video covers the status and nav areas as well as the
             // page.
             ViewGroup decor = (ViewGroup) getWindow().getDecorView();
             decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                     ViewGroup.LayoutParams.MATCH_PARENT));
             // While the WebView is gone, dispatchKeyEvent's webVideoFullscreen branch handles the
             // remote.
             webView.setVisibility(View.GONE);
             getWindow().getDecorView().setSystemUiVisibility(
                     View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                     | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                     | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                     | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                     | View.SYSTEM_UI_FLAG_FULLSCREEN
                     | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
             setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
         }

         // Reverses onShowCustomView: removes the view, notifies the callback once, stops any
         // held-key seek, shows the WebView and restores the system UI and orientation.
         @Override
         public void onHideCustomView() {
             // Returns early if no custom view is showing, so an extra call does nothing.
             if (webChromeCustomView == null) return;
             ViewGroup decor = (ViewGroup) getWindow().getDecorView();
             decor.removeView(webChromeCustomView);
             webChromeCustomView = null;
             if (webChromeCustomViewCallback != null) {
                 webChromeCustomViewCallback.onCustomViewHidden();
                 webChromeCustomViewCallback = null;
             }
             webVideoFullscreen = false;
             // A seek key still held when fullscreen ends would keep its repeater posted; this
             // cancels it.
             stopHtml5VideoSeek();
             webView.setVisibility(View.VISIBLE);
             getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
             setRequestedOrientation(orientationBeforeWebFullscreen);
         }
     });
     // Both shouldOverrideUrlLoading overloads apply the same rules, so behaviour does not depend
     // on which one the WebView calls.
     webView.setWebViewClient(new WebViewClient() {
         // A new page starts with no field focused, so typing mode is cleared before the page can
         // report focus again.
         @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
             webSearchInputFocused = false;
             super.onPageStarted(view, url, favicon);
         }

         // Scripts run after every page load. Each script sets a window flag, so a second
         // injection into the same document does not hook twice.
         @Override public void onPageFinished(WebView view, String url) {
             super.onPageFinished(view, url);
             // Automatically expand any video played from the portal to Android's fullscreen video UI.
             String autoVideoFullscreen = "(function(){if(window.__lanlenorAutoVideoFullscreen)return;window.__lanlenorAutoVideoFullscreen=true;function hook(v){if(!v||v.__lanlenorAutoFsHooked)return;v.__lanlenorAutoFsHooked=true;v.addEventListener('play',function(){var el=v;try{if(!document.fullscreenElement&&el.requestFullscreen){var p=el.requestFullscreen();if(p&&p.catch)p.catch(function(){});}else if(el.webkitEnterFullscreen){el.webkitEnterFullscreen();}}catch(e){}},true);}function scan(){document.querySelectorAll('video').forEach(hook);}scan();new MutationObserver(scan).observe(document.documentElement,{childList:true,subtree:true});})();";
             // Hooks every video now and any added later (through the MutationObserver) so that
             // starting play requests element fullscreen. That request in turn reaches
             // onShowCustomView.
             view.evaluateJavascript(autoVideoFullscreen, null);
             // TV only: adds a focus ring style and D-pad navigation to the page. Items are links,
             // buttons, fields, and elements that look like cards or contain images. An image's
             // nearest ancestor (up to 6 levels) that is larger than 120x100 px and is clickable,
             // card-like or holds one image is also marked as a card. Arrow keys are ignored while
             // a search-like element has focus.
             if (tvMode) {
                 String tvFocus = "(function(){if(window.__lanlenorTvFocusInstalled){window.__lanlenorTvFocusInstalled=false;}window.__lanlenorTvFocusInstalled=true;var st=document.getElementById('lanlenor-tv-focus-style');if(!st){st=document.createElement('style');st.id='lanlenor-tv-focus-style';document.head.appendChild(st);}st.textContent=':focus,:focus-visible{outline:4px solid #00e0b8!important;outline-offset:3px!important;box-shadow:0 0 0 5px rgba(0,224,184,.35)!important;filter:brightness(1.12)!important;z-index:999999!important;position:relative!important;}[data-lanlenor-tv-card]:focus{background:rgba(0,224,184,.10)!important;}';function visibleBox(e){var r=e.getBoundingClientRect(),c=getComputedStyle(e),field=e.matches('input,textarea,[contenteditable=true]');return (field?(r.width>45&&r.height>18):(r.width>55&&r.height>45))&&c.display!=='none'&&c.visibility!=='hidden'&&c.opacity!=='0';}function isSearch(e){var t=((e.innerText||e.getAttribute('aria-label')||e.title||'')+' '+(e.id||'')+' '+(e.className||'')).toLowerCase();return e.matches('input,textarea,[contenteditable=true]')||/search|সার্চ|find|query/.test(t);}function buildItems(){var out=new Set();document.querySelectorAll('a[href],button,input,textarea,[contenteditable=true],[role=button],[onclick],article,li,[class*=movie],[class*=poster],[class*=thumbnail],[class*=film],[class*=card]').forEach(function(e){if(!visibleBox(e)||e.disabled||e.closest('[aria-hidden=true]'))return;var r=e.getBoundingClientRect(),hasPic=!!e.querySelector('img,picture');var cl=((e.className||'')+'').toLowerCase();if(isSearch(e)||hasPic||e.matches('a[href],button,input,textarea,[contenteditable=true],[role=button],[onclick]')||/movie|poster|thumbnail|film|card|item|slide/.test(cl)){e.setAttribute('tabindex','0');if(!isSearch(e)&&(hasPic||/movie|poster|thumbnail|film|card|item|slide/.test(cl)))e.setAttribute('data-lanlenor-tv-card','1');out.add(e);}});document.querySelectorAll('img').forEach(function(img){if(!visibleBox(img))return;var p=img;for(var n=0;n<6&&p&&p!==document.body;n++,p=p.parentElement){if(!visibleBox(p))continue;var r=p.getBoundingClientRect(),cl=((p.className||'')+'').toLowerCase();if(r.width>120&&r.height>100&&(p.matches('a[href],button,[onclick],[role=button]')||/movie|poster|thumbnail|film|card|item|slide/.test(cl)||p.querySelectorAll('img').length===1)){p.setAttribute('tabindex','0');p.setAttribute('data-lanlenor-tv-card','1');out.add(p);break;}}});return Array.from(out);}function center(e){var r=e.getBoundingClientRect();return {x:r.left+r.width/2,y:r.top+r.height/2};}function focusItem(e){if(!e)return;e.focus({preventScroll:true});e.scrollIntoView({block:'nearest',inline:'nearest',behavior:'auto'});}function directional(dir){var items=buildItems(),cur=document.activeElement;if(!items.length)return;if(!items.includes(cur)){var first=items.find(function(e){return e.getBoundingClientRect().top>=0;})||items[0];focusItem(first);return;}var a=cur.getBoundingClientRect(),cx=a.left+a.width/2,cy=a.top+a.height/2,h=(dir==='left'||dir==='right'),best=null,bs=1e30;items.forEach(function(e){if(e===cur||cur.contains(e)||e.contains(cur))return;var r=e.getBoundingClientRect(),x=r.left+r.width/2,y=r.top+r.height/2;var primary=dir==='down'?y-cy:dir==='up'?cy-y:dir==='right'?x-cx:cx-x;if(primary<6)return;var cross=h?Math.abs(y-cy):Math.abs(x-cx),overlap=h?(r.bottom>a.top&&r.top<a.bottom):(r.right>a.left&&r.left<a.right);var score=primary+(overlap?0:cross*2.2)+cross*.15;if(score<bs){bs=score;best=e;}});if(best){focusItem(best);return;}var sc=cur;while(sc&&sc!==document.body){var cs=getComputedStyle(sc),can=h?(sc.scrollWidth>sc.clientWidth+4&&/(auto|scroll)/.test(cs.overflowX)):(sc.scrollHeight>sc.clientHeight+4&&/(auto|scroll)/.test(cs.overflowY));if(can)break;sc=sc.parentElement;}if(!sc||sc===document.body)sc=document.scrollingElement||document.documentElement;var delta=Math.max(180,(h?innerWidth:innerHeight)*.6)*(dir==='up'||dir==='left'?-1:1);if(h)sc.scrollLeft+=delta;else sc.scrollTop+=delta;setTimeout(function(){var fresh=buildItems(),p=center(cur),cand=null,score=1e30;fresh.forEach(function(e){if(e===cur||cur.contains(e)||e.contains(cur))return;var q=center(e),v=dir==='down'?q.y-p.y:dir==='up'?p.y-q.y:dir==='right'?q.x-p.x:p.x-q.x;if(v>0){var cross=h?Math.abs(q.y-p.y):Math.abs(q.x-p.x),z=v+cross*1.7;if(z<score){score=z;cand=e;}}});if(cand)focusItem(cand);},120);}document.addEventListener('keydown',function(ev){var k=ev.key;if(isSearch(document.activeElement))return;if(k==='ArrowUp'||k==='ArrowDown'||k==='ArrowLeft'||k==='ArrowRight'){ev.preventDefault();ev.stopPropagation();if(ev.stopImmediatePropagation)ev.stopImmediatePropagation();directional(k==='ArrowUp'?'up':k==='ArrowDown'?'down':k==='ArrowLeft'?'left':'right');return;}if(k==='Enter'||k===' '){var e=document.activeElement;if(e&&e.hasAttribute('data-lanlenor-tv-card')){ev.preventDefault();ev.stopPropagation();var link=e.matches('a[href]')?e:e.querySelector('a[href]');if(link)link.click();else if(typeof e.click==='function')e.click();}}},true);var mo=new MutationObserver(function(){buildItems();});mo.observe(document.documentElement,{childList:true,subtree:true});buildItems();setTimeout(function(){var a=buildItems();if(a.length&&!a.includes(document.activeElement))focusItem(a[0]);},500);})();";
                 // Arrow scoring: distance along the direction, plus 2.2 times the sideways
                 // distance when the boxes do not overlap, plus 0.15 times the sideways distance.
                 // For example, a card 300 px down and 40 px aside that does not overlap scores
                 // 300 + 88 + 6 = 394. If no item is found, the nearest scrollable ancestor
                 // scrolls by the larger of 180 px and 60% of the viewport, and the search runs
                 // again 120 ms later. Enter on a card clicks its link.
                 view.evaluateJavascript(tvFocus, null);

                 // Report portal text-field focus to the app so remote keys can be routed to the IME.
                 view.evaluateJavascript("(function(){if(window.__lanlenorInputBridgeInstalled)return;window.__lanlenorInputBridgeInstalled=true;function isTextField(e){return !!e&&(e.matches('input,textarea,[contenteditable=true]')||e.isContentEditable);}function isSearchField(e){if(!e||!e.matches('input'))return false;var t=((e.type||'')+' '+(e.placeholder||'')+' '+(e.name||'')+' '+(e.id||'')+' '+(e.getAttribute('aria-label')||'')+' '+(e.className||'')).toLowerCase();return e.type==='search'||/search|সার্চ|find|query/.test(t);}document.addEventListener('focusin',function(e){if(isSearchField(e.target)){var el=e.target;el.setAttribute('data-lanlenor-native-search','1');try{LanlenorPortalInput.setTextFieldFocused(true);}catch(x){}return;}if(isTextField(e.target)){try{LanlenorPortalInput.setTextFieldFocused(true);}catch(x){}}},true);document.addEventListener('focusout',function(e){if(isTextField(e.target)){setTimeout(function(){var a=document.activeElement;try{LanlenorPortalInput.setTextFieldFocused(isTextField(a));}catch(x){}},120);}},true);})();", null);
             }
         }
         // Returning true cancels the WebView navigation. The download test runs first, so a .mp4
         // or .mkv link, which matches both tests, is downloaded rather than played.
         @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
             String targetUrl = request.getUrl().toString();
             // The hard-coded user agent and "attachment" disposition stand in for the values a
             // real download callback would supply.
             if (isLikelyDownloadUrl(targetUrl)) {
                 downloadServerFile(targetUrl,
                         "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36",
                         "attachment", null);
                 return true;
             }
             // Returning false for all other URLs lets the WebView load them itself.
             if (isPlayableMediaUrl(targetUrl)) {
                 playExternalMedia(targetUrl);
                 return true;
             }
             return false;
         }

         // The String overload is what older WebView versions call; it mirrors the request-based
         // overload above.
         @Override public boolean shouldOverrideUrlLoading(WebView view, String targetUrl) {
             if (isLikelyDownloadUrl(targetUrl)) {
                 downloadServerFile(targetUrl,
                         "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36",
                         "attachment", null);
                 return true;
             }
             if (isPlayableMediaUrl(targetUrl)) {
                 playExternalMedia(targetUrl);
                 return true;
             }
             return false;
         }
     });
     webView.setBackgroundColor(BG);
     // An attachment disposition or a download-like URL downloads; a playable MIME type or URL
     // plays; anything else still downloads.
     webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
         // Checked without regard to case, so "Attachment; filename=x" also counts as an explicit
         // download.
         boolean explicitDownload = contentDisposition != null
                 && contentDisposition.toLowerCase(Locale.ROOT).contains("attachment");
         if (explicitDownload || isLikelyDownloadUrl(url)) {
             downloadServerFile(url, userAgent, contentDisposition, mimetype);
         } else if (isPlayableMimeType(mimetype) || isPlayableMediaUrl(url)) {
             playExternalMedia(url);
         } else {
             downloadServerFile(url, userAgent, contentDisposition, mimetype);
         }
     });
     // Shares the content area with the grid and the player column; showTab and the playback modes
     // switch which of them is visible.
     content.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
     webView.setVisibility(View.GONE);
     setContentView(page);

     // Phones only: padding becomes 28 dp plus the top inset and 8 dp plus the bottom inset. The
     // horizontal padding keeps the raw pad value, so the page clears the status and nav bars.
     if (!tvMode) page.setOnApplyWindowInsetsListener((v,i)->{int t=i.getSystemWindowInsetTop(),b=i.getSystemWindowInsetBottom();page.setPadding(pad,dp(28)+t,pad,dp(8)+b);return i;}); if(!tvMode)page.requestApplyInsets();

     // TV starts as a full-height grid with no header, status or player. The player column appears
     // only through showTvPlayer.
     if (tvMode) {
         header.setVisibility(View.GONE);
         status.setVisibility(View.GONE);
         search.setVisibility(View.GONE);
         playerColumn.setVisibility(View.GONE);
         channelScroll.setVisibility(View.VISIBLE);
         channelScroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
         content.setOrientation(LinearLayout.VERTICAL);
         content.setPadding(0,0,0,0);
         content.requestLayout();
     }
 }

    /**
     * Leaving external media comes first, and any portal tab stops live TV, so the player is never
     * shared across modes. A TV full-screen player is also folded back to the list before the new
     * tab is laid out.
     */
    private void showTab(int tabIndex) {
        // Switching tabs always stops external media first.
        if (externalMediaPlaying) stopExternalMedia();
        // Any portal tab stops live TV, so the player is never left running behind the portal.
        if (tabIndex != 0) stopLiveTvForPortal();
        activeTab = tabIndex;
        if (tvPlaying) showTvChannelList();
        if (tabIndex == 0) {
            if (webView != null) webView.setVisibility(View.GONE);
            if (!tvMode && playerColumn != null) playerColumn.setVisibility(View.VISIBLE);
            channelScroll.setVisibility(View.VISIBLE);
            if (content != null) content.setVisibility(View.VISIBLE);
            showFavorites = false;
            renderChannels();
            // On TV the first card takes focus so the remote has a starting point after the grid
            // is rebuilt.
            if (tvMode && channelContainer != null && channelContainer.getChildCount() > 0) channelContainer.getChildAt(0).requestFocus();
        } else {
            channelScroll.setVisibility(View.GONE);
            if (playerColumn != null) playerColumn.setVisibility(View.GONE);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                // The portal page is loaded again on every tab switch, even if the WebView already
                // shows it.
                String url = tabIndex == 1 ? FTP_SERVER_URL : FTP_SERVER_LIST_URL;
                webView.loadUrl(url);
                webView.requestFocus();
            }
        }
    }

    /**
     * Fully stops live playback before a portal tab opens and drops the fullscreen and TV-playing
     * state with it.
     */
    private void stopLiveTvForPortal() {
        tvPlaying = false;
        fullScreen = false;
        controlsHandler.removeCallbacks(hideControlsRunnable);
        if (player != null) {
            player.setPlayWhenReady(false);
            player.pause();
            player.stop();
            player.clearMediaItems();
            // The volume is left at 0. play() and playExternalMedia set it back to 1 before they
            // start.
            player.setVolume(0f);
        }
        currentChannel = null;
        if (channelControls != null) channelControls.setVisibility(View.GONE);
    }

    private boolean isPlayableMediaUrl(String url) {
        if (url == null) return false;
        // The split has a limit of 2, so the first part is everything before the first ? or #. A
        // URL with neither keeps its whole path.
        String value = url.toLowerCase(Locale.US).split("[?#]", 2)[0];
        return value.endsWith(".mp4") || value.endsWith(".m4v") || value.endsWith(".mkv")
                || value.endsWith(".webm") || value.endsWith(".mov") || value.endsWith(".3gp")
                || value.endsWith(".ts") || value.endsWith(".m3u8") || value.endsWith(".mpd")
                || value.endsWith(".mpg") || value.endsWith(".mpeg") || value.endsWith(".avi");
    }

    private boolean isPlayableMimeType(String mimeType) {
        return mimeType != null && (mimeType.startsWith("video/")
                || mimeType.equalsIgnoreCase("application/vnd.apple.mpegurl")
                || mimeType.equalsIgnoreCase("application/x-mpegURL")
                || mimeType.equalsIgnoreCase("application/dash+xml"));
    }

    /**
     * Plays a portal media link in the shared player with browser-like headers, then switches the
     * screen to the external player and enters fullscreen. Null or blank URLs are ignored.
     */
    private void playExternalMedia(String mediaUrl) {
        if (mediaUrl == null || mediaUrl.trim().isEmpty()) return;
        externalMediaUrl = mediaUrl;
        externalMediaPlaying = true;
        externalSeekPending = false;
        externalSeekPositionMs = 0L;

        // The Referer comes from the page that offered the link, or from the active portal tab's
        // URL when the WebView reports none.
        String referer = webView != null && webView.getUrl() != null ? webView.getUrl()
                : activeTab == 1 ? FTP_SERVER_URL : FTP_SERVER_LIST_URL;
        // The user agent, Referer, Origin and cookies copy what the WebView would send, so servers
        // that check them accept the native request.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
        headers.put("Referer", referer);
        try {
            Uri refUri = Uri.parse(referer);
            headers.put("Origin", refUri.getScheme() + "://" + refUri.getAuthority());
        } catch (Exception ignored) {}
        // Cookies for the media URL are used first; if there are none and the media is on the
        // Referer's host, the Referer's cookies are used instead.
        String cookie = CookieManager.getInstance().getCookie(mediaUrl);
        if ((cookie == null || cookie.isEmpty()) && TextUtils.equals(Uri.parse(mediaUrl).getHost(), Uri.parse(referer).getHost())) cookie = CookieManager.getInstance().getCookie(referer);
           if (cookie != null && !cookie.isEmpty()) headers.put("Cookie", cookie);

        if (player != null) {
            try {
                player.stop();
                player.clearMediaItems();
                player.setVolume(1f);
                // A new factory is built for each link, so its headers belong to that link.
                // Redirects may switch between http and https, and timeouts are 20 s to connect
                // and 30 s to read.
                DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(true)
                        .setConnectTimeoutMs(20_000)
                        .setReadTimeoutMs(30_000)
                        .setUserAgent(headers.get("User-Agent"))
                        .setDefaultRequestProperties(headers);
                DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpFactory);
                DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
                MediaItem item = new MediaItem.Builder().setUri(mediaUrl).build();
                // The media source factory picks the right source type (HLS, DASH or progressive)
                // from the URI.
                MediaSource source = mediaSourceFactory.createMediaSource(item);
                player.setMediaSource(source);
                player.prepare();
                player.play();
            } catch (Exception ignored) {
                showBrowserVideoFallback(mediaUrl, referer);
                return;
            }
        }
        if (webView != null) webView.setVisibility(View.GONE);
        if (channelScroll != null) channelScroll.setVisibility(View.GONE);
        if (playerColumn != null) playerColumn.setVisibility(View.VISIBLE);
        if (channelControls != null) channelControls.setVisibility(View.GONE);
        // Controls show only when not already full screen; the toggle at the end of the method
        // then hides them again for the immersive view.
        if (externalControls != null) externalControls.setVisibility(externalFullScreen ? View.GONE : View.VISIBLE);
        if (playerView != null) {
            playerView.setPlayer(player);
            playerView.setUseController(true);
            playerView.setControllerAutoShow(true);
            playerView.setControllerHideOnTouch(false);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            playerView.requestFocus();
        }
        if (status != null) status.setText("Loading video from server…");
        if (bottomNav != null) bottomNav.setVisibility(View.GONE);
        if (developerCredit != null) developerCredit.setVisibility(View.GONE);
        // External media always opens full screen; the toggle call is skipped if fullscreen is
        // already on.
        if (!externalFullScreen) toggleExternalFullscreen();
    }

    /**
     * Last resort when the native player cannot open a link: a minimal page with an autoplaying
     * video element is loaded into the WebView.
     */
    private void showBrowserVideoFallback(String mediaUrl, String referer) {
        if (webView == null) return;
        // Escapes & and " so the URL stays inside the double-quoted src attribute.
        String safeUrl = mediaUrl.replace("&", "&amp;").replace("\"", "&quot;");
        String html = "<!doctype html><html><head><meta name='viewport' content='width=device-width, initial-scale=1'></head>"
                + "<body style='margin:0;background:#000;display:flex;align-items:center;justify-content:center;height:100vh'>"
                + "<video controls autoplay playsinline style='width:100%;max-height:100vh' src=\"" + safeUrl + "\"></video></body></html>";
        if (player != null) player.stop();
        if (playerColumn != null) playerColumn.setVisibility(View.GONE);
        if (channelScroll != null) channelScroll.setVisibility(View.GONE);
        if (externalControls != null) externalControls.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        // The Referer is used as the base URL, so the video request comes from the portal's origin
        // and can use its cookies.
        webView.loadDataWithBaseURL(referer, html, "text/html", "UTF-8", null);
        if (status != null) status.setText("Trying browser video playback");
    }

    /**
     * Leaves external media: clears its state and any held seek, detaches the media, restores the
     * nav and credit line, and reloads the portal page for the active tab.
     */
    private void stopExternalMedia() {
        externalMediaPlaying = false;
        externalMediaUrl = "";
        externalSeekPending = false;
        externalSeekPositionMs = 0L;
        // Cancels a seek repeater that a held key would otherwise keep posting after the media is
        // gone.
        stopExternalSeekHold();
        if (player != null) {
            player.pause();
            player.clearMediaItems();
        }
        if (playerColumn != null) playerColumn.setVisibility(View.GONE);
        if (channelControls != null) channelControls.setVisibility(View.VISIBLE);
        if (externalControls != null) externalControls.setVisibility(View.GONE);
        if (playerView != null) playerView.setUseController(false);
        // Runs before the nav is restored, because the fullscreen exit path itself hides the
        // bottom nav.
        if (externalFullScreen) toggleExternalFullscreen();
        if (bottomNav != null) bottomNav.setVisibility(View.VISIBLE);
        if (developerCredit != null) developerCredit.setVisibility(View.VISIBLE);
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            // Tab 1 reloads the first portal; every other tab value loads the server list.
            String url = activeTab == 1 ? FTP_SERVER_URL : FTP_SERVER_LIST_URL;
            webView.loadUrl(url);
        }
        if (status != null) status.setText("Server browser");
    }

    /**
     * True while the external player fills the screen; toggleExternalFullscreen switches it and
     * the Back and D-pad handling read it.
     */
    private boolean externalFullScreen = false;
    /**
     * Set up for a seek that the play/pause button commits later; cleared whenever external media
     * starts or stops.
     */
    private boolean externalSeekPending = false;
    /**
     * The position, in ms, that a pending seek commits.
     */
    private long externalSeekPositionMs = 0L;
    private final Handler externalSeekHandler = new Handler(Looper.getMainLooper());
    private int externalSeekDirection = 0; // +1 forward, -1 backward
    private boolean externalSeekKeyHeld = false;

    /**
     * Hold state for seeking an HTML5 video in the page's fullscreen view; it shares
     * externalSeekHandler with the native seek.
     */
    private boolean webVideoSeekHeld = false;
    private int webVideoSeekDirection = 0;
    /**
     * Every 450 ms while the key is held, moves the page video 5 s. It stops itself once the key
     * is released, fullscreen ends or the WebView is gone.
     */
    private final Runnable webVideoSeekRepeater = new Runnable() {
        @Override public void run() {
            if (!webVideoSeekHeld || !webVideoFullscreen || webView == null) return;
            seekHtml5Video(webVideoSeekDirection, 5);
            // Posts itself again, so holding a key gives a steady stream of seeks until
            // stopHtml5VideoSeek removes it.
            externalSeekHandler.postDelayed(this, 450L);
        }
    };

    /**
     * Every 450 ms while the key is held, seeks the native player 10 s. For example, holding a key
     * for about 2 s gives the first seek plus four repeats, or 50 s.
     */
    private final Runnable externalSeekRepeater = new Runnable() {
        @Override public void run() {
            if (!externalSeekKeyHeld || player == null || !externalMediaPlaying) return;
            seekExternalBy(externalSeekDirection, 10_000L);
            // Keeps running only while the flags checked at the top hold; stopExternalSeekHold
            // cancels it directly.
            externalSeekHandler.postDelayed(this, 450L);
        }
    };
    /**
     * The orientation requested before external fullscreen, restored when fullscreen is left.
     */
    private int externalOrientationBeforeFullscreen = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    private final Handler externalControlsHandler = new Handler(Looper.getMainLooper());
    // Hides the external player controls unless one of them holds focus, then lets the video fill the screen.
    private final Runnable hideExternalControlsRunnable = () -> {
        if (externalFullScreen && externalControls != null && !externalControls.hasFocus()) {
            externalControls.setVisibility(View.GONE);
            expandExternalPlayer();
        }
    };

    /**
     * Switches the external player between a full-screen immersive landscape view and the normal
     * page view. The player's layout params are changed in place, so playerView must still sit in
     * a LinearLayout.
     */
    private void toggleExternalFullscreen() {
        if (!externalFullScreen) {
            externalOrientationBeforeFullscreen = getRequestedOrientation();
            externalFullScreen = true;
            externalControlsHandler.removeCallbacks(hideExternalControlsRunnable);
            if (externalControls != null) externalControls.setVisibility(View.GONE);
            // Height 0 with weight 1 fills the column but leaves room for the controls row when it
            // shows again.
            if (playerView != null) { LinearLayout.LayoutParams playerLp=(LinearLayout.LayoutParams)playerView.getLayoutParams(); playerLp.width=ViewGroup.LayoutParams.MATCH_PARENT; playerLp.height=0; playerLp.weight=1; playerView.setLayoutParams(playerLp); }
            if (header != null) header.setVisibility(View.GONE);
            if (status != null) status.setVisibility(View.GONE);
            if (search != null) search.setVisibility(View.GONE);
            if (bottomNav != null) bottomNav.setVisibility(View.GONE);
            if (developerCredit != null) developerCredit.setVisibility(View.GONE);
            if (playerColumn != null) playerColumn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (playerView != null) playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            // Sensor landscape allows both landscape directions.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            externalFullScreen = false;
            externalControlsHandler.removeCallbacks(hideExternalControlsRunnable);
            if (externalControls != null) externalControls.setVisibility(View.VISIBLE);
            // Going back to page size uses the same sizes as buildScreen: 220 dp on phones, and
            // weight-filled on TV.
            if (playerView != null) { LinearLayout.LayoutParams smallLp=(LinearLayout.LayoutParams)playerView.getLayoutParams(); smallLp.width=ViewGroup.LayoutParams.MATCH_PARENT; smallLp.height=tvMode?0:dp(220); smallLp.weight=tvMode?1:0; playerView.setLayoutParams(smallLp); }
            if (header != null) header.setVisibility(View.VISIBLE);
            if (status != null) status.setVisibility(View.VISIBLE);
            if (search != null && activeTab == 0) search.setVisibility(View.VISIBLE);
            // The nav and credit stay hidden here because external media is still on screen;
            // stopExternalMedia shows them again when it ends.
            if (bottomNav != null) bottomNav.setVisibility(View.GONE);
            if (developerCredit != null) developerCredit.setVisibility(View.GONE);
            if (playerColumn != null) playerColumn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setRequestedOrientation(externalOrientationBeforeFullscreen);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Once the controls are gone, the player grows to full height. This does nothing outside
     * fullscreen.
     */
    private void expandExternalPlayer() {
        if (playerView == null || !externalFullScreen) return;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) playerView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.weight = 1;
        playerView.setLayoutParams(lp);
    }

    /**
     * Works only in fullscreen. Every call restarts the 5 s hide timer, so each key press or tap
     * keeps the controls up longer.
     */
    private void showExternalControls() {
        if (!externalFullScreen || externalControls == null) return;
        externalControls.setVisibility(View.VISIBLE);
        if (playerView != null) { LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) playerView.getLayoutParams(); lp.width=ViewGroup.LayoutParams.MATCH_PARENT; lp.height=0; lp.weight=1; playerView.setLayoutParams(lp); }
        externalControlsHandler.removeCallbacks(hideExternalControlsRunnable);
        // Hiding happens only if no control has focus when the timer fires; see
        // hideExternalControlsRunnable.
        externalControlsHandler.postDelayed(hideExternalControlsRunnable, 5000);
    }

    /**
     * Treats a URL as a download if its path ends in a document, archive, image, audio or video
     * extension, or if the full URL carries a download marker.
     */
    private boolean isLikelyDownloadUrl(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase(Locale.ROOT);
        // The extension test uses the path without query or fragment, but the marker tests below
        // check the full lower-cased URL. For example, "/get?id=3&download=1" matches through
        // "download=".
        String path = lower.split("[?#]", 2)[0];
        return path.matches(".*\\.(pdf|zip|rar|7z|apk|mp4|mkv|avi|mov|mp3|m4a|aac|flac|wav|jpg|jpeg|png|webp|doc|docx|xls|xlsx|ppt|pptx|txt|csv)$")
                || lower.contains("download=") || lower.contains("action=download") || lower.contains("/download/");
    }

    /**
     * Downloads a file through the system DownloadManager into the public Downloads folder,
     * carrying the page's user agent, Referer and cookies. User messages appear as Bengali toasts.
     */
    private void downloadServerFile(String url, String userAgent, String contentDisposition, String mimeType) {
        if (url == null || url.trim().isEmpty()) return;
        Uri uri;
        try {
            uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // Only http and https links are handed to DownloadManager; any other scheme shows a
            // toast and stops.
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                Toast.makeText(this, "এই লিংকটি সরাসরি ডাউনলোড করা যাচ্ছে না", Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception ignored) {
            Toast.makeText(this, "ডাউনলোড লিংকটি সঠিক নয়", Toast.LENGTH_LONG).show();
            return;
        }

        // Up to Android 9 writing to public Downloads needs WRITE_EXTERNAL_STORAGE. Without it the
        // arguments are saved, the permission is asked for, and onRequestPermissionsResult repeats
        // this call.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingDownloadUrl = url;
            pendingDownloadUserAgent = userAgent;
            pendingDownloadDisposition = contentDisposition;
            pendingDownloadMimeType = mimeType;
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_DOWNLOAD_STORAGE);
            return;
        }

        try {
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) throw new IllegalStateException("Android Download Manager is unavailable");

            // The name comes from the URL, the disposition and the MIME type. A blank name, or
            // exactly "downloadfile", is replaced by a timestamped name.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            if (fileName == null || fileName.trim().isEmpty() || "downloadfile".equalsIgnoreCase(fileName)) {
                fileName = "demonet_download_" + System.currentTimeMillis();
            }
            // Replaces characters that are not allowed in file names with _, e.g. a:b?.txt becomes
            // a_b_.txt.
            fileName = fileName.replaceAll("[\\\\/:*?\\\"<>|]", "_");

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(fileName);
            request.setDescription("DemoNet – Server Download");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            if (mimeType != null && !mimeType.trim().isEmpty()) request.setMimeType(mimeType);

            // The user agent from the WebView callback is kept when present; the hard-coded one is
            // used for navigations that came with none.
            String effectiveUa = userAgent == null || userAgent.isEmpty()
                    ? "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36"
                    : userAgent;
            request.addRequestHeader("User-Agent", effectiveUa);
            // The Referer is the WebView's current page, if any; cookies for the file URL are
            // tried first, then the Referer's when the file is on the Referer's host.
            String referer = webView != null ? webView.getUrl() : null;
            if (referer != null && !referer.isEmpty()) request.addRequestHeader("Referer", referer);
            String cookie = CookieManager.getInstance().getCookie(url);
            if ((cookie == null || cookie.isEmpty()) && referer != null && TextUtils.equals(uri.getHost(), Uri.parse(referer).getHost())) cookie = CookieManager.getInstance().getCookie(referer);
            if (cookie != null && !cookie.isEmpty()) request.addRequestHeader("Cookie", cookie);

            // Any failure from building or enqueueing the request lands in the catch and is shown
            // with its message.
            manager.enqueue(request);
            Toast.makeText(this, "ডাউনলোড শুরু হয়েছে। Downloads ফোল্ডারে পাবে: " + fileName,
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "ডাউনলোড শুরু করা যায়নি: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resumes a download held for storage permission. Both outcomes clear the pending URL, so a
     * later result for this code cannot start it again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Needs this request code, a non-empty result, a grant, and a saved URL; a denial or an
        // empty result falls to the branch below.
        if (requestCode == REQUEST_DOWNLOAD_STORAGE
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && pendingDownloadUrl != null) {
            downloadServerFile(pendingDownloadUrl, pendingDownloadUserAgent,
                    pendingDownloadDisposition, pendingDownloadMimeType);
            // Cleared after the retry; the retry itself cannot ask again, because permission is
            // now granted.
            pendingDownloadUrl = null;
        } else if (requestCode == REQUEST_DOWNLOAD_STORAGE) {
            Toast.makeText(this, "ফাইল ডাউনলোডের অনুমতি দেওয়া হয়নি", Toast.LENGTH_LONG).show();
            pendingDownloadUrl = null;
        }
    }

    /**
     * Buttons are focusable, not upper-cased, and start with the PANEL tint; on TV they use larger
     * text.
     */
    private Button makeButton(String text) {
        Button b = new Button(this); b.setText(text); b.setTextColor(Color.WHITE); b.setTextSize(tvMode?16:12); b.setAllCaps(false); b.setFocusable(true); b.setBackgroundTintList(ColorStateList.valueOf(PANEL)); return b;
    }

    /**
     * Downloads and parses the playlist off the UI thread, then replaces the channel list on the
     * UI thread. A failed or empty load leaves the previous list in place.
     */
    private void loadPlaylist() {
        // The flag makes overlapping calls return at once; it is cleared only in the UI-thread
        // callback.
        if (playlistRequestRunning) return; playlistRequestRunning = true; status.setText("Loading playlist…");
        // The worker fills a local list, so channels is never touched off the UI thread.
        executor.execute(() -> { ArrayList<Channel> loaded=new ArrayList<>(); String error=null; HttpURLConnection c=null;
            // Connect timeout is 12 s and read timeout 20 s; any status outside 200–299 becomes an
            // IOException whose message, e.g. "HTTP 404", reaches the status line.
            try { URL u=new URL(PLAYLIST_URL); c=(HttpURLConnection)u.openConnection(); c.setConnectTimeout(12000); c.setReadTimeout(20000); c.setRequestProperty("User-Agent","DemoNetIPTV/1.1");int code=c.getResponseCode(); if(code<200||code>=300)throw new IOException("HTTP "+code); String line; String name=null; String group=""; String logoUrl=""; int channelCounter=0;
                // An #EXTINF line sets the name (text after its last comma, or "Unknown channel"
                // if there is no comma), the group and tvg-logo. The next non-empty line that does
                // not start with # becomes a channel, numbered from 1 and resolved against the
                // playlist URL. A URL line with no #EXTINF before it is skipped because name is
                // null. The value 13 is the length of group-title=" , so `group-title="News",X`
                // gives "News".
                try(BufferedReader r=new BufferedReader(new InputStreamReader(c.getInputStream(),StandardCharsets.UTF_8))){while((line=r.readLine())!=null){line=line.trim(); if(line.startsWith("#EXTINF")){int comma=line.lastIndexOf(','); name=comma>=0?line.substring(comma+1).trim():"Unknown channel"; int gs=line.indexOf("group-title=\""); if(gs>=0){int ge=line.indexOf('"',gs+13); group=ge>gs+13?line.substring(gs+13,ge):"";}else group=""; logoUrl=extractM3uAttribute(line,"tvg-logo");} else if(!line.isEmpty()&&!line.startsWith("#")&&name!=null){String value=new URL(u,line).toString(); channelCounter++; String logo=logoUrlForChannel(name); if(logo.isEmpty()) logo=logoUrl; loaded.add(new Channel(name,value,group,logo,channelCounter)); name=null; group=""; logoUrl="";}}}}
            catch(Exception e){error=e.getMessage()==null?e.getClass().getSimpleName():e.getMessage();}
            finally{if(c!=null)c.disconnect();}
            // Runs on the UI thread; the flag is cleared even if the activity is finishing, so a
            // later onStart can load again.
            String finalError=error; runOnUiThread(()->{playlistRequestRunning=false; if(isFinishing()||isDestroyed())return; if(!loaded.isEmpty()){channels.clear();channels.addAll(loaded);status.setText(channels.size()+" channels loaded");renderChannels();
                    // On TV, focus goes to the first card after a load, unless a channel is
                    // playing full screen.
                    if (tvMode && !tvPlaying && channelContainer.getChildCount() > 0) channelContainer.getChildAt(0).requestFocus();}
                else if(finalError!=null){status.setText("Playlist error: "+finalError);if(channels.isEmpty())Toast.makeText(this,"Check that your device is connected to the IPTV network.",Toast.LENGTH_LONG).show();}
                else status.setText("No channels found in playlist.");});
        });
    }

    /**
     * Immutable record for one playlist entry. It has no equals override, so lookups such as
     * indexOf match only the same object.
     */
    private static class Channel { final String name,url,group,logoUrl;final int channelNumber; Channel(String n,String u,String g,String l,int number){name=n;url=u;group=g;logoUrl=l;channelNumber=number;}}

    /**
     * Maps a channel name to a fixed logo URL, or "" if none matches. loadPlaylist then falls back
     * to the playlist's tvg-logo.
     */
    private String logoUrlForChannel(String name) {
        // Normalises the name: upper case, bracket tags such as [BD] removed, -, _ and & turned
        // into spaces, runs of spaces collapsed. For example, "[BD] Somoy_TV" becomes "SOMOY TV".
        String n = name.toUpperCase(Locale.ROOT)
                .replaceAll("\\[(SP|BD|INBD|IN|EN|KIDS|MUSIC|DOC|INEWS)\\]", "")
                .replace('-', ' ').replace('_', ' ').replace('&', ' ')
                .replaceAll("\\s+", " ").trim();

        // Curated logo URLs; the playlist's tvg-logo is used only when none matches.
        if (n.contains("STAR JALSHA")) return "https://commons.wikimedia.org/wiki/Special:Redirect/file/Star_Jalsha_logo_2023.png";
        // The first match wins, so longer names are tested before shorter ones they contain, e.g.
        // "ZEE BANGLA CINEMA" before "ZEE BANGLA" and "STAR SPORTS 1" before "STAR SPORTS". Short
        // names such as NTV or GTV use equals so they do not match inside longer names.
        if (n.contains("JALSHA MOVIES")) return "https://static.wikia.nocookie.net/etv-gspn-bangla/images/a/ab/Jalsha_Movies_prelaunch_logo_2011.png/revision/latest/scale-to-width-down/772";
        if (n.contains("ZEE BANGLA CINEMA")) return "https://commons.wikimedia.org/wiki/Special:FilePath/Zee_Bangla_logo.png";
        if (n.contains("ZEE BANGLA")) return "https://commons.wikimedia.org/wiki/Special:FilePath/Zee_Bangla_logo.png";
        if (n.contains("COLORS BANGLA CINEMA") || n.contains("COLOR BANGLA CINEMA")) return "https://commons.wikimedia.org/wiki/Special:FilePath/Colors_Bangla.png";
        if (n.contains("COLORS BANGLA") || n.contains("COLOR BANGLA")) return "https://commons.wikimedia.org/wiki/Special:FilePath/Colors_Bangla.png";
        if (n.contains("SONY TEN")) return "https://commons.wikimedia.org/wiki/Special:FilePath/Sony_TEN_logo_new.png";
        if (n.contains("STAR SPORTS 1")) return "https://commons.wikimedia.org/wiki/Special:FilePath/Star_Sports_1_HD.png?width=500";
        if (n.contains("STAR SPORTS 2")) return "https://commons.wikimedia.org/wiki/Special:FilePath/Star_Sports_2.png?width=500";
        if (n.contains("STAR SPORTS")) return "https://www.google.com/s2/favicons?domain=starsports.com&sz=256";

        if (n.contains("T SPORTS")) return "https://www.google.com/s2/favicons?domain=tsports.com&sz=256";
        if (n.equals("GTV")) return "https://www.google.com/s2/favicons?domain=gtv.com.bd&sz=256";
        if (n.contains("A SPORTS")) return "https://www.google.com/s2/favicons?domain=asports.tv&sz=256";
        if (n.contains("SONY PIX") || n.contains("SONY MAX") || n.contains("SONY ENT") || n.contains("SONY ART")) return "https://www.google.com/s2/favicons?domain=sonyliv.com&sz=256";
        if (n.contains("STAR PLUS") || n.contains("STAR GOLD")) return "https://www.google.com/s2/favicons?domain=jiostar.com&sz=256";
        if (n.contains("ZEE CINEMA")) return "https://www.google.com/s2/favicons?domain=zee5.com&sz=256";
        if (n.contains("PICTURE")) return "https://www.google.com/s2/favicons?domain=jiostar.com&sz=256";
        if (n.contains("COLORS HIN")) return "https://www.google.com/s2/favicons?domain=jiostar.com&sz=256";
        if (n.contains("ENTER 10")) return "https://www.google.com/s2/favicons?domain=enter10.com&sz=256";
        if (n.contains("STAR MOVIE")) return "https://www.google.com/s2/favicons?domain=disneyplus.com&sz=256";
        if (n.contains("ATN BANGLA")) return "https://www.google.com/s2/favicons?domain=atnbangla.tv&sz=256";
        if (n.contains("ATN NEWS")) return "https://www.google.com/s2/favicons?domain=atnnewstv.com&sz=256";
        if (n.contains("DBC NEWS")) return "https://www.google.com/s2/favicons?domain=dbcnews.tv&sz=256";
        if (n.contains("JAMUNA TV")) return "https://www.google.com/s2/favicons?domain=jamuna.tv&sz=256";
        if (n.equals("NTV")) return "https://www.google.com/s2/favicons?domain=ntvbd.com&sz=256";
        if (n.equals("RTV")) return "https://www.google.com/s2/favicons?domain=rtvonline.com&sz=256";
        if (n.contains("EKATTOR")) return "https://www.google.com/s2/favicons?domain=ekattor.tv&sz=256";
        if (n.contains("SOMOY")) return "https://www.google.com/s2/favicons?domain=somoynews.tv&sz=256";
        if (n.contains("MASRANGA")) return "https://www.google.com/s2/favicons?domain=maasranga.tv&sz=256";
        if (n.contains("CHANNEL I")) return "https://www.google.com/s2/favicons?domain=channelionline.com&sz=256";
        if (n.contains("BANGLAVISION")) return "https://www.google.com/s2/favicons?domain=banglavision.tv&sz=256";
        if (n.equals("BTV TV") || n.equals("BTV")) return "https://www.google.com/s2/favicons?domain=btv.gov.bd&sz=256";
        if (n.equals("NICK")) return "https://www.google.com/s2/favicons?domain=nick.com&sz=256";
        if (n.contains("DURNTO")) return "https://www.google.com/s2/favicons?domain=duronto.tv&sz=256";
        if (n.contains("CN NETWORK")) return "https://www.google.com/s2/favicons?domain=cartoonnetwork.com&sz=256";
        if (n.equals("POGO")) return "https://www.google.com/s2/favicons?domain=pogo.tv&sz=256";
        if (n.equals("DISCOVERY")) return "https://www.google.com/s2/favicons?domain=discovery.com&sz=256";
        if (n.contains("9XM")) return "https://www.google.com/s2/favicons?domain=9xm.in&sz=256";
        if (n.contains("LIVE SPORTS")) return "https://www.google.com/s2/favicons?domain=tsports.com&sz=256";
        if (n.contains("SPL 1") || n.contains("SPL 2")) return "https://www.google.com/s2/favicons?domain=star.com.pk&sz=256";
        if (n.equals("PTV")) return "https://www.google.com/s2/favicons?domain=ptv.com.pk&sz=256";
        if (n.contains("BENSPORTS")) return "https://www.google.com/s2/favicons?domain=bengalsports.com&sz=256";
        if (n.contains("BANGLAVISION")) return "https://www.google.com/s2/favicons?domain=banglavision.tv&sz=256";
        if (n.contains("SONY ART")) return "https://www.google.com/s2/favicons?domain=sonyliv.com&sz=256";
        if (n.contains("ENTER 10 BANGLA")) return "https://www.google.com/s2/favicons?domain=enter10.com&sz=256";
        if (n.contains("STAR GOLD TRIL")) return "https://www.google.com/s2/favicons?domain=jiostar.com&sz=256";
        if (n.contains("DURNTO")) return "https://www.google.com/s2/favicons?domain=duronto.tv&sz=256";
        if (n.contains("CN NETWORK")) return "https://www.google.com/s2/favicons?domain=cartoonnetwork.com&sz=256";
        if (n.contains("SANGIT BANGLA")) return "https://www.google.com/s2/favicons?domain=sangeetbangla.com&sz=256";
        if (n.contains("NGO GEROPHY") || n.contains("NAT GEO")) return "https://www.google.com/s2/favicons?domain=nationalgeographic.com&sz=256";
        return "";
    }

    /**
     * Same normalisation and first-match order as logoUrlForChannel. A non-zero result takes
     * priority over any remote logo in renderChannels.
     */
    private int localLogoResForChannel(String name) {
        String n = name.toUpperCase(Locale.ROOT)
                .replaceAll("\\[(SP|BD|INBD|IN|EN|KIDS|MUSIC|DOC|INEWS)\\]", "")
                .replace('-', ' ').replace('_', ' ').replace('&', ' ')
                .replaceAll("\\s+", " ").trim();
        // Bundled drawable for a known channel, or 0 when there is none.
        if (n.contains("LIVE SPORTS")) return R.drawable.live_sports;
        if (n.contains("T SPORTS")) return R.drawable.t_sports;
        if (n.equals("GTV")) return R.drawable.gtv;
        if (n.contains("STAR SPORTS 1")) return R.drawable.star_sports_1;
        if (n.contains("STAR SPORTS 2")) return R.drawable.star_sports_2;
        if (n.contains("SONY TEN 1")) return R.drawable.sony_ten1;
        if (n.contains("SONY TEN 2")) return R.drawable.sony_ten2;
        if (n.contains("SONY TEN 3")) return R.drawable.sony_ten3;
        if (n.contains("SPL 1")) return R.drawable.star_sports_select_1;
        if (n.contains("SPL 2")) return R.drawable.star_sports_select_2;
        if (n.equals("PTV")) return R.drawable.ptv;
        if (n.contains("A SPORTS")) return R.drawable.a_sports;
        if (n.contains("BENSPORTS 1")) return R.drawable.bn_sports_1;
        if (n.contains("BENSPORTS 2")) return R.drawable.bn_sports_2;
        if (n.contains("EKATTOR")) return R.drawable.ekattor_tv;
        if (n.contains("ATN BANGLA")) return R.drawable.atn_bangla;
        if (n.contains("ATN NEWS")) return R.drawable.atn_news;
        if (n.contains("DBC NEWS")) return R.drawable.dbc_news;
        if (n.contains("SOMOY")) return R.drawable.somoy_tv;
        if (n.contains("MASRANGA")) return R.drawable.maasranga_tv;
        if (n.contains("CHANNEL I")) return R.drawable.channel_i;
        if (n.equals("NTV")) return R.drawable.ntv;
        if (n.contains("JAMUNA TV")) return R.drawable.jamuna_tv;
        if (n.equals("RTV")) return R.drawable.rtv;
        if (n.contains("BANGLAVISION")) return R.drawable.banglavision;
        if (n.equals("BTV TV") || n.equals("BTV")) return R.drawable.btv;
        if (n.contains("ZEE BANGLA CINEMA")) return R.drawable.zee_bangla_cinema;
        if (n.contains("ZEE BANGLA")) return R.drawable.zee_bangla;
        if (n.contains("STAR JALSHA")) return R.drawable.star_jalsha;
        if (n.contains("JALSHA MOVIES")) return R.drawable.jalsha_movies;
        if (n.contains("COLORS BANGLA CINEMA") || n.contains("COLOR BANGLA CINEMA")) return R.drawable.colors_bangla_cinema;
        if (n.contains("COLORS BANGLA") || n.contains("COLOR BANGLA")) return R.drawable.colors_bangla;
        if (n.contains("SONY ART")) return R.drawable.sony_aath;
        if (n.contains("ENTER 10 BANGLA")) return R.drawable.enter10_bangla;
        if (n.contains("STAR PLUS")) return R.drawable.star_plus;
        // The STAR GOLD TRIL variant returns 0 before the STAR GOLD test below can give it that
        // channel's drawable.
        if (n.contains("STAR GOLD TRIL")) return 0;
        if (n.contains("STAR GOLD")) return R.drawable.star_gold;
        if (n.contains("SONY ENT")) return R.drawable.sony_ent;
        if (n.contains("SONY MAX")) return R.drawable.sony_max;
        if (n.contains("COLORS HIN")) return R.drawable.colors_hindi;
        if (n.contains("ZEE CINEMA")) return R.drawable.zee_cinema;
        if (n.contains("PICTURE")) return R.drawable.and_picture;
        if (n.contains("STAR MOVIE")) return R.drawable.star_movies;
        if (n.contains("SONY PIX")) return R.drawable.sony_pix;
        if (n.equals("NICK")) return R.drawable.nick;
        if (n.contains("DURNTO")) return R.drawable.duronto_tv;
        if (n.contains("CN NETWORK")) return R.drawable.cn_network;
        if (n.equals("POGO")) return R.drawable.pogo;
        if (n.contains("9XM")) return R.drawable.logo_9xm;
        if (n.equals("DISCOVERY")) return R.drawable.discovery;
        if (n.contains("NGO GEROPHY") || n.contains("NAT GEO")) return R.drawable.national_geographic;
        if (n.contains("SANGIT BANGLA")) return R.drawable.sangeet_bangla;
        return 0;
    }

    /**
     * Rebuilds every card from scratch on each call (search keystroke, tab switch, playlist load).
     * Focus inside the grid is lost, which is why TV callers focus the first card afterwards.
     */
    private void renderChannels() {
        // The query is lower-cased; an empty query matches every channel.
        if(channelContainer==null)return; channelContainer.removeAllViews(); String q=search==null?"":search.getText().toString().toLowerCase(Locale.ROOT); channelContainer.setColumnCount(tvMode?tvGridColumns():4);
        // A channel is shown if its name or group contains the query, and, when the favorites
        // filter is on, if its URL is a favourite.
        for(Channel ch:channels){ if((showFavorites&&!favorites.contains(ch.url))||(!ch.name.toLowerCase(Locale.ROOT).contains(q)&&!ch.group.toLowerCase(Locale.ROOT).contains(q)))continue;
            LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);card.setGravity(Gravity.CENTER);card.setPadding(dp(7),dp(7),dp(7),dp(6));GradientDrawable cardBg=new GradientDrawable();cardBg.setColor(PANEL);cardBg.setCornerRadius(dp(12));card.setBackground(cardBg);card.setFocusable(true);card.setClickable(true);
            // Width 0 with column weight 1 spreads the cards evenly over the columns; cards are
            // 164 dp tall on TV and 116 dp on phones.
            GridLayout.LayoutParams lp=new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),GridLayout.spec(GridLayout.UNDEFINED,1f));lp.width=0;lp.height=dp(tvMode?164:116);lp.setMargins(dp(4),dp(4),dp(4),dp(4));
            FrameLayout logoFrame=new FrameLayout(this); GradientDrawable logoBg=new GradientDrawable(); logoBg.setColor(Color.rgb(12,16,20)); logoBg.setCornerRadius(dp(8)); logoBg.setStroke(dp(2),Color.rgb(30,144,255)); logoFrame.setBackground(logoBg);
                TextView fallback=label(ch.name, tvMode?15:10, Color.WHITE); fallback.setGravity(Gravity.CENTER); fallback.setTypeface(null, Typeface.BOLD); fallback.setPadding(dp(8), dp(18), dp(8), dp(8)); fallback.setMaxLines(3); fallback.setEllipsize(TextUtils.TruncateAt.END);
                logoFrame.addView(fallback,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                TextView numberBadge=label(String.valueOf(ch.channelNumber),tvMode?12:10,Color.WHITE); numberBadge.setGravity(Gravity.CENTER); numberBadge.setPadding(dp(5),dp(1),dp(5),dp(1)); numberBadge.setBackgroundColor(Color.rgb(28,115,104));
                FrameLayout.LayoutParams badgeLp=new FrameLayout.LayoutParams(dp(tvMode?30:25),dp(tvMode?24:20),Gravity.TOP|Gravity.LEFT);logoFrame.addView(numberBadge,badgeLp);
                // The logo is stacked above the bold name text. The text stays visible until a
                // logo really loads.
                ImageView logo=new ImageView(this); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Inset the logo inside the frame border without distorting it.
                logo.setPadding(dp(tvMode?9:6), dp(tvMode?9:6), dp(tvMode?9:6), dp(tvMode?9:6));
                logo.setScaleX(1.0f); logo.setScaleY(1.0f);
                logoFrame.addView(logo,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            card.addView(logoFrame,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
            TextView name=label(ch.name, tvMode?13:9, Color.WHITE); name.setGravity(Gravity.CENTER);name.setMaxLines(2);name.setEllipsize(TextUtils.TruncateAt.END);name.setPadding(0,dp(5),0,dp(2));card.addView(name,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            // A tap plays inline on phones and opens the full-screen player on TV. A focused card
            // gets a teal fill and outline, grows 3.5% and is raised, so the D-pad cursor is
            // visible.
            card.setOnClickListener(v->{if(!tvMode){play(ch);}else showTvPlayer(ch);}); card.setOnFocusChangeListener((v,focus)->{GradientDrawable bg=new GradientDrawable();bg.setColor(focus?Color.rgb(22,120,105):PANEL);bg.setCornerRadius(dp(12)); if(focus)bg.setStroke(dp(3),Color.rgb(0,224,184));card.setBackground(bg);card.setScaleX(focus?1.035f:1f);card.setScaleY(focus?1.035f:1f);card.setElevation(dp(focus?10:2));});channelContainer.addView(card,lp);
                int localLogoRes=localLogoResForChannel(ch.name);
                // A bundled drawable hides the fallback at once; otherwise a remote logo is
                // fetched only if a URL exists, and a card with neither keeps showing its name.
                if(localLogoRes != 0){logo.setImageResource(localLogoRes);fallback.setVisibility(View.GONE);}else if(!ch.logoUrl.isEmpty())loadChannelLogo(ch.logoUrl,logo,fallback);
            }
    }

    /**
     * Returns the quoted value of an M3U attribute, e.g. tvg-logo="a.png" gives "a.png". A missing
     * attribute, an empty value or a missing closing quote gives "".
     */
    private String extractM3uAttribute(String extinf, String attributeName) { String n=attributeName+"=\""; int s=extinf.indexOf(n); if(s<0)return ""; s+=n.length(); int e=extinf.indexOf('"',s); return e>s?extinf.substring(s,e).trim():""; }

    /**
     * Builds a short label: non-letter, non-digit characters become spaces, then one word gives up
     * to three characters ("9XM" gives "9XM") and several words give the first letters of the
     * first two ("Star Sports 1" gives "SS"). An empty result gives "TV".
     */
    private String channelInitials(String name) { String clean=name.replaceAll("[^\\p{L}\\p{N} ]"," ").trim(); if(clean.isEmpty())return"TV"; String[]parts=clean.split("\\s+"); if(parts.length==1)return parts[0].substring(0,Math.min(3,parts[0].length())).toUpperCase(Locale.ROOT); return (parts[0].substring(0,1)+parts[1].substring(0,1)).toUpperCase(Locale.ROOT); }

    /**
     * Downloads a logo on the logo pool with 7 s timeouts and follows redirects. The view's tag
     * records the requested URL, and the bitmap is applied only if the tag still matches and the
     * activity is alive. Any failure or undecodable image leaves the channel name showing.
     */
    private void loadChannelLogo(String logoUrl, ImageView logoView, TextView fallbackNameView) { logoView.setTag(logoUrl); logoExecutor.execute(() -> { HttpURLConnection connection=null; try { connection=(HttpURLConnection)new URL(logoUrl).openConnection(); connection.setConnectTimeout(7000); connection.setReadTimeout(7000); connection.setInstanceFollowRedirects(true); connection.setRequestProperty("User-Agent","DemoNetIPTV/1.2"); try(InputStream input=connection.getInputStream()){ Bitmap bitmap=BitmapFactory.decodeStream(input); if(bitmap!=null) runOnUiThread(()->{ if(!isFinishing()&&!isDestroyed()&&logoUrl.equals(logoView.getTag())){logoView.setImageBitmap(bitmap); fallbackNameView.setVisibility(View.GONE);} }); } } catch(Exception ignored) { /* Keep the channel name visible when the logo cannot load. */ } finally { if(connection!=null)connection.disconnect(); } }); }

    /**
     * TV only; phones just play inline. Hides all page chrome, makes the player column and player
     * fill the screen in immersive mode, then plays and focuses the player so dispatchKeyEvent's
     * TV-playing branch receives the keys.
     */
    private void showTvPlayer(Channel ch){ if(!tvMode){play(ch);return;}
        tvPlaying=true; fullScreen=true; controlsHandler.removeCallbacks(hideControlsRunnable);
        header.setVisibility(View.GONE); status.setVisibility(View.GONE); search.setVisibility(View.GONE); channelScroll.setVisibility(View.GONE); if (webView != null) webView.setVisibility(View.GONE); if (bottomNav != null) bottomNav.setVisibility(View.GONE); if (developerCredit != null) developerCredit.setVisibility(View.GONE); playerColumn.setVisibility(View.VISIBLE); channelControls.setVisibility(View.GONE);
        // Page padding is zeroed so the video reaches the screen edges; showTvChannelList keeps it
        // at zero.
        LinearLayout.LayoutParams columnLp=(LinearLayout.LayoutParams)playerColumn.getLayoutParams(); columnLp.width=ViewGroup.LayoutParams.MATCH_PARENT; columnLp.height=ViewGroup.LayoutParams.MATCH_PARENT; columnLp.weight=1; columnLp.leftMargin=0; playerColumn.setLayoutParams(columnLp); LinearLayout.LayoutParams playerLp=(LinearLayout.LayoutParams)playerView.getLayoutParams(); playerLp.width=ViewGroup.LayoutParams.MATCH_PARENT; playerLp.height=ViewGroup.LayoutParams.MATCH_PARENT; playerLp.weight=1; playerView.setLayoutParams(playerLp); page.setPadding(0,0,0,0); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // Focus moves to the player after play() so no hidden card keeps focus.
        play(ch); playerView.requestFocus(); }

    /**
     * Leaves TV full-screen playback. The player is paused, not stopped. The nav and credit come
     * back, then the grid or the portal depending on activeTab.
     */
    private void showTvChannelList(){if(!tvMode)return;tvPlaying=false;fullScreen=false;controlsHandler.removeCallbacks(hideControlsRunnable);if(player!=null)player.pause();getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);page.setPadding(0,0,0,0);playerColumn.setVisibility(View.GONE); if (bottomNav != null) bottomNav.setVisibility(View.VISIBLE); if (developerCredit != null) developerCredit.setVisibility(View.VISIBLE); if (activeTab == 0) channelScroll.setVisibility(View.VISIBLE); else { channelScroll.setVisibility(View.GONE); if(webView != null) webView.setVisibility(View.VISIBLE); }
        // The grid's layout params are reset to fill the content; on Live TV the grid is rebuilt
        // and its first card focused, otherwise the WebView takes focus.
        LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)channelScroll.getLayoutParams();lp.width=ViewGroup.LayoutParams.MATCH_PARENT;lp.height=0;lp.weight=1;lp.leftMargin=0;channelScroll.setLayoutParams(lp);if(activeTab == 0){renderChannels();if(channelContainer.getChildCount()>0)channelContainer.getChildAt(0).requestFocus();}else if(webView != null){webView.requestFocus();}}

    /**
     * Phone channel fullscreen. Entering moves playerView from its parent into a black overlay on
     * the decor view, hides every page child, and puts channelControls at the bottom of the player
     * on a 60%-black backing with auto-hide. Leaving detaches both views, removes the overlay, and
     * puts the player back into its original parent with its saved params. Controls return to the
     * end of the player column, and orientation, padding (on phones with the system bar insets)
     * and page children (the search field as it was) are restored.
     */
    private void toggleFullScreen(){fullScreen=!fullScreen;if(fullScreen){setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);channelOriginalParent=(ViewGroup)playerView.getParent();channelOriginalPlayerParams=playerView.getLayoutParams();if(channelOriginalParent!=null)channelOriginalParent.removeView(playerView);channelFullscreenOverlay=new FrameLayout(this);channelFullscreenOverlay.setBackgroundColor(Color.BLACK);channelFullscreenOverlay.setClipChildren(false);channelFullscreenOverlay.setClipToPadding(false);ViewGroup decor=(ViewGroup)getWindow().getDecorView();decor.addView(channelFullscreenOverlay,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));channelFullscreenOverlay.addView(playerView,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);searchVisibilityBeforeFullscreen=search.getVisibility();for(int i=0;i<page.getChildCount();i++){View child=page.getChildAt(i);child.setVisibility(View.GONE);}channelScroll.setVisibility(View.GONE);if(channelControls.getParent() instanceof ViewGroup)((ViewGroup)channelControls.getParent()).removeView(channelControls);FrameLayout.LayoutParams cp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);cp.leftMargin=dp(18);cp.rightMargin=dp(18);cp.bottomMargin=dp(18);channelControls.setBackgroundColor(0x99000000);channelControls.setVisibility(View.VISIBLE);playerView.addView(channelControls,cp);scheduleControlsHide();}else{controlsHandler.removeCallbacks(hideControlsRunnable);if(channelControls.getParent() instanceof ViewGroup)((ViewGroup)channelControls.getParent()).removeView(channelControls);channelControls.setBackgroundColor(Color.TRANSPARENT);channelControls.setVisibility(View.VISIBLE);if(playerView.getParent() instanceof ViewGroup)((ViewGroup)playerView.getParent()).removeView(playerView);if(channelFullscreenOverlay!=null){ViewGroup decor=(ViewGroup)getWindow().getDecorView();decor.removeView(channelFullscreenOverlay);channelFullscreenOverlay=null;}if(channelOriginalParent!=null)channelOriginalParent.addView(playerView,channelOriginalPlayerParams);setRequestedOrientation(tvMode?ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);page.setPadding(tvMode?dp(28):dp(16),tvMode?dp(18):dp(12),tvMode?dp(28):dp(16),dp(8));if(!tvMode)page.requestApplyInsets();for(int i=0;i<page.getChildCount();i++){View child=page.getChildAt(i);child.setVisibility(View.VISIBLE);}search.setVisibility(searchVisibilityBeforeFullscreen);channelScroll.setVisibility(View.VISIBLE);LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);playerColumn.addView(channelControls,cp); if (playerView != null) playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);content.requestLayout();}}

    /**
     * Does nothing outside fullscreen; otherwise it shows the controls and restarts the hide
     * timer.
     */
    private void showPlaybackControls(){if(fullScreen && channelControls != null){channelControls.setVisibility(View.VISIBLE);scheduleControlsHide();}}

    /**
     * Any pending hide is always cancelled; a new 5 s hide is posted only in fullscreen.
     */
    private void scheduleControlsHide(){controlsHandler.removeCallbacks(hideControlsRunnable); if(fullScreen) controlsHandler.postDelayed(hideControlsRunnable,5000);}

    /**
     * Moves the external player by stepMs in the given direction. The position is clamped to 0
     * and, if the duration is known, to the duration. For example, 5 s with a 10 s step back gives
     * 0; 95 s forward in a 100 s item gives 100 s, shown as "⏩ 01:40".
     */
    private void seekExternalBy(int direction, long stepMs) {
        if (player == null || !externalMediaPlaying) return;
        // A live or otherwise non-seekable item only gets a Bengali status message; the position
        // is not touched.
        if (!player.isCurrentMediaItemSeekable()) {
            if (status != null) status.setText("এই ভিডিওতে Rewind / Forward সমর্থিত নয়");
            return;
        }

        // A negative current position is treated as 0 before the step is applied.
        long current = Math.max(0L, player.getCurrentPosition());
        long duration = player.getDuration();
        long target = direction > 0 ? current + stepMs : Math.max(0L, current - stepMs);
        // An unknown duration (C.TIME_UNSET) or 0 leaves the forward target unclamped.
        if (duration != C.TIME_UNSET && duration > 0L) target = Math.min(target, duration);
        player.seekTo(target);
        if (externalPlayPauseButton != null) {
            long totalSeconds = target / 1000L;
            // The play/pause button briefly shows the target time as mm:ss; stopExternalSeekHold
            // restores its label when the key is released.
            String time = String.format(Locale.getDefault(), "%02d:%02d", totalSeconds / 60L, totalSeconds % 60L);
            externalPlayPauseButton.setText((direction > 0 ? "⏩ " : "⏪ ") + time);
        }
        showExternalControls();
    }

    /**
     * Starts a held-key seek: one 10 s seek now, then the repeater every 450 ms.
     */
    private void startExternalSeekHold(int direction) {
        // Auto-repeated key-down events arrive while the flag is already set, so they do not stack
        // extra repeaters.
        if (externalSeekKeyHeld) return;
        externalSeekKeyHeld = true;
        externalSeekDirection = direction;
        seekExternalBy(direction, 10_000L);
        externalSeekHandler.removeCallbacks(externalSeekRepeater);
        externalSeekHandler.postDelayed(externalSeekRepeater, 450L);
    }

    /**
     * Called on key release, on play/pause and when external media stops; it cancels the repeater
     * and resets the button label.
     */
    private void stopExternalSeekHold() {
        externalSeekKeyHeld = false;
        externalSeekDirection = 0;
        externalSeekHandler.removeCallbacks(externalSeekRepeater);
        if (externalPlayPauseButton != null && player != null) {
            externalPlayPauseButton.setText(player.isPlaying() ? "⏸ Pause" : "▶ Play");
        }
    }

    /**
     * Seeks a page video by direction times seconds. It picks a playing video, else one with
     * loaded data, else the element that is in fullscreen. The time is clamped to 0 and the
     * duration, or to 1e15 for a live stream with infinite duration.
     */
    private void seekHtml5Video(int direction, int seconds) {
        if (webView == null) return;
        // The script also switches on native controls of the chosen video, so the page shows its
        // progress bar after the seek.
        String js = "(function(){"
                + "var a=Array.from(document.querySelectorAll('video'));"
                + "var v=a.find(function(x){return !x.paused&&!x.ended;})||a.find(function(x){return x.readyState>0;});"
                + "if(!v){var fs=document.fullscreenElement;if(fs&&fs.tagName==='VIDEO')v=fs;}"
                + "if(!v)return 'NO_VIDEO';"
                + "v.controls=true;"
                + "try{v.currentTime=Math.max(0,Math.min((isFinite(v.duration)?v.duration:1e15),v.currentTime+("
                + (direction > 0 ? "1" : "-1") + ")*" + seconds + "));return 'OK';}catch(e){return 'ERR';}"
                + "})()";
        webView.evaluateJavascript(js, null);
    }

    /**
     * The first press seeks 10 s at once; the repeater then adds 5 s every 450 ms while the key is
     * held.
     */
    private void startHtml5VideoSeek(int direction) {
        if (webVideoSeekHeld) return;
        webVideoSeekHeld = true;
        webVideoSeekDirection = direction;
        // The first step is 10 s, while each repeat in webVideoSeekRepeater moves 5 s.
        seekHtml5Video(direction, 10);
        externalSeekHandler.removeCallbacks(webVideoSeekRepeater);
        externalSeekHandler.postDelayed(webVideoSeekRepeater, 450L);
    }

    /**
     * Cancels the repeater; called on key release and when the page leaves fullscreen.
     */
    private void stopHtml5VideoSeek() {
        webVideoSeekHeld = false;
        webVideoSeekDirection = 0;
        externalSeekHandler.removeCallbacks(webVideoSeekRepeater);
    }

    /**
     * Pauses a playing page video or starts a paused one, using the same video choice as
     * seekHtml5Video. A rejected play() promise is caught so the page logs no error.
     */
    private void toggleHtml5VideoPlayback() {
        if (webView == null) return;
        webView.evaluateJavascript("(function(){var a=Array.from(document.querySelectorAll('video'));var v=a.find(function(x){return !x.paused&&!x.ended;})||a.find(function(x){return x.readyState>0;});if(!v){var fs=document.fullscreenElement;if(fs&&fs.tagName==='VIDEO')v=fs;}if(!v)return 'NO_VIDEO';v.controls=true;if(v.paused){var p=v.play();if(p&&p.catch)p.catch(function(){});}else v.pause();return v.paused?'PAUSED':'PLAYING';})()", null);
    }

    /**
     * Spatial D-pad navigation used while a portal text field is being typed in, so arrows leave
     * the field instead of moving the caret. Non-arrow key codes return without running a script.
     */
    private void moveWebViewFocusDirection(int keyCode) {
        if (webView == null) return;
        String direction;
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) direction = "up";
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) direction = "down";
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) direction = "left";
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) direction = "right";
        else return;

        // Candidates must be on the far side by more than 2 px and are scored as the distance
        // along the direction plus 1.8 times the sideways distance. For example, an item 100 px
        // down and 50 px aside scores 190. With nothing focused, the first candidate gets focus
        // first.
        String script = "(function(){var d=" + JSONObject.quote(direction) + ";"
                + "var a=document.activeElement;"
                + "var all=Array.prototype.slice.call(document.querySelectorAll('a[href],button,input,select,textarea,[tabindex]:not([tabindex=\\\"-1\\\"]),[role=button]'));"
                + "all=all.filter(function(e){var r=e.getBoundingClientRect(),s=getComputedStyle(e);return r.width>0&&r.height>0&&s.visibility!=='hidden'&&s.display!=='none'&&!e.disabled;});"
                + "if(!all.length)return;"
                + "var ar=a&&a.getBoundingClientRect?a.getBoundingClientRect():null;"
                + "if(!ar){var first=all[0];first.focus();ar=first.getBoundingClientRect();a=first;}"
                + "var ax=ar.left+ar.width/2,ay=ar.top+ar.height/2,best=null,score=Infinity;"
                + "all.forEach(function(e){if(e===a)return;var r=e.getBoundingClientRect(),x=r.left+r.width/2,y=r.top+r.height/2,dx=x-ax,dy=y-ay,p,q;"
                + "if(d==='up'){if(dy>=-2)return;p=-dy;q=Math.abs(dx);}else if(d==='down'){if(dy<=2)return;p=dy;q=Math.abs(dx);}"
                + "else if(d==='left'){if(dx>=-2)return;p=-dx;q=Math.abs(dy);}else{if(dx<=2)return;p=dx;q=Math.abs(dy);}"
                + "var v=p+q*1.8;if(v<score){score=v;best=e;}});"
                + "if(best){if(a&&a.blur)a.blur();best.focus();best.scrollIntoView({block:'nearest',inline:'nearest'});}})();";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Routes every key before the default handling. The first branch that matches consumes the key
     * or passes it on, so moving branches changes which mode wins.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (nativeSearchDialogShowing && nativeSearchDialog != null) {
            // IME and Back must be handled by the native dialog; WebView remains locked under it.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                return super.dispatchKeyEvent(event);
            }
            // Every other key is consumed whether or not the dialog used it.
            nativeSearchDialog.dispatchKeyEvent(event);
            return true;
        }

        // Escape is treated like Back throughout, so a keyboard works like a remote.
        int keyCode = event.getKeyCode();
        boolean backKey = keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE;

        // Page-video fullscreen that is not external media: Back goes on to onBackPressed,
        // Left/Right or rewind/fast-forward hold-seek, and Center/Enter/Play-Pause/Space toggles
        // playback.
        if (webVideoFullscreen && !externalMediaPlaying) {
            if (backKey) return super.dispatchKeyEvent(event);
            // Down starts the hold and Up stops it; every other action of these keys is still
            // consumed.
            boolean leftSeek = keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND;
            boolean rightSeek = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
            if (leftSeek || rightSeek) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) startHtml5VideoSeek(rightSeek ? 1 : -1);
                else if (event.getAction() == KeyEvent.ACTION_UP) stopHtml5VideoSeek();
                return true;
            }
            // Toggles once per press: the repeat count of 0 keeps a held key from toggling again
            // and again.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                    toggleHtml5VideoPlayback();
                return true;
            }
        }

        // External media branch. Back acts on release: the first press leaves fullscreen and the
        // next stops the media.
        if (externalMediaPlaying) {
            // Both the press and the release of Back are consumed, so the default Back handling
            // never runs here.
            if (backKey) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (externalFullScreen) toggleExternalFullscreen(); else stopExternalMedia();
                }
                return true;
            }
            boolean downKey = keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
            boolean upKey = keyCode == KeyEvent.KEYCODE_DPAD_UP;
            boolean leftKey = keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND;
            boolean rightKey = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
            // Left/Right and the media rewind/fast-forward keys hold-seek the native player; all
            // their actions are consumed.
            if (leftKey || rightKey) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    startExternalSeekHold(rightKey ? 1 : -1);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    stopExternalSeekHold();
                }
                return true;
            }
            // Only key-down moves focus; the matching key-up is swallowed so it cannot trigger
            // anything else.
            if (downKey || upKey) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                // D-pad Down moves to the local player controls; D-pad Up returns to the video.
                if (externalFullScreen && externalControls != null) {
                    // With the controls hidden, Down wakes them and focuses play/pause, while Up
                    // wakes them and focuses Rotate.
                    if (externalControls.getVisibility() != View.VISIBLE) {
                        showExternalControls();
                        if (downKey && externalPlayPauseButton != null) externalPlayPauseButton.requestFocus();
                        else if (externalRotateButton != null) externalRotateButton.requestFocus();
                        return true;
                    }
                    // Focus counts as being in the controls if the focused view is the row itself
                    // or inside it.
                    boolean inControls = getCurrentFocus() != null && isDescendantOf(getCurrentFocus(), externalControls);
                    if (downKey && !inControls) {
                        externalPlayPauseButton.requestFocus();
                        return true;
                    }
                    if (upKey && inControls) {
                        if (playerView != null) playerView.requestFocus();
                        return true;
                    }
                    // Other vertical moves while the controls are showing restart the hide timer
                    // and fall through to the default focus search.
                    showExternalControls();
                    return super.dispatchKeyEvent(event);
                }
                // Outside fullscreen, Up and Down are consumed and do nothing.
                return true;
            }
            // Center and Enter: once the overlay is awake the key goes to the default handling,
            // and release restarts the hide timer.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (externalFullScreen && externalControls != null
                        && externalControls.getVisibility() != View.VISIBLE
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // First D-pad press wakes the overlay; second press activates the selected button.
                    showExternalControls();
                    externalPlayPauseButton.requestFocus();
                    return true;
                }
                // Restarting the timer on release keeps the controls up after a button has been
                // pressed.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    showExternalControls();
                }
                return super.dispatchKeyEvent(event);
            }
        }

        /* On portal tabs the WebView owns the remote. While a text field is being edited,
           arrows move focus between page elements and other keys go to the IME; Back goes
           back in the page history or returns to Live TV. */
        if (tvMode && activeTab != 0 && webView != null && !webVideoFullscreen) {
            // Typing is detected three ways: the bridge flag, the WebView reporting a text editor
            // while focused, or the IME accepting text.
            InputMethodManager immRemote = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The two conditions are combined, so either signal alone puts the router into typing
            // mode.
            boolean webTextTyping = webSearchInputFocused || (webView.hasFocus() && webView.onCheckIsTextEditor());
            boolean remoteTextTyping = webTextTyping || (immRemote != null && immRemote.isAcceptingText());
            // In typing mode only arrow key-downs are taken over; every other key, Back included,
            // goes to the default handling and the IME.
            if (remoteTextTyping) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    moveWebViewFocusDirection(keyCode);
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
            // Back on release walks back through the page history and returns to Live TV when
            // there is none.
            if (backKey) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (webView.canGoBack()) webView.goBack();
                    else showTab(0);
                }
                return true;
            }
            boolean navigationKey =
                    keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER;
            // A navigation key goes straight to the WebView when it has focus; otherwise the first
            // such key only gives it focus.
            if (navigationKey) {
                if (webView.hasFocus()) {
                    webView.dispatchKeyEvent(event);
                } else {
                    webView.requestFocus();
                }
                return true;
            }
        }

        // TV full-screen playback consumes every key. Up, Next and Channel Up move forward; Down,
        // Previous and Channel Down move back; Back returns to the grid.
        if (tvMode && tvPlaying) {
            if (backKey) {
                if (event.getAction() == KeyEvent.ACTION_UP) showTvChannelList();
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Auto-repeats are ignored, so holding a key changes the channel only once.
                if (event.getRepeatCount() > 0) return true;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                        || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) { playNextChannel(); return true; }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                        || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) { playPreviousChannel(); return true; }
            }
            // Every other key is consumed, so nothing reaches the hidden grid.
            return true;
        }

        /* On TV, Back leaves a portal tab or closes the app. */
        if (tvMode && backKey) {
            // Acts on release: a portal tab goes back to Live TV, and Live TV closes the activity.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (activeTab != 0) showTab(0); else finish();
            }
            return true;
        }

        // Phone fullscreen: Back on release leaves fullscreen instead of reaching onBackPressed.
        if (fullScreen && backKey) {
            if (event.getAction() == KeyEvent.ACTION_UP) toggleFullScreen();
            return true;
        }

        /* In fullscreen, Up/Next and Down/Previous switch channels. */
        if (fullScreen && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only key-down events switch channels, and unlike the TV branch auto-repeats are not
            // filtered out.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) { playNextChannel(); return true; }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) { playPreviousChannel(); return true; }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Walks up the parent chain from view; true if ancestor is the view itself or any of its
     * ancestors. The walk stops at the first parent that is not a View, such as the view root.
     */
    private boolean isDescendantOf(View view, ViewGroup ancestor) {
        View current = view;
        while (current != null) {
            if (current == ancestor) return true;
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return false;
    }

    /**
     * Fixed column count for the TV grid; renderChannels and buildScreen both read it.
     */
    private int tvGridColumns() { return 5; }

    /**
     * Converts dp to pixels using the screen density, e.g. dp(52) at density 2.0 gives 104.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}

    /**
     * Compared by reference through indexOf. After a playlist reload the old object is not in the
     * new list, so next and previous start again from the ends.
     */
    private Channel currentChannel;

    /**
     * Moves backwards through the list, wrapping around and skipping non-favourites while the
     * favorites filter is on. With no current channel it starts at the last one.
     */
    private void playPreviousChannel(){
        if(channels.isEmpty()){Toast.makeText(this,"No channels loaded yet.",Toast.LENGTH_SHORT).show();return;}
        int current=currentChannel==null?-1:channels.indexOf(currentChannel);
        // For five channels with the current one at index 0: start = (0 − 1 + 5) % 5 = 4, and the
        // loop then tries 4, 3, 2, 1, 0.
        int start=current<0?channels.size()-1:(current-1+channels.size())%channels.size();
        for(int offset=0;offset<channels.size();offset++){Channel candidate=channels.get((start-offset+channels.size())%channels.size());if(!showFavorites||favorites.contains(candidate.url)){play(candidate);return;}}
        Toast.makeText(this,"No channels available in this list.",Toast.LENGTH_SHORT).show();
    }
    /**
     * Moves forwards through the list, wrapping around and skipping non-favourites while the
     * favorites filter is on. With no current channel it starts at the first one.
     */
    private void playNextChannel(){
        if(channels.isEmpty()){Toast.makeText(this,"No channels loaded yet.",Toast.LENGTH_SHORT).show();return;}
        int current=currentChannel==null?-1:channels.indexOf(currentChannel);
        // For five channels with the current one at index 4: start = (4 + 1) % 5 = 0, so the last
        // channel wraps round to the first.
        int start=current<0?0:(current+1)%channels.size();
        for(int offset=0;offset<channels.size();offset++){Channel candidate=channels.get((start+offset)%channels.size());if(!showFavorites||favorites.contains(candidate.url)){play(candidate);return;}}
        Toast.makeText(this,"No channels available in this list.",Toast.LENGTH_SHORT).show();
    }

    /**
     * Back on touch devices, and on TV where dispatchKeyEvent passes Back through. Priority order:
     * search dialog, page-video fullscreen, external media, TV playback, Live TV on TV, phone
     * fullscreen, portal tab, default.
     */
    @Override public void onBackPressed(){
        if(nativeSearchDialogShowing && nativeSearchDialog != null){nativeSearchDialog.dismiss();return;}
        // Asks the page to leave fullscreen, then tears down the custom view itself with the same
        // steps as onHideCustomView. Because the reference is cleared, a later onHideCustomView
        // returns at its guard.
        if(webVideoFullscreen && webView != null){webView.evaluateJavascript("if(document.fullscreenElement){document.exitFullscreen();}",null);if(webChromeCustomView != null){ViewGroup decor=(ViewGroup)getWindow().getDecorView();decor.removeView(webChromeCustomView);webChromeCustomView=null;if(webChromeCustomViewCallback != null){webChromeCustomViewCallback.onCustomViewHidden();webChromeCustomViewCallback=null;}webVideoFullscreen=false;stopHtml5VideoSeek();webView.setVisibility(View.VISIBLE);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);setRequestedOrientation(orientationBeforeWebFullscreen);}return;}
        // Like the Back key branch: the first Back leaves external fullscreen and the second stops
        // the media.
        if(externalMediaPlaying){if(externalFullScreen)toggleExternalFullscreen();else stopExternalMedia();return;}
        // On TV, Back on Live TV closes the activity, while a portal tab goes back to Live TV.
        if(tvMode&&tvPlaying)showTvChannelList();else if(tvMode&&activeTab==0)finish();else if(fullScreen)toggleFullScreen();else if(activeTab!=0)showTab(0);else super.onBackPressed();}

    /**
     * Plays a playlist channel through the player's default media source. Unlike external media it
     * sends no custom headers. It also sets the volume back to 1, which stopLiveTvForPortal left
     * at 0.
     */
    private void play(Channel channel) {
        if (player == null) return;
        if (playerView != null) playerView.setVisibility(View.VISIBLE);
        currentChannel = channel; status.setText("Preparing: " + channel.name);
        try {
            // The previous stream is stopped and cleared before the new item is set; a runtime
            // failure here only updates the status line.
            player.stop(); player.clearMediaItems();
            MediaItem mediaItem = new MediaItem.Builder().setUri(channel.url).build();
            player.setMediaItem(mediaItem); player.prepare(); player.setVolume(1f); player.play();
        } catch (RuntimeException e) { status.setText("Cannot play this stream: " + e.getMessage()); }
    }

    /**
     * Going to the background pauses playback; onStart then stops and clears it fully when the
     * activity comes back.
     */
    @Override protected void onStop(){super.onStop(); if(player!=null) player.pause();}
    /**
     * Cancels pending banner and control-hide posts, detaches and releases the player, and stops
     * both executors. Logo and playlist callbacks that still arrive check isFinishing or
     * isDestroyed before touching views.
     */
    @Override protected void onDestroy(){startupBannerHandler.removeCallbacks(hideStartupBannerRunnable);hideStartupBanner();externalControlsHandler.removeCallbacks(hideExternalControlsRunnable); if(playerView!=null){playerView.setPlayer(null);} if(player!=null){player.release();player=null;} executor.shutdownNow();logoExecutor.shutdownNow(); super.onDestroy();}

    /**
     * Methods the page calls through LanlenorPortalInput. The WebView calls them off the UI thread,
     * which is why the flag is volatile and the dialog is opened through runOnUiThread.
     */
    private final class PortalInputBridge {
        @JavascriptInterface
        public void setTextFieldFocused(boolean focused) { webSearchInputFocused = focused; }
        @JavascriptInterface
        public void openNativeSearchDialog(String currentValue) {
            runOnUiThread(() -> showNativePortalSearchDialog(currentValue));
        }
    }

}
