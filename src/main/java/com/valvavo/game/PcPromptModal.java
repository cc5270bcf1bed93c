/*
 * Shows a modal that either asks for a plain confirmation (no labels) or collects one text value
 * per label. While it is open it takes all keyboard input. show() resets the buffers and stores
 * the callback. keyDown and keyTyped edit the active field's buffer. render() redraws the dialog
 * every frame and registers click buttons on GameClient that pick a field, cancel, submit, or pass
 * the prompt on to the system input. submit() copies the values into strings, closes the modal and
 * then hands the strings to the callback.
 */
package com.valvavo.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;

import java.util.function.Consumer;

/** 凌霄 PC — 统一输入模态框 · 键盘/点击一致。 */
final class PcPromptModal {
    /**
     * FIELD_BG fills idle fields; FIELD_ACTIVE fills the field that receives typed characters.
     */
    private static final Color FIELD_BG = Color.valueOf("072026f2");
    private static final Color FIELD_ACTIVE = Color.valueOf("0c3138f8");

    private boolean open;
    private String title = "";
    private String[] labels = new String[0];
    /**
     * Holds one buffer per label, so it always has the same length as labels. An empty array means
     * confirm mode, and every input path checks values.length before indexing it.
     */
    private StringBuilder[] values = new StringBuilder[0];
    /**
     * Stays within 0..values.length-1 because Enter stops at the last field, Tab wraps with
     * floorMod, and clicks use a valid row index.
     */
    private int activeField;
    /**
     * close() clears this, so a cancelled prompt never calls it; when it is null, submit only
     * closes.
     */
    private Consumer<String[]> onConfirm;

    boolean open() { return open; }

    /** 打开模态框：空 labels 为确认框，否则每项一输入栏。 */
    void show(String title, String[] labels, Consumer<String[]> onConfirm) {
        // Reopening while the modal is already open drops the old buffers and callback without
        // calling that callback.
        this.open = true;
        this.title = title == null ? "" : title;
        // Keeps the caller's array as given; render reads it again every frame.
        this.labels = labels == null ? new String[0] : labels;
        this.values = new StringBuilder[this.labels.length];
        for (int i = 0; i < this.labels.length; i++) values[i] = new StringBuilder();
        this.activeField = 0;
        this.onConfirm = onConfirm;
    }

    /**
     * Leaves labels and values in place; render and the input handlers do nothing once open is
     * false.
     */
    void close() {
        open = false;
        onConfirm = null;
    }

    /** 提交：收集输入后先关闭再回调，回调内若重新打开会在 close 之后覆盖。 */
    void submit() {
        if (!open) return;
        // Reads the callback into a local before close() sets the field to null.
        Consumer<String[]> cb = onConfirm;
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) out[i] = values[i].toString();
        close();
        if (cb != null) cb.accept(out);
    }

    boolean keyDown(int code) {
        if (!open) return false;
        // Escape cancels without calling the callback.
        if (code == Keys.ESCAPE) { close(); return true; }
        if (code == Keys.ENTER) {
            // Enter moves to the next field and submits only from the last one. With three fields
            // it goes 0→1→2→submit. In confirm mode (length 0) it submits at once.
            if (values.length > 0 && activeField < values.length - 1) {
                activeField++;
            } else {
                submit();
            }
            return true;
        }
        if (code == Keys.TAB && values.length > 1) {
            boolean rev = Gdx.input.isKeyPressed(Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Keys.SHIFT_RIGHT);
            // floorMod wraps in both directions: Shift+Tab from field 0 of 3 gives (0-1) mod 3 =
            // 2.
            activeField = Math.floorMod(activeField + (rev ? -1 : 1), values.length);
            return true;
        }
        // Confirm mode has no buffer, so all remaining keys are swallowed here.
        if (values.length == 0) return true;
        StringBuilder sb = values[activeField];
        if (code == Keys.BACKSPACE) {
            // There is no cursor, so Backspace always removes the last character.
            if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
            return true;
        }
        boolean ctrl = Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Keys.CONTROL_RIGHT);
        if (ctrl && code == Keys.V) {
            try {
                String clip = Gdx.app.getClipboard().getContents();
                if (clip != null) {
                    // Paste appends until the buffer holds 96 characters, the same cap keyTyped
                    // uses. It drops control characters and DEL, so a newline in the clipboard
                    // never reaches the buffer.
                    for (int i = 0; i < clip.length() && sb.length() < 96; i++) {
                        char ch = clip.charAt(i);
                        if (ch >= 32 && ch != 127) sb.append(ch);
                    }
                }
            } catch (RuntimeException ignored) { /* 剪贴板不可用时静默 */ }
            return true;
        }
        if (ctrl && code == Keys.A) return true; // 吞掉 Ctrl+A
        return true; // 模态打开时吞掉全部按键，避免泄到底层场景
    }

    boolean keyTyped(char ch) {
        // Returns open: a closed modal lets typed characters through, while confirm mode swallows
        // them.
        if (!open || values.length == 0) return open;
        // Rejects control characters; Enter, Tab and Backspace are handled in keyDown instead.
        if (ch < 32 || ch == 127) return true;
        StringBuilder sb = values[activeField];
        if (sb.length() < 96) sb.append(ch);
        return true;
    }

    void render(GameClient gc) {
        if (!open) return;
        float w = gc.width();
        float m = gc.margin();
        // Clears the button list before the modal registers its own cancel, submit and field
        // buttons.
        gc.clearButtons();
        // The scrim reaches the margin beyond the 720-unit height on both the top and bottom.
        gc.rect(0, -m, w, 720f + m * 2f, PcKit.MODAL_SCRIM);
        boolean isConfirm = labels.length == 0;
        float mw = isConfirm ? 520 : 580;
        // Height is 204 plus 82 per field, capped at 540: two fields give 368, and five would give
        // 614, which the cap reduces to 540.
        float mh = isConfirm ? 230 : Math.min(540, 204 + labels.length * 82);
        float mx = (w - mw) * 0.5f;
        float my = (720f - mh) * 0.5f;
        gc.panel(mx, my, mw, mh);
        if (isConfirm) {
            gc.label("凌霄提示", w * 0.5f, my + mh - 28, 0.72f, UiCanvas.GOLD);
            gc.ornament(w * 0.5f, my + mh - 56, 150);
            gc.fit(title, w * 0.5f, my + 122, 0.48f, mw - 56, UiCanvas.PAPER);
            float bw = 180;
            gc.buttonSized("取消", w * 0.5f - bw - 14, my + 24, bw, 46, false, this::close);
            gc.buttonSized("确认", w * 0.5f + 14, my + 24, bw, 46, true, this::submit);
            return;
        }
        gc.fit(title, w * 0.5f, my + mh - 28, 0.64f, mw - 64, UiCanvas.GOLD);
        gc.ornament(w * 0.5f, my + mh - 56, 170);
        float fieldW = mw - 64;
        float fx = mx + 32;
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            // The first field sits 128 below the panel top, and each later one is 80 lower.
            float fy = my + mh - 128 - i * 80;
            gc.text(labels[i], fx, fy + 64, 0.4f, UiCanvas.MINT);
            boolean active = i == activeField;
            gc.rect(fx, fy, fieldW, 42, active ? FIELD_ACTIVE : FIELD_BG);
            gc.outline(fx, fy, fieldW, 42, active ? 1.8f : 1f, active ? UiCanvas.GOLD : UiCanvas.RIM);
            String raw = values[i].toString();
            String shown = Host.sensitive(labels[i]) ? "*".repeat(raw.length()) : raw;
            // The caret is drawn when floor(clock*2.2) is even, so it toggles about 2.2 times per
            // second.
            boolean blink = active && (int) (gc.clock() * 2.2f) % 2 == 0;
            // Placeholder text appears only in an empty field that is not active.
            String textVal = shown.isEmpty() && !active ? "点击输入…" : shown + (blink ? "|" : "");
            Color textCol = shown.isEmpty() && !active ? UiCanvas.RIM : UiCanvas.PAPER;
            gc.fitLeft(textVal, fx + 12, fy + 29, 0.45f, fieldW - 24, textCol);
            // Uses the per-iteration copy idx, so each click region selects its own row.
            gc.addButton(fx, fy, fieldW, 42, "", () -> activeField = idx);
        }
        float btnY = my + 22f;
        gc.buttonSized("取消", fx, btnY, 124, 44, false, this::close);
        gc.buttonSized("系统输入", fx + 136, btnY, 136, 44, false, () -> {
            // Copies title, labels and callback before close() clears onConfirm, so the callback
            // passes to gc.systemPrompt still intact.
            String t = title;
            String[] ls = labels;
            Consumer<String[]> cb = onConfirm;
            close();
            gc.systemPrompt(t, ls, cb);
        });
        gc.buttonSized("确定", fx + fieldW - 180, btnY, 180, 44, true, this::submit);
    }
}
