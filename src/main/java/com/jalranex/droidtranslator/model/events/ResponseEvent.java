package com.jalranex.droidtranslator.model.events;

/**
 * Base of the events that report the outcome of a request: whether it failed and, if so, why.
 */
public abstract class ResponseEvent {

    private final boolean isError;

    private final String errorMessage;

    public ResponseEvent(boolean isError, String errorMessage) {
        this.isError = isError;
        this.errorMessage = errorMessage;
    }

    public boolean isError() {
        return isError;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
