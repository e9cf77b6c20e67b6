/*
 * Wraps a HelpersStorage with a blocking load and a background save that coalesces requests.
 * getHelpersHolder waits at most one second for the stored map and falls back to an empty one, so
 * it never returns null. saveHelpers hands each write to a single-thread executor.
 */
package ru.pelraro.helpers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SynchronizedLocalHelperStorage")
public class LocalHelpersStorage {

    private static final Log LOG = Log.getLog(LocalHelpersStorage.class);

    private final CommandContext executor;
    private final HelpersStorage helpersStorage;
    private final ThreadPoolExecutor saveExecutor;

    public LocalHelpersStorage(CommandContext executor, HelpersStorage helpersStorage) {
        this.executor = executor;
        this.helpersStorage = helpersStorage;
        // One worker and a queue of one with DiscardOldestPolicy: while a save runs, at most one
        // more waits, and a newer request replaces the waiting one. Each save writes the holder's
        // current map from getAll, so the task that remains still writes the latest data.
        this.saveExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1),
                new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    @NonNull
    public HelpersHolder getHelpersHolder() {
        Map<String, SparseArray<HelperStatus>> rawData = loadStates();
        if (rawData == null) {
            rawData = new HashMap<>();
        }
        return new HelpersHolder(rawData);
    }

    @Nullable
    private Map<String, SparseArray<HelperStatus>> loadStates() {
        Map<String, SparseArray<HelperStatus>> data = null;
        try {
            // A timeout, an interruption or a failing command is logged and yields null, which
            // getHelpersHolder turns into an empty map.
            data = helpersStorage.loadHelpers().execute(executor).get(1, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            LOG.e("Unable to load local helpers info", e);
        }
        return data;
    }

    public void saveHelpers(final HelpersHolder helpersHolder) {
        saveExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks the worker until the write command finishes, so two saves never run
                    // at the same time.
                    helpersStorage.saveHelpers(helpersHolder.getAll()).execute(executor).get();
                } catch (InterruptedException | ExecutionException e) {
                    LOG.e("Unable to save local helpers info", e);
                }
            }
        });
    }

}
