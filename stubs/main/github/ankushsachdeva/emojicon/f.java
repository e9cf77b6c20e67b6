// Part of the stand-in for the emojicon library (com.github.ankushsachdeva:emojicon, JitPack only,
// and called here by the obfuscated names of a shrunk build). Holds the listener of the soft
// keyboard's height.
package github.ankushsachdeva.emojicon;

public final class f {

    private f() {
    }

    /** Told the height the soft keyboard takes, in pixels. */
    public interface a {

        void a(int height);
    }
}
