/*
 * Bridges JavaScript calls to native Android media, download and network features. One embedded
 * preview player and its view live on the UI thread. startPreview creates them lazily and places
 * them over the web view from CSS-pixel rectangles. stopPreview, play, pause and destroy all tear
 * them down through one release routine. play hands the stream to a full-screen activity through
 * intent extras and raises a shared flag that makes later preview requests release instead of
 * start. Download polling and plain GET requests run on a shared cached thread pool and resolve
 * their calls from there.
 */
package com.mitefen.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plugin Capacitor natif — Lecteur média AndroidX Media3 / ExoPlayer.
 *
 * Activity    : PlayerActivity
 *
 * Méthodes JS exposées :
 *   - Media3Player.startPreview      — lance l'aperçu dans la WebView (ExoPlayer intégré)
 *   - Media3Player.updatePreviewRect — met à jour la position/taille du lecteur en pixels CSS
 *   - Media3Player.setPreviewMuted   — mute/unmute l'aperçu
 *   - Media3Player.stopPreview       — arrête l'aperçu
 *   - Media3Player.play              — lance PlayerActivity plein écran
 *   - Media3Player.downloadUpdateSilent — téléchargement silencieux de mise à jour APK
 *   - Media3Player.exitApp           — ferme proprement l'application Android
 *   - Media3Player.httpGet           — GET HTTP réseau natif
 */
@CapacitorPlugin(name = "Media3Player")
public class Media3PlayerPlugin extends Plugin {

    // User-Agent envoyé par les requêtes HTTP natives
    private static final String USER_AGENT =
        "Mozilla/5.0 (Linux; Android 13; MiteFen) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36";

    /**
     * Cached pool shared by download polling and httpGet; each task blocks its own thread while
     * sleeping or waiting on the network, and idle threads are reused.
     */
    private static final ExecutorService HTTP_POOL =
        Executors.newCachedThreadPool();

    // Lecteur d'aperçu intégré dans la WebView
    private ExoPlayer previewPlayer;
    /**
     * Added to the activity's content root above the web view; applyPreviewLayoutParams does
     * nothing while it is null.
     */
    private PlayerView previewView;
    /**
     * URL last loaded into the preview player; startPreview reloads only when the request differs
     * from it.
     */
    private String currentPreviewUrl = "";

    // Volatile pour lecture depuis tous les threads du plugin
    public static volatile boolean fullscreenPlayerActive = false;

    // ----------------------------------------------------------------
    // Helpers internes
    // ----------------------------------------------------------------

    /**
     * Libère le lecteur d'aperçu depuis le thread UI.
     * Doit être appelé sur le UI thread.
     */
    private void releasePreviewOnUiThread() {
        // Cleared first so that a later startPreview with the same URL still loads into the newly
        // built player.
        currentPreviewUrl = "";
        if (previewPlayer != null) {
            // Each block is wrapped so that a throwing player is still nulled and the view is
            // still detached below.
            try { previewPlayer.stop(); previewPlayer.clearMediaItems(); previewPlayer.release(); }
            catch (Exception ignored) {}
            previewPlayer = null;
        }
        if (previewView != null) {
            try {
                // The player is detached before the view is removed, so the removed view holds no
                // released player.
                previewView.setPlayer(null);
                ViewGroup parent = (ViewGroup) previewView.getParent();
                if (parent != null) parent.removeView(previewView);
            } catch (Exception ignored) {}
            previewView = null;
        }
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // Libérer le player d'aperçu quand l'app passe en fond
        final Activity activity = getActivity();
        // Queued on the UI thread, where all preview state is touched; the next startPreview
        // rebuilds the player and view.
        if (activity != null) activity.runOnUiThread(this::releasePreviewOnUiThread);
    }

    @Override
    protected void handleOnDestroy() {
        final Activity activity = getActivity();
        // Same UI-thread release as on pause, queued before the base class handles destruction.
        if (activity != null) activity.runOnUiThread(this::releasePreviewOnUiThread);
        super.handleOnDestroy();
    }

    // ----------------------------------------------------------------
    // applyPreviewLayoutParams — place le lecteur d'aperçu sur le rectangle CSS
    // ----------------------------------------------------------------
    private void applyPreviewLayoutParams(Activity activity, double cssLeft, double cssTop, double cssWidth, double cssHeight, boolean visible) {
        // Called from startPreview and updatePreviewRect, always on the UI thread; with no view
        // there is nothing to place.
        if (previewView == null) return;
        // Rectangles smaller than 40x30 CSS pixels, or ones flagged invisible, hide the view with
        // GONE; the player is not stopped and keeps its state.
        if (!visible || cssWidth < 40 || cssHeight < 30) {
            previewView.setVisibility(View.GONE);
            return;
        }

        // CSS pixels become device pixels through the display density. For example, density 2, a
        // web view offset of (0, 48) and a rectangle of 10, 20, 320, 180 give margins of 20 and 88
        // and a 640x360 view.
        float density = activity.getResources().getDisplayMetrics().density;
        int offsetX = 0;
        int offsetY = 0;

        // Convertir une position CSS/DOM en position native dans l'Activity,
        // en compensant le décalage de la WebView dans le conteneur racine.
        if (getBridge() != null && getBridge().getWebView() != null) {
            // The web view may not start at the content root's origin, so the difference of their
            // window positions is added to every CSS coordinate.
            int[] webLoc = new int[2];
            int[] rootLoc = new int[2];
            getBridge().getWebView().getLocationInWindow(webLoc);
            View root = activity.findViewById(android.R.id.content);
            if (root != null) {
                root.getLocationInWindow(rootLoc);
                offsetX = webLoc[0] - rootLoc[0];
                offsetY = webLoc[1] - rootLoc[1];
            }
        }

        int px = offsetX + Math.round((float)(cssLeft * density));
        int py = offsetY + Math.round((float)(cssTop * density));
        // Size is floored at 80x45 device pixels even when the scaled rectangle is smaller.
        int pw = Math.max(80, Math.round((float)(cssWidth  * density)));
        int ph = Math.max(45, Math.round((float)(cssHeight * density)));

        // TOP|START gravity makes the margins act as absolute offsets inside the content frame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pw, ph, Gravity.TOP | Gravity.START);
        // Negative positions, from elements above or left of the visible area, are clamped to the
        // edge.
        lp.leftMargin = Math.max(0, px);
        lp.topMargin  = Math.max(0, py);
        previewView.setLayoutParams(lp);
        previewView.setVisibility(View.VISIBLE);
    }

    // ----------------------------------------------------------------
    // startPreview — lance l'aperçu ExoPlayer dans la WebView
    // ----------------------------------------------------------------
    @PluginMethod
    public void startPreview(final PluginCall call) {
        // Arguments are read on the calling thread; the UI runnable below uses only these captured
        // values.
        final String url     = call.getString("url", "");
        final double left    = call.getDouble("left",   0.0);
        final double top     = call.getDouble("top",    0.0);
        final double width   = call.getDouble("width",  0.0);
        final double height  = call.getDouble("height", 0.0);
        // Muted unless the caller explicitly passes muted false.
        final boolean muted  = Boolean.TRUE.equals(call.getBoolean("muted", true));

        // Only http and https URLs reach the player; blank values and other schemes reject before
        // any UI work.
        if (url == null || (!url.trim().startsWith("http://") && !url.trim().startsWith("https://"))) {
            call.reject("URL aperçu invalide."); return;
        }
        final String previewUrl = url.trim();
        final Activity activity = getActivity();
        if (activity == null) { call.reject("Activité Android indisponible."); return; }

        // Player and view are touched only on the UI thread, and the call resolves or rejects from
        // there.
        activity.runOnUiThread(() -> {
            try {
                // Si le lecteur plein-écran (PlayerActivity) est ouvert, ignorer l'aperçu
                // pour ne pas créer un double-player simultané.
                if (fullscreenPlayerActive) {
                    // While the full-screen player is flagged, any leftover preview is torn down
                    // and the call resolves with ok false instead of rejecting.
                    releasePreviewOnUiThread();
                    JSObject res = new JSObject(); res.put("ok", false);
                    call.resolve(res);
                    return;
                }

                // Conteneur racine Android
                final ViewGroup root = activity.findViewById(android.R.id.content);
                if (root == null) { call.reject("Conteneur racine indisponible."); return; }

                // Créer ou réutiliser le ExoPlayer d'aperçu
                if (previewPlayer == null) {
                    // Built once and reused across calls until a release nulls it.
                    previewPlayer = new ExoPlayer.Builder(activity).build();
                }

                // Créer ou repositionner la vue
                if (previewView == null) {
                    // Built once and only repositioned by later calls; since no controller is
                    // shown, clicks are forwarded to the page as a custom event.
                    previewView = new PlayerView(activity);
                    previewView.setUseController(false);          // pas de barre de contrôle
                    previewView.setBackgroundColor(Color.BLACK);
                    previewView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    previewView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
                    previewView.setKeepScreenOn(true);
                    previewView.setClickable(true);
                    previewView.setOnClickListener(v -> {
                        if (getBridge() != null && getBridge().getWebView() != null) {
                            getBridge().getWebView().evaluateJavascript(
                                "window.dispatchEvent(new CustomEvent('streamiano:preview-click'));", null);
                        }
                    });
                    previewView.setPlayer(previewPlayer);
                    // Added last, so it draws above the web view that also sits in the content
                    // root.
                    root.addView(previewView);
                }

                // Runs on every call, so startPreview also serves to reposition an existing
                // preview.
                applyPreviewLayoutParams(activity, left, top, width, height, true);

                // Volume
                previewPlayer.setVolume(muted ? 0f : 1f);

                // Charger l'URL si elle a changé
                if (!previewUrl.equals(currentPreviewUrl)) {
                    // A new URL stops and clears the old item before preparing; the same URL keeps
                    // the current buffer.
                    currentPreviewUrl = previewUrl;
                    previewPlayer.stop();
                    previewPlayer.clearMediaItems();
                    previewPlayer.setMediaItem(MediaItem.fromUri(previewUrl));
                    previewPlayer.prepare();
                }
                // Set on every call, so a paused preview resumes even when the URL is unchanged.
                previewPlayer.setPlayWhenReady(true);

                JSObject ret = new JSObject(); ret.put("ok", true);
                call.resolve(ret);
            } catch (Exception e) {
                // Any player or view failure rejects with the exception message.
                call.reject("Erreur aperçu Media3 : " + e.getMessage());
            }
        });
    }

    // ----------------------------------------------------------------
    // updatePreviewRect — repositionne le lecteur d'aperçu
    // ----------------------------------------------------------------
    @PluginMethod
    public void updatePreviewRect(final PluginCall call) {
        // Same coordinate fields as startPreview; visible defaults to true.
        final double left   = call.getDouble("left",   0.0);
        final double top    = call.getDouble("top",    0.0);
        final double width  = call.getDouble("width",  0.0);
        final double height = call.getDouble("height", 0.0);
        final boolean vis   = Boolean.TRUE.equals(call.getBoolean("visible", true));
        final Activity activity = getActivity();
        // Without an activity the call resolves with ok false instead of rejecting.
        if (activity == null) { JSObject r = new JSObject(); r.put("ok", false); call.resolve(r); return; }

        activity.runOnUiThread(() -> {
            // Still resolves ok true when no preview view exists, because placement then returns
            // early.
            applyPreviewLayoutParams(activity, left, top, width, height, vis);
            JSObject res = new JSObject(); res.put("ok", true); call.resolve(res);
        });
    }

    // ----------------------------------------------------------------
    // setPreviewMuted
    // ----------------------------------------------------------------
    @PluginMethod
    public void setPreviewMuted(final PluginCall call) {
        final boolean muted   = Boolean.TRUE.equals(call.getBoolean("muted", true));
        final Activity activity = getActivity();
        if (activity == null) { JSObject r = new JSObject(); r.put("ok", false); call.resolve(r); return; }
        activity.runOnUiThread(() -> {
            // Volume is the only mute mechanism, 0 to mute and 1 to restore; with no player the
            // call still reports ok true.
            if (previewPlayer != null) previewPlayer.setVolume(muted ? 0f : 1f);
            JSObject res = new JSObject(); res.put("ok", true); call.resolve(res);
        });
    }

    // ----------------------------------------------------------------
    // stopPreview — arrête et masque l'aperçu
    // ----------------------------------------------------------------
    @PluginMethod
    public void stopPreview(PluginCall call) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Releases fully, so a later startPreview builds a new player and view.
                releasePreviewOnUiThread();
                JSObject res = new JSObject(); res.put("ok", true); call.resolve(res);
            });
        } else {
            // With no activity there is nothing to release, so this still reports success.
            JSObject res = new JSObject(); res.put("ok", true); call.resolve(res);
        }
    }

    // ----------------------------------------------------------------
    // play — lance PlayerActivity plein écran
    // ----------------------------------------------------------------
    @PluginMethod
    public void play(PluginCall call) {
        // Every argument has a default, and only url is checked.
        String url        = call.getString("url", "");
        String title      = call.getString("title", "Streamiano TV 4K");
        Boolean isLive    = call.getBoolean("isLive", false);
        String aspect     = call.getString("aspectRatio", "auto");
        Integer startTime = call.getInt("startTime", 0);
        JSArray playlistArr = call.getArray("playlist");
        Integer playlistIdx = call.getInt("currentIndex", 0);
        String epgNow    = call.getString("epgNow", "");
        String epgNext   = call.getString("epgNext", "");

        // Blank strings pass this null check and fail the scheme check below.
        if (url == null) { call.reject("URL de flux manquante."); return; }
        String streamUrl = url.trim();
        if (!streamUrl.startsWith("http://") && !streamUrl.startsWith("https://")) {
            call.reject("URL invalide : seuls http:// et https:// sont autorisés."); return;
        }

        final Activity activity = getActivity();
        if (activity == null) { call.reject("Activité Android indisponible."); return; }

        // Built off the UI thread; extras replace nulls with the same defaults, so PlayerActivity
        // always receives a value for each key.
        Intent intent = new Intent(activity, PlayerActivity.class);
        intent.putExtra(PlayerActivity.EXTRA_URL,         streamUrl);
        intent.putExtra(PlayerActivity.EXTRA_TITLE,       title);
        intent.putExtra(PlayerActivity.EXTRA_IS_LIVE,     isLive != null && isLive);
        intent.putExtra(PlayerActivity.EXTRA_ASPECT,      aspect != null ? aspect : "auto");
        intent.putExtra(PlayerActivity.EXTRA_START_SEC,   startTime != null ? startTime : 0);
        intent.putExtra(PlayerActivity.EXTRA_EPG_NOW,     epgNow != null ? epgNow : "");
        intent.putExtra(PlayerActivity.EXTRA_EPG_NEXT,    epgNext != null ? epgNext : "");

        // The playlist travels as JSON text together with its index, and both are left out when
        // the array is missing or empty.
        if (playlistArr != null && playlistArr.length() > 0) {
            intent.putExtra(PlayerActivity.EXTRA_PLAYLIST_JSON, playlistArr.toString());
            intent.putExtra(PlayerActivity.EXTRA_CURRENT_INDEX, playlistIdx != null ? playlistIdx : 0);
        }

        activity.runOnUiThread(() -> {
            // Libérer le preview AVANT de lancer PlayerActivity
            fullscreenPlayerActive = true;
            releasePreviewOnUiThread();
            // Started only after the preview is gone, so the two players do not play at the same
            // time.
            activity.startActivity(intent);
            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("engine", "AndroidX Media3 / ExoPlayer");
            call.resolve(result);
        });
    }

    // ----------------------------------------------------------------
    // downloadUpdateSilent — téléchargement APK via DownloadManager
    // (notification Android native, progression via notifyListeners)
    // ----------------------------------------------------------------
    @PluginMethod
    public void downloadUpdateSilent(final PluginCall call) {
        final String downloadUrl = call.getString("url", "");
        final String version     = call.getString("version", "latest");

        // Only https is accepted here, while play and httpGet also allow http.
        if (downloadUrl == null || !downloadUrl.trim().startsWith("https://")) {
            call.reject("URL de mise à jour invalide (https requis)."); return;
        }
        final String safeUrl     = downloadUrl.trim();
        // Keeps only letters, digits, dot, underscore and hyphen before the version goes into a
        // file name; for example "1.2 beta/x" becomes "1.2betax".
        final String safeVersion = (version != null ? version : "latest").replaceAll("[^0-9A-Za-z._-]", "");
        final Activity activity  = getActivity();
        if (activity == null) { call.reject("Activité Android indisponible."); return; }

        try {
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) { call.reject("Gestionnaire de téléchargement Android indisponible."); return; }

            String fileName = "Streamiano-TV-" + safeVersion + ".apk";
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(safeUrl));
            req.setTitle("Streamiano TV v" + safeVersion);
            req.setDescription("Mise à jour prête — touchez pour installer");
            req.setMimeType("application/vnd.android.package-archive");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(true);
            // The file goes to the public Downloads folder under a name built from the cleaned
            // version.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            // Enqueue returns at once; the poller below queries by this id.
            final long downloadId = dm.enqueue(req);

            // Notifier JS du démarrage
            JSObject startData = new JSObject();
            startData.put("percent", 0);
            startData.put("downloadedBytes", 0);
            startData.put("totalBytes", 0);
            startData.put("stage", "downloading");
            // A zero-progress event is sent synchronously before polling starts.
            notifyListeners("apkDownloadProgress", startData);

            // Polling progression dans un thread séparé
            HTTP_POOL.execute(() -> {
                try {
                    int lastPercent = -1;
                    long startMs = System.currentTimeMillis();
                    while (true) {
                        // After 180000 ms, which is three minutes, the call resolves with
                        // inProgress true. The system download keeps going, but no further events
                        // are sent.
                        if (System.currentTimeMillis() - startMs >= 180_000L) {
                            JSObject timeout = new JSObject(); timeout.put("ok", true); timeout.put("inProgress", true);
                            call.resolve(timeout); break;
                        }
                        // The cursor is closed on every pass by try-with-resources; a missing row
                        // just waits for the next pass.
                        try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(downloadId))) {
                            if (cursor != null && cursor.moveToFirst()) {
                                int statusIdx  = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                int soFarIdx   = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                                int totalIdx   = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                                // Absent columns fall back to running and zero bytes, so the loop
                                // keeps polling.
                                int status     = statusIdx >= 0 ? cursor.getInt(statusIdx) : DownloadManager.STATUS_RUNNING;
                                long soFar     = soFarIdx  >= 0 ? Math.max(0, cursor.getLong(soFarIdx))  : 0;
                                long total     = totalIdx  >= 0 ? Math.max(0, cursor.getLong(totalIdx))  : 0;
                                // Integer percent capped at 100; 5000000 of 20000000 bytes gives
                                // 25, and an unknown total of 0 gives 0.
                                int percent    = total > 0 ? (int) Math.min(100, (soFar * 100) / total)  : 0;

                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    JSObject done = new JSObject();
                                    done.put("percent", 100); done.put("downloadedBytes", soFar);
                                    // Reports the larger of total and received bytes, which covers
                                    // a total that was never known.
                                    done.put("totalBytes", Math.max(total, soFar)); done.put("stage", "installing");
                                    notifyListeners("apkDownloadProgress", done);
                                    JSObject ok = new JSObject(); ok.put("ok", true); ok.put("fileName", fileName);
                                    call.resolve(ok); break;
                                }
                                // A failed download resolves with ok false after an error event,
                                // rather than rejecting.
                                if (status == DownloadManager.STATUS_FAILED) {
                                    JSObject err = new JSObject();
                                    err.put("percent", 0); err.put("downloadedBytes", 0);
                                    err.put("totalBytes", 0); err.put("stage", "error");
                                    notifyListeners("apkDownloadProgress", err);
                                    JSObject fail = new JSObject(); fail.put("ok", false);
                                    fail.put("error", "Échec du téléchargement silencieux.");
                                    call.resolve(fail); break;
                                }
                                // Events go out only when the integer percent changes, not on
                                // every 350 ms pass.
                                if (percent != lastPercent) {
                                    lastPercent = percent;
                                    JSObject progress = new JSObject();
                                    progress.put("percent", percent); progress.put("downloadedBytes", soFar);
                                    progress.put("totalBytes", total); progress.put("stage", "downloading");
                                    notifyListeners("apkDownloadProgress", progress);
                                }
                            }
                        }
                        // An interrupt during this sleep lands in the catch below and resolves
                        // with ok false.
                        Thread.sleep(350);
                    }
                } catch (Exception queryEx) {
                    JSObject fail = new JSObject(); fail.put("ok", false);
                    fail.put("error", queryEx.getMessage()); call.resolve(fail);
                }
            });
        } catch (Exception e) {
            // Only errors before or during enqueueing reject; later problems resolve.
            call.reject("Impossible de démarrer le téléchargement : " + e.getMessage());
        }
    }

    // ----------------------------------------------------------------
    // exitApp — ferme proprement l'application
    // ----------------------------------------------------------------
    @PluginMethod
    public void exitApp(PluginCall call) {
        // Resolves before finishing so the reply reaches the page while the bridge is alive;
        // finishAffinity also closes the activities below this one that share its affinity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                JSObject response = new JSObject();
                response.put("ok", true);
                call.resolve(response);
                getActivity().finishAffinity();
            });
        } else {
            // Without an activity nothing is closed, and ok is false.
            JSObject response = new JSObject();
            response.put("ok", false);
            call.resolve(response);
        }
    }

    // ----------------------------------------------------------------
    // httpGet — GET HTTP natif
    // ----------------------------------------------------------------
    @PluginMethod
    public void httpGet(PluginCall call) {
        String rawUrl = call.getString("url", "");
        // Blank or relative URLs fail the scheme check below.
        if (rawUrl == null) { call.reject("URL manquante."); return; }
        final String requestUrlText = rawUrl.trim();
        if (!requestUrlText.startsWith("http://") && !requestUrlText.startsWith("https://")) {
            call.reject("Protocole non autorisé (http/https uniquement).");
            return;
        }
        // Network work runs on the shared pool, and the call resolves from that thread.
        HTTP_POOL.execute(() -> {
            HttpURLConnection connection = null;
            try {
                String currentUrl = requestUrlText;
                int status = 0;
                // At most five requests; when the fifth also answers with a redirect, it is not
                // followed.
                for (int redirectIndex = 0; redirectIndex < 5; redirectIndex++) {
                    URL url = new URL(currentUrl);
                    connection = (HttpURLConnection) url.openConnection();

                    // GET brut + redirections HTTP gérées à la main (5 au maximum).
                    connection.setRequestMethod("GET");
                    // Automatic following is off so that each hop is resolved and counted here;
                    // connect and read time out after 12 and 18 seconds.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(12000); connection.setReadTimeout(18000);
                    connection.setRequestProperty("User-Agent", USER_AGENT);
                    connection.setRequestProperty("Accept", "application/json, text/plain, */*");

                    status = connection.getResponseCode();
                    // Only these five codes count as redirects; 304 and every other status end the
                    // loop, and that response's body is read.
                    boolean redirect = status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
                    if (!redirect) break;

                    String location = connection.getHeaderField("Location");
                    // Closed and nulled before the next hop. A null connection after the loop
                    // means the last response was a redirect with no usable Location, or the hop
                    // limit was reached; the result then carries that 3xx status and an empty
                    // body.
                    connection.disconnect();
                    connection = null;
                    if (location == null || location.trim().isEmpty()) break;
                    currentUrl = new URL(url, location.trim()).toString();
                }

                // Lines are rejoined with \n, and the trailing one is removed by the trim below.
                StringBuilder body = new StringBuilder();
                if (connection != null) {
                    // Statuses 200 to 399 read the normal stream and all others the error stream,
                    // so error bodies are returned and non-2xx codes resolve rather than reject.
                    InputStream stream = (status >= 200 && status < 400)
                        ? connection.getInputStream() : connection.getErrorStream();
                    if (stream != null) {
                        try (BufferedReader reader = new BufferedReader(
                                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) body.append(line).append('\n');
                        }
                    }
                }
                JSObject result = new JSObject();
                result.put("status", status);
                // Every U+FEFF byte order mark is removed wherever it appears, then surrounding
                // whitespace is trimmed.
                result.put("body", body.toString().replace("\uFEFF", "").trim());
                call.resolve(result);
            } catch (Exception e) {
                // Only exceptions such as malformed URLs, timeouts or I/O errors reject the call.
                call.reject("Erreur réseau directe : " + e.getMessage());
            } finally {
                // Closes whichever connection is still open, including after an exception during
                // the read.
                if (connection != null) connection.disconnect();
            }
        });
    }
}
