package ru.pelraro.util.bitmapfun.upgrade;

import java.util.concurrent.Executor;

/**
 * The platform's AsyncTask, with the executor image loads run on: the shared thread pool, so
 * several images load at once.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

    public static final Executor DEFAULT_EXECUTOR = THREAD_POOL_EXECUTOR;
}
