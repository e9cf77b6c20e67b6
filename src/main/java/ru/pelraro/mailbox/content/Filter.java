package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A mail filter of one account, kept on the server and stored in "filters_table" (server id "_id"):
 * messages matching its conditions are moved to a folder and may be marked read.
 */
@DatabaseTable(tableName = Filter.TABLE_NAME)
public class Filter implements BaseColumns, Serializable, Identifier<String>, RawId<Integer> {

    /** The table, also the resource the filter screens observe ("...content.filters_table"). */
    public static final String TABLE_NAME = "filters_table";

    public static final String COL_NAME_ID = "id";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_DEST_FOLDER = "dest_folder";
    public static final String COL_NAME_DEST_FOLDER_NAME = "dest_folder_name";
    public static final String COL_NAME_READ = "read";
    public static final String COL_NAME_CONDITIONS = "conditions";

    private static final long serialVersionUID = 2897412271826630465L;

    private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");

    @DatabaseField(columnName = COL_NAME_ID, generatedId = true)
    private int mGeneratedId;

    @DatabaseField(columnName = _ID, uniqueCombo = true)
    private String mId;

    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
    private String mAccountName;

    @DatabaseField(columnName = COL_NAME_DEST_FOLDER)
    private long mDestFolder;

    @DatabaseField(columnName = COL_NAME_DEST_FOLDER_NAME)
    private String mDestFolderName;

    @DatabaseField(columnName = COL_NAME_READ)
    private boolean mRead;

    @DatabaseField(columnName = COL_NAME_CONDITIONS, dataType = DataType.SERIALIZABLE)
    private ArrayList<FilterCondition> mConditions = new ArrayList<>();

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

    public long getDestFolder() {
        return mDestFolder;
    }

    public void setDestFolder(long destFolder) {
        mDestFolder = destFolder;
    }

    /**
     * The destination in the user's language for a system folder, else the folder's name as last
     * synced.
     */
    public String getDestFolderName(Context context) {
        String systemName = MailBoxFolder.getName(context, mDestFolder);
        return systemName != null ? systemName : mDestFolderName;
    }

    public void setDestFolderName(String destFolderName) {
        mDestFolderName = destFolderName;
    }

    /**
     * Whether the filter marks the messages it moves as read.
     */
    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        mRead = read;
    }

    /**
     * The conditions, all of which a message must meet.
     */
    public List<FilterCondition> getFrom() {
        return mConditions;
    }

    public void setConditions(List<FilterCondition> conditions) {
        mConditions = new ArrayList<>(conditions);
    }
}
