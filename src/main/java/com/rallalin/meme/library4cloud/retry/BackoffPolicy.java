/*
 * Computes randomized retry delays that grow with the attempt count and tracks how many attempts
 * remain against a fixed maximum.
 */
package com.rallalin.meme.library4cloud.retry;

import java.util.Random;

public class BackoffPolicy {
    private final int baseDelay;
    private final int maxAttempts;
    private int attemptCount = 0;

    public BackoffPolicy(int baseDelay, int maxAttempts) {
        this.baseDelay = baseDelay;
        this.maxAttempts = maxAttempts;
    }

    public boolean hasRemainingAttempts() {
        return maxAttempts - attemptCount > 0;
    }

    public void incrementAttempts() {
        ++ attemptCount;
    }

    public void resetAttempts() {
        attemptCount = 0;
    }

    /**
     * Picks a random value in [baseDelay/2, baseDelay] and multiplies it by attemptCount+1; with
     * baseDelay 1000 and two attempts counted this gives 1500 to 3000.
     */
    public long nextDelay() {
        if (attemptCount == 0) {
            return randomBetween(baseDelay / 2, baseDelay);
        }
        else {
            return randomBetween(baseDelay / 2, baseDelay) * (attemptCount + 1);
        }
    }


    private int randomBetween(int min, int max) {
        Random random = new Random();
        return min + random.nextInt(max-min+1);
    }

}
