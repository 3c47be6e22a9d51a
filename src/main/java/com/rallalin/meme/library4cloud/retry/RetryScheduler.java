/*
 * Runs a task once on a scheduled executor after a backoff delay and reschedules it on each retry
 * call until the attempt limit is reached. The public methods are synchronized because they share
 * the pending future and the backoff counter.
 */
package com.rallalin.meme.library4cloud.retry;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RetryScheduler {
    private Runnable task;
    private BackoffPolicy backoff;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> scheduled;

    public RetryScheduler(Runnable task, int baseDelay, int maxAttempts, ScheduledExecutorService executor) {
        this.backoff = new BackoffPolicy(baseDelay, maxAttempts);
        this.executor = executor;
        this.task = task;
        scheduled = null;
    }

    public synchronized void start()
    {
        // A non-null handle means a run is pending or was scheduled and not yet stopped, so stop
        // must be called before start schedules again.
        if (scheduled != null) {
            return;
        }
        backoff.resetAttempts();
        schedule();
    }

    private void schedule()
    {
        if (scheduled != null) {
            scheduled.cancel(false);
        }

        scheduled = executor.schedule(task, backoff.nextDelay(), TimeUnit.MILLISECONDS);
    }

    public synchronized void stop()
    {
        scheduled = null;
        backoff.resetAttempts();
    }

    public synchronized void retry() {
        if (backoff.hasRemainingAttempts()) {
            backoff.incrementAttempts();
            schedule();
        }
        else {
            stop();
        }
    }


}
