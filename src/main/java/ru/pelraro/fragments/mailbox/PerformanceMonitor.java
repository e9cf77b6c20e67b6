/*
 * Hands out named performance traces for app flows such as refresh, search, sending and login.
 * When the configuration enables Firebase Performance, each request returns a GroupedTrace over a
 * pending group of two traces. One is a Firebase trace; the other is a MyTracker trace built with
 * that flow's RangeSequenceCalculator. Otherwise every request returns one shared no-op trace.
 * Groups live in a concurrent map keyed by trace name, so requests for the same flow while a group
 * is pending share its traces, and stopping any handle ends the group.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.google.firebase.perf.FirebasePerformance;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.mailbox.content.FirebaseTraceWrapper;
import ru.pelraro.mailbox.content.MyTrackerTrace;
import ru.pelraro.mailbox.content.RangeSequenceCalculator;
import ru.pelraro.mailbox.content.TraceWrapper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logTag = "PerformanceMonitor", logLevel = Level.D)
public class PerformanceMonitor {

    private static final Log log = Log.getLog(PerformanceMonitor.class);

    /**
     * Each argument is a sum in milliseconds. Here the values are 220 + 0 = 220, 0 and 460 + 3000
     * = 3460. Pull to refresh below resolves to 920, 0 and 270 + 5000 = 5270.
     */
    private final RangeSequenceCalculator migrationCalculator = new RangeSequenceCalculator(220L + TimeUnit.SECONDS.toMillis(0L), TimeUnit.SECONDS.toMillis(0L), 460L + TimeUnit.SECONDS.toMillis(3L));
    private final RangeSequenceCalculator newMessageCalculator = new RangeSequenceCalculator(230L + TimeUnit.SECONDS.toMillis(2L), TimeUnit.SECONDS.toMillis(1L), TimeUnit.SECONDS.toMillis(15L));
    private final RangeSequenceCalculator configLoadingCalculator = new RangeSequenceCalculator(510L + TimeUnit.SECONDS.toMillis(0L), 300L + TimeUnit.SECONDS.toMillis(0L), 300L + TimeUnit.SECONDS.toMillis(2L));
    private final RangeSequenceCalculator pullToRefreshCalculator = new RangeSequenceCalculator(920L + TimeUnit.SECONDS.toMillis(0L), TimeUnit.SECONDS.toMillis(0L), 270L + TimeUnit.SECONDS.toMillis(5L));
    private final RangeSequenceCalculator searchLocalCalculator = new RangeSequenceCalculator(790L + TimeUnit.SECONDS.toMillis(0L), TimeUnit.SECONDS.toMillis(0L), TimeUnit.SECONDS.toMillis(11L));
    private final RangeSequenceCalculator searchServerCalculator = new RangeSequenceCalculator(800L + TimeUnit.SECONDS.toMillis(2L), TimeUnit.SECONDS.toMillis(0L), TimeUnit.SECONDS.toMillis(16L));
    private final RangeSequenceCalculator sendMessageCalculator = new RangeSequenceCalculator(710L + TimeUnit.SECONDS.toMillis(9L), TimeUnit.SECONDS.toMillis(4L), TimeUnit.SECONDS.toMillis(20L));
    private final RangeSequenceCalculator registerAccountCalculator = new RangeSequenceCalculator(70L + TimeUnit.SECONDS.toMillis(20L), TimeUnit.SECONDS.toMillis(5L), TimeUnit.SECONDS.toMillis(99L));
    private final RangeSequenceCalculator loginAccountCalculator = new RangeSequenceCalculator(310L + TimeUnit.SECONDS.toMillis(17L), TimeUnit.SECONDS.toMillis(3L), TimeUnit.SECONDS.toMillis(341L));
    private final RangeSequenceCalculator openMailByPushCalculator = new RangeSequenceCalculator(910L + TimeUnit.SECONDS.toMillis(3L), TimeUnit.SECONDS.toMillis(1L), TimeUnit.SECONDS.toMillis(24L));
    /**
     * Built from minutes instead: 2 minutes = 120000, 0 and 4 minutes = 240000 milliseconds.
     */
    private final RangeSequenceCalculator permissionsCalculator = new RangeSequenceCalculator(TimeUnit.MINUTES.toMillis(2), TimeUnit.MINUTES.toMillis(0L), TimeUnit.MINUTES.toMillis(4L));
    private final RangeSequenceCalculator renderHtmlCalculator = new RangeSequenceCalculator(TimeUnit.SECONDS.toMillis(50), TimeUnit.SECONDS.toMillis(0L), TimeUnit.SECONDS.toMillis(100L));
    private final RangeSequenceCalculator loadContentCalculator = new RangeSequenceCalculator(TimeUnit.SECONDS.toMillis(50), TimeUnit.SECONDS.toMillis(0L), TimeUnit.SECONDS.toMillis(100L));


    /**
     * Reused for every name createMyTrackerTrace builds, and reset to empty before each use.
     */
    private final StringBuilder traceNameBuilder = new StringBuilder();
    /**
     * Only the name selects the group in pendingTraces; the calculator is passed on to the
     * MyTracker trace.
     */
    private final TraceKey migrationKey = new TraceKey("migration", migrationCalculator);
    private final TraceKey newMessageKey = new TraceKey("new_message", newMessageCalculator);
    private final TraceKey configLoadingKey = new TraceKey("config_loading", configLoadingCalculator);
    private final TraceKey pullToRefreshKey = new TraceKey("pull_to_refresh", pullToRefreshCalculator);
    private final TraceKey searchLocalKey = new TraceKey("search_local", searchLocalCalculator);
    private final TraceKey searchServerKey = new TraceKey("search_server", searchServerCalculator);
    private final TraceKey registerAccountKey = new TraceKey("register_account", registerAccountCalculator);
    private final TraceKey sendMessageKey = new TraceKey("send_message", sendMessageCalculator);
    private final TraceKey loginAccountKey = new TraceKey("login_account", loginAccountCalculator);
    private final TraceKey openMailByPushKey = new TraceKey("open_mail_by_push", openMailByPushCalculator);
    private final TraceKey permissionsAndWelcomeKey = new TraceKey("permissions_and_welcome", permissionsCalculator);
    private final TraceKey openMailByPushRenderHtmlKey = new TraceKey("open_mail_by_push__render_html", renderHtmlCalculator);
    private final TraceKey openMailByPushLoadContentKey = new TraceKey("open_mail_by_push__load_message_content", loadContentCalculator);
    /**
     * The one instance returned for every flow while Firebase Performance is disabled.
     */
    private final TraceWrapper noOpTrace;
    private final ConfigurationProvider2 configProvider;
    /**
     * Maps a trace name to the traces of its pending group. An entry appears on the first request
     * for that name and is removed when a GroupedTrace for it is stopped.
     */
    private final ConcurrentHashMap<String, Collection<TraceWrapper>> pendingTraces;


    public PerformanceMonitor(Context context) {
        noOpTrace = new NoOpTrace();
        configProvider = Locator.from(context).locate(ConfigurationProvider2.class);
        pendingTraces = new ConcurrentHashMap<>();
    }

    /**
     * Looks the monitor up through the context's Locator instead of constructing one.
     */
    public static PerformanceMonitor getInstance(Context context) {
        return Locator.from(context).locate(PerformanceMonitor.class);
    }

    public final TraceWrapper getConfigLoadingTrace() {
        return selectTrace(configLoadingKey);
    }

    public final TraceWrapper getMigrationTrace() {
        return selectTrace(migrationKey);
    }

    public final TraceWrapper getNewMessageTrace() {
        return selectTrace(newMessageKey);
    }

    /**
     * The configuration is read on every call, so a change to the Firebase Performance flag
     * applies to the next trace requested.
     */
    @NonNull
    private TraceWrapper selectTrace(TraceKey key) {
        return configProvider.getConfiguration().isFirebasePerformanceAvailable() ? createGroupedTrace(key) : noOpTrace;
    }

    /**
     * putIfAbsent makes the first caller for a name the group's creator, and only then are the
     * Firebase and MyTracker traces built and added. Later callers get a handle over the existing
     * collection. A request followed directly by stop, as the header refresh handler does, ends
     * the pending group. If no group is pending, it creates one and ends it unstarted.
     */
    private TraceWrapper createGroupedTrace(TraceKey key) {
        Collection<TraceWrapper> pendingTraceList = new ConcurrentLinkedQueue<>();
        Collection<TraceWrapper> oldValue = pendingTraces.putIfAbsent(key.name, pendingTraceList);
        if (oldValue == null) {
            TraceWrapper firebaseTrace = createFirebaseTrace(key);
            TraceWrapper myTrackerTrace = createMyTrackerTrace(key);
            pendingTraceList.addAll(Arrays.asList(firebaseTrace, myTrackerTrace));
        }
        return new GroupedTrace(new Pair<>(key.name, oldValue == null ? pendingTraceList : oldValue), pendingTraces);
    }

    /**
     * Wraps the flow name in fixed text, e.g. pull_to_refresh becomes
     * Tracepull_to_refreshComplete_Event.
     */
    @NonNull
    private TraceWrapper createMyTrackerTrace(TraceKey key) {
        traceNameBuilder.setLength(0);
        String traceName = traceNameBuilder
                .append("Trace")
                .append(key.name)
                .append("Complete_Event")
                .toString();
        return new MyTrackerTrace(traceName, key.calculator);
    }

    @NonNull
    private TraceWrapper createFirebaseTrace(TraceKey key) {
        return new FirebaseTraceWrapper(FirebasePerformance.getInstance().newTrace(key.name));
    }

    public final TraceWrapper getPullToRefreshTrace() {
        return selectTrace(pullToRefreshKey);
    }

    public final TraceWrapper getSearchLocalTrace() {
        return selectTrace(searchLocalKey);
    }

    public final TraceWrapper getSearchServerTrace() {
        return selectTrace(searchServerKey);
    }

    public final TraceWrapper getSendMessageTrace() {
        return selectTrace(sendMessageKey);
    }

    public final TraceWrapper getRegisterAccountTrace() {
        return selectTrace(registerAccountKey);
    }

    public final TraceWrapper getLoginAccountTrace() {
        return selectTrace(loginAccountKey);
    }

    public final TraceWrapper getOpenMailByPushTrace() {
        return selectTrace(openMailByPushKey);
    }
    public final TraceWrapper getPermissionsTrace() {
        return selectTrace(permissionsAndWelcomeKey);
    }

    public final TraceWrapper getOpenMailByPushLoadContentTrace() {
        return selectTrace(openMailByPushLoadContentKey);
    }

    public final TraceWrapper getOpenMailByPushRenderHtmlTrace() {
        return selectTrace(openMailByPushRenderHtmlKey);
    }

    /**
     * Every method is empty, so timing and counter calls are discarded.
     */
    private static final class NoOpTrace implements TraceWrapper {

        @Override
        public void start() {

        }

        @Override
        public void stop() {

        }

        @Override
        public void incrementCounter(@NonNull String counterName, long incrementBy) {

        }

        @Override
        public void incrementCounter(@NonNull String counterName) {

        }

    }

    /**
     * Equality and hash use only the name; the calculator is ignored.
     */
    private static class TraceKey {
        private final String name;
        private final RangeSequenceCalculator calculator;

        private TraceKey(String name, RangeSequenceCalculator calculator) {
            this.name = name;
            this.calculator = calculator;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof TraceKey)) {
                return false;
            }
            TraceKey that = (TraceKey) obj;
            if (this.name != null) {
                return this.name.equals(that.name);
            }
            return that.name == null;
        }

        @Override
        public int hashCode() {
            return name != null? name.hashCode() : 0;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Handle over one named group. start iterates the collection captured at creation, while stop
     * and the counters look the group up in the shared map by name. A stopped group is therefore
     * no longer reached by counters from any handle.
     */
    private static class GroupedTrace implements TraceWrapper {

        private final Map<String, Collection<TraceWrapper>> groups;
        private final Pair<String, Collection<TraceWrapper>> key;

        public GroupedTrace(Pair<String, Collection<TraceWrapper>> key,
                            Map<String, Collection<TraceWrapper>> groups) {
            this.groups = groups;
            this.key = key;
        }

        @Override
        public void start() {
            for (TraceWrapper trace : key.second) {
                trace.start();
            }
        }

        @Override
        public void stop() {
            // Each trace is stopped and removed from the collection itself, so a handle still
            // holding that collection finds nothing to start.
            Collection<TraceWrapper> traces = groups.get(key.first);
            if (traces != null) {
                Iterator<TraceWrapper> iterator = traces.iterator();
                while (iterator.hasNext()) {
                    TraceWrapper trace = iterator.next();
                    trace.stop();
                    iterator.remove();
                }
                // Dropping the entry lets the next request for this name create fresh traces.
                groups.remove(key.first);
            }
        }

        /**
         * Increments reach only a pending group; after stop the lookup finds nothing and the
         * increment is dropped.
         */
        @Override
        public void incrementCounter(@NonNull String counterName, long incrementBy) {
            Collection<TraceWrapper> traces = groups.get(key.first);
            if (traces != null) {
                for (TraceWrapper trace : traces) {
                    trace.incrementCounter(counterName, incrementBy);
                }
            }
        }

        @Override
        public void incrementCounter(@NonNull String counterName) {
            Collection<TraceWrapper> traces = groups.get(key.first);
            if (traces != null) {
                for (TraceWrapper trace : traces) {
                    trace.incrementCounter(counterName);
                }
            }
        }
    }
}
