/*
 * Stores the rows that describe disk cache files in one SQLite table and serves them through a
 * content URI. A collection URI applies the caller's selection as given. An item URI, whose last
 * segment is a key or a file path, narrows the selection to rows matching either. Inserts go only
 * to the collection URI and replace the row with the same key through the key's unique constraint.
 * Writes that change rows notify observers of the URI used, and queries register for those
 * notifications.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * The rows that describe the files of the disk image cache ({@link ImageRequest#CONTENT_URI},
 * authority com.my.mail.imagecache): one per cached image, by its key, with its file, source,
 * account and freshness. {@code images/<key or file path>} addresses one row, {@code images} all
 * rows (filtered by the selection).
 */
public class ImageCacheProvider extends ContentProvider {

    static final String AUTHORITY = "com.my.mail.imagecache";
    static final String COLUMN_KEY = "key";

    private static final String DATABASE_NAME = "imagecache.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "images";
    private static final int IMAGES = 1;
    private static final int IMAGE = 2;
    /**
     * images maps to IMAGES and images/<one segment> maps to IMAGE. Deeper paths match neither,
     * and Selection rejects them.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, TABLE, IMAGES);
        MATCHER.addURI(AUTHORITY, TABLE + "/*", IMAGE);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // The database is opened on the first getReadableDatabase or getWritableDatabase call, not
        // here.
        mHelper = new Helper(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Selection where = new Selection(uri, selection, selectionArgs);
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, projection, where.clause, where.args, null, null, sortOrder);
        // Lets cursors from this URI see the notifyChange calls the writes below send.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Adds the row of an image, or replaces the row of the same key.
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Item URIs are refused because the key comes from the values, and a row without a key
        // would break the NOT NULL column.
        if (MATCHER.match(uri) != IMAGES || values == null || !values.containsKey(COLUMN_KEY)) {
            throw new IllegalArgumentException("cannot insert " + values + " into " + uri);
        }
        // CONFLICT_REPLACE deletes any row with the same key and then inserts this one. Columns
        // missing from values therefore take their defaults rather than keeping the old row's
        // values.
        mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null);
        // The returned URI addresses the row by key, the same form ImageCache uses to read it.
        return uri.buildUpon().appendPath(values.getAsString(COLUMN_KEY)).build();
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        Selection where = new Selection(uri, selection, selectionArgs);
        int count = mHelper.getWritableDatabase().update(TABLE, values, where.clause, where.args);
        // Observers are not notified when no row matched.
        notifyIfChanged(uri, count);
        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        Selection where = new Selection(uri, selection, selectionArgs);
        int count = mHelper.getWritableDatabase().delete(TABLE, where.clause, where.args);
        notifyIfChanged(uri, count);
        return count;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Any URI other than an item URI, unknown ones included, is reported as the directory
        // type.
        return MATCHER.match(uri) == IMAGE
                ? "vnd.android.cursor.item/vnd." + AUTHORITY + "." + TABLE
                : "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE;
    }

    private void notifyIfChanged(Uri uri, int count) {
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * The caller's selection, narrowed to one row (matched by key or by file path) for an item
     * URI; every value is a parameter.
     */
    private static class Selection {

        final String clause;
        final String[] args;

        Selection(Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
            switch (MATCHER.match(uri)) {
                case IMAGES:
                    clause = selection;
                    args = selectionArgs;
                    break;
                case IMAGE:
                    // The decoded last segment is bound twice, once against the key and once
                    // against the path. ImageCache reads by key and deletes by path through this
                    // same form.
                    String id = uri.getLastPathSegment();
                    String own = "(" + COLUMN_KEY + " = ? OR " + ImageRequest.COLUMN_PATH + " = ?)";
                    // The caller's clause is wrapped in parentheses, so an OR inside it cannot
                    // widen the match past the id. For example, id k with selection account = ?
                    // and args [a] gives (key = ? OR _data = ?) AND (account = ?) with args [k, k,
                    // a].
                    clause = TextUtils.isEmpty(selection) ? own : own + " AND (" + selection + ")";
                    int extra = selectionArgs == null ? 0 : selectionArgs.length;
                    args = new String[2 + extra];
                    args[0] = id;
                    args[1] = id;
                    if (extra > 0) {
                        System.arraycopy(selectionArgs, 0, args, 2, extra);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown uri " + uri);
            }
        }
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE key is what makes insert replace a row instead of adding a second one.
            // _data holds the absolute file path.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_KEY + " TEXT NOT NULL UNIQUE, "
                    + ImageRequest.COLUMN_PATH + " TEXT, "
                    + ImageRequest.COLUMN_URL + " TEXT, "
                    + ImageRequest.COLUMN_ACCOUNT + " TEXT, "
                    + ImageRequest.COLUMN_AVATAR_EMAIL + " TEXT, "
                    + ImageRequest.COLUMN_EXPIRED_DATE + " INTEGER, "
                    + ImageRequest.COLUMN_ETAG + " TEXT, "
                    + ImageRequest.COLUMN_LOCAL_AVATAR + " INTEGER NOT NULL DEFAULT 0, "
                    + ImageRequest.COLUMN_MAX_AGE + " INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops every row, and the files stay on disk without rows, which
            // ImageCache's cleanup then drops.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
