/*
 * Drives the app from a script of calls: each line either presses a remote key on the front
 * activity or posts a bridge call as the page would, then prints the bridge reply. After every
 * line it picks up any activity MainActivity started, prints the page events evaluated since the
 * previous line, and prints the visible player texts. The player controller, the front activity
 * and the count of scripts already printed carry over from one line to the next.
 */
package com.mitefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/**
 * Démarre l'app, Robolectric jouant l'appareil et ce lanceur la page :
 * {@code mvn -q test -Dtest=AppLauncher -Dcalls=calls.txt}. Chaque ligne du fichier est
 * {@code METHODE {options json}} (appel postée au pont comme par la page) ou {@code key KEYCODE_X}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class AppLauncher {

    /**
     * Ids whose text is printed after each line while the player is open; each must resolve to a
     * TextView in PlayerActivity's layout, or the cast in the loop fails.
     */
    private static final int[] SCREEN = {R.id.player_title, R.id.player_badge, R.id.player_counter,
            R.id.epg_now_text, R.id.epg_next_text, R.id.btn_aspect, R.id.gesture_indicator};

    @Test
    public void run() throws Exception {
        Page page = new Page();
        ActivityController<PlayerActivity> player = null;
        Activity front = page.activity;
        int seen = 0;
        // The path comes from the calls system property and falls back to calls.txt in the working
        // directory.
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls", "calls.txt")))) {
            // A limit of two parts keeps the JSON options whole even when they contain spaces; a
            // blank line trims to a single empty part and is skipped on the next line.
            String[] parts = line.trim().split("\\s+", 2);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            if (parts[0].equals("key")) {
                int keyCode = KeyEvent.keyCodeFromString(parts[1]);
                // A down event followed by an up event makes one full press; the target is the
                // player once it is open, otherwise MainActivity.
                front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                // The condition is always true, but until still idles the main looper once for 10
                // ms, so the key's effects run before the screen is read.
                Page.until(() -> true);
            } else {
                // A call with no options posts an empty JSON object.
                String callbackId = page.post(parts[0], parts.length > 1 ? parts[1] : "{}");
                System.out.println(Page.await("\"callbackId\":\"" + callbackId + "\""));
            }
            // getNextStartedActivity consumes the intent, so each start is handled only once.
            Intent started = shadowOf(page.activity).getNextStartedActivity();
            if (started != null && player != null) {
                // An open player receives the intent as a new intent instead of a second
                // PlayerActivity being built.
                player.newIntent(started);
            } else if (started != null) {
                player = Robolectric.buildActivity(PlayerActivity.class, started).setup();
                front = player.get();
            }
            // seen indexes Page.SCRIPTS, so only scripts added since the previous line are
            // scanned, and only those that dispatch page events are printed.
            for (; seen < Page.SCRIPTS.size(); seen++) {
                if (Page.SCRIPTS.get(seen).contains("dispatchEvent")) System.out.println(Page.SCRIPTS.get(seen));
            }
            if (player != null && front.isFinishing()) {
                // The finished player is taken through the rest of its lifecycle and dropped, so
                // later keys go back to MainActivity.
                player.pause().stop().destroy();
                player = null;
                front = page.activity;
                System.out.println("(lecteur fermé)");
            } else if (player != null) {
                StringBuilder screen = new StringBuilder("[écran]");
                for (int id : SCREEN) {
                    TextView view = front.findViewById(id);
                    // Hidden views are left out; each shown text is followed by a bar.
                    if (view.isShown()) screen.append(" ").append(view.getText()).append(" |");
                }
                System.out.println(screen);
            }
        }
    }
}
