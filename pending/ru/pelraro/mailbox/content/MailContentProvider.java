package ru.pelraro.mailbox.content;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Owns the mail database (authority {@code com.my.mailbox.content}) and hands out its helper and
 * DAOs. Through the content resolver it answers queries for the accounts; the rest of the data is
 * written and read through the DAOs.
 */
public class MailContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.my.mailbox.content";

    private static final int ACCOUNTS = 1;
    private static final int ACCOUNT = 2;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, MailboxProfile.CONTENT_URI_PATH, ACCOUNTS);
        URI_MATCHER.addURI(AUTHORITY, MailboxProfile.CONTENT_URI_PATH + "/*", ACCOUNT);
    }

    private volatile SqliteHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SqliteHelper(getContext());
        return true;
    }

    public static BaseSqliteOpenHelper getDataBaseHelper(Context context, String authority) {
        return find(context, authority).mHelper;
    }

    /**
     * Closes the database and opens it again, e.g. after its file was rewritten.
     *
     * @return the new helper; the DAOs of the old one are not to be used any more
     */
    public static BaseSqliteOpenHelper reopenDatabase(Context context, String authority) {
        MailContentProvider provider = find(context, authority);
        synchronized (provider) {
            provider.mHelper.close();
            provider.mHelper = new SqliteHelper(provider.getContext());
            return provider.mHelper;
        }
    }

    public static <T, ID> Dao<T, ID> getDao(Context context, Class<T> clazz) {
        try {
            return getDataBaseHelper(context, AUTHORITY).getDao(clazz);
        } catch (SQLException e) {
            throw new IllegalStateException("No DAO for " + clazz.getSimpleName(), e);
        }
    }

    public static Dao<MailMessage, Integer> getMailsDao(Context context) {
        return getDao(context, MailMessage.class);
    }

    public static Dao<MailMessageContent, Integer> getMailsContentDao(Context context) {
        return getDao(context, MailMessageContent.class);
    }

    public static Dao<MailboxProfile, String> getAccountDao(Context context) {
        return getDao(context, MailboxProfile.class);
    }

    private static MailContentProvider find(Context context, String authority) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(authority);
        if (client == null) {
            throw new IllegalStateException("No content provider for " + authority);
        }
        try {
            return (MailContentProvider) client.getLocalContentProvider();
        } finally {
            client.close();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(MailboxProfile.TABLE_NAME);
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNTS:
                break;
            case ACCOUNT:
                builder.appendWhere(BaseColumns._ID + " = ");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        Cursor cursor = builder.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case ACCOUNTS:
                return MailboxProfile.CONTENT_TYPE;
            case ACCOUNT:
                return MailboxProfile.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Accounts are written through their DAO, not " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Accounts are written through their DAO, not " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Accounts are written through their DAO, not " + uri);
    }
}
