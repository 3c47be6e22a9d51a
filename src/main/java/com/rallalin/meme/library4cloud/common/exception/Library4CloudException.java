/*
 * Unchecked exception that carries an error code and a description as two separate fields, exposed
 * through getters and joined in toString.
 */
package com.rallalin.meme.library4cloud.common.exception;

public class Library4CloudException extends RuntimeException {
    private String error;
    private String errorDescription;

    /**
     * No message is passed to the superclass, so getMessage() returns null; both values can only
     * be read through the getters and toString.
     */
    public Library4CloudException(String error, String errorDescription) {
        this.error = error;
        this.errorDescription = errorDescription;
    }

    @Override
    public String toString() {
        return "Library4CloudException(" +
                "error=" + getError() +
                ", errorDescription=" + getErrorDescription() +
                ")";
    }

    public String getError() {
        return this.error;
    }

    public String getErrorDescription() {
        return this.errorDescription;
    }
}
