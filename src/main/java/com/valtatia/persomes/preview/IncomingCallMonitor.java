/*
 * Runs a supplied check on one named background thread, merging bursts of requests into as few
 * runs as possible. signal may come from any thread: it marks work as dirty and queues at most one
 * drain. The drain keeps looping until no new signal arrived during its last run. start adds a
 * timer that signals at once and then every ten seconds, and close stops all of it.
 */
package com.valtatia.persomes.preview;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class IncomingCallMonitor implements AutoCloseable {
    private final Runnable check;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "PersoMes-incoming-call"));
    /**
     * queued means a drain is scheduled or running; dirty means a signal arrived since the last
     * check began.
     */
    private boolean queued = false;
    private boolean dirty = false;
    private boolean closed = false;

    IncomingCallMonitor(Runnable check) {
        this.check = check;
    }

    void start() {
        worker.scheduleWithFixedDelay(this::signal, 0, 10, TimeUnit.SECONDS);
    }

    synchronized void signal() {
        if (closed) return;
        dirty = true;
        if (queued) return;
        queued = true;
        try {
            worker.execute(this::drain);
        } catch (RejectedExecutionException ignored) {
            // Once the executor is shut down it rejects tasks, so the flag is cleared rather than
            // left claiming a pending drain.
            queued = false;
        }
    }

    private void drain() {
        for (;;) {
            synchronized (this) {
                if (closed || !dirty) {
                    queued = false;
                    return;
                }
                dirty = false;
            }
            try {
                check.run();
            } catch (RuntimeException ignored) {
                // Keep the worker alive for the next signal.
            }
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        dirty = false;
        worker.shutdownNow();
    }
}
