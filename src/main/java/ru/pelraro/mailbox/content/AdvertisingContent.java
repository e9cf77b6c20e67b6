package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Advertising content stored for one location, with the id of its row. Subclasses are ormlite
 * tables; {@link #mapFrom} copies newly received content onto a stored row.
 */
public abstract class AdvertisingContent<T extends AdvertisingContent<T>> implements Advertising, Serializable {

    public static final String COL_NAME_ID = "id";
    public static final String COL_NAME_LOCATION = "location";

    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = COL_NAME_ID, generatedId = true)
    private long mId;

    @DatabaseField(columnName = COL_NAME_LOCATION, dataType = DataType.ENUM_STRING)
    private Location mLocation;

    protected AdvertisingContent() {
    }

    protected AdvertisingContent(Location location) {
        mLocation = location;
    }

    public long getId() {
        return mId;
    }

    @Override
    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    /**
     * Copies the content of {@code source} into {@code target} (the row to be written).
     */
    public void mapFrom(T source, T target) {
        target.setLocation(source.getLocation());
    }
}
