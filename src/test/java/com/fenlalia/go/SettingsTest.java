/*
 * Checks how SettingsStore keeps its values in three ways. Values set through the ai bridge must
 * reach the status JSON, clamps and fallbacks apply on save and on read, and stored values are
 * rewritten only on the first construction. Robolectric gives each test a fresh application, so
 * preferences do not leak between tests.
 */
package com.fenlalia.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsShowInTheNextStatus() throws Exception {
        App app = new App();
        app.ai().setVisits(80);
        app.ai().setReviewVisits(300);
        app.ai().setHumanColor("W");
        app.ai().useWeight("b15c192");
        app.ai().useCustom(true);
        app.ai().setMode("ai");
        JSONObject status = new JSONObject(app.ai().status());
        assertEquals(80, status.getInt("visits"));
        assertEquals(300, status.getInt("reviewVisits"));
        assertEquals("W", status.getString("humanColor"));
        assertEquals("b15c192", status.getString("preferredWeight"));
        assertTrue(status.getBoolean("useCustom"));
        assertEquals("ai", status.getString("mode"));
    }

    @Test
    public void clampsFallbacksAndTrimming() {
        SettingsStore store = new SettingsStore(context);
        // Visits clamp to 5..600, so 1 reads back as 5 and 1000 as 600; review visits clamp to
        // 5..3000.
        store.setVisits(1);
        assertEquals(5, store.visits());
        store.setVisits(1000);
        assertEquals(600, store.visits());
        store.setReviewVisits(0);
        assertEquals(5, store.reviewVisits());
        store.setReviewVisits(5000);
        assertEquals(3000, store.reviewVisits());
        // Strings outside the accepted set fall back: "red" gives "B", an unknown mode or backend
        // gives "local", and an unknown weight gives "b10c128".
        store.setHumanColor("red");
        assertEquals("B", store.humanColor());
        store.setMode("online");
        assertEquals("local", store.mode());
        store.setAiBackend("cloud");
        assertEquals("local", store.aiBackend());
        store.setPreferredWeight("b99");
        assertEquals("b10c128", store.preferredWeight());
        // These raw writes bypass the setters, so the asserts below show that the getters also
        // validate on read.
        prefs().edit().putString("preferred_weight", "nope").putInt("visits", 9000).apply();
        assertEquals("b10c128", store.preferredWeight());
        assertEquals(600, store.visits());
        // Trimming removes only the surrounding spaces; the trailing slash of the URL survives.
        store.setRemoteUrl("  http://h:1/ ");
        store.setRemoteToken(" t ");
        store.setRemoteModel(" m ");
        store.setRemoteActualModel(" a ");
        assertEquals("http://h:1/", store.remoteUrl());
        assertEquals("t", store.remoteToken());
        assertEquals("m", store.remoteModel());
        assertEquals("a", store.remoteActualModel());
    }

    @Test
    public void migrationsRunOnce() {
        // Values stored before the first construction are rewritten: b15c192 becomes b10c128, and
        // 900 review visits become 200.
        prefs().edit().putString("preferred_weight", "b15c192").putInt("review_visits", 900).apply();
        SettingsStore store = new SettingsStore(context);
        assertEquals("b10c128", store.preferredWeight());
        assertEquals(200, store.reviewVisits());
        store.setPreferredWeight("b15c192");
        store.setReviewVisits(900);
        // The same values, set again through the setters, survive a new store, so the rewrite does
        // not repeat.
        store = new SettingsStore(context);
        assertEquals("b15c192", store.preferredWeight());
        assertEquals(900, store.reviewVisits());

        // After clear(), the constructor writes the default id into the file itself, not just into
        // what the getter returns.
        prefs().edit().clear().putString("preferred_weight", "").apply();
        new SettingsStore(context);
        assertEquals("b10c128", prefs().getString("preferred_weight", null));
        prefs().edit().clear().putString("preferred_weight", "kata1_17434112").apply();
        assertEquals("kata1_17434112", new SettingsStore(context).preferredWeight());
    }

    /**
     * This must name the file SettingsStore uses, or the raw writes above would not reach the
     * store.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("fenlalia_ai", Context.MODE_PRIVATE);
    }
}
