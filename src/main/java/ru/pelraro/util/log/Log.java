package ru.pelraro.util.log;

/** A class's log: its tag and lowest level come from the class's {@link LogConfig}. */
public final class Log {

    private final String tag;
    private final Level level;
    private final String category;

    private Log(String tag, Level level, String category) {
        this.tag = tag;
        this.level = level;
        this.category = category;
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
        String text = t == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(t);
        android.util.Log.println(messageLevel.getPriority(), tag, text);
    }
}
