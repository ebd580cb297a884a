/*
 * Handles a push wake-up by passing its wakeId input to the inbox, which is closed after each run.
 */
package com.valtatia.persomes.preview;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class PushWakeWorker extends Worker {
    public PushWakeWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Not being ready counts as success, so the work is not rescheduled.
        if (!PushMessaging.ready(context)) return Result.success();
        try (PushInbox inbox = new PushInbox(context)) {
            return inbox.receive(getInputData().getString("wakeId")) ? Result.success() : Result.retry();
        } catch (Exception error) {
            // The attempt count starts at 0, so errors retry on runs 0 to 2 and the fourth run
            // fails.
            return getRunAttemptCount() < 3 ? Result.retry() : Result.failure();
        }
    }
}
