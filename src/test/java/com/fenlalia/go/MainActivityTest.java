package com.fenlalia.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void pickedWeightBecomesTheCustomWeight() throws Exception {
        App app = new App();
        app.ai().importWeight();
        app.pick(App.file("net.bin.gz", new byte[1000]));
        JSONObject imported = app.next("import");
        assertTrue(imported.getBoolean("ok"));
        JSONObject status = app.next("status");
        assertEquals(imported.getString("name"), status.getString("customName"));
        assertTrue(status.getBoolean("useCustom"));
    }

    @Test
    public void tooSmallWeightIsRefused() throws Exception {
        App app = new App();
        app.ai().importWeight();
        app.pick(App.file("tiny.bin", new byte[999]));
        JSONObject imported = app.next("import");
        assertFalse(imported.getBoolean("ok"));
        assertEquals("", new JSONObject(app.ai().status()).getString("customName"));
    }

    @Test
    public void pickedSgfArrivesAsText() throws Exception {
        App app = new App();
        app.sgf().importSgf();
        app.pick(App.file("game.sgf", "(;SZ[9]KM[7.5];B[ee])".getBytes(StandardCharsets.UTF_8)));
        JSONObject sgf = app.next("sgf");
        assertTrue(sgf.getBoolean("ok"));
        assertEquals("game.sgf", sgf.getString("name"));
        assertEquals("(;SZ[9]KM[7.5];B[ee])", sgf.getString("sgf"));
    }

    @Test
    public void sharedSgfIsServedReadOnly() throws Exception {
        App app = new App();
        app.sgf().shareSgf("对局.sgf", "(;SZ[19];B[pd])");
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/x-go-sgf", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(SgfProvider.AUTHORITY, uri.getAuthority());
        try (Cursor cursor = app.activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("对局.sgf", cursor.getString(0));
            assertEquals(15, cursor.getLong(1));
        }
        try (InputStream in = app.activity.getContentResolver().openInputStream(uri)) {
            assertEquals("(;SZ[19];B[pd])", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void backgroundFollowsTheMode() {
        App app = new App();
        app.ai().setBackground("dark");
        int dark = app.web.getBackgroundColor();
        app.ai().setBackground("light");
        assertNotEquals(dark, app.web.getBackgroundColor());
        assertEquals(0xFF1E1E1E, dark);
    }
}
