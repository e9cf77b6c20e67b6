/*
 * Stores the banner placement settings of a mail list as one ormlite row and answers the
 * AdvertisingSettings queries from its fields. The allowed folder ids come in as a collection and
 * are joined into one text column. That text is split and parsed again on every isFolderAllowed
 * call. Equality compares the setting values and the folder text, not the row id.
 */
package ru.pelraro.mailbox.content;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The stored {@link AdvertisingSettings} of a banners content. The folders banners may be shown
 * in are kept as a comma separated list of folder ids; an empty list allows every folder.
 */
@DatabaseTable(tableName = AdvertisingSettingsImpl.TABLE_NAME)
public class AdvertisingSettingsImpl implements AdvertisingSettings, Serializable {

    public static final String TABLE_NAME = "advertising_settings";
    public static final String COL_NAME_ID = "id";

    private static final long serialVersionUID = 1L;
    /**
     * The constructor joins on this separator and getFolders splits on it, so changing it stops
     * stored folder text from splitting as it did.
     */
    private static final String SEPARATOR = ",";

    @DatabaseField(columnName = COL_NAME_ID, generatedId = true)
    private long mId;

    @DatabaseField(columnName = "first_position")
    private int mFirstPosition;

    @DatabaseField(columnName = "interval")
    private int mInterval;

    @DatabaseField(columnName = "letter_injection_min")
    private int mLetterInjectionMin;

    @DatabaseField(columnName = "prefetch_distance")
    private int mPrefetchDistance;

    @DatabaseField(columnName = "foreground_reload")
    private boolean mForegroundReloadEnabled;

    /**
     * Holds the ids as text such as "3,950"; null or empty means no folder limit.
     */
    @DatabaseField(columnName = "folders")
    private String mFolders;

    public AdvertisingSettingsImpl() {
    }

    public AdvertisingSettingsImpl(int firstPosition, int interval, int letterInjectionMin, int prefetchDistance,
                                   boolean foregroundReloadEnabled, Collection<Long> folders) {
        mFirstPosition = firstPosition;
        mInterval = interval;
        mLetterInjectionMin = letterInjectionMin;
        mPrefetchDistance = prefetchDistance;
        mForegroundReloadEnabled = foregroundReloadEnabled;
        // For folders [3, 950] this stores "3,950"; an empty collection gives an empty string.
        mFolders = TextUtils.join(SEPARATOR, folders);
    }

    public long getId() {
        return mId;
    }

    @Override
    public int getFirstPosition() {
        return mFirstPosition;
    }

    @Override
    public int getInterval() {
        return mInterval;
    }

    @Override
    public int getLetterInjectionMin() {
        return mLetterInjectionMin;
    }

    @Override
    public int getPrefetchDistance() {
        return mPrefetchDistance;
    }

    @Override
    public boolean isForegroundReloadEnabled() {
        return mForegroundReloadEnabled;
    }

    @Override
    public boolean isFolderAllowed(long folderId) {
        List<Long> folders = getFolders();
        // With "3,950" stored, folder 950 is allowed and folder 5 is not; with nothing stored,
        // every folder is allowed. The long argument is boxed, and contains compares the Long
        // values by equals.
        return folders.isEmpty() || folders.contains(folderId);
    }

    public List<Long> getFolders() {
        List<Long> result = new ArrayList<>();
        if (!TextUtils.isEmpty(mFolders)) {
            // Each piece is trimmed, so "3, 950" also parses. A piece that is not a number makes
            // Long.parseLong throw NumberFormatException.
            for (String id : mFolders.split(SEPARATOR)) {
                result.add(Long.parseLong(id.trim()));
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdvertisingSettingsImpl that = (AdvertisingSettingsImpl) o;
        // mId is left out, so a stored row and a fresh object with the same settings are equal.
        return mFirstPosition == that.mFirstPosition
                && mInterval == that.mInterval
                && mLetterInjectionMin == that.mLetterInjectionMin
                && mPrefetchDistance == that.mPrefetchDistance
                && mForegroundReloadEnabled == that.mForegroundReloadEnabled
                && TextUtils.equals(mFolders, that.mFolders);
    }

    @Override
    public int hashCode() {
        int result = mFirstPosition;
        result = 31 * result + mInterval;
        result = 31 * result + mLetterInjectionMin;
        result = 31 * result + mPrefetchDistance;
        result = 31 * result + (mForegroundReloadEnabled ? 1 : 0);
        // Uses the same fields as equals, so equal settings always give equal hashes.
        result = 31 * result + (mFolders != null ? mFolders.hashCode() : 0);
        return result;
    }
}
