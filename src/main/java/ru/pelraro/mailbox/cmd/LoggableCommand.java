package ru.pelraro.mailbox.cmd;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A command the executor reports to analytics after it ran: an event name, a request name and
 * the parameters the command collected while running.
 */
public abstract class LoggableCommand<P, R> extends Command<P, R> {

    private final Map<String, String> paramsForLogger = new LinkedHashMap<>();

    public LoggableCommand(P params) {
        super(params);
    }

    public abstract String getLoggerEventName();

    public abstract String getLoggerParamName();

    /**
     * The live map: commands put their parameters into it while they run.
     */
    public Map<String, String> getParamsForLogger() {
        return paramsForLogger;
    }
}
