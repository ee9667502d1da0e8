/*
 * Names the error kinds a MePOS error notification can carry, each with a fixed human-readable
 * text that getDescription returns unchanged.
 */
package com.belnelor.meposconnect;

/**
 * Errors that the MePOS reports in an error notification.
 */
public enum MePOSErrorCode {
    NOT_IMPLEMENTED("Command not implemented"),
    LENGTH_INCORRECT("Message length incorrect"),
    UNACCEPTED_VALUE("Value not accepted"),
    NOT_ACCEPTED("Command not accepted"),
    DATA_UNAVAILABLE("Data unavailable"),
    FAILURE("Failure"),
    UNKNOWN("Unknown error");

    /**
     * Set once by the constructor; every shown constant passes a non-null text.
     */
    private final String description;

    MePOSErrorCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
