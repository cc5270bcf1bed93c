/*
 * Declares everything a menu page can call on its host. It covers layout metrics, account and hero
 * data, drawing primitives with click targets, and dialogs and background work. It also covers
 * navigation to game modes and sub-pages, and the settings toggles. It also holds the shared
 * colour palette, so that pages draw with consistent colours without depending on the concrete
 * screen.
 */
package com.valvavo.game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.JsonValue;

import java.util.List;
import java.util.function.Consumer;

/** Services a menu page may use. */
interface UiCanvas {
    /**
     * Interface constants are implicitly static and final. Color.valueOf reads six hex digits as
     * opaque RGB and eight as RGBA, so JADE and SHADE carry their own alpha.
     */
    Color GOLD = Color.valueOf("efce82");
    Color JADE = Color.valueOf("103c42f2");
    Color MINT = Color.valueOf("a8e7d4");
    Color INK = Color.valueOf("123c3c");
    Color RIM = Color.valueOf("6da99c");
    Color PAPER = Color.valueOf("e8efe4");
    Color RED = Color.valueOf("ef8367");
    Color AZURE = Color.valueOf("61cfdf");
    // Translucent panel fill.
    Color SHADE = Color.valueOf("082f3677");
    // Fill for applied selections.
    Color SELECTED = Color.valueOf("25675f");

    float width();
    float margin();
    boolean desktop();
    boolean online();
    Account account();

    List<String> heroIds();
    String heroName(String heroId);
    String selectedHero();
    void selectHero(String heroId);
    String areaName(String regionId);

    void rect(float x, float y, float width, float height, Color color);
    void outline(float x, float y, float width, float height, float line, Color color);
    void panel(float x, float y, float width, float height);
    void ornament(float x, float y, float size);
    void text(String value, float x, float y, float size, Color color);
    void label(String value, float x, float y, float size, Color color);
    void fit(String value, float x, float y, float size, float width, Color color);
    /**
     * Pairs drawing with a click target that runs action; buttonSized adds an explicit height.
     */
    void button(String text, float x, float y, float width, boolean primary, Runnable action);
    void buttonSized(String text, float x, float y, float width, float height, boolean primary, Runnable action);
    void hitArea(float x, float y, float width, float height, Runnable action);
    void avatar(String heroId, float x, float y, float size);
    void notice(String message);
    void prompt(String title, String[] labels, Consumer<String[]> submit);
    /**
     * Runs work off the UI path and then calls done; IoWork exists so that the work may throw
     * checked exceptions, which Runnable cannot.
     */
    void runAsync(IoWork work, Runnable done);

    void closeSubPage();
    void startLocalMode(String mode, String aiTier);
    void startOnlinePractice(String mode, String ruleset, String aiTier);
    void startAdventure(String mode);
    void openParty(String mode, String joinCode);
    void openCustomRoom(String joinCode);
    void startSpectate(JsonValue match);

    void openWelfarePage();
    void openRolesPage();
    void openAccountPage();
    void openFeedbackPage();
    void openProfilePage();
    void toggleAudio();
    boolean audioEnabled();
    void toggleFullscreen();
    boolean fullscreen();
    int qualityLevel();
    void setQualityLevel(int value);
    boolean showFps();
    void toggleShowFps();
    boolean floatingJoystick();
    void toggleFloatingJoystick();

    /**
     * Like Runnable, except that run may throw any checked exception, which runAsync's host is
     * left to handle.
     */
    interface IoWork {
        void run() throws Exception;
    }
}
