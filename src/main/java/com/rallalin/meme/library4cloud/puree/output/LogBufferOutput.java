/*
 * Buffers received logs in Puree storage and sends them in batches through a subclass's emit,
 * running inserts and flushes on the logger's executor. Receiving a log queues a filtered insert
 * and starts a RetryScheduler whose task calls flush. Flushing locks storage, selects up to
 * logsPerRequest records of this type and emits them. On success the batch is deleted and flushing
 * repeats until storage is empty; on failure the scheduler is asked to retry. initialize must run
 * before receive or flush, since it sets the executor and creates the scheduler.
 */
package com.rallalin.meme.library4cloud.puree.output;

import android.os.Looper;

import com.cookpad.puree.PureeLogger;
import com.cookpad.puree.async.AsyncResult;
import com.cookpad.puree.internal.PureeVerboseRunnable;
import com.cookpad.puree.outputs.PureeBufferedOutput;
import com.cookpad.puree.storage.Records;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rallalin.meme.library4cloud.internal.Logger;
import com.rallalin.meme.library4cloud.retry.RetryScheduler;

import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class LogBufferOutput extends PureeBufferedOutput {
    ScheduledExecutorService executor;
    RetryScheduler flusher;

    @Override
    public void initialize(PureeLogger logger) {
        super.initialize(logger);
        executor = logger.getExecutor();
        flusher = new RetryScheduler(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        }, conf.getFlushIntervalMillis(),
                conf.getMaxRetryCount(), executor);
        // Sends anything left in storage from earlier runs straight away, on the calling thread.
        flushSync();
    }

    @Override
    public void receive(final JsonObject log) {
        executor.execute(new PureeVerboseRunnable(new Runnable() {
            @Override
            public void run() {
                JsonObject filteredLog = applyFilters(log);
                if (filteredLog != null) {
                    Logger.debug("ローカルストレージにログを追加します。ThreadId = %d, ThreadName = %s, UIThread = %b",
                            android.os.Process.myTid(),
                            Thread.currentThread().getName(),
                            Looper.myLooper() == Looper.getMainLooper());
                    storage.insert(type(), filteredLog);
                }
            }
        }));

        flusher.start();
    }

    @Override
    public void flush() {
        executor.execute(new PureeVerboseRunnable(new Runnable() {
            @Override
            public void run() {
                flushSync();
            }
        }));
    }

    public void flushSync() {
        // If the lock is already held, this call returns without sending; the holder releases it
        // in success or fail.
        if (!storage.lock()) {
            return;
        }

        final Records records = selectRecords();
        if (records.isEmpty()) {
            storage.unlock();
            return;
        }

        emit(records.getJsonLogs(), new AsyncResult() {
            @Override
            public void success() {
                flusher.stop();
                storage.delete(records);
                storage.unlock();
                // Recurses to send the next batch; the recursion ends when selectRecords returns
                // no records.
                flushSync();
            }

            @Override
            public void fail() {
                flusher.retry();
                storage.unlock();
            }
        });
    }

    private Records selectRecords() {
        return storage.select(type(), conf.getLogsPerRequest());
    }

    public abstract void emit(JsonArray jsonLogs, AsyncResult result);

    public void emit (JsonObject jsonLog) {
        // 単一レコードの送信は行わない。
    }
}
