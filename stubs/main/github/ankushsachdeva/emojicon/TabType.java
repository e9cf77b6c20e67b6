// Part of the stand-in for the emojicon library (com.github.ankushsachdeva:emojicon, JitPack only,
// and called here by the obfuscated names of a shrunk build). The emoji panel's tabs.
package github.ankushsachdeva.emojicon;

public enum TabType {
    SMILES,
    STICKERS
}
