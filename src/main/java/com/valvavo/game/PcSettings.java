/*
 * Keeps the display and control preferences in a libGDX Preferences store. Each field loads its
 * stored value, or a default, when the object is built. Every setter or toggle updates the field,
 * writes its key and flushes at once. The frame cap and vsync are also pushed to Host through
 * applyDisplay; the other settings are only stored for their readers.
 */
package com.valvavo.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.MathUtils;

/** 凌霄 PC — 显示 + 操作设置（持久化）。 */
final class PcSettings {
    /**
     * Lists the frame-cap choices in cycle order; 0 means uncapped, labelled as following the
     * display.
     */
    static final int[] FPS_OPTIONS = {0, 60, 120, 144};

    private final Preferences prefs = Gdx.app.getPreferences("valvavo-pc-settings");
    /**
     * The stored cap is not checked against FPS_OPTIONS. An unknown value makes the next cycle
     * start from index 0 and go to 60.
     */
    private int fpsCap = prefs.getInteger("fpsCap", 0);
    private boolean vsync = prefs.getBoolean("vsync", true);
    private boolean edgePan = prefs.getBoolean("edgePan", true);
    /**
     * Clamps the loaded speed to 0.5..2, the same range the setter enforces.
     */
    private float edgePanSpeed = MathUtils.clamp(prefs.getFloat("edgePanSpeed", 1f), 0.5f, 2f);
    private boolean cameraLockDefault = prefs.getBoolean("cameraLockDefault", true);
    private boolean minimapLeft = prefs.getBoolean("minimapLeft", false);
    private boolean quickCast = prefs.getBoolean("quickCast", true);
    private boolean showAttackRange = prefs.getBoolean("showAttackRange", true);

    int fpsCap() { return fpsCap; }

    String fpsLabel() {
        // Zero or a negative value gets the follow-the-display label.
        return fpsCap <= 0 ? "随显示器" : fpsCap + " FPS";
    }

    void setFpsCap(int cap, Host host) {
        fpsCap = cap;
        prefs.putInteger("fpsCap", fpsCap).flush();
        applyDisplay(host);
    }

    void cycleFpsCap(Host host) {
        int idx = 0;
        // For example, 144 is at index 3, so (3+1)%4 = 0 and the next cap is uncapped.
        for (int i = 0; i < FPS_OPTIONS.length; i++) if (FPS_OPTIONS[i] == fpsCap) { idx = i; break; }
        setFpsCap(FPS_OPTIONS[(idx + 1) % FPS_OPTIONS.length], host);
    }

    boolean vsync() { return vsync; }

    void toggleVsync(Host host) {
        vsync = !vsync;
        prefs.putBoolean("vsync", vsync).flush();
        applyDisplay(host);
    }

    void applyDisplay(Host host) {
        // A null host means the value is stored but nothing is applied.
        if (host != null) host.applyDisplay(fpsCap, vsync);
    }

    boolean edgePan() { return edgePan; }
    void toggleEdgePan() {
        edgePan = !edgePan;
        prefs.putBoolean("edgePan", edgePan).flush();
    }

    float edgePanSpeed() { return edgePanSpeed; }
    void setEdgePanSpeed(float speed) {
        edgePanSpeed = MathUtils.clamp(speed, 0.5f, 2f);
        prefs.putFloat("edgePanSpeed", edgePanSpeed).flush();
    }
    void cycleEdgePanSpeed() {
        // Below 0.85 goes to 1.0, below 1.25 to 1.4, anything else to 0.7. From the default 1.0
        // the order is 1.4, 0.7, 1.0, and any loaded value joins this cycle after one step.
        setEdgePanSpeed(edgePanSpeed < 0.85f ? 1f : edgePanSpeed < 1.25f ? 1.4f : 0.7f);
    }

    String edgePanSpeedLabel() {
        // Labels the cycled values 0.7, 1.0 and 1.4 as slow, standard and fast.
        return edgePanSpeed < 0.85f ? "舒缓" : edgePanSpeed > 1.2f ? "迅捷" : "标准";
    }

    boolean cameraLockDefault() { return cameraLockDefault; }
    void toggleCameraLockDefault() {
        cameraLockDefault = !cameraLockDefault;
        prefs.putBoolean("cameraLockDefault", cameraLockDefault).flush();
    }

    boolean minimapLeft() { return minimapLeft; }
    void toggleMinimapLeft() {
        minimapLeft = !minimapLeft;
        prefs.putBoolean("minimapLeft", minimapLeft).flush();
    }

    boolean quickCast() { return quickCast; }
    void toggleQuickCast() {
        quickCast = !quickCast;
        prefs.putBoolean("quickCast", quickCast).flush();
    }

    boolean showAttackRange() { return showAttackRange; }
    void toggleShowAttackRange() {
        showAttackRange = !showAttackRange;
        prefs.putBoolean("showAttackRange", showAttackRange).flush();
    }
}
