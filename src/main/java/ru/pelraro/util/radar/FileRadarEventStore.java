/*
 * Persists radar events as one Java-serialized collection in a file under the radar log directory,
 * exposed through a process-wide singleton. Saving and loading are returned as commands rather
 * than run directly. A save reads the stored collection, appends the new events and rewrites the
 * whole file. A load reads the collection and then deletes the file. Both commands share one
 * static lock and the same named single executor, so no read can interleave with a
 * read-append-write.
 */
package ru.pelraro.util.radar;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.AppComponent;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.ReusePolicy;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.FileUtils;
import ru.pelraro.utils.StreamUtils;

@LogConfig(logTag = "RadarEventStore", logLevel = Level.D)
public class FileRadarEventStore implements RadarEventStorage {
    private static final Log log = Log.getLog(FileRadarEventStore.class);
    /**
     * Created lazily on the first getInstance call; later calls get the same object, and the
     * context passed to them is ignored.
     */
    private static RadarEventStorage instance;

    public static synchronized RadarEventStorage getInstance(Context context) {
        if (instance == null) {
            instance = new FileRadarEventStore(context);
        }
        return instance;
    }

    private final Context context;

    private FileRadarEventStore(Context context) {
        this.context = context;
        // A failure to create the directory is only logged; later file operations then fail inside
        // their own catch blocks instead of here.
        try {
            FileUtils.ensureDirExists(AppComponent.from(context).getRadarLogDir());
        } catch (IOException e) {
            log.e("cant create radar log dir", e);
        }
    }

    @Override
    public Command<Collection<RadarEvent>, Boolean> saveEvents(Collection<RadarEvent> event) {
        return new WriteEventsCommand(context, event);
    }

    @Override
    public Command<?, Collection<RadarEvent>> loadEvents() {
        // The flag makes every load drain the store: whatever is read, the file is deleted
        // afterwards.
        return new ReadEventsCommand(context, true);
    }

    /**
     * Returns an empty list, never null, when the file is absent or cannot be deserialized, so the
     * write path can always append to the result.
     */
    private static Collection<RadarEvent> readEventsFromFile(Context context) {
        Collection<RadarEvent> events = new ArrayList<>();
        ObjectInputStream is = null;
        try {
            File eventsFile = getEventsFile(context);
            is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(eventsFile)));
            events = (Collection<RadarEvent>) is.readObject();
        } catch (FileNotFoundException e) {
            // no-op: file was not generated yet
        } catch (Exception e) {
            log.e("Got unexpected exception while reading events: ", e);
        } finally {
            StreamUtils.closeQuietly(is);
        }

        return events;
    }

    private static Boolean writeEventsToFile(Context context, Collection<RadarEvent> events) {
        File eventsFile = getEventsFile(context);
        ObjectOutputStream os = null;
        try {
            // Opening the FileOutputStream truncates the existing file, so from here on the
            // previous contents exist only in the collection being written.
            os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(eventsFile)));
            os.writeObject(events);
            os.flush();
            return true;
        } catch (Exception e) {
            log.e("Got unexpected exception while persisting events: ", e);
            try {
                // A failed write may leave a partial stream that would not deserialize; removing
                // the file makes the next read start from an empty list, discarding both the new
                // and the earlier events.
                eventsFile.delete();
            } catch (Exception e1) {
                // no-op
            }
            return false;
        } finally {
            StreamUtils.closeQuietly(os);
        }
    }

    private static boolean deleteEventsFile(Context context) {
        File eventsFile = getEventsFile(context);
        // False both when there was no file and when the deletion failed.
        return eventsFile.exists() && eventsFile.delete();
    }

    @NonNull
    private static File getEventsFile(Context context) {
        return new File(AppComponent.from(context).getRadarLogDir(), "radar_events");
    }

    /**
     * Base for the store's file commands: it runs the subclass body under a lock shared by all
     * instances, selects the FILE_IO single executor and returns a Unique reuse policy.
     */
    private static abstract class FileIoCommand<P, R> extends Command<P, R> {
        // Prevent concurrent access to files. All file related commands should be
        // performed sequentially.
        private static final Lock lock = new ReentrantLock();

        FileIoCommand(Context context, P params) {
            super(params);
            this.context = context;
        }

        @Nullable
        @Override
        protected final R onExecute(CommandContext context) {
            // The lock is static, so reads and writes from any command instance are serialized,
            // which keeps the read-append-write in WriteEventsCommand from interleaving with
            // another file command.
            lock.lock();
            try {
                return executeInBackground();
            } finally {
                lock.unlock();
            }
        }

        protected abstract R executeInBackground();
        private final Context context;

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext context) {
            return context.getSingleCommandExecutor("FILE_IO");
        }

        protected Context getContext() {
            return context;
        }

        @Override
        @NonNull
        protected ReusePolicy getReusePolicy() {
            return new ReusePolicy.Unique();
        }
    }

    private static class ReadEventsCommand extends FileIoCommand {

        ReadEventsCommand(Context context, boolean deleteAllAfterReading) {
            super(context, deleteAllAfterReading);
        }

        @Override
        protected Object executeInBackground() {
            return readEvents();
        }

        protected Collection<RadarEvent> readEvents() {
            Collection<RadarEvent> events = readEventsFromFile(getContext());
            // The parameter is the boolean from the constructor, boxed and stored as the command
            // params.
            boolean deleteAllAfterReading = (Boolean) getParams();
            if (deleteAllAfterReading) {
                deleteEventsFile(getContext());
            }

            return events;
        }
    }

    private static class WriteEventsCommand extends FileIoCommand {

        WriteEventsCommand(Context context, Collection<RadarEvent> events) {
            super(context, events);
        }

        @Override
        protected Object executeInBackground() {
            return writeEvents();
        }

        protected Boolean writeEvents() {
            Collection<RadarEvent> events = (Collection<RadarEvent>) getParams();
            // The read and the rewrite happen inside the same locked execution, so concurrent
            // saves each keep the other's events. Example: the file holds [a, b] and the new
            // events are [c], so the file then holds [a, b, c].
            Collection<RadarEvent> fileEvents = readEventsFromFile(getContext());

            fileEvents.addAll(events);

            return writeEventsToFile(getContext(), fileEvents);
        }
    }
}
