package com.fenvobex.meet.util;

/**
 * The app's tasks extend this rather than the platform class directly; everything, including
 * THREAD_POOL_EXECUTOR, execute and executeOnExecutor, comes from {@link android.os.AsyncTask}.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
