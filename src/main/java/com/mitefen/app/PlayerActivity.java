/*
 * Plays one stream, or a JSON playlist of streams, full screen with Media3's ExoPlayer, and draws
 * its own on-screen display (OSD) instead of the player view's built-in controller. The launching
 * intent supplies the URL, title, live flag, aspect mode, start offset, playlist and EPG labels.
 * parsePlaylist builds the list, initializePlayer creates the player and its listener, and
 * loadCurrentChannel plays the entry at currentIndex, in that order. Buttons, touch gestures and
 * remote keys all act on the shared player and currentIndex, mostly through zapChannel, while a
 * main-thread handler runs the timed hiding of overlays and a one-second ticker for the seek bar
 * and the next-episode banner.
 */
package com.mitefen.app;

import android.annotation.SuppressLint;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity {

    /**
     * Intent extra keys, read in both onCreate and onNewIntent. EXTRA_START_SEC is in seconds,
     * EXTRA_PLAYLIST_JSON is a JSON array of objects with url, title and isLive, and
     * EXTRA_CURRENT_INDEX picks the entry to play first.
     */
    public static final String EXTRA_URL = "streamiano_url";
    public static final String EXTRA_TITLE = "streamiano_title";
    public static final String EXTRA_IS_LIVE = "streamiano_is_live";
    public static final String EXTRA_ASPECT = "streamiano_aspect";
    public static final String EXTRA_START_SEC = "streamiano_start_sec";
    public static final String EXTRA_PLAYLIST_JSON = "streamiano_playlist_json";
    public static final String EXTRA_CURRENT_INDEX = "streamiano_current_index";
    public static final String EXTRA_EPG_NOW = "streamiano_epg_now";
    public static final String EXTRA_EPG_NEXT = "streamiano_epg_next";

    private PlayerView playerView;
    private ExoPlayer player;
    private AudioManager audioManager;

    /**
     * Rebuilt by parsePlaylist, which always leaves at least one entry, so code that runs after it
     * can index the list without an emptiness check.
     */
    private final List<PlaylistItem> playlist = new ArrayList<>();
    /**
     * Position of the playing entry in playlist. Callers clamp it to at least 0, parsePlaylist
     * resets it to 0 when it is past the end, and zapChannel wraps it modulo the list size.
     */
    private int currentIndex = 0;
    /**
     * Copied from the current PlaylistItem by loadCurrentChannel. It gates double-tap and key
     * seeking, the seek bar refresh, the next-episode banner and the automatic advance at the end
     * of a video.
     */
    private boolean isLive = false;
    private boolean isScreenLocked = false;
    private boolean isOsdVisible = true;
    /**
     * hideOsdRunnable checks this flag, and updateVodSeekProgress skips its refresh while it is
     * set, so the ticker never moves the thumb under the user's finger.
     */
    private boolean isSeeking = false; // true pendant que l'utilisateur tire le curseur VOD
    /**
     * Reset to false by every loadCurrentChannel. While true, both the banner and the automatic
     * advance at STATE_ENDED are suppressed.
     */
    private boolean nextEpisodeDismissed = false; // l'utilisateur a annulé la bannière
    /**
     * URL handed to MediaItem by loadCurrentChannel and reused by reloadCurrentStream; it stays
     * empty until the first load.
     */
    private String currentStreamUrl = "";
    private String epgNowLabel = "";
    private String epgNextLabel = "";
    /**
     * updateHeaderUi shows the EPG labels only while currentIndex equals this value, so after
     * zapping to another entry the live box falls back to a generic line.
     */
    private int epgIndex = 0; // entrée de la playlist à qui appartiennent les libellés EPG
    /**
     * Index from 0 to 3 into the modes of applyCurrentAspect: 0 fit, 1 zoom, 2 fill, 3 fixed
     * width. cycleAspectMode advances it modulo 4.
     */
    private int currentAspectIdx = 0;

    /**
     * Every delayed hide action and the ticker are posted here on the main thread, so they may
     * touch views directly and can be cancelled with removeCallbacks.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private LinearLayout osdTopBar;
    private LinearLayout osdCenterControls;
    private LinearLayout osdBottomBar;
    private LinearLayout epgOverlayBox;
    private ImageButton btnChPrev;
    private ImageButton btnChNext;
    private ImageButton btnPlayPause;
    private Button btnAspect;
    private Button btnResync;
    private Button btnPip;
    private Button btnUnlock;
    private Button btnSubtitles;
    private TextView titleView;
    private TextView badgeView;
    private TextView counterView;
    private TextView epgNowText;
    private TextView epgNextText;
    // contrôles de lecture VOD (ligne de progression)
    private LinearLayout vodSeekRow;
    private SeekBar vodSeekBar;
    private TextView txtTimeCurrent;
    private TextView txtTimeTotal;
    // bandeau du prochain épisode (lecture auto)
    private LinearLayout nextEpisodeBar;
    private Button btnNextEpisode;
    private Button btnCancelNextEpisode;
    private TextView gestureIndicator;
    private HorizontalScrollView osdQuickScroll;

    /**
     * Posted 4.5 s after each showOsdTemporarily. If it fires during a drag it does nothing, and
     * onStopTrackingTouch posts it again once the drag ends.
     */
    private final Runnable hideOsdRunnable = () -> {
        // ne masque pas pendant le déplacement de la barre de progression
        if (!isSeeking) setOsdVisibility(View.GONE);
    };
    private final Runnable hideGestureRunnable = () -> {
        if (gestureIndicator != null) gestureIndicator.setVisibility(View.GONE);
    };
    /**
     * Hides the button only if the screen is still locked; unlocking already hides it at once in
     * setScreenLocked.
     */
    private final Runnable hideUnlockRunnable = () -> {
        if (btnUnlock != null && isScreenLocked) btnUnlock.setVisibility(View.GONE);
    };

    // rafraîchit toutes les secondes le bandeau du prochain épisode
    // et la barre de progression
    private final Runnable nextEpisodeTicker = new Runnable() {
        @Override public void run() {
            updateNextEpisodeOverlay();
            updateVodSeekProgress();
            // The loop reposts itself each second as long as a player exists. releasePlayer
            // removes the pending post and nulls the player, which ends the loop, and
            // initializePlayer starts it again.
            if (player != null) uiHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Touch state captured on ACTION_DOWN: start point, whether the drag has turned vertical,
     * which half was touched, and the brightness and volume at that moment. Each ACTION_MOVE
     * computes an absolute value from these starting values, so deltas never accumulate.
     */
    private float touchStartX = 0;
    private float touchStartY = 0;
    private boolean isVerticalDrag = false;
    private boolean isBrightnessSide = false;
    /**
     * 0.6 is the fallback used when the window brightness is negative, which means the window does
     * not override the system brightness.
     */
    private float initialBrightness = 0.6f;
    private int initialVolume = 0;
    /**
     * Replaced in onCreate by the music stream's maximum, floored at 1, so the volume percentage
     * never divides by zero.
     */
    private int maxVolume = 15;

    // GestureDetector → tap simple (OSD) et double-tap (avance/recul 10 s)
    private GestureDetector gestureDetector;

    /**
     * Immutable playlist entry. parsePlaylist admits only http and https URLs into the list,
     * except for the fallback entry built from EXTRA_URL.
     */
    private static class PlaylistItem {
        final String title;
        final String url;
        final boolean isLive;

        PlaylistItem(String title, String url, boolean isLive) {
            this.title = title;
            this.url = url;
            this.isLive = isLive;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // indique au plugin qu'un lecteur plein écran (Activité native) est ouvert
        Media3PlayerPlugin.fullscreenPlayerActive = true;

        // l'écran reste allumé pendant la lecture
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The layout must be set before enterFullscreen and before every findViewById below.
        setContentView(R.layout.activity_player);
        enterFullscreen();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // The vertical swipe on the right half maps its ratio onto 0 to this maximum.
            maxVolume = Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }

        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);
        String title = intent.getStringExtra(EXTRA_TITLE);
        isLive = intent.getBooleanExtra(EXTRA_IS_LIVE, false);
        String aspect = intent.getStringExtra(EXTRA_ASPECT);
        int startSec = intent.getIntExtra(EXTRA_START_SEC, 0);
        String playlistJson = intent.getStringExtra(EXTRA_PLAYLIST_JSON);
        // A negative index becomes 0; an index past the end is reset later by parsePlaylist.
        currentIndex = Math.max(0, intent.getIntExtra(EXTRA_CURRENT_INDEX, 0));
        epgNowLabel = intent.getStringExtra(EXTRA_EPG_NOW);
        epgNextLabel = intent.getStringExtra(EXTRA_EPG_NEXT);
        // Null EPG extras become empty strings, which updateHeaderUi treats as absent labels.
        if (epgNowLabel == null) epgNowLabel = "";
        if (epgNextLabel == null) epgNextLabel = "";

        // Without a usable URL there is nothing to play, so the activity closes before any view or
        // player is set up.
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(this, "Flux vidéo introuvable", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The trimmed extra URL and title serve as the single fallback entry when the JSON is
        // absent, malformed or yields no http(s) entry.
        parsePlaylist(playlistJson, title, url.trim(), isLive);
        // The EPG labels in the intent belong to the entry played first; recording its index lets
        // updateHeaderUi hide them on other entries.
        epgIndex = currentIndex;

        playerView = findViewById(R.id.player_view);
        // The built-in controller is also turned off again in initializePlayer,
        // loadCurrentChannel, enterPipMode and the PiP callback, so only the custom OSD ever
        // appears.
        if (playerView != null) {
            // contrôles natifs ExoPlayer totalement désactivés.
            playerView.setUseController(false);
            playerView.hideController();
        }
        // références gardées pour masquage/affichage manuel de l'OSD custom.
        osdTopBar = findViewById(R.id.osd_top_bar);
        osdCenterControls = findViewById(R.id.osd_center_controls);
        osdBottomBar = findViewById(R.id.osd_bottom_bar);

        epgOverlayBox = findViewById(R.id.epg_overlay_box);
        // ligne de contrôles de lecture VOD
        vodSeekRow = findViewById(R.id.vod_seek_row);
        osdQuickScroll = findViewById(R.id.osd_quick_scroll);
        titleView = findViewById(R.id.player_title);
        badgeView = findViewById(R.id.player_badge);
        counterView = findViewById(R.id.player_counter);
        epgNowText = findViewById(R.id.epg_now_text);
        epgNextText = findViewById(R.id.epg_next_text);
        txtTimeCurrent = findViewById(R.id.txt_time_current);
        txtTimeTotal = findViewById(R.id.txt_time_total);
        vodSeekBar = findViewById(R.id.vod_seekbar);
        gestureIndicator = findViewById(R.id.gesture_indicator);

        btnChPrev = findViewById(R.id.btn_ch_prev);
        btnPlayPause = findViewById(R.id.btn_play_pause);
        btnChNext = findViewById(R.id.btn_ch_next);
        btnAspect = findViewById(R.id.btn_aspect);
        btnResync = findViewById(R.id.btn_resync);
        btnPip = findViewById(R.id.btn_pip);
        btnUnlock = findViewById(R.id.btn_unlock);
        nextEpisodeBar = findViewById(R.id.next_episode_bar);
        btnNextEpisode = findViewById(R.id.btn_next_episode);
        btnCancelNextEpisode = findViewById(R.id.btn_cancel_next_episode);

        // Buttons used only by their listeners are kept as locals rather than fields.
        Button btnBack = findViewById(R.id.btn_back);
        Button btnClosePlayer = findViewById(R.id.btn_close_player);
        Button btnAudio = findViewById(R.id.btn_audio);
        btnSubtitles = findViewById(R.id.btn_subtitles);
        Button btnLock = findViewById(R.id.btn_lock);

        if (btnBack != null) {
            btnBack.setOnClickListener(v -> {
                // On Android 8.0 and later, while playback runs, this button shrinks the video
                // into picture-in-picture instead of closing. Otherwise the activity finishes, and
                // onStop and onDestroy release the player.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && player != null && player.isPlaying()) {
                    enterPipMode();
                } else {
                    finish();
                }
            });
        }

        if (btnClosePlayer != null) {
            btnClosePlayer.setOnClickListener(v -> {
                // Releasing before finish stops playback at once instead of waiting for onStop or
                // onDestroy.
                releasePlayer();
                finish();
            });
        }

        // zapChannel does nothing for a one-entry list; updateHeaderUi also hides these buttons in
        // that case.
        if (btnChPrev != null) btnChPrev.setOnClickListener(v -> { zapChannel(-1); showOsdTemporarily(); });
        if (btnChNext != null) btnChNext.setOnClickListener(v -> { zapChannel(1); showOsdTemporarily(); });

        if (btnPlayPause != null) {
            btnPlayPause.setOnClickListener(v -> {
                // The icon is set here for immediate feedback; the onIsPlayingChanged listener
                // sets it again whenever the real playing state changes.
                if (player == null) return;
                if (player.isPlaying()) {
                    player.pause();
                    btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                } else {
                    player.play();
                    btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                }
                showOsdTemporarily();
            });
        }

        if (btnAspect != null) btnAspect.setOnClickListener(v -> cycleAspectMode());
        if (btnAudio != null) {
            btnAudio.setOnClickListener(v -> {
                showOsdTemporarily();
                // showOsdTemporarily runs first so the OSD timer restarts; openTrackDialog then
                // lists the tracks of the given type.
                openTrackDialog(C.TRACK_TYPE_AUDIO, "Piste Audio");
            });
        }
        if (btnSubtitles != null) {
            btnSubtitles.setOnClickListener(v -> {
                showOsdTemporarily();
                openTrackDialog(C.TRACK_TYPE_TEXT, "Sous-titres");
            });
        }
        // Resync rebuilds the media item from the current URL; updateHeaderUi shows this button
        // only for live entries.
        if (btnResync != null) btnResync.setOnClickListener(v -> { reloadCurrentStream(); showOsdTemporarily(); });
        if (btnLock != null) btnLock.setOnClickListener(v -> setScreenLocked(true));
        if (btnUnlock != null) btnUnlock.setOnClickListener(v -> setScreenLocked(false));
        // bouton « Épisode suivant » → passe à l'épisode suivant
        if (btnNextEpisode != null) {
            // Same step as the next-channel button, so after the last entry it wraps to the first;
            // onPlaybackStateChanged performs this step automatically.
            btnNextEpisode.setOnClickListener(v -> zapChannel(1));
        }
        // bouton d'annulation de la bannière → on n'affiche plus le bandeau
        // pour cette vidéo
        if (btnCancelNextEpisode != null) {
            btnCancelNextEpisode.setOnClickListener(v -> {
                // The flag holds until the next loadCurrentChannel, and it also blocks the
                // automatic advance when this video ends.
                nextEpisodeDismissed = true;
                if (nextEpisodeBar != null) nextEpisodeBar.setVisibility(View.GONE);
            });
        }

        // SeekBar VOD → aperçu du temps pendant le drag, seek réel au relâchement.
        if (vodSeekBar != null) {
            // Progress is treated as per-mille of the duration, the same scale
            // updateVodSeekProgress writes.
            vodSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    if (fromUser && player != null && player.getDuration() > 0 && txtTimeCurrent != null) {
                        // Example: a duration of 3,600,000 ms and progress 250 give 900,000 ms,
                        // shown as 15:00. Only the label changes while dragging; the player is not
                        // moved yet.
                        long target = (player.getDuration() * progress) / 1000L;
                        txtTimeCurrent.setText(formatMs(target));
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar sb) {
                    // While the flag is set, the ticker leaves the bar alone and the OSD hide
                    // runnable does nothing.
                    isSeeking = true;
                    // garde l'OSD visible tant que l'utilisateur tire le curseur
                    uiHandler.removeCallbacks(hideOsdRunnable);
                }
                @Override public void onStopTrackingTouch(SeekBar sb) {
                    isSeeking = false;
                    if (player != null && player.getDuration() > 0) {
                        // One real seek on release, with the same per-mille formula. With a zero
                        // or unknown duration no seek happens, but the OSD timer still restarts.
                        long target = (player.getDuration() * sb.getProgress()) / 1000L;
                        player.seekTo(target);
                    }
                    showOsdTemporarily();
                }
            });
        }

        if (btnPip != null) {
            // PictureInPictureParams needs API 26, so the button is hidden on older systems.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                btnPip.setOnClickListener(v -> enterPipMode());
            } else {
                btnPip.setVisibility(View.GONE);
            }
        }

        // Order matters: gestures need playerView, applyInitialAspect sets currentAspectIdx and
        // the resize mode, and initializePlayer must create the player before loadCurrentChannel,
        // which returns early without one.
        setupTouchGestures();
        applyInitialAspect(aspect);
        initializePlayer();
        loadCurrentChannel(startSec);
        showOsdTemporarily();
    }

    /**
     * isOsdVisible mirrors only these three bars; toggleOsd and the Enter and D-pad center keys
     * read it.
     */
    private void setOsdVisibility(int visibility) {
        isOsdVisible = visibility == View.VISIBLE;
        if (osdTopBar != null) osdTopBar.setVisibility(visibility);
        if (osdCenterControls != null) osdCenterControls.setVisibility(visibility);
        if (osdBottomBar != null) osdBottomBar.setVisibility(visibility);
    }

    // affiche l'OSD (titre, barre de progression, boutons) puis le masque
    // automatiquement après 4,5 s ; reste masqué si l'écran est verrouillé ou en PiP.
    private void showOsdTemporarily() {
        // When locked or in PiP the OSD is forced hidden and no hide timer is posted.
        if (isScreenLocked || isInPip()) {
            setOsdVisibility(View.GONE);
            return;
        }
        setOsdVisibility(View.VISIBLE);
        // Removing before posting leaves exactly one pending hide, so each call restarts the full
        // 4.5 s.
        uiHandler.removeCallbacks(hideOsdRunnable);
        uiHandler.postDelayed(hideOsdRunnable, 4500);
    }

    private void toggleOsd() {
        if (isScreenLocked || isInPip()) return;
        // Hiding by hand cancels the pending hide, which would have nothing left to do.
        if (isOsdVisible) {
            uiHandler.removeCallbacks(hideOsdRunnable);
            setOsdVisibility(View.GONE);
        } else {
            showOsdTemporarily();
        }
    }

    // formate des millisecondes en « 1:23:45 » ou « 23:45 ».
    private static String formatMs(long ms) {
        // Example: 3,723,000 ms gives 3723 s, so h 1, m 2, s 3 and the text 1:02:03; 83,000 ms
        // gives 01:23. Negative input is clamped to 0 and shows 00:00.
        long total = Math.max(0, ms / 1000);
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    // met à jour la barre de progression VOD (position / durée).
    private void updateVodSeekProgress() {
        // Skipped for live entries, during a drag and without a seek bar. An unknown duration,
        // which Media3 reports as a negative value, or a zero duration also returns below.
        if (player == null || isLive || isSeeking || vodSeekBar == null) return;
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        if (duration <= 0 || position < 0) return;

        // Example: position 900,000 of 3,600,000 ms gives 250. The result is clamped to 0 to 1000
        // in case the position exceeds the duration.
        int progressPerMille = (int) Math.min(1000, Math.max(0, (position * 1000) / duration));
        vodSeekBar.setProgress(progressPerMille);

        if (txtTimeCurrent != null) txtTimeCurrent.setText(formatMs(position));
        if (txtTimeTotal != null) txtTimeTotal.setText(formatMs(duration));
    }

    private boolean isInPip() {
        // isInPictureInPictureMode exists from API 24; older systems are treated as never in PiP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return isInPictureInPictureMode();
        }
        return false;
    }

    private void setScreenLocked(boolean shouldLock) {
        // Locking hides the OSD and cancels its timer. While locked, every tap and every key
        // except back only shows the unlock button again for 3.5 s.
        isScreenLocked = shouldLock;
        if (isScreenLocked) {
            uiHandler.removeCallbacks(hideOsdRunnable);
            setOsdVisibility(View.GONE);
            showUnlockButtonTemporarily();
            showGesturePill("🔒 Écran verrouillé");
        } else {
            // Unlocking hides the unlock button at once and brings back the OSD with a fresh
            // timer.
            if (btnUnlock != null) btnUnlock.setVisibility(View.GONE);
            showOsdTemporarily();
            showGesturePill("🔓 Écran déverrouillé");
        }
    }

    private void showUnlockButtonTemporarily() {
        if (btnUnlock == null) return;
        // The 3.5 s timer restarts on every call, so repeated taps keep the button visible.
        btnUnlock.setVisibility(View.VISIBLE);
        uiHandler.removeCallbacks(hideUnlockRunnable);
        uiHandler.postDelayed(hideUnlockRunnable, 3500);
    }

    private void showGesturePill(String message) {
        if (gestureIndicator == null) return;
        // One shared pill shows the latest message; each call replaces the text and restarts its
        // 1.4 s timer.
        gestureIndicator.setText(message);
        gestureIndicator.setVisibility(View.VISIBLE);
        uiHandler.removeCallbacks(hideGestureRunnable);
        uiHandler.postDelayed(hideGestureRunnable, 1400);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchGestures() {
        // GestureDetector → double-tap = avance/recul de 10 s, tap simple = OSD ;
        // le swipe vertical (volume/luminosité) est géré dans le listener tactile.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(MotionEvent e) {
                // Returning false leaves the event unconsumed. Double taps are ignored when
                // locked, live or without a player.
                if (isScreenLocked || isLive || player == null || playerView == null) return false;
                float width = Math.max(1, playerView.getWidth());
                long step = 10000;
                // Left half rewinds 10 s clamped at 0; right half jumps forward 10 s with no upper
                // clamp.
                if (e.getX() < width * 0.5f) {
                    player.seekTo(Math.max(0, player.getCurrentPosition() - step));
                    showGesturePill("⏪ -10 sec");
                } else {
                    player.seekTo(player.getCurrentPosition() + step);
                    showGesturePill("⏩ +10 sec");
                }
                return true;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                // onSingleTapConfirmed fires only once the double-tap timeout has passed, so a
                // double tap never also toggles the OSD. While locked, a tap only reveals the
                // unlock button.
                if (isScreenLocked) { showUnlockButtonTemporarily(); return true; }
                toggleOsd();
                return true;
            }
        });

        // In PiP, returning false leaves touches to the system. The detector receives every event
        // before the lock check, so taps still reach onSingleTapConfirmed while a locked screen
        // consumes everything else and blocks swipes.
        playerView.setOnTouchListener((v, event) -> {
            if (isInPip()) return false;
            gestureDetector.onTouchEvent(event);
            if (isScreenLocked) return true;

            // Floored at 1 so the ratios below never divide by zero.
            int width = Math.max(1, v.getWidth());
            int height = Math.max(1, v.getHeight());

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                    isVerticalDrag = false;
                    // The half touched at ACTION_DOWN decides the whole gesture: left adjusts
                    // brightness, right adjusts volume.
                    isBrightnessSide = touchStartX < width * 0.5f;

                    // A negative screenBrightness means no override, so the 0.6 fallback is used
                    // as the starting point.
                    float currentBrightness = getWindow().getAttributes().screenBrightness;
                    initialBrightness = currentBrightness >= 0 ? currentBrightness : 0.6f;
                    if (audioManager != null) {
                        initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }
                    // Consuming ACTION_DOWN is what lets this listener receive the MOVE events
                    // that follow.
                    return true;

                case MotionEvent.ACTION_MOVE:
                    float diffX = Math.abs(event.getX() - touchStartX);
                    // diffY is positive when the finger moves up, so upward swipes raise
                    // brightness or volume.
                    float diffY = touchStartY - event.getY();
                    // A drag turns vertical once its vertical travel exceeds 36 px and 1.4 times
                    // its horizontal travel. Example: dx 20, dy 40 passes, since 40 > 36 and 40 >
                    // 28. Once set, it stays until the finger lifts.
                    if (!isVerticalDrag && Math.abs(diffY) > 36f && Math.abs(diffY) > diffX * 1.4f) {
                        isVerticalDrag = true;
                    }
                    if (!isVerticalDrag) return false;

                    // A swipe over 65% of the view height spans the full range. Example: height
                    // 1000 px and a 325 px upward swipe give a ratio of 0.5.
                    float ratio = diffY / (height * 0.65f);
                    if (isBrightnessSide) {
                        // Clamped to 0.05 to 1. Example: a start of 0.6 and a ratio of 0.5 give
                        // 1.1, clamped to 1.0.
                        float newBrightness = Math.max(0.05f, Math.min(1f, initialBrightness + ratio));
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.screenBrightness = newBrightness;
                        getWindow().setAttributes(params);
                        showGesturePill(String.format(Locale.FRANCE, "☀ Luminosité %d%%", Math.round(newBrightness * 100)));
                    } else if (audioManager != null) {
                        // Example: maxVolume 15, start 6, ratio 0.5 give round(13.5) = 14, clamped
                        // to 0 to maxVolume. No flags are passed, so no system volume panel is
                        // requested.
                        int targetVolume = Math.max(0, Math.min(maxVolume, Math.round(initialVolume + (ratio * maxVolume))));
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
                        // Example: 14 of 15 gives 93%.
                        int percent = Math.round((targetVolume * 100f) / maxVolume);
                        showGesturePill(String.format(Locale.FRANCE, "🔊 Volume %d%%", percent));
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Reset so the next gesture must prove itself vertical again.
                    isVerticalDrag = false;
                    return true;

                default:
                    return true;
            }
        });
    }

    // entrée du dialogue de sélection de piste (audio / sous-titres)
    private static class TrackChoice {
        /**
         * The first entry has a null group and trackIndex -1. disableAll turns the whole type off
         * and autoDefault clears manual choices, while real tracks carry their TrackGroup and
         * index for a TrackSelectionOverride.
         */
        final String label;
        final TrackGroup group;
        final int trackIndex;
        final boolean disableAll;
        final boolean autoDefault;
        TrackChoice(String label, TrackGroup group, int trackIndex, boolean disableAll, boolean autoDefault) {
            this.label = label; this.group = group; this.trackIndex = trackIndex;
            this.disableAll = disableAll; this.autoDefault = autoDefault;
        }
    }

    /**
     * Builds the choices from the player's current tracks, labels them, preselects the playing
     * track, and applies the pick by rebuilding the TrackSelectionParameters.
     */
    private void openTrackDialog(int trackType, String title) {
        if (player == null) return;
        Tracks tracks = player.getCurrentTracks();
        List<TrackChoice> choices = new ArrayList<>();

        // entrée spéciale en tête : « désactivé » pour les sous-titres,
        // « automatique » pour l'audio
        if (trackType == C.TRACK_TYPE_TEXT) {
            // selectedIndex starts at 0, so this first entry is checked when no track of the type
            // is selected.
            choices.add(new TrackChoice("Désactivés", null, -1, true, false));
        } else {
            choices.add(new TrackChoice("Automatique (défaut)", null, -1, false, true));
        }

        // selectedIndex is a position in choices and counts the first entry. trackNumber counts
        // only listed tracks across all groups and feeds the "Piste N" fallback.
        int selectedIndex = 0;
        int trackNumber = 0;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != trackType) continue;
            TrackGroup trackGroup = group.getMediaTrackGroup();
            for (int i = 0; i < group.length; i++) {
                // Audio lists only tracks the player reports as fully supported.
                boolean selectable = group.isTrackSupported(i);
                // pour les sous-titres, on accepte toute piste dont le type
                // n'est pas totalement non supporté, même si ExoPlayer la juge
                // "non décodable".
                if (trackType == C.TRACK_TYPE_TEXT) {
                    selectable = group.getTrackSupport(i) != C.FORMAT_UNSUPPORTED_TYPE;
                }
                if (!selectable) continue;

                Format format = group.getTrackFormat(i);
                // Counted after the filter, so "Piste N" numbers have no gaps.
                trackNumber++;
                // libellé : nom donné par le flux, complété par la langue ISO ;
                // à défaut la langue seule, sinon « Piste N ».
                String language = "";
                // "und" is the undetermined language code and is treated as no language.
                if (format.language != null && !format.language.isEmpty()
                        && !"und".equalsIgnoreCase(format.language)) {
                    language = new Locale(format.language).getDisplayLanguage(Locale.FRENCH);
                }
                if (!language.isEmpty()) {
                    // Capitalises the first letter, so "anglais" becomes "Anglais".
                    language = language.substring(0, 1).toUpperCase(Locale.FRENCH) + language.substring(1);
                }

                StringBuilder labelBuilder = new StringBuilder();
                // Example: label "VF" with language Français gives "VF (Français)"; a label
                // "Français 5.1" already contains the language and stays as it is. An audio track
                // with 6 channels then gains " (6ch)".
                if (format.label != null && !format.label.trim().isEmpty()) {
                    labelBuilder.append(format.label.trim());
                    // on complète avec la langue ISO si le nom du flux ne la contient pas
                    if (!language.isEmpty()
                            && !format.label.toLowerCase(Locale.ROOT)
                                    .contains(language.toLowerCase(Locale.ROOT))) {
                        labelBuilder.append(" (").append(language).append(")");
                    }
                } else if (!language.isEmpty()) {
                    labelBuilder.append(language);
                } else {
                    labelBuilder.append("Piste ").append(trackNumber);
                }
                if (trackType == C.TRACK_TYPE_AUDIO && format.channelCount > 0) {
                    labelBuilder.append(" (").append(format.channelCount).append("ch)");
                }

                // Preselects the track now playing; if several are selected, the last one wins.
                if (group.isTrackSelected(i)) {
                    selectedIndex = choices.size();
                }
                choices.add(new TrackChoice(labelBuilder.toString(), trackGroup, i, false, false));
            }
        }

        // si la liste ne contient que l'entrée spéciale (aucune vraie piste
        // disponible), on n'ouvre pas un menu vide — on prévient l'utilisateur.
        if (choices.size() <= 1) {
            String message = trackType == C.TRACK_TYPE_TEXT
                    ? "Aucun sous-titre intégré dans ce flux."
                    : "Aucune autre piste audio disponible sur ce flux.";
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return;
        }

        // Labels keep the order of choices, so the dialog's which index maps straight back to its
        // TrackChoice.
        CharSequence[] items = new CharSequence[choices.size()];
        for (int i = 0; i < choices.size(); i++) items[i] = choices.get(i).label;

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(items, selectedIndex, (dialog, which) -> {
                    TrackChoice choice = choices.get(which);
                    // Starting from the current parameters keeps the preferred text languages set
                    // in initializePlayer.
                    TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
                    if (choice.disableAll) {
                        // Disabled: remove any manual choice for this type and turn the type off.
                        builder.clearOverridesOfType(trackType);
                        builder.setTrackTypeDisabled(trackType, true);
                    } else if (choice.autoDefault) {
                        // Automatic: remove manual choices and re-enable the type, so the player's
                        // own selection, guided by the preferred languages, applies.
                        builder.clearOverridesOfType(trackType);
                        builder.setTrackTypeDisabled(trackType, false);
                    } else if (choice.group != null) {
                        // Re-enables the type and forces the chosen track with an override that
                        // replaces any earlier override for this type.
                        builder.setTrackTypeDisabled(trackType, false);
                        builder.setIgnoredTextSelectionFlags(0);
                        builder.setOverrideForType(new TrackSelectionOverride(choice.group, choice.trackIndex));
                    }
                    player.setTrackSelectionParameters(builder.build());
                    // Refreshed at once here; onTracksChanged refreshes it again when the player
                    // applies the new selection.
                    updateSubtitleButtonState();
                    showGesturePill(title + " : " + choice.label);
                    dialog.dismiss();
                })
                .setNegativeButton("Fermer", null)
                .show();
    }

    /**
     * Shows ON when any text group currently has a selected track.
     */
    private void updateSubtitleButtonState() {
        if (btnSubtitles == null || player == null) return;
        boolean subtitleActive = false;
        Tracks tracks = player.getCurrentTracks();
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT && group.isSelected()) {
                subtitleActive = true;
                break;
            }
        }
        btnSubtitles.setText(subtitleActive ? "Sous-titres : ON" : "Sous-titres");
        btnSubtitles.setTextColor(subtitleActive ? Color.parseColor("#67E8F9") : Color.WHITE);
    }

    /**
     * Returns null below API 26. The window ratio is fixed at 16:9 whatever the video; on API 31
     * and later auto-enter follows autoPlaying, and resizing is seamless.
     */
    private PictureInPictureParams buildPipParams(boolean autoPlaying) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(16, 9));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(autoPlaying);
            builder.setSeamlessResizeEnabled(true);
        }
        return builder.build();
    }

    // met à jour l'entrée automatique en PiP (Android 12+ uniquement).
    private void updateAutoPipParams(boolean autoPlaying) {
        // Called from onIsPlayingChanged and releasePlayer, so automatic PiP entry is enabled only
        // while playing. Any exception is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        try {
            PictureInPictureParams params = buildPipParams(autoPlaying);
            if (params != null) setPictureInPictureParams(params);
        } catch (Exception ignored) { }
    }

    private void enterPipMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // The OSD and unlock button are hidden before shrinking so they do not show in the small
        // window. Any exception while entering PiP shows a toast instead.
        try {
            setOsdVisibility(View.GONE);
            if (btnUnlock != null) btnUnlock.setVisibility(View.GONE);
            if (playerView != null) {
                playerView.setUseController(false);
                playerView.hideController();
            }
            PictureInPictureParams params = buildPipParams(true);
            if (params != null) enterPictureInPictureMode(params);
        } catch (Exception e) {
            Toast.makeText(this, "Mode Mini écran non supporté sur cet appareil.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls see the new extras.
        setIntent(intent);
        String url = intent.getStringExtra(EXTRA_URL);
        // A new intent without a URL is ignored and current playback continues.
        if (url == null || url.trim().isEmpty()) return;
        String title = intent.getStringExtra(EXTRA_TITLE);
        boolean live = intent.getBooleanExtra(EXTRA_IS_LIVE, false);
        String aspect = intent.getStringExtra(EXTRA_ASPECT);
        int startSec = intent.getIntExtra(EXTRA_START_SEC, 0);
        String playlistJson = intent.getStringExtra(EXTRA_PLAYLIST_JSON);
        // Unlike onCreate, null EPG extras stay null here; updateHeaderUi checks for null as well
        // as empty.
        epgNowLabel = intent.getStringExtra(EXTRA_EPG_NOW);
        epgNextLabel = intent.getStringExtra(EXTRA_EPG_NEXT);
        currentIndex = Math.max(0, intent.getIntExtra(EXTRA_CURRENT_INDEX, 0));
        // Same sequence as onCreate: clamp the index, rebuild the list (which may reset the
        // index), record the EPG owner, apply the aspect, then load.
        parsePlaylist(playlistJson, title, url.trim(), live);
        epgIndex = currentIndex;
        applyInitialAspect(aspect);
        // An existing player is kept; loadCurrentChannel stops it and swaps in the new media item.
        if (player == null) initializePlayer();
        loadCurrentChannel(startSec);
    }

    // bouton retour Android : si le lecteur est en cours de lecture, on bascule
    // en mode Mini écran (PiP) ; sinon on libère le lecteur et on ferme.
    @Override
    public void onBackPressed() {
        // When already in PiP, paused, or below API 26, back releases the player and closes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && player != null && player.isPlaying() && !isInPip()) {
            enterPipMode();
            return;
        }
        releasePlayer();
        finish();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving with Home while playing enters PiP; on API 31 and later auto-enter is also armed
        // through updateAutoPipParams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && player != null && player.isPlaying()) {
            enterPipMode();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // The built-in controller stays off in both window modes.
        if (playerView != null) {
            playerView.setUseController(false);
            playerView.hideController();
        }
        if (isInPictureInPictureMode) {
            setOsdVisibility(View.GONE);
            if (btnUnlock != null) btnUnlock.setVisibility(View.GONE);
        } else {
            // On leaving PiP the system bars are hidden again and the OSD returns unless the
            // screen is locked.
            enterFullscreen();
            if (!isScreenLocked) showOsdTemporarily();
        }
    }

    private void parsePlaylist(String playlistJson, String fallbackTitle, String fallbackUrl, boolean fallbackLive) {
        // Each call replaces the whole list.
        playlist.clear();
        if (playlistJson != null && !playlistJson.trim().isEmpty()) {
            try {
                JSONArray array = new JSONArray(playlistJson);
                for (int i = 0; i < array.length(); i++) {
                    // Non-object items are skipped. A missing title takes the default text and a
                    // missing isLive takes the fallback flag.
                    JSONObject item = array.optJSONObject(i);
                    if (item == null) continue;
                    String url = item.optString("url", "").trim();
                    String title = item.optString("title", "Streamiano TV 4K");
                    boolean live = item.optBoolean("isLive", fallbackLive);
                    // Only absolute http(s) URLs are kept; others are dropped silently, so later
                    // entries move down one position relative to the JSON array.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        playlist.add(new PlaylistItem(title, url, live));
                    }
                }
            } catch (Exception ignored) { }
        }
        // Entries added before a JSON error are kept. If none remain, the extra URL becomes the
        // only entry at index 0.
        if (playlist.isEmpty()) {
            playlist.add(new PlaylistItem(fallbackTitle == null || fallbackTitle.isEmpty() ? "Streamiano TV 4K" : fallbackTitle, fallbackUrl, fallbackLive));
            currentIndex = 0;
        } else if (currentIndex >= playlist.size()) {
            currentIndex = 0;
        }
    }

    private void applyInitialAspect(String aspect) {
        // "4:3" maps to the same mode as "16:9"; null or unknown values select mode 0.
        if ("fill".equals(aspect)) currentAspectIdx = 1;
        else if ("stretch".equals(aspect)) currentAspectIdx = 2;
        else if ("16:9".equals(aspect) || "4:3".equals(aspect)) currentAspectIdx = 3;
        else currentAspectIdx = 0;
        applyCurrentAspect();
    }

    /**
     * Maps currentAspectIdx to a resize mode and button label; any value outside 1 to 3 falls to
     * fit.
     */
    private void applyCurrentAspect() {
        int resizeMode;
        String label;
        switch (currentAspectIdx) {
            case 1:
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
                label = "Aspect : Remplir";
                break;
            case 2:
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                label = "Aspect : Étirer";
                break;
            case 3:
                // FIXED_WIDTH keeps the view width and derives the height from the video's aspect
                // ratio.
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH;
                label = "Aspect : 16:9";
                break;
            default:
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                label = "Aspect : Auto";
                break;
        }
        if (playerView != null) playerView.setResizeMode(resizeMode);
        if (btnAspect != null) btnAspect.setText(label);
    }

    private void cycleAspectMode() {
        // Cycles 0, 1, 2, 3, then back to 0.
        currentAspectIdx = (currentAspectIdx + 1) % 4;
        applyCurrentAspect();
        showOsdTemporarily();
        // The pill repeats the label applyCurrentAspect just set.
        if (btnAspect != null) showGesturePill(btnAspect.getText().toString());
    }

    private void updateHeaderUi() {
        // Relies on parsePlaylist and zapChannel keeping currentIndex inside the list.
        PlaylistItem item = playlist.get(currentIndex);
        if (titleView != null) titleView.setText(item.title);
        if (badgeView != null) badgeView.setText(item.isLive ? "● LIVE" : "VOD");
        // The counter and prev/next buttons appear only with more than one entry; for the third of
        // five entries the counter reads "3/5".
        boolean hasChannels = playlist.size() > 1;
        if (counterView != null) {
            counterView.setText(hasChannels ? (currentIndex + 1) + "/" + playlist.size() : "");
        }
        if (btnChPrev != null) btnChPrev.setVisibility(hasChannels ? View.VISIBLE : View.GONE);
        if (btnChNext != null) btnChNext.setVisibility(hasChannels ? View.VISIBLE : View.GONE);
        if (btnResync != null) btnResync.setVisibility(item.isLive ? View.VISIBLE : View.GONE);
        // barre de progression + durées en mode VOD uniquement
        if (vodSeekRow != null) vodSeekRow.setVisibility(item.isLive ? View.GONE : View.VISIBLE);
        if (epgOverlayBox != null) {
            epgOverlayBox.setVisibility(item.isLive ? View.VISIBLE : View.GONE);
            if (item.isLive) {
                // Another channel reached by zapping has no labels of its own.
                boolean ownEpg = currentIndex == epgIndex;
                if (epgNowText != null) {
                    // The generic line is used when the labels belong to another entry or are
                    // empty, and the "Suivant" line is hidden then.
                    epgNowText.setText(!ownEpg || epgNowLabel == null || epgNowLabel.isEmpty()
                            ? "Maintenant : Diffusion en direct 4K"
                            : "Maintenant : " + epgNowLabel);
                }
                if (epgNextText != null) {
                    if (!ownEpg || epgNextLabel == null || epgNextLabel.isEmpty()) {
                        epgNextText.setVisibility(View.GONE);
                    } else {
                        epgNextText.setText("Suivant : " + epgNextLabel);
                        epgNextText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private void initializePlayer() {
        // Releasing first means a second call never leaves two players or two tickers running; it
        // also cancels pending hide timers.
        releasePlayer();
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();
        // The true flag makes the player handle audio focus itself.
        player = new ExoPlayer.Builder(this)
                .setAudioAttributes(audioAttributes, true)
                .build();

        // Text languages in order of preference; fr, fre and fra are the codes used for French.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                .buildUpon()
                // français d'abord, puis anglais en repli ; les pistes de
                // langue indéterminée sont aussi acceptées.
                .setPreferredTextLanguages("fr", "fre", "fra", "en")
                .setSelectUndeterminedTextLanguage(true)
                .build());

        playerView.setUseController(false);
        playerView.hideController();

        SubtitleView subtitleView = playerView.getSubtitleView();
        if (subtitleView != null) {
            // White bold text with a dark outline and no background or window. Embedded styles and
            // font sizes are ignored so every stream looks alike, with text at 5.6% of the view
            // height, raised 10% from the bottom.
            subtitleView.setStyle(new CaptionStyleCompat(
                    Color.WHITE,
                    Color.TRANSPARENT,
                    Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                    Color.parseColor("#DD000000"),
                    Typeface.DEFAULT_BOLD
            ));
            subtitleView.setApplyEmbeddedStyles(false);
            subtitleView.setApplyEmbeddedFontSizes(false);
            subtitleView.setFractionalTextSize(0.056f);
            subtitleView.setBottomPaddingFraction(0.10f);
        }

        playerView.setPlayer(player);
        player.addListener(new Player.Listener() {
            // Keeps the icon and automatic PiP in step with actual playback, including stops
            // caused by buffering, errors or the end of the media.
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                if (btnPlayPause != null) {
                    btnPlayPause.setImageResource(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                }
                updateAutoPipParams(isPlaying);
            }

            @Override public void onTracksChanged(Tracks tracks) {
                updateSubtitleButtonState();
            }

            @Override public void onPlaybackStateChanged(int state) {
                // lecture automatique du prochain épisode — à la fin d'un
                // contenu VOD, enchaîne sur le suivant dans la playlist, sauf si
                // l'utilisateur a annulé la bannière pour cette vidéo.
                if (state == Player.STATE_ENDED
                        && !isLive
                        && !nextEpisodeDismissed
                        && currentIndex + 1 < playlist.size()) {
                    zapChannel(1);
                }
            }

            @Override public void onPlayerError(PlaybackException error) {
                // Errors only produce a toast with the error code name; nothing here retries, and
                // live entries offer the resync button for that.
                Toast.makeText(PlayerActivity.this, "Erreur de lecture (" + error.getErrorCodeName() + ")", Toast.LENGTH_LONG).show();
            }
        });

        // démarre le rafraîchissement de la barre de progression et du
        // bandeau prochain épisode.
        uiHandler.removeCallbacks(nextEpisodeTicker);
        // Removing first avoids two tickers; the first tick runs after one second.
        uiHandler.postDelayed(nextEpisodeTicker, 1000);
    }

    // affiche la bannière « Épisode suivant » dans les 15 dernières secondes
    // d'un contenu VOD de plus de 30 s, avec le décompte du temps restant.
    private void updateNextEpisodeOverlay() {
        // Every tick hides the banner unless all conditions hold: VOD, not dismissed, not in PiP,
        // and a next entry exists.
        if (nextEpisodeBar == null || btnNextEpisode == null) return;
        if (player == null || isLive || nextEpisodeDismissed || isInPip()
                || currentIndex + 1 >= playlist.size()) {
            nextEpisodeBar.setVisibility(View.GONE);
            return;
        }
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        // An unknown duration is negative and so also fails this test, as does any video of 30 s
        // or less.
        if (duration <= 30_000L || position < 0) {
            nextEpisodeBar.setVisibility(View.GONE);
            return;
        }
        long remainingMs = duration - position;
        if (remainingMs <= 0 || remainingMs > 15_000L) {
            nextEpisodeBar.setVisibility(View.GONE);
            return;
        }
        // Rounds up: 14,200 ms remaining shows 15s, and 200 ms shows 1s.
        long remainingSec = Math.max(1, (remainingMs + 999) / 1000);
        btnNextEpisode.setText("▶ Épisode suivant (" + remainingSec + "s)");
        nextEpisodeBar.setVisibility(View.VISIBLE);
    }

    private void loadCurrentChannel(int startSec) {
        // Needs an initialized player, so initializePlayer must run first.
        if (player == null || playlist.isEmpty()) return;
        PlaylistItem item = playlist.get(currentIndex);
        // Taken from the entry, so a mixed playlist switches between live and VOD behaviour entry
        // by entry.
        isLive = item.isLive;
        // un nouvel épisode redonne le droit au bandeau prochain épisode.
        nextEpisodeDismissed = false;
        if (nextEpisodeBar != null) nextEpisodeBar.setVisibility(View.GONE);
        currentStreamUrl = item.url;
        updateHeaderUi();
        MediaItem mediaItem = MediaItem.fromUri(currentStreamUrl);
        // The previous stream is stopped and cleared before the new item is set and prepared.
        player.stop();
        player.clearMediaItems();
        player.setMediaItem(mediaItem);
        player.prepare();
        // Offsets of 5 s or less are ignored, as are all offsets for live entries; startSec 90
        // seeks to 90,000 ms.
        if (!isLive && startSec > 5) player.seekTo(startSec * 1000L);
        player.setPlayWhenReady(true);

        if (playerView != null) {
            playerView.setUseController(false);
            playerView.hideController();
        }
        // A locked screen keeps the OSD hidden.
        if (!isScreenLocked) showOsdTemporarily();
    }

    private void zapChannel(int direction) {
        if (playlist.size() <= 1) return;
        // Adding the size before the modulo keeps the result non-negative: at index 0 of 5,
        // direction -1 gives (0 - 1 + 5) % 5 = 4.
        currentIndex = (currentIndex + direction + playlist.size()) % playlist.size();
        PlaylistItem item = playlist.get(currentIndex);
        showGesturePill((currentIndex + 1) + "/" + playlist.size() + " • " + item.title);
        // The new entry always starts from the beginning.
        loadCurrentChannel(0);
    }

    private void reloadCurrentStream() {
        // Does nothing before the first load. It keeps the playlist position and reprepares the
        // same URL without stopping the player first.
        if (player == null || currentStreamUrl.isEmpty()) return;
        player.setMediaItem(MediaItem.fromUri(currentStreamUrl));
        player.prepare();
        player.setPlayWhenReady(true);
        showGesturePill("↺ Flux resynchronisé");
    }

    private void enterFullscreen() {
        // Content is drawn behind the system bars, which are hidden and come back briefly on a
        // swipe from the edge.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events with a player are handled here; key-ups and unmatched keys go to
        // the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN && player != null) {
            int keyCode = event.getKeyCode();
            // While locked, every key except back only reveals the unlock button; back still
            // reaches onBackPressed.
            if (isScreenLocked && keyCode != KeyEvent.KEYCODE_BACK) {
                showUnlockButtonTemporarily();
                return true;
            }
            // With the OSD hidden, the first center press only shows it; once visible the press
            // passes through so the focused button receives it.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (!isOsdVisible) {
                    showOsdTemporarily();
                    return true;
                }
            }
            // Channel up and page up move to the next entry, wrapping after the last.
            if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                zapChannel(1);
                showOsdTemporarily();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                zapChannel(-1);
                showOsdTemporarily();
                return true;
            }
            // Menu and Info cycle the aspect mode.
            if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO) {
                cycleAspectMode();
                return true;
            }
            // touche lecture/pause de la télécommande TV
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (player.isPlaying()) player.pause(); else player.play();
                showOsdTemporarily();
                return true;
            }
            // touche avance/recul rapide → 10 secondes (VOD uniquement)
            if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD && !isLive) {
                // Forward has no upper clamp; rewind below is clamped at 0.
                player.seekTo(player.getCurrentPosition() + 10000);
                showGesturePill("⏩ +10 sec");
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND && !isLive) {
                player.seekTo(Math.max(0, player.getCurrentPosition() - 10000));
                showGesturePill("⏪ -10 sec");
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void releasePlayer() {
        // All four handler callbacks are cancelled so none runs against a released player.
        uiHandler.removeCallbacks(hideOsdRunnable);
        uiHandler.removeCallbacks(hideGestureRunnable);
        uiHandler.removeCallbacks(hideUnlockRunnable);
        uiHandler.removeCallbacks(nextEpisodeTicker);
        // à la libération du lecteur on désactive le PiP automatique
        updateAutoPipParams(false);
        // Teardown exceptions are ignored and the field is nulled regardless, which also stops the
        // ticker from reposting.
        if (player != null) {
            try {
                player.stop();
                player.clearMediaItems();
                player.release();
            } catch (Exception ignored) { }
            player = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When finishing, the player is released now. Otherwise it is paused unless the activity
        // sits in PiP, and the player itself is kept.
        if (isFinishing()) {
            releasePlayer();
        } else if (!isInPip() && player != null) {
            // pause uniquement si l'appli est cachée sans passer en PiP :
            // en PiP l'activité est stoppée mais la vidéo doit continuer.
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // l'Activité lecteur native est fermée.
        Media3PlayerPlugin.fullscreenPlayerActive = false;
        // releasePlayer may already have run; it does nothing to the player when the field is
        // null.
        releasePlayer();
        super.onDestroy();
    }

}
