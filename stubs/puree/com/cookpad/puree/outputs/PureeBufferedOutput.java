/*
 * Stand-in for Puree (com.cookpad.puree), the buffered log library that library4cloud sends its
 * logs through; no registry here serves it. Written from its callers in this project.
 */
package com.cookpad.puree.outputs;

import com.cookpad.puree.PureeFilter;
import com.cookpad.puree.PureeLogger;
import com.cookpad.puree.async.AsyncResult;
import com.cookpad.puree.storage.PureeSQLiteStorage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An output that keeps received logs in storage until flush emits them in batches.
 */
public abstract class PureeBufferedOutput {
    protected OutputConfiguration conf;
    protected PureeSQLiteStorage storage;
    private final List<PureeFilter> filters = new ArrayList<>();

    public PureeBufferedOutput withFilters(PureeFilter... filters) {
        for (PureeFilter filter : filters) {
            this.filters.add(filter);
        }
        return this;
    }

    public void initialize(PureeLogger logger) {
        storage = logger.getStorage();
        conf = configure(new OutputConfiguration());
    }

    public abstract String type();

    public OutputConfiguration configure(OutputConfiguration conf) {
        return conf;
    }

    public abstract void receive(JsonObject log);

    public abstract void flush();

    public abstract void emit(JsonArray logs, AsyncResult result);

    public abstract void emit(JsonObject log);

    /**
     * Runs the filters in order; null as soon as one drops the log.
     */
    protected JsonObject applyFilters(JsonObject log) {
        JsonObject filtered = log;
        for (PureeFilter filter : filters) {
            filtered = filter.apply(filtered);
            if (filtered == null) {
                return null;
            }
        }
        return filtered;
    }
}
