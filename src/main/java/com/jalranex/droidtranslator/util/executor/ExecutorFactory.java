/*
 * Builds two executors: a one-thread pool that drops tasks arriving while its thread is busy, and
 * a SerialExecutor over a cached pool.
 */
package com.jalranex.droidtranslator.util.executor;

import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorFactory {
    public static ThreadPoolExecutor createSingleThreadExecutor() {
        // The SynchronousQueue holds nothing, so a task submitted while the one thread is busy is
        // discarded silently.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(), new ThreadPoolExecutor.DiscardPolicy());
        // Lets the single thread exit after 30 s idle.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public static SerialExecutor createSerialExecutor() {
        return new SerialExecutor(Executors.newCachedThreadPool());
    }
}
