/*
 * Holds one mediation entry as an ormlite row that belongs to either an AdvertisingBanner or an
 * Interstitial through a foreign key; each of the two setters clears the other link. It carries
 * the network type, whose enum constant supplies the binder factory that shows the ad, along with
 * the placement id, the bid and a fill timeout. It also holds the content an own-server banner
 * shows and its tracking URLs, stored together as one serialized list. Equality and hashing rest
 * on the generated id once the row is saved.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.AdsBinderFactory;

/**
 * One ad network (or the mail service's own ad server) that can fill a banner or an interstitial:
 * banners and interstitials hold a list of them and try them in order (mediation).
 */
@DatabaseTable(tableName = AdsProvider.TABLE_NAME)
public class AdsProvider implements Serializable {

    public static final String TABLE_NAME = "ads_provider";
    public static final String COL_NAME_ID = "id";
    public static final String COL_NAME_BANNER = "banner_id";
    public static final String COL_NAME_INTERSTITIAL = "interstitial_id";

    private static final long serialVersionUID = 1L;

    /**
     * The ad network, with the factory of the binders that show its ads. The *_BIG types show a
     * big banner.
     */
    public enum Type {
        RB_SERVER(new AdsBinderFactory.PubNative()),
        RB_SERVER_BIG(new AdsBinderFactory.PubNative()),
        MY_TARGET(new AdsBinderFactory.MyTarget()),
        MY_TARGET_BIG(new AdsBinderFactory.MyTarget()),
        FACEBOOK(new AdsBinderFactory.Facebook()),
        FACEBOOK_BIG(new AdsBinderFactory.Facebook()),
        GOOGLE(new AdsBinderFactory.Google()),
        GOOGLE_BIG(new AdsBinderFactory.Google()),
        /**
         * FLURRY is the only network here with no _BIG variant.
         */
        FLURRY(new AdsBinderFactory.Flurry());

        /**
         * Each constant builds its own factory instance, so a plain type and its _BIG type hold
         * separate factories of the same class.
         */
        private final AdsBinderFactory mBinderFactory;

        Type(AdsBinderFactory binderFactory) {
            mBinderFactory = binderFactory;
        }

        public AdsBinderFactory getBinderFactory() {
            return mBinderFactory;
        }
    }

    /**
     * How an own-server banner opens: through the tracking link to an app store page (NATIVE) or
     * in a browser tab (NATIVE_WEB).
     */
    public enum BannerType {
        NATIVE,
        NATIVE_WEB
    }

    /**
     * 0 until ormlite inserts the row; equals and hashCode treat 0 as unsaved.
     */
    @DatabaseField(columnName = COL_NAME_ID, generatedId = true)
    private long mId;

    /**
     * setBanner and setInterstitial each set one of these two foreign links and clear the other.
     */
    @DatabaseField(columnName = COL_NAME_BANNER, foreign = true)
    private AdvertisingBanner mBanner;

    @DatabaseField(columnName = COL_NAME_INTERSTITIAL, foreign = true)
    private Interstitial mInterstitial;

    /**
     * Both enums are stored by constant name, so renaming a constant breaks the match with rows
     * already stored.
     */
    @DatabaseField(columnName = "type", dataType = DataType.ENUM_STRING)
    private Type mType;

    @DatabaseField(columnName = "banner_type", dataType = DataType.ENUM_STRING)
    private BannerType mBannerType;

    @DatabaseField(columnName = "placement_id")
    private String mPlacementId;

    @DatabaseField(columnName = "bid")
    private String mBid;

    @DatabaseField(columnName = "delay_timeout")
    private long mDelayTimeout;

    @DatabaseField(columnName = "title")
    private String mTitle;

    @DatabaseField(columnName = "description")
    private String mDescription;

    @DatabaseField(columnName = "icon_url")
    private String mIconUrl;

    @DatabaseField(columnName = "track_link")
    private String mTrackLink;

    @DatabaseField(columnName = "extern_id")
    private String mExternId;

    @DatabaseField(columnName = "rating")
    private float mRating;

    @DatabaseField(columnName = "cta_color")
    private String mCtaColor;

    @DatabaseField(columnName = "url_scheme")
    private String mUrlScheme;

    @DatabaseField(columnName = "ad_label_highlighted")
    private boolean mAdLabelHighlighted;

    /**
     * Stored as one serialized value rather than as rows of a table of its own. The field is
     * declared as an ArrayList because the SERIALIZABLE data type needs a Serializable field
     * class, and List is not one.
     */
    @DatabaseField(columnName = "statistics", dataType = DataType.SERIALIZABLE)
    private ArrayList<AdsStatistic> mStatistics = new ArrayList<>();

    /**
     * No-argument constructor for ormlite to build the rows it reads.
     */
    public AdsProvider() {
    }

    public AdsProvider(Type type, String placementId) {
        mType = type;
        mPlacementId = placementId;
    }

    public long getId() {
        return mId;
    }

    public AdvertisingBanner getBanner() {
        return mBanner;
    }

    /**
     * Package-private: the banner links each provider to itself when it hands out its list.
     * Clearing the interstitial keeps the provider under a single parent.
     */
    void setBanner(AdvertisingBanner banner) {
        mBanner = banner;
        mInterstitial = null;
    }

    public Interstitial getInterstitial() {
        return mInterstitial;
    }

    void setInterstitial(Interstitial interstitial) {
        mInterstitial = interstitial;
        mBanner = null;
    }

    public Type getType() {
        return mType;
    }

    public BannerType getBannerType() {
        return mBannerType;
    }

    public void setBannerType(BannerType bannerType) {
        mBannerType = bannerType;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public String getBid() {
        return mBid;
    }

    public void setBid(String bid) {
        mBid = bid;
    }

    /**
     * How long (millis) the provider may take to fill before the next one is tried; 0 for no
     * limit of its own.
     */
    public long getDelayTimeout() {
        return mDelayTimeout;
    }

    public void setDelayTimeout(long delayTimeout) {
        mDelayTimeout = delayTimeout;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getTrackLink() {
        return mTrackLink;
    }

    public String getExternId() {
        return mExternId;
    }

    public float getRating() {
        return mRating;
    }

    public String getCtaColor() {
        return mCtaColor;
    }

    public String getUrlScheme() {
        return mUrlScheme;
    }

    public boolean isAdLabelHighlighted() {
        return mAdLabelHighlighted;
    }

    /**
     * Sets what an own-server banner shows and where its click leads.
     */
    public void setContent(String title, String description, String iconUrl, String trackLink, String externId,
                           float rating, String ctaColor, String urlScheme, boolean adLabelHighlighted) {
        mTitle = title;
        mDescription = description;
        mIconUrl = iconUrl;
        mTrackLink = trackLink;
        mExternId = externId;
        mRating = rating;
        mCtaColor = ctaColor;
        mUrlScheme = urlScheme;
        mAdLabelHighlighted = adLabelHighlighted;
    }

    /**
     * The tracking URLs of this provider, by the user action each is called for.
     */
    public List<AdsStatistic> getStatistics() {
        // Returns the live list, so changes made through it change this provider.
        return mStatistics;
    }

    /**
     * Copies into a new ArrayList, so later changes to the caller's list do not reach this
     * provider. The field also keeps the Serializable type its column needs.
     */
    public void setStatistics(List<AdsStatistic> statistics) {
        mStatistics = new ArrayList<>(statistics);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdsProvider that = (AdsProvider) o;
        // Two unsaved providers (id 0) are equal only when they are the same object, so unsaved
        // providers never collapse into one entry in a set.
        return mId != 0 && mId == that.mId;
    }

    @Override
    public int hashCode() {
        // Folds the high half of the id into the low half, as Long.hashCode does. For id
        // 0x100000001 that gives 0x100000001 ^ 0x1 = 0x100000000, which casts to int 0. Unsaved
        // providers use the identity hash instead, which matches equals.
        return mId != 0 ? (int) (mId ^ (mId >>> 32)) : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return "AdsProvider{" + mId + " " + mType + " " + mPlacementId + "}";
    }
}
