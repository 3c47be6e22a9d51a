/*
 * Stand-in for Puree (com.cookpad.puree), the buffered log library that library4cloud sends its
 * logs through; no registry here serves it. Written from its callers in this project.
 */
package com.cookpad.puree;

/**
 * A log that Puree writes as JSON through Gson, field by field.
 */
public interface PureeLog {
}
