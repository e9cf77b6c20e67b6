/*
 * Stores per-sampler seconds spent in each connection quality in a one-table SQLite database and
 * reports them. Rows are keyed by sampler name, with one integer column per quality. incrementStat
 * adds to a single cell, and flushStats reads the table, logs it as one analytics event and zeroes
 * it.
 */
package ru.pelraro.util.analytics;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.util.log.Log;

class StatsDatabaseHelper extends SQLiteOpenHelper {
    private static final Log LOG = Log.getLog(StatsDatabaseHelper.class);
    private final Context context;

    public StatsDatabaseHelper(Context context) {
        super(context, "net_stat.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE stats ( " +
                "manager TEXT PRIMARY KEY, " +
                "poor INTEGER DEFAULT 0, " +
                "moderate INTEGER DEFAULT 0, " +
                "good INTEGER DEFAULT 0, " +
                "excellent INTEGER DEFAULT 0 " +
                ");");
        // The rows must exist in advance, because incrementStat only updates and never inserts.
        for(String createRecordCmd : NetworkStatsQueries.INSERT_MANAGERS) {
            db.execSQL(createRecordCmd); //populate table with managers
        }
    }

    /**
     * The schema has only ever been version 1, so there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void flushStats() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(NetworkStatsQueries.SELECT_STATS, null);
            HashMap<String, String> stats = new HashMap<>();
            while(cursor != null && cursor.moveToNext()) {
                // Only the first two result columns are kept, the first as the event key and the
                // second as its value; a repeated key keeps the last row's value.
                stats.put(cursor.getString(0), cursor.getString(1));
            }
            reportToAnalytics(stats);
            // The reset runs only after reporting returns. If the query or the report throws, the
            // counts stay and go out with the next flush.
            resetStats();
        }
        catch (Exception ex) {
            LOG.e("sampling query error", ex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void resetStats() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(NetworkStatsQueries.RESET_STATS);
    }

    @Analytics
    private void reportToAnalytics(Map<String, String> stats) {
        final Context context = getContext();
        Map<String, String> event = new LinkedHashMap<>();
        event.putAll(stats);
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).logEvent("Connection_Sampling_Event", event);
        }
    }

    void incrementStat(String manager, String column, long incrementBy) {
        try {
            // If no row matches the WHERE name, nothing changes. Failures are logged and that
            // sample is lost.
            getWritableDatabase().execSQL(String.format("UPDATE stats SET %1$s = %1$s + %3$d WHERE manager= '%2$s'", manager, column, incrementBy));
        } catch (Exception e) {
            LOG.e("failed to exec sql", e);
        }
    }

    Context getContext() {
        return context;
    }
}
