package ru.pelraro.mailbox.cmd.database;

import java.io.Serializable;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.Advertising;

/**
 * What advertising is wanted: its kind and location (and, for banners, what they are shown
 * with). A {@link Visitor} turns it into the command that selects or loads that content.
 */
public interface AdvertisingContentInfo extends Serializable {

    Advertising.Location getLocation();

    Advertising.Type getType();

    Command<?, ?> acceptVisitor(Visitor visitor);

    /**
     * Makes the command for each kind of content; the results are commands.
     */
    interface Visitor {

        Object visitInterstitial(Advertising.Location location);

        Object visitBanners(Advertising.Location location,
                            Collection excludeIds,
                            Collection excludeCategories,
                            String replicaId);
    }
}
