/*
 * Ties one advertising location to its settings and an ordered list of banners, stored through
 * ORMLite. Read rows come with their banners in the eager collection and their full settings
 * refreshed. getBanners turns the collection into a plain list once and points every banner back
 * at this content. mapFrom copies one instance into another, and equality follows the stored row
 * id.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The banners of one location with the settings that place them in the list.
 */
@DatabaseTable(tableName = BannersContent.TABLE_NAME)
public class BannersContent extends AdvertisingContent<BannersContent> {

    public static final String TABLE_NAME = "banners_content";
    public static final String COL_NAME_SETTINGS = "settings_id";

    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = COL_NAME_SETTINGS, foreign = true, foreignAutoRefresh = true)
    private AdvertisingSettingsImpl mSettings;

    /**
     * Loaded together with the row itself, following nested eager collections down to three levels
     * deep.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 3, columnName = "banners")
    private ForeignCollection<AdvertisingBanner> mBannersCollection;

    /**
     * Transient and unset after ORMLite reads a row, so the first getBanners call builds it.
     */
    private transient List<AdvertisingBanner> mBanners;

    public BannersContent() {
    }

    public BannersContent(Location location, AdvertisingSettingsImpl settings, List<AdvertisingBanner> banners) {
        super(location);
        mSettings = settings;
        mBanners = new ArrayList<>(banners);
    }

    @Override
    public Type getType() {
        return Type.BANNERS;
    }

    public AdvertisingSettingsImpl getSettings() {
        return mSettings;
    }

    void setSettings(AdvertisingSettingsImpl settings) {
        mSettings = settings;
    }

    /**
     * The banners in their order: stored ones as read, or the ones of content not stored yet.
     */
    public List<AdvertisingBanner> getBanners() {
        if (mBanners == null) {
            mBanners = mBannersCollection == null
                    ? new ArrayList<AdvertisingBanner>()
                    : new ArrayList<AdvertisingBanner>(mBannersCollection);
        }
        // Runs on every call, so after mapFrom the shared banners point at whichever content last
        // handed them out.
        for (AdvertisingBanner banner : mBanners) {
            banner.setBannersContent(this);
        }
        return mBanners;
    }

    @Override
    public void mapFrom(BannersContent source, BannersContent target) {
        super.mapFrom(source, target);
        target.mSettings = source.mSettings;
        target.mBanners = new ArrayList<>(source.getBanners());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BannersContent that = (BannersContent) o;
        // Unsaved contents have id 0 and equal only themselves, even when they hold the same
        // banners.
        return getId() != 0 && getId() == that.getId();
    }

    @Override
    public int hashCode() {
        return getId() != 0 ? (int) (getId() ^ (getId() >>> 32)) : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Calls getBanners, so printing also fills the list and resets the banners' back
        // references.
        return "BannersContent{" + getId() + " " + getLocation() + " banners=" + getBanners() + "}";
    }
}
