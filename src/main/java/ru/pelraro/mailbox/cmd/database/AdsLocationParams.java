/*
 * Narrows an advertising query to one location. applyTo adds an equality on the location column to
 * the Where it is given. Two params are equal when they hold the same location.
 */
package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingContent;

/**
 * Selects the advertising content stored for one place of the app.
 */
public class AdsLocationParams implements AdsQuery {

    private final Advertising.Location mLocation;

    public AdsLocationParams(Advertising.Location location) {
        mLocation = location;
    }

    public Advertising.Location getLocation() {
        return mLocation;
    }

    @Override
    public <T> void applyTo(DaoResolver resolver, Where<T, Integer> where) throws SQLException {
        where.eq(AdvertisingContent.COL_NAME_LOCATION, mLocation);
    }

    @Override
    public boolean equals(Object o) {
        // Locations are compared with ==, so two params match only when they hold the same
        // Location object; two null locations also match, and hashCode maps null to 0.
        return this == o || o != null && getClass() == o.getClass() && mLocation == ((AdsLocationParams) o).mLocation;
    }

    @Override
    public int hashCode() {
        return mLocation != null ? mLocation.hashCode() : 0;
    }
}
