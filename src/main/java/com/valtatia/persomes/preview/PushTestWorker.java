/*
 * Background job that asks the server to send a test push to this device, and fails at once if
 * push messaging is not ready. Any error is recorded as diagnostics and ends the job as a failure
 * with no retry. The bridge is closed whichever way the job ends.
 */
package com.valtatia.persomes.preview;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class PushTestWorker extends Worker {
    public PushTestWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        NativeBridge bridge = null;
        try {
            if (!PushMessaging.ready(context)) return Result.failure();
            bridge = new NativeBridge(null, context);
            bridge.perform("POST", "/v1/devices/push/test", "{}");
            return Result.success();
        } catch (Exception error) {
            CallAlertDiagnostics.error(context, "push-test", error);
            return Result.failure();
        } finally {
            if (bridge != null) bridge.close();
        }
    }
}
