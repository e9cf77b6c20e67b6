/*
 * Ad table row holding a timeout and an ORMLite foreign collection of providers, plus a cursor
 * that walks the providers in order. The provider list is built lazily, either from the
 * constructor's list or from the collection. Each getProviders call links every provider back to
 * this ad. The cursor moves only through moveToNext, so getCurrent returns null until the first
 * successful move.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A full screen ad for one location: the providers to try in order, and how long (millis) the
 * whole attempt may take (0 or less for no limit).
 */
@DatabaseTable(tableName = Interstitial.TABLE_NAME)
public class Interstitial extends AdvertisingContent<Interstitial> {

    public static final String TABLE_NAME = "interstitial";

    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "timeout")
    private long mTimeout;

    /**
     * ORMLite fills this when the row is read, loading providers and their own children eagerly up
     * to two levels.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 2, columnName = "providers")
    private ForeignCollection<AdsProvider> mProvidersCollection;

    /**
     * Working copy that the rest of the class uses; when null, the next getProviders call rebuilds
     * it from the collection.
     */
    private transient List<AdsProvider> mProviders;

    private transient int mCurrentPosition = -1;

    public Interstitial() {
    }

    public Interstitial(Location location, long timeout, List<AdsProvider> providers) {
        super(location);
        mTimeout = timeout;
        mProviders = new ArrayList<>(providers);
    }

    @Override
    public Type getType() {
        return Type.INTERSTITIAL;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public List<AdsProvider> getProviders() {
        // The list is built once; a row read without providers yields an empty list rather than
        // null.
        if (mProviders == null) {
            mProviders = mProvidersCollection == null
                    ? new ArrayList<AdsProvider>()
                    : new ArrayList<AdsProvider>(mProvidersCollection);
        }
        // This runs on every call, so providers that come from the constructor or mapFrom are also
        // linked to this ad.
        for (AdsProvider provider : mProviders) {
            provider.setInterstitial(this);
        }
        return mProviders;
    }

    /**
     * The provider tried now, or null before the first {@link #moveToNext()}.
     */
    @Nullable
    public AdsProvider getCurrent() {
        List<AdsProvider> providers = getProviders();
        // For example, with 3 providers and the position at 1 after two moves, the second provider
        // is returned.
        return mCurrentPosition >= 0 && mCurrentPosition < providers.size() ? providers.get(mCurrentPosition) : null;
    }

    /**
     * Moves on to the next provider; false when there is none left.
     */
    public boolean moveToNext() {
        // With 2 providers, the moves from -1 to 0 and from 0 to 1 succeed. A third call returns
        // false and leaves the position at 1.
        if (mCurrentPosition + 1 < getProviders().size()) {
            mCurrentPosition++;
            return true;
        }
        return false;
    }

    @Override
    public void mapFrom(Interstitial source, Interstitial target) {
        super.mapFrom(source, target);
        target.mTimeout = source.mTimeout;
        // Copies into a new list, so source and target do not share one list; the target's cursor
        // is left untouched.
        target.mProviders = new ArrayList<>(source.getProviders());
    }

    @Override
    public String toString() {
        return "Interstitial{" + getId() + " " + getLocation() + " timeout=" + mTimeout + " providers=" + getProviders() + "}";
    }
}
