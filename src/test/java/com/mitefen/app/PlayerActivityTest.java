/*
 * Tests PlayerActivity as the page opens it: play posts the call through a Page, then builds the
 * activity from the intent MainActivity started. Assertions read texts, visibility and the Media3
 * Player from the view tree, and drive the screen with clicks, key presses and touch events. The
 * served media lengths set up positions and next-episode timings, and advance moves Robolectric's
 * clock in small steps while the real playback thread catches up.
 */
package com.mitefen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class PlayerActivityTest {

    private Page page;
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity screen;

    private static String media(int seconds) throws Exception {
        // N seconds of silence from the local server; a different N gives a different URL, which
        // tells entries apart.
        return Page.serve() + "/silence.wav?s=" + seconds;
    }

    /** {"title":..,"url":..} pour chaque paire titre, URL. */
    private static String playlist(String... titlesAndUrls) {
        // Titles and URLs are inserted without escaping, so they must not contain quotes; an odd
        // argument count overruns the array.
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < titlesAndUrls.length; i += 2) {
            json.append(i > 0 ? "," : "").append("{\"title\":\"").append(titlesAndUrls[i])
                    .append("\",\"url\":\"").append(titlesAndUrls[i + 1]).append("\"}");
        }
        return json.append("]").toString();
    }

    /** La page appelle play ; Android lance PlayerActivity avec cet intent. */
    private void play(String options) throws Exception {
        // One Page per test, reused by later play calls; each call still builds a new
        // PlayerActivity, and the previous controller is simply replaced.
        if (page == null) page = new Page();
        assertTrue(page.call("play", options).getBoolean("success"));
        // setup takes the player through resume, so playback starts loading right away.
        controller = Robolectric.buildActivity(PlayerActivity.class, shadowOf(page.activity).getNextStartedActivity()).setup();
        screen = controller.get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        // performClick returns false when no listener is set, so the assertion also proves the
        // button is wired.
        assertTrue(screen.findViewById(id).performClick());
    }

    private boolean key(int keyCode) {
        // Only the down event is sent; its return value says whether the screen consumed the key.
        return screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private Player player() {
        // The Player is read from the view on every call, so it follows whatever player the screen
        // currently holds.
        return ((PlayerView) screen.findViewById(R.id.player_view)).getPlayer();
    }

    /** Avance l'horloge par pas de 250 ms en laissant le fil d'ExoPlayer suivre. */
    private void advance(long ms) throws InterruptedException {
        // Steps of 250 ms with a 15 ms real sleep between them; advance(3000) makes 12 steps, so
        // the playback thread keeps pace with the simulated clock.
        for (long t = 0; t < ms; t += 250) {
            ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(15);
        }
    }

    private void playing() {
        // Fails after 20 s if playback never starts.
        Page.until(() -> player() != null && player().isPlaying());
    }

    private void touch(View view, int action, float x, float y, long downTime) {
        // The caller passes the same downTime for down and up, so the pair forms one tap or one
        // gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void screenShowsPlaylistEntryHeaderAndEpg() throws Exception {
        String second = media(41);
        play("{\"url\":\"" + media(40) + "\",\"title\":\"Direct\",\"isLive\":true,\"playlist\":" + playlist("Un", media(40), "Deux", second)
                + ",\"currentIndex\":1,\"epgNow\":\"Journal\",\"epgNext\":\"Météo\"}");
        assertEquals(second, player().getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("Deux", text(R.id.player_title));
        assertEquals("● LIVE", text(R.id.player_badge));
        assertEquals("2/2", text(R.id.player_counter));
        assertEquals("Maintenant : Journal", text(R.id.epg_now_text));
        assertEquals("Suivant : Météo", text(R.id.epg_next_text));
        // A live stream shows the EPG box and hides the VOD seek row.
        assertTrue(shown(R.id.epg_overlay_box) && !shown(R.id.vod_seek_row));
        // l'EPG reçu est celui de la chaîne ouverte, pas des autres
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        // Zapping from index 1 wraps to entry Un, whose EPG was not received, so the fallback line
        // shows and the next line is hidden.
        assertEquals("Maintenant : Diffusion en direct 4K", text(R.id.epg_now_text));
        assertFalse(shown(R.id.epg_next_text));
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        // Coming back to the opened channel shows the received EPG again.
        assertEquals("Maintenant : Journal", text(R.id.epg_now_text));
    }

    @Test
    public void playlistRules() throws Exception {
        // entrée sans URL http(s) sautée, index hors liste ramené à 0, isLive de l'appelant par défaut
        play("{\"url\":\"" + media(40) + "\",\"isLive\":true,\"currentIndex\":5,\"playlist\":[{\"url\":\"ftp://h/x\"},"
                + "{\"title\":\"A\",\"url\":\"" + media(40) + "\"},{\"title\":\"B\",\"url\":\"" + media(41) + "\",\"isLive\":false}]}");
        // The ftp entry is dropped, leaving 2 entries; index 5 is out of range, so the screen
        // opens on A, which takes isLive true from the call.
        assertEquals("A 1/2 ● LIVE", text(R.id.player_title) + " " + text(R.id.player_counter) + " " + text(R.id.player_badge));
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        // B's own isLive false wins over the caller's value.
        assertEquals("B VOD", text(R.id.player_title) + " " + text(R.id.player_badge));
        assertTrue(shown(R.id.vod_seek_row) && !shown(R.id.epg_overlay_box));
        // sans URL : toast et fermeture
        PlayerActivity empty = Robolectric.buildActivity(PlayerActivity.class, new Intent(page.activity, PlayerActivity.class)).setup().get();
        assertEquals("Flux vidéo introuvable", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void zappingWrapsBothWays() throws Exception {
        // No currentIndex, so playback starts on entry 1 of 3.
        play("{\"url\":\"" + media(40) + "\",\"playlist\":" + playlist("Un", media(40), "Deux", media(41), "Trois", media(42)) + "}");
        click(R.id.btn_ch_prev);
        // Previous from entry 1 wraps to entry 3 and loads its URL.
        assertEquals("3/3 Trois", text(R.id.player_counter) + " " + text(R.id.player_title));
        assertEquals(media(42), player().getCurrentMediaItem().localConfiguration.uri.toString());
        click(R.id.btn_ch_next);
        assertEquals("1/3", text(R.id.player_counter));
        int[] keys = {KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_PAGE_DOWN};
        // Up keys go forward and down keys go back: 1 to 2, 3, then wrap to 1, back wraps to 3,
        // then 2.
        String[] counters = {"2/3", "3/3", "1/3", "3/3", "2/3"};
        for (int i = 0; i < keys.length; i++) {
            // Every zapping key must be consumed.
            assertTrue(key(keys[i]));
            assertEquals(counters[i], text(R.id.player_counter));
        }
    }

    @Test
    public void zappingDoesNothingWithOneEntry() throws Exception {
        play("{\"url\":\"" + media(40) + "\",\"title\":\"Seul\"}");
        // Without a playlist the zap buttons are hidden and the counter stays empty.
        assertFalse(shown(R.id.btn_ch_prev) || shown(R.id.btn_ch_next));
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("Seul", text(R.id.player_title));
        assertEquals("", text(R.id.player_counter));
    }

    @Test
    public void playPauseButtonAndRemoteKey() throws Exception {
        play("{\"url\":\"" + media(40) + "\"}");
        playing();
        click(R.id.btn_play_pause);
        // The button only clears playWhenReady; the remote key below sets it again.
        assertFalse(player().getPlayWhenReady());
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        playing();
    }

    @Test
    public void aspectCyclesFromInitialMode() throws Exception {
        play("{\"url\":\"" + media(40) + "\",\"aspectRatio\":\"stretch\"}");
        PlayerView view = screen.findViewById(R.id.player_view);
        // The stretch request opens on the Étirer label with FILL resize.
        assertEquals("Aspect : Étirer", text(R.id.btn_aspect));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
        // The cycle goes Étirer, 16:9, Auto, Remplir; the gesture indicator echoes the new label.
        click(R.id.btn_aspect);
        assertEquals("Aspect : 16:9", text(R.id.btn_aspect));
        assertEquals("Aspect : 16:9", text(R.id.gesture_indicator));
        // MENU and INFO advance the same cycle as the button.
        assertTrue(key(KeyEvent.KEYCODE_MENU));
        assertEquals("Aspect : Auto", text(R.id.btn_aspect));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());
        assertTrue(key(KeyEvent.KEYCODE_INFO));
        assertEquals("Aspect : Remplir", text(R.id.btn_aspect));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
    }

    @Test
    public void trackDialogsToastWithoutTracks() throws Exception {
        play("{\"url\":\"" + media(40) + "\"}");
        playing();
        click(R.id.btn_audio);
        // The served WAV has a single audio track and no subtitles, so both buttons only show a
        // toast.
        assertEquals("Aucune autre piste audio disponible sur ce flux.", ShadowToast.getTextOfLatestToast());
        click(R.id.btn_subtitles);
        assertEquals("Aucun sous-titre intégré dans ce flux.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subtitleDialogAndOnButton() throws Exception {
        // The served Matroska file holds one text subtitle track, which turns the label on once
        // the tracks are known.
        play("{\"url\":\"" + Page.serve() + "/subtitles.mkv\"}");
        Page.until(() -> text(R.id.btn_subtitles).equals("Sous-titres : ON"));
        click(R.id.btn_subtitles);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog lists two choices for that single track.
        assertEquals(2, dialog.getListView().getCount());
        dialog.getListView().performItemClick(null, 0, 0);
        // Choosing the first choice brings back the plain label and closes the dialog.
        Page.until(() -> text(R.id.btn_subtitles).equals("Sous-titres"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void resyncReloadsLiveStream() throws Exception {
        play("{\"url\":\"" + media(40) + "\",\"isLive\":true}");
        playing();
        advance(3000);
        // About three seconds of playback at real speed.
        assertTrue(player().getCurrentPosition() >= 2000);
        click(R.id.btn_resync);
        // Resync reloads the live stream from its start, so the position falls below one second.
        assertTrue(player().getCurrentPosition() < 1000);
        assertEquals("↺ Flux resynchronisé", text(R.id.gesture_indicator));
        playing();
    }

    @Test
    public void lockConsumesKeysAndTapsUntilUnlock() throws Exception {
        play("{\"url\":\"" + media(40) + "\",\"playlist\":" + playlist("Un", media(40), "Deux", media(41)) + "}");
        click(R.id.btn_lock);
        // Locking hides both OSD bars and shows only the unlock button.
        assertFalse(shown(R.id.osd_top_bar) || shown(R.id.osd_bottom_bar));
        assertTrue(shown(R.id.btn_unlock));
        advance(4000);
        // The unlock button hides itself within 4 s.
        assertFalse(shown(R.id.btn_unlock));
        assertTrue(key(KeyEvent.KEYCODE_CHANNEL_UP));
        // While locked the key is consumed but does nothing, so the counter stays 1/2; it only
        // brings back the unlock button.
        assertEquals("1/2", text(R.id.player_counter));
        assertTrue(shown(R.id.btn_unlock));
        advance(4000);
        View view = screen.findViewById(R.id.player_view);
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 100, 100, down);
        touch(view, MotionEvent.ACTION_UP, 100, 100, down);
        advance(500);
        // A tap while locked shows the unlock button but not the OSD.
        assertTrue(shown(R.id.btn_unlock));
        assertFalse(shown(R.id.osd_top_bar));
        click(R.id.btn_unlock);
        assertTrue(shown(R.id.osd_top_bar) && !shown(R.id.btn_unlock));
        click(R.id.btn_lock); // Retour passe malgré le verrou
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back either closes the screen or enters picture-in-picture, depending on whether
        // playback is running.
        assertTrue(screen.isFinishing() || screen.isInPictureInPictureMode());
    }

    @Test
    public void vodSeekBarTimesKeysAndDoubleTap() throws Exception {
        // 3700 s of silence, long enough for an hour-style duration label.
        play("{\"url\":\"" + media(3700) + "\"}");
        playing();
        advance(1000);
        // 3700 s is 1 h, 1 min and 40 s.
        assertEquals("1:01:40", text(R.id.txt_time_total));
        SeekBar bar = screen.findViewById(R.id.vod_seekbar);
        long down = SystemClock.uptimeMillis();
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f, down);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 2f, down);
        long position = player().getCurrentPosition();
        // Bar progress runs 0 to 1000, so the seek position is duration times progress over 1000,
        // within one second.
        assertEquals(3_700_000L * bar.getProgress() / 1000, position, 1000);
        // A tap at the middle of the bar lands near 500.
        assertTrue(bar.getProgress() > 300 && bar.getProgress() < 700);
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        // Fast forward jumps 10 s.
        assertEquals(position + 10_000, player().getCurrentPosition(), 500);
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_REWIND));
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_REWIND));
        // Two rewinds after one forward leave the position 10 s before the tapped position.
        assertEquals(position - 10_000, player().getCurrentPosition(), 500);
        View view = screen.findViewById(R.id.player_view);
        for (float x : new float[] {view.getWidth() * 0.75f, view.getWidth() * 0.75f, view.getWidth() * 0.25f}) {
            long before = player().getCurrentPosition();
            doubleTap(view, x);
            // A double tap on the right half jumps forward 10 s, on the left half back 10 s;
            // right, right, left nets +10 s, bringing the position back to the tapped one.
            assertEquals(before + (x > view.getWidth() / 2f ? 10_000 : -10_000), player().getCurrentPosition(), 500);
        }
        advance(1500);
        // With the seeks cancelled out, only the 1.5 s of playback remains.
        assertEquals(position + 1500, player().getCurrentPosition(), 1000);
        // Under an hour in, the current time shows as mm:ss.
        assertTrue(text(R.id.txt_time_current).matches("[0-5]\\d:[0-5]\\d"));
        // The bar follows playback on the same 0 to 1000 scale, within 2 steps.
        assertEquals(1000L * player().getCurrentPosition() / 3_700_000L, bar.getProgress(), 2);
    }

    private void doubleTap(View view, float x) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, 100, down);
        touch(view, MotionEvent.ACTION_UP, x, 100, down);
        // The second tap comes 50 ms of simulated time after the first, inside the double-tap
        // window.
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, 100, down);
        touch(view, MotionEvent.ACTION_UP, x, 100, down);
    }

    @Test
    public void liveIgnoresSeekKeysAndDoubleTap() throws Exception {
        play("{\"url\":\"" + media(40) + "\",\"isLive\":true}");
        playing();
        // A live stream does not consume seek keys, so the key returns false.
        assertFalse(key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        doubleTap(screen.findViewById(R.id.player_view), 300);
        // The double tap did not seek, so the position is still near the start.
        assertTrue(player().getCurrentPosition() < 2000);
        // A live stream shows 00:00 as its total.
        assertEquals("00:00", text(R.id.txt_time_total));
    }

    @Test
    public void nextEpisodeBannerAndButton() throws Exception {
        play("{\"url\":\"" + media(40) + "\",\"playlist\":" + playlist("E1", media(40), "E2", media(40)) + "}");
        playing();
        // After 24 s of a 40 s entry the banner is still hidden; by 27 s it shows, with 12 to 14 s
        // left on its countdown.
        advance(24_000);
        assertFalse(shown(R.id.next_episode_bar));
        advance(3000);
        assertTrue(shown(R.id.next_episode_bar));
        assertTrue(text(R.id.btn_next_episode).matches("▶ Épisode suivant \\(1[234]s\\)"));
        click(R.id.btn_next_episode);
        // The button moves to the next entry at once and hides the banner.
        assertEquals("E2 2/2", text(R.id.player_title) + " " + text(R.id.player_counter));
        assertFalse(shown(R.id.next_episode_bar));
        playing();
        advance(30_000);
        assertFalse(shown(R.id.next_episode_bar)); // dernière entrée
    }

    @Test
    public void nextEpisodeCancelShortVodAndAutoNext() throws Exception {
        play("{\"url\":\"" + media(40) + "\",\"playlist\":" + playlist("E1", media(40), "E2", media(30), "E3", media(40)) + "}");
        playing();
        advance(27_000);
        // The cancel comes at 27 s, while the banner is up.
        click(R.id.btn_cancel_next_episode);
        assertFalse(shown(R.id.next_episode_bar));
        // By 42 s the 40 s entry has ended without a banner coming back.
        advance(15_000);
        assertFalse(shown(R.id.next_episode_bar));
        assertEquals("1/3", text(R.id.player_counter)); // pas d'enchaînement après l'annulation
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        playing();
        advance(20_000);
        assertFalse(shown(R.id.next_episode_bar)); // 30 s : trop court
        // Once the 30 s entry ends, playback moves on to entry 3 by itself.
        Page.until(() -> text(R.id.player_counter).equals("3/3")); // fin : épisode suivant
    }

    @Test
    public void tapTogglesOsdAndSwipesSetBrightnessAndVolume() throws Exception {
        play("{\"url\":\"" + media(40) + "\"}");
        View view = screen.findViewById(R.id.player_view);
        assertTrue(shown(R.id.osd_top_bar));
        // The OSD shown at start hides by itself within 5 s.
        advance(5000);
        assertFalse(shown(R.id.osd_top_bar));
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 100, 100, down);
        touch(view, MotionEvent.ACTION_UP, 100, 100, down);
        advance(500);
        assertTrue(shown(R.id.osd_top_bar) && shown(R.id.osd_center_controls) && shown(R.id.osd_bottom_bar));
        // x is in the left quarter for brightness; up is 0.13 of the view height.
        float x = view.getWidth() * 0.25f, y = view.getHeight() * 0.8f, up = view.getHeight() * 0.65f * 0.2f;
        down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, down);
        touch(view, MotionEvent.ACTION_MOVE, x, y - up, down);
        touch(view, MotionEvent.ACTION_UP, x, y - up, down);
        // After the swipe the window brightness is 0.8.
        assertEquals(0.8f, screen.getWindow().getAttributes().screenBrightness, 0.01f);
        assertEquals("☀ Luminosité 80%", text(R.id.gesture_indicator));
        AudioManager audio = (AudioManager) screen.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Volume is set to 0 first so the result depends only on the swipe.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        x = view.getWidth() * 0.75f;
        down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, down);
        // No up event is needed; the volume changes during the move.
        touch(view, MotionEvent.ACTION_MOVE, x, y - 2 * up, down);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // From 0, a rise of 0.26 of the height gives 0.4 of the maximum, which is 0.26 / 0.65.
        assertEquals(Math.round(0.4f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(text(R.id.gesture_indicator).startsWith("🔊 Volume "));
    }

    @Test
    public void pictureInPictureFromButtonBackAndLeaving() throws Exception {
        play("{\"url\":\"" + media(40) + "\"}");
        playing();
        click(R.id.btn_pip);
        assertTrue(screen.isInPictureInPictureMode());
        // Each play builds a new PlayerActivity, so every case starts from a fresh screen.
        play("{\"url\":\"" + media(40) + "\"}");
        playing();
        screen.onBackPressed();
        // Back while playing enters picture-in-picture instead of finishing.
        assertTrue(screen.isInPictureInPictureMode() && !screen.isFinishing());
        play("{\"url\":\"" + media(40) + "\"}");
        playing();
        controller.userLeaving();
        assertTrue(screen.isInPictureInPictureMode());
        play("{\"url\":\"" + media(40) + "\"}");
        playing();
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // Once paused, leaving no longer enters picture-in-picture.
        controller.userLeaving();
        assertFalse(screen.isInPictureInPictureMode());
    }

    @Test
    public void leavingReleasesPlayerAndFreesPreview() throws Exception {
        play("{\"url\":\"" + media(40) + "\"}");
        Player player = player();
        click(R.id.btn_close_player);
        assertTrue(screen.isFinishing());
        // Closing releases the player at once, before the lifecycle calls.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        controller.pause().stop().destroy();
        // With the full-screen player gone, the plugin accepts a preview again.
        assertTrue(page.call("startPreview", "{\"url\":\"" + media(40) + "\",\"width\":160,\"height\":90}").getJSONObject("data").getBoolean("ok"));
        // 0 stands for the system back press; the other value is the screen's back button.
        for (int leave : new int[] {R.id.btn_back, 0}) {
            play("{\"url\":\"" + media(40) + "\"}");
            player = player();
            key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); // en pause : pas de PiP
            if (leave == 0) screen.onBackPressed(); else click(leave);
            assertTrue(screen.isFinishing());
            controller.pause().stop();
            // The player is idle by the time the screen has stopped.
            assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        }
    }

    @Test
    public void newIntentReplacesStreamInSamePlayer() throws Exception {
        play("{\"url\":\"" + media(40) + "\",\"title\":\"Avant\"}");
        Player player = player();
        page.call("play", "{\"url\":\"" + media(41) + "\",\"isLive\":true,\"epgNow\":\"Sport\",\"aspectRatio\":\"4:3\",\"playlist\":" + playlist("A", media(41), "B", media(42)) + ",\"currentIndex\":1}");
        // The second play's intent goes to the open screen instead of a new one.
        controller.newIntent(shadowOf(page.activity).getNextStartedActivity());
        // The same Player instance is kept and only its media is replaced.
        assertSame(player, player());
        assertEquals("B 2/2", text(R.id.player_title) + " " + text(R.id.player_counter));
        // currentIndex 1 selects B's URL from the new playlist.
        assertEquals(media(42), player.getCurrentMediaItem().localConfiguration.uri.toString());
        // The 4:3 request opens with the 16:9 label.
        assertEquals("Aspect : 16:9", text(R.id.btn_aspect));
        assertEquals("Maintenant : Sport", text(R.id.epg_now_text));
    }

    @Test
    public void playbackErrorShowsToastWithCode() throws Exception {
        play("{\"url\":\"" + Page.serve() + "/missing\"}");
        // The missing path returns 404, and the toast shows the player's error code name.
        Page.until(() -> ShadowToast.showedToast("Erreur de lecture (ERROR_CODE_IO_BAD_HTTP_STATUS)"));
    }
}
