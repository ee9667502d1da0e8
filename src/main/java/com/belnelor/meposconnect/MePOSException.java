package com.belnelor.meposconnect;

/**
 * Raised when a MePOS operation cannot be carried out.
 */
public class MePOSException extends Exception {

    public MePOSException(String message) {
        super(message);
    }
}
