/*
 * Records the furthest stage seen for each call id, rejecting unknown statuses and backward moves.
 */
package com.valtatia.persomes.preview;

import java.util.Arrays;
import java.util.LinkedHashMap;

/** Call state progress guard; stale events never move a call back to an earlier stage. */
final class IncomingCallProgress {
    private final LinkedHashMap<String, Integer> stages = new LinkedHashMap<>();

    synchronized boolean accept(String id, String status) {
        int stage;
        if ("ringing".equals(status)) stage = 1;
        else if ("accepted".equals(status)) stage = 2;
        else if (Arrays.asList("missed", "declined", "busy", "cancelled", "ended", "disconnected").contains(status)) stage = 3;
        else return false;
        // A repeat of the current stage is accepted; unseen ids start at 0.
        if (stage < stages.getOrDefault(id, 0)) return false;
        // put on an existing key keeps its insertion position, so past 256 entries the earliest
        // first-seen id is evicted.
        stages.put(id, stage);
        while (stages.size() > 256) stages.remove(stages.keySet().iterator().next());
        return true;
    }
}
