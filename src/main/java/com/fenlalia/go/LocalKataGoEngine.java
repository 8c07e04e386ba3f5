/*
 * Wraps one KataGoManager and passes every AiEngine call straight through, in the order the
 * manager's methods take, adding no state or checks of its own. It also offers prewarmPlay,
 * analyzeBoard and analyzeBoardIn, which are not part of the interface. The bridge reaches these
 * three only after an instanceof check and a cast to this class.
 */
package com.fenlalia.go;

import android.net.Uri;

/** Thin adapter from the WebView-facing AiEngine API to the local KataGo manager. */
final class LocalKataGoEngine implements AiEngine {
    /**
     * The only collaborator. Its shutdown happens only when shutdown is forwarded below.
     */
    private final KataGoManager manager;

    LocalKataGoEngine(KataGoManager manager) {
        this.manager = manager;
    }

    @Override public String statusJson() { return manager.statusJson(); }
    @Override public void download(String assetId) { manager.download(assetId); }
    @Override public void setVisits(int visits) { manager.setVisits(visits); }
    @Override public void setReviewVisits(int visits) { manager.setReviewVisits(visits); }
    @Override public void setHumanColor(String color) { manager.setHumanColor(color); }
    @Override public void setPreferredWeight(String kind) { manager.setPreferredWeight(kind); }
    @Override public void setUseCustom(boolean use) { manager.setUseCustom(use); }
    @Override public void prewarm() { manager.prewarm(); }
    /**
     * Not part of AiEngine, so it can only be called through a LocalKataGoEngine reference.
     */
    public void prewarmPlay() { manager.prewarmPlay(); }
    public void analyzeBoard(String id, int boardSize, double komi, int visits,
                             String stonesJson, String player) {
        manager.analyzeBoard(stonesJson, boardSize, komi, visits, player, id);
    }
    public void analyzeBoardIn(String id, int boardSize, double komi, int visits,
                               String stonesJson, String player, String allowMovesJson) {
        // Takes the same arguments as analyzeBoard plus KataGo's allowMoves JSON, which is
        // forwarded untouched.
        manager.analyzeBoardIn(stonesJson, boardSize, komi, visits, player, id, allowMovesJson);
    }
    @Override public void analyze(String id, int boardSize, double komi, int visits,
                                  String movesJson, String handicapStonesJson) {
        manager.analyze(movesJson, boardSize, komi, visits, handicapStonesJson, id);
    }
    @Override public void genmove(String color, String movesJson, int boardSize,
                                  double komi, int visits, String handicapStonesJson,
                                  int token) {
        manager.genmove(color, movesJson, boardSize, komi, visits, handicapStonesJson, token);
    }
    @Override public void stopAnalysis() { manager.stopAnalysis(); }
    @Override public void cancel() { manager.cancel(); }
    /**
     * Takes a content Uri directly, unlike the bridge's importWeight, which only opens the
     * activity's picker.
     */
    @Override public void importWeight(Uri uri) { manager.importWeight(uri); }
    /**
     * After this call, every other method still forwards to the same manager; nothing here blocks
     * calls made after shutdown.
     */
    @Override public void shutdown() { manager.shutdown(); }
}
