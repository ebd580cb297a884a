package com.valtatia.persomes.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

public class AppStartTest extends AppCase {
    @Test public void opensThePageWithTheBridge() throws Exception {
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(host.web).getLastLoadedUrl());
        assertNotNull(host.bridge);
        assertEquals("0.4.29-preview", ((JSONObject) ok("info", "{}")).getString("version"));
    }

    @Test public void pairsWithTheGateway() throws Exception {
        pair();
        JSONObject info = (JSONObject) ok("info", "{}");
        assertEquals(me(), new JSONObject(info.getJSONObject("binding").getString("payload")).getString("accountId"));
    }
}
