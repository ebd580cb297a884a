/*
 * Holds the shared push bookkeeping built on SecureState flags and WorkManager unique jobs. The
 * registration worker is scheduled by ensure and commits its result through registered. Incoming
 * wakes are checked by validWake and turned into one-off worker jobs by wake or catchUp. The push
 * path counts as active (ready) only when the current binding, the background flag, the registered
 * flag and the binding recorded at registration all agree.
 */
package com.valtatia.persomes.preview;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class PushMessaging {
    /**
     * Unique work names, used so that repeated scheduling does not pile up duplicate jobs.
     */
    static final String REGISTER = "persomes-push-registration";
    static final String PERIODIC = "persomes-push-refresh";

    /**
     * Returns the stored binding's payload string, or an empty string when no binding object is
     * stored.
     */
    static String binding(SecureState state) throws Exception {
        Object loaded = state.get("binding");
        return loaded instanceof JSONObject
                ? ((JSONObject) loaded).optString("payload") : "";
    }

    static boolean ready(Context context) {
        try {
            SecureState state = SecureState.getInstance(context);
            String current = binding(state);
            return !current.isEmpty()
                    && Boolean.TRUE.equals(state.get("backgroundEnabled"))
                    && Boolean.TRUE.equals(state.get("pushRegistered"))
                    && current.equals(state.get("pushBinding"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Without a binding, nothing is scheduled; otherwise a one-off registration and, only when
     * background is enabled, a 24-hour refresh are queued, both requiring a network. KEEP leaves
     * an already-queued job in place, and disabling background cancels the refresh.
     */
    static void ensure(Context context) {
        try {
            SecureState state = SecureState.getInstance(context);
            if (binding(state).isEmpty()) return;
            WorkManager jobs = WorkManager.getInstance(context);
            jobs.enqueueUniqueWork(
                    REGISTER, ExistingWorkPolicy.KEEP,
                    new OneTimeWorkRequest.Builder(PushRegistrationWorker.class)
                            .setConstraints(new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build())
                            .build());
            if (Boolean.TRUE.equals(state.get("backgroundEnabled"))) {
                jobs.enqueueUniquePeriodicWork(
                        PERIODIC, ExistingPeriodicWorkPolicy.KEEP,
                        new PeriodicWorkRequest.Builder(
                                PushRegistrationWorker.class, 24, TimeUnit.HOURS)
                                .setConstraints(new Constraints.Builder()
                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                        .build())
                                .build());
            } else jobs.cancelUniqueWork(PERIODIC);
        } catch (Exception error) {
            CallAlertDiagnostics.error(context, "push-schedule", error);
        }
    }

    /**
     * Empty when Firebase is not initialised or its options cannot be read, which then fails the
     * project id comparisons in the worker.
     */
    static String projectId() {
        try {
            return FirebaseApp.getInstance().getOptions().getProjectId();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Accepts only a payload with exactly four entries: type, version "1", a 32-hex wakeId and an
     * institutionId equal to the one in the current binding. An extra key or an empty expected
     * institution rejects it.
     */
    static boolean validWake(Context context, Map<String, String> data) {
        try {
            if (data.size() != 4 || !"persomes-wake".equals(data.get("type"))
                    || !"1".equals(data.get("version"))
                    || !String.valueOf(data.get("wakeId")).matches("[a-f0-9]{32}")
                    || !ready(context)) return false;
            String expected = new JSONObject(binding(SecureState.getInstance(context)))
                    .optString("institutionId");
            return !expected.isEmpty() && expected.equals(data.get("institutionId"));
        } catch (Exception ignored) {
            return false;
        }
    }

    static OneTimeWorkRequest shortJob(Class<? extends ListenableWorker> worker,
                                       Data data) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(worker)
                .setInputData(data);
        // Expedited work is requested only on API 31 and later; when the quota is exhausted, it
        // runs as ordinary work instead of being dropped.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        return builder.build();
    }

    static void wake(Context context, String wakeId) {
        // The job name includes the wakeId, so a repeated delivery of the same wake is not queued
        // twice while the first job still exists.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "persomes-push-" + wakeId, ExistingWorkPolicy.KEEP,
                shortJob(PushWakeWorker.class, new Data.Builder()
                        .putString("wakeId", wakeId).build()));
    }

    static void catchUp(Context context) {
        // A single shared slot, so repeated catch-up requests collapse into one pending job.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "persomes-push-catchup", ExistingWorkPolicy.KEEP,
                shortJob(PushWakeWorker.class, Data.EMPTY));
    }

    static void registered(Context context, SecureState state, String before) throws Exception {
        // Commits only if the binding is unchanged since the worker began and background is still
        // enabled.
        if (!before.equals(binding(state)) || !Boolean.TRUE.equals(state.get("backgroundEnabled"))) {
            return;
        }
        state.put("pushBinding", before);
        state.put("pushRegistered", true);
        Object active = state.get("activeCall");
        Object pending = state.get("pendingCall");
        // Stops MessagingService only when no active call id and no pending call are stored.
        if ((!(active instanceof String) || ((String) active).isEmpty())
                && !(pending instanceof JSONObject)) {
            context.stopService(new Intent(context, MessagingService.class));
        }
        context.sendBroadcast(new Intent("com.example.persomes.preview.CONNECTION")
                .setPackage(context.getPackageName()).putExtra("event", "connected"));
    }
}
