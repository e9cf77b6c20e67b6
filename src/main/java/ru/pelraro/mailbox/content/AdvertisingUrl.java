/*
 * Keeps one queued tracking call as an ormlite row: the URL to request and how many sends have
 * been tried so far.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A tracking URL waiting to be called: stored when the action happens and sent later, with the
 * number of attempts made so far.
 */
@DatabaseTable(tableName = AdvertisingUrl.TABLE_NAME)
public class AdvertisingUrl implements BaseColumns {

    public static final String TABLE_NAME = "advertising_url";
    public static final String COL_NAME_URL = "url";
    public static final String COL_NAME_ATTEMPT_COUNT = "attempt_count";

    /**
     * Boxed, so it stays null until ormlite inserts the row.
     */
    @DatabaseField(columnName = _ID, generatedId = true)
    private Integer mId;

    @DatabaseField(columnName = COL_NAME_URL)
    private String mUrl;

    /**
     * Starts at 0 for a new URL.
     */
    @DatabaseField(columnName = COL_NAME_ATTEMPT_COUNT)
    private int mAttemptCount;

    public AdvertisingUrl() {
    }

    public AdvertisingUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getAttemptCount() {
        return mAttemptCount;
    }

    /**
     * Changes only this object; the stored count stays as it was until the object is written back.
     */
    public void incrementAttemptCount() {
        mAttemptCount++;
    }

    @Override
    public String toString() {
        return "AdvertisingUrl{" + mId + " " + mUrl + " attempts=" + mAttemptCount + "}";
    }
}
