/*
 * Pure checks on call timing and identity: how long a call may still ring, and whether a request
 * matches the displayed call with a valid, unexpired token.
 */
package com.valtatia.persomes.preview;

import java.util.regex.Pattern;

final class IncomingCallPolicy {
    private static final long TIMEOUT_MS = 60_000;
    private static final long CLOCK_SKEW_MS = 5_000;
    private static final Pattern CALL_ID = Pattern.compile("[a-f0-9]{32}");

    /** Milliseconds left of the ringing window, measured against the given server time. */
    static long remaining(long startedAt, long notificationTime) {
        // A non-positive start, or one more than 5 s after the reference, gives 0. A start 20 000
        // ms before the reference leaves 40 000 ms; a start 3 000 ms after it is clamped to 60
        // 000.
        if (startedAt <= 0 || startedAt > notificationTime + CLOCK_SKEW_MS) return 0;
        return Math.max(0, Math.min(TIMEOUT_MS, TIMEOUT_MS - (notificationTime - startedAt)));
    }

    static boolean sameNotification(String requested, String displayed) {
        // Requires 32 lowercase hex characters, so null or malformed ids never match even when
        // equal.
        return requested != null && CALL_ID.matcher(requested).matches() && requested.equals(displayed);
    }

    static boolean liveToken(String requestedId, String requestedToken, String id, String token, long expiresAt, long now) {
        return sameNotification(requestedId, id)
                && requestedToken != null && !requestedToken.isEmpty() && requestedToken.equals(token)
                && expiresAt > now;
    }
}
