package com.belnelor.meposconnect;

/**
 * Receives the progress of a print job queued with MePOS.print.
 */
public interface MePOSPrinterCallback {

    void onPrinterStarted(MePOSConnectionType mePOSConnectionType, String ipAddress);

    void onPrinterCompleted(MePOSConnectionType mePOSConnectionType, String ipAddress);

    void onPrinterError(MePOSException exception);
}
