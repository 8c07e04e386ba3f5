package com.fenlalia.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Review records through SgfBridge, and SgfProvider's refusals. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    @Test
    public void savesLoadsAndDeletesReviewRecords() {
        App app = new App();
        assertEquals("", app.sgf().loadReviewData("never"));
        app.sgf().deleteReviewData("never");
        assertTrue(app.sgf().saveReviewData("current", "{\"moves\":[\"B:D4\"],\"note\":\"好棋\"}"));
        assertTrue(app.sgf().saveReviewData("other", "{}"));
        assertEquals("{\"moves\":[\"B:D4\"],\"note\":\"好棋\"}", app.sgf().loadReviewData("current"));
        app.sgf().deleteReviewData("current");
        assertEquals("", app.sgf().loadReviewData("current"));
        assertEquals("{}", app.sgf().loadReviewData("other"));
    }

    @Test
    public void providerRefusesWhatIsNotAFileInItsFolder() throws Exception {
        App app = new App();
        app.sgf().shareSgf("game.sgf", "(;)");
        File cache = app.activity.getCacheDir();
        Files.write(new File(cache, "secret.sgf").toPath(), "(;)".getBytes());
        new File(cache, "sgf/folder").mkdirs();
        ContentResolver resolver = app.activity.getContentResolver();
        String base = "content://" + SgfProvider.AUTHORITY + "/";
        for (String path : new String[] {"..%2Fsecret.sgf", "", "folder", "missing.sgf"}) {
            Uri uri = Uri.parse(base + path);
            assertNull(path, resolver.query(uri, null, null, null, null));
            try {
                resolver.openFileDescriptor(uri, "r").close();
                fail(path);
            } catch (FileNotFoundException expected) {
            }
        }
        try {
            resolver.openFileDescriptor(Uri.parse(base + "game.sgf"), "w").close();
            fail();
        } catch (FileNotFoundException expected) {
        }
        resolver.openFileDescriptor(Uri.parse(base + "game.sgf"), "r").close();
    }
}
