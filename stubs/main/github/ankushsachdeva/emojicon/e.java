// Part of the stand-in for the emojicon library (com.github.ankushsachdeva:emojicon, JitPack only,
// and called here by the obfuscated names of a shrunk build). The emoji panel shown in place of the
// soft keyboard. The stand-in has no emoji or stickers to offer: it keeps whether the panel is
// shown and tells its listeners.
package github.ankushsachdeva.emojicon;

import android.view.View;

public class e {

    private boolean shown;
    private g panelListener;
    private d tabListener;

    /** Selects a tab. */
    public void a(TabType tabType) {
        if (tabListener != null) {
            tabListener.a(tabType);
        }
    }

    /** Shows the panel if it is hidden, hides it if it is shown. */
    public void e() {
        if (shown) {
            c();
        } else {
            shown = true;
            if (panelListener != null) {
                panelListener.a();
            }
        }
    }

    /** Hides the panel. */
    public void c() {
        if (shown) {
            shown = false;
            if (panelListener != null) {
                panelListener.b();
            }
        }
    }

    /** Whether the panel is shown. */
    public boolean d() {
        return shown;
    }

    /** Releases the panel: it is hidden without telling anyone. */
    public void a() {
        shown = false;
    }

    public void a(g listener) {
        panelListener = listener;
    }

    public void a(d listener) {
        tabListener = listener;
    }

    /** Sets the sticker listener; no sticker is ever inserted. */
    public void a(i listener) {
    }

    /** Sets the keyboard height listener; there is no keyboard to measure. */
    public void a(f.a listener) {
    }

    /** Sets the edit text that picked emoji go into. */
    public void a(EmojiEditText editText) {
    }

    public void a(ContextListener listener) {
    }

    public void a(StickerHandler handler) {
    }

    /** Sets the view the panel is shown over. */
    public void a(View root) {
    }

    /** Told when the panel is shown (a) and hidden (b). */
    public interface g {

        void a();

        void b();
    }
}
