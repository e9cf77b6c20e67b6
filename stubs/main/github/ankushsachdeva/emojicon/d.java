// Part of the stand-in for the emojicon library (com.github.ankushsachdeva:emojicon, JitPack only,
// and called here by the obfuscated names of a shrunk build). Told which tab of the emoji panel is
// selected.
package github.ankushsachdeva.emojicon;

public interface d {

    void a(TabType tabType);
}
