package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingContent;

/**
 * Selects every set of banners stored for one place of the app; the message screen (MESSAGE)
 * holds the banners of its slots too, stored as MSG_BODY and MESSAGEBELOW.
 */
public class BannerLocationParams extends AdsLocationParams {

    public BannerLocationParams(Advertising.Location location) {
        super(location);
    }

    @Override
    public <T> void applyTo(DaoResolver resolver, Where<T, Integer> where) throws SQLException {
        if (getLocation() == Advertising.Location.MESSAGE) {
            where.in(AdvertisingContent.COL_NAME_LOCATION, Advertising.Location.MESSAGE,
                    Advertising.Location.MSG_BODY, Advertising.Location.MESSAGEBELOW);
        } else {
            super.applyTo(resolver, where);
        }
    }
}
