/*
 * Wraps one private SharedPreferences file holding game, engine and remote-server settings, and
 * normalizes every value on both read and write so callers only see allowed values. Construction
 * reads the low-RAM flag once and runs two one-time migrations, each guarded by a marker boolean.
 * Numbers are clamped, enumerated strings fall back to a default and text values are trimmed.
 */
package com.fenlalia.go;

import android.content.Context;
import android.content.SharedPreferences;

final class SettingsStore {
    private static final String FILE = "fenlalia_ai";
    private static final String KEY_VISITS = "visits";
    private static final String KEY_HUMAN_COLOR = "human_color";
    private static final String KEY_MODE = "mode";
    private static final String KEY_CUSTOM_WEIGHT = "custom_weight";
    private static final String KEY_USE_CUSTOM = "use_custom_weight";
    private static final String KEY_PREFERRED_WEIGHT = "preferred_weight";
    private static final String KEY_REVIEW_VISITS = "review_visits";
    private static final String KEY_AI_BACKEND = "ai_backend";
    private static final String KEY_REMOTE_URL = "remote_url";
    private static final String KEY_REMOTE_TOKEN = "remote_token";
    private static final String KEY_REMOTE_MODEL = "remote_model";
    private static final String KEY_REMOTE_ACTUAL_MODEL = "remote_actual_model";

    private final SharedPreferences prefs;
    /**
     * Read once at construction; later device changes are not picked up.
     */
    private final boolean lowRam;

    SettingsStore(Context context) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        lowRam = DeviceProfile.isLowRam(context);
        migrateWeightTo10b();
        migrateReviewVisitsTo200();
    }

    // 空配置或旧的 b15c192 一次性迁到 b10c128。
    private void migrateWeightTo10b() {
        if (prefs.getBoolean("weight_migrated_10b", false)) return;
        String w = prefs.getString(KEY_PREFERRED_WEIGHT, "");
        // Null, empty or old "b15c192" values are replaced; any other stored id is kept as it is.
        if (w == null || w.isEmpty() || "b15c192".equals(w)) {
            prefs.edit().putString(KEY_PREFERRED_WEIGHT, "b10c128").apply();
        }
        // The marker is written even when nothing changed, so the check runs at most once per
        // install.
        prefs.edit().putBoolean("weight_migrated_10b", true).apply();
    }

    // 一次性把复盘访问量设为 200 并写标记，之后不再覆盖。
    private void migrateReviewVisitsTo200() {
        if (prefs.getBoolean("review_visits_migrated_200", false)) return;
        // This overwrites any existing review visits once; after that, only setReviewVisits
        // changes the value.
        prefs.edit().putInt(KEY_REVIEW_VISITS, 200).apply();
        prefs.edit().putBoolean("review_visits_migrated_200", true).apply();
    }

    int defaultVisits() {
        // Used as the default when no visits value has been stored: 50 on low-RAM devices, else
        // 100.
        return lowRam ? 50 : 100;
    }

    int visits() {
        // Stored values are clamped on read too, e.g. a stored 1000 reads as 600.
        return clamp(prefs.getInt(KEY_VISITS, defaultVisits()), 5, 600);
    }

    void setVisits(int v) {
        prefs.edit().putInt(KEY_VISITS, clamp(v, 5, 600)).apply();
    }

    String humanColor() {
        // Anything other than "W", including a missing value, reads as "B".
        return "W".equals(prefs.getString(KEY_HUMAN_COLOR, "B")) ? "W" : "B";
    }

    void setHumanColor(String color) {
        prefs.edit().putString(KEY_HUMAN_COLOR, "W".equals(color) ? "W" : "B").apply();
    }

    String mode() {
        String m = prefs.getString(KEY_MODE, "local");
        // Only "ai" and "self" pass through; every other value reads as "local".
        if ("ai".equals(m) || "self".equals(m)) return m;
        return "local";
    }

    void setMode(String m) {
        prefs.edit().putString(KEY_MODE, "ai".equals(m) || "self".equals(m) ? m : "local").apply();
    }

    String customWeight() {
        return prefs.getString(KEY_CUSTOM_WEIGHT, "");
    }

    void setCustomWeight(String weight) {
        prefs.edit().putString(KEY_CUSTOM_WEIGHT, weight == null ? "" : weight).apply();
    }

    boolean useCustomWeight() {
        return prefs.getBoolean(KEY_USE_CUSTOM, false);
    }

    void setUseCustomWeight(boolean use) {
        prefs.edit().putBoolean(KEY_USE_CUSTOM, use).apply();
    }

    // 分析固定使用 b10c128，不受 preferred_weight 影响。
    String analysisWeightId() {
        return "b10c128";
    }

    String preferredWeight() {
        String id = prefs.getString(KEY_PREFERRED_WEIGHT, "b10c128");
        // Unknown ids, whether stored earlier or passed to the setter, fall back to "b10c128".
        return WeightManager.isKnownId(id) ? id : "b10c128";
    }

    void setPreferredWeight(String id) {
        String safe = WeightManager.isKnownId(id) ? id : "b10c128";
        prefs.edit().putString(KEY_PREFERRED_WEIGHT, safe).apply();
    }

    int defaultReviewVisits() {
        // Since the migration always stores 200, this default is reached only if the key is
        // missing afterwards.
        return lowRam ? 50 : 100;
    }

    int reviewVisits() {
        // Review visits range over 5..3000, wider than the 5..600 allowed for game visits.
        return clamp(prefs.getInt(KEY_REVIEW_VISITS, defaultReviewVisits()), 5, 3000);
    }

    void setReviewVisits(int v) {
        prefs.edit().putInt(KEY_REVIEW_VISITS, clamp(v, 5, 3000)).apply();
    }

    String aiBackend() {
        // Only "remote" is kept; any other stored value reads as "local".
        return "remote".equals(prefs.getString(KEY_AI_BACKEND, "local")) ? "remote" : "local";
    }

    void setAiBackend(String v) {
        prefs.edit().putString(KEY_AI_BACKEND, "remote".equals(v) ? "remote" : "local").apply();
    }

    String remoteUrl() {
        // The URL, token and model are trimmed on read as well as on write.
        return prefs.getString(KEY_REMOTE_URL, "").trim();
    }

    void setRemoteUrl(String v) {
        prefs.edit().putString(KEY_REMOTE_URL, v == null ? "" : v.trim()).apply();
    }

    String remoteToken() {
        return prefs.getString(KEY_REMOTE_TOKEN, "").trim();
    }

    void setRemoteToken(String v) {
        prefs.edit().putString(KEY_REMOTE_TOKEN, v == null ? "" : v.trim()).apply();
    }

    String remoteModel() {
        // Default model name returned when none has been stored.
        return prefs.getString(KEY_REMOTE_MODEL,
                "kata1-tf3-b11c768-s12382M-d6533M.bin.gz").trim();
    }

    void setRemoteModel(String v) {
        prefs.edit().putString(KEY_REMOTE_MODEL, v == null ? "" : v.trim()).apply();
    }

    String remoteActualModel() {
        return prefs.getString(KEY_REMOTE_ACTUAL_MODEL, "").trim();
    }

    void setRemoteActualModel(String v) {
        prefs.edit().putString(KEY_REMOTE_ACTUAL_MODEL, v == null ? "" : v.trim()).apply();
    }

    boolean lowRam() {
        return lowRam;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
