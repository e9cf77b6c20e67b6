package ru.pelraro.config;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailapp.AppSettingsImpl;
import ru.pelraro.mailapp.AuthInfo;

/**
 * Builds sticker packs the same way the configuration parser does, for packs that do not come
 * from the server configuration.
 */
public class BannerBinder {

    public AuthInfo.StickerPack createPack(String name, String thumbnailUrl, String... imageUrls) {
        AppSettingsImpl.StickerPackImpl pack = new AppSettingsImpl.StickerPackImpl();
        pack.setName(name);
        pack.setThumbnailUrl(thumbnailUrl);
        List<AuthInfo.StickerPack.Sticker> stickers = new ArrayList<>();
        for (String imageUrl : imageUrls) {
            AppSettingsImpl.StickerPackImpl.StickerImpl sticker = new AppSettingsImpl.StickerPackImpl.StickerImpl();
            sticker.setImageUrl(imageUrl);
            stickers.add(sticker);
        }
        pack.setStickers(stickers);
        return pack;
    }
}
