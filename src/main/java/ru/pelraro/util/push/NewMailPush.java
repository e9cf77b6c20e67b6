/*
 * An ORMLite-mapped record of one new-mail push, kept in the new_mail_push table and serializable
 * so it can be passed along whole. Its identity is the composite id built in the full constructor
 * from the profile and message ids. equals and hashCode use only that id, so two pushes for the
 * same letter of the same account count as one, even if folder, thread or subject differ. The
 * column-name constants let queries and ClearNotificationParams-style filters refer to the stored
 * columns by name.
 */
package ru.pelraro.util.push;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A new-mail push as it arrived: the account (profile) and folder of the new letter, the letter's
 * id and thread, who sent it and what it is about. Stored until the letter is seen, so the
 * notification can be shown again.
 */
@DatabaseTable(tableName = NewMailPush.TABLE_NAME)
public class NewMailPush implements Serializable {

    public static final String TABLE_NAME = "new_mail_push";
    public static final String COL_NAME_ID = "id";
    public static final String COL_NAME_PROFILE_ID = "profile_id";
    public static final String COL_NAME_MESSAGE_ID = "message_id";
    public static final String COL_NAME_FOLDER_ID = "folder_id";
    public static final String COL_NAME_THREAD_ID = "thread_id";

    private static final long serialVersionUID = 1L;

    /**
     * As the primary key, this id gives a repeated push for the same letter of the same account
     * the same key as the first.
     */
    @DatabaseField(columnName = COL_NAME_ID, id = true)
    private String mId;

    @DatabaseField(columnName = COL_NAME_PROFILE_ID)
    private String mProfileId;

    @DatabaseField(columnName = COL_NAME_MESSAGE_ID)
    private String mMessageId;

    @DatabaseField(columnName = COL_NAME_FOLDER_ID)
    private long mFolderId;

    @DatabaseField(columnName = COL_NAME_THREAD_ID)
    private String mThreadId;

    @DatabaseField(columnName = "sender")
    private String mSender;

    @DatabaseField(columnName = "subject")
    private String mSubject;

    @DatabaseField(columnName = "time")
    private long mTimestamp;

    /**
     * ORMLite builds row objects through this no-argument constructor and then sets the fields
     * from the columns, so mId is null until it has done so.
     */
    public NewMailPush() {
    }

    public NewMailPush(String profileId, String messageId, long folderId, String threadId,
                       String sender, String subject, long timestamp) {
        // Example: profile "box1" and message "17" give the id "box1:17", which ties the letter's
        // id to its account so equal message ids of different accounts stay apart.
        mId = profileId + ":" + messageId;
        mProfileId = profileId;
        mMessageId = messageId;
        mFolderId = folderId;
        mThreadId = threadId;
        mSender = sender;
        mSubject = subject;
        mTimestamp = timestamp;
    }

    public String getId() {
        return mId;
    }

    public String getProfileId() {
        return mProfileId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public String getThreadId() {
        return mThreadId;
    }

    public String getSender() {
        return mSender;
    }

    public String getSubject() {
        return mSubject;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NewMailPush that = (NewMailPush) o;
        // Two pushes that both lack an id compare equal, matching hashCode, which returns 0 for a
        // null id.
        return mId != null ? mId.equals(that.mId) : that.mId == null;
    }

    @Override
    public int hashCode() {
        return mId != null ? mId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "NewMailPush{" + mId + " folder=" + mFolderId + "}";
    }
}
