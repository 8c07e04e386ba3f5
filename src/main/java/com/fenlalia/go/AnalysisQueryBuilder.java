/*
 * Turns the page's move and handicap JSON strings into a KataGo analysis query. Each "B:D4" style
 * string becomes a two-element array, handicap points become black initial stones, and fixed
 * settings are added: Chinese rules, a square board, ownership output and no root noise. JSON
 * parse errors are passed on to the caller.
 */
package com.fenlalia.go;

import org.json.JSONArray;
import org.json.JSONObject;

/** KataGo analysis JSON query builder. */
final class AnalysisQueryBuilder {
    private AnalysisQueryBuilder() {}

    static JSONObject build(String id, String movesJson, int boardSize, double komi,
                            int maxVisits, String handicapStonesJson) throws Exception {
        // A null moves string counts as an empty array, but an empty moves string is not treated
        // that way and fails to parse. Handicap accepts both null and an empty string.
        JSONArray moves = new JSONArray(movesJson == null ? "[]" : movesJson);
        JSONArray handicapStones = new JSONArray(handicapStonesJson == null || handicapStonesJson.length() == 0
                ? "[]" : handicapStonesJson);

        JSONObject query = new JSONObject();
        query.put("id", id == null ? "review" : id);

        JSONArray movesArray = new JSONArray();
        for (int i = 0; i < moves.length(); i++) {
            String item = moves.getString(i);
            int colon = item.indexOf(':');
            // The color is the part before the first colon: "W:C4" becomes ["W","C4"]. An item
            // with no colon, or one starting with a colon such as ":C4", is dropped without any
            // error.
            if (colon > 0) {
                JSONArray move = new JSONArray();
                move.put(item.substring(0, colon));
                move.put(item.substring(colon + 1));
                movesArray.put(move);
            }
        }
        query.put("moves", movesArray);

        if (handicapStones.length() > 0) {
            JSONArray initialStones = new JSONArray();
            for (int i = 0; i < handicapStones.length(); i++) {
                JSONArray stone = new JSONArray();
                stone.put("B");
                stone.put(handicapStones.getString(i));
                initialStones.put(stone);
            }
            query.put("initialStones", initialStones);
            // When handicap stones are given, White is set to move first.
            query.put("initialPlayer", "W");
        }

        query.put("rules", "chinese");
        query.put("komi", komi);
        query.put("boardXSize", boardSize);
        query.put("boardYSize", boardSize);
        // Clamps visits to the range 1–3000. For example, 0 becomes 1 and 5000 becomes 3000.
        query.put("maxVisits", Math.max(1, Math.min(3000, maxVisits)));
        query.put("includeOwnership", true);

        JSONObject overrides = new JSONObject();
        overrides.put("rootNoiseEnabled", false);
        query.put("overrideSettings", overrides);
        return query;
    }
}
