package ru.pelraro.mailbox.content.pushfilters;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A change of a push filter the user made and the server has not got yet, stored in
 * "push_filter_action" in the order made; the row id is the action id the changes are sent and
 * committed up to.
 */
@DatabaseTable(tableName = PushFilterActionEntity.TABLE_NAME)
public class PushFilterActionEntity {

    public static final String TABLE_NAME = "push_filter_action";

    @DatabaseField(columnName = "_id", generatedId = true)
    private long mId;

    @DatabaseField(columnName = "filter_id")
    private long mFilterId;

    /**
     * Whether the change is of a group filter rather than of a sender's.
     */
    @DatabaseField(columnName = "is_group")
    private boolean mGroup;

    @DatabaseField(columnName = "accept")
    private boolean mAccept;

    PushFilterActionEntity() {
    }

    public PushFilterActionEntity(long filterId, boolean group, boolean accept) {
        mFilterId = filterId;
        mGroup = group;
        mAccept = accept;
    }

    public long getId() {
        return mId;
    }

    public long getFilterId() {
        return mFilterId;
    }

    public boolean isGroup() {
        return mGroup;
    }

    public boolean isAccept() {
        return mAccept;
    }
}
