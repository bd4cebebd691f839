/*
 * Tests the Media3Player plugin through the bridge exactly as the page calls it: each test gets a
 * fresh Page and posts method calls with JSON options, then reads the reply's data. The preview is
 * found as a PlayerView child of the content view, and its placement is read from its layout
 * params. Media comes from the local test server, and downloads are driven by setting request
 * state on Robolectric's DownloadManager shadow.
 */
package com.mitefen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.ui.PlayerView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * xhdpi gives a density of 2, so every CSS length from the page is doubled in the preview's layout
 * params.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class, qualifiers = "xhdpi")
public class Media3PlayerPluginTest {

    private Page page;
    private String media;

    @Before
    public void launch() throws Exception {
        page = new Page();
        // Forty seconds of silence from the local server; the server is started once and reused.
        media = Page.serve() + "/silence.wav?s=40";
    }

    /**
     * Returns the reply's data object; the reply's own success flag is not checked here.
     */
    private JSONObject data(String method, String options) throws Exception {
        return page.call(method, options).getJSONObject("data");
    }

    private void startPreview() throws Exception {
        // The rectangle is given in CSS pixels.
        assertTrue(data("startPreview", "{\"url\":\"" + media + "\",\"left\":10,\"top\":20,\"width\":160,\"height\":90}").getBoolean("ok"));
    }

    /**
     * Returns null when no PlayerView child is left, which is how removal is observed.
     */
    private PlayerView preview() {
        ViewGroup root = page.activity.findViewById(android.R.id.content);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof PlayerView) return (PlayerView) root.getChildAt(i);
        }
        return null;
    }

    private List<Integer> placement() {
        // Needs a preview on screen; margins and size are in device pixels.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) preview().getLayoutParams();
        return List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height);
    }

    @Test
    public void startPreviewPlaysMutedAtCssRectangle() throws Exception {
        startPreview();
        // At density 2, the CSS rectangle 10, 20, 160, 90 becomes margins 20, 40 and a size of 320
        // by 180; the preview starts at volume 0.
        assertEquals(List.of(20, 40, 320, 180), placement());
        assertEquals(0f, preview().getPlayer().getVolume(), 0f);
        assertEquals(media, preview().getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void updatePreviewRectMovesOrHidesPreview() throws Exception {
        startPreview();
        data("updatePreviewRect", "{\"left\":30,\"top\":5,\"width\":200,\"height\":100}");
        // 30, 5, 200, 100 doubled gives 60, 10, 400, 200.
        assertEquals(List.of(60, 10, 400, 200), placement());
        // Each case first restores a 200 by 100 rectangle so the preview is visible, then checks
        // that visible false, a width of 39 or a height of 29 sets it to GONE.
        for (String hidden : new String[] {"\"visible\":false", "\"width\":39,\"height\":100", "\"width\":200,\"height\":29"}) {
            data("updatePreviewRect", "{\"width\":200,\"height\":100}");
            assertEquals(View.VISIBLE, preview().getVisibility());
            data("updatePreviewRect", "{" + hidden + "}");
            assertEquals(hidden, View.GONE, preview().getVisibility());
        }
    }

    @Test
    public void setPreviewMutedChangesVolume() throws Exception {
        startPreview();
        data("setPreviewMuted", "{\"muted\":false}");
        // Unmuting raises the volume to 1.
        assertEquals(1f, preview().getPlayer().getVolume(), 0f);
    }

    @Test
    public void stopPreviewRemovesPreview() throws Exception {
        startPreview();
        assertTrue(data("stopPreview", "{}").getBoolean("ok"));
        // Stopping removes the PlayerView from the content view, not just hides it.
        assertNull(preview());
    }

    @Test
    public void tapOnPreviewDispatchesPageEvent() throws Exception {
        startPreview();
        preview().performClick();
        // The click is passed to the page as an event; await fails after 20 s if it never comes.
        Page.await("streamiano:preview-click");
    }

    @Test
    public void previewReleasedWhenActivityPauses() throws Exception {
        startPreview();
        // The player is kept before pausing, because preview() turns null once the view is
        // removed.
        androidx.media3.common.Player player = preview().getPlayer();
        page.controller.pause();
        // The release happens on a later looper turn, so the test waits for it.
        Page.until(() -> preview() == null);
        assertEquals(androidx.media3.common.Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void playOpensPlayerWithExtrasAndBlocksPreview() throws Exception {
        // The URL is sent with a space on each side; the extra checked below is the bare URL, so
        // the plugin trims it.
        assertTrue(data("play", "{\"url\":\" " + media + " \",\"title\":\"Film\",\"isLive\":true,\"aspectRatio\":\"fill\",\"startTime\":12,"
                + "\"playlist\":[{\"url\":\"" + media + "\"}],\"currentIndex\":0,\"epgNow\":\"Journal\",\"epgNext\":\"Météo\"}").getBoolean("ok"));
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(media, intent.getStringExtra(PlayerActivity.EXTRA_URL));
        assertEquals("Film", intent.getStringExtra(PlayerActivity.EXTRA_TITLE));
        assertTrue(intent.getBooleanExtra(PlayerActivity.EXTRA_IS_LIVE, false));
        assertEquals("fill", intent.getStringExtra(PlayerActivity.EXTRA_ASPECT));
        assertEquals(12, intent.getIntExtra(PlayerActivity.EXTRA_START_SEC, 0));
        // The playlist is serialised again before it goes into the intent, so every slash comes
        // back as an escaped slash.
        assertEquals("[{\"url\":\"" + media.replace("/", "\\/") + "\"}]", intent.getStringExtra(PlayerActivity.EXTRA_PLAYLIST_JSON));
        assertEquals(0, intent.getIntExtra(PlayerActivity.EXTRA_CURRENT_INDEX, -1));
        assertEquals("Journal", intent.getStringExtra(PlayerActivity.EXTRA_EPG_NOW));
        assertEquals("Météo", intent.getStringExtra(PlayerActivity.EXTRA_EPG_NEXT));
        // lecteur plein écran ouvert : pas d'aperçu
        assertFalse(data("startPreview", "{\"url\":\"" + media + "\",\"width\":160,\"height\":90}").getBoolean("ok"));
        // The refused preview is never added to the content view.
        assertNull(preview());
        // sans playlist, ni playlist ni index dans l'intent
        data("play", "{\"url\":\"" + media + "\"}");
        intent = shadowOf(page.activity).getNextStartedActivity();
        assertFalse(intent.hasExtra(PlayerActivity.EXTRA_PLAYLIST_JSON) || intent.hasExtra(PlayerActivity.EXTRA_CURRENT_INDEX));
    }

    @Test
    public void badUrlsAreRejected() throws Exception {
        // Each method gets a URL it must refuse; the download refuses even plain http.
        String[][] calls = {{"startPreview", "ftp://h/v"}, {"play", "rtsp://h/v"}, {"httpGet", "file:///etc/hosts"},
                {"downloadUpdateSilent", "http://h/app.apk"}};
        for (String[] call : calls) {
            // A refused call fails at the bridge level, so success is false instead of data.ok.
            assertFalse(call[0], page.call(call[0], "{\"url\":\"" + call[1] + "\"}").getBoolean("success"));
        }
        assertNull(preview());
        // The refused play starts no activity.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void downloadUpdateSilentReportsProgressAndFile() throws Exception {
        // The listener is registered first, so progress events reach the page under its
        // callbackId; both calls are only posted, because the download reply comes later.
        String listener = page.post("addListener", "{\"eventName\":\"apkDownloadProgress\"}");
        String download = page.post("downloadUpdateSilent", "{\"url\":\"https://127.0.0.1/app.apk\",\"version\":\"1.2 b\"}");
        Page.reply(listener, "\"stage\":\"downloading\"");
        DownloadManager manager = (DownloadManager) page.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals("https://127.0.0.1/app.apk", request.getUri().toString());
        // 50 of 200 bytes gives the 25 percent awaited after the status turns to running.
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        Page.reply(listener, "\"percent\":25");
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The version 1.2 b shows up in the file name without its space.
        assertEquals("Streamiano-TV-1.2b.apk", Page.reply(download, "").getJSONObject("data").getString("fileName"));
        Page.reply(listener, "\"stage\":\"installing\"");
    }

    @Test
    public void downloadUpdateSilentReportsFailure() throws Exception {
        String listener = page.post("addListener", "{\"eventName\":\"apkDownloadProgress\"}");
        String download = page.post("downloadUpdateSilent", "{\"url\":\"https://127.0.0.1/app.apk\"}");
        DownloadManager manager = (DownloadManager) page.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Waits until the plugin has enqueued the request, since its status can only be set once
        // it exists.
        Page.until(() -> shadowOf(manager).getRequestCount() == 1);
        shadowOf(shadowOf(manager).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        // A failed download still answers, with ok false in its data.
        assertFalse(Page.reply(download, "").getJSONObject("data").getBoolean("ok"));
        Page.reply(listener, "\"stage\":\"error\"");
    }

    @Test
    public void exitAppClosesTask() throws Exception {
        assertTrue(data("exitApp", "{}").getBoolean("ok"));
        // exitApp finishes MainActivity itself.
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void httpGetFollowsRedirectsAndReturnsErrorBody() throws Exception {
        JSONObject ok = data("httpGet", "{\"url\":\"" + Page.serve() + "/redirect\"}");
        assertEquals(200, ok.getInt("status"));
        // The server sends a CRLF line break, so the expected LF shows that httpGet joins the
        // body's lines with \n.
        assertEquals("bon\njour", ok.getString("body"));
        JSONObject missing = data("httpGet", "{\"url\":\"" + Page.serve() + "/missing\"}");
        assertEquals(404, missing.getInt("status"));
        // The body of an error response is returned too, not just the status.
        assertEquals("introuvable", missing.getString("body"));
    }
}
