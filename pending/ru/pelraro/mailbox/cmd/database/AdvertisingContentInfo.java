package ru.pelraro.mailbox.cmd.database;

import java.io.Serializable;
import java.util.Collection;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;

/**
 * What advertising a place of the app asks for: the place and the kind of content. A visitor turns
 * it into the command that loads or selects that content.
 */
public abstract class AdvertisingContentInfo implements Advertising, Serializable {

    private static final long serialVersionUID = 1L;

    private final Location mLocation;

    protected AdvertisingContentInfo(Location location) {
        mLocation = location;
    }

    @Override
    public Location getLocation() {
        return mLocation;
    }

    /**
     * @return what the visitor makes of this kind of content, as the caller takes it
     */
    public abstract <T> T acceptVisitor(Visitor<?> visitor);

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return mLocation == ((AdvertisingContentInfo) o).mLocation;
    }

    @Override
    public int hashCode() {
        return mLocation != null ? mLocation.hashCode() : 0;
    }

    public interface Visitor<T> {

        T visitInterstitial(Location location);

        /**
         * @param excludeIds       the addresses the banners must not advertise to (the message's
         *                         participants)
         * @param excludeCategories the transaction categories of the message read
         * @param replicaId        the sender of the message read
         */
        T visitBanners(Location location, Collection<String> excludeIds,
                       Collection<MailItemTransactionCategory> excludeCategories, String replicaId);
    }
}
