// Part of the stand-in for the emojicon library (com.github.ankushsachdeva:emojicon, JitPack only,
// and called here by the obfuscated names of a shrunk build). A sticker pack: its name, its icon
// and its stickers.
package github.ankushsachdeva.emojicon;

import java.util.List;

public final class v {

    private final String name;
    private final String iconUrl;
    private final List<t> stickers;

    public v(String name, String iconUrl, List<t> stickers) {
        this.name = name;
        this.iconUrl = iconUrl;
        this.stickers = stickers;
    }

    @Override
    public String toString() {
        return "StickerPack{" + name + ", " + iconUrl + ", " + stickers + "}";
    }
}
