/*
 * Stores one recent search as an ORMLite row. The public constructor stamps it with the current
 * time, the package-private constructor lets ORMLite build instances when reading rows, and the
 * getters return the stored values unchanged.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.fragments.mailbox.SearchMailsFragment;

/**
 * A search the user ran, kept so the search screen can offer it again: the text typed, the field
 * it was searched in and when. One row per account, text and field.
 */
@DatabaseTable(tableName = RecentMailboxSearch.TABLE_NAME)
public class RecentMailboxSearch implements Serializable {

    public static final String TABLE_NAME = "recent_search";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_TEXT = "search_text";
    public static final String COL_NAME_TYPE = "search_type";
    public static final String COL_NAME_DATE = "date";

    private static final long serialVersionUID = 6412086531985512477L;

    /**
     * Filled in by the database when the row is created; it stays 0 on an object that has not been
     * stored yet.
     */
    @DatabaseField(generatedId = true)
    private int mId;

    /**
     * Account, text and type form one unique combination, so the database rejects a second row
     * with all three values equal.
     */
    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
    private String mAccount;

    @DatabaseField(columnName = COL_NAME_TEXT, uniqueCombo = true)
    private String mSearchText;

    /**
     * Stored as the constant's name, not its ordinal, so reordering the enum leaves stored rows
     * intact but renaming a constant does not.
     */
    @DatabaseField(columnName = COL_NAME_TYPE, uniqueCombo = true, dataType = DataType.ENUM_STRING)
    private SearchMailsFragment.SearchType mSearchType;

    @DatabaseField(columnName = COL_NAME_DATE)
    private long mDate;

    RecentMailboxSearch() {
    }

    public RecentMailboxSearch(String account, String searchText, SearchMailsFragment.SearchType searchType) {
        mAccount = account;
        mSearchText = searchText;
        mSearchType = searchType;
        // The time in epoch milliseconds is taken when the object is built, not when the row is
        // written.
        mDate = System.currentTimeMillis();
    }

    public String getAccount() {
        return mAccount;
    }

    public String getSearchText() {
        return mSearchText;
    }

    public SearchMailsFragment.SearchType getSearchType() {
        return mSearchType;
    }

    public long getDate() {
        return mDate;
    }
}
