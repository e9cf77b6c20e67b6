package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.content.Interstitial;

/**
 * Selects the stored full-screen ad of a place of the app; the item is null when there is none.
 */
public class SelectInterstitial extends SelectAdsContentCommand<Interstitial> {

    public SelectInterstitial(Context context, AdsQuery query) {
        super(context, Interstitial.class, query);
    }
}
