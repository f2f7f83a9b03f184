/*
 * Runs submitted tasks one at a time in submission order on a backing executor. Each task is
 * wrapped so that, when it returns or throws, the next queued task is handed on. active is the
 * task now handed off, or null when the queue is drained.
 */
package com.jalranex.droidtranslator.util.executor;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {

    final Queue<Runnable> tasks = new ArrayDeque<Runnable>();
    final Executor executor;
    Runnable active;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    public synchronized void execute(final Runnable command) {
        tasks.offer(new Runnable() {
            public void run() {
                try {
                    command.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        // The chain starts only when idle; otherwise the finishing task schedules this one.
        if (active == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        // The poll result is stored in active, so a drained queue resets it to null.
        if ((active = tasks.poll()) != null) {
            executor.execute(active);
        }
    }
}
