// Part of the stand-in for the emojicon library (com.github.ankushsachdeva:emojicon, JitPack only,
// and called here by the obfuscated names of a shrunk build). Told when a sticker is inserted.
package github.ankushsachdeva.emojicon;

public interface i {

    void a();
}
