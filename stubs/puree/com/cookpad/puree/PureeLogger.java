/*
 * Stand-in for Puree (com.cookpad.puree), the buffered log library that library4cloud sends its
 * logs through; no registry here serves it. Written from its callers in this project.
 */
package com.cookpad.puree;

import android.content.Context;

import com.cookpad.puree.outputs.PureeBufferedOutput;
import com.cookpad.puree.storage.PureeSQLiteStorage;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Turns each sent log into a JsonObject and hands it to the outputs registered for its class.
 * Outputs share one storage and one background thread.
 */
public class PureeLogger {
    private final Gson gson = new Gson();
    private final Map<Class<?>, List<PureeBufferedOutput>> outputs;
    private final PureeSQLiteStorage storage;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    PureeLogger(Context context, Map<Class<?>, List<PureeBufferedOutput>> outputs) {
        this.outputs = outputs;
        this.storage = new PureeSQLiteStorage(context);
        for (List<PureeBufferedOutput> list : outputs.values()) {
            for (PureeBufferedOutput output : list) {
                output.initialize(this);
            }
        }
    }

    void send(PureeLog log) {
        List<PureeBufferedOutput> list = outputs.get(log.getClass());
        if (list == null) {
            return;
        }
        for (PureeBufferedOutput output : list) {
            output.receive(gson.toJsonTree(log).getAsJsonObject());
        }
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public PureeSQLiteStorage getStorage() {
        return storage;
    }
}
