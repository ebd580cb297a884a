/*
 * Keeps transfers running as a foreground service with a single progress notification. The running
 * instance is published in a static field on create and cleared on destroy, so transfer code can
 * post progress or ask for shutdown without holding a reference. Each start command passes its job
 * string to FileTransfers.
 */
package com.valtatia.persomes.preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Locale;

public final class FileTransferService extends Service {
    static FileTransferService current;

    @Override public void onCreate() {
        super.onCreate(); current = this;
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel("persomes-files", "Dosya aktarımları", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null); manager.createNotificationChannel(channel);
        // Foreground status begins at once with an indeterminate notification. Later updates reuse
        // the same id, so they replace it.
        startForeground(3103, notification(0, 0));
    }

    private Notification notification(long done, long total) {
        // Percent is capped at 100 and uses integer division: 50 MB of 200 MB gives 25. A total of
        // zero or less shows an indeterminate bar and the preparing text.
        int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
        return new Notification.Builder(this, "persomes-files").setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("PersoMes · Dosya aktarımı").setContentText(total > 0 ? String.format(Locale.ROOT, "%.1f / %.1f MB", done / 1048576.0, total / 1048576.0) : "Dosya hazırlanıyor…")
                .setProgress(100, percent, total <= 0).setOnlyAlertOnce(true).setOngoing(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE)).build();
    }

    static void progress(long done, long total) {
        FileTransferService service = current;
        if (service != null) service.getSystemService(NotificationManager.class).notify(3103, service.notification(done, total));
    }

    static void idle() {
        // The check runs on the main thread, where service callbacks also run, so a job started in
        // between keeps the service alive.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (current != null && !FileTransfers.running()) {
                current.stopSelf();
            }
        });
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try { if (intent != null) FileTransfers.get(this).run(intent.getStringExtra("job")); else stopSelf(); }
        // A failed start is reported, and the service stops only when no other transfer runs.
        catch (Exception error) { CallAlertDiagnostics.error(this, "file-transfer", error); idle(); }
        // Not sticky: after the system kills the service it is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override public void onTimeout(int startId, int type) {
        // All transfers are cancelled before the service stops, and the service stops even if
        // cancelling fails.
        try { FileTransfers.get(this).cancelAll(); } catch (Exception error) {}
        stopSelf();
    }
    @Override public void onDestroy() { current = null; super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
