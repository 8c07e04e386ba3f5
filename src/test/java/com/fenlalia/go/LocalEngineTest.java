package com.fenlalia.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local jobs, through AiBridge and KataGoManager to the KataGo stand-in in stubs/katago. */
@RunWith(RobolectricTestRunner.class)
public class LocalEngineTest {
    private App app;

    @After
    public void close() {
        if (app != null) app.controller.destroy();
    }

    @Test
    public void playsAndContinuesFromTheCachedLine() throws Exception {
        app = new App();
        app.importWeight();
        app.ai().genmove("B", "[]", 9, 7.5, 50, "[]", 1);
        JSONObject first = app.next("move");
        assertTrue(first.toString(), first.getBoolean("ok"));
        assertEquals(1, first.getInt("token"));
        String engine = first.getString("move");
        assertTrue(engine, engine.matches("[A-HJ][1-9]"));
        String human = engine.equals("E5") ? "C3" : "E5";
        app.ai().genmove("B", new JSONArray().put("B:" + engine).put("W:" + human).toString(), 9, 7.5, 50, "[]", 2);
        JSONObject second = app.next("move");
        assertTrue(second.toString(), second.getBoolean("ok"));
        assertEquals(2, second.getInt("token"));
        assertFalse(second.getString("move").equals(engine) || second.getString("move").equals(human));
    }

    @Test
    public void playWithoutWeightAsksForOne() throws Exception {
        app = new App();
        app.ai().genmove("B", "[]", 9, 7.5, 50, "[]", 1);
        JSONObject move = app.next("move");
        assertFalse(move.getBoolean("ok"));
        assertEquals("need_weight", move.getString("code"));
    }

    @Test
    public void reviewsAGame() throws Exception {
        app = new App();
        app.importWeight();
        app.ai().analyze("r1", 9, 7.5, 20, "[\"B:E5\",\"W:C3\"]", "[]");
        JSONObject review = app.next("review");
        assertTrue(review.toString(), review.getBoolean("ok"));
        assertEquals("r1", review.getString("id"));
        assertTrue(review.getJSONArray("moveInfos").length() > 0);
        assertEquals("B", review.getJSONObject("rootInfo").getString("currentPlayer"));
        assertEquals(81, review.getJSONArray("ownership").length());
    }

    @Test
    public void analysesAPositionAndOnlyTheAllowedMoves() throws Exception {
        app = new App();
        app.importWeight();
        app.ai().analyzeBoard("p1", 9, 7.5, 10, "[[\"B\",\"E5\"],[\"W\",\"C3\"]]", "W");
        JSONObject review = app.next("review");
        assertTrue(review.toString(), review.getBoolean("ok"));
        assertEquals("p1", review.getString("id"));
        assertEquals("W", review.getJSONObject("rootInfo").getString("currentPlayer"));
        app.ai().analyzeBoardIn("p2", 9, 7.5, 10, "[[\"B\",\"E5\"]]", "W",
                "[{\"player\":\"W\",\"moves\":[\"C3\",\"D3\"],\"untilDepth\":1}]");
        JSONObject local = app.next("review");
        assertEquals("p2", local.getString("id"));
        JSONArray infos = local.getJSONArray("moveInfos");
        assertTrue(infos.length() > 0);
        for (int i = 0; i < infos.length(); i++) {
            assertTrue(infos.getJSONObject(i).getString("move").matches("C3|D3"));
        }
    }

    @Test
    public void prewarmStartsTheProcessesAndWeightChangesStopPlay() throws Exception {
        app = new App();
        app.importWeight();
        app.ai().prewarm();
        app.ai().prewarmPlay();
        JSONObject status = app.until(s -> s.optBoolean("running") && s.optBoolean("analysisRunning"));
        assertEquals("Eigen", status.getString("backend"));
        app.ai().useWeight("b15c192");
        app.until(s -> !s.optBoolean("running"));
        app.ai().prewarmPlay();
        app.until(s -> s.optBoolean("running"));
        app.ai().useCustom(true);
        app.until(s -> !s.optBoolean("running"));
    }

    @Test
    public void cancelVoidsAQueuedMoveAndShutdownEndsTheProcesses() throws Exception {
        app = new App();
        app.importWeight();
        app.ai().prewarm();
        app.ai().prewarmPlay();
        app.ai().genmove("W", "[]", 9, 7.5, 50, "[]", 3);
        app.ai().cancel();
        JSONObject move = app.next("move");
        assertFalse(move.getBoolean("ok"));
        assertEquals("cancelled", move.getString("code"));
        app.ai().prewarmPlay();
        app.until(s -> s.optBoolean("running") && s.optBoolean("analysisRunning"));
        assertTrue(App.enginesAlive());
        app.ai().shutdown();
        App shutDown = app;
        app = null;
        shutDown.until(s -> !s.optBoolean("running") && !s.optBoolean("analysisRunning"));
        App.awaitEnginesEnded();
    }

    @Test
    public void gtpErrorBecomesAMoveError() throws Exception {
        app = new App();
        app.importWeight();
        app.ai().genmove("B", "[\"B:E5\",\"W:E5\"]", 9, 7.5, 50, "[]", 4);
        JSONObject move = app.next("move");
        assertFalse(move.getBoolean("ok"));
        assertEquals(4, move.getInt("token"));
        assertTrue(move.getString("error"), move.getString("error").contains("illegal move"));
        app.ai().genmove("B", "[\"B:E5\",\"W:C3\"]", 9, 7.5, 50, "[]", 5);
        JSONObject next = app.next("move");
        assertTrue(next.toString(), next.getBoolean("ok"));
    }

    @Test
    public void queryBuilderRules() throws Exception {
        JSONObject query = AnalysisQueryBuilder.build("q", "[\"B:D4\",\"W:pass\",\"C3\",\":C4\"]", 19, 6.5, 0, "[\"Q16\",\"D16\"]");
        assertEquals("[[\"B\",\"D4\"],[\"W\",\"pass\"]]", query.getJSONArray("moves").toString());
        assertEquals("[[\"B\",\"Q16\"],[\"B\",\"D16\"]]", query.getJSONArray("initialStones").toString());
        assertEquals("W", query.getString("initialPlayer"));
        assertEquals(1, query.getInt("maxVisits"));
        assertEquals(3000, AnalysisQueryBuilder.build(null, null, 9, 7.5, 5000, "").getInt("maxVisits"));
        assertFalse(AnalysisQueryBuilder.build(null, null, 9, 7.5, 50, null).has("initialPlayer"));
        assertNotEquals(null, AnalysisQueryBuilder.build(null, null, 9, 7.5, 50, null).optString("id", null));
    }
}
