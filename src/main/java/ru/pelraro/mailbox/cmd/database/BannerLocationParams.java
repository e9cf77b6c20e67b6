package ru.pelraro.mailbox.cmd.database;

import ru.pelraro.mailbox.content.Advertising;

/**
 * Selects every set of banners stored for one place of the app.
 */
public class BannerLocationParams extends AdsLocationParams {

    public BannerLocationParams(Advertising.Location location) {
        super(location);
    }
}
