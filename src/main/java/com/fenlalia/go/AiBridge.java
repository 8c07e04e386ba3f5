/*
 * Connects JavaScript running in the WebView to the app, sending each call either to MainActivity
 * (remote settings, the weight picker, background mode, exiting) or to whichever AiEngine is
 * current. The engine can be swapped with setEngine while the bridge stays registered, so later
 * calls reach the new engine. Only remoteConfig and status return values, both as JSON strings.
 * Calls that only the local engine supports are checked with instanceof and silently do nothing
 * when a remote engine is active.
 */
package com.fenlalia.go;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/** WebView 的 JavaScript 接口，转发到 Activity 与当前 AI 引擎。 */
final class AiBridge {
    private final MainActivity activity;
    /**
     * Volatile because setEngine may run on a different thread from the WebView's JavaScript
     * bridge threads, and each call must see the latest engine.
     */
    private volatile AiEngine engine;

    AiBridge(MainActivity activity, AiEngine engine) {
        this.activity = activity;
        this.engine = engine;
    }

    /**
     * Only replaces the reference; the previous engine is not shut down or cancelled here.
     */
    void setEngine(AiEngine engine) {
        this.engine = engine;
    }

    /**
     * A new SettingsStore is read on every call, so the result reflects the latest saved values.
     * Any exception while building the object returns "{}", so the page always receives parseable
     * JSON.
     */
    @JavascriptInterface public String remoteConfig() {
        SettingsStore store = new SettingsStore(activity);
        try {
            JSONObject j = new JSONObject();
            j.put("backend", store.aiBackend());
            j.put("url", store.remoteUrl());
            j.put("token", store.remoteToken());
            j.put("model", store.remoteModel());
            j.put("actualModel", store.remoteActualModel());
            return j.toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }
    @JavascriptInterface public void testRemoteConfig(String baseUrl, String token, String model, String actualModel) {
        activity.testRemoteConfig(baseUrl, token, model, actualModel);
    }
    @JavascriptInterface public void saveRemoteConfig(String baseUrl, String token, String model, String actualModel) {
        activity.saveRemoteConfig(baseUrl, token, model, actualModel);
    }
    @JavascriptInterface public void queryRemoteInfo() { activity.queryRemoteInfo(); }
    @JavascriptInterface public String status() { return engine.statusJson(); }
    @JavascriptInterface public void download(String id) { engine.download(id); }
    @JavascriptInterface public void importWeight() { activity.openWeightPicker(); }
    @JavascriptInterface public void setVisits(int v) { engine.setVisits(v); }
    @JavascriptInterface public void setHumanColor(String color) { engine.setHumanColor(color); }
    @JavascriptInterface public void useWeight(String kind) { engine.setPreferredWeight(kind); }
    /**
     * Saves the mode to settings only; the current engine is not told about the change.
     */
    @JavascriptInterface public void setMode(String mode) { new SettingsStore(activity).setMode(mode); }
    @JavascriptInterface public void useCustom(boolean use) { engine.setUseCustom(use); }
    @JavascriptInterface public void prewarm() { engine.prewarm(); }
    /** 仅本地引擎支持对弈预热。 */
    @JavascriptInterface public void prewarmPlay() { if (engine instanceof LocalKataGoEngine) ((LocalKataGoEngine) engine).prewarmPlay(); }

    /**
     * The JavaScript side must pass arguments in this exact order, with moves before boardSize.
     */
    @JavascriptInterface public void genmove(String color, String moves, int boardSize,
                                             double komi, int visits, String handicapStones,
                                             int token) {
        engine.genmove(color, moves, boardSize, komi, visits, handicapStones, token);
    }
    /** 分析：moves 形如 ["B:D4","W:C4",...]。 */
    @JavascriptInterface public void analyze(String id, int boardSize, double komi, int visits, String moves, String handicapStones) {
        engine.analyze(id, boardSize, komi, visits, moves, handicapStones);
    }
    /** 仅本地引擎支持。 */
    @JavascriptInterface public void analyzeBoard(String id, int boardSize, double komi, int visits, String stones, String player) {
        // For a non-local engine this returns without doing anything, and no reply is sent from
        // here.
        if (engine instanceof LocalKataGoEngine) ((LocalKataGoEngine) engine).analyzeBoard(id, boardSize, komi, visits, stones, player);
    }
    /** 在指定棋盘上分析，只考虑 allowMoves 中的着法；仅本地引擎支持。 */
    @JavascriptInterface public void analyzeBoardIn(String id, int boardSize, double komi, int visits, String stones, String player, String allowMoves) {
        if (engine instanceof LocalKataGoEngine)
            ((LocalKataGoEngine) engine).analyzeBoardIn(id, boardSize, komi, visits, stones, player, allowMoves);
    }
    @JavascriptInterface public void stopAnalysis() { engine.stopAnalysis(); }
    @JavascriptInterface public void setReviewVisits(int v) { engine.setReviewVisits(v); }
    @JavascriptInterface public void setBackground(String mode) { activity.applyBackgroundMode(mode); }
    /**
     * Finishes the activity without calling shutdown on the engine.
     */
    @JavascriptInterface public void exitApp() { activity.finish(); }
    @JavascriptInterface public void cancel() { engine.cancel(); }
    @JavascriptInterface public void shutdown() { engine.shutdown(); }
}
