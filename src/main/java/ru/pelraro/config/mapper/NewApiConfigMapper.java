package ru.pelraro.config.mapper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Turns "tornado_api_requests" into the read-only set of requests to send to the new API.
 */
public class NewApiConfigMapper {
    public Collection<String> map(List<String> requests) {
        return Collections.unmodifiableSet(new HashSet<>(requests));
    }
}
