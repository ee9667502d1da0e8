/*
 * Declares a callback for configuration progress, whose one method receives a step number from one
 * to five with a message.
 */
package com.belnelor.meposconnect;

public interface MePOSConfigurationCallback {
    /* CONSTS */
    int STEP_INIT_COMMAND_MODE = 1;
    int STEP_SENDING_CONFIG = 2;
    int STEP_REBOOTING = 3;
    int STEP_INIT_NORMAL_MODE = 4;
    int STEP_WAITING_COMPLETE = 5;

    void onConfigurationProgress(int progressStep, String message);
}
