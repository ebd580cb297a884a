package com.valtatia.persomes.preview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PageAndSoundTest extends AppCase {
    /** Names a descriptor by its offset, but only if a 16-bit PCM WAV starts there, as a decoder would check. */
    static String wav(java.io.FileDescriptor fd, long offset) {
        try {
            ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            new FileInputStream(fd).getChannel().read(head, offset);
            String tags = new String(head.array(), 0, 4, UTF_8) + new String(head.array(), 8, 8, UTF_8);
            return tags.equals("RIFFWAVEfmt ") && head.getShort(20) == 1 && head.getShort(34) == 16
                    ? "wav@" + offset : "other@" + offset;
        } catch (Exception e) { return "unreadable@" + offset; }
    }

    /** Each call tone plays from its packaged sound (the page itself is job 1's, in PairingAndStatusTest). */
    @Test public void ringsEachKind() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        List<String> seen = new ArrayList<>();
        DataSource.setFileDescriptorTransform((fd, offset) -> { String name = wav(fd, offset); seen.add(name); return name; });
        ShadowMediaPlayer.setMediaInfoProvider(source -> seen.stream().anyMatch(name -> name.startsWith("wav@")
                && DataSource.toDataSource(name).equals(source)) ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
        String[][] kinds = {{"incoming", "incoming-call.wav"}, {"outgoing", "outgoing-call.wav"}, {"busy", "busy-call.wav"}};
        for (String[] kind : kinds) {
            assertEquals(true, ok("ring", "{\"playing\":true,\"kind\":\"" + kind[0] + "\"}"));
            ShadowMediaPlayer player = players.get(players.size() - 1);
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            try (AssetFileDescriptor sound = host.activity.getAssets().openFd("sounds/" + kind[1])) {
                assertEquals(DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength()),
                        player.getDataSource());
            }
        }
    }
}
