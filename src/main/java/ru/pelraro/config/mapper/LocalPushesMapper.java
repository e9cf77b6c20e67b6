package ru.pelraro.config.mapper;

/**
 * Maps "local_push_polling_period" to the local pushes fetch period in seconds.
 */
public class LocalPushesMapper {
    public int map(Integer pollingPeriodSeconds) {
        return pollingPeriodSeconds;
    }
}
