package ru.pelraro.util.scheduling;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import ru.pelraro.utils.serialization.Serializer;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Fires the jobs pending at the platform's JobScheduler as the system does: the job service of
 * the job is started with the job's parameters (id and transient extras), and the job runs to its
 * end (the service reports it finished).
 */
public final class ScheduledJobs {

    private static final long TIMEOUT_MS = 10_000;

    private ScheduledJobs() {
    }

    public static List<JobInfo> pending() {
        Context context = RuntimeEnvironment.getApplication();
        return ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    }

    /**
     * Waits (a few seconds at most) while the app's commands run until a job of the class is
     * scheduled; then runs the pending jobs of that class.
     */
    public static int awaitAndRun(Class<? extends Job> kind) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (find(kind).isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return run(kind);
    }

    /** The pending jobs of the class. */
    public static List<JobInfo> find(Class<? extends Job> kind) {
        List<JobInfo> found = new ArrayList<>();
        for (JobInfo info : pending()) {
            byte[] bytes = info.getTransientExtras().getByteArray("EXTRA_JOB_PARAMS");
            JobParams params = bytes == null ? null : (JobParams) Serializer.deserialize(bytes);
            if (params != null && kind.isInstance(params.getJob())) {
                found.add(info);
            }
        }
        return found;
    }

    /** The pending jobs whose parameters hold a job of the class; each is run and dropped. */
    public static int run(Class<? extends Job> kind) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int ran = 0;
        for (JobInfo info : find(kind)) {
            scheduler.cancel(info.getId());
            UniversalNativeJobService service = Robolectric.buildService(UniversalNativeJobService.class).create().get();
            JobParameters parameters = parameters(info.getId(), info.getTransientExtras());
            service.onStartJob(parameters);
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (!shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            ran++;
        }
        return ran;
    }

    /** JobParameters as the system makes them: only the id and the transient extras matter here. */
    private static JobParameters parameters(int id, Bundle transientExtras) throws Exception {
        Constructor<?> widest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (c.getParameterCount() > 3 && (widest == null || c.getParameterCount() > widest.getParameterCount())) {
                widest = c;
            }
        }
        Class<?>[] types = widest.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                args[i] = idSet ? 0 : id;
                idSet = true;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == long.class) {
                args[i] = 0L;
            } else if (types[i] == Bundle.class) {
                args[i] = transientExtras;
            }
        }
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }
}
