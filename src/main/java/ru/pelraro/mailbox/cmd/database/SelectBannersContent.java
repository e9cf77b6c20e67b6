package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.content.BannersContent;

/**
 * Selects the stored banners of a place of the app; the item is null when there are none.
 */
public class SelectBannersContent extends SelectAdsContentCommand<BannersContent> {

    public SelectBannersContent(Context context, AdsQuery query) {
        super(context, BannersContent.class, query);
    }
}
