/*
 * Turns account entries into a list of v objects, one per entry and in order. Each is built from
 * the entry's id, its title and a list of t objects made from its alias ids.
 */
package ru.pelraro.config.mapper;

import github.ankushsachdeva.emojicon.t;
import github.ankushsachdeva.emojicon.v;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.config.BannerBinder;
import ru.pelraro.mailapp.AuthInfo.AccountInfo;
import ru.pelraro.mailapp.AuthInfo.AccountInfo.AccountAlias;
import ru.pelraro.mailbox.content.PredefinedStickers;

public class StickerMapper {
    public List<v> toStickerPacks(List<AccountInfo> accountInfos) {
        // Falls back to the built-in stickers when none are configured.
        if (accountInfos.isEmpty()) {
            // Only the local parameter is reassigned; a new BannerBinder is created for each such
            // fallback.
            accountInfos = PredefinedStickers.getStickers(new BannerBinder());
        }
        ArrayList<v> list = new ArrayList<>();
        for (AccountInfo accountInfo : accountInfos) {
            ArrayList<t> recentList = new ArrayList<>();
            for (AccountAlias accountAlias : accountInfo.getStickers()) {
                recentList.add(new t(accountAlias.getId()));
            }
            list.add(new v(accountInfo.getId(), accountInfo.getTitle(), recentList));
        }
        return list;
    }
}
