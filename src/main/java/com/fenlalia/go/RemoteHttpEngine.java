/*
 * Implements the engine interface by sending analysis and move requests as JSON over HTTP to the
 * server at baseUrl, and reports every outcome as a JSON string through the sink. All network work
 * runs on one single-thread executor, so prewarm, analyze, genmove and cancel requests run one at
 * a time in the order they were queued. The connection in flight and its request id sit in
 * volatile fields, so stopAnalysis can disconnect it from another thread and queue a cancel call.
 * The local-weight setters do nothing here.
 */
package com.fenlalia.go;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteHttpEngine implements AiEngine {
    private final String baseUrl;
    private final String token;
    private final String model;
    /**
     * Both setVisits and setReviewVisits write this field, so the last call wins. Only statusJson
     * reads it, because analyze and genmove take visits as a parameter.
     */
    private volatile int visits;
    private final KataGoManager.Sink sink;
    /**
     * A single worker thread keeps requests strictly sequential, so current and currentRequestId
     * only ever describe one request at a time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * The connection of the running analyze or genmove task, or null between tasks; volatile
     * because stopAnalysis reads it from the caller's thread.
     */
    private volatile HttpURLConnection current;
    /**
     * Id of the last request sent, such as "review" or "move:7"; stopAnalysis uses it as the
     * /cancel/ path segment. Nothing here clears it.
     */
    private volatile String currentRequestId = "";
    /**
     * Raised by stopAnalysis. analyze and genmove capture it when queued, and a task whose value is
     * stale by the time it has set current sends nothing.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private volatile boolean connected;

    RemoteHttpEngine(String baseUrl, String token, String model, int visits,
                     KataGoManager.Sink sink) {
        this.baseUrl = trimSlash(baseUrl);
        this.token = token == null ? "" : token;
        this.model = model == null ? "" : model;
        this.visits = visits;
        this.sink = sink;
        // An empty URL starts disconnected; otherwise the server counts as reachable until
        // prewarm's health check says otherwise.
        this.connected = !this.baseUrl.isEmpty();
    }

    static String trimSlash(String value) {
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    @Override
    public String statusJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("type", "status");
            o.put("backend", "remote");
            // ready and running always report the same flag.
            o.put("ready", connected && !baseUrl.isEmpty());
            o.put("running", connected && !baseUrl.isEmpty());
            o.put("model", model);
            o.put("weightLabel", model);
            o.put("visits", visits);
            o.put("weightLocked", true);
            o.put("genmoveSupported", true);
            return o.toString();
        } catch (Exception e) {
            // Hand-written fallback so callers still get valid JSON if building the object throws.
            return "{\"backend\":\"remote\",\"ready\":false,\"genmoveSupported\":true}";
        }
    }

    @Override
    public void download(String weightId) {
        // 远程后端不下载本地权重。
    }

    @Override
    public void setPreferredWeight(String weightId) {
        // 远程后端不切换本地权重。
    }

    @Override
    public void setUseCustom(boolean useCustom) {
        // 远程后端不导入本地权重。
    }

    @Override
    public void setHumanColor(String color) {
        // 远程后端会随每次请求携带着色，这里不需要持有状态。
    }

    @Override
    public void importWeight(Uri uri) {
        // 远程后端不导入本地权重。
    }

    @Override
    public void setVisits(int visits) {
        // Game visits are clamped to 5..2000, e.g. 3000 becomes 2000 and 1 becomes 5.
        this.visits = Math.max(5, Math.min(2000, visits));
    }

    @Override
    public void setReviewVisits(int visits) {
        // Review visits allow up to 3000, so this can set a value above the game limit.
        this.visits = Math.max(5, Math.min(3000, visits));
    }

    @Override
    public void prewarm() {
        io.execute(() -> {
            HttpURLConnection c = null;
            try {
                c = open("/health", "GET");
                // Only a 2xx health response marks the server connected; any other code, or an
                // exception below, marks it disconnected.
                connected = c.getResponseCode() >= 200 && c.getResponseCode() < 300;
            } catch (Exception e) {
                connected = false;
            } finally {
                if (c != null) c.disconnect();
            }
        });
    }

    @Override
    public void analyze(String requestId, int boardSize, double komi, int visits,
                        String moves, String handicapStones) {
        // A null id becomes "review", which is used in the request body, in replies and as the
        // cancel id.
        final String safeId = requestId == null ? "review" : requestId;
        final int gen = generation.get();
        io.execute(() -> {
            HttpURLConnection c = null;
            try {
                JSONObject body = AnalysisQueryBuilder.build(safeId, moves, boardSize, komi,
                        visits, handicapStones);
                c = open("/analyze", "POST");
                // Both fields are set before the body is written, so a stop during upload or while
                // waiting for the reply still reaches this connection; a stop before that voids the
                // request here.
                current = c;
                currentRequestId = safeId;
                if (gen != generation.get()) throw new IOException("已取消");
                c.setDoOutput(true);
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode sends a Content-Length header and streams the body without
                // buffering it.
                c.setFixedLengthStreamingMode(payload.length);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(payload);
                }
                int code = c.getResponseCode();
                if (code < 200 || code >= 300) {
                    // A non-2xx code is reported as text such as "HTTP 503", without reading the
                    // response body.
                    emitError(safeId, "HTTP " + code);
                    return;
                }
                String text = readAll(c.getInputStream());
                JSONArray array;
                try {
                    array = new JSONArray(text);
                } catch (Exception e) {
                    emitError(safeId, "远程返回不是 JSON 数组");
                    return;
                }
                if (array.length() == 0) {
                    emitError(safeId, "远程返回空结果");
                    return;
                }
                // The server replies with an array; only its last element is used. For [a, b], b
                // is the result and a is ignored.
                JSONObject result = array.getJSONObject(array.length() - 1);
                if (result.has("error")) {
                    emitError(safeId, result.optString("error", "远程分析失败"));
                    return;
                }
                JSONObject review = new JSONObject();
                review.put("type", "review");
                review.put("ok", true);
                review.put("id", safeId);
                review.put("backend", "remote");
                // Keys are copied only when not already present, so the server's fields can't
                // override type, ok, id or backend.
                Iterator<String> keys = result.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!review.has(key)) review.put(key, result.get(key));
                }
                connected = true;
                sink.emit(review.toString());
            } catch (Exception e) {
                // Any exception, including the one a stopAnalysis disconnect causes in the blocked
                // read, becomes a review error. Without a message it uses the class name, e.g.
                // "SocketTimeoutException".
                emitError(safeId, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            } finally {
                // Clears current only while it still refers to this connection, then always
                // disconnects.
                if (current == c) current = null;
                if (c != null) c.disconnect();
            }
        });
    }

    @Override
    public void genmove(String color, String moves, int boardSize, double komi, int visits,
                        String handicap, int token) {
        final int gen = generation.get();
        io.execute(() -> {
            HttpURLConnection c = null;
            try {
                JSONObject body = new JSONObject();
                body.put("color", color);
                // moves and handicap must be JSON array text; null becomes []. Text that does not
                // parse throws and is reported by the catch as a move error.
                body.put("moves", new JSONArray(moves == null ? "[]" : moves));
                body.put("handicap", new JSONArray(handicap == null || handicap.length() == 0 ? "[]" : handicap));
                body.put("boardXSize", boardSize);
                body.put("boardYSize", boardSize);
                body.put("komi", komi);
                // Visits are clamped to 5..2000 for the request; rules are always sent as
                // "chinese" and the board is always square.
                body.put("maxVisits", Math.max(5, Math.min(2000, visits)));
                body.put("rules", "chinese");
                c = open("/genmove", "POST");
                current = c;
                // Move requests are cancelled by "move:" plus the token, e.g. token 7 gives
                // /cancel/move:7.
                currentRequestId = "move:" + token;
                if (gen != generation.get()) throw new IOException("已取消");
                c.setDoOutput(true);
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setFixedLengthStreamingMode(payload.length);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(payload);
                }
                int code = c.getResponseCode();
                if (code < 200 || code >= 300) {
                    emitMoveError(token, "HTTP " + code);
                    return;
                }
                JSONObject result = new JSONObject(readAll(c.getInputStream()));
                // A reply without ok, or with ok false, counts as failure even when no error key
                // is present.
                if (!result.optBoolean("ok", false) || result.has("error")) {
                    emitMoveError(token, result.optString("error", "远程对弈失败"));
                    return;
                }
                String move = result.optString("move", "").trim();
                // A move that is empty after trimming is reported as an error, not emitted.
                if (move.length() == 0) {
                    emitMoveError(token, "远程没有返回落子");
                    return;
                }
                JSONObject response = new JSONObject();
                response.put("type", "move");
                response.put("ok", true);
                response.put("token", token);
                response.put("move", move);
                response.put("color", color);
                response.put("backend", "remote");
                response.put("weight", model);
                response.put("visits", visits);
                // The fallback fields are always empty for this backend.
                response.put("fallbackWeight", "");
                response.put("fallbackBackend", "");
                response.put("fallbackNote", "");
                connected = true;
                sink.emit(response.toString());
            } catch (Exception e) {
                emitMoveError(token, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            } finally {
                if (current == c) current = null;
                if (c != null) c.disconnect();
            }
        });
    }

    /**
     * Failures are reported with type "move" and the caller's token so they can be matched to the
     * genmove call; if emitting throws, the error is dropped.
     */
    private void emitMoveError(int token, String error) {
        try {
            JSONObject response = new JSONObject();
            response.put("type", "move");
            response.put("ok", false);
            response.put("token", token);
            response.put("backend", "remote");
            response.put("error", error == null ? "远程对弈失败" : error);
            sink.emit(response.toString());
        } catch (Exception ignored) {
            // 回传失败时忽略。
        }
    }

    @Override
    public void stopAnalysis() {
        // Raising the generation voids the tasks that have not yet set current. Disconnecting on
        // the caller's thread makes the worker's blocked write or read throw, which the task then
        // reports as an error.
        generation.incrementAndGet();
        HttpURLConnection c = current;
        if (c != null) {
            try {
                c.disconnect();
            } catch (Exception ignored) {
                // 断开失败时忽略。
            }
        }
        // The id is read once so the queued task cancels the request that was current at stop
        // time.
        String requestId = currentRequestId;
        if (requestId != null && requestId.length() > 0) {
            // The cancel call is queued on the same executor, so it runs only after the task in
            // flight has ended.
            io.execute(() -> {
                HttpURLConnection cancel = null;
                try {
                    cancel = open("/cancel/" + requestId, "POST");
                    cancel.setDoOutput(true);
                    // Closing the stream without writing sends an empty POST body; reading the
                    // response code completes the exchange, and its value is ignored.
                    cancel.getOutputStream().close();
                    cancel.getResponseCode();
                } catch (Exception ignored) {
                    // 取消请求失败时忽略。
                } finally {
                    if (cancel != null) cancel.disconnect();
                }
            });
        }
    }

    @Override
    public void cancel() {
        stopAnalysis();
    }

    @Override
    public void shutdown() {
        stopAnalysis();
        // shutdownNow interrupts the running task and discards tasks not yet started, which can
        // include the cancel that stopAnalysis just queued.
        io.shutdownNow();
    }

    private HttpURLConnection open(String path, String method) throws Exception {
        URL url = new URL(baseUrl + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        // Connect timeout is 5 s; the read timeout of 620000 ms, 620 s, is how long one slow reply
        // can hold the single worker thread.
        c.setConnectTimeout(5000);
        c.setReadTimeout(620000);
        c.setRequestProperty("Accept", "application/json");
        // With an empty token no Authorization header is sent.
        if (token.length() > 0) c.setRequestProperty("Authorization", "Bearer " + token);
        return c;
    }

    private static String readAll(InputStream in) throws Exception {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in,
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) text.append(line);
        }
        return text.toString();
    }

    /**
     * Review failures are reported as type "review" keyed by the request id, matching the success
     * shape built in analyze.
     */
    private void emitError(String requestId, String error) {
        try {
            JSONObject response = new JSONObject();
            response.put("type", "review");
            response.put("ok", false);
            response.put("id", requestId);
            response.put("backend", "remote");
            response.put("error", error == null ? "远程分析失败" : error);
            sink.emit(response.toString());
        } catch (Exception ignored) {
            // 回传失败时忽略。
        }
    }
}
