/*
 * Callback used when a receipt is queued without one; all three events are accepted and ignored.
 */
package com.belnelor.meposconnect;

class StubPrinterCallback implements MePOSPrinterCallback {

    @Override
    public void onPrinterStarted(MePOSConnectionType mePOSConnectionType, String ipAddress) {

    }

    @Override
    public void onPrinterCompleted(MePOSConnectionType mePOSConnectionType, String ipAddress) {

    }

    @Override
    public void onPrinterError(MePOSException exception) {

    }

}
