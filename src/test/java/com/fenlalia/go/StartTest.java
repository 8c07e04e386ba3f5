/*
 * Launches the app through the App harness and checks three things: the page it loads, that the
 * ai, sgf and voice bridges exist, and that the first status event lists weights.
 */
package com.fenlalia.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launches MainActivity under Robolectric and shows what the page received. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithThePageAndTheBridges() throws Exception {
        App app = new App();
        JSONObject first = app.next("status");
        // The prints put the loaded URL and the first event into the test log.
        System.out.println("page: " + app.web.getLastLoadedUrl());
        System.out.println("first event: " + first);
        assertEquals("file:///android_asset/index.html", app.web.getLastLoadedUrl());
        assertTrue(app.ai() != null && app.sgf() != null && app.voice() != null);
        assertTrue(first.has("weights"));
    }
}
