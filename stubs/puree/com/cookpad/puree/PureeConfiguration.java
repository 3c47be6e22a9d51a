/*
 * Stand-in for Puree (com.cookpad.puree), the buffered log library that library4cloud sends its
 * logs through; no registry here serves it. Written from its callers in this project.
 */
package com.cookpad.puree;

import android.content.Context;

import com.cookpad.puree.outputs.PureeBufferedOutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Which outputs receive the logs of each class.
 */
public class PureeConfiguration {
    private final Context context;
    private final Map<Class<?>, List<PureeBufferedOutput>> outputs = new HashMap<>();

    public PureeConfiguration(Context context) {
        this.context = context;
    }

    public PureeConfiguration register(Class<? extends PureeLog> logClass, PureeBufferedOutput output) {
        List<PureeBufferedOutput> list = outputs.get(logClass);
        if (list == null) {
            list = new ArrayList<>();
            outputs.put(logClass, list);
        }
        list.add(output);
        return this;
    }

    PureeLogger createPureeLogger() {
        return new PureeLogger(context, outputs);
    }
}
