/*
 * Shows a full-screen incoming-call screen, over the lock screen if needed, for the call
 * PhoneAlerts.pending resolves from the launching intent. The activity closes when an action
 * succeeds, when a call-ended broadcast arrives, or when the call's expiry on the elapsed-realtime
 * clock passes. A new intent rebuilds it for the new call.
 */
package com.valtatia.persomes.preview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.json.JSONObject;

public final class IncomingCallActivity extends Activity {
    private final Handler timer = new Handler(Looper.getMainLooper());
    private boolean registered;
    private final BroadcastReceiver ended = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { finish(); }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        try {
            JSONObject pending = PhoneAlerts.pending(this, getIntent());
            // With no pending call, registered stays false, so onDestroy skips unregistering.
            if (pending == null) { finish(); return; }
            IncomingCallOverlay.hide(null);
            // API 27 added window methods for showing over the lock screen and turning the screen
            // on; older versions set the equivalent window flags.
            if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
            else getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().setStatusBarColor(0xff102e43); getWindow().setNavigationBarColor(0xff102e43);
            getWindow().getDecorView().setSystemUiVisibility(0);
            FrameLayout container = new FrameLayout(this);
            container.setBackgroundColor(0xff102e43);
            container.addView(new IncomingCallScreen(this, pending, () -> {
                // Answer and decline finish the activity only when a pending call was found.
                // Minimize always finishes, even if saving the dismissed flag fails.
                try { if (IncomingCallActions.answer(this, getIntent())) finish(); }
                catch (Exception error) { CallAlertDiagnostics.error(this, "screen-answer", error); }
            }, () -> {
                try { if (IncomingCallActions.decline(this, getIntent())) finish(); }
                catch (Exception error) { CallAlertDiagnostics.error(this, "screen-decline", error); }
            }, () -> {
                try { IncomingCallActions.minimize(this, getIntent()); } catch (Exception ignored) {}
                finish();
            }), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            setContentView(container);
            // From API 30 the window draws edge to edge, so the container pads itself by the
            // system-bar and cutout insets and consumes them.
            if (Build.VERSION.SDK_INT >= 30) {
                getWindow().setDecorFitsSystemWindows(false);
                container.setOnApplyWindowInsetsListener((view, insets) -> {
                    Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                    view.setPadding(safe.left, safe.top, safe.right, safe.bottom); return WindowInsets.CONSUMED;
                });
            }
            IntentFilter filter = new IntentFilter(PhoneAlerts.CALL_ENDED);
            // From API 33 the receiver is registered as not exported, so broadcasts from other
            // apps do not reach it.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(ended, filter, RECEIVER_NOT_EXPORTED); else registerReceiver(ended, filter);
            registered = true;
            // The delay is the time left until expiresElapsed, at least 1 ms. An expired or
            // missing expiry therefore closes the screen almost at once.
            timer.postDelayed(() -> finish(), Math.max(1, pending.optLong("expiresElapsed") - SystemClock.elapsedRealtime()));
        } catch (Exception error) { CallAlertDiagnostics.error(this, "incoming-activity", error); finish(); }
    }

    @Override protected void onNewIntent(Intent intent) {
        // recreate() rebuilds the screen from the new intent; onDestroy first clears the old timer
        // and receiver.
        super.onNewIntent(intent); setIntent(intent); recreate();
    }

    @Override protected void onDestroy() {
        timer.removeCallbacksAndMessages(null);
        if (registered) unregisterReceiver(ended);
        super.onDestroy();
    }
}
