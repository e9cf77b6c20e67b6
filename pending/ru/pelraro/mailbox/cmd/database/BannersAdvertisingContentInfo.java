package ru.pelraro.mailbox.cmd.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import ru.pelraro.mailbox.content.MailItemTransactionCategory;

/**
 * Asks for the banners of a place of the app; next to a message read, the banners leave out its
 * participants and transaction categories, and know its sender.
 */
public class BannersAdvertisingContentInfo extends AdvertisingContentInfo {

    private static final long serialVersionUID = 1L;

    private final ArrayList<String> mParticipants = new ArrayList<>();
    private final ArrayList<MailItemTransactionCategory> mCategories = new ArrayList<>();
    private String mSender;

    public BannersAdvertisingContentInfo(Location location) {
        super(location);
    }

    public BannersAdvertisingContentInfo withParticipants(String... participants) {
        Collections.addAll(mParticipants, participants);
        return this;
    }

    /**
     * @param categories the categories, or null for none
     */
    public BannersAdvertisingContentInfo withCategories(Collection<MailItemTransactionCategory> categories) {
        if (categories != null) {
            mCategories.addAll(categories);
        }
        return this;
    }

    public BannersAdvertisingContentInfo withSender(String sender) {
        mSender = sender;
        return this;
    }

    @Override
    public Type getType() {
        return Type.BANNERS;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T acceptVisitor(Visitor<?> visitor) {
        return (T) visitor.visitBanners(getLocation(), Collections.unmodifiableList(mParticipants),
                Collections.unmodifiableList(mCategories), mSender);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        BannersAdvertisingContentInfo that = (BannersAdvertisingContentInfo) o;
        return mParticipants.equals(that.mParticipants) && mCategories.equals(that.mCategories)
                && (mSender != null ? mSender.equals(that.mSender) : that.mSender == null);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mParticipants.hashCode();
        return 31 * result + mCategories.hashCode();
    }
}
