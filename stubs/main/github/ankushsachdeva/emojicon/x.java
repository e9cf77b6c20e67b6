// Part of the stand-in for the emojicon library (com.github.ankushsachdeva:emojicon, JitPack only,
// and called here by the obfuscated names of a shrunk build). Finds stickers in a text. The
// stand-in panel inserts none, so its pattern matches nothing.
package github.ankushsachdeva.emojicon;

import java.util.regex.Pattern;

public final class x {

    private static final Pattern NO_STICKER = Pattern.compile("(?!)");

    private x() {
    }

    public static Pattern a() {
        return NO_STICKER;
    }
}
