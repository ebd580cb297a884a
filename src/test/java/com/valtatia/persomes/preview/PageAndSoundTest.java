package com.valtatia.persomes.preview;

import static org.junit.Assert.*;

import java.util.Set;

import org.junit.Test;

public class PageAndSoundTest extends AppCase {
    /** Each call tone plays from its packaged sound (the page itself is job 1's, in PairingAndStatusTest). */
    @Test public void ringsEachKind() throws Exception {
        String[][] kinds = {{"incoming", "incoming-call.wav"}, {"outgoing", "outgoing-call.wav"}, {"busy", "busy-call.wav"}};
        for (String[] kind : kinds) {
            assertEquals(true, ok("ring", "{\"playing\":true,\"kind\":\"" + kind[0] + "\"}"));
            assertEquals(Set.of(kind[1]), host.playing());
        }
    }
}
