/*
 * An IOException subtype that carries an ErrorType category with its message, thrown by
 * HttpApiClient for rejected statuses and empty bodies.
 */
package com.rallalin.meme.library4cloud.http;

import java.io.IOException;

public class HttpApiException extends IOException {
    enum ErrorType {
        Unknown,
        EmptyBody,
        ServerError,
        ClientError,
        UnsupportedHttpStatus,
    }

    private ErrorType errorType;

    public HttpApiException(ErrorType errorType, String detailMessage) {
        super(detailMessage);
        this.errorType = errorType;
    }
}
