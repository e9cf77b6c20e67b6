package ru.pelraro.util.analytics;

/**
 * The SQL of the connection sampling statistics: one row per sampler ("manager") with the
 * seconds spent in each connection quality.
 */
final class NetworkStatsQueries {

    /**
     * Creates the row of each sampler NetworkAnalyticsService runs.
     */
    static final String[] INSERT_MANAGERS = {
            "INSERT INTO stats (manager) VALUES ('facebook_sample')",
            "INSERT INTO stats (manager) VALUES ('composite_sample')",
            "INSERT INTO stats (manager) VALUES ('hardware_sample')",
            "INSERT INTO stats (manager) VALUES ('http_sample')"
    };

    /**
     * One (name, seconds) row per sampler and quality, named like "http_sample_good".
     */
    static final String SELECT_STATS =
            "SELECT manager || '_poor', poor FROM stats"
                    + " UNION ALL SELECT manager || '_moderate', moderate FROM stats"
                    + " UNION ALL SELECT manager || '_good', good FROM stats"
                    + " UNION ALL SELECT manager || '_excellent', excellent FROM stats";

    static final String RESET_STATS = "UPDATE stats SET poor = 0, moderate = 0, good = 0, excellent = 0";

    private NetworkStatsQueries() {
    }
}
