package ru.pelraro.mailbox.content;

import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A conversation of one account, stored in "mail_thread": the server id is the "_id" column, the
 * row id the generated "id" column that the representations point at. The thread shows up in
 * every folder holding some of its messages through one MailThreadRepresentation per folder.
 */
@DatabaseTable(tableName = MailThread.TABLE_NAME)
public class MailThread implements BaseColumns, Serializable, Identifier<String>, RawId<Integer> {

    public static final String TABLE_NAME = "mail_thread";

    public static final String COL_NAME_ID = "id";
    public static final String COL_NAME_ACCOUNT = "account";

    private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");

    private static final long serialVersionUID = -2465237946183621187L;

    @DatabaseField(columnName = COL_NAME_ID, generatedId = true)
    private int mGeneratedId;

    @DatabaseField(columnName = _ID, uniqueCombo = true)
    private String mId;

    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
    private String mAccountName;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<MailThreadRepresentation> mRepresentations;

    /**
     * A working copy of the stored representations: changing it changes no row. It is taken
     * again whenever the thread is loaded or refreshed.
     */
    private transient List<MailThreadRepresentation> mRepresentationList;

    private transient ForeignCollection<MailThreadRepresentation> mCopiedFrom;

    public static Uri getContentUri(String account) {
        return Uri.withAppendedPath(CONTENT_URI, account + '/' + TABLE_NAME);
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String id) {
        mId = id;
    }

    @Override
    public Integer getGeneratedId() {
        return mGeneratedId;
    }

    @Override
    public void setGeneratedId(Integer id) {
        mGeneratedId = id;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public List<MailThreadRepresentation> getMailThreadRepresentations() {
        if (mRepresentationList == null || mCopiedFrom != mRepresentations) {
            mRepresentationList = mRepresentations == null
                    ? new ArrayList<MailThreadRepresentation>()
                    : new ArrayList<MailThreadRepresentation>(mRepresentations);
            mCopiedFrom = mRepresentations;
        }
        return mRepresentationList;
    }

    /**
     * The last message of the thread in the given folder, or null when the thread has none there.
     */
    public String getLastMessageId(long folderId) {
        for (MailThreadRepresentation representation : getMailThreadRepresentations()) {
            if (representation.getFolderId() == folderId) {
                return representation.getLastMessageId();
            }
        }
        return null;
    }

    /**
     * The messages of the thread in the folders that show threads; the messages in spam, trash
     * and the other folders outside threads are not counted.
     */
    public int getActualMessagesCount() {
        int count = 0;
        for (MailThreadRepresentation representation : getMailThreadRepresentations()) {
            if (!representation.isOutlawFolder()) {
                count += representation.getMessagesCount();
            }
        }
        return count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MailThread that = (MailThread) o;
        return (mId != null ? mId.equals(that.mId) : that.mId == null)
                && (mAccountName != null ? mAccountName.equals(that.mAccountName) : that.mAccountName == null);
    }

    @Override
    public int hashCode() {
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mAccountName != null ? mAccountName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MailThread{id=" + mId + ", account=" + mAccountName + '}';
    }
}
