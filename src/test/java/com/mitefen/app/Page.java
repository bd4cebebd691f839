/*
 * Plays both the web page and the Android device for the tests. The constructor installs a WebView
 * package, clears recorded scripts, then launches MainActivity. post, call and reply talk to the
 * Capacitor bridge through its androidBridge handler and read answers back from the scripts the
 * WebView shadow records. until and await move the main looper forward until a condition or a
 * script appears. serve starts one local HTTP server per JVM that supplies test media and error
 * responses.
 */
package com.mitefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * La page web de l'app et l'appareil, joués sous Robolectric : MainActivity lancée comme par le
 * lanceur Android, messages postés au pont Capacitor comme le JavaScript de la page les poste,
 * réponses et événements lus dans ce que le pont évalue dans la WebView.
 */
public class Page {

    /** Garde chaque script évalué par la WebView (réponses du pont, événements de la page). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before the default shadow runs, so a script is in the list before any
            // callback it leads to.
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Static, so the list is shared by every Page in the JVM and cleared by each new one;
     * copy-on-write lets await iterate while the shadow adds scripts.
     */
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * Per-Page counter, so callback ids run cb1, cb2 and so on.
     */
    private int callbackCount = 0;

    public Page() {
        // la part de l'appareil : un paquet WebView installé
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.0";
        // Set before building the activity, because building it creates the bridge's WebView.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Cleared so await cannot match scripts left by an earlier test.
        SCRIPTS.clear();
        Media3PlayerPlugin.fullscreenPlayerActive = false; // état d'un processus neuf
        // setup takes the activity through resume; window focus is then given as on a device,
        // which sets the immersive flags.
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
    }

    /** Poste l'appel comme la page ({@code androidBridge.postMessage}) ; rend son callbackId. */
    public String post(String method, String options) {
        String callbackId = "cb" + (++callbackCount);
        // The bridge exposes its MessageHandler to JavaScript as androidBridge, and the WebView
        // shadow returns that same object.
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        // options is spliced in as raw text, so it must already be valid JSON; every call goes to
        // the Media3Player plugin.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId
                + "\",\"pluginId\":\"Media3Player\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** L'appel et la réponse que le pont renvoie à la page. */
    public JSONObject call(String method, String options) throws Exception {
        // An empty fragment matches any reply carrying the new callbackId.
        return reply(post(method, options), "");
    }

    /** La réponse du pont à ce callbackId qui contient ce texte. */
    public static JSONObject reply(String callbackId, String fragment) throws Exception {
        // Because SCRIPTS is scanned from the start, waiting again for a text already seen returns
        // the earlier script at once.
        String script = await(s -> s.contains("\"callbackId\":\"" + callbackId + "\"") && s.contains(fragment));
        // The reply script wraps one JSON object in a function call, so the text between the first
        // '(' and the last ')' is that object.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** Le premier script évalué qui contient ce texte, en laissant tourner l'app. */
    public static String await(String fragment) {
        return await(s -> s.contains(fragment));
    }

    public static String await(Predicate<String> match) {
        // A one-element array lets the lambda hand the match back out.
        String[] found = new String[1];
        until(() -> {
            // Any matching script counts, including ones recorded before the call.
            for (String script : SCRIPTS) if (match.test(script)) { found[0] = script; return true; }
            return false;
        });
        return found[0];
    }

    /** Fait tourner la boucle principale (et avancer l'horloge) jusqu'à ce que la condition tienne (20 s au plus). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Each round runs the tasks due and moves Robolectric's clock forward 10 ms, so
            // delayed tasks such as OSD timeouts also fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            // The 20 s limit is wall-clock time, not the simulated clock.
            if (System.currentTimeMillis() > end) throw new AssertionError("délai dépassé");
            // The short real sleep lets background threads, such as the player's, progress between
            // rounds.
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static String baseUrl;

    /**
     * Un serveur HTTP local (127.0.0.1) : /ok, /redirect (vers /ok), /missing (404), et
     * /silence.wav?s=N, N secondes de silence (WAV mu-law 1 kHz mono),
     * /subtitles.mkv, 40 s avec une piste de sous-titres.
     */
    public static synchronized String serve() throws IOException {
        // One server per JVM, reused by every test; synchronized so the lazy start happens once.
        if (baseUrl != null) return baseUrl;
        // Port 0 lets the system pick a free port, read back when baseUrl is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            int status = 200;
            byte[] body;
            if (path.equals("/redirect")) {
                // The Location is relative, so the client must resolve it against the server's
                // address.
                exchange.getResponseHeaders().add("Location", "/ok");
                status = 302;
                body = new byte[0];
            } else if (path.equals("/ok")) {
                body = "bon\r\njour".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/silence.wav")) {
                // The query must be exactly s= followed by an integer; one byte per sample at 1000
                // samples a second gives s=40 a data size of 40000 bytes.
                int samples = 1000 * Integer.parseInt(query.substring(2));
                // A 44-byte WAV header followed by the samples, in little-endian order as WAV
                // requires.
                ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
                // The RIFF size covers everything after its first 8 bytes: 36 more header bytes
                // plus the samples, so 40036 for s=40.
                wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes())
                        .putInt(16).putShort((short) 7).putShort((short) 1).putInt(1000).putInt(1000)
                        .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
                while (wav.hasRemaining()) wav.put((byte) 0xFF);
                // The buffer was sized exactly, so the full backing array is the file.
                body = wav.array();
            } else if (path.equals("/subtitles.mkv")) {
                // Matroska de 40 s avec une seule piste de sous-titres texte
                byte[] header = ebml(0x1A45DFA3, ebml(0x4282, "matroska".getBytes()));
                byte[] info = ebml(0x1549A966, ebml(0x2AD7B1, new byte[] {0x0F, 0x42, 0x40}),
                        ebml(0x4489, ByteBuffer.allocate(4).putFloat(40_000f).array()));
                byte[] tracks = ebml(0x1654AE6B, ebml(0xAE, ebml(0xD7, new byte[] {1}), ebml(0x73C5, new byte[] {1}),
                        ebml(0x83, new byte[] {0x11}), ebml(0x86, "S_TEXT/UTF8".getBytes())));
                byte[] cluster = ebml(0x1F43B675, ebml(0xE7, new byte[] {0}), ebml(0xA0,
                        ebml(0xA1, new byte[] {(byte) 0x81, 0, 0, 0, 'S', 'a', 'l', 'u', 't'}), ebml(0x9B, new byte[] {0x07, (byte) 0xD0})));
                // The segment nests the info, tracks and cluster elements; the header element and
                // the segment are then joined as the file.
                byte[] segment = ebml(0x18538067, info, tracks, cluster);
                body = ByteBuffer.allocate(header.length + segment.length).put(header).put(segment).array();
            } else {
                status = 404;
                body = "introuvable".getBytes(StandardCharsets.UTF_8);
            }
            // A length of -1 tells HttpServer there is no body, which the empty redirect relies
            // on.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    /** Un élément EBML : identifiant, taille sur 8 octets, enfants. */
    private static byte[] ebml(int id, byte[]... children) {
        int size = 0;
        for (byte[] child : children) size += child.length;
        // The id's byte count follows from its magnitude, and its bytes are written as given, so
        // 0x4282 takes 2 bytes and 0x1A45DFA3 takes 4.
        int idLength = id > 0xFFFFFF ? 4 : id > 0xFFFF ? 3 : id > 0xFF ? 2 : 1;
        ByteBuffer element = ByteBuffer.allocate(idLength + 8 + size);
        for (int i = idLength - 1; i >= 0; i--) element.put((byte) (id >> (8 * i)));
        // The size is written as an 8-byte EBML length whose top byte 0x01 marks that width, so
        // any size up to 56 bits fits; ebml(0x4282, the 8 bytes of matroska) gives 2 + 8 + 8 = 18
        // bytes.
        element.putLong(0x0100_0000_0000_0000L | size);
        for (byte[] child : children) element.put(child);
        return element.array();
    }
}
