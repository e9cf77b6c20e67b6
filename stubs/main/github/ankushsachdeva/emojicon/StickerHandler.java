// Part of the stand-in for the emojicon library (com.github.ankushsachdeva:emojicon, JitPack only,
// and called here by the obfuscated names of a shrunk build). The role the app's
// StickerInsertHandler takes towards the panel; the stand-in calls nothing on it.
package github.ankushsachdeva.emojicon;

public interface StickerHandler {
}
