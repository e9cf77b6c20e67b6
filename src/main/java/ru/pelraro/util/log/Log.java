package ru.pelraro.util.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A class's log: its tag and lowest level come from the class's {@link LogConfig}. Every line
 * goes through the registered {@link FilteringStrategy.Constraint}s before it is written. When a
 * log file is set, written lines are also kept in memory and appended to it on {@link #commit()}.
 */
public final class Log {

    /**
     * Lines kept for the log file between commits; older ones are dropped first.
     */
    private static final int MAX_PENDING_LINES = 1000;

    private static final FilteringStrategy FILTER = new FilteringStrategy();
    private static final List<String> PENDING = new ArrayList<>();
    private static File logFile;

    private final String tag;
    private final Level level;
    private final String category;

    private Log(String tag, Level level, String category) {
        this.tag = tag;
        this.level = level;
        this.category = category;
    }

    /**
     * Applies to every line written after this call, from any log.
     */
    public static void addConstraint(FilteringStrategy.Constraint constraint) {
        FILTER.addConstraint(constraint);
    }

    public static Collection<FilteringStrategy.Constraint> getConstraints() {
        return FILTER.getConstraints();
    }

    /**
     * Sets the file that {@link #commit()} appends to; null stops keeping lines for a file.
     */
    public static synchronized void setLogFile(File file) {
        logFile = file;
        PENDING.clear();
    }

    /**
     * Appends the lines written since the last commit to the log file. A failed write is
     * reported to logcat and the lines are dropped.
     */
    public static synchronized void commit() {
        if (logFile == null || PENDING.isEmpty()) {
            return;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
            for (String line : PENDING) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (IOException e) {
            android.util.Log.w("Log", "cannot write " + logFile, e);
        }
        PENDING.clear();
    }

    private static synchronized void keep(String line) {
        if (logFile == null) {
            return;
        }
        if (PENDING.size() >= MAX_PENDING_LINES) {
            PENDING.remove(0);
        }
        PENDING.add(line);
    }

    public static Log getLog(Object owner) {
        return getLog(owner instanceof Class ? (Class<?>) owner : owner.getClass());
    }

    public static Log getLog(Class<?> cls) {
        LogConfig config = cls.getAnnotation(LogConfig.class);
        if (config == null) {
            return new Log(cls.getSimpleName(), Level.D, "");
        }
        String tag = config.logTag().isEmpty() ? cls.getSimpleName() : config.logTag();
        return new Log(tag, config.logLevel(), config.logCategory());
    }

    public String getTag() {
        return tag;
    }

    public String getCategory() {
        return category;
    }

    public boolean isLoggable(Level messageLevel) {
        return messageLevel.compareTo(level) >= 0;
    }

    public void v(String msg) {
        write(Level.V, msg, null);
    }

    public void d(String msg) {
        write(Level.D, msg, null);
    }

    public void i(String msg) {
        write(Level.I, msg, null);
    }

    public void w(String msg) {
        write(Level.W, msg, null);
    }

    public void e(String msg) {
        write(Level.E, msg, null);
    }

    public void d(String msg, Throwable t) {
        write(Level.D, msg, t);
    }

    public void i(String msg, Throwable t) {
        write(Level.I, msg, t);
    }

    public void w(String msg, Throwable t) {
        write(Level.W, msg, t);
    }

    public void e(String msg, Throwable t) {
        write(Level.E, msg, t);
    }

    private void write(Level messageLevel, String msg, Throwable t) {
        if (!isLoggable(messageLevel)) {
            return;
        }
        String text = FILTER.filter(t == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(t));
        android.util.Log.println(messageLevel.getPriority(), tag, text);
        keep(messageLevel.name() + '/' + tag + ": " + text);
    }
}
