/*
 * Describes a banner request for one location. The with-methods fill the same instance and return
 * it, and acceptVisitor hands what they collected to the visitor's banner factory.
 */
package ru.pelraro.mailbox.cmd.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;

/**
 * The banners of a location; banners shown with a letter also know the letter's participants,
 * its categories and its sender.
 */
public class BannersAdvertisingContentInfo implements AdvertisingContentInfo {

    private static final long serialVersionUID = 1L;

    private final Advertising.Location location;
    /**
     * Both lists start empty, so an info built without the with-methods passes empty collections,
     * not null, to the visitor.
     */
    private final List<String> participants = new ArrayList<>();
    private final List<MailItemTransactionCategory> categories = new ArrayList<>();
    private String sender;

    public BannersAdvertisingContentInfo(Advertising.Location location) {
        this.location = location;
    }

    /**
     * Repeated calls append, so duplicates and their order are kept.
     */
    public BannersAdvertisingContentInfo withParticipants(String... participants) {
        for (String participant : participants) {
            this.participants.add(participant);
        }
        return this;
    }

    public BannersAdvertisingContentInfo withCategories(Collection<MailItemTransactionCategory> categories) {
        this.categories.addAll(categories);
        return this;
    }

    public BannersAdvertisingContentInfo withSender(String sender) {
        this.sender = sender;
        return this;
    }

    @Override
    public Advertising.Location getLocation() {
        return location;
    }

    @Override
    public Advertising.Type getType() {
        return Advertising.Type.BANNERS;
    }

    @Override
    public Command<?, ?> acceptVisitor(Visitor visitor) {
        // The visitor's last three arguments are, in this order, the participants, the categories
        // and the sender. A result that is not a Command fails this cast with ClassCastException.
        return (Command<?, ?>) visitor.visitBanners(location, participants, categories, sender);
    }

    @Override
    public String toString() {
        return "BannersAdvertisingContentInfo{" + location + " sender=" + sender + "}";
    }
}
