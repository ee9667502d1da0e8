package com.belnelor.meposconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnelor.meposconnect.connection.AbstractConnectionManager;
import com.belnelor.meposconnect.connection.MePOSConnectionFactory;
import com.belnelor.meposconnect.log.MockLogger;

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

    @Test
    void newerInstanceClosesTheOlderOne() {
        MePOS older = new MePOS(MePOSConnectionType.USB);
        assertTrue(older.isMePOSConnected());

        MePOS newer = new MePOS(MePOSConnectionType.USB);

        assertFalse(older.isMePOSConnected());
        assertTrue(newer.isMePOSConnected());
    }

    @Test
    void replacedConnectionManagerDecidesTheGenericChecks() {
        MePOS mePOS = new MePOS(MePOSConnectionType.MOCK);
        AbstractConnectionManager generic = MePOSConnectionFactory.getConnectionManagerInstance(MePOSConnectionType.GENERIC_WIFI, new MockLogger());

        mePOS.setConnectionManager(generic);

        assertSame(generic, mePOS.getConnectionManager());
        assertEquals(MePOS.ERROR_CODE_GENERAL, mePOS.setDiagnosticLed(0, MePOSColorCodes.LED_GREEN));
    }
}
