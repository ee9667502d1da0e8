/*
 * Mutable holder for a status message plus a primary and a secondary progress value, and
 * FirmwareUpdater creates one for each instance. Fields can be set one at a time or chained, e.g.
 * new FirmwareUpdaterProgress().withMessage(m).withProgress(40).
 */
package com.belnelor.meposconnect.ota;

/**
 * <p><b>Class Description: </b>This class exists to provide feedback to the user on progress.</p>
 *
 * <p><b>Use Statement: </b>{@link FirmwareUpdater} provides this class.
 */
public class FirmwareUpdaterProgress {

    /**
     * Null until a message is set; neither progress value has an enforced range, and both start at
     * 0.
     */
    private String message;
    private int progress;
    private int secondaryProgress;

    public String getMessage() {
        return message;
    }

    public int getProgress() {
        return progress;
    }

    public int getSecondaryProgress() {
        return secondaryProgress;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setSecondaryProgress(int secondaryProgress) {
        this.secondaryProgress = secondaryProgress;
    }

    /**
     * Same as setMessage but returns this so calls can be chained.
     */
    public FirmwareUpdaterProgress withMessage(String message) {
        this.message = message;
        return this;
    }

    public FirmwareUpdaterProgress withProgress(int progress) {
        this.progress = progress;
        return this;
    }

    public FirmwareUpdaterProgress withSecondaryProgress(int secondaryProgress) {
        this.secondaryProgress = secondaryProgress;
        return this;
    }
}
