package ru.pelraro.mailbox.content;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Owns the mail database (authority {@code com.my.mailbox.content}, which the mail sync is bound
 * to) and hands out its helper and DAOs. The data is read and written through the DAOs; the
 * content URIs of the entities serve change notifications only.
 */
public class MailContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.my.mailbox.content";

    private static final String UNSUPPORTED = "The mail data is read and written through the DAOs, not through ";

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

    public static Dao<MailboxProfile, String> getAccountDao(Context context) {
        return getDao(context, MailboxProfile.class);
    }

    public static Dao<MailMessage, Integer> getMailsDao(Context context) {
        return getDao(context, MailMessage.class);
    }

    public static Dao<MailMessageContent, Integer> getMailsContentDao(Context context) {
        return getDao(context, MailMessageContent.class);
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
        throw new UnsupportedOperationException(UNSUPPORTED + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException(UNSUPPORTED + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(UNSUPPORTED + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(UNSUPPORTED + uri);
    }
}
