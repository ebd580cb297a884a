package com.valtatia.persomes.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    static WebView find(View v) { if (v instanceof WebView) return (WebView) v; if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { WebView w = find(((ViewGroup) v).getChildAt(i)); if (w != null) return w; } return null; }
    @Test public void opens() {
        AndroidKeyStoreStub.install();
        Robolectric.buildContentProvider(androidx.startup.InitializationProvider.class).create("com.valtatia.persomes.preview.androidx-startup");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = find(a.getWindow().getDecorView());
        assertNotNull(shadowOf(web).getJavascriptInterface("PersoMesNative"));
        System.out.println(shadowOf(web).getLastLoadedUrl());
    }
}
