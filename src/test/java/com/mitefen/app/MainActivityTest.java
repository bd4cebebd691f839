/*
 * Checks MainActivity's launch state under Robolectric: the plugin is registered, the screen is
 * landscape, kept on and immersive, and back is handed to the page instead of closing the
 * activity.
 */
package com.mitefen.app;

import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class MainActivityTest {

    @Test
    public void launchRegistersPluginInLandscapeImmersiveKeptOn() {
        Page page = new Page();
        MainActivity activity = page.activity;
        assertNotNull(activity.getBridge().getPlugin("Media3Player"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        View decor = activity.getWindow().getDecorView();
        // Clearing the flags first proves that resuming sets HIDE_NAVIGATION again, not just the
        // launch.
        decor.setSystemUiVisibility(0);
        page.controller.pause().resume();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // Cleared again so the next assertion only holds if gaining window focus restores
        // IMMERSIVE_STICKY.
        decor.setSystemUiVisibility(0);
        page.controller.windowFocusChanged(true);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    }

    @Test
    public void backKeyDispatchesPageEvent() {
        Page page = new Page();
        page.activity.onBackPressed();
        Page.await("streamiano:back");
        // Back becomes a page event, so the activity must still be open.
        assertFalse(page.activity.isFinishing());
    }
}
