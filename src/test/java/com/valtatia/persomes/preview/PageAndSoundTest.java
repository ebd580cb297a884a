package com.valtatia.persomes.preview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PageAndSoundTest {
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

    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebView find(View v) { if (v instanceof WebView) return (WebView) v; if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { WebView w = find(((ViewGroup) v).getChildAt(i)); if (w != null) return w; } return null; }

    @Test public void servesPageAndRingsEachKind() throws Exception {
        AndroidKeyStoreStub.install();
        Robolectric.buildContentProvider(androidx.startup.InitializationProvider.class).create("com.valtatia.persomes.preview.androidx-startup");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = find(a.getWindow().getDecorView());

        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                get("https://appassets.androidplatform.net/assets/index.html"));
        assertEquals("text/html", page.getMimeType());
        String html = new String(page.getData().readAllBytes(), UTF_8);
        for (String part : new String[]{"PersoMesNative.invoke(", "window.__persomesNativeResult =",
                "window.__persomesBack = () => false", "\"persomes-pair-scan\"", "pairScanResult"})
            assertTrue(part, html.contains(part));

        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        List<String> seen = new ArrayList<>();
        DataSource.setFileDescriptorTransform((fd, offset) -> { String name = wav(fd, offset); seen.add(name); return name; });
        ShadowMediaPlayer.setMediaInfoProvider(source -> seen.stream().anyMatch(name -> name.startsWith("wav@")
                && DataSource.toDataSource(name).equals(source)) ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
        NativeBridge bridge = (NativeBridge) shadowOf(web).getJavascriptInterface("PersoMesNative");
        String[][] kinds = {{"incoming", "incoming-call.wav"}, {"outgoing", "outgoing-call.wav"}, {"busy", "busy-call.wav"}};
        for (String[] kind : kinds) {
            String id = "ring-" + kind[0];
            bridge.invoke(id, "ring", "{\"playing\":true,\"kind\":\"" + kind[0] + "\"}");
            for (int i = 0; i < 500 && !String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains(id); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("window.__persomesNativeResult({\"id\":\"" + id + "\",\"ok\":true,\"value\":true})",
                    shadowOf(web).getLastEvaluatedJavascript());
            ShadowMediaPlayer player = players.get(players.size() - 1);
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            try (AssetFileDescriptor sound = a.getAssets().openFd("sounds/" + kind[1])) {
                assertEquals(DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength()),
                        player.getDataSource());
            }
        }
    }
}
