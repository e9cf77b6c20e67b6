package ru.pelraro.config.mapper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Turns "tornado_api_requests" into the read-only set of requests to send to the new API, named
 * as the transport strategies are (the configuration writes "messages_send", the strategy is
 * MESSAGES_SEND).
 */
public class NewApiConfigMapper {
    public Collection<String> map(List<String> requests) {
        HashSet<String> names = new HashSet<>();
        for (String request : requests) {
            names.add(request.toUpperCase(Locale.ENGLISH));
        }
        return Collections.unmodifiableSet(names);
    }
}
