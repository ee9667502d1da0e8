/*
 * Checked exception that signals that opening channels failed, with or without a message.
 */
package com.belnelor.meposconnect.exceptions;

public class OpenChannelsFailedException extends Exception {
    public OpenChannelsFailedException() {
    }

    public OpenChannelsFailedException(String message) {
        super(message);
    }
}
