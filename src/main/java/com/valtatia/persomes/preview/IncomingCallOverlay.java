/*
 * Shows a full-screen overlay over other apps for a pending incoming call, and removes it when the
 * call ends or stops qualifying. All shared state is static and is changed only in tasks run on
 * the main looper, so at most one overlay exists. show checks eligibility, replaces any earlier
 * overlay, attaches the screen and starts a 250 ms watch loop. hide, minimize, the screen buttons
 * and the watch all end in remove, which resets every field.
 */
package com.valtatia.persomes.preview;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

import java.util.function.Consumer;

import org.json.JSONObject;

final class IncomingCallOverlay {
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The window manager, view, call id, context and hidden callback of the attached overlay. They
     * are null, and current is empty, whenever nothing is shown.
     */
    private static WindowManager window;
    private static IncomingCallScreen view;
    private static String current = "";
    private static Context owner;
    private static Runnable hidden;
    private static Runnable watch;

    /**
     * Every gate must pass. The app UI must not be visible, and the call must be neither dismissed
     * nor being declined. Stored settings must not explicitly disable background mode or the
     * direct screen; missing keys count as enabled. Overlay permission must be granted, and the
     * device unlocked and interactive. Notifications must be on with no Do Not Disturb filtering.
     * The call channel, if it exists, must be at least default importance.
     */
    static boolean eligible(Context context, JSONObject call) throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel("persomes-call-alerts-v2");
        return !MessagingService.visible
                && !call.optBoolean("screenDismissed")
                && !call.optBoolean("declining")
                && !Boolean.FALSE.equals(SecureState.getInstance(context).get("backgroundEnabled"))
                && !Boolean.FALSE.equals(SecureState.getInstance(context).get("directIncomingScreen"))
                && Settings.canDrawOverlays(context)
                && !context.getSystemService(KeyguardManager.class).isKeyguardLocked()
                && context.getSystemService(PowerManager.class).isInteractive()
                && manager.areNotificationsEnabled()
                && manager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL
                && (channel == null || channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT);
    }

    static void show(Context context, Intent source, Consumer<Boolean> ready, Runnable whenHidden) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(source);
        main.post(() -> {
            boolean added = false;
            try {
                JSONObject call = PhoneAlerts.pending(app, intent);
                if (call == null || !eligible(app, call)) {
                    ready.accept(false);
                    return;
                }
                // Any earlier overlay is dropped silently, without running its hidden callback.
                remove(false);
                String id = call.getString("id");
                WindowManager manager = app.getSystemService(WindowManager.class);
                IncomingCallScreen screen = new IncomingCallScreen(app, call, () -> {
                    // The overlay closes only when the answer action reports success; otherwise it
                    // stays up.
                    try { if (IncomingCallActions.answer(app, intent)) remove(false); } catch (Exception error) { CallAlertDiagnostics.error(app, "screen-answer", error); }
                }, () -> {
                    try { if (IncomingCallActions.decline(app, intent)) remove(false); } catch (Exception error) { CallAlertDiagnostics.error(app, "screen-decline", error); }
                }, () -> {
                    try { IncomingCallActions.minimize(app, intent); } catch (Exception ignored) {}
                    // Minimizing always removes the overlay and runs the hidden callback, even if
                    // the minimize action threw.
                    remove(true);
                });
                // Not focusable, so key input stays with the app underneath while touches still
                // reach the overlay. The screen is kept on while it shows.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        PixelFormat.OPAQUE);
                params.gravity = Gravity.TOP | Gravity.START;
                params.setTitle("PersoMes gelen arama");
                if (Build.VERSION.SDK_INT >= 28) params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                manager.addView(screen, params);
                window = manager;
                view = screen;
                current = id;
                owner = app;
                hidden = whenHidden;
                // Records that the view is attached, so a later failure in this block detaches it
                // before reporting false.
                added = true;
                CallAlertDiagnostics.mark(app, "directScreenShown");
                watch = new Runnable() {
                    @Override
                    public void run() {
                        // On each tick, a missing pending call removes the overlay quietly. An
                        // ineligible call removes it and runs the hidden callback only when the
                        // app UI is not visible. Otherwise the check runs again in 250 ms.
                        try {
                            JSONObject pending = PhoneAlerts.pending(app, intent);
                            // Another call now owns the overlay, so this loop stops without
                            // touching it.
                            if (!id.equals(current)) return;
                            if (pending == null) remove(false);
                            else if (!eligible(app, pending)) remove(!MessagingService.visible);
                            else main.postDelayed(this, 250);
                        } catch (Exception error) {
                            CallAlertDiagnostics.error(app, "screen-watch", error);
                            remove(true);
                        }
                    }
                };
                main.postDelayed(watch, 250);
                ready.accept(true);
            } catch (Exception error) {
                CallAlertDiagnostics.error(app, "direct-screen", error);
                if (added) remove(false);
                ready.accept(false);
            }
        });
    }

    static void hide(String id) {
        main.post(() -> {
            // A null id hides whatever overlay is shown.
            if (id == null || id.equals(current)) remove(false);
        });
    }

    static void minimize() {
        main.post(() -> remove(true));
    }

    /**
     * Can run with nothing shown. The callback and context are captured first, so the callback
     * runs only after every field has been reset.
     */
    private static void remove(boolean notify) {
        Runnable callback = hidden;
        Context context = owner;
        boolean wasShown = view != null;
        if (watch != null) {
            main.removeCallbacks(watch);
            watch = null;
        }
        if (view != null && window != null) {
            // The IllegalArgumentException is ignored for a view that is no longer attached to the
            // window manager.
            try { window.removeViewImmediate(view); }
            catch (IllegalArgumentException ignored) {}
        }
        view = null;
        window = null;
        current = "";
        hidden = null;
        owner = null;
        if (wasShown && context != null) CallAlertDiagnostics.mark(context, "directScreenHidden");
        if (notify && callback != null) callback.run();
    }
}
