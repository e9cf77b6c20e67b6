package ru.pelraro.mailbox.content.pushfilters;

import android.net.Uri;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The push filter of one sender of a group, as the server last sent it, stored in
 * "push_filter_item"; a changed item's uri is CONTENT_URI/push_filter_item/&lt;id&gt;.
 */
@DatabaseTable(tableName = PushFilterEntity.TABLE_NAME)
public class PushFilterEntity {

    public static final String TABLE_NAME = "push_filter_item";

    public static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/push_filters");

    @DatabaseField(columnName = "_id", id = true)
    private long mId;

    @DatabaseField(columnName = "type", dataType = DataType.ENUM_STRING)
    private PushFilter.Type mType;

    @DatabaseField(columnName = "name")
    private String mName;

    @DatabaseField(columnName = "state")
    private boolean mState;

    PushFilterEntity() {
    }

    public PushFilterEntity(PushFilter filter) {
        mId = filter.getId();
        mType = filter.getFilterType();
        mName = filter.getName();
        mState = filter.getState();
    }

    public PushFilter toPushFilter() {
        return new PushFilter(mId, mType, mName, mState);
    }
}
