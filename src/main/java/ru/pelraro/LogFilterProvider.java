package ru.pelraro;

import java.util.Collection;

import ru.pelraro.util.log.FilteringStrategy;
import ru.pelraro.util.log.Log;

/**
 * Hands the constraints registered with {@link Log} to code that exports files outside the app
 * (the debug information archive), so those files are masked like the log itself.
 */
public class LogFilterProvider {

    private static final LogFilterProvider INSTANCE = new LogFilterProvider();

    public static LogFilterProvider getInstance() {
        return INSTANCE;
    }

    /**
     * A snapshot: constraints added later do not appear in the returned collection.
     */
    public Collection<FilteringStrategy.Constraint> getConstraints() {
        return Log.getConstraints();
    }
}
