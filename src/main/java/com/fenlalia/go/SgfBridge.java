/*
 * Exposes methods to the page's JavaScript through @JavascriptInterface. It stores, loads and
 * deletes review JSON in files under filesDir/reviews, keyed by a hash of the review id, and
 * passes SGF import and share requests to the activity.
 */
package com.fenlalia.go;

import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class SgfBridge {
    private final MainActivity activity;

    SgfBridge(MainActivity activity) {
        this.activity = activity;
    }

    private File reviewFile(String id) {
        File dir = new File(activity.getFilesDir(), "reviews");
        if (!dir.exists()) dir.mkdirs();
        // The file name is the hex of the id's String hashCode, e.g. "abc" hashes to 96354 and
        // gives 17862.json. A null id is hashed as "null".
        String safe = Integer.toHexString(String.valueOf(id).hashCode());
        return new File(dir, safe + ".json");
    }

    // 先写 .tmp 再 rename 到目标文件。
    @JavascriptInterface
    public boolean saveReviewData(String id, String json) {
        File target = reviewFile(id);
        File tmp = new File(target.getAbsolutePath() + ".tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            // A null json is written as the text "null".
            os.write(String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
        // A failed write returns false; otherwise the result is whether the rename succeeded.
        return tmp.renameTo(target);
    }

    @JavascriptInterface
    public String loadReviewData(String id) {
        File f = reviewFile(id);
        // A missing file and a read error both return "". Lines are joined without newlines.
        if (!f.exists()) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) sb.append(line);
        } catch (Exception e) {
            return "";
        }
        return sb.toString();
    }

    @JavascriptInterface
    public void deleteReviewData(String id) {
        File f = reviewFile(id);
        // Deleting a review that was never saved does nothing.
        if (f.exists()) f.delete();
    }

    @JavascriptInterface
    public void importSgf() {
        activity.openSgfPicker();
    }

    @JavascriptInterface
    public void shareSgf(String filename, String sgfText) {
        activity.shareSgf(filename, sgfText);
    }
}
