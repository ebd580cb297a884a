/*
 * Registers or unregisters this device for push with the server, run by WorkManager through
 * PushMessaging.ensure. Disabled background unregisters; a server without push, or with a
 * different project id, marks push unavailable. Otherwise it fetches a Firebase token, posts it,
 * and commits through PushMessaging.registered only if the binding did not change meanwhile.
 */
package com.valtatia.persomes.preview;

import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class PushRegistrationWorker extends Worker {
    public PushRegistrationWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Names the current step so that a caught error is logged with the step that failed.
        String stage = "push-state";
        NativeBridge bridge = null;
        try {
            SecureState state = SecureState.getInstance(context);
            String before = PushMessaging.binding(state);
            if (before.isEmpty()) return Result.success();
            bridge = new NativeBridge(null, context);
            // With background disabled, the local flag is cleared before the server-side
            // registration is deleted.
            if (!Boolean.TRUE.equals(state.get("backgroundEnabled"))) {
                state.put("pushRegistered", false);
                bridge.perform("DELETE", "/v1/devices/push", "");
                return Result.success();
            }
            stage = "push-capabilities";
            JSONObject capabilities = (JSONObject) bridge.perform("GET", "/v1/capabilities", "");
            if (!capabilities.optBoolean("push")
                    || !PushMessaging.projectId().equals(capabilities.optString("pushProjectId"))) {
                // The unavailable broadcast is sent only when push was active before this run.
                boolean wasRegistered = PushMessaging.ready(context);
                state.put("pushRegistered", false);
                if (wasRegistered) {
                    context.sendBroadcast(new Intent("com.example.persomes.preview.CONNECTION")
                            .setPackage(context.getPackageName())
                            .putExtra("event", "push-unavailable"));
                }
                return Result.success();
            }
            stage = "push-token";
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            // Waits up to 15 seconds; a timeout throws and goes through the retry path below.
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 15L, TimeUnit.SECONDS);
            // Stops quietly if the work was cancelled or the pairing changed while waiting for the
            // token.
            if (isStopped() || !before.equals(PushMessaging.binding(state))) return Result.success();
            stage = "push-register";
            JSONObject registration = (JSONObject) bridge.perform(
                    "POST", "/v1/devices/push",
                    NativeBridge.canonical(new JSONObject()
                            .put("token", token)
                            .put("projectId", PushMessaging.projectId())));
            if (!registration.optBoolean("registered")
                    || !PushMessaging.projectId().equals(registration.optString("projectId"))) {
                // A rejected or mismatched registration fails without a retry.
                return Result.failure();
            }
            if (!isStopped()) PushMessaging.registered(context, state, before);
            return Result.success();
        } catch (Exception error) {
            CallAlertDiagnostics.error(context, stage, error);
            // The attempt count starts at 0, so attempts 0 to 2 retry and the fourth attempt fails
            // for good.
            return getRunAttemptCount() < 3 ? Result.retry() : Result.failure();
        } finally {
            // The bridge is closed on every path once it has been created.
            if (bridge != null) bridge.close();
        }
    }
}
