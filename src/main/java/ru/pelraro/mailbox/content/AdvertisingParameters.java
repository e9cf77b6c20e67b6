/*
 * Holds the advertising parameters as one ormlite row with a generated id, a ttl, a refresh time
 * and a segment. Its setters change these fields, so a stored row can be updated in place.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The parameters that came with the last advertising answer: how long it stays valid (ttl, in
 * seconds), when it was received (epoch millis) and the user's ad segment.
 */
@DatabaseTable(tableName = AdvertisingParameters.TABLE_NAME)
public class AdvertisingParameters implements Serializable {

    public static final String TABLE_NAME = "advertising_parameters";
    public static final String COL_NAME_ID = "id";
    public static final String COL_NAME_TTL = "ttl";
    public static final String COL_NAME_LAST_REFRESH = "last_refresh";
    public static final String COL_NAME_SEGMENT = "segment";

    private static final long serialVersionUID = 1L;

    /**
     * 0 until the row is inserted.
     */
    @DatabaseField(columnName = COL_NAME_ID, generatedId = true)
    private long mId;

    /**
     * Compared with mLastRefresh, the units differ: ttl is in seconds and lastRefresh is in epoch
     * millis, so any expiry check must convert one of them.
     */
    @DatabaseField(columnName = COL_NAME_TTL)
    private long mTtl;

    @DatabaseField(columnName = COL_NAME_LAST_REFRESH)
    private long mLastRefresh;

    @DatabaseField(columnName = COL_NAME_SEGMENT)
    private String mSegment;

    /**
     * Needed by ormlite to build the object when it reads a row.
     */
    public AdvertisingParameters() {
    }

    /**
     * lastRefresh is taken as given; the caller supplies the receive time, and this class never
     * reads the clock.
     */
    public AdvertisingParameters(long ttl, long lastRefresh, String segment) {
        mTtl = ttl;
        mLastRefresh = lastRefresh;
        mSegment = segment;
    }

    public long getId() {
        return mId;
    }

    public long getTtl() {
        return mTtl;
    }

    public void setTtl(long ttl) {
        mTtl = ttl;
    }

    public long getLastRefresh() {
        return mLastRefresh;
    }

    public void setLastRefresh(long lastRefresh) {
        mLastRefresh = lastRefresh;
    }

    public String getSegment() {
        return mSegment;
    }

    public void setSegment(String segment) {
        mSegment = segment;
    }

    @Override
    public String toString() {
        return "AdvertisingParameters{ttl=" + mTtl + ", lastRefresh=" + mLastRefresh + ", segment=" + mSegment + "}";
    }
}
