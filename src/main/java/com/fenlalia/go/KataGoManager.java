/*
 * Runs two KataGo child processes for an Android Go app and reports everything as JSON strings
 * through a Sink: a GTP engine that generates moves and an analysis-mode engine that answers
 * review queries. Public calls queue work on single-thread executors, so commands to each process
 * go out one at a time: worker handles play, settings, downloads and imports, and analysisWorker
 * handles analysis. Each engine starts lazily. A weight file is chosen, a config is written, the
 * native binary is launched, and its stderr is drained into a short tail that later feeds error
 * messages. A generation counter lets cancel and shutdown void queued genmove requests. A cached
 * copy of the GTP move list lets consecutive genmove calls send only the newly appended moves.
 */
package com.fenlalia.go;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class KataGoManager {
    private static final String TAG = "FenlaLiaKataGo";
    /**
     * Upper bound on play visits, enforced in generate, applyVisits and the play config. setVisits
     * accepts up to 600, but applyVisits clamps again and writes the clamped value back to
     * settings, so a request for 300 ends up as 50 on the engine and 50 in settings.
     */
    private static final int PLAY_MAX_VISITS = 50;
    /**
     * Inside this window after the analysis process is launched, stopAnalysis returns without
     * killing it, as long as the process is still alive.
     */
    private static final long ANALYSIS_START_GRACE_MS = 4000L;
    /**
     * Written as maxVisits into the analysis config at launch, whatever visits
     * ensureAnalysisStarted was given; each query then carries its own maxVisits.
     */
    private static final int ANALYSIS_START_VISITS = 3000;

    /**
     * Receives every outgoing event. It is called from executor threads and, for setHumanColor and
     * setReviewVisits, directly on the caller's thread, so implementations have to accept calls
     * from any thread.
     */
    interface Sink { void emit(String json); }

    /**
     * The code ("cancelled", "need_weight", "engine_missing", "engine_start_failed", "empty_move")
     * is copied by genmove into the error event's code field, next to the human-readable message.
     */
    static final class EngineException extends Exception {
        final String code;
        EngineException(String code, String message) { super(message); this.code = code; }
    }

    private final Context context;
    private final SettingsStore settings;
    private final WeightManager weights;
    private final Sink sink;
    /**
     * Runs play-engine work, setting changes, downloads and imports strictly in submission order.
     * That keeps GTP commands from these paths from overlapping.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Serializes analysis requests, so at most one query line is outstanding and the next response
     * line always belongs to it.
     */
    private final ExecutorService analysisWorker = Executors.newSingleThreadExecutor();
    /**
     * Runs the blocking stdout reads, so the submitting thread can wait with a timeout and kill
     * the process if no answer arrives.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();
    /**
     * Held for the whole of generate, so the board rebuild, the move replay and genmove form one
     * uninterrupted GTP exchange.
     */
    private final Object engineLock = new Object();
    /**
     * Bumped by genmove when a request is queued, and by cancel and shutdown. generate compares
     * its captured value against the current one. Example: genmove captures 7, cancel raises it to
     * 8 before the worker runs, and generate throws "cancelled" without touching the engine.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private final File workDir;

    /**
     * These four handles are set in startProcess and cleared by killProcess; command copies them
     * into locals before use, so a concurrent kill can't null them mid-call.
     */
    private volatile Process process;
    private volatile BufferedReader stdoutReader;
    private BufferedWriter engineIn;
    private volatile boolean running;
    private volatile String backend = "";
    private volatile String activeLabel = "";
    private volatile String activeId = "";
    private volatile boolean fallbackWeight;
    private volatile boolean fallbackBackend;
    /**
     * Key in the form boardSize|komi|handicapJson that the engine board was last built for.
     * Together with gtpMoves and gtpMoveCount it describes what the engine currently holds;
     * killProcess clears all three.
     */
    private String gtpSignature = "";
    /**
     * Entries in "color:coord" form believed to be on the engine board, including the engine's own
     * replies. gtpMoveCount tracks its size.
     */
    private final List<String> gtpMoves = new ArrayList<>();
    private int gtpMoveCount;
    /**
     * Time of the last progress event emitted by download, used to throttle progress events to
     * about one per 120 ms.
     */
    private volatile long lastProgressAt;
    private volatile String lastLog = "";
    /**
     * When this is negative, genmove falls back to parsing a winrate out of the stderr tail via
     * selectedWinrate.
     */
    private volatile double lastMoveWinrate = -1;
    /**
     * Replaced with a fresh synchronized list on every start. The stderr thread keeps only its
     * last 40 lines, and stderrTail, selectedWinrate and emitMoveError read from it.
     */
    private volatile List<String> processStderr = new ArrayList<>();

    /**
     * Keeps the application context rather than the caller's context and makes sure the katago
     * work directory under the app files dir exists. The first status event is queued on worker
     * instead of being emitted inside the constructor.
     */
    KataGoManager(Context context, Sink sink) {
        this.context = context.getApplicationContext();
        this.settings = new SettingsStore(this.context);
        this.weights = new WeightManager(this.context);
        this.sink = sink;
        this.workDir = new File(this.context.getFilesDir(), "katago");
        if (!workDir.exists()) workDir.mkdirs();
        worker.execute(this::emitStatus);
    }

    /**
     * Builds a full snapshot of settings, device memory, engine state and weight availability. If
     * anything throws, it returns a minimal status object that carries only the escaped error
     * message.
     */
    String statusJson() {
        try {
            JSONObject root = new JSONObject();
            root.put("type", "status");
            root.put("platform", "android");
            root.put("lowRam", settings.lowRam());
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            if (activityManager != null) activityManager.getMemoryInfo(memory);
            root.put("totalMemBytes", memory.totalMem);
            root.put("cores", Runtime.getRuntime().availableProcessors());
            root.put("lowRamDevice", activityManager != null && activityManager.isLowRamDevice());
            root.put("visits", settings.visits());
            root.put("humanColor", settings.humanColor());
            root.put("mode", settings.mode());
            root.put("useCustom", settings.useCustomWeight());
            root.put("preferredWeight", settings.preferredWeight());
            root.put("reviewVisits", settings.reviewVisits());
            root.put("running", running);
            root.put("analysisRunning", analysisRunning);
            root.put("backend", backend);
            root.put("fallbackBackend", fallbackBackend);
            WeightManager.Weight activeWeight = weights.activeWeight(settings.lowRam(), settings.useCustomWeight(), settings.preferredWeight());
            // Prefers the id of the weight actually loaded; when nothing is loaded yet, it falls
            // back to the weight the current settings would pick.
            String activeDescriptorId = activeId.length() > 0
                ? activeId
                : (activeWeight == null ? "" : activeWeight.id);
            // Reported as a fallback either when ensureStarted flagged one or when the effective
            // weight id is b10c128.
            root.put("fallbackWeight", fallbackWeight || "b10c128".equals(activeDescriptorId));
            root.put("fallbackNote", "");
            root.put("weightLabel", activeLabel.length() > 0 ? activeLabel : weights.activeLabel(settings.lowRam(), settings.useCustomWeight(), settings.preferredWeight()));
            root.put("weightId", activeDescriptorId);
            root.put("b15Downloaded", weights.isDownloaded(WeightManager.B15_WEIGHT));
            root.put("b10Downloaded", weights.isDownloaded(WeightManager.B10_WEIGHT));
            root.put("b15Bundled", weights.isBundled(WeightManager.B15_WEIGHT));
            root.put("b10Bundled", weights.isBundled(WeightManager.B10_WEIGHT));
            root.put("b15Bytes", WeightManager.B15_WEIGHT.bytes);
            root.put("b10Bytes", WeightManager.B10_WEIGHT.bytes);
            root.put("b15Label", WeightManager.B15_WEIGHT.label);
            root.put("b10Label", WeightManager.B10_WEIGHT.label);
            JSONArray weightItems = new JSONArray();
            for (WeightManager.Weight item : WeightManager.ALL) {
                JSONObject w = new JSONObject();
                w.put("id", item.id);
                w.put("label", item.label);
                w.put("fileName", item.fileName);
                w.put("downloaded", weights.isDownloaded(item));
                w.put("bundled", weights.isBundled(item));
                w.put("bytes", item.bytes);
                w.put("active", item.id.equals(activeDescriptorId));
                weightItems.put(w);
            }
            root.put("weights", weightItems);
            root.put("lastLog", lastLog);
            File custom = weights.customFile();
            root.put("customName", custom == null ? "" : custom.getName());
            root.put("customBytes", custom == null ? 0L : custom.length());
            root.put("eigenAvailable", nativeFile("libkatago_eigen.so") != null);
            return root.toString();
        } catch (Exception e) {
            return "{\"type\":\"status\",\"error\":\"" + escape(e.getMessage()) + "\"}";
        }
    }

    /**
     * Clamps to 5..600 and saves immediately. On worker, a running engine then gets applyVisits,
     * which clamps to PLAY_MAX_VISITS and saves again. Example: 1000 is first saved as 600, then
     * sent to the engine and saved as 50.
     */
    void setVisits(int visits) {
        int safe = Math.max(5, Math.min(600, visits));
        settings.setVisits(safe);
        worker.execute(() -> {
            try { if (running) applyVisits(safe); } catch (Exception e) { Log.w(TAG, "set visits failed", e); }
            emitStatus();
        });
    }

    void setHumanColor(String color) {
        settings.setHumanColor(color);
        emitStatus();
    }

    /**
     * Saving the same id returns early, so nothing restarts. A new id makes worker stop both
     * engines and clear the loaded-weight labels, and the next request loads the new weight.
     * stopAnalysis may still skip a freshly launched analysis process because of its start grace
     * window.
     */
    void setPreferredWeight(String id) {
        String previous = settings.preferredWeight();
        settings.setPreferredWeight(id);
        if (id != null && id.equals(previous)) {
            return;
        }
        worker.execute(() -> {
            stopAnalysis();
            stopEngine();
            activeLabel = "";
            activeId = "";
            fallbackWeight = false;
            fallbackBackend = false;
            lastLog = "";
            emitStatus();
        });
    }

    /**
     * Always restarts, even when the flag didn't change. Only the play engine is affected by the
     * flag; the analysis engine never requests the custom weight.
     */
    void setUseCustom(boolean enabled) {
        settings.setUseCustomWeight(enabled);
        worker.execute(() -> {
            stopAnalysis();
            stopEngine();
            emitStatus();
        });
    }

    /**
     * Runs stopAnalysis and the status emit on the caller's thread, not on analysisWorker.
     */
    void setReviewVisits(int visits) {
        settings.setReviewVisits(visits);
        stopAnalysis();
        emitStatus();
    }

    /**
     * Does nothing during the first ANALYSIS_START_GRACE_MS of a live analysis process. Otherwise
     * it saves the last stderr lines into lastLog before killing the process and clearing the
     * analysis state, so the next query relaunches it.
     */
    void stopAnalysis() {
        if (analysisRunning && alive(analysisProcess) && System.currentTimeMillis() - analysisStartedAt < ANALYSIS_START_GRACE_MS) {
            return;
        }
        String tail = analysisErrorTail();
        if (tail.length() > 0) lastLog = tail;
        killAnalysisProcess();
        analysisRunning = false;
        analysisBackend = "";
        analysisWeight = null;
    }

    void cancelAnalysis() {
        stopAnalysis();
    }

    /**
     * Clamps visits to 5..100 and defaults the id to "review". On analysisWorker it first calls
     * cancel(), which voids pending genmove requests and kills the play process. It then starts
     * the analysis engine if needed, sends the query built by AnalysisQueryBuilder and logs each
     * phase's duration. On success it emits the engine's JSON with type, ok, id and backend added.
     * On failure, lastLog gets the message plus the stderr tail and the analysis engine is
     * stopped.
     */
    void analyze(String movesJson, int boardSize, double komi, int visits, String handicapJson, String id) {
        int safeVisits = Math.max(5, Math.min(100, visits));
        String responseId = id == null ? "review" : id;
        analysisWorker.execute(() -> {
            long started = System.currentTimeMillis();
            try {
                cancel();
                long afterCancel = System.currentTimeMillis();
                ensureAnalysisStarted(safeVisits);
                long afterEnsure = System.currentTimeMillis();
                JSONObject config = AnalysisQueryBuilder.build(responseId, movesJson, boardSize, komi, safeVisits, handicapJson);
                // Allows up to 620 s for one query; a timeout inside analysisQuery kills the
                // analysis process.
                JSONObject result = analysisQuery(config, 620000);
                long finished = System.currentTimeMillis();
                Log.i("KataGoTiming", responseId + " cancel=" + (afterCancel - started)
                    + " ensure=" + (afterEnsure - afterCancel)
                    + " query=" + (finished - afterEnsure)
                    + " total=" + (finished - started));
                result.put("type", "review");
                result.put("ok", true);
                result.put("id", responseId);
                result.put("backend", analysisBackend);
                sink.emit(result.toString());
            } catch (Exception e) {
                String log = analysisErrorTail();
                lastLog = (e.getMessage() == null ? e.toString() : e.getMessage()) + (log.length() == 0 ? "" : "\n" + log);
                stopAnalysis();
                try {
                    JSONObject err = new JSONObject();
                    err.put("type", "review");
                    err.put("ok", false);
                    err.put("id", responseId);
                    err.put("error", lastLog);
                    sink.emit(err.toString());
                } catch (Exception ignored) { }
            }
        });
    }

    void analyzeBoard(String stonesJson, int boardSize, double komi, int visits, String player, String id) {
        analyzeBoardIn(stonesJson, boardSize, komi, visits, player, id, null);
    }

    /**
     * Analyses an arbitrary position given as stones rather than a move list, with visits clamped
     * to 1..3000 and the id defaulting to "direct". Unlike analyze, it doesn't cancel the play
     * engine, and on error it doesn't update lastLog.
     */
    void analyzeBoardIn(String stonesJson, int boardSize, double komi, int visits, String player, String id, String allowMovesJson) {
        int safeVisits = Math.max(1, Math.min(3000, visits));
        String responseId = id == null ? "direct" : id;
        analysisWorker.execute(() -> {
            try {
                ensureAnalysisStarted(safeVisits);
                JSONArray stones = new JSONArray(stonesJson == null ? "[]" : stonesJson);
                JSONArray initial = new JSONArray();
                // Each stone must be a JSON array whose first two entries are strings (color,
                // coordinate); any further entries are dropped. A malformed entry throws and
                // becomes an error event.
                for (int i = 0; i < stones.length(); i++) {
                    JSONArray stone = stones.getJSONArray(i);
                    JSONArray item = new JSONArray();
                    item.put(stone.getString(0));
                    item.put(stone.getString(1));
                    initial.put(item);
                }
                JSONObject config = new JSONObject();
                config.put("id", responseId);
                config.put("rules", "chinese");
                config.put("komi", komi);
                config.put("boardXSize", boardSize);
                config.put("boardYSize", boardSize);
                config.put("maxVisits", safeVisits);
                config.put("includeOwnership", true);
                config.put("initialStones", initial);
                // Any value other than exactly "W", including null, makes Black the side to move.
                config.put("initialPlayer", "W".equals(player) ? "W" : "B");
                config.put("moves", new JSONArray());
                // allowMoves is added only when a non-empty JSON array is supplied; an empty array
                // or empty string leaves every move allowed.
                if (allowMovesJson != null && allowMovesJson.length() > 0) {
                    JSONArray allow = new JSONArray(allowMovesJson);
                    if (allow.length() > 0) config.put("allowMoves", allow);
                }

                JSONObject overrides = new JSONObject();
                // Turns off root noise for this query, so repeated analyses of the same position
                // aren't perturbed by random root exploration.
                overrides.put("rootNoiseEnabled", false);
                config.put("overrideSettings", overrides);

                JSONObject result = analysisQuery(config, 620000);
                result.put("type", "review");
                result.put("ok", true);
                result.put("id", responseId);
                result.put("backend", analysisBackend);
                sink.emit(result.toString());
            } catch (Exception e) {
                stopAnalysis();
                try {
                    JSONObject err = new JSONObject();
                    err.put("type", "review");
                    err.put("ok", false);
                    err.put("id", responseId);
                    err.put("error", e.getMessage() == null ? e.toString() : e.getMessage());
                    sink.emit(err.toString());
                } catch (Exception ignored) { }
            }
        });
    }

    /**
     * Runs the download on worker, so it waits behind any queued play work. lastProgressAt is
     * reset so the first progress callback is always emitted.
     */
    void download(String id) {
        WeightManager.Weight weight = WeightManager.byId(id);
        worker.execute(() -> {
            lastProgressAt = 0;
            weights.download(weight, new WeightManager.Listener() {
                @Override public void onProgress(String wid, long received, long total) {
                    long now = System.currentTimeMillis();
                    // Drops a progress callback that arrives within 120 ms of the last emitted
                    // one, unless received has reached total, so the final 100% event always goes
                    // out.
                    if (now - lastProgressAt < 120 && received < total) return;
                    lastProgressAt = now;
                    try {
                        JSONObject event = new JSONObject();
                        event.put("type", "download");
                        event.put("phase", "progress");
                        event.put("id", wid);
                        event.put("received", received);
                        event.put("total", total);
                        // Integer percent, capped at 100: 30 MB received of 120 MB gives
                        // 30000000*100/120000000 = 25. An unknown or zero total reports 0.
                        event.put("percent", total <= 0 ? 0 : Math.min(100, (int)(received * 100 / total)));
                        sink.emit(event.toString());
                    } catch (Exception ignored) { }
                }
                @Override public void onDone(String wid, File file) {
                    try {
                        JSONObject event = new JSONObject();
                        event.put("type", "download");
                        event.put("phase", "done");
                        event.put("id", wid);
                        event.put("bytes", file.length());
                        sink.emit(event.toString());
                    } catch (Exception ignored) { }
                    // A status event follows completion so the downloaded flags refresh; errors
                    // emit only the download event.
                    emitStatus();
                }
                @Override public void onError(String wid, String message) {
                    try {
                        JSONObject event = new JSONObject();
                        event.put("type", "download");
                        event.put("phase", "error");
                        event.put("id", wid);
                        event.put("error", message);
                        sink.emit(event.toString());
                    } catch (Exception ignored) { }
                }
            });
        });
    }

    /**
     * After copying the file, this switches the play engine to the custom weight and stops it, so
     * the next genmove loads the import. The analysis engine is left running on its current
     * weight.
     */
    void importWeight(Uri uri) {
        worker.execute(() -> {
            try {
                File file = weights.importUri(uri);
                settings.setUseCustomWeight(true);
                stopEngine();
                try {
                    JSONObject ok = new JSONObject();
                    ok.put("type", "import");
                    ok.put("ok", true);
                    ok.put("name", file.getName());
                    ok.put("bytes", file.length());
                    sink.emit(ok.toString());
                } catch (Exception ignored) { }
                emitStatus();
            } catch (Exception e) {
                try {
                    JSONObject err = new JSONObject();
                    err.put("type", "import");
                    err.put("ok", false);
                    err.put("error", e.getMessage());
                    sink.emit(err.toString());
                } catch (Exception ignored) { }
            }
        });
    }

    void prewarmPlay() {
        // Clamps to 100..600 here, but applyVisits then clamps to PLAY_MAX_VISITS. A stored 30
        // becomes 100 and then 50 on the engine, and 50 is saved back.
        int visits = Math.max(100, Math.min(600, settings.visits()));
        worker.execute(() -> {
            try {
                ensureStarted(visits);
                applyVisits(visits);
                emitStatus();
            } catch (Exception e) {
                lastLog = e.getMessage() == null ? e.toString() : e.getMessage();
                emitStatus();
            }
        });
    }

    /**
     * Launches the analysis engine and runs an empty 19x19 query with 5 visits and a 180 s limit.
     * Model loading and the first network evaluation therefore happen before a real review
     * arrives. Failures only land in lastLog and status.
     */
    void prewarm() {
        analysisWorker.execute(() -> {
            try {
                ensureAnalysisStarted(1);
                analysisQuery(AnalysisQueryBuilder.build("warmup", "[]", 19, 7.5, 5, "[]"), 180000);
                emitStatus();
            } catch (Exception e) {
                lastLog = e.getMessage() == null ? e.toString() : e.getMessage();
                emitStatus();
            }
        });
    }

    /**
     * The generation is captured on the caller's thread before queuing. A cancel issued after this
     * call but before the worker reaches it still voids the request. The token is echoed in both
     * success and error events so the caller can match replies.
     */
    void genmove(String color, String movesJson, int boardSize, double komi, int visits, String handicapJson, int token) {
        int gen = generation.incrementAndGet();
        worker.execute(() -> {
            try {
                JSONArray moves = new JSONArray(movesJson == null ? "[]" : movesJson);
                JSONArray handicap = new JSONArray(handicapJson == null || handicapJson.length() == 0 ? "[]" : handicapJson);
                String move = generate(color, moves, handicap, boardSize, komi, visits, gen);
                JSONObject result = new JSONObject();
                result.put("type", "move");
                result.put("ok", true);
                result.put("token", token);
                result.put("move", move);
                result.put("color", color);
                result.put("backend", backend);
                result.put("weight", activeLabel);
                // Reports the clamped visits last sent to the engine, not the visits argument.
                result.put("visits", configuredVisits);
                result.put("fallbackWeight", fallbackWeight);
                result.put("fallbackBackend", fallbackBackend);
                result.put("fallbackNote", "");
                // The winrate comes from the engine's stderr log of the chosen move; it is omitted
                // when none can be parsed.
                double winrate = lastMoveWinrate >= 0 ? lastMoveWinrate : selectedWinrate();
                if (winrate >= 0) result.put("winrate", winrate);
                sink.emit(result.toString());
            } catch (EngineException e) {
                emitMoveError(token, e.code, e.getMessage());
            } catch (Exception e) {
                emitMoveError(token, "engine_error", e.getMessage() == null ? e.toString() : e.getMessage());
            }
        });
    }

    /**
     * Runs on the caller's thread without engineLock. Killing the process ends the pipe a pending
     * command is reading, so an in-flight generate fails. killProcess also clears the GTP move
     * cache, so the next generate rebuilds the board.
     */
    void cancel() {
        generation.incrementAndGet();
        String tail = stderrTail();
        if (tail.length() > 0) lastLog = tail;
        // Kill the search process; the next play rebuilds it.
        killProcess();
    }

    /**
     * Stopping the engines is queued on worker before shutdown(), so it still runs; the analysis
     * process is killed even inside its start grace window. shutdownNow on io interrupts any
     * blocked stdout reads.
     */
    void shutdown() {
        generation.incrementAndGet();
        worker.execute(() -> {
            stopAnalysis();
            killAnalysisProcess();
            stopEngine();
        });
        worker.shutdown();
        analysisWorker.shutdown();
        io.shutdownNow();
    }

    /**
     * All GTP traffic for one move happens under engineLock. The generation is checked again after
     * ensureStarted because starting the engine can take up to the 120 s handshake, and a cancel
     * may arrive during it.
     */
    private String generate(String color, JSONArray moves, JSONArray handicap, int boardSize, double komi, int visits, int gen) throws Exception {
        synchronized (engineLock) {
            if (gen != generation.get()) throw new EngineException("cancelled", "已取消");
            int v = Math.max(5, Math.min(PLAY_MAX_VISITS, visits));
            ensureStarted(v);
            if (gen != generation.get()) throw new EngineException("cancelled", "已取消");
            long start = System.currentTimeMillis();
            applyVisits(v);
            // Cache cleanup: if the played line is compatible with the engine board,
            // send only the newly appended tail. Otherwise rebuild from scratch.
            List<String> requested = new ArrayList<>();
            for (int i = 0; i < moves.length(); i++) {
                String entry = moves.getString(i);
                // Keeps only entries of at least 3 characters with a colon after the first
                // character, such as "B:D4". Anything else is silently dropped and doesn't count
                // toward the cache comparison.
                if (entry == null || entry.length() < 3 || entry.indexOf(':') <= 0) continue;
                requested.add(entry);
            }
            // Example: board 19, komi 7.5 and handicap ["D4","Q16"] give 19|7.5|["D4","Q16"]. A
            // komi of 7.0 is written as 7.
            String signature = boardSize + "|" + trimKomi(komi) + "|" + handicap.toString();
            // A rebuild is needed when the rules changed or the list got shorter, for example
            // after an undo. Otherwise, with cache [B:D4, W:Q16, B:C3] and request [B:D4, W:Q16,
            // B:C3, W:R4], the prefix matches and only W R4 is played. The comparison is an exact
            // string match, so the caller must echo the engine's move as color + ":" + coordinate,
            // in the same case.
            boolean reset = !signature.equals(gtpSignature) || requested.size() < gtpMoveCount;
            if (!reset) {
                for (int i = 0; i < gtpMoveCount; i++) {
                    if (!requested.get(i).equals(gtpMoves.get(i))) {
                        reset = true;
                        break;
                    }
                }
            }
            if (reset) {
                // Order matters here: the board is cleared and resized before komi and handicap
                // are set, and the cache is reset only after every setup command has succeeded.
                command("clear_board", 15000);
                command("boardsize " + boardSize, 15000);
                command("komi " + trimKomi(komi), 15000);
                if (handicap.length() > 0) {
                    StringBuilder setup = new StringBuilder("set_free_handicap");
                    for (int i = 0; i < handicap.length(); i++) {
                        String coord = handicap.getString(i);
                        if (coord != null && coord.length() > 0) setup.append(' ').append(coord);
                    }
                    command(setup.toString(), 30000);
                }
                gtpMoves.clear();
                gtpMoveCount = 0;
                gtpSignature = signature;
            }
            for (int i = gtpMoveCount; i < requested.size(); i++) {
                String entry = requested.get(i);
                int colon = entry.indexOf(':');
                // Splits on the first colon, turning "B:D4" into "play B D4". A rejected move
                // throws from readResponse, and the move is not added to the cache.
                command("play " + entry.substring(0, colon) + " " + entry.substring(colon + 1), 30000);
                gtpMoves.add(entry);
                gtpMoveCount = gtpMoves.size();
            }
            gtpMoveCount = requested.size();
            // Allows 240 s for the search, although the play config also caps thinking time at 4 s
            // per move.
            String response = command("genmove " + color, 240000);
            // Record the engine's own move so the next call only sends newly appended moves.
            if (response != null) {
                String generated = response.trim();
                if (generated.indexOf('\n') >= 0) generated = generated.substring(0, generated.indexOf('\n')).trim();
                // A resignation isn't recorded, so a following request that lacks it still matches
                // the cache. A "pass" is recorded like any other move.
                if (generated.length() > 0 && !generated.toLowerCase().startsWith("resign")) {
                    gtpMoves.add(color + ":" + generated);
                    gtpMoveCount = gtpMoves.size();
                }
            }
            Log.i("KataGoTiming", "genmove " + (System.currentTimeMillis() - start) + "ms reset=" + reset + " moves=" + requested.size() + " visits=" + configuredVisits + " weight=" + (loadedWeight == null ? "?" : loadedWeight.getName()));
            // The engine's reply is trimmed and cut to its first line. An empty reply becomes an
            // "empty_move" error rather than an empty move event.
            String move = response == null ? "" : response.trim();
            if (move.length() == 0) throw new EngineException("empty_move", "引擎没有返回落子");
            if (move.indexOf('\n') >= 0) move = move.substring(0, move.indexOf('\n')).trim();
            return move;
        }
    }

    /**
     * The weight file of the running play engine; null means no engine has started successfully
     * since the last stopEngine.
     */
    private volatile File loadedWeight;

    /**
     * Returns at once when the play engine is already up. Otherwise candidates are tried in order:
     * the active file from settings, the custom file if requested, then every downloaded weight in
     * WeightManager.ALL order, with duplicates removed by File equality. The first candidate that
     * passes startProcess's handshake wins. The fallback flag is set when its name contains
     * b10c128, unless it is the user's own custom file. If every candidate fails, lastLog keeps
     * the last failure.
     */
    private void ensureStarted(int visits) throws EngineException {
        if (running && alive(process) && loadedWeight != null) return;
        stopEngine();
        List<File> candidates = new ArrayList<>();
        boolean customRequested = settings.useCustomWeight();
        File active = weights.activeFile(settings.lowRam(), customRequested, settings.preferredWeight());
        if (active != null) candidates.add(active);
        if (customRequested && weights.customFile() != null && !candidates.contains(weights.customFile())) candidates.add(weights.customFile());
        for (WeightManager.Weight weight : WeightManager.ALL) {
            if (weights.isDownloaded(weight)) {
                File file = weights.fileFor(weight);
                if (!candidates.contains(file)) candidates.add(file);
            }
        }
        if (candidates.isEmpty()) throw new EngineException("need_weight", "内置 KataGo 权重准备失败");

        Exception last = null;
        File eigen = nativeFile("libkatago_eigen.so");
        if (eigen == null) throw new EngineException("engine_missing", "APK 内缺少 KataGo Eigen 引擎");
        for (File model : candidates) {
            if (model == null || !model.isFile()) continue;
            try { startProcess(eigen, model, "eigen", visits); activeLabel = labelFor(model); activeId = idFor(model); fallbackWeight = model.getName().contains("b10c128") && !(settings.useCustomWeight() && model.equals(weights.customFile())); fallbackBackend = false; loadedWeight = model; running = true; configuredVisits = visits; return; }
            catch (Exception e) { last = e; Log.w(TAG, "engine start failed: eigen / " + model.getName(), e); stopEngine(); }
        }
        String message = "引擎加载失败";
        if (last != null && last.getMessage() != null) message += "：" + last.getMessage();
        if (last != null) lastLog = last.getMessage() == null ? "" : last.getMessage();
        throw new EngineException("engine_start_failed", message);
    }

    /**
     * Writes gtp-eigen.cfg and launches the binary in GTP mode. process is published before the
     * handshake so command() can reach the new engine.
     */
    private void startProcess(File engine, File model, String kind, int visits) throws Exception {
        if (!engine.canExecute()) engine.setExecutable(true);
        File cfg = new File(workDir, "gtp-" + kind + ".cfg");
        writeConfig(cfg, kind, visits);
        ProcessBuilder builder = new ProcessBuilder(engine.getAbsolutePath(), "gtp", "-model", model.getAbsolutePath(), "-config", cfg.getAbsolutePath());
        builder.directory(workDir);
        builder.redirectErrorStream(false);
        Process started = builder.start();
        process = started;
        processStderr = Collections.synchronizedList(new ArrayList<>());
        engineIn = new BufferedWriter(new OutputStreamWriter(started.getOutputStream(), StandardCharsets.UTF_8));
        BufferedReader out = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8));
        stdoutReader = out;
        List<String> stderrLines = processStderr;
        // Drains stderr on a daemon thread, keeping the last 40 lines. If nothing read that pipe,
        // it could fill up and stall the engine.
        Thread gobbler = new Thread(() -> {
            try {
                BufferedReader err = new BufferedReader(new InputStreamReader(started.getErrorStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = err.readLine()) != null) {
                    synchronized (stderrLines) {
                        stderrLines.add(line);
                        if (stderrLines.size() > 40) stderrLines.remove(0);
                    }
                    Log.d(TAG, line);
                }
            } catch (Exception ignored) { }
        }, "katago-stderr");
        gobbler.setDaemon(true);
        gobbler.start();

        backend = "Eigen";
        try {
            // The first "name" reply doubles as the startup handshake. Its 120 s timeout has to
            // cover model loading, and the engine is checked to be alive afterwards.
            String name = command("name", 120000);
            if (!alive(started)) throw new IOException("引擎进程已退出");
            if (name == null || name.length() == 0) throw new IOException("引擎未响应");
            applyVisits(visits);
        } catch (Exception e) {
            // The short pause gives the stderr thread time to collect the engine's final lines,
            // which are then put into the thrown message together with whether the process is
            // still running or its exit code.
            Thread.sleep(350);
            String log = stderrTail();
            lastLog = log;
            String state = alive(started) ? "运行中" : "退出码 " + exitCode(started);
            String detail = log.length() == 0 ? "无 stderr 输出" : log;
            throw new IOException("引擎启动失败（" + state + "）：" + detail, e);
        }
    }

    /**
     * Sends one GTP command and waits for its reply. The write happens under this instance's
     * monitor; the read happens on the io pool so it can time out.
     */
    private String command(String cmd, long timeoutMs) throws Exception {
        Process current = process;
        BufferedWriter writer = engineIn;
        BufferedReader reader = stdoutReader;
        if (current == null || writer == null || reader == null || !alive(current)) throw new IOException("引擎未运行");
        synchronized (this) {
            writer.write(cmd);
            writer.write("\n");
            writer.flush();
        }
        Future<String> future = io.submit(() -> readResponse(reader));
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // On timeout the process is killed, so a late reply can never be read as the answer to
            // the next command.
            future.cancel(true);
            killProcess();
            throw new IOException("引擎响应超时：" + cmd, e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // A GTP error raised by readResponse keeps its own message when it reaches the caller.
            throw new IOException(cause == null || cause.getMessage() == null ? "引擎命令失败：" + cmd : cause.getMessage(), cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("引擎命令被中断", e);
        }
    }

    /**
     * Reads one JSON object character by character. It skips everything before the first '{',
     * counts brace depth, and ignores braces inside strings, including after backslash escapes.
     * Example: {"a":"}"} is returned whole because the inner } sits inside a string. End of stream
     * before any '{' reports a closed connection; a partial object reports its first 120
     * characters.
     */
    private String readJsonObject(BufferedReader out) throws IOException {
        StringBuilder builder = new StringBuilder();
        boolean started = false;
        boolean inString = false;
        boolean escaping = false;
        int depth = 0;
        int ch;
        while ((ch = out.read()) != -1) {
            char c = (char)ch;
            if (!started) {
                if (c == '{') { started = true; depth = 1; builder.append(c); }
                continue;
            }
            builder.append(c);
            if (inString) {
                if (escaping) escaping = false;
                else if (c == '\\') escaping = true;
                else if (c == '"') inString = false;
                continue;
            }
            if (c == '"') inString = true;
            else if (c == '{') ++depth;
            else if (c == '}') {
                --depth;
                if (depth == 0) return builder.toString();
            }
        }
        if (builder.length() == 0) throw new IOException("分析引擎连接已关闭");
        throw new IOException("分析结果不完整：" + builder.substring(0, Math.min(120, builder.length())));
    }

    /**
     * Reads one GTP reply. Lines before a status marker are skipped. A line starting with '='
     * begins the reply, and its remaining text is the first result line. A line starting with '?'
     * throws with the error text. The reply ends at the next blank line. Example: "= D4" followed
     * by an empty line returns "D4". Multi-line replies are joined with newlines.
     */
    private String readResponse(BufferedReader out) throws IOException {
        StringBuilder builder = new StringBuilder();
        boolean started = false;
        String line;
        while ((line = out.readLine()) != null) {
            if (!started) {
                if (line.startsWith("=") || line.startsWith("?")) {
                    String first = line.length() > 1 ? line.substring(1).trim() : "";
                    if (first.length() > 0) builder.append(first);
                    started = true;
                    if (line.startsWith("=")) continue;
                    throw new IOException("GTP 错误：" + line.substring(1).trim());
                }
                continue;
            }
            if (line.length() == 0) break;
            if (builder.length() > 0) builder.append('\n');
            builder.append(line);
        }
        if (!started) throw new IOException("GTP 连接已关闭");
        return builder.toString();
    }

    /**
     * The clamped maxVisits last sent to the engine. killProcess resets it, and maxTimeConfigured,
     * to 0, which forces applyVisits to resend both after a restart.
     */
    private volatile int configuredVisits;
    private int maxTimeConfigured;

    /**
     * Skipped only when the engine is marked running and both parameters already match. During
     * startProcess, running is still false, so both are always sent there. The clamped value is
     * also stored in settings.
     */
    private void applyVisits(int visits) throws Exception {
        int safe = Math.max(5, Math.min(PLAY_MAX_VISITS, visits));
        if (running && configuredVisits == safe && maxTimeConfigured == 4) return;
        String response = command("kata-set-param maxVisits " + safe, 15000);
        command("kata-set-param maxTime 4", 15000);
        maxTimeConfigured = 4;
        configuredVisits = safe;
        settings.setVisits(safe);
        if (response != null && response.startsWith("?")) throw new IOException(response);
    }

    private void writeConfig(File cfg, String kind, int visits) throws IOException {
        writeConfig(cfg, kind, visits, false);
    }

    /**
     * Thread counts come from cores - 1: Eigen threads are clamped to 2..4 and search threads to
     * 2..6. So 8 cores give 4 and 6, while 2 cores give 2 and 2. Analysis mode uses one analysis
     * thread with 4 search threads, batch size 1 and no pondering. Play mode sets a 4 s time cap,
     * batch size 8 and pondering. The NN cache is 2^16 entries on low-RAM settings and 2^18
     * otherwise. Both random seeds come from the clock, and the file is rewritten on every launch.
     */
    private void writeConfig(File cfg, String kind, int visits, boolean analysis) throws IOException {
        int cores = Runtime.getRuntime().availableProcessors();
        int eigen = Math.min(4, Math.max(2, cores - 1));
        int search = Math.min(6, Math.max(2, cores - 1));
        StringBuilder builder = new StringBuilder();
        if (analysis) {
            builder.append("numAnalysisThreads = 1\n");
            builder.append("numSearchThreadsPerAnalysisThread = ").append(4).append('\n');
            builder.append("numNNServerThreadsPerModel = 1\n");
        } else {
            builder.append("numSearchThreads = ").append(search).append('\n');
            builder.append("maxTime = 4.0\n");
        }
        builder.append("numBots = 1\n");
        builder.append("nnMaxBatchSize = ").append(analysis ? 1 : 8).append('\n');
        builder.append("nnCacheSizePowerOfTwo = ").append(settings.lowRam() ? 16 : 18).append('\n');
        builder.append("nnMutexPoolSizePowerOfTwo = 16\n");
        int safeVisits = analysis ? Math.max(5, Math.min(3000, visits)) : Math.max(5, Math.min(PLAY_MAX_VISITS, visits));
        builder.append("maxVisits = ").append(safeVisits).append('\n');
        builder.append("ponderingEnabled = ").append(analysis ? "false" : "true").append('\n');
        builder.append("deviceToUse = 0\n");
        builder.append("gpuToUse = 0\n");
        builder.append("nnForcedSymmetry = 0\n");
        builder.append("maxBoardXSizeForNNBuffer = 19\n");
        builder.append("maxBoardYSizeForNNBuffer = 19\n");
        builder.append("nnPolicyTemperature = 1.0\n");
        builder.append("chosenMoveTemperatureHalflife = 19\n");
        builder.append("rootDirichletNoiseTotalConcentration = 1.0\n");
        builder.append("autoAvoidRepeatSaveChunkSize = 1000\n");
        builder.append("autoAvoidRepeatMinTurnNumber = 0\n");
        builder.append("autoAvoidRepeatMaxTurnNumber = 1000000\n");
        builder.append("autoAvoidRepeatLambda = 0.0\n");
        builder.append("autoAvoidRepeatUtility = 0.0\n");
        builder.append("autoAvoidRepeatMaxPoses = 0\n");
        builder.append("searchRandSeed = ").append(System.currentTimeMillis()).append('\n');
        builder.append("logAllGTPCommunication = true\n");
        builder.append("logSearchInfo = ").append(analysis ? "false" : "true").append('\n');
        builder.append("logSearchInfoForChosenMove = true\n");
        // Logs go to stderr, where the drain threads capture them. selectedWinrate depends on the
        // chosen-move search info appearing there.
        builder.append("logToStderr = true\n");
        builder.append("startupPrintMessageToStderr = false\n");
        builder.append("ogsChatToStderr = false\n");
        builder.append("logDir = ").append(workDir.getAbsolutePath()).append('\n');
        builder.append("homeDataDir = ").append(workDir.getAbsolutePath()).append('\n');
        builder.append("autoAvoidRepeatDir = ").append(workDir.getAbsolutePath()).append('\n');
        builder.append("nnRandSeed = ").append(System.nanoTime()).append('\n');
        builder.append("inputsUseNHWC = ").append("eigen".equals(kind) ? "true" : "false").append('\n');
        builder.append("requireMaxBoardSize = false\n");
        builder.append("reportAnalysisWinratesAs = SIDETOMOVE\n");
        builder.append("rules = chinese\n");
        builder.append("allowResignation = true\n");
        builder.append("resignThreshold = -0.95\n");
        builder.append("resignConsecTurns = 3\n");
        builder.append("chosenMoveTemperature = 0.0\n");
        builder.append("chosenMoveTemperatureEarly = 0.0\n");
        if ("eigen".equals(kind)) builder.append("numEigenThreadsPerModel = ").append(eigen).append('\n');
        FileOutputStream out = new FileOutputStream(cfg);
        out.write(builder.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    /**
     * The analysis engine's own process, streams and stderr tail, kept separate from the play
     * engine's. analysisStartedAt feeds the grace check in stopAnalysis.
     */
    private volatile Process analysisProcess;
    private volatile BufferedWriter analysisWriter;
    private volatile BufferedReader analysisReader;
    private volatile boolean analysisRunning;
    private volatile String analysisBackend = "";
    private volatile File analysisWeight;
    private volatile List<String> analysisStderr = new ArrayList<>();
    private volatile long analysisStartedAt = 0;

    /**
     * Synchronized on the same monitor as the write blocks in command and analysisQuery. The
     * visits argument is only logged; the process is always configured with ANALYSIS_START_VISITS.
     * Candidates are the file for the analysis weight id from settings (never the custom weight),
     * then the downloaded weights. There is no startup handshake, so this returns once a process
     * has been spawned; a model that fails to load shows up at the first analysisQuery.
     */
    private synchronized void ensureAnalysisStarted(int visits) throws Exception {
        if (analysisRunning && alive(analysisProcess) && analysisWeight != null) return;
        long loadStarted = System.currentTimeMillis();
        stopAnalysis();
        File activeWeight = weights.activeFile(settings.lowRam(), false, settings.analysisWeightId());
        List<File> candidates = new ArrayList<>();
        if (activeWeight != null) candidates.add(activeWeight);
        for (WeightManager.Weight item : WeightManager.ALL) {
            if (weights.isDownloaded(item)) {
                File file = weights.fileFor(item);
                if (!candidates.contains(file)) candidates.add(file);
            }
        }
        if (candidates.isEmpty()) throw new IOException("内置 KataGo 权重准备失败");

        File eigen = nativeFile("libkatago_eigen.so");
        Exception last = null;
        if (eigen == null) throw new IOException("APK 内缺少 KataGo Eigen 分析引擎");
        for (File file : candidates) {
            try {
                startAnalysisProcess(eigen, file, "eigen", ANALYSIS_START_VISITS);
                Log.i("KataGoTiming", "analysis load " + (System.currentTimeMillis() - loadStarted) + "ms weight=" + file.getName() + " visits=" + visits);
                return;
            } catch (Exception e) { last = e; stopAnalysis(); }
        }
        throw new IOException("分析引擎启动失败" + (last == null || last.getMessage() == null ? "" : "：" + last.getMessage()));
    }

    /**
     * Launches the binary in analysis mode, which takes one JSON query per input line and answers
     * with one JSON line. Its stderr is kept in a 40-line tail but, unlike the play engine's, not
     * sent to the log.
     */
    private void startAnalysisProcess(File engine, File model, String kind, int visits) throws Exception {
        if (!engine.canExecute()) engine.setExecutable(true);
        File cfg = new File(workDir, "analysis-" + kind + ".cfg");
        writeConfig(cfg, kind, visits, true);
        ProcessBuilder builder = new ProcessBuilder(engine.getAbsolutePath(), "analysis", "-model", model.getAbsolutePath(), "-config", cfg.getAbsolutePath());
        builder.directory(workDir);
        builder.redirectErrorStream(false);
        Process started = builder.start();
        analysisProcess = started;
        analysisWriter = new BufferedWriter(new OutputStreamWriter(started.getOutputStream(), StandardCharsets.UTF_8));
        analysisReader = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8));
        analysisStderr = Collections.synchronizedList(new ArrayList<>());
        List<String> stderrLines = analysisStderr;
        Thread gobbler = new Thread(() -> {
            try {
                BufferedReader err = new BufferedReader(new InputStreamReader(started.getErrorStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = err.readLine()) != null) {
                    synchronized (stderrLines) {
                        stderrLines.add(line);
                        if (stderrLines.size() > 40) stderrLines.remove(0);
                    }
                }
            } catch (Exception ignored) { }
        }, "katago-analysis-stderr");
        gobbler.setDaemon(true);
        gobbler.start();
        analysisBackend = "Eigen";
        analysisWeight = model;
        analysisRunning = true;
        analysisStartedAt = System.currentTimeMillis();
    }

    /**
     * Builds a review-style result over GTP. It starts the play engine, rebuilds the board from
     * scratch and plays the handicap stones as black moves. The side to move is chosen by parity,
     * with all handicap stones counted as one. Example: 2 handicap stones and no moves give a
     * count of 1, so White moves. The search runs for 2.5 s before "stop" is sent.
     */
    private JSONObject analyzeWithGtp(JSONArray moves, JSONArray handicap, int boardSize, double komi, int visits, String color) throws Exception {
        ensureStarted(visits);
        command("boardsize " + boardSize, 30000);
        command("komi " + komi, 30000);
        command("clear_board", 30000);
        for (int i = 0; i < handicap.length(); i++) {
            String stone = handicap.getString(i);
            if (stone != null && stone.length() > 0) command("play B " + stone, 30000);
        }
        for (int i = 0; i < moves.length(); i++) {
            String entry = moves.getString(i);
            if (entry == null) continue;
            int sep = entry.indexOf(':');
            if (sep <= 0) continue;
            command("play " + entry.substring(0, sep) + " " + entry.substring(sep + 1), 30000);
        }
        int stones = moves.length() + (handicap.length() > 0 ? 1 : 0);
        String player = stones % 2 == 0 ? "B" : "W";
        String raw = commandWithStop("kata-genmove_analyze " + player + " 1000 ownership true", 2500, 15000);

        JSONArray moveInfos = new JSONArray();
        // Each match takes move, visits, winrate, scoreLead and pv from one info entry, in engine
        // order. At most 8 moves are collected, and each pv is cut to 10 moves.
        Matcher matcher = Pattern.compile("info\\s+move\\s+(\\S+)\\s+visits\\s+(\\d+).*?winrate\\s+([0-9.]+).*?scoreLead\\s+(-?[0-9.]+).*?pv\\s+([A-Z0-9 ]+)").matcher(raw);
        while (matcher.find()) {
            JSONObject item = new JSONObject();
            item.put("move", matcher.group(1));
            item.put("visits", Integer.parseInt(matcher.group(2)));
            item.put("winrate", Double.parseDouble(matcher.group(3)));
            item.put("scoreLead", Double.parseDouble(matcher.group(4)));
            JSONArray pv = new JSONArray();
            for (String part : matcher.group(5).trim().split("\\s+")) {
                if (pv.length() < 10 && part.length() > 0) pv.put(part);
            }
            item.put("pv", pv);
            item.put("order", moveInfos.length());
            moveInfos.put(item);
            if (moveInfos.length() >= 8) break;
        }
        if (moveInfos.length() == 0) throw new IOException("KataGo 没有返回变化图");
        JSONObject best = moveInfos.getJSONObject(0);
        // The ownership search starts at the last rootInfo when there is one, so values from
        // earlier, partial blocks are skipped.
        int ownershipIndex = raw.lastIndexOf("rootInfo");
        String ownershipSearch = ownershipIndex >= 0 ? raw.substring(ownershipIndex) : raw;
        Matcher ownership = Pattern.compile("ownership\\s+([-0-9.eE\\s]+)").matcher(ownershipSearch);
        JSONArray values = null;
        // The last fully parsable ownership block of board size wins.
        while (ownership.find()) {
            String[] parts = ownership.group(1).trim().split("\\s+");
            // Only a block with exactly boardSize² numbers counts (361 on 19x19); blocks of any
            // other length, or with unparsable tokens, are ignored.
            if (parts.length != boardSize * boardSize) continue;
            JSONArray parsed = new JSONArray();
            boolean ok = true;
            for (String part : parts) {
                try { parsed.put(Double.parseDouble(part)); }
                catch (NumberFormatException e) { ok = false; break; }
            }
            if (ok) values = parsed;
        }
        // Winrate and scoreLead default to the best move's values and are replaced by values found
        // on the rootInfo line, in either "key": value or key value form.
        JSONObject rootInfo = new JSONObject();
        rootInfo.put("currentPlayer", player);
        rootInfo.put("winrate", best.optDouble("winrate", 0.5));
        rootInfo.put("scoreLead", best.optDouble("scoreLead", 0));
        rootInfo.put("visits", best.optInt("visits", visits));
        if (values != null) rootInfo.put("ownership", values);
        int rootInfoIndex = raw.lastIndexOf("rootInfo");
        if (rootInfoIndex >= 0) {
            int lineEnd = raw.indexOf('\n', rootInfoIndex);
            String line = lineEnd > rootInfoIndex ? raw.substring(rootInfoIndex, lineEnd) : raw.substring(rootInfoIndex);
            Matcher root = Pattern.compile("\"winrate\"\\s*:\\s*([0-9.]+)|winrate\\s*[:=]?\\s*([0-9.]+)").matcher(line);
            if (root.find()) rootInfo.put("winrate", Double.parseDouble(root.group(root.group(1) == null ? 2 : 1)));
            Matcher rootScore = Pattern.compile("\"scoreLead\"\\s*:\\s*(-?[0-9.]+)|scoreLead\\s*[:=]?\\s*(-?[0-9.]+)").matcher(line);
            if (rootScore.find()) rootInfo.put("scoreLead", Double.parseDouble(rootScore.group(rootScore.group(1) == null ? 2 : 1)));
        }

        JSONObject response = new JSONObject();
        response.put("rootInfo", rootInfo);
        response.put("moveInfos", moveInfos);
        // turnNumber counts only the moves, not the handicap stones.
        response.put("turnNumber", moves.length());
        return response;
    }

    /**
     * Writes one query line and reads one response line. Since analysisWorker allows one query at
     * a time, the next line is taken to be this query's answer. A timeout kills the process. A
     * null line means the engine exited, and its stderr tail goes into the error. A response with
     * an "error" key becomes an IOException.
     */
    private JSONObject analysisQuery(JSONObject config, long timeoutMs) throws Exception {
        if (!analysisRunning || !alive(analysisProcess) || analysisWriter == null || analysisReader == null) throw new IOException("分析引擎未运行");
        long queryStarted = System.currentTimeMillis();
        BufferedWriter writer = analysisWriter;
        BufferedReader reader = analysisReader;
        synchronized (this) {
            writer.write(config.toString());
            writer.write("\n");
            writer.flush();
        }
        Future<String> future = io.submit(() -> reader.readLine());
        String line;
        try { line = future.get(timeoutMs, TimeUnit.MILLISECONDS); Log.i("KataGoTiming", "query " + (System.currentTimeMillis() - queryStarted) + "ms visits=" + config.optInt("maxVisits") + " weight=" + (analysisWeight == null ? "?" : analysisWeight.getName())); }
        catch (TimeoutException e) { future.cancel(true); killAnalysisProcess(); throw new IOException("分析超时", e); }
        catch (ExecutionException e) { Throwable cause = e.getCause(); throw new IOException(cause == null || cause.getMessage() == null ? "分析读取失败" : cause.getMessage(), cause); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("分析被中断", e); }
        if (line == null) {
            String tail = analysisErrorTail();
            killAnalysisProcess();
            throw new IOException("分析引擎已退出" + (tail.length() == 0 ? "" : "：" + tail));
        }
        JSONObject result = new JSONObject(line);
        if (result.has("error")) throw new IOException(result.optString("error", "分析返回错误"));
        return result;
    }

    /**
     * Returns the last 8 stderr lines of the analysis engine, trimmed and cut to the final 1000
     * characters.
     */
    private String analysisErrorTail() {
        StringBuilder builder = new StringBuilder();
        synchronized (analysisStderr) {
            for (int i = Math.max(0, analysisStderr.size() - 8); i < analysisStderr.size(); i++) {
                if (builder.length() > 0) builder.append('\n');
                builder.append(analysisStderr.get(i));
            }
        }
        String text = builder.toString().trim();
        return text.length() > 1000 ? text.substring(text.length() - 1000) : text;
    }

    /**
     * Fields are cleared before the process is destroyed, so other threads immediately see
     * analysis as not running. destroy is called, the process is polled every 30 ms for up to 800
     * ms, and destroy is called again if it is still alive. The backend and weight are cleared
     * only by stopAnalysis.
     */
    private void killAnalysisProcess() {
        Process current = analysisProcess;
        analysisProcess = null;
        analysisWriter = null;
        analysisReader = null;
        analysisRunning = false;
        if (current == null) return;
        try {
            current.destroy();
            long until = System.currentTimeMillis() + 800;
            while (alive(current) && System.currentTimeMillis() < until) Thread.sleep(30);
            if (alive(current)) current.destroy();
        } catch (Exception ignored) { current.destroy(); }
    }

    /**
     * Unlike killProcess alone, this also clears the backend and loaded weight, so status stops
     * reporting an engine.
     */
    private void stopEngine() {
        killProcess();
        running = false;
        backend = "";
        loadedWeight = null;
    }

    /**
     * Clears the GTP move cache and the applied parameters, so the next generate rebuilds the
     * board and resends visits. destroy is called, the process is polled every 40 ms for up to 1.2
     * s, and destroy is called again if it is still alive.
     */
    private void killProcess() {
        Process current = process;
        process = null;
        engineIn = null;
        stdoutReader = null;
        running = false;
        gtpSignature = "";
        gtpMoves.clear();
        gtpMoveCount = 0;
        configuredVisits = 0;
        maxTimeConfigured = 0;
        if (current == null) return;
        try {
            current.destroy();
            long until = System.currentTimeMillis() + 1200;
            while (alive(current) && System.currentTimeMillis() < until) Thread.sleep(40);
            if (alive(current)) current.destroy();
        } catch (Exception ignored) { current.destroy(); }
    }

    private static boolean alive(Process process) {
        if (process == null) return false;
        // exitValue throws IllegalThreadStateException while the process is running, so an
        // exception here means it is alive.
        try { process.exitValue(); return false; }
        catch (IllegalThreadStateException e) { return true; }
    }

    /**
     * Returns the last 10 play-engine stderr lines, trimmed and cut to the final 1400 characters.
     */
    private String stderrTail() {
        synchronized (processStderr) {
            int from = Math.max(0, processStderr.size() - 10);
            StringBuilder builder = new StringBuilder();
            for (int i = from; i < processStderr.size(); i++) {
                if (builder.length() > 0) builder.append('\n');
                builder.append(processStderr.get(i));
            }
            String text = builder.toString().trim();
            return text.length() > 1400 ? text.substring(text.length() - 1400) : text;
        }
    }

    private static int exitCode(Process process) {
        // Returns -1 when the process hasn't exited or the exit value can't be read.
        try { return process.exitValue(); } catch (Exception e) { return -1; }
    }

    /**
     * Looks for the file in the app's native library directory and returns null when it is absent
     * or the lookup throws.
     */
    private File nativeFile(String soName) {
        try {
            File out = new File(context.getApplicationInfo().nativeLibraryDir, soName);
            return out.isFile() ? out : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Files not listed in WeightManager show their own file name; idFor reports them as "custom".
     */
    private String labelFor(File file) {
        WeightManager.Weight item = WeightManager.byFileName(file.getName());
        return item == null ? file.getName() : item.label;
    }

    private String idFor(File file) {
        WeightManager.Weight item = WeightManager.byFileName(file.getName());
        return item == null ? "custom" : item.id;
    }

    /**
     * Whole values print without decimals and others with one decimal, using Locale.US so the
     * separator is a dot: 7.0 gives "7" and 7.5 gives "7.5".
     */
    private String trimKomi(double value) {
        if (value == Math.rint(value)) return String.format(Locale.US, "%.0f", value);
        return String.format(Locale.US, "%.1f", value);
    }

    private void emitStatus() { sink.emit(statusJson()); }

    /**
     * Sends the command, lets the engine search for searchMs, then sends "stop". The reader
     * collects every line up to a blank line, dropping a leading '=' from each. Any failure
     * cancels the read but leaves the process running.
     */
    private String commandWithStop(String cmd, long searchMs, long readTimeout) throws Exception {
        Process current = process; BufferedWriter writer = engineIn; BufferedReader reader = stdoutReader;
        if (current == null || writer == null || reader == null || !alive(current)) throw new IOException("引擎未运行");
        synchronized (this) { writer.write(cmd); writer.write("\n"); writer.flush(); }
        Future<String> future = io.submit(() -> { StringBuilder output = new StringBuilder(); String line;
            while ((line = reader.readLine()) != null) { if (line.length() == 0) break; if (line.startsWith("=")) line = line.substring(1).trim(); if (line.length() > 0) output.append(line).append('\n'); } return output.toString(); });
        try { Thread.sleep(searchMs); synchronized (this) { writer.write("stop"); writer.write("\n"); writer.flush(); } return future.get(readTimeout, TimeUnit.MILLISECONDS); }
        catch (Exception e) { future.cancel(true); throw e; }
    }

    /**
     * Scans the stderr tail from newest to oldest for "winrate " followed by digits, dots or minus
     * signs. The first one that parses wins. Example: "... winrate 0.5432 ..." gives 0.5432. A
     * token that doesn't parse moves the search to older lines, and -1 means none was found.
     */
    private double selectedWinrate() {
        List<String> lines = processStderr; if (lines == null) return -1;
        synchronized (lines) { for (int i = lines.size() - 1; i >= 0; --i) { String line = lines.get(i); int pos = line.indexOf("winrate "); if (pos >= 0) { int from = pos + 8, to = from; while (to < line.length() && ((line.charAt(to) >= '0' && line.charAt(to) <= '9') || line.charAt(to) == '.' || line.charAt(to) == '-')) to++; try { return Double.parseDouble(line.substring(from, to)); } catch (Exception ignored) { } } } return -1; }
    }

    /**
     * lastLog gets the message followed by the play engine's stderr tail. A null message is sent
     * as a generic engine-error text.
     */
    private void emitMoveError(int token, String code, String message) {
        String log = stderrTail(); lastLog = (message == null ? "" : message) + (log.length() == 0 ? "" : "\n" + log);
        try { JSONObject error = new JSONObject(); error.put("type", "move"); error.put("ok", false); error.put("token", token); error.put("code", code); error.put("error", message == null ? "引擎错误" : message); sink.emit(error.toString()); } catch (Exception ignored) { }
    }

    /**
     * Backslashes are escaped first, so the ones added for quotes and newlines aren't doubled.
     * Other control characters pass through unchanged.
     */
    private static String escape(String text) {
        if (text == null) return "";
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
