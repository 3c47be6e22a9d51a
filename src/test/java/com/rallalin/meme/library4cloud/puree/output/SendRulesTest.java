package com.rallalin.meme.library4cloud.puree.output;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.rallalin.meme.library4cloud.retry.BackoffPolicy;

import java.io.IOException;

import org.junit.Test;

/**
 * Which send errors keep the logs for another try, and how far apart the tries are.
 */
public class SendRulesTest {

    @Test
    public void ioAndCloudErrorsAreRetriedOthersAreNot() {
        assertTrue(new ExceptionInfo(new IOException("timeout")).isRetryable());
        AmazonServiceException expired = new AmazonServiceException("The security token has expired");
        expired.setErrorCode("ExpiredToken");
        ExceptionInfo expiredInfo = new ExceptionInfo(expired);
        assertTrue(expiredInfo.isRetryable());
        assertTrue(expiredInfo.isCredentialExpired());
        ExceptionInfo clientInfo = new ExceptionInfo(new AmazonClientException("unreachable"));
        assertTrue(clientInfo.isRetryable());
        assertFalse(clientInfo.isCredentialExpired());
        assertFalse(new ExceptionInfo(new IllegalStateException("bad log")).isRetryable());
    }

    @Test
    public void triesBackOffUntilTheyRunOut() {
        BackoffPolicy backoff = new BackoffPolicy(1000, 2);
        long first = backoff.nextDelay();
        assertTrue(first >= 500 && first <= 1000);
        backoff.incrementAttempts();
        long second = backoff.nextDelay();
        assertTrue(second >= 1000 && second <= 2000);
        backoff.incrementAttempts();
        assertFalse(backoff.hasRemainingAttempts());
        backoff.resetAttempts();
        assertTrue(backoff.hasRemainingAttempts());
        assertTrue(backoff.nextDelay() <= 1000);
    }
}
