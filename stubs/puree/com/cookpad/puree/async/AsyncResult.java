/*
 * Stand-in for Puree (com.cookpad.puree), the buffered log library that library4cloud sends its
 * logs through; no registry here serves it. Written from its callers in this project.
 */
package com.cookpad.puree.async;

/**
 * Told by an output whether the logs it emitted were sent.
 */
public interface AsyncResult {
    void success();

    void fail();
}
