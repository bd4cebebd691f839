/*
 * Hosts the web app in a Capacitor bridge activity locked to sensor-driven landscape, with the
 * screen kept on and the system bars hidden. The media plugin is registered before the bridge
 * starts. The immersive flags are reapplied on create, on resume and when focus returns. The back
 * key becomes a page event whenever a web view exists.
 */
package com.mitefen.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation paysage native
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Must come before super.onCreate, which builds the bridge that loads registered plugins.
        registerPlugin(Media3PlayerPlugin.class);
        super.onCreate(savedInstanceState);

        // Maintenir l'écran allumé en permanence
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Masquer barres de navigation / status pour l'affichage landscape TV Box
        applyImmersiveLandscapeMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeated on resume so that coming back from another activity restores landscape and the
        // hidden bars.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        applyImmersiveLandscapeMode();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied only when focus returns, so bars shown while another window had focus are
        // hidden again.
        if (hasFocus) applyImmersiveLandscapeMode();
    }

    private void applyImmersiveLandscapeMode() {
        // SYSTEM_UI_FLAG_HIDE_NAVIGATION + FULLSCREEN + IMMERSIVE_STICKY
        // → masque barres Android
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
    }

    /** Bouton retour Android / télécommande TV → événement JS pour retour arrière SPA */
    @Override
    public void onBackPressed() {
        // With a web view present the activity is not finished here; the page decides what back
        // means, and the null callback ignores the script result.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('streamiano:back'));",
                null
            );
        } else {
            super.onBackPressed();
        }
    }
}
