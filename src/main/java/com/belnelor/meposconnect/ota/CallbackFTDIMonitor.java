/*
 * Callback interface that hands a listener the raw bytes of a read response.
 */
package com.belnelor.meposconnect.ota;

public interface CallbackFTDIMonitor {
    void onReadResponse(byte[] readBytes);
}
