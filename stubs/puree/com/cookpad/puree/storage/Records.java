/*
 * Stand-in for Puree (com.cookpad.puree), the buffered log library that library4cloud sends its
 * logs through; no registry here serves it. Written from its callers in this project.
 */
package com.cookpad.puree.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored logs selected for one emit, with their row ids for the delete that follows.
 */
public class Records {
    final List<Long> ids = new ArrayList<>();
    private final JsonArray logs = new JsonArray();

    void add(long id, JsonObject log) {
        ids.add(id);
        logs.add(log);
    }

    public boolean isEmpty() {
        return ids.isEmpty();
    }

    public JsonArray getJsonLogs() {
        return logs;
    }
}
