/*
 * Exposes the contacts table as a ContentProvider over one process-wide SQLite helper, and hands
 * out ORMLite DAOs over the same connection source. Every URI must match one of two shapes: the
 * table, meaning all rows, or the table plus one segment, meaning the row with that _id. Query
 * adds that id as an escaped WHERE term, while delete and update add it as the first bound
 * argument. Query cursors are registered on their URI and every write notifies its URI, so open
 * cursors learn of changes.
 */
package ru.pelraro.mailbox.content.contact;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.BaseSqliteOpenHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The app's own address book: the contacts of the accounts' address books on the server, kept in
 * the database "contacts.db" and served as content://com.my.mailbox.contacts/contact, which the
 * suggestions and the contact sync query with plain SQL selections. The commands reach the same
 * table through getDao.
 */
@LogConfig(logLevel = Level.D, logTag = "ContactsProvider")
public class ContactsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.my.mailbox.contacts";

    /**
     * Compared with endsWith, so the mark must be the very end of the argument to count.
     */
    private static final String LIKE_ESCAPE_MARK = "'ESCAPE'/";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.contacts.contact";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.contacts.contact";

    private static final Log LOG = Log.getLog(ContactsProvider.class);

    private static final String DATABASE_NAME = "contacts.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Match codes for the table URI and for a single row. match() rejects every other URI.
     */
    private static final int CONTACTS = 1;
    private static final int CONTACT = 2;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, Contact.TABLE_NAME, CONTACTS);
        // '*' matches any single segment, so the id is not checked to be numeric here. It reaches
        // SQL only as an escaped string or a bound argument.
        URI_MATCHER.addURI(AUTHORITY, Contact.TABLE_NAME + "/*", CONTACT);
    }

    /**
     * Shared by every provider instance and by getDao, so both go through one helper.
     */
    private static ContactsDatabase sDatabase;

    /**
     * The contacts database, opened on first use and kept for the life of the process.
     */
    private static synchronized ContactsDatabase getDatabase(Context context) {
        if (sDatabase == null) {
            // The application context is used so that the static helper does not hold on to the
            // component that first asked for it.
            sDatabase = new ContactsDatabase(context.getApplicationContext());
        }
        return sDatabase;
    }

    /**
     * A dao of the contacts database; null when the database cannot be opened.
     */
    public static <T> Dao<T, String> getDao(Context context, Class<T> entityClass) {
        try {
            return DaoManager.createDao(getDatabase(context).getConnectionSource(), entityClass);
        } catch (SQLException e) {
            LOG.e("Unable to open the contacts", e);
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        // Opens nothing here. The database is first opened by the first query, write or getDao
        // call, through getDatabase.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(Contact.TABLE_NAME);
        // For a single-row URI the id is quoted by appendWhereEscapeString, and SQLiteQueryBuilder
        // joins this term to the caller's selection with AND.
        if (match(uri) == CONTACT) {
            builder.appendWhere(Contact.COL_NAME_ID + " = ");
            builder.appendWhereEscapeString(uri.getLastPathSegment());
        }
        // The escape pass needs both a selection and arguments. Without arguments there is nothing
        // that could carry the mark.
        if (selection != null && selectionArgs != null) {
            // Cloned because applyLikeEscapes rewrites the array in place, and the caller's array
            // must stay as it was passed.
            selectionArgs = selectionArgs.clone();
            selection = applyLikeEscapes(selection, selectionArgs);
        }
        SQLiteDatabase database = getDatabase(getContext()).getReadableDatabase();
        Cursor cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets the notifyChange calls in insert, delete and update reach cursors opened on this
        // URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * A LIKE pattern whose argument ends with {@value #LIKE_ESCAPE_MARK} escapes its wildcards
     * with '/' (the suggestions of the recipient fields ask so): the argument is bound without the
     * mark and its LIKE gets {@code ESCAPE '/'}. Changes the arguments in place.
     */
    private static String applyLikeEscapes(String selection, String[] selectionArgs) {
        StringBuilder result = new StringBuilder();
        int arg = 0;
        // Every '?' in the selection takes the next argument. The selection must therefore contain
        // no '?' other than its placeholders, or the arguments pair with the wrong LIKEs.
        for (int i = 0; i < selection.length(); i++) {
            char c = selection.charAt(i);
            result.append(c);
            // Placeholders beyond the end of the argument array are copied unchanged.
            if (c == '?' && arg < selectionArgs.length) {
                String value = selectionArgs[arg];
                if (value != null && value.endsWith(LIKE_ESCAPE_MARK)) {
                    selectionArgs[arg] = value.substring(0, value.length() - LIKE_ESCAPE_MARK.length());
                    // Appended right after the '?', so the LIKE must end at its placeholder. For
                    // example, "email_words LIKE ?" whose argument is "%*ann" plus the mark
                    // becomes "email_words LIKE ? ESCAPE '/'", bound to "%*ann".
                    result.append(" ESCAPE '/'");
                }
                arg++;
            }
        }
        return result.toString();
    }

    @Override
    public String getType(Uri uri) {
        // match() throws for unknown URIs, so only the two known shapes ever get a type.
        return match(uri) == CONTACT ? CONTENT_ITEM_TYPE : CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Called only to reject unknown URIs. The row is inserted the same way whichever shape the
        // URI has.
        match(uri);
        SQLiteDatabase database = getDatabase(getContext()).getWritableDatabase();
        // CONFLICT_REPLACE works together with the unique email and account combination of
        // Contact. A second insert for the same account and address replaces the old row instead
        // of failing.
        long row = database.insertWithOnConflict(Contact.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, row);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The argument is added first because withUriIdArg puts the id at index 0, which lines up
        // with the "_id = ?" that withUriId places at the start of the selection.
        selectionArgs = withUriIdArg(uri, selectionArgs);
        selection = withUriId(uri, selection);
        // With a null selection on the table URI, SQLiteDatabase.delete removes every row.
        int count = getDatabase(getContext()).getWritableDatabase().delete(Contact.TABLE_NAME, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Same id handling as delete, so an update through a row URI touches at most that row.
        selectionArgs = withUriIdArg(uri, selectionArgs);
        selection = withUriId(uri, selection);
        int count = getDatabase(getContext()).getWritableDatabase().update(Contact.TABLE_NAME, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static int match(Uri uri) {
        int match = URI_MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return match;
    }

    private static String withUriId(Uri uri, String selection) {
        if (match(uri) != CONTACT) {
            return selection;
        }
        String where = Contact.COL_NAME_ID + " = ?";
        // The caller's selection is wrapped in parentheses so that an OR inside it cannot escape
        // the id condition. For example, "a OR b" on contact/7 becomes "_id = ? AND (a OR b)",
        // with "7" as its first argument.
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    private static String[] withUriIdArg(Uri uri, String[] selectionArgs) {
        if (match(uri) != CONTACT) {
            return selectionArgs;
        }
        // One slot longer than the caller's arguments, or a single slot when there are none.
        String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        args[0] = uri.getLastPathSegment();
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    private static class ContactsDatabase extends BaseSqliteOpenHelper {

        ContactsDatabase(Context context) {
            super(context, DATABASE_NAME, DATABASE_VERSION);
        }

        @Override
        protected List<Class<?>> getEntityClasses() {
            // Contact is the helper's only entity class, so the database holds this one table.
            return Collections.<Class<?>>singletonList(Contact.class);
        }
    }
}
