/*
 * Keeps one banner place as an ormlite row under its BannersContent and walks that place's
 * providers for mediation. The provider list is built once, from either the constructor's copy or
 * the eagerly loaded foreign collection. Every call to getAdsProviders points each provider back
 * at this banner. A transient cursor that starts at -1 marks the provider being tried: moveToNext
 * advances it and getCurrentProvider reads it, so no provider is current until the first move.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * One banner place of a {@link BannersContent}: the providers that may fill it, tried in order,
 * with the one being tried now, and whether (and when) the user closed it.
 */
@DatabaseTable(tableName = AdvertisingBanner.TABLE_NAME)
public class AdvertisingBanner implements Serializable {

    public static final String TABLE_NAME = "advertising_banner";
    public static final String COL_NAME_ID = "id";
    public static final String COL_NAME_CONTENT = "content_id";
    public static final String COL_NAME_CLOSE_TIMESTAMP = "close_timestamp";

    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = COL_NAME_ID, generatedId = true)
    private long mId;

    @DatabaseField(columnName = COL_NAME_CONTENT, foreign = true)
    private BannersContent mBannersContent;

    @DatabaseField(columnName = "can_be_closed")
    private boolean mCanBeClosed;

    @DatabaseField(columnName = COL_NAME_CLOSE_TIMESTAMP)
    private long mCloseTimestamp;

    /**
     * Loaded together with the banner when ormlite reads the row, nesting up to three levels. It
     * is null on a banner built by the constructor.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 3, columnName = "providers")
    private ForeignCollection<AdsProvider> mProvidersCollection;

    /**
     * Not persisted; this is the working copy that the mediation cursor indexes into.
     */
    private transient List<AdsProvider> mProviders;

    private transient int mCurrentPosition = -1;

    public AdvertisingBanner() {
    }

    public AdvertisingBanner(boolean canBeClosed, List<AdsProvider> providers) {
        mCanBeClosed = canBeClosed;
        // Copies the caller's list, so the mediation order cannot change under the banner.
        mProviders = new ArrayList<>(providers);
    }

    public long getId() {
        return mId;
    }

    public BannersContent getBannersContent() {
        return mBannersContent;
    }

    void setBannersContent(BannersContent bannersContent) {
        mBannersContent = bannersContent;
    }

    public boolean canBeClosed() {
        return mCanBeClosed;
    }

    /**
     * When the user closed the banner (epoch millis); 0 for a banner never closed.
     */
    public long getCloseTimestamp() {
        return mCloseTimestamp;
    }

    public void setCloseTimestamp(long closeTimestamp) {
        mCloseTimestamp = closeTimestamp;
    }

    public List<AdsProvider> getAdsProviders() {
        // Built only on the first call; changes made to the foreign collection after that are not
        // seen by this list.
        if (mProviders == null) {
            mProviders = mProvidersCollection == null
                    ? new ArrayList<AdsProvider>()
                    : new ArrayList<AdsProvider>(mProvidersCollection);
        }
        // Runs on every call, so providers added to the returned list get linked too, and each one
        // loses any interstitial link.
        for (AdsProvider provider : mProviders) {
            provider.setBanner(this);
        }
        return mProviders;
    }

    /**
     * The provider tried now, or null before the first {@link #moveToNext()}.
     */
    @Nullable
    public AdsProvider getCurrentProvider() {
        List<AdsProvider> providers = getAdsProviders();
        return mCurrentPosition >= 0 && mCurrentPosition < providers.size() ? providers.get(mCurrentPosition) : null;
    }

    public int getCurrentMediationPosition() {
        return mCurrentPosition;
    }

    /**
     * Moves on to the next provider; false (staying on the last one) when there is none.
     */
    public boolean moveToNext() {
        // With three providers the cursor goes -1, 0, 1, 2, and the fourth call returns false.
        // With no providers the first call returns false and getCurrentProvider stays null.
        if (mCurrentPosition + 1 < getAdsProviders().size()) {
            mCurrentPosition++;
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdvertisingBanner that = (AdvertisingBanner) o;
        // Unsaved banners (id 0) are equal only to themselves.
        return mId != 0 && mId == that.mId;
    }

    @Override
    public int hashCode() {
        return mId != 0 ? (int) (mId ^ (mId >>> 32)) : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Calls getAdsProviders, so even logging a banner builds its list and links the providers
        // to it.
        return "AdvertisingBanner{" + mId + " providers=" + getAdsProviders() + "}";
    }
}
