/*
 * Tests WeightManager and the download path. A download with no network ends in an error event,
 * activeWeight picks among weight files placed on disk, and importUri turns a shared file into a
 * custom weight with a cleaned name. Helpers create files of catalog size and content URIs through
 * SgfProvider.
 */
package com.fenlalia.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeightsTest {
    @Test
    public void downloadWithoutNetworkEndsInAnError() throws Exception {
        App app = new App();
        app.ai().download("b10c128");
        JSONObject event = app.next("download");
        while (!event.getString("phase").equals("error")) event = app.next("download");
        assertEquals("b10c128", event.getString("id"));
        assertTrue(event.getString("error"), event.getString("error").startsWith("下载源均不可用"));
        // A built-in id is refused at once, so its first download event already carries the error.
        app.ai().download("kata1_17434112");
        assertEquals("该权重已内置，无需下载", app.next("download").getString("error"));
    }

    /** Puts a weight in place with its catalog size, as a finished download would. */
    private static void place(WeightManager weights, WeightManager.Weight weight) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(weights.fileFor(weight), "rw")) {
            file.setLength(weight.bytes);
        }
    }

    @Test
    public void activeWeightOrder() throws Exception {
        App app = new App();
        WeightManager weights = new WeightManager(app.activity);
        // Trace: with nothing on disk the result is null, even with b10c128 preferred. K3 alone
        // wins for an unknown id, and adding B10, then B15, moves the pick up when no id is
        // preferred.
        assertNull(weights.activeWeight(false, false, "b10c128"));
        place(weights, WeightManager.K3_WEIGHT);
        assertSame(WeightManager.K3_WEIGHT, weights.activeWeight(false, false, "unknown"));
        place(weights, WeightManager.B10_WEIGHT);
        assertSame(WeightManager.B10_WEIGHT, weights.activeWeight(false, false, null));
        place(weights, WeightManager.B15_WEIGHT);
        assertSame(WeightManager.B15_WEIGHT, weights.activeWeight(false, false, null));
        // With the first flag set, B10 is chosen even though B15 is present. A kata1_17434112
        // preference picks K3, and kata1_28460288 falls back to B10.
        assertSame(WeightManager.B10_WEIGHT, weights.activeWeight(true, false, null));
        assertSame(WeightManager.K3_WEIGHT, weights.activeWeight(true, false, "kata1_17434112"));
        assertSame(WeightManager.B10_WEIGHT, weights.activeWeight(true, false, "kata1_28460288"));
        app.importWeight();
        weights = new WeightManager(app.activity);
        // With the second flag set and a custom file imported, activeWeight gives null while
        // activeFile returns the custom file.
        assertNull(weights.activeWeight(false, true, "kata1_17434112"));
        assertEquals(weights.customFile(), weights.activeFile(false, true, "kata1_17434112"));
    }

    /** Shares a file through SgfProvider, so that it has a content URI with a display name. */
    private static Uri shared(App app, String name, int size) {
        // Builds a string of size 'x' characters, so the shared file holds exactly that many
        // bytes.
        app.activity.shareSgf(name, new String(new char[size]).replace('\0', 'x'));
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void importCleansTheNameAndNeedsAThousandBytes() throws Exception {
        App app = new App();
        WeightManager weights = new WeightManager(app.activity);
        File file = weights.importUri(shared(app, "my net(1).bin", 1000));
        // Spaces and parentheses become underscores, under a "custom-" prefix.
        assertEquals("custom-my_net_1_.bin", file.getName());
        assertEquals(file, weights.customFile());
        // A .txt name gets ".txt.gz" appended.
        assertEquals("custom-net.txt.txt.gz", weights.importUri(shared(app, "net.txt", 1200)).getName());
        try {
            // 999 bytes is one under the minimum, so the import throws.
            weights.importUri(shared(app, "small.gz", 999));
            fail();
        } catch (IOException e) {
            assertEquals("文件过小，不是有效权重", e.getMessage());
        }
        // The failed import leaves the previous custom weight recorded.
        assertEquals("custom-net.txt.txt.gz", new SettingsStore(app.activity).customWeight());
    }
}
