/*
 * Part of the start example: the host's WebView keeps every script the app evaluates, in order,
 * where Robolectric's own shadow keeps only the last (no JavaScript runs under Robolectric).
 */
package com.valtatia.persomes.preview;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (SCRIPTS) { SCRIPTS.add(script); }
        super.evaluateJavascript(script, callback);
    }
}
