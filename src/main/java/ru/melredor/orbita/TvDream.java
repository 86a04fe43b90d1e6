/*
 * A screensaver that shows a full-screen, non-interactive, bright TvScene in saver overlay mode.
 * The scene is built when attached to the window, started and stopped with dreaming, and destroyed
 * on detach.
 */
package ru.melredor.orbita;

import android.service.dreams.DreamService;

/** Android screensaver entry showing the TV scene in saver mode. */
public final class TvDream extends DreamService {
    private TvScene scene;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setFullscreen(true);
        setInteractive(false);
        setScreenBright(true);
        scene = new TvScene(this, true, () -> {});
        scene.overlay.mode = TvOverlay.Mode.SAVER;
        setContentView(scene.root);
    }
    @Override public void onDreamingStarted() { super.onDreamingStarted(); if (scene != null) scene.start(); }
    @Override public void onDreamingStopped() { if (scene != null) scene.stop(); super.onDreamingStopped(); }
    @Override public void onDetachedFromWindow() {
        // Clearing the field makes any later dreaming callback skip the destroyed scene.
        if (scene != null) { scene.destroy(); scene = null; }
        super.onDetachedFromWindow();
    }
}
