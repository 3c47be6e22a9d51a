/*
 * Classifies an exception once, in the constructor, into a fixed message, a retry flag and a
 * credential-expiry flag that callers read through getters. The checks run in a fixed order and
 * the first match wins. Only an AWS service exception that passes the token check is marked as
 * expired credentials, and everything unmatched is not retryable.
 */
package com.rallalin.meme.library4cloud.puree.output;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.rallalin.meme.library4cloud.http.HttpApiException;

import java.io.IOException;

/**
 * 例外の種類を判定し、メッセージと再試行可否を保持するクラス。
 */
class ExceptionInfo {
    private String message;
    private boolean retryable;
    private boolean credentialExpired;
    private Exception error;

    public ExceptionInfo(Exception error) {
        this.error = error;
        // HttpApiException is tested before IOException because it is a subclass of it; reversing
        // the order would hide the API-specific message.
        if (isApiError()) {
            message = "APIのHTTP接続でサーバエラーが発生しました。";
            retryable = true;
            credentialExpired = false;
        } else if (isIoError()) {
            message = "HTTP接続でサーバエラーが発生しました。";
            retryable = true;
            credentialExpired = false;
        } else if (isExpiredToken()) {
            message = "AWSセキュリティトークンの有効期限切れです。";
            retryable = true;
            credentialExpired = true;
        } else if (isAwsClientError()) {
            message = "AWSのHTTP接続でサーバエラーが発生しました。";
            retryable = true;
            credentialExpired = false;
        } else {
            message = "復旧不可のエラーが発生しました。";
            retryable = false;
            credentialExpired = false;
        }
    }

    private boolean isIoError() {
        return  this.error instanceof IOException;
    }

    private boolean isExpiredToken() {
        if (!(this.error instanceof AmazonServiceException)) {
            return false;
        }
        AmazonServiceException ex = (AmazonServiceException) this.error;
        String message = ex.getMessage();
        // A match in either the message text or the error code counts. For example, error code
        // InvalidToken with a message lacking ExpiredToken still returns true.
        if (message != null && message.indexOf("ExpiredToken") >= 0) {
            return true;
        }
        String errorCode = ex.getErrorCode();
        if (errorCode != null && (errorCode.equals("UnrecognizedClientException") ||
                errorCode.equals("ExpiredToken") || errorCode.equals("InvalidToken"))) {
            return true;
        }
        return false;
    }

    private boolean isAwsClientError() {
        return this.error instanceof AmazonClientException;
    }

    private boolean isApiError() {
        return this.error instanceof HttpApiException;
    }

    public Exception getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public boolean isCredentialExpired() {
        return credentialExpired;
    }
}
