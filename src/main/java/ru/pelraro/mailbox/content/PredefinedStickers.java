package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.config.BannerBinder;
import ru.pelraro.mailapp.AuthInfo;

/**
 * The sticker packs the app offers when the configuration names none. The app ships no sticker
 * images of its own, so the list is built from the entries below, of which there are none.
 */
public final class PredefinedStickers {

    /** Each entry: pack name, thumbnail URL, then the image URLs of its stickers. */
    private static final String[][] PACKS = {};

    private PredefinedStickers() {
    }

    public static List<AuthInfo.AccountInfo> getStickers(BannerBinder binder) {
        List<AuthInfo.AccountInfo> packs = new ArrayList<>();
        for (String[] pack : PACKS) {
            String[] images = new String[pack.length - 2];
            System.arraycopy(pack, 2, images, 0, images.length);
            packs.add(binder.createPack(pack[0], pack[1], images));
        }
        return packs;
    }
}
