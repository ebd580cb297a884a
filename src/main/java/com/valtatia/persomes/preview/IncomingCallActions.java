/*
 * Carries out the answer, decline and minimize choices for the pending call that
 * PhoneAlerts.pending resolves from the intent. Answer and decline return false when there is no
 * such call, so the caller can keep its screen open.
 */
package com.valtatia.persomes.preview;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

final class IncomingCallActions {
    static boolean answer(Context context, Intent source) throws Exception {
        JSONObject call = PhoneAlerts.pending(context, source);
        if (call == null) return false;
        context.startActivity(new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("answerCall", call.getString("id")).putExtra("answerToken", call.getString("token")));
        return true;
    }

    static boolean decline(Context context, Intent source) throws Exception {
        JSONObject call = PhoneAlerts.pending(context, source);
        if (call == null) return false;
        // A local test call is only cancelled here; no decline is sent.
        if (call.optBoolean("localTest")) { PhoneAlerts.cancel(context, call.getString("id")); return true; }
        PhoneAlerts.silenceDecline(context, call.getString("id"));
        context.sendBroadcast(new Intent(context, CallActionReceiver.class).setAction("decline").putExtra("callId", call.getString("id")));
        return true;
    }

    static void minimize(Context context, Intent source) throws Exception {
        SecureState state = SecureState.getInstance(context);
        // Locking the shared state instance stops the read, the flag change and the write of
        // pendingCall from interleaving with other code that locks the same instance.
        synchronized (state) {
            JSONObject call = PhoneAlerts.pending(context, source);
            if (call != null) { call.put("screenDismissed", true); state.put("pendingCall", call); }
        }
    }
}
