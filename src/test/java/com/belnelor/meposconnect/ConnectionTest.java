package com.belnelor.meposconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConnectionTest {

    @Test
    void wifiInstanceReachesTheUnit() {
        MePOS mePOS = StandIn.wifi();

        assertTrue(mePOS.isMePOSConnected());
        assertEquals(StandIn.SERIAL_NUMBER, mePOS.getSerialNumber());
    }

    @Test
    void usbInstanceReachesTheUnit() {
        MePOS mePOS = new MePOS(MePOSConnectionType.USB);

        assertEquals(MePOSConnectionManager.STATUS_CONNECTED_USB, mePOS.getConnectionManager().getConnectionStatus());
        assertTrue(mePOS.isMePOSConnected());
        assertEquals(StandIn.SERIAL_NUMBER, mePOS.getSerialNumber());
    }
}
