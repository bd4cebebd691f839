package com.mitefen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class PlayerActivityTest {

    @Test
    public void explore() throws Exception {
        Page page = new Page();
        String base = Page.serve();
        System.out.println(page.call("play", "{\"url\":\"" + base + "/silence.wav?s=40\",\"title\":\"Film\"}"));
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity a = c.get();
        androidx.media3.ui.PlayerView pv = a.findViewById(R.id.player_view);
        for (int i = 0; i < 50; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            androidx.media3.common.Player p = pv.getPlayer();
            System.out.println(i + " state=" + (p == null ? null : p.getPlaybackState() + " dur=" + p.getDuration() + " pos=" + p.getCurrentPosition() + " playing=" + p.isPlaying()) + " " + ((TextView) a.findViewById(R.id.txt_time_current)).getText() + " " + ((TextView) a.findViewById(R.id.player_title)).getText());
        }
    }
}
