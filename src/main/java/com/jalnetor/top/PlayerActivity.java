/*
 * Runs a full-screen landscape video player that reads what to play from intent extras, then
 * either plays a local file or asks HTTP endpoints for stream candidates, groups them by provider
 * and plays the chosen one in a VideoView subclass that sizes itself by an aspect mode. Network
 * work runs on plain background threads. Results come back through runOnUiThread, and one
 * main-looper Handler drives a 350 ms loop that updates the seek bar, shows the matching subtitle
 * cue and posts watch progress at most every 10 s. Playback state lives in shared fields: the
 * provider group and stream indices, the VIP flag, the subtitle cue list and the episode list. The
 * server, quality, subtitle, audio and episode pickers change these fields and then restart
 * playback through startPlaybackForCurrentSelection. A stream error moves to the next provider
 * group until each group has failed once, and the end of a tv episode advances to the next episode
 * and fetches streams again.
 */
package com.jalnetor.top;

import android.app.Activity;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All player state lives in instance fields of this Activity. Touch handlers, dialog clicks and
 * lifecycle callbacks run on the main thread, while HTTP requests run on new Thread instances that
 * hand results back with runOnUiThread.
 */
public class PlayerActivity extends Activity {

    /**
     * Created in buildBeautifulUI, so it is null before that runs; many methods still check it for
     * null before calling into the player.
     */
    private ScalableVideoView videoView;
    /**
     * Used only for the STREAM_MUSIC volume swipe; read at touch-down and written during the move.
     */
    private AudioManager audioManager;
    private ProgressBar loadingSpinner;
    /**
     * Short-lived pill label; showGestureHud shows it and hides it again 1000 ms after the most
     * recent call.
     */
    private TextView gestureHudView;
    private FrameLayout controlsOverlay;
    /**
     * Full-screen layer that holds only the unlock button; it is visible exactly while
     * isScreenLocked is true.
     */
    private FrameLayout lockOverlay;
    /**
     * Shown when no playable stream is resolved or every provider group has failed; it offers a
     * report dialog and a close button.
     */
    private FrameLayout unavailableOverlay;
    /**
     * Side panel anchored to the right edge, toggled by the Episodes pill and closed by a single
     * tap anywhere while open.
     */
    private FrameLayout floatingEpisodesPanel;
    private LinearLayout floatingEpisodesList;
    private Button episodesBtn;
    private TextView titleView, subTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView, timeTotalView;
    private Button playPauseBtn, serverBtn, qualityBtn, subtitlesBtn, speedBtn, aspectBtn, lockBtn, pipBtn, audioTrackBtn;

    /**
     * Touch gesture kinds; ACTION_MOVE picks one the first time a threshold is passed, and it then
     * stays fixed until the finger lifts.
     */
    private static final int GESTURE_NONE = 0;
    private static final int GESTURE_BRIGHTNESS = 1;
    private static final int GESTURE_VOLUME = 2;
    private static final int GESTURE_SEEK = 3;

    private int activeGesture = GESTURE_NONE;
    /**
     * Finger position at ACTION_DOWN; all move deltas are measured from here, not from the
     * previous move event.
     */
    private float touchStartX = 0, touchStartY = 0;
    /**
     * Volume, brightness and position captured at ACTION_DOWN so each move sets an absolute value
     * from the start, instead of adding small steps that would drift.
     */
    private int initialVolume = 0;
    private float initialBrightness = 0.5f;
    private int initialSeekPosition = 0;
    /**
     * Seek target previewed during a horizontal drag and applied only on ACTION_UP or
     * ACTION_CANCEL.
     */
    private int targetSeekPosition = 0;

    private GestureDetector gestureDetector;
    /**
     * Flipped only by toggleFloatingEpisodesPanel; while true, a single tap closes the panel
     * instead of toggling the controls.
     */
    private boolean isEpisodesPanelOpen = false;

    /**
     * Episodes of the current season, filled by a season request; an empty list means "not loaded
     * yet" to both episode renderers.
     */
    private final List<EpisodeItem> episodeList = new ArrayList<>();

    /**
     * Zero or below means unknown; fetchStreamsAndPlay may fill it from a title search or from the
     * stream response before subtitles and episodes can be requested.
     */
    private int tmdbId;
    private String mediaType;
    private int seasonNum, episodeNum;
    /**
     * When non-empty, onCreate plays this path directly and never asks the network for streams.
     */
    private String localFilePath;
    /**
     * Set in each onPrepared callback; stays null until the first source is prepared, which speed
     * changes and audio track switches depend on.
     */
    private MediaPlayer activeMediaPlayer;

    /**
     * Audio tracks found in the prepared player, rebuilt by setupAudioTracks on every new stream.
     */
    private final List<AudioTrackInfo> availableAudioTracks = new ArrayList<>();
    /**
     * Index into MediaPlayer.getTrackInfo(), not into availableAudioTracks; -1 until a stream with
     * audio tracks is prepared.
     */
    private int currentSelectedAudioTrack = -1;

    /**
     * When false, any stream flagged is4k is blocked by a VIP dialog instead of playing.
     */
    private boolean isUserVip = false;
    private String deviceId = null;
    private String authToken = null;
    /**
     * Default base for the progress and report endpoints; onCreate replaces it only with an https
     * value from the intent.
     */
    private String baseUrl = "https://api.streamapp.example";
    private String posterUrl = null;

    /**
     * Sends the current position to the progress endpoint on a background thread; called from the
     * 350 ms loop at most every 10 s and from onPause, onStop and onDestroy.
     */
    private void reportWatchProgress() {
        if (videoView != null) {
            int currentMs = videoView.getCurrentPosition();
            int totalMs = videoView.getDuration();
            // Below one second nothing is sent, so the zero position while a stream is still
            // loading never overwrites stored progress.
            if (currentMs < 1000) return; // Too early to save

            int watchedSecs = currentMs / 1000;
            // Example: a 5400000 ms duration gives 5400; an unknown duration of 0 or -1 falls back
            // to 7200 seconds.
            int totalSecs = totalMs > 0 ? totalMs / 1000 : 7200; // Default 2 hours if unknown

            // Field values are copied into finals now, so the thread posts what was true at call
            // time even if an episode switch changes the fields before it runs.
            final int finalTmdbId = tmdbId;
            final String finalMediaType = mediaType;
            final String finalTitle = mediaTitle;
            final int finalSeason = seasonNum;
            final int finalEpisode = episodeNum;
            final String finalDeviceId = deviceId;
            final String finalAuthToken = authToken;
            // An empty or null base URL falls back to the default host.
            final String finalBaseUrl = (baseUrl != null && !baseUrl.isEmpty()) ? baseUrl : "https://api.streamapp.example";
            final String finalPosterUrl = posterUrl;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String urlStr = finalBaseUrl.replaceAll("/+$", "") + "/api/v2/progress/save";
                        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        conn.setRequestProperty("Accept", "application/json");
                        // Device id and bearer token headers are added only when present; an empty
                        // string counts as absent.
                        if (finalDeviceId != null && !finalDeviceId.isEmpty()) {
                            conn.setRequestProperty("X-Device-Id", finalDeviceId);
                        }
                        if (finalAuthToken != null && !finalAuthToken.isEmpty()) {
                            conn.setRequestProperty("Authorization", "Bearer " + finalAuthToken);
                        }
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);
                        conn.setDoOutput(true);

                        JSONObject json = new JSONObject();
                        // Any media type other than "tv", compared case-insensitively, is reported
                        // as a movie.
                        String wType = "tv".equalsIgnoreCase(finalMediaType) ? "series" : "movie";
                        json.put("watchable_type", wType);
                        json.put("watchable_id", finalTmdbId);
                        // Whole seconds: 65432 ms is sent as 65.
                        json.put("progress_seconds", watchedSecs);
                        json.put("duration_seconds", totalSecs);
                        json.put("title", finalTitle);
                        json.put("season", finalSeason);
                        json.put("episode", finalEpisode);
                        // The same poster value is sent under two keys and only when non-empty.
                        if (finalPosterUrl != null && !finalPosterUrl.isEmpty()) {
                            json.put("poster_url", finalPosterUrl);
                            json.put("poster_path", finalPosterUrl);
                        }

                        byte[] outBytes = json.toString().getBytes("UTF-8");
                        OutputStream os = conn.getOutputStream();
                        os.write(outBytes);
                        os.flush();
                        os.close();

                        // Reading the response code makes the request go through and the reply
                        // arrive before disconnect; the code itself is not checked.
                        conn.getResponseCode();
                        conn.disconnect();
                    } catch (Exception e) {}
                }
            }).start();
        }
    }

    /**
     * streamList is the flat list of usable streams, and providerGroups holds the same items
     * grouped by provider name in order of first appearance.
     */
    private final List<StreamItem> streamList = new ArrayList<>();
    private final List<ProviderGroup> providerGroups = new ArrayList<>();
    /**
     * Current group, and the stream within that group; getCurrentStream resolves the pair and
     * returns null when either is out of range.
     */
    private int currentGroupIndex = 0;
    private int currentStreamInGroupIndex = 0;
    /**
     * Counts error-driven server switches since the last successful prepare; once it reaches the
     * number of groups, cycleNextServer gives up.
     */
    private int failedServerCount = 0;

    // Subtitle state
    private final List<SubCue> subtitleCues = new ArrayList<>();
    /**
     * Written on background threads under a lock on the list itself; the dialog reads it under the
     * same lock.
     */
    private final List<SubTrackItem> availableSubtitleTracks = new ArrayList<>();
    private TextView subtitleOverlay;
    /**
     * Absolute source URL of the chosen subtitle track, matched against each track's src to mark
     * the active row.
     */
    private String activeSubtitleTrackSrc = null;
    /**
     * When true, checkSubtitle hides the overlay and the auto-selection in loadSubtitlesAsync is
     * skipped.
     */
    private boolean isSubtitlesOff = false;

    /**
     * Bound to the main looper, so every runnable posted here can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read by the single-tap handler to choose between hiding and showing the controls.
     */
    private boolean isControlsVisible = true;
    private boolean isScreenLocked = false;
    /**
     * Values 0 to 3 match the ScalableVideoView MODE constants; cycleAspectRatio steps through
     * them in order.
     */
    private int currentAspectMode = ScalableVideoView.MODE_FIT;
    /**
     * Only the values 1.0, 1.25, 1.5 and 2.0 are ever assigned, which is what lets cycleSpeed
     * compare floats with ==.
     */
    private float currentSpeed = 1.0f;

    /**
     * Wall-clock time of the last progress report; starting at 0 makes the first playing tick
     * eligible at once.
     */
    private long lastProgressSaveTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forced Landscape orientation
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Keep screen awake during playback
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Ensure nice fullscreen status bar configuration
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        Intent intent = getIntent();
        // Missing extras fall back to id 0 (unknown), type "movie", and season and episode 1.
        tmdbId = intent.getIntExtra("tmdb", 0);
        mediaType = intent.getStringExtra("type") != null ? intent.getStringExtra("type") : "movie";
        seasonNum = intent.getIntExtra("season", 1);
        episodeNum = intent.getIntExtra("episode", 1);
        // Title default used for the header and for the title search when no tmdb id is supplied.
        mediaTitle = intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "JalneTor Media";
        localFilePath = intent.getStringExtra("local_file");

        isUserVip = intent.getBooleanExtra("is_vip", false);
        deviceId = intent.getStringExtra("device_id");
        authToken = intent.getStringExtra("token");
        String passedBaseUrl = intent.getStringExtra("base_url");
        if (passedBaseUrl != null && passedBaseUrl.trim().startsWith("https://")) {
            baseUrl = passedBaseUrl.trim();
        }
        posterUrl = intent.getStringExtra("poster_url");

        // Fall back to the VIP flag stored in shared preferences
        if (!isUserVip) {
            // The stored flag is checked only when the intent did not already grant VIP, so an
            // intent value of true is never lowered.
            try {
                android.content.SharedPreferences prefs = getSharedPreferences("JalneTorDownloads", Context.MODE_PRIVATE);
                isUserVip = prefs.getBoolean("is_vip", false);
            } catch (Exception e) {}
        }

        // The UI is built first because playLocalFile and fetchStreamsAndPlay use the spinner and
        // video view, and setContentView must come after the window feature request above.
        buildBeautifulUI();
        setupGestures();
        setImmersiveMode();

        // Preload dual/multi-language subtitles async
        if (tmdbId > 0) {
            loadSubtitlesAsync();
        }

        // A local path takes priority over any stream lookup.
        if (localFilePath != null && !localFilePath.isEmpty()) {
            playLocalFile(localFilePath);
        } else {
            fetchStreamsAndPlay();
        }
    }

    /**
     * Display title; also the search text used when no tmdb id is known.
     */
    private String mediaTitle;

    /**
     * Builds the view tree in code; in a FrameLayout, later children draw on top, so the order
     * here is video, spinner, HUD, controls, subtitles, lock layer, unavailable overlay, then the
     * episodes panel.
     */
    private void buildBeautifulUI() {
        // Main Root Layout with custom exact styles
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // Turning clipping off lets children such as a zoomed video draw outside their own bounds.
        root.setClipChildren(false);
        root.setClipToPadding(false);

        // Core Video Player
        videoView = new ScalableVideoView(this);
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Video fills the root and is centered, so a smaller size from ScalableVideoView.onMeasure
        // ends up letterboxed or pillarboxed around the middle.
        root.addView(videoView, videoParams);

        // Loading Spinner
        loadingSpinner = new ProgressBar(this);
        loadingSpinner.setIndeterminate(true);
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(dp(54), dp(54), Gravity.CENTER);
        root.addView(loadingSpinner, spinnerParams);

        // Gesture HUD
        gestureHudView = new TextView(this);
        gestureHudView.setVisibility(View.GONE);
        gestureHudView.setTextColor(Color.WHITE);
        gestureHudView.setTextSize(14);
        gestureHudView.setTypeface(Typeface.DEFAULT_BOLD);
        gestureHudView.setPadding(dp(20), dp(10), dp(20), dp(10));
        GradientDrawable hudBg = new GradientDrawable();
        hudBg.setColor(Color.parseColor("#cc111114"));
        hudBg.setCornerRadius(dp(24));
        hudBg.setStroke(dp(1), Color.parseColor("#44ffffff"));
        gestureHudView.setBackground(hudBg);
        FrameLayout.LayoutParams hudParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(gestureHudView, hudParams);

        // Controls Overlay Stack
        controlsOverlay = new FrameLayout(this);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Header, center buttons and bottom bar are all children of this one layer, so hiding it
        // hides every control together.
        root.addView(controlsOverlay, overlayParams);

        // Centered Subtitle Overlay
        subtitleOverlay = new TextView(this);
        subtitleOverlay.setVisibility(View.GONE);
        subtitleOverlay.setTextColor(Color.WHITE);
        subtitleOverlay.setTextSize(16);
        subtitleOverlay.setTypeface(Typeface.DEFAULT_BOLD);
        subtitleOverlay.setGravity(Gravity.CENTER);
        subtitleOverlay.setPadding(dp(16), dp(6), dp(16), dp(6));
        // Add shadow for readability
        subtitleOverlay.setShadowLayer(dp(2), dp(1), dp(1), Color.BLACK);
        GradientDrawable subBg = new GradientDrawable();
        subBg.setColor(Color.parseColor("#b3000000"));
        subBg.setCornerRadius(dp(8));
        subtitleOverlay.setBackground(subBg);
        FrameLayout.LayoutParams subParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The 88 dp bottom margin matches the controls-visible value in
        // updateSubtitleOverlayPosition, and the 32 dp side margins keep long lines off the screen
        // edges.
        subParams.setMargins(dp(32), 0, dp(32), dp(88)); // default bottom margin visible when controls overlay is shown
        root.addView(subtitleOverlay, subParams);
        // Moves the subtitles above the controls overlay, which was added earlier and would
        // otherwise cover them.
        subtitleOverlay.bringToFront();

        // Top Header
        LinearLayout topHeader = new LinearLayout(this);
        topHeader.setOrientation(LinearLayout.HORIZONTAL);
        topHeader.setGravity(Gravity.CENTER_VERTICAL);
        topHeader.setPadding(dp(20), dp(14), dp(20), dp(18));
        
        GradientDrawable topGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#f0000000"), Color.parseColor("#aa000000"), Color.TRANSPARENT});
        topHeader.setBackground(topGradient);
        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        // Top gradient bar with back button, title and action pills, anchored to the top of the
        // controls layer.
        controlsOverlay.addView(topHeader, topParams);

        // Back Button
        Button backBtn = createGlassPillButton("←", 18, dp(38), dp(36));
        // Back closes the activity; onPause, onStop and onDestroy then report progress.
        backBtn.setOnClickListener(v -> finish());
        topHeader.addView(backBtn);

        // Title & Subtitle column
        LinearLayout titleCol = new LinearLayout(this);
        titleCol.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 makes the title column take all leftover width, which pushes
        // the pills to the right edge.
        LinearLayout.LayoutParams titleColParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        titleColParams.setMargins(dp(12), 0, dp(10), 0);
        titleCol.setLayoutParams(titleColParams);

        titleView = new TextView(this);
        titleView.setText(mediaTitle);
        titleView.setTextSize(15);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.WHITE);
        titleView.setSingleLine(true);
        titleCol.addView(titleView);

        subTitleView = new TextView(this);
        // For tv the second line shows season and episode, and it is rewritten whenever the
        // episode changes; for other types it is fixed text.
        String subTitleText = "tv".equalsIgnoreCase(mediaType) ? "Season " + seasonNum + " · Episode " + episodeNum : "Ultra Fast · Cinema Stream";
        subTitleView.setText(subTitleText);
        subTitleView.setTextSize(11);
        subTitleView.setTextColor(Color.parseColor("#a3a3a3"));
        titleCol.addView(subTitleView);
        topHeader.addView(titleCol);

        // 📑 Episodes Button (Premium glassmorphic action pill)
        episodesBtn = createGlassPillButton("📑 Episodes", 11, ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
        // Episodes pill is shown only for the tv media type.
        episodesBtn.setVisibility("tv".equalsIgnoreCase(mediaType) ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams epParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
        epParams.setMargins(0, 0, dp(6), 0);
        episodesBtn.setLayoutParams(epParams);
        episodesBtn.setOnClickListener(v -> toggleFloatingEpisodesPanel());
        topHeader.addView(episodesBtn);

        // 🏷️ Server Button (Premium glassmorphic action pill)
        serverBtn = createGlassPillButton("⚡ Server", 11, ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
        LinearLayout.LayoutParams serverBtnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
        serverBtnParams.setMargins(0, 0, dp(6), 0);
        serverBtn.setLayoutParams(serverBtnParams);
        // Opens the provider list; it shows a toast instead while providerGroups is still empty.
        serverBtn.setOnClickListener(v -> showServerDialog());
        topHeader.addView(serverBtn);

        // ⚙️ Quality Button (Premium glassmorphic action pill)
        qualityBtn = createGlassPillButton("⚙️ Quality", 11, ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
        LinearLayout.LayoutParams qualBtnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
        qualBtnParams.setMargins(0, 0, dp(6), 0);
        qualityBtn.setLayoutParams(qualBtnParams);
        // Lists the streams inside the current provider group.
        qualityBtn.setOnClickListener(v -> showQualityDialog());
        topHeader.addView(qualityBtn);

        // 💬 Subtitles Button
        subtitlesBtn = createGlassPillButton("💬 Subtitles", 11, ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
        LinearLayout.LayoutParams subBtnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
        subBtnParams.setMargins(0, 0, dp(6), 0);
        subtitlesBtn.setLayoutParams(subBtnParams);
        subtitlesBtn.setOnClickListener(v -> showSubtitlesDialog());
        topHeader.addView(subtitlesBtn);

        // 🗖 PiP Button (Picture-in-Picture for multi-tasking)
        pipBtn = createGlassPillButton("🗖 Mini", 11, ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
        LinearLayout.LayoutParams pipBtnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
        pipBtnParams.setMargins(0, 0, dp(6), 0);
        pipBtn.setLayoutParams(pipBtnParams);
        // enterPipMode picks the platform call based on the SDK level.
        pipBtn.setOnClickListener(v -> enterPipMode());
        topHeader.addView(pipBtn);

        // Audio Track Selector (Premium Glassmorphic)
        audioTrackBtn = createGlassPillButton("🎧 Audio", 11, ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
        GradientDrawable audioBtnBg = new GradientDrawable();
        audioBtnBg.setColor(Color.parseColor("#33ffffff")); // translucent glass
        audioBtnBg.setCornerRadius(dp(17));
        audioBtnBg.setStroke(dp(1), Color.parseColor("#44ffffff")); // subtle border
        // Gives the audio pill its own drawable, with a 17 dp corner radius in place of the shared
        // helper's 16 dp.
        audioTrackBtn.setBackground(audioBtnBg);
        
        LinearLayout.LayoutParams audioBtnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
        audioTrackBtn.setLayoutParams(audioBtnParams);
        audioTrackBtn.setOnClickListener(v -> showAudioTrackDialog());
        topHeader.addView(audioTrackBtn);

        // Center Playback Controls
        LinearLayout midControls = new LinearLayout(this);
        midControls.setOrientation(LinearLayout.HORIZONTAL);
        midControls.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams midParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        controlsOverlay.addView(midControls, midParams);

        // Rewind 10s
        Button rewindBtn = createGlassPillButton("↺ 10", 15, dp(54), dp(54));
        // Same ten-second step as the left-zone double tap.
        rewindBtn.setOnClickListener(v -> seekDelta(-10000));
        midControls.addView(rewindBtn);

        // Play / Pause
        playPauseBtn = new Button(this);
        playPauseBtn.setText("⏸");
        playPauseBtn.setTextSize(24);
        playPauseBtn.setTextColor(Color.WHITE);
        GradientDrawable playBtnDraw = new GradientDrawable();
        playBtnDraw.setColor(Color.parseColor("#55000000"));
        playBtnDraw.setCornerRadius(dp(36));
        playBtnDraw.setStroke(dp(2), Color.parseColor("#e50914"));
        playPauseBtn.setBackground(playBtnDraw);
        LinearLayout.LayoutParams playBtnParams = new LinearLayout.LayoutParams(dp(72), dp(72));
        playBtnParams.setMargins(dp(32), 0, dp(32), 0);
        playPauseBtn.setLayoutParams(playBtnParams);
        // togglePlay also changes this button's glyph and starts or cancels the auto-hide timer.
        playPauseBtn.setOnClickListener(v -> togglePlay());
        midControls.addView(playPauseBtn);

        // Forward 10s
        Button forwardBtn = createGlassPillButton("10 ↻", 15, dp(54), dp(54));
        forwardBtn.setOnClickListener(v -> seekDelta(10000));
        midControls.addView(forwardBtn);

        // Bottom Controls
        LinearLayout bottomControls = new LinearLayout(this);
        bottomControls.setOrientation(LinearLayout.VERTICAL);
        bottomControls.setPadding(dp(20), dp(14), dp(20), dp(16));
        
        GradientDrawable botGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{Color.parseColor("#f0000000"), Color.parseColor("#aa000000"), Color.TRANSPARENT});
        bottomControls.setBackground(botGradient);
        FrameLayout.LayoutParams botParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        controlsOverlay.addView(bottomControls, botParams);

        LinearLayout seekLayout = new LinearLayout(this);
        seekLayout.setOrientation(LinearLayout.HORIZONTAL);
        seekLayout.setGravity(Gravity.CENTER_VERTICAL);

        timeCurrentView = new TextView(this);
        timeCurrentView.setText("00:00");
        timeCurrentView.setTextColor(Color.WHITE);
        timeCurrentView.setTextSize(12);
        seekLayout.addView(timeCurrentView);

        seekBar = new SeekBar(this);
        // A single rounded shape is used as the progress drawable.
        seekBar.setProgressDrawable(createSeekBarDrawable());
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        seekParams.setMargins(dp(12), 0, dp(12), 0);
        seekBar.setLayoutParams(seekParams);
        // The loop sets the seek bar max to the duration in milliseconds, so progress values are
        // positions in milliseconds.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only drags update the time label here; programmatic updates from the
                    // progress loop set the label themselves.
                    timeCurrentView.setText(formatTime(progress));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the progress loop while the thumb is held, so the loop does not pull the
                // thumb back to the playing position.
                handler.removeCallbacks(updateProgressRunnable);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks once on release and restarts the loop, which then keeps reposting itself.
                videoView.seekTo(seekBar.getProgress());
                handler.post(updateProgressRunnable);
                resetHideTimer();
            }
        });
        seekLayout.addView(seekBar);

        timeTotalView = new TextView(this);
        timeTotalView.setText("00:00");
        timeTotalView.setTextColor(Color.parseColor("#a3a3a3"));
        timeTotalView.setTextSize(12);
        seekLayout.addView(timeTotalView);
        bottomControls.addView(seekLayout);

        LinearLayout buttonsLayout = new LinearLayout(this);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLayout.setGravity(Gravity.CENTER_VERTICAL);
        buttonsLayout.setPadding(0, dp(8), 0, 0);

        lockBtn = createGlassPillButton("🔒 Lock", 11, ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
        lockBtn.setOnClickListener(v -> setScreenLocked(true));
        buttonsLayout.addView(lockBtn);

        // Filler view to push items to left & right
        View filler = new View(this);
        // Zero width with weight 1 takes up the free space, so Lock sits at the left and Speed and
        // Aspect at the right.
        buttonsLayout.addView(filler, new LinearLayout.LayoutParams(0, 0, 1.0f));

        // Speed Button
        speedBtn = createGlassPillButton("Speed (1.0x)", 11, ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
        // Steps through 1.0, 1.25, 1.5 and 2.0 and back to 1.0.
        speedBtn.setOnClickListener(v -> cycleSpeed());
        buttonsLayout.addView(speedBtn);

        // Aspect Button
        aspectBtn = createGlassPillButton("Fit", 11, ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
        LinearLayout.LayoutParams aspectBtnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
        aspectBtnParams.setMargins(dp(8), 0, 0, 0);
        aspectBtn.setLayoutParams(aspectBtnParams);
        aspectBtn.setOnClickListener(v -> cycleAspectRatio());
        buttonsLayout.addView(aspectBtn);

        bottomControls.addView(buttonsLayout);

        // Screen Lock Overlay
        lockOverlay = new FrameLayout(this);
        // Starts hidden; setScreenLocked swaps it with the controls overlay.
        lockOverlay.setVisibility(View.GONE);
        Button lockInnerBtn = createGlassPillButton("🔓 Tap to Unlock", 13, ViewGroup.LayoutParams.WRAP_CONTENT, dp(42));
        lockInnerBtn.setOnClickListener(v -> setScreenLocked(false));
        FrameLayout.LayoutParams lockInnerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        lockOverlay.addView(lockInnerBtn, lockInnerParams);
        root.addView(lockOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Render the video view on a hardware layer
        videoView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // These two are added last so they sit above the video and controls; the episodes panel,
        // added after the overlay, draws on top of it.
        buildUnavailableOverlay(root);
        buildFloatingEpisodesPanel(root);

        // The whole tree is attached in one call, after the title feature was already requested in
        // onCreate.
        setContentView(root);
    }

    /**
     * Makes the shared translucent pill button; the plain ViewGroup params it sets are replaced by
     * callers that need margins or weights.
     */
    private Button createGlassPillButton(String text, int textSizeSp, int width, int height) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setTextSize(textSizeSp);
        btn.setTextColor(Color.WHITE);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        // Horizontal padding only; height comes from the height argument.
        btn.setPadding(dp(12), 0, dp(12), 0);
        
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor("#33ffffff"));
        drawable.setCornerRadius(dp(16));
        drawable.setStroke(dp(1), Color.parseColor("#44ffffff"));
        btn.setBackground(drawable);
        
        btn.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        return btn;
    }

    private GradientDrawable createSeekBarDrawable() {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#e50914"));
        gd.setCornerRadius(dp(2));
        return gd;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(54) is 54 * 2.75 + 0.5 = 149.0,
     * which truncates to 149 px.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Formats milliseconds as MM:SS with no hour field; 3725000 ms becomes 3725 s, or 62 min 5 s,
     * shown as "62:05".
     */
    private String formatTime(int ms) {
        int totalSecs = ms / 1000;
        int mins = totalSecs / 60;
        int secs = totalSecs % 60;
        return String.format(Locale.US, "%02d:%02d", mins, secs);
    }

    /**
     * Pausing cancels the pending auto-hide, so controls stay visible while paused; hideControls
     * also refuses to hide when nothing is playing.
     */
    private void togglePlay() {
        if (videoView.isPlaying()) {
            videoView.pause();
            playPauseBtn.setText("▶");
            handler.removeCallbacks(hideControlsRunnable);
        } else {
            videoView.start();
            playPauseBtn.setText("⏸");
            resetHideTimer();
        }
    }

    /**
     * Jumps by delta milliseconds and clamps to the range 0..duration; from 5000 ms a -10000 step
     * gives max(0, -5000) = 0.
     */
    private void seekDelta(int delta) {
        if (videoView == null) return;
        int curr = videoView.getCurrentPosition();
        int total = videoView.getDuration();
        int next = Math.max(0, Math.min(curr + delta, total));
        videoView.seekTo(next);
        // The label is chosen only by the sign of delta; every shown caller passes plus or minus
        // 10000.
        showGestureHud((delta > 0 ? "+10s (" : "-10s (") + formatTime(next) + ")");
        resetHideTimer();
    }

    /**
     * Cycles 0 to 3 and back to 0 with modulo 4, which matches the four MODE constants, then
     * updates the pill text and shows a HUD line.
     */
    private void cycleAspectRatio() {
        currentAspectMode = (currentAspectMode + 1) % 4;
        // Setting the mode triggers a re-measure of the video view, so the new size applies at
        // once.
        videoView.setAspectMode(currentAspectMode);
        switch (currentAspectMode) {
            case ScalableVideoView.MODE_FIT:
                aspectBtn.setText("Fit");
                showGestureHud("Aspect: Fit (Original)");
                break;
            case ScalableVideoView.MODE_ZOOM:
                aspectBtn.setText("Fill");
                showGestureHud("Aspect: Fill Screen (Zoom)");
                break;
            case ScalableVideoView.MODE_16_9:
                aspectBtn.setText("16:9");
                showGestureHud("Aspect: 16:9 Widescreen");
                break;
            case ScalableVideoView.MODE_STRETCH:
                aspectBtn.setText("Stretch");
                showGestureHud("Aspect: Stretch Full");
                break;
        }
        resetHideTimer();
    }

    /**
     * Changes speed through the prepared player's PlaybackParams; when no player has been prepared
     * yet, only a toast is shown.
     */
    private void cycleSpeed() {
        if (activeMediaPlayer != null) {
            if (currentSpeed == 1.0f) currentSpeed = 1.25f;
            else if (currentSpeed == 1.25f) currentSpeed = 1.5f;
            else if (currentSpeed == 1.5f) currentSpeed = 2.0f;
            else currentSpeed = 1.0f;
            
            try {
                // Copies the current params and changes only the speed, so pitch and other
                // settings are kept.
                activeMediaPlayer.setPlaybackParams(activeMediaPlayer.getPlaybackParams().setSpeed(currentSpeed));
                speedBtn.setText("Speed (" + currentSpeed + "x)");
                showGestureHud("Playback Speed: " + currentSpeed + "x");
            } catch (Exception e) {}
        } else {
            Toast.makeText(this, "Speed control requires Android 6.0+", Toast.LENGTH_SHORT).show();
        }
        resetHideTimer();
    }

    /**
     * Locking hides all controls, and onTouchEvent then ignores gestures until the unlock button
     * in lockOverlay is tapped.
     */
    private void setScreenLocked(boolean locked) {
        isScreenLocked = locked;
        controlsOverlay.setVisibility(locked ? View.GONE : View.VISIBLE);
        lockOverlay.setVisibility(locked ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on the main thread every 350 ms while posted and reposts itself whether or not video is
     * playing; removeCallbacks when a seek drag starts and removeCallbacksAndMessages in onDestroy
     * stop it.
     */
    private final Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoView != null && videoView.isPlaying()) {
                int curr = videoView.getCurrentPosition();
                int total = videoView.getDuration();
                // Streams with unknown duration leave the seek bar and time labels unchanged, but
                // subtitles and progress reporting below still run.
                if (total > 0) {
                    seekBar.setMax(total);
                    seekBar.setProgress(curr);
                    timeCurrentView.setText(formatTime(curr));
                    timeTotalView.setText(formatTime(total));
                }

                // Track and show floating subtitles in real time
                checkSubtitle(curr);

                // Report progress to backend every 10 seconds
                if (System.currentTimeMillis() - lastProgressSaveTime > 10000) {
                    lastProgressSaveTime = System.currentTimeMillis();
                    reportWatchProgress();
                }
            }
            handler.postDelayed(this, 350);
        }
    };

    /**
     * Removing before posting means only one pending hide exists, so each interaction restarts the
     * full 4500 ms count.
     */
    private void resetHideTimer() {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, 4500);
    }

    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted from resetHideTimer; hideControls decides whether hiding is allowed.
            hideControls();
        }
    };

    private final Runnable hideGestureHudRunnable = new Runnable() {
        @Override
        public void run() {
            if (gestureHudView != null) gestureHudView.setVisibility(View.GONE);
        }
    };

    /**
     * Hides only while video is playing and the screen is unlocked, so controls stay up while
     * paused or loading.
     */
    private void hideControls() {
        if (videoView != null && videoView.isPlaying() && !isScreenLocked) {
            controlsOverlay.setVisibility(View.GONE);
            isControlsVisible = false;
            // Drops the subtitles lower once the bottom bar is gone.
            updateSubtitleOverlayPosition(false);
        }
    }

    private void showControls() {
        if (!isScreenLocked) {
            controlsOverlay.setVisibility(View.VISIBLE);
            isControlsVisible = true;
            updateSubtitleOverlayPosition(true);
            resetHideTimer();
        }
    }

    /**
     * The parameter shadows the field with the same name; 88 dp clears the seek bar when controls
     * show, and 28 dp is used when they are hidden.
     */
    private void updateSubtitleOverlayPosition(boolean isControlsVisible) {
        if (subtitleOverlay != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) subtitleOverlay.getLayoutParams();
            if (params != null) {
                // Raise subs if controls overlay is visible to avoid overlapping seekbar
                params.bottomMargin = isControlsVisible ? dp(88) : dp(28);
                subtitleOverlay.setLayoutParams(params);
            }
        }
    }

    /**
     * Each call replaces the text and pushes the hide back to 1000 ms later, so a HUD updated
     * during a drag stays visible until the drag pauses.
     */
    private void showGestureHud(String text) {
        if (gestureHudView != null) {
            gestureHudView.setText(text);
            gestureHudView.setVisibility(View.VISIBLE);
            handler.removeCallbacks(hideGestureHudRunnable);
            handler.postDelayed(hideGestureHudRunnable, 1000);
        }
    }

    /**
     * The detector is fed from onTouchEvent; onSingleTapConfirmed fires only after the double-tap
     * window passes, so a double tap never toggles the controls.
     */
    private void setupGestures() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // While the episodes panel is open, a tap only closes it and leaves the controls
                // alone.
                if (isEpisodesPanelOpen) {
                    toggleFloatingEpisodesPanel();
                    return true;
                }
                if (isControlsVisible) hideControls();
                else showControls();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float x = e.getX();
                float screenWidth = getResources().getDisplayMetrics().widthPixels;
                // Splits the width 35/30/35; on a 2400 px screen, x < 840 rewinds, x > 1560 skips
                // forward, and taps between the two toggle play.
                if (x < screenWidth * 0.35f) {
                    seekDelta(-10000);
                } else if (x > screenWidth * 0.65f) {
                    seekDelta(10000);
                } else {
                    togglePlay();
                }
                return true;
            }
        });
    }

    /**
     * Receives touches that no child view consumed; it feeds the tap detector and also runs its
     * own brightness, volume and seek swipes.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While locked, the superclass handles the touch, so no swipe or tap gesture acts.
        if (isScreenLocked) return super.onTouchEvent(event);
        
        // Every event goes to the detector first, so taps and double taps are recognised alongside
        // the swipe handling below.
        if (gestureDetector != null) gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = x;
                touchStartY = y;
                // Resets the gesture and snapshots volume, brightness and position so each move
                // computes its value from these starting points.
                activeGesture = GESTURE_NONE;
                if (audioManager != null) {
                    try { initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); }
                    catch (Exception e) {}
                }
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // A negative screenBrightness means the window follows the system setting; 0.5 is
                // then used as the starting point for the swipe.
                initialBrightness = (lp.screenBrightness >= 0) ? lp.screenBrightness : 0.5f;
                initialSeekPosition = (videoView != null) ? videoView.getCurrentPosition() : 0;
                targetSeekPosition = initialSeekPosition;
                // Returning true on down is what keeps MOVE and UP events coming to this method.
                return true;

            case MotionEvent.ACTION_MOVE:
                float dx = x - touchStartX;
                float dy = y - touchStartY;
                float absDx = Math.abs(dx);
                float absDy = Math.abs(dy);

                if (activeGesture == GESTURE_NONE) {
                    // Horizontal wins only past 25 dp and 1.3 times the vertical travel; dx = 100,
                    // dy = 70 gives 100 > 91, so the swipe becomes a seek.
                    if (absDx > dp(25) && absDx > absDy * 1.3f) {
                        activeGesture = GESTURE_SEEK;
                    } else if (absDy > dp(25)) {
                        // A vertical swipe is brightness on the left 45% and volume on the right
                        // 45%; a swipe starting in the middle 10% picks neither and is checked
                        // again on each move.
                        if (touchStartX < screenWidth * 0.45f) {
                            activeGesture = GESTURE_BRIGHTNESS;
                        } else if (touchStartX > screenWidth * 0.55f) {
                            activeGesture = GESTURE_VOLUME;
                        }
                    }
                }

                if (activeGesture == GESTURE_BRIGHTNESS) {
                    // A swipe over 65% of the screen height changes brightness by 1.0; on a 1080
                    // px screen, 351 px upward gives 351 / 702 = +0.5.
                    float delta = -dy / (screenHeight * 0.65f);
                    float newB = initialBrightness + delta;
                    // The lower clamp of 0.01 keeps brightness just above zero rather than fully
                    // off.
                    newB = Math.max(0.01f, Math.min(1.0f, newB));
                    WindowManager.LayoutParams flp = getWindow().getAttributes();
                    flp.screenBrightness = newB;
                    getWindow().setAttributes(flp);
                    showGestureHud("☀️  Brightness: " + (int)(newB * 100) + "%");
                    return true;
                }

                if (activeGesture == GESTURE_VOLUME && audioManager != null) {
                    try {
                        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // Scales the same 65%-height ratio by the stream's maximum volume and
                        // truncates toward zero; with max 15, 234 px upward on 1080 px gives 0.333
                        // * 15 = 5 steps.
                        int delta = (int) ((-dy / (screenHeight * 0.65f)) * max);
                        int newVol = Math.max(0, Math.min(max, initialVolume + delta));
                        // Flags 0 means the system shows no volume UI; the HUD below takes its
                        // place.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);
                        // Percent of maximum; the step count rounds down when shown, so 7 of 15
                        // shows 46%.
                        int pct = (int) ((newVol / (float)max) * 100);
                        if (pct == 0) showGestureHud("🔇  Mute");
                        else showGestureHud("🔊  Volume: " + pct + "%");
                    } catch (Exception e) {}
                    return true;
                }

                if (activeGesture == GESTURE_SEEK && videoView != null) {
                    int totalDuration = videoView.getDuration();
                    if (totalDuration > 0) {
                        // A drag across the full screen width moves 150 s; on a 2400 px screen,
                        // dragging 800 px right gives 800 / 2400 * 150000 = 50000 ms.
                        int maxSeekJump = 150000; // 150s max drag range
                        int seekOffset = (int) ((dx / screenWidth) * maxSeekJump);
                        // The preview target is clamped to 0..duration, and nothing is seeked
                        // until the finger lifts.
                        targetSeekPosition = Math.max(0, Math.min(totalDuration, initialSeekPosition + seekOffset));
                        
                        int seekDiff = targetSeekPosition - initialSeekPosition;
                        String direction = seekDiff >= 0 ? "↻ " : "↺ ";
                        String seekDiffStr = seekDiff >= 0 ? "+ " : "- ";
                        
                        // Shows the signed offset next to the target and total, for example "↻ +
                        // 00:50  [12:30 / 45:00]".
                        showGestureHud(direction + seekDiffStr + formatTime(Math.abs(seekDiff)) + "  [" + formatTime(targetSeekPosition) + " / " + formatTime(totalDuration) + "]");
                    }
                    return true;
                }
                break;

            // Only a seek gesture acts on release; brightness and volume were already applied
            // during the move.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (activeGesture == GESTURE_SEEK && videoView != null) {
                    videoView.seekTo(targetSeekPosition);
                    showGestureHud("▶ Seeking to " + formatTime(targetSeekPosition));
                    // Reposts the progress loop so the seek bar catches up with the new position.
                    handler.post(updateProgressRunnable);
                    resetHideTimer();
                }
                activeGesture = GESTURE_NONE;
                return true;
        }
        // Consumes every other action as well, such as additional pointers.
        return true;
    }

    /**
     * Lays content out behind the status and navigation bars and hides both; with the sticky flag,
     * a swipe shows them briefly and they hide again by themselves.
     */
    private void setImmersiveMode() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Plays a file path with no stream lookup; once prepared it hides the spinner, starts
     * playback, and starts the progress loop and the auto-hide timer.
     */
    private void playLocalFile(String path) {
        loadingSpinner.setVisibility(View.VISIBLE);
        videoView.setVideoPath(path);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Kept so speed changes can reach the underlying MediaPlayer.
                activeMediaPlayer = mp;
                // Gives ScalableVideoView the source size; until this is set, onMeasure just fills
                // the parent.
                videoView.setVideoDimensions(mp.getVideoWidth(), mp.getVideoHeight());
                
                // Keep track of video size changes
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        videoView.setVideoDimensions(width, height);
                    }
                });
                
                loadingSpinner.setVisibility(View.GONE);
                videoView.start();
                handler.post(updateProgressRunnable);
                resetHideTimer();
            }
        });
    }

    /**
     * Resolves streams on a background thread: an optional title search for the id, then each
     * stream endpoint in turn, then grouping by provider; the first pick then plays on the UI
     * thread.
     */
    private void fetchStreamsAndPlay() {
        loadingSpinner.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Auto-resolve TMDB ID from Title if missing
                    String cleanTitle = mediaTitle != null ? mediaTitle : "";
                    int spacedDash = cleanTitle.indexOf(" · ");
                    if (spacedDash > 0) cleanTitle = cleanTitle.substring(0, spacedDash).trim();
                    spacedDash = cleanTitle.indexOf(" - S");
                    if (spacedDash > 0) cleanTitle = cleanTitle.substring(0, spacedDash).trim();

                    // The search runs only when no id is known and a title is left after cleaning.
                    if (tmdbId <= 0 && !cleanTitle.isEmpty()) {
                        try {
                            String encoded = URLEncoder.encode(cleanTitle, "UTF-8");
                            String searchUrl = "https://player.streamapp.example/app/tmdb.php?action=search&q=" + encoded;
                            URL url = new URL(searchUrl);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36");
                            conn.setConnectTimeout(6000);
                            conn.setReadTimeout(6000);
                            int code = conn.getResponseCode();
                            if (code == HttpURLConnection.HTTP_OK) {
                                java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
                                StringBuilder responseData = new StringBuilder();
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    responseData.append(line);
                                }
                                reader.close();
                                JSONObject searchResult = new JSONObject(responseData.toString());
                                JSONArray searchItems = searchResult.optJSONArray("items");
                                if (searchItems != null && searchItems.length() > 0) {
                                    int foundId = 0;
                                    // Take the first hit with a matching type
                                    for (int i = 0; i < searchItems.length(); i++) {
                                        JSONObject item = searchItems.getJSONObject(i);
                                        String itemType = item.optString("type", "");
                                        if (itemType.equalsIgnoreCase(mediaType)) {
                                            foundId = item.optInt("id", item.optInt("tmdb", 0));
                                            break;
                                        }
                                    }
                                    // Fallback to the first search hit if strict type match fails
                                    if (foundId == 0) {
                                        JSONObject firstItem = searchItems.getJSONObject(0);
                                        foundId = firstItem.optInt("id", firstItem.optInt("tmdb", 0));
                                    }
                                    // An id of 0 leaves tmdbId unknown, so only the title-based
                                    // target is tried below.
                                    if (foundId > 0) {
                                        tmdbId = foundId;
                                    }
                                }
                            }
                        } catch (Exception e) {}
                    }

                    // Try Main Backend Streams
                    String[] fallbackTargets;
                    String encodedTitle = URLEncoder.encode(cleanTitle, "UTF-8");
                    // tv requests add season and episode in the "&s=&e=" form used by the player
                    // endpoint.
                    String playerEpisodeSuffix = "tv".equalsIgnoreCase(mediaType) ? "&s=" + seasonNum + "&e=" + episodeNum : "";

                    // A known id gives two targets in order, the id-based stream endpoint first;
                    // otherwise only the title-based player endpoint is tried.
                    if (tmdbId > 0) {
                        String typeStr = "tv".equalsIgnoreCase(mediaType) ? "series" : "movie";
                        String episodeSuffix = "tv".equalsIgnoreCase(mediaType) ? "?season=" + seasonNum + "&episode=" + episodeNum : "";
                        fallbackTargets = new String[]{
                            "http://api.streamapp.example/api/streams/" + typeStr + "/" + tmdbId + episodeSuffix,
                            "https://player.streamapp.example/app/api.php?action=play&tmdb=" + tmdbId + "&title=" + encodedTitle + "&type=" + mediaType + playerEpisodeSuffix + "&provider=fast"
                        };
                    } else {
                        fallbackTargets = new String[]{
                            "https://player.streamapp.example/app/api.php?action=play&title=" + encodedTitle + "&type=" + mediaType + playerEpisodeSuffix + "&provider=fast"
                        };
                    }

                    JSONObject data = null;
                    // The first target that answers 2xx with a non-empty "streams" array is used;
                    // errors, other codes and empty arrays go on to the next target.
                    for (String urlS : fallbackTargets) {
                        try {
                            URL url = new URL(urlS);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36");
                            conn.setConnectTimeout(6000);
                            conn.setReadTimeout(6000);

                            int responseCode = conn.getResponseCode();
                            if (responseCode >= 200 && responseCode < 300) {
                                java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                                reader.close();
                                JSONObject tempData = new JSONObject(sb.toString());
                                // Select first successful fallback that yielded streams
                                JSONArray testArr = tempData.optJSONArray("streams");
                                if (testArr != null && testArr.length() > 0) {
                                    data = tempData;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // try next URL
                        }
                    }

                    // An empty object makes all parsing below produce no groups, which leads to
                    // the unavailable overlay.
                    if (data == null) {
                        data = new JSONObject();
                    }

                    // Parse stream metadata
                    int resolvedTmdbId = data.optInt("tmdb", data.optInt("tmdbId", 0));
                    if (resolvedTmdbId > 0 && tmdbId <= 0) {
                        tmdbId = resolvedTmdbId;
                    }

                    // Ensure we fetch & load subtitles if TMDB ID was newly resolved
                    if (tmdbId > 0 && availableSubtitleTracks.isEmpty()) {
                        loadSubtitlesAsync();
                    }

                    JSONArray streamsArray = data.optJSONArray("streams");
                    // Both lists are rebuilt from scratch on every fetch, including episode
                    // changes.
                    streamList.clear();
                    providerGroups.clear();
                    Map<String, ProviderGroup> groupMap = new HashMap<>();

                    if (streamsArray != null) {
                        for (int i = 0; i < streamsArray.length(); i++) {
                            JSONObject s = streamsArray.getJSONObject(i);
                            StreamItem item = new StreamItem();
                            // Defaults: provider "Server N" counting from 1, label from "label",
                            // then "name", then the provider, and quality "1080p".
                            item.provider = s.optString("provider", "Server " + (i + 1));
                            item.label = s.optString("label", s.optString("name", item.provider));
                            item.quality = s.optString("quality", "1080p");
                            
                            String q = item.quality.toUpperCase();
                            String l = item.label.toUpperCase();
                            String p = item.provider.toUpperCase();
                            // A stream counts as 4K when its quality, label or provider contains
                            // "4K" or "2160", ignoring case; "2160p" or a provider "UHD 4K" both
                            // match.
                            if (q.contains("4K") || q.contains("2160") || l.contains("4K") || l.contains("2160") || p.contains("4K") || p.contains("2160")) {
                                item.is4k = true;
                            }

                            String streamUrl = "";
                            // URL order is direct_playback.url, then url, then directUpstreamUrl;
                            // request headers are read only from direct_playback.
                            JSONObject directPlay = s.optJSONObject("direct_playback");
                            if (directPlay != null) {
                                streamUrl = directPlay.optString("url", "");
                                JSONObject hObj = directPlay.optJSONObject("headers");
                                if (hObj != null) {
                                    for (java.util.Iterator<String> keys = hObj.keys(); keys.hasNext(); ) {
                                        String k = keys.next();
                                        item.headers.put(k, hObj.optString(k));
                                    }
                                }
                            }
                            if (streamUrl.isEmpty()) {
                                streamUrl = s.optString("url", s.optString("directUpstreamUrl", ""));
                            }
                            item.url = streamUrl;

                            // Proxy URL order is proxy_playback.url, then proxyPlayUrl; it stays
                            // "" when neither is present.
                            JSONObject proxyPlay = s.optJSONObject("proxy_playback");
                            if (proxyPlay != null) {
                                item.proxyUrl = proxyPlay.optString("url", "");
                            }
                            if (item.proxyUrl.isEmpty()) {
                                item.proxyUrl = s.optString("proxyPlayUrl", "");
                            }

                            // Entries with neither URL are dropped; the rest are grouped by exact
                            // provider string, and groups keep the order of their first stream.
                            if (!item.url.isEmpty() || !item.proxyUrl.isEmpty()) {
                                streamList.add(item);

                                ProviderGroup group = groupMap.get(item.provider);
                                if (group == null) {
                                    group = new ProviderGroup();
                                    group.providerName = item.provider;
                                    groupMap.put(item.provider, group);
                                    providerGroups.add(group);
                                }
                                group.streams.add(item);
                            }
                        }
                    }

                    // Summarize audio & quality options in each group's subtitle line
                    for (ProviderGroup pg : providerGroups) {
                        int qualityCount = pg.streams.size();
                        boolean hasAudioMulti = false;
                        for (StreamItem si : pg.streams) {
                            String lbl = si.label != null ? si.label.toLowerCase() : "";
                            // A label naming any of these five languages switches to the
                            // multi-audio wording, for example 3 streams give "3 Audio & Quality
                            // options (Hindi, Eng...)".
                            if (lbl.contains("hindi") || lbl.contains("spanish") || lbl.contains("english") || lbl.contains("tamil") || lbl.contains("telugu")) {
                                hasAudioMulti = true;
                                break;
                            }
                        }
                        if (hasAudioMulti) {
                            pg.subtitle = qualityCount + " Audio & Quality options (Hindi, Eng...)";
                        } else if (qualityCount > 1) {
                            pg.subtitle = qualityCount + " Qualities (1080p, 720p, 480p)";
                        } else {
                            pg.subtitle = pg.streams.get(0).quality + " Ultra-Fast Stream";
                        }
                    }

                    // Selection and playback must run on the UI thread because they touch views
                    // and the VideoView.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (providerGroups.isEmpty()) {
                                showUnavailableOverlay();
                                return;
                            }
                            // Starts at the first stream of the first group and resets the failure
                            // count for this new list.
                            currentGroupIndex = 0;
                            currentStreamInGroupIndex = 0;
                            failedServerCount = 0;
                            
                            // If user is NOT VIP, skip 4K links and find first non-4K quality!
                            if (!isUserVip) {
                                boolean foundNon4k = false;
                                for (int i = 0; i < providerGroups.size(); i++) {
                                    ProviderGroup pg = providerGroups.get(i);
                                    for (int j = 0; j < pg.streams.size(); j++) {
                                        if (!pg.streams.get(j).is4k) {
                                            currentGroupIndex = i;
                                            currentStreamInGroupIndex = j;
                                            foundNon4k = true;
                                            break;
                                        }
                                    }
                                    if (foundNon4k) break;
                                }
                            }
                            
                            startPlaybackForCurrentSelection(0);
                        }
                    });

                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUnavailableOverlay();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns null when either index is outside the current lists.
     */
    private StreamItem getCurrentStream() {
        if (currentGroupIndex < providerGroups.size()) {
            ProviderGroup group = providerGroups.get(currentGroupIndex);
            if (currentStreamInGroupIndex < group.streams.size()) {
                return group.streams.get(currentStreamInGroupIndex);
            }
        }
        return null;
    }

    /**
     * Builds the quality pill text from quality plus a language guessed from the label; "Hindi
     * 720p" with quality "720p" gives "⚙️ 720p · Hindi". Checks run in order and the first match
     * wins.
     */
    private String formatQualityButtonLabel(StreamItem stream) {
        if (stream == null) return "⚙️ Quality";
        String lbl = stream.label != null ? stream.label : "";
        // A null quality is shown as 1080p.
        String q = stream.quality != null ? stream.quality : "1080p";
        String lower = lbl.toLowerCase();

        if (lower.contains("hindi")) {
            return "⚙️ " + q + " · Hindi";
        } else if (lower.contains("spanish") || lower.contains("español")) {
            return "⚙️ " + q + " · Spanish";
        } else if (lower.contains("english") || lower.contains("eng")) {
            return "⚙️ " + q + " · English";
        } else if (lower.contains("tamil")) {
            return "⚙️ " + q + " · Tamil";
        } else if (lower.contains("telugu")) {
            return "⚙️ " + q + " · Telugu";
        }
        return "⚙️ " + q;
    }

    /**
     * Plays the stream that the two indices point to, starting at seekMs once prepared; it also
     * installs the prepare, error and completion listeners for that stream.
     */
    private void startPlaybackForCurrentSelection(int seekMs) {
        StreamItem stream = getCurrentStream();
        if (stream == null) {
            showUnavailableOverlay();
            return;
        }

        // VIP gate check for premium 4K content!
        if (stream.is4k && !isUserVip) {
            loadingSpinner.setVisibility(View.GONE);
            showVipDialog(stream.provider + " · " + (stream.quality != null && !stream.quality.isEmpty() ? stream.quality : "4K UHD"));
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        // Update Server button display
        serverBtn.setText("⚡ " + stream.provider);
        qualityBtn.setText(formatQualityButtonLabel(stream));

        // The direct URL is preferred, and the proxy URL is used only when the direct one is
        // empty.
        String playUrl = !stream.url.isEmpty() ? stream.url : stream.proxyUrl;

        // Releases the previous player before the new source is set.
        videoView.stopPlayback();
        // The header map from direct_playback is passed with the URI so the media player sends
        // those headers with its requests.
        videoView.setVideoURI(Uri.parse(playUrl), stream.headers);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                activeMediaPlayer = mp;
                // A successful prepare means this server works, so the failure count starts over.
                failedServerCount = 0;
                // Audio tracks are scanned and an AAC track may be selected before playback
                // starts.
                setupAudioTracks(mp);
                videoView.setVideoDimensions(mp.getVideoWidth(), mp.getVideoHeight());
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        videoView.setVideoDimensions(width, height);
                    }
                });
                loadingSpinner.setVisibility(View.GONE);
                playPauseBtn.setText("⏸");
                // Zero means start from the beginning; server and quality switches pass the old
                // position to keep playing where it left off.
                if (seekMs > 0) videoView.seekTo(seekMs);
                videoView.start();
                handler.post(updateProgressRunnable);
                resetHideTimer();
            }
        });

        // Returning true marks the error as handled, so VideoView does not show its own error
        // dialog and the completion listener is not called.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                loadingSpinner.setVisibility(View.GONE);
                Toast.makeText(PlayerActivity.this, stream.provider + " stream failed, cycling next...", Toast.LENGTH_SHORT).show();
                cycleNextServer();
                return true;
            }
        });

        // At the end of a tv episode it moves to the next episode and fetches streams again; for
        // movies, playback simply stops.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if ("tv".equalsIgnoreCase(mediaType)) {
                    // The number is increased without a check against the season's episode count.
                    episodeNum++;
                    subTitleView.setText("Season " + seasonNum + " · Episode " + episodeNum);
                    Toast.makeText(PlayerActivity.this, "Next Episode: " + episodeNum, Toast.LENGTH_SHORT).show();
                    loadSubtitlesAsync();
                    fetchStreamsAndPlay();
                }
            }
        });
    }

    /**
     * Moves to the first stream of the next provider group; with 3 groups starting at 0, failures
     * move it 0→1→2, and the third failure reaches count 3 and shows the overlay, so each group is
     * tried once.
     */
    private void cycleNextServer() {
        if (providerGroups.isEmpty()) return;
        if (++failedServerCount >= providerGroups.size()) {
            showUnavailableOverlay();
            return;
        }
        currentGroupIndex = (currentGroupIndex + 1) % providerGroups.size();
        currentStreamInGroupIndex = 0;
        startPlaybackForCurrentSelection(0);
    }

    private void openInExternalPlayer() {
        StreamItem stream = getCurrentStream();
        String urlToOpen = "";
        if (stream != null) {
            urlToOpen = !stream.url.isEmpty() ? stream.url : stream.proxyUrl;
        }
        if (urlToOpen.isEmpty()) {
            urlToOpen = "https://player.streamapp.example/app/play.php?tmdb=" + tmdbId + "&type=" + mediaType;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(urlToOpen), "video/*");
        // NEW_TASK starts the other app in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "No external player (VLC / MX) found", Toast.LENGTH_SHORT).show();
        }
    }

    // --- SERVER & QUALITY SELECTION DIALOGS ---
    private void showVipDialog(String qualityLabel) {
        final Dialog dialog = new Dialog(PlayerActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        LinearLayout container = new LinearLayout(PlayerActivity.this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setPadding(dp(26), dp(22), dp(26), dp(24));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#f8141210"));
        bg.setCornerRadius(dp(22));
        bg.setStroke(dp(2), Color.parseColor("#f59e0b")); // Crown gold border
        container.setBackground(bg);

        // Fixed 380 dp width keeps the card narrow on wide landscape screens.
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(dp(380), ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(containerParams);

        // Crown
        TextView crownIcon = new TextView(PlayerActivity.this);
        crownIcon.setText("👑");
        crownIcon.setTextSize(36);
        crownIcon.setGravity(Gravity.CENTER);
        container.addView(crownIcon);

        // Header
        TextView title = new TextView(PlayerActivity.this);
        title.setText("VIP Membership Required");
        title.setTextColor(Color.parseColor("#fbbf24")); // gold
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(8), 0, dp(8));
        container.addView(title);

        TextView msg = new TextView(PlayerActivity.this);
        msg.setText(qualityLabel + " is exclusively available for JalneTor VIP Members.\nUpgrade today for bufferless 4K UHD (2160p) playback, dedicated 10Gbps Pahe cloud nodes, multi-audio, and ad-free viewing!");
        msg.setTextColor(Color.parseColor("#d1d5db"));
        msg.setTextSize(12);
        msg.setGravity(Gravity.CENTER);
        msg.setLineSpacing(dp(3), 1.0f);
        container.addView(msg);

        // Upgrade button
        Button upgradeBtn = new Button(PlayerActivity.this);
        upgradeBtn.setText("Unlock 4K with VIP Pass 👑");
        upgradeBtn.setTextSize(14);
        upgradeBtn.setTextColor(Color.BLACK);
        upgradeBtn.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable upgradeDraw = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.parseColor("#f59e0b"), Color.parseColor("#d97706")});
        upgradeDraw.setCornerRadius(dp(14));
        upgradeBtn.setBackground(upgradeDraw);
        LinearLayout.LayoutParams upParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        upParams.setMargins(0, dp(18), 0, dp(8));
        upgradeBtn.setLayoutParams(upParams);
        // Dismisses first, then opens the page in a browser; failures to start it are ignored.
        upgradeBtn.setOnClickListener(v -> {
            dialog.dismiss();
            try {
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://streamapp.example/subscription"));
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);
            } catch (Exception e) {}
        });
        container.addView(upgradeBtn);

        // Close to watch low quality
        Button closeBtn = new Button(PlayerActivity.this);
        closeBtn.setText("Continue in 1080p Full HD");
        closeBtn.setTextSize(12);
        closeBtn.setTextColor(Color.parseColor("#9ca3af"));
        GradientDrawable closeDraw = new GradientDrawable();
        closeDraw.setColor(Color.parseColor("#22ffffff"));
        closeDraw.setCornerRadius(dp(12));
        closeBtn.setBackground(closeDraw);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(38));
        closeBtn.setLayoutParams(closeParams);
        // Switches to the first non-4K stream of the current group, keeping the position if
        // something is playing; if the group has only 4K streams, the dialog just closes.
        closeBtn.setOnClickListener(v -> {
            dialog.dismiss();
            StreamItem gated = getCurrentStream();
            if (gated == null || !gated.is4k) return;
            List<StreamItem> group = providerGroups.get(currentGroupIndex).streams;
            for (int j = 0; j < group.size(); j++) {
                if (!group.get(j).is4k) {
                    currentStreamInGroupIndex = j;
                    // A playing position is read now, so a source that is still playing continues
                    // from the same point on the new stream.
                    startPlaybackForCurrentSelection(videoView.isPlaying() ? videoView.getCurrentPosition() : 0);
                    return;
                }
            }
        });
        container.addView(closeBtn);

        dialog.setContentView(container);
        dialog.show();
    }
    /**
     * Lists each provider group with its summary line, a 4K badge and an active mark; tapping
     * another group plays its first stream from the current position.
     */
    private void showServerDialog() {
        if (providerGroups.isEmpty()) {
            Toast.makeText(this, "Resolving servers, please wait...", Toast.LENGTH_SHORT).show();
            return;
        }

        final Dialog dialog = new Dialog(PlayerActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Premium Liquid Glass Container
        LinearLayout container = new LinearLayout(PlayerActivity.this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(20), dp(18), dp(20), dp(18));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#f0111116")); // Dark glass body
        bg.setCornerRadius(dp(18));
        bg.setStroke(dp(1), Color.parseColor("#33ffffff"));
        container.setBackground(bg);

        // Sleek Header
        LinearLayout header = new LinearLayout(PlayerActivity.this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView headerIcon = new TextView(PlayerActivity.this);
        headerIcon.setText("⚡");
        headerIcon.setTextSize(22);
        headerIcon.setPadding(0, 0, dp(10), 0);
        header.addView(headerIcon);

        LinearLayout headerText = new LinearLayout(PlayerActivity.this);
        headerText.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams hParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        headerText.setLayoutParams(hParams);

        TextView title = new TextView(PlayerActivity.this);
        title.setText("Select Streaming Server");
        title.setTextColor(Color.WHITE);
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        headerText.addView(title);

        TextView subtitle = new TextView(PlayerActivity.this);
        subtitle.setText("Fast CDN servers with multi-audio & quality");
        subtitle.setTextColor(Color.parseColor("#9e9ea7"));
        subtitle.setTextSize(11);
        headerText.addView(subtitle);
        header.addView(headerText);

        Button closeBtn = createGlassPillButton("✕", 13, dp(32), dp(32));
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        header.addView(closeBtn);
        container.addView(header);

        // Scrollable Options
        ScrollView scroll = new ScrollView(PlayerActivity.this);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(dp(400), dp(220));
        scrollParams.setMargins(0, dp(14), 0, 0);
        scroll.setLayoutParams(scrollParams);

        LinearLayout optionsContainer = new LinearLayout(PlayerActivity.this);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < providerGroups.size(); i++) {
            final int grpIdx = i;
            final ProviderGroup grp = providerGroups.get(i);
            // The active row is the group whose index equals currentGroupIndex.
            boolean active = (i == currentGroupIndex);
            // A group is marked 4K when any one of its streams is 4K, even if it also has lower
            // qualities.
            boolean has4k = grp.has4k();

            LinearLayout item = new LinearLayout(PlayerActivity.this);
            item.setOrientation(LinearLayout.HORIZONTAL);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(14), dp(10), dp(14), dp(10));
            LinearLayout.LayoutParams itemP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemP.setMargins(0, 0, 0, dp(8));
            item.setLayoutParams(itemP);

            GradientDrawable itemBg = new GradientDrawable();
            itemBg.setColor(active ? Color.parseColor("#33e50914") : (has4k ? Color.parseColor("#2220180a") : Color.parseColor("#1a252535")));
            itemBg.setCornerRadius(dp(10));
            if (active) itemBg.setStroke(dp(1), Color.parseColor("#e50914"));
            else if (has4k) itemBg.setStroke(dp(1), Color.parseColor("#66f59e0b")); // gold border if 4K
            item.setBackground(itemBg);

            LinearLayout col = new LinearLayout(PlayerActivity.this);
            col.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams colP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            col.setLayoutParams(colP);

            TextView label = new TextView(PlayerActivity.this);
            label.setText(grp.providerName + (has4k ? "  👑 VIP 4K" : ""));
            label.setTextColor(has4k ? Color.parseColor("#fbbf24") : Color.WHITE);
            label.setTextSize(13);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            col.addView(label);

            TextView sub = new TextView(PlayerActivity.this);
            sub.setText(grp.subtitle != null ? grp.subtitle : "Ultra-Fast CDN Stream");
            sub.setTextColor(Color.parseColor("#8e8e93"));
            sub.setTextSize(10);
            col.addView(sub);
            item.addView(col);

            TextView status = new TextView(PlayerActivity.this);
            status.setText(active ? "✓ Active" : "⚡ Switch");
            status.setTextColor(active ? Color.parseColor("#22c55e") : Color.parseColor("#a1a1aa"));
            status.setTextSize(11);
            status.setTypeface(Typeface.DEFAULT_BOLD);
            item.addView(status);

            // Tapping the active group only closes the dialog; another group starts at stream 0
            // and keeps the position when video is playing, otherwise starts from 0.
            item.setOnClickListener(v -> {
                dialog.dismiss();
                if (grpIdx != currentGroupIndex) {
                    int pos = (videoView != null && videoView.isPlaying()) ? videoView.getCurrentPosition() : 0;
                    currentGroupIndex = grpIdx;
                    currentStreamInGroupIndex = 0;
                    startPlaybackForCurrentSelection(pos);
                    Toast.makeText(PlayerActivity.this, "⚡ Switched to " + grp.providerName, Toast.LENGTH_SHORT).show();
                }
            });
            optionsContainer.addView(item);
        }

        scroll.addView(optionsContainer);
        container.addView(scroll);
        dialog.setContentView(container);
        dialog.show();
    }

    /**
     * Lists the streams of the current group; 4K rows are locked for non-VIP users and open the
     * VIP dialog when tapped.
     */
    private void showQualityDialog() {
        if (providerGroups.isEmpty() || currentGroupIndex >= providerGroups.size()) {
            Toast.makeText(this, "No streams available", Toast.LENGTH_SHORT).show();
            return;
        }

        ProviderGroup currentGroup = providerGroups.get(currentGroupIndex);
        final Dialog dialog = new Dialog(PlayerActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        LinearLayout container = new LinearLayout(PlayerActivity.this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(20), dp(18), dp(20), dp(18));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#f0111116"));
        bg.setCornerRadius(dp(18));
        bg.setStroke(dp(1), Color.parseColor("#33ffffff"));
        container.setBackground(bg);

        // Sleek Header
        LinearLayout header = new LinearLayout(PlayerActivity.this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView headerIcon = new TextView(PlayerActivity.this);
        headerIcon.setText("⚙️");
        headerIcon.setTextSize(22);
        headerIcon.setPadding(0, 0, dp(10), 0);
        header.addView(headerIcon);

        LinearLayout headerText = new LinearLayout(PlayerActivity.this);
        headerText.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams hParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        headerText.setLayoutParams(hParams);

        TextView title = new TextView(PlayerActivity.this);
        title.setText(currentGroup.providerName + " — Quality & Audio");
        title.setTextColor(Color.WHITE);
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        headerText.addView(title);

        TextView subtitle = new TextView(PlayerActivity.this);
        subtitle.setText("Select video resolution or audio track");
        subtitle.setTextColor(Color.parseColor("#9e9ea7"));
        subtitle.setTextSize(11);
        headerText.addView(subtitle);
        header.addView(headerText);

        Button closeBtn = createGlassPillButton("✕", 13, dp(32), dp(32));
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        header.addView(closeBtn);
        container.addView(header);

        // Scrollable Options
        ScrollView scroll = new ScrollView(PlayerActivity.this);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(dp(400), dp(220));
        scrollParams.setMargins(0, dp(14), 0, 0);
        scroll.setLayoutParams(scrollParams);

        LinearLayout optionsContainer = new LinearLayout(PlayerActivity.this);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < currentGroup.streams.size(); i++) {
            final int streamIdx = i;
            final StreamItem item = currentGroup.streams.get(i);
            boolean active = (i == currentStreamInGroupIndex);

            LinearLayout row = new LinearLayout(PlayerActivity.this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(14), dp(10), dp(14), dp(10));
            LinearLayout.LayoutParams rowP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowP.setMargins(0, 0, 0, dp(8));
            row.setLayoutParams(rowP);

            GradientDrawable rowBg = new GradientDrawable();
            rowBg.setColor(active ? Color.parseColor("#33e50914") : (item.is4k ? Color.parseColor("#2220180a") : Color.parseColor("#1a252535")));
            rowBg.setCornerRadius(dp(10));
            if (active) rowBg.setStroke(dp(1), Color.parseColor("#e50914"));
            else if (item.is4k) rowBg.setStroke(dp(1), Color.parseColor("#66f59e0b")); // gold border for 4K
            row.setBackground(rowBg);

            LinearLayout col = new LinearLayout(PlayerActivity.this);
            col.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams colP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            col.setLayoutParams(colP);

            TextView primary = new TextView(PlayerActivity.this);
            // Uses the label when present, otherwise "<quality> Stream".
            primary.setText(item.label != null && !item.label.isEmpty() ? item.label : item.quality + " Stream");
            primary.setTextColor(item.is4k ? Color.parseColor("#fbbf24") : Color.WHITE);
            primary.setTextSize(13);
            primary.setTypeface(Typeface.DEFAULT_BOLD);
            col.addView(primary);

            TextView qual = new TextView(PlayerActivity.this);
            qual.setText(item.quality + (item.is4k ? " · 👑 VIP 4K Ultra HD" : " · High Speed Direct"));
            qual.setTextColor(Color.parseColor("#8e8e93"));
            qual.setTextSize(10);
            col.addView(qual);
            row.addView(col);

            TextView selector = new TextView(PlayerActivity.this);
            // Active takes precedence, so a 4K row that is already playing shows "Playing" rather
            // than the lock.
            if (active) {
                selector.setText("✓ Playing");
                selector.setTextColor(Color.parseColor("#22c55e"));
            } else if (item.is4k && !isUserVip) {
                selector.setText("🔒 4K VIP");
                selector.setTextColor(Color.parseColor("#f59e0b"));
            } else {
                selector.setText("Select");
                selector.setTextColor(Color.parseColor("#a1a1aa"));
            }
            selector.setTextSize(11);
            selector.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(selector);

            // Non-VIP taps on 4K go to the VIP dialog; another stream switches and keeps the
            // position when playing, and tapping the active row does nothing more.
            row.setOnClickListener(v -> {
                dialog.dismiss();
                if (item.is4k && !isUserVip) {
                    showVipDialog(item.provider + " · " + item.quality);
                    return;
                }
                if (streamIdx != currentStreamInGroupIndex) {
                    int pos = (videoView != null && videoView.isPlaying()) ? videoView.getCurrentPosition() : 0;
                    currentStreamInGroupIndex = streamIdx;
                    startPlaybackForCurrentSelection(pos);
                    Toast.makeText(PlayerActivity.this, "Switched to " + item.label, Toast.LENGTH_SHORT).show();
                }
            });
            optionsContainer.addView(row);
        }

        scroll.addView(optionsContainer);
        container.addView(scroll);
        dialog.setContentView(container);
        dialog.show();
    }

    // --- GORGEOUS MULTILINGUAL SUBTITLES ENGINE ---
    private void showSubtitlesDialog() {
        final Dialog dialog = new Dialog(PlayerActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout container = new LinearLayout(PlayerActivity.this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(20), dp(18), dp(20), dp(18));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#f0111116"));
        bg.setCornerRadius(dp(18));
        bg.setStroke(dp(1), Color.parseColor("#33ffffff"));
        container.setBackground(bg);

        // Header
        LinearLayout header = new LinearLayout(PlayerActivity.this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView headerIcon = new TextView(PlayerActivity.this);
        headerIcon.setText("💬");
        headerIcon.setTextSize(22);
        headerIcon.setPadding(0, 0, dp(10), 0);
        header.addView(headerIcon);

        LinearLayout headerText = new LinearLayout(PlayerActivity.this);
        headerText.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams hParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        headerText.setLayoutParams(hParams);

        TextView title = new TextView(PlayerActivity.this);
        title.setText("Subtitles & Captions");
        title.setTextColor(Color.WHITE);
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        headerText.addView(title);

        TextView subtitle = new TextView(PlayerActivity.this);
        subtitle.setText("Real multi-language subtitles from OpenSubtitles");
        subtitle.setTextColor(Color.parseColor("#9e9ea7"));
        subtitle.setTextSize(11);
        headerText.addView(subtitle);
        header.addView(headerText);

        Button closeBtn = createGlassPillButton("✕", 13, dp(32), dp(32));
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        header.addView(closeBtn);
        container.addView(header);

        ScrollView scroll = new ScrollView(PlayerActivity.this);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(dp(380), dp(220));
        scrollParams.setMargins(0, dp(14), 0, 0);
        scroll.setLayoutParams(scrollParams);

        LinearLayout optionsContainer = new LinearLayout(PlayerActivity.this);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);

        // OFF Option
        LinearLayout offRow = new LinearLayout(PlayerActivity.this);
        offRow.setOrientation(LinearLayout.HORIZONTAL);
        offRow.setGravity(Gravity.CENTER_VERTICAL);
        offRow.setPadding(dp(14), dp(10), dp(14), dp(10));
        LinearLayout.LayoutParams offP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        offP.setMargins(0, 0, 0, dp(8));
        offRow.setLayoutParams(offP);
        GradientDrawable offBg = new GradientDrawable();
        offBg.setColor(isSubtitlesOff ? Color.parseColor("#33e50914") : Color.parseColor("#1a252535"));
        offBg.setCornerRadius(dp(10));
        if (isSubtitlesOff) offBg.setStroke(dp(1), Color.parseColor("#e50914"));
        offRow.setBackground(offBg);

        TextView lblOff = new TextView(PlayerActivity.this);
        lblOff.setText("🚫 Off (Disable Subtitles)");
        lblOff.setTextColor(Color.WHITE);
        lblOff.setTextSize(13);
        LinearLayout.LayoutParams offLP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        lblOff.setLayoutParams(offLP);
        offRow.addView(lblOff);

        TextView selMark = new TextView(PlayerActivity.this);
        selMark.setText(isSubtitlesOff ? "✓" : "");
        selMark.setTextColor(Color.parseColor("#e50914"));
        selMark.setTextSize(14);
        selMark.setTypeface(Typeface.DEFAULT_BOLD);
        offRow.addView(selMark);
        // Clearing the cue list under its lock, together with the flag, makes checkSubtitle hide
        // the overlay on the next tick.
        offRow.setOnClickListener(v -> {
            isSubtitlesOff = true;
            synchronized (subtitleCues) { subtitleCues.clear(); }
            if (subtitleOverlay != null) subtitleOverlay.setVisibility(View.GONE);
            dialog.dismiss();
            Toast.makeText(PlayerActivity.this, "Subtitles Disabled", Toast.LENGTH_SHORT).show();
        });
        optionsContainer.addView(offRow);

        // List all available subtitle tracks
        synchronized (availableSubtitleTracks) {
            for (int i = 0; i < availableSubtitleTracks.size(); i++) {
                final SubTrackItem track = availableSubtitleTracks.get(i);
                // A row is active only when subtitles are on and its src equals the chosen src.
                boolean active = !isSubtitlesOff && track.src != null && track.src.equals(activeSubtitleTrackSrc);

                LinearLayout row = new LinearLayout(PlayerActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(14), dp(10), dp(14), dp(10));
                LinearLayout.LayoutParams rP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rP.setMargins(0, 0, 0, dp(8));
                row.setLayoutParams(rP);

                GradientDrawable rBg = new GradientDrawable();
                rBg.setColor(active ? Color.parseColor("#33e50914") : Color.parseColor("#1a252535"));
                rBg.setCornerRadius(dp(10));
                if (active) rBg.setStroke(dp(1), Color.parseColor("#e50914"));
                row.setBackground(rBg);

                TextView tLbl = new TextView(PlayerActivity.this);
                // Shows the label with the upper-cased language code, for example "📝 English
                // (EN)".
                tLbl.setText("📝 " + track.label + " (" + track.lang.toUpperCase() + ")");
                tLbl.setTextColor(Color.WHITE);
                tLbl.setTextSize(13);
                LinearLayout.LayoutParams tLP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                tLbl.setLayoutParams(tLP);
                row.addView(tLbl);

                TextView tMark = new TextView(PlayerActivity.this);
                tMark.setText(active ? "✓" : "");
                tMark.setTextColor(Color.parseColor("#e50914"));
                tMark.setTextSize(14);
                tMark.setTypeface(Typeface.DEFAULT_BOLD);
                row.addView(tMark);

                // Choosing a track turns subtitles back on and fetches that track; the cue list is
                // replaced once parsing finishes.
                row.setOnClickListener(v -> {
                    isSubtitlesOff = false;
                    activeSubtitleTrackSrc = track.src;
                    fetchVttDirect(track.src);
                    dialog.dismiss();
                    Toast.makeText(PlayerActivity.this, "Subtitles: " + track.label, Toast.LENGTH_SHORT).show();
                });
                optionsContainer.addView(row);
            }
        }

        scroll.addView(optionsContainer);
        container.addView(scroll);
        dialog.setContentView(container);
        dialog.show();
    }

    /**
     * Fetches the subtitle track list for the current id and episode, stores it, and auto-loads an
     * English track, or else the first track, unless subtitles are off.
     */
    private void loadSubtitlesAsync() {
        if (tmdbId <= 0) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String mType = "tv".equalsIgnoreCase(mediaType) ? "series" : "movie";
                    // tv requests send season and episode in both parameter spellings.
                    String sParams = "tv".equalsIgnoreCase(mediaType)
                            ? "&s=" + seasonNum + "&e=" + episodeNum + "&season=" + seasonNum + "&episode=" + episodeNum : "";
                    
                    String targetUrl = "https://player.streamapp.example/app/subtitles.php?tmdb=" + tmdbId + "&type=" + mType + sParams;
                    URL url = new URL(targetUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36");
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);

                    // Reads the whole JSON body as one string; line breaks are dropped, which JSON
                    // parsing does not need.
                    java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();

                    JSONObject json = new JSONObject(sb.toString());
                    JSONArray subsArr = json.optJSONArray("subtitles");

                    // The list is cleared and refilled under its lock so the dialog never iterates
                    // a half-built list.
                    synchronized (availableSubtitleTracks) {
                        availableSubtitleTracks.clear();
                        if (subsArr != null && subsArr.length() > 0) {
                            for (int i = 0; i < subsArr.length(); i++) {
                                JSONObject sObj = subsArr.getJSONObject(i);
                                SubTrackItem subTrack = new SubTrackItem();
                                subTrack.label = sObj.optString("label", "Track " + (i+1));
                                subTrack.lang = sObj.optString("lang", "en");
                                String rawSrc = sObj.optString("src", "");
                                // Relative sources are made absolute against the player app base;
                                // empty sources stay empty.
                                if (!rawSrc.isEmpty() && !rawSrc.startsWith("http")) {
                                    rawSrc = "https://player.streamapp.example/app/" + rawSrc;
                                }
                                subTrack.src = rawSrc;
                                availableSubtitleTracks.add(subTrack);
                            }
                        }
                    }

                    // Default load english VTT if found
                    if (!isSubtitlesOff && subsArr != null && subsArr.length() > 0) {
                        String chosenSrc = null;
                        for (int i = 0; i < subsArr.length(); i++) {
                            JSONObject sObj = subsArr.getJSONObject(i);
                            if ("en".equalsIgnoreCase(sObj.optString("lang"))) {
                                chosenSrc = sObj.optString("src");
                                break;
                            }
                        }
                        if (chosenSrc == null) {
                            chosenSrc = subsArr.getJSONObject(0).optString("src");
                        }
                        
                        // An empty src skips loading and leaves the chosen track as it was.
                        if (chosenSrc != null && !chosenSrc.isEmpty()) {
                            if (!chosenSrc.startsWith("http")) {
                                chosenSrc = "https://player.streamapp.example/app/" + chosenSrc;
                            }
                            activeSubtitleTrackSrc = chosenSrc;
                            fetchVttDirect(chosenSrc);
                        }
                    }
                } catch (Exception e) {}
            }
        }).start();
    }

    /**
     * Downloads a WebVTT or SRT file on a background thread and hands the text to parseVttText.
     */
    private void fetchVttDirect(final String vttUrlStr) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String fullUrl = vttUrlStr;
                    // The same relative-to-absolute rule as in loadSubtitlesAsync, for callers
                    // that pass a relative src.
                    if (!fullUrl.startsWith("http")) fullUrl = "https://player.streamapp.example/app/" + fullUrl;

                    URL url = new URL(fullUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36");
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);

                    java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder vttData = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line terminators, so "\n" is added back; the parser needs
                        // blank lines to tell cues apart.
                        vttData.append(line).append("\n");
                    }
                    reader.close();

                    parseVttText(vttData.toString());
                } catch (Exception e) {}
            }
        }).start();
    }

    /**
     * Parses cues into a new list and swaps it into subtitleCues under the lock, so checkSubtitle
     * never sees a partial list. A timing line opens a cue, text lines are appended, and a blank
     * line closes it.
     */
    private void parseVttText(String rawVtt) {
        if (rawVtt == null || rawVtt.trim().isEmpty()) return;
        try {
            List<SubCue> newCues = new ArrayList<>();
            String[] lines = rawVtt.split("\\r?\\n");
            SubCue currentCue = null;
            // Accepts an optional hours field and either "." or "," before the milliseconds, so
            // both "00:01:02.500 --> 00:01:04.000" and the SRT form "00:01:02,500 -->
            // 00:01:04,000" match.
            Pattern timeP = Pattern.compile("((?:(?:\\d+:)?\\d{1,2}:\\d{2})[.,]\\d{3})\\s*-->\\s*((?:(?:\\d+:)?\\d{1,2}:\\d{2})[.,]\\d{3})");

            for (String ln : lines) {
                ln = ln.trim();
                if (ln.isEmpty()) {
                    if (currentCue != null && currentCue.text != null && !currentCue.text.isEmpty()) {
                        newCues.add(currentCue);
                    }
                    currentCue = null;
                    continue;
                }
                // Only the keyword line itself is skipped; the body lines of NOTE or STYLE blocks
                // are ignored because no cue is open then.
                if (ln.startsWith("WEBVTT") || ln.startsWith("NOTE") || ln.startsWith("STYLE") || ln.startsWith("REGION")) continue;
                Matcher m = timeP.matcher(ln);
                if (m.find()) {
                    // A cue still open when the next timing line arrives is saved, so cues work
                    // even without a blank line between them.
                    if (currentCue != null && currentCue.text != null && !currentCue.text.isEmpty()) {
                        newCues.add(currentCue);
                    }
                    currentCue = new SubCue();
                    currentCue.startMs = parseTimestampToMs(m.group(1));
                    currentCue.endMs = parseTimestampToMs(m.group(2));
                    currentCue.text = "";
                } else {
                    // Lines made only of digits are treated as SRT index lines and skipped, so a
                    // caption whose whole text is a number is dropped too; text before any timing
                    // line is ignored.
                    if (currentCue != null && !ln.matches("^\\d+$")) {
                        String cleanLn = cleanSubtitleText(ln);
                        if (!cleanLn.isEmpty()) {
                            // Multi-line captions keep their line breaks, so two lines show
                            // stacked in the overlay.
                            currentCue.text = currentCue.text.isEmpty() ? cleanLn : currentCue.text + "\n" + cleanLn;
                        }
                    }
                }
            }
            // Saves the last cue when the file does not end in a blank line.
            if (currentCue != null && currentCue.text != null && !currentCue.text.isEmpty()) {
                newCues.add(currentCue);
            }

            synchronized (subtitleCues) {
                subtitleCues.clear();
                subtitleCues.addAll(newCues);
            }
        } catch (Exception e) {}
    }

    /**
     * Removes markup tags first and then decodes a few HTML entities, so "&lt;b&gt;" shows as the
     * literal text "<b>" instead of being removed.
     */
    private String cleanSubtitleText(String raw) {
        if (raw == null) return "";
        return raw.replaceAll("<[^>]*>", "")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&nbsp;", " ")
                .trim();
    }

    /**
     * Converts "h:mm:ss.mmm" or "mm:ss.mmm" to milliseconds; "1:02:03.500" gives (3600 + 120 +
     * 3.5) * 1000 = 3723500, and any parse failure gives 0.
     */
    private long parseTimestampToMs(String ts) {
        try {
            // A comma is turned into a dot first so Double.parseDouble accepts the SRT form.
            ts = ts.trim().replace(',', '.');
            String[] parts = ts.split(":");
            if (parts.length == 3) {
                long h = Long.parseLong(parts[0]);
                long m = Long.parseLong(parts[1]);
                double s = Double.parseDouble(parts[2]);
                return (long) ((h * 3600 + m * 60 + s) * 1000);
            } else if (parts.length == 2) {
                long m = Long.parseLong(parts[0]);
                double s = Double.parseDouble(parts[1]);
                return (long) ((m * 60 + s) * 1000);
            }
        } catch (Exception e) {}
        return 0;
    }

    /**
     * Called from the 350 ms loop; scans the cues in order and shows the first one whose range
     * includes the position, with both ends inclusive.
     */
    private void checkSubtitle(int currentMs) {
        if (isSubtitlesOff) {
            if (subtitleOverlay != null && subtitleOverlay.getVisibility() == View.VISIBLE) {
                subtitleOverlay.setVisibility(View.GONE);
            }
            return;
        }

        SubCue visibleCue = null;
        synchronized (subtitleCues) {
            for (int i = 0; i < subtitleCues.size(); i++) {
                SubCue c = subtitleCues.get(i);
                // With overlapping cues, only the earliest one in list order is shown.
                if (currentMs >= c.startMs && currentMs <= c.endMs) {
                    visibleCue = c;
                    break;
                }
            }
        }

        if (visibleCue != null && visibleCue.text != null && !visibleCue.text.isEmpty()) {
            if (subtitleOverlay != null) {
                subtitleOverlay.setVisibility(View.VISIBLE);
                // Raised to the top on each update so views brought forward later, such as the
                // episodes panel, cannot hide the text.
                subtitleOverlay.bringToFront();
                subtitleOverlay.setText(visibleCue.text);
            }
        } else {
            if (subtitleOverlay != null && subtitleOverlay.getVisibility() == View.VISIBLE) {
                subtitleOverlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One subtitle track from the list endpoint; src is made absolute when loaded.
     */
    public static class SubTrackItem { public String label; public String src; public String lang; }
    /**
     * One parsed caption; times are in milliseconds from the start of the media.
     */
    public static class SubCue { public long startMs; public long endMs; public String text; }

    // --- EPISODES SELECTION DIALOG ---
    private void showEpisodesDialog() {
        final Dialog dialog = new Dialog(PlayerActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout container = new LinearLayout(PlayerActivity.this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(20), dp(18), dp(20), dp(18));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#f0111116"));
        bg.setCornerRadius(dp(18));
        bg.setStroke(dp(1), Color.parseColor("#33ffffff"));
        container.setBackground(bg);

        // Header
        LinearLayout header = new LinearLayout(PlayerActivity.this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView headerIcon = new TextView(PlayerActivity.this);
        headerIcon.setText("📑");
        headerIcon.setTextSize(22);
        headerIcon.setPadding(0, 0, dp(10), 0);
        header.addView(headerIcon);

        LinearLayout headerText = new LinearLayout(PlayerActivity.this);
        headerText.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams hParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        headerText.setLayoutParams(hParams);

        TextView title = new TextView(PlayerActivity.this);
        title.setText("Season " + seasonNum + " Episodes");
        title.setTextColor(Color.WHITE);
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        headerText.addView(title);

        TextView sub = new TextView(PlayerActivity.this);
        sub.setText("Select an episode to watch immediately");
        sub.setTextColor(Color.parseColor("#9e9ea7"));
        sub.setTextSize(11);
        headerText.addView(sub);
        header.addView(headerText);

        Button closeBtn = createGlassPillButton("✕", 13, dp(32), dp(32));
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        header.addView(closeBtn);
        container.addView(header);

        // Content list
        ScrollView scroll = new ScrollView(PlayerActivity.this);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(dp(440), dp(260));
        scrollParams.setMargins(0, dp(14), 0, 0);
        scroll.setLayoutParams(scrollParams);

        final LinearLayout listLayout = new LinearLayout(PlayerActivity.this);
        listLayout.setOrientation(LinearLayout.VERTICAL);

        // Rebuilds the list from episodeList; it runs once now and again on the UI thread after a
        // successful fetch.
        Runnable renderEps = new Runnable() {
            @Override
            public void run() {
                listLayout.removeAllViews();
                if (episodeList.isEmpty()) {
                    TextView load = new TextView(PlayerActivity.this);
                    load.setText("Loading episodes...");
                    load.setTextColor(Color.parseColor("#a3a3a3"));
                    load.setTextSize(12);
                    load.setPadding(dp(20), dp(20), dp(20), dp(20));
                    load.setGravity(Gravity.CENTER);
                    listLayout.addView(load);
                    return;
                }

                for (int i = 0; i < episodeList.size(); i++) {
                    final EpisodeItem ep = episodeList.get(i);
                    // The active episode is matched by number against episodeNum.
                    boolean active = (ep.episodeNumber == episodeNum);

                    LinearLayout item = new LinearLayout(PlayerActivity.this);
                    item.setOrientation(LinearLayout.HORIZONTAL);
                    item.setGravity(Gravity.CENTER_VERTICAL);
                    item.setPadding(dp(14), dp(10), dp(14), dp(10));
                    LinearLayout.LayoutParams itemP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    itemP.setMargins(0, 0, 0, dp(8));
                    item.setLayoutParams(itemP);

                    GradientDrawable itemBg = new GradientDrawable();
                    itemBg.setColor(active ? Color.parseColor("#33e50914") : Color.parseColor("#1a252535"));
                    itemBg.setCornerRadius(dp(10));
                    if (active) itemBg.setStroke(dp(1), Color.parseColor("#e50914"));
                    item.setBackground(itemBg);

                    LinearLayout col = new LinearLayout(PlayerActivity.this);
                    col.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams colP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    col.setLayoutParams(colP);

                    TextView epNum = new TextView(PlayerActivity.this);
                    epNum.setText("EPISODE " + ep.episodeNumber);
                    epNum.setTextColor(Color.parseColor("#e50914"));
                    epNum.setTextSize(10);
                    epNum.setTypeface(Typeface.DEFAULT_BOLD);
                    col.addView(epNum);

                    TextView epName = new TextView(PlayerActivity.this);
                    String epTitle = ep.name != null && !ep.name.isEmpty() ? ep.name : "Episode " + ep.episodeNumber;
                    epName.setText(epTitle);
                    epName.setTextColor(Color.WHITE);
                    epName.setTextSize(13);
                    epName.setTypeface(Typeface.DEFAULT_BOLD);
                    col.addView(epName);

                    TextView epSub = new TextView(PlayerActivity.this);
                    // A runtime of 0 or less is shown as "45m".
                    String runtimeStr = ep.runtime > 0 ? ep.runtime + "m" : "45m";
                    epSub.setText(runtimeStr + " • Full HD Ultra-Fast");
                    epSub.setTextColor(Color.parseColor("#8e8e93"));
                    epSub.setTextSize(10);
                    col.addView(epSub);
                    item.addView(col);

                    if (active) {
                        TextView plTag = new TextView(PlayerActivity.this);
                        plTag.setText("▶ PLAYING");
                        plTag.setTextColor(Color.WHITE);
                        plTag.setTextSize(10);
                        plTag.setTypeface(Typeface.DEFAULT_BOLD);
                        plTag.setPadding(dp(8), dp(4), dp(8), dp(4));
                        GradientDrawable tagBg = new GradientDrawable();
                        tagBg.setColor(Color.parseColor("#e50914"));
                        tagBg.setCornerRadius(dp(6));
                        plTag.setBackground(tagBg);
                        item.addView(plTag);
                    }

                    // Picking an episode updates the header and reloads subtitles and streams for
                    // it, even when it is the one already playing.
                    item.setOnClickListener(v -> {
                        dialog.dismiss();
                        episodeNum = ep.episodeNumber;
                        subTitleView.setText("Season " + seasonNum + " · Episode " + episodeNum);
                        Toast.makeText(PlayerActivity.this, "📑 Playing S" + seasonNum + ":E" + episodeNum, Toast.LENGTH_SHORT).show();
                        loadSubtitlesAsync();
                        fetchStreamsAndPlay();
                    });
                    listLayout.addView(item);
                }
            }
        };

        renderEps.run();
        scroll.addView(listLayout);
        container.addView(scroll);

        // Fetch from backend if empty
        if (episodeList.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String targetUrl = "https://player.streamapp.example/app/tmdb.php?action=season&id=" + tmdbId + "&season=" + seasonNum;
                        URL url = new URL(targetUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36");
                        conn.setConnectTimeout(8000);
                        conn.setReadTimeout(8000);

                        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) sb.append(line);
                        reader.close();

                        JSONObject json = new JSONObject(sb.toString());
                        JSONArray eps = json.optJSONArray("episodes");
                        if (eps != null) {
                            episodeList.clear();
                            for (int i = 0; i < eps.length(); i++) {
                                JSONObject eo = eps.getJSONObject(i);
                                EpisodeItem item = new EpisodeItem();
                                item.episodeNumber = eo.optInt("episode_number", i + 1);
                                item.name = eo.optString("name", "Episode " + item.episodeNumber);
                                item.still = eo.optString("still", "");
                                // A missing runtime field defaults to 45 minutes.
                                item.runtime = eo.optInt("runtime", 45);
                                episodeList.add(item);
                            }
                        }
                        runOnUiThread(renderEps);
                    } catch (Exception e) {}
                }
            }).start();
        }

        dialog.setContentView(container);
        dialog.show();
    }

    // --- MULTI-AUDIO / ADVANCED AUDIO TRACKING ---
    private void setupAudioTracks(MediaPlayer mp) {
        if (mp == null) return;
        availableAudioTracks.clear();
        try {
            MediaPlayer.TrackInfo[] tracks = mp.getTrackInfo();
            if (tracks != null) {
                int prioritizedAudioIndex = -1;
                int aacTrackIndex = -1;
                
                for (int i = 0; i < tracks.length; i++) {
                    MediaPlayer.TrackInfo track = tracks[i];
                    if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        AudioTrackInfo info = new AudioTrackInfo();
                        info.trackIndex = i;
                        String lang = track.getLanguage();
                        // A missing, empty or "und" language code is stored as "und".
                        if (lang == null || lang.isEmpty() || "und".equalsIgnoreCase(lang)) {
                            lang = "und";
                        }
                        info.language = lang;
                        
                        // Try extract detailed format
                        try {
                            android.media.MediaFormat fmt = track.getFormat();
                            if (fmt != null) {
                                String mime = fmt.getString(android.media.MediaFormat.KEY_MIME);
                                info.mime = mime != null ? mime : "";
                                if (fmt.containsKey(android.media.MediaFormat.KEY_CHANNEL_COUNT)) {
                                    info.channels = fmt.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT);
                                }
                                // Identify AAC & Dolby tracks
                                if (info.mime.contains("aac") || info.mime.contains("mp4a")) {
                                    info.isAac = true;
                                    if (aacTrackIndex < 0) aacTrackIndex = i;
                                }
                                // "audio/eac3" also contains "ac3", so both Dolby variants and DTS
                                // set the flag.
                                if (info.mime.contains("ac3") || info.mime.contains("eac3") || info.mime.contains("dts")) {
                                    info.isDolby = true;
                                }
                            }
                        } catch (Exception e) {}

                        // Prettify language code
                        String shortLabel = info.language.toUpperCase();
                        if ("ENG".equalsIgnoreCase(shortLabel) || "EN".equalsIgnoreCase(shortLabel)) shortLabel = "English";
                        else if ("HIN".equalsIgnoreCase(shortLabel) || "HI".equalsIgnoreCase(shortLabel)) shortLabel = "Hindi";
                        else if ("BEN".equalsIgnoreCase(shortLabel) || "BN".equalsIgnoreCase(shortLabel)) shortLabel = "Bengali";
                        else if ("TAM".equalsIgnoreCase(shortLabel) || "TA".equalsIgnoreCase(shortLabel)) shortLabel = "Tamil";
                        else if ("TEL".equalsIgnoreCase(shortLabel) || "TE".equalsIgnoreCase(shortLabel)) shortLabel = "Telugu";
                        else if ("SPA".equalsIgnoreCase(shortLabel) || "ES".equalsIgnoreCase(shortLabel)) shortLabel = "Spanish";

                        // 6 channels read as 5.1 and 8 as 7.1; every other count, including the
                        // default of 2 when the format has no channel count, shows as Stereo.
                        String channelLabel = info.channels == 6 ? "5.1 Surround" : (info.channels == 8 ? "7.1 Surround" : "Stereo");
                        String codecLabel = info.isDolby ? "Dolby Audio" : (info.isAac ? "AAC" : "");
                        
                        // For example, "eng" with AAC and 2 channels gives "English · AAC
                        // (Stereo)", and a "fra" track with an unknown codec gives "FRA (Stereo)".
                        info.label = shortLabel + (!codecLabel.isEmpty() ? " · " + codecLabel : "") + " (" + channelLabel + ")";
                        
                        // Remembers the first audio track, which the player is taken to be using
                        // by default.
                        if (prioritizedAudioIndex < 0) prioritizedAudioIndex = i;
                        availableAudioTracks.add(info);
                    }
                }

                // With several audio tracks, switches to the first AAC track when it is not
                // already the first audio track; with video at 0, AC3 at 1 and AAC at 2, it
                // selects 2.
                if (availableAudioTracks.size() > 1) {
                    audioTrackBtn.setVisibility(View.VISIBLE);
                    audioTrackBtn.setText("🎧 Audio (" + availableAudioTracks.size() + ")");
                    // Auto select the first AAC track if it isn't the first audio track, else keep the first audio track
                    if (aacTrackIndex >= 0 && aacTrackIndex != prioritizedAudioIndex) {
                        mp.selectTrack(aacTrackIndex);
                        currentSelectedAudioTrack = aacTrackIndex;
                        showGestureHud("🎧 Audio: Auto-selected AAC Stereo for full sound");
                    } else {
                        currentSelectedAudioTrack = prioritizedAudioIndex;
                    }
                } else if (availableAudioTracks.size() == 1) {
                    audioTrackBtn.setVisibility(View.VISIBLE);
                    audioTrackBtn.setText("🎧 Audio");
                    currentSelectedAudioTrack = prioritizedAudioIndex;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Lists the tracks found by setupAudioTracks; a tap selects the chosen track index on the
     * active player.
     */
    private void showAudioTrackDialog() {
        if (availableAudioTracks.isEmpty()) {
            Toast.makeText(this, "Default Audio Track Active", Toast.LENGTH_SHORT).show();
            return;
        }

        final Dialog dialog = new Dialog(PlayerActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout container = new LinearLayout(PlayerActivity.this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(20), dp(18), dp(20), dp(18));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#f0111116"));
        bg.setCornerRadius(dp(18));
        bg.setStroke(dp(1), Color.parseColor("#33ffffff"));
        container.setBackground(bg);

        // Header
        LinearLayout header = new LinearLayout(PlayerActivity.this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView headerIcon = new TextView(PlayerActivity.this);
        headerIcon.setText("🎧");
        headerIcon.setTextSize(22);
        headerIcon.setPadding(0, 0, dp(10), 0);
        header.addView(headerIcon);

        LinearLayout headerText = new LinearLayout(PlayerActivity.this);
        headerText.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams hParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        headerText.setLayoutParams(hParams);

        TextView title = new TextView(PlayerActivity.this);
        title.setText("Audio Tracks & Dual Audio");
        title.setTextColor(Color.WHITE);
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        headerText.addView(title);

        TextView subT = new TextView(PlayerActivity.this);
        subT.setText("Select audio language or format");
        subT.setTextColor(Color.parseColor("#9e9ea7"));
        subT.setTextSize(11);
        headerText.addView(subT);
        header.addView(headerText);

        Button closeBtn = createGlassPillButton("✕", 13, dp(32), dp(32));
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        header.addView(closeBtn);
        container.addView(header);

        ScrollView scroll = new ScrollView(PlayerActivity.this);
        LinearLayout.LayoutParams sParams = new LinearLayout.LayoutParams(dp(380), dp(220));
        sParams.setMargins(0, dp(14), 0, 0);
        scroll.setLayoutParams(sParams);

        LinearLayout optionsLayout = new LinearLayout(PlayerActivity.this);
        optionsLayout.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < availableAudioTracks.size(); i++) {
            final AudioTrackInfo track = availableAudioTracks.get(i);
            // Matched by track index, which is what selectTrack was called with.
            boolean active = (track.trackIndex == currentSelectedAudioTrack);

            LinearLayout row = new LinearLayout(PlayerActivity.this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(14), dp(10), dp(14), dp(10));
            LinearLayout.LayoutParams rP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rP.setMargins(0, 0, 0, dp(8));
            row.setLayoutParams(rP);

            GradientDrawable rBg = new GradientDrawable();
            rBg.setColor(active ? Color.parseColor("#33e50914") : Color.parseColor("#1a252535"));
            rBg.setCornerRadius(dp(10));
            if (active) rBg.setStroke(dp(1), Color.parseColor("#e50914"));
            row.setBackground(rBg);

            TextView tLbl = new TextView(PlayerActivity.this);
            tLbl.setText("🔊 " + track.label);
            tLbl.setTextColor(Color.WHITE);
            tLbl.setTextSize(13);
            LinearLayout.LayoutParams tLP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            tLbl.setLayoutParams(tLP);
            row.addView(tLbl);

            TextView tMark = new TextView(PlayerActivity.this);
            tMark.setText(active ? "✓ Active" : "");
            tMark.setTextColor(Color.parseColor("#e50914"));
            tMark.setTextSize(12);
            tMark.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(tMark);

            // The dialog closes even when no player is active; selectTrack failures show their
            // message in a toast.
            row.setOnClickListener(v -> {
                if (activeMediaPlayer != null) {
                    try {
                        activeMediaPlayer.selectTrack(track.trackIndex);
                        currentSelectedAudioTrack = track.trackIndex;
                        Toast.makeText(PlayerActivity.this, "Switched to " + track.label, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(PlayerActivity.this, "Error selecting track: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                dialog.dismiss();
            });
            optionsLayout.addView(row);
        }

        scroll.addView(optionsLayout);
        container.addView(scroll);
        dialog.setContentView(container);
        dialog.show();
    }

    /**
     * Audio track details; channels defaults to 2 when the format has no channel count.
     */
    public static class AudioTrackInfo {
        public int trackIndex;
        public String language = "und";
        public String mime = "";
        public int channels = 2;
        public String label = "";
        public boolean isAac = false;
        public boolean isDolby = false;
    }

    /**
     * One episode row; still is stored but not used by the renderers shown.
     */
    public static class EpisodeItem {
        public int episodeNumber; public String name; public String still; public int runtime;
    }

    // =========================================================================
    // --- PREMIUM FLOATING SIDE EPISODES PANEL ---
    // =========================================================================

    private void buildFloatingEpisodesPanel(ViewGroup root) {
        floatingEpisodesPanel = new FrameLayout(this);
        floatingEpisodesPanel.setVisibility(View.GONE);
        
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                dp(330), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
        floatingEpisodesPanel.setLayoutParams(panelParams);

        // Structure
        LinearLayout panelLayout = new LinearLayout(this);
        panelLayout.setOrientation(LinearLayout.VERTICAL);
        panelLayout.setPadding(dp(16), dp(16), dp(16), dp(16));
        
        // Modern glass surface background for the panel
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(Color.parseColor("#f00e0e14"));
        // Radii run top-left, top-right, bottom-right, bottom-left, so only the two left corners,
        // which face the video, are rounded.
        panelBg.setCornerRadii(new float[]{dp(18), dp(18), 0, 0, 0, 0, dp(18), dp(18)});
        panelBg.setStroke(dp(1), Color.parseColor("#33ffffff"));
        panelLayout.setBackground(panelBg);

        // Header
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        
        TextView epIcon = new TextView(this);
        epIcon.setText("📑");
        epIcon.setTextSize(18);
        epIcon.setPadding(0, 0, dp(8), 0);
        header.addView(epIcon);

        TextView epTitle = new TextView(this);
        // Season text is set once at build time and does not change later.
        epTitle.setText("Season " + seasonNum + " Episodes");
        epTitle.setTextColor(Color.WHITE);
        epTitle.setTextSize(14);
        epTitle.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        epTitle.setLayoutParams(titleP);
        header.addView(epTitle);

        Button closeBtn = createGlassPillButton("✕", 12, dp(28), dp(28));
        closeBtn.setOnClickListener(v -> toggleFloatingEpisodesPanel());
        header.addView(closeBtn);
        
        panelLayout.addView(header);

        // Scroll List
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        scrollParams.setMargins(0, dp(12), 0, 0);
        scroll.setLayoutParams(scrollParams);

        floatingEpisodesList = new LinearLayout(this);
        floatingEpisodesList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(floatingEpisodesList);
        panelLayout.addView(scroll);

        floatingEpisodesPanel.addView(panelLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added last to the root, so it starts above the other layers.
        root.addView(floatingEpisodesPanel);
    }

    /**
     * Flips the panel and renders the list each time it opens, so the active episode mark is
     * current.
     */
    private void toggleFloatingEpisodesPanel() {
        if (floatingEpisodesPanel == null) return;
        isEpisodesPanelOpen = !isEpisodesPanelOpen;
        if (isEpisodesPanelOpen) {
            floatingEpisodesPanel.setVisibility(View.VISIBLE);
            // Raised above the unavailable overlay and the subtitles, which may have been brought
            // forward since.
            floatingEpisodesPanel.bringToFront();
            renderFloatingEpisodes();
        } else {
            floatingEpisodesPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a loading row and fetches the season when the list is empty; otherwise draws one row
     * per episode with the playing one highlighted.
     */
    private void renderFloatingEpisodes() {
        if (floatingEpisodesList == null) return;
        floatingEpisodesList.removeAllViews();

        if (episodeList.isEmpty()) {
            TextView loading = new TextView(this);
            loading.setText("Loading episodes...");
            loading.setTextColor(Color.parseColor("#9e9ea7"));
            loading.setTextSize(12);
            loading.setPadding(dp(12), dp(24), dp(12), dp(24));
            loading.setGravity(Gravity.CENTER);
            floatingEpisodesList.addView(loading);
            // The callback runs on the fetch thread, so it hops to the UI thread; it renders again
            // only when episodes arrived, so an empty result does not loop.
            fetchSeasonEpisodesAsync(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (episodeList.isEmpty()) loading.setText("No episodes found");
                            else renderFloatingEpisodes();
                        }
                    });
                }
            });
            return;
        }

        for (int i = 0; i < episodeList.size(); i++) {
            final EpisodeItem ep = episodeList.get(i);
            boolean active = (ep.episodeNumber == episodeNum);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(10), dp(12), dp(10));
            LinearLayout.LayoutParams rP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rP.setMargins(0, 0, 0, dp(8));
            row.setLayoutParams(rP);

            GradientDrawable rowBg = new GradientDrawable();
            rowBg.setColor(active ? Color.parseColor("#33e50914") : Color.parseColor("#14ffffff"));
            rowBg.setCornerRadius(dp(12));
            if (active) rowBg.setStroke(dp(1), Color.parseColor("#e50914"));
            row.setBackground(rowBg);

            // E(number)
            TextView epNum = new TextView(this);
            // Zero-padded to two digits: 7 becomes "E07" and 12 stays "E12".
            epNum.setText(String.format(Locale.US, "E%02d", ep.episodeNumber));
            epNum.setTextColor(active ? Color.parseColor("#e50914") : Color.parseColor("#d1d1d6"));
            epNum.setTextSize(12);
            epNum.setTypeface(Typeface.DEFAULT_BOLD);
            epNum.setPadding(0, 0, dp(10), 0);
            row.addView(epNum);

            // Title
            LinearLayout textCol = new LinearLayout(this);
            textCol.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams tcP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            textCol.setLayoutParams(tcP);

            TextView epName = new TextView(this);
            epName.setText((ep.name != null && !ep.name.isEmpty()) ? ep.name : "Episode " + ep.episodeNumber);
            epName.setTextColor(Color.WHITE);
            epName.setTextSize(12);
            epName.setTypeface(Typeface.DEFAULT_BOLD);
            epName.setSingleLine(true);
            textCol.addView(epName);

            // The runtime line is left out when the runtime is 0 or below; fetched episodes
            // missing a runtime already default to 45.
            if (ep.runtime > 0) {
                TextView runtime = new TextView(this);
                runtime.setText(ep.runtime + " min");
                runtime.setTextColor(Color.parseColor("#8e8e93"));
                runtime.setTextSize(10);
                textCol.addView(runtime);
            }
            row.addView(textCol);

            // Play marker
            TextView playIcon = new TextView(this);
            playIcon.setText(active ? "▶ Playing" : "▶");
            playIcon.setTextColor(active ? Color.parseColor("#e50914") : Color.parseColor("#636366"));
            playIcon.setTextSize(11);
            playIcon.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(playIcon);

            // Tapping the playing episode does nothing; another one updates the header, redraws
            // the highlight, then reloads subtitles and streams.
            row.setOnClickListener(v -> {
                if (ep.episodeNumber == episodeNum) return;
                episodeNum = ep.episodeNumber;
                subTitleView.setText("Season " + seasonNum + " · Episode " + episodeNum);
                Toast.makeText(PlayerActivity.this, "Loading Episode " + episodeNum + "...", Toast.LENGTH_SHORT).show();
                renderFloatingEpisodes(); // refresh panel highlights
                loadSubtitlesAsync();
                fetchStreamsAndPlay();
            });

            floatingEpisodesList.addView(row);
        }
    }

    /**
     * Fetches the current season's episodes into episodeList and always calls onDone; with no id,
     * onDone runs at once on the calling thread, otherwise on the fetch thread.
     */
    private void fetchSeasonEpisodesAsync(final Runnable onDone) {
        if (tmdbId <= 0) {
            if (onDone != null) onDone.run();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String targetUrl = "https://player.streamapp.example/app/tmdb.php?action=season&id=" + tmdbId + "&season=" + seasonNum;
                    URL url = new URL(targetUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36");
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);

                    java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();

                    JSONObject json = new JSONObject(sb.toString());
                    JSONArray eps = json.optJSONArray("episodes");
                    if (eps != null) {
                        // The list is cleared and refilled under its own lock.
                        synchronized (episodeList) {
                            episodeList.clear();
                            for (int i = 0; i < eps.length(); i++) {
                                JSONObject eo = eps.getJSONObject(i);
                                EpisodeItem item = new EpisodeItem();
                                item.episodeNumber = eo.optInt("episode_number", i + 1);
                                item.name = eo.optString("name", "Episode " + item.episodeNumber);
                                item.still = eo.optString("still", "");
                                item.runtime = eo.optInt("runtime", 45);
                                episodeList.add(item);
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // finally makes onDone run on failure too, so the loading row can change to
                    // "No episodes found".
                    if (onDone != null) onDone.run();
                }
            }
        }).start();
    }

    // =========================================================================
    // --- PREMIUM UNIVERSAL REQUEST / REPORT SYSTEM ---
    // =========================================================================

    private void buildUnavailableOverlay(ViewGroup root) {
        unavailableOverlay = new FrameLayout(this);
        unavailableOverlay.setVisibility(View.GONE);
        unavailableOverlay.setBackgroundColor(Color.parseColor("#f20a0a0f"));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(28), dp(24), dp(28), dp(24));
        
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.parseColor("#1a1a24"));
        cardBg.setCornerRadius(dp(20));
        cardBg.setStroke(dp(1), Color.parseColor("#33ffffff"));
        card.setBackground(cardBg);

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                dp(440), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        card.setLayoutParams(cardParams);

        TextView icon = new TextView(this);
        icon.setText("🎬");
        icon.setTextSize(40);
        icon.setGravity(Gravity.CENTER);
        card.addView(icon);

        TextView title = new TextView(this);
        title.setText("This Movie/Episode may not be available");
        title.setTextColor(Color.WHITE);
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleP.setMargins(0, dp(12), 0, 0);
        title.setLayoutParams(titleP);
        card.addView(title);

        TextView sub = new TextView(this);
        sub.setText("We couldn't resolve a fast stream for this title right now.\nYou can report or request it directly to the admin team to get it added!");
        sub.setTextColor(Color.parseColor("#9e9ea7"));
        sub.setTextSize(12);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subP.setMargins(0, dp(8), 0, dp(18));
        sub.setLayoutParams(subP);
        card.addView(sub);

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        
        Button reportBtn = new Button(this);
        reportBtn.setText("📝 Report / Request to Admin");
        reportBtn.setTextSize(12);
        reportBtn.setTextColor(Color.WHITE);
        reportBtn.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable reportBg = new GradientDrawable();
        reportBg.setColor(Color.parseColor("#e50914"));
        reportBg.setCornerRadius(dp(18));
        reportBtn.setBackground(reportBg);
        reportBtn.setPadding(dp(16), dp(10), dp(16), dp(10));
        reportBtn.setOnClickListener(v -> showRequestReportDialog());
        btnRow.addView(reportBtn);

        Button closeBtn = createGlassPillButton("✕ Close", 12, ViewGroup.LayoutParams.WRAP_CONTENT, dp(40));
        LinearLayout.LayoutParams cP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40));
        cP.setMargins(dp(12), 0, 0, 0);
        closeBtn.setLayoutParams(cP);
        closeBtn.setOnClickListener(v -> finish());
        btnRow.addView(closeBtn);

        card.addView(btnRow);
        unavailableOverlay.addView(card);

        root.addView(unavailableOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Posts to the UI thread so background threads can call it; it hides the spinner and raises
     * the overlay above all other layers.
     */
    private void showUnavailableOverlay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingSpinner.setVisibility(View.GONE);
                if (unavailableOverlay != null) {
                    unavailableOverlay.setVisibility(View.VISIBLE);
                    unavailableOverlay.bringToFront();
                }
            }
        });
    }

    /**
     * Collects notes and an optional name or email, then posts a request for this title to the
     * base URL's watchlist endpoint on a background thread.
     */
    private void showRequestReportDialog() {
        final Dialog dialog = new Dialog(PlayerActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout container = new LinearLayout(PlayerActivity.this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(22), dp(20), dp(22), dp(20));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#f0111116"));
        bg.setCornerRadius(dp(18));
        bg.setStroke(dp(1), Color.parseColor("#33ffffff"));
        container.setBackground(bg);

        // Header
        LinearLayout header = new LinearLayout(PlayerActivity.this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView headerIcon = new TextView(PlayerActivity.this);
        headerIcon.setText("📝");
        headerIcon.setTextSize(22);
        headerIcon.setPadding(0, 0, dp(10), 0);
        header.addView(headerIcon);

        LinearLayout headerText = new LinearLayout(PlayerActivity.this);
        headerText.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams hParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        headerText.setLayoutParams(hParams);

        TextView title = new TextView(PlayerActivity.this);
        title.setText("Request / Report to Admin");
        title.setTextColor(Color.WHITE);
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        headerText.addView(title);

        TextView subt = new TextView(PlayerActivity.this);
        subt.setText("Admin will source this title and notify you");
        subt.setTextColor(Color.parseColor("#9e9ea7"));
        subt.setTextSize(11);
        headerText.addView(subt);
        header.addView(headerText);

        Button closeBtn = createGlassPillButton("✕", 13, dp(32), dp(32));
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        header.addView(closeBtn);
        container.addView(header);

        // Details
        TextView mediaLabel = new TextView(PlayerActivity.this);
        String dname = mediaTitle;
        // tv titles get an "(S1E3)" style suffix from the current season and episode.
        if ("tv".equalsIgnoreCase(mediaType)) dname += " (S" + seasonNum + "E" + episodeNum + ")";
        mediaLabel.setText("🎬 " + dname);
        mediaLabel.setTextColor(Color.parseColor("#e50914"));
        mediaLabel.setTextSize(12);
        mediaLabel.setTypeface(Typeface.DEFAULT_BOLD);
        mediaLabel.setPadding(0, dp(14), 0, dp(10));
        container.addView(mediaLabel);

        // Issue input
        final EditText issueEdit = new EditText(PlayerActivity.this);
        issueEdit.setHint("Notes/Reason (e.g. Broken link, Bengali audio, Missing episode...)");
        issueEdit.setHintTextColor(Color.parseColor("#666677"));
        issueEdit.setTextColor(Color.WHITE);
        issueEdit.setTextSize(12);
        issueEdit.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable iBg = new GradientDrawable();
        iBg.setColor(Color.parseColor("#1a1a24"));
        iBg.setCornerRadius(dp(10));
        iBg.setStroke(dp(1), Color.parseColor("#33ffffff"));
        issueEdit.setBackground(iBg);
        issueEdit.setLines(2);
        LinearLayout.LayoutParams iP = new LinearLayout.LayoutParams(dp(380), ViewGroup.LayoutParams.WRAP_CONTENT);
        iP.setMargins(0, 0, 0, dp(10));
        issueEdit.setLayoutParams(iP);
        container.addView(issueEdit);

        // Email input
        final EditText emailEdit = new EditText(PlayerActivity.this);
        emailEdit.setHint("Your Name or Email (Optional, to get notified)");
        emailEdit.setHintTextColor(Color.parseColor("#666677"));
        emailEdit.setTextColor(Color.WHITE);
        emailEdit.setTextSize(12);
        emailEdit.setPadding(dp(12), dp(10), dp(12), dp(10));
        // The same background drawable object is also set on the notes field.
        emailEdit.setBackground(iBg);
        emailEdit.setSingleLine(true);
        LinearLayout.LayoutParams eP = new LinearLayout.LayoutParams(dp(380), ViewGroup.LayoutParams.WRAP_CONTENT);
        eP.setMargins(0, 0, 0, dp(16));
        emailEdit.setLayoutParams(eP);
        container.addView(emailEdit);

        // Submit button
        final Button submitBtn = new Button(PlayerActivity.this);
        submitBtn.setText("🚀 Submit Request to Admin");
        submitBtn.setTextSize(13);
        submitBtn.setTextColor(Color.WHITE);
        submitBtn.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable sBg = new GradientDrawable();
        sBg.setColor(Color.parseColor("#e50914"));
        sBg.setCornerRadius(dp(20));
        submitBtn.setBackground(sBg);
        
        // The button is disabled while the request runs so repeated taps send nothing more; it is
        // enabled again only on failure.
        submitBtn.setOnClickListener(v -> {
            String notes = issueEdit.getText().toString().trim();
            String userName = emailEdit.getText().toString().trim();
            submitBtn.setEnabled(false);
            submitBtn.setText("Submitting...");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String targetUrl = baseUrl + "/api/v1/tmdb/watchlist";
                        URL url = new URL(targetUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestProperty("User-Agent", "JalneTor-App");
                        conn.setConnectTimeout(6000);
                        conn.setReadTimeout(6000);
                        conn.setDoOutput(true);

                        JSONObject payload = new JSONObject();
                        payload.put("title", mediaTitle);
                        payload.put("type", mediaType);
                        // A null value removes the key in JSONObject.put, so tmdb_id is left out
                        // when the id is unknown.
                        payload.put("tmdb_id", tmdbId > 0 ? String.valueOf(tmdbId) : null);
                        payload.put("season", seasonNum);
                        payload.put("episode", episodeNum);
                        payload.put("notes", notes.isEmpty() ? "User reported stream unavailable" : notes);
                        // A blank name becomes "Anonymous User"; user_email always carries the raw
                        // text, even when empty.
                        payload.put("user_name", userName.isEmpty() ? "Anonymous User" : userName);
                        payload.put("user_email", userName);
                        payload.put("device_id", deviceId);
                        payload.put("poster", posterUrl);

                        byte[] payloadBytes = payload.toString().getBytes("UTF-8");
                        conn.getOutputStream().write(payloadBytes);
                        int code = conn.getResponseCode();
                        // Any non-2xx status is turned into an exception so the failure branch
                        // shows it.
                        if (code < 200 || code > 299) throw new java.io.IOException("HTTP " + code);
                        
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Toast.makeText(PlayerActivity.this, "🎉 Request submitted! Admin will notify you when it's added.", Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (final Exception err) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                submitBtn.setEnabled(true);
                                submitBtn.setText("🚀 Submit Request to Admin");
                                Toast.makeText(PlayerActivity.this, "Error: " + err.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }).start();
        });
        container.addView(submitBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));
        dialog.setContentView(container);
        dialog.show();
    }

    /**
     * Hides the controls and lock layer, then asks for picture-in-picture; on Android O and later
     * it passes a 16:9 aspect ratio and falls back to the no-argument call if that throws.
     */
    public void enterPipMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                Rational ratio = new Rational(16, 9);
                builder.setAspectRatio(ratio);
                
                if (controlsOverlay != null) controlsOverlay.setVisibility(View.GONE);
                if (lockOverlay != null) lockOverlay.setVisibility(View.GONE);
                
                PictureInPictureParams params = builder.build();
                enterPictureInPictureMode(params);
            } catch (Exception e) {
                try {
                    if (controlsOverlay != null) controlsOverlay.setVisibility(View.GONE);
                    enterPictureInPictureMode();
                } catch (Exception e2) {
                    Toast.makeText(this, "Picture-in-Picture error: " + e2.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            try {
                if (controlsOverlay != null) controlsOverlay.setVisibility(View.GONE);
                enterPictureInPictureMode();
            } catch (Exception e) {
                Toast.makeText(this, "Picture-in-Picture not supported on this device", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Pressing Home or switching apps while video plays goes into picture-in-picture; a paused
     * player just leaves.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Automatically shrink player to PiP mode when user hides/leaves activity
        if (videoView != null && videoView.isPlaying()) {
            enterPipMode();
        }
    }

    /**
     * In picture-in-picture, overlays are hidden and subtitles shrink to size 10 with small
     * margins; coming back restores size 16, the controls and the raised subtitle position.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (isInPictureInPictureMode) {
            // Hiding overlays/controls for crisp PiP experience
            if (controlsOverlay != null) controlsOverlay.setVisibility(View.GONE);
            if (lockOverlay != null) lockOverlay.setVisibility(View.GONE);
            if (gestureHudView != null) gestureHudView.setVisibility(View.GONE);
            
            // Adjust subtitles inside miniature floating screen
            if (subtitleOverlay != null) {
                subtitleOverlay.setTextSize(10);
                FrameLayout.LayoutParams sp = (FrameLayout.LayoutParams) subtitleOverlay.getLayoutParams();
                if (sp != null) {
                    sp.setMargins(dp(6), 0, dp(6), dp(4));
                    subtitleOverlay.setLayoutParams(sp);
                }
            }
        } else {
            // Restore full controls layout when expanding back to foreground
            if (controlsOverlay != null) {
                controlsOverlay.setVisibility(View.VISIBLE);
                // Restarts the auto-hide so the restored controls fade out again while playing.
                resetHideTimer();
            }
            if (subtitleOverlay != null) {
                subtitleOverlay.setTextSize(16);
                updateSubtitleOverlayPosition(true);
            }
        }
    }

    /**
     * Reports progress, and pauses only outside picture-in-picture so the mini window keeps
     * playing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        reportWatchProgress();
        if (!isInPictureInPictureMode() && videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    /**
     * Same as onPause; stopping can follow a pause or a picture-in-picture window being closed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        reportWatchProgress();
        if (!isInPictureInPictureMode() && videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    /**
     * Removes every pending runnable, including the self-reposting progress loop and hide timers,
     * so none run after destroy; then releases the player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        reportWatchProgress();
        handler.removeCallbacksAndMessages(null);
        if (videoView != null) videoView.stopPlayback();
    }

    // --- PREMIUM NATIVE SCALABLE VIDEOVIEW ---
    public static class ScalableVideoView extends VideoView {
        public static final int MODE_FIT = 0;
        public static final int MODE_ZOOM = 1;
        public static final int MODE_16_9 = 2;
        public static final int MODE_STRETCH = 3;

        /**
         * Mode and source size; until both sizes are above 0, the view just takes the size the
         * parent offers.
         */
        private int aspectMode = MODE_FIT;
        private int videoWidth = 0;
        private int videoHeight = 0;

        public ScalableVideoView(Context context) {
            super(context);
        }

        public ScalableVideoView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * requestLayout runs onMeasure again so the new mode applies at once.
         */
        public void setAspectMode(int mode) {
            this.aspectMode = mode;
            this.requestLayout();
            this.invalidate();
        }

        public int getAspectMode() {
            return aspectMode;
        }

        /**
         * Called after prepare and on each size change; a 0 in either size turns scaling off until
         * real values arrive.
         */
        public void setVideoDimensions(int width, int height) {
            this.videoWidth = width;
            this.videoHeight = height;
            this.requestLayout();
            this.invalidate();
        }

        /**
         * getDefaultSize returns the parent's size for MATCH_PARENT. On a 2400×1080 screen with
         * 1920×1080 video, FIT gives 1920×1080, ZOOM gives 2400×1350, 16:9 gives 1920×1080 and
         * STRETCH gives 2400×1080.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = getDefaultSize(videoWidth, widthMeasureSpec);
            int h = getDefaultSize(videoHeight, heightMeasureSpec);

            if (videoWidth > 0 && videoHeight > 0) {
                switch (aspectMode) {
                    case MODE_FIT:
                        // Maintain original aspect, shrink to fit within screen bounds (letterbox/pillarbox)
                        if (videoWidth * h > w * videoHeight) {
                            h = w * videoHeight / videoWidth;
                        } else if (videoWidth * h < w * videoHeight) {
                            w = h * videoWidth / videoHeight;
                        }
                        break;
                    case MODE_ZOOM:
                        // Fill full screen borders while maintaining aspect ratio (cropping top/bottom or sides)
                        if (videoWidth * h > w * videoHeight) {
                            w = h * videoWidth / videoHeight;
                        } else if (videoWidth * h < w * videoHeight) {
                            h = w * videoHeight / videoWidth;
                        }
                        break;
                    case MODE_16_9:
                        // Forced 16:9 target scaling
                        if (w * 9 > h * 16) {
                            w = h * 16 / 9;
                        } else {
                            h = w * 9 / 16;
                        }
                        break;
                    case MODE_STRETCH:
                        // Full stretch screen, distort aspect ratio
                        break;
                }
            }
            setMeasuredDimension(w, h);
        }
    }

    /**
     * Streams from one provider, in response order; subtitle is the summary built in
     * fetchStreamsAndPlay.
     */
    public static class ProviderGroup {
        public String providerName; public String subtitle; public final List<StreamItem> streams = new ArrayList<>();
        /**
         * True when any stream in the group is flagged 4K; used only for the server list badge and
         * colors.
         */
        public boolean has4k() {
            for (StreamItem s : streams) {
                if (s.is4k) return true;
            }
            return false;
        }
    }

    /**
     * One playable candidate; url and proxyUrl default to "" rather than null, and playback uses
     * url when non-empty, otherwise proxyUrl, with headers sent only through setVideoURI.
     */
    public static class StreamItem {
        public String provider; public String label; public String quality = "1080p";
        public boolean is4k = false;
        public String url = ""; public String proxyUrl = ""; public Map<String, String> headers = new HashMap<>();
    }
}
