/*
 * Lists what the WebView bridge needs from any backend: status, weight download and choice, search
 * settings, analysis and move requests, cancellation, and shutdown. Only statusJson returns a
 * value; every request method returns nothing.
 */
package com.fenlalia.go;

import android.net.Uri;

/**
 * WebView 调用的 AI 引擎能力。
 * 本地（LocalKataGoEngine）与远端（RemoteHttpEngine）实现同一组。
 */
interface AiEngine {
    String statusJson();
    void download(String assetId);
    void setVisits(int visits);
    void setReviewVisits(int visits);
    void setHumanColor(String color);
    void setPreferredWeight(String kind);
    void setUseCustom(boolean use);
    void prewarm();
    void analyze(String id, int boardSize, double komi, int visits, String moves, String handicapStones);
    void genmove(String color, String moves, int boardSize, double komi, int visits, String handicapStones, int token);
    void stopAnalysis();
    void cancel();
    void importWeight(Uri uri);
    void shutdown();
}
