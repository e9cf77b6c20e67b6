package ru.pelraro.mailbox.content.pushfilters;

import android.net.Uri;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The push filter of a whole group of senders, as the server last sent it, stored in
 * "push_filter_group"; a changed group's uri is CONTENT_URI/push_filter_group/&lt;id&gt;.
 */
@DatabaseTable(tableName = PushGroupFilterEntity.TABLE_NAME)
public class PushGroupFilterEntity {

    public static final String TABLE_NAME = "push_filter_group";

    public static final Uri CONTENT_URI = PushFilterEntity.CONTENT_URI;

    @DatabaseField(columnName = "_id", id = true)
    private long mId;

    @DatabaseField(columnName = "type", dataType = DataType.ENUM_STRING, unique = true)
    private PushFilter.Type mType;

    @DatabaseField(columnName = "state")
    private boolean mState;

    PushGroupFilterEntity() {
    }

    public PushGroupFilterEntity(PushFilter groupFilter) {
        mId = groupFilter.getId();
        mType = groupFilter.getFilterType();
        mState = groupFilter.getState();
    }

    public PushFilter toPushFilter() {
        return new PushFilter(mId, mType, null, mState);
    }
}
