package ru.pelraro.fragments.mailbox;

import android.view.View;

import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * The mail list's side of its banners: what closing a banner does.
 */
public interface AdvertisingCallbacks {

    View.OnClickListener createClickListener(AdvertisingBanner banner);

    default View.OnClickListener createCloseClickListener(AdvertisingBanner banner) {
        return createClickListener(banner);
    }
}
