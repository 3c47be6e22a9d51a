/*
 * Stand-in for Puree (com.cookpad.puree), the buffered log library that library4cloud sends its
 * logs through; no registry here serves it. Written from its callers in this project.
 */
package com.cookpad.puree;

import com.google.gson.JsonObject;

/**
 * Changes a log before it is stored; returning null drops it.
 */
public interface PureeFilter {
    JsonObject apply(JsonObject log);
}
