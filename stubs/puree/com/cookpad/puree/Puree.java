/*
 * Stand-in for Puree (com.cookpad.puree), the buffered log library that library4cloud sends its
 * logs through; no registry here serves it. Written from its callers in this project.
 */
package com.cookpad.puree;

public class Puree {
    private static PureeLogger logger;

    public static synchronized void initialize(PureeConfiguration configuration) {
        logger = configuration.createPureeLogger();
    }

    public static synchronized void send(PureeLog log) {
        if (logger == null) {
            throw new IllegalStateException("Puree is not initialized.");
        }
        logger.send(log);
    }
}
