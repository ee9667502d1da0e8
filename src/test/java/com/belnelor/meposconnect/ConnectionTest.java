/*
 * Checks how MePOS instances open, lose and regain their link. It covers WIFI and USB instances
 * reaching the StandIn unit, a newer USB instance taking the link from an older one, and a
 * replaced connection manager deciding both checks and command delivery. It also covers a serial
 * port held by another opener, a port with no listener, and a link the far end closes and that
 * must be reopened at the next write. Tests that reach the unit use the port in MEPOS_PORT.
 */
package com.belnelor.meposconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnelor.meposconnect.connection.AbstractConnectionManager;
import com.belnelor.meposconnect.connection.MePOSConnectionFactory;
import com.belnelor.meposconnect.connection.MockConnectionManager;
import com.belnelor.meposconnect.log.MockLogger;
import com.fazecast.jSerialComm.SerialPort;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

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

        // Creating the second instance is the only step between the two checks, so the older
        // instance's link is closed by the newer one's construction.
        MePOS newer = new MePOS(MePOSConnectionType.USB);

        assertFalse(older.isMePOSConnected());
        assertTrue(newer.isMePOSConnected());
    }

    @Test
    void replacedConnectionManagerDecidesTheGenericChecks() {
        MePOS mePOS = new MePOS(MePOSConnectionType.MOCK);
        // The MePOS was built as MOCK, but the installed manager is GENERIC_WIFI; the
        // ERROR_CODE_GENERAL result shows the LED check follows the installed manager's type, as
        // on generic instances.
        AbstractConnectionManager generic = MePOSConnectionFactory.getConnectionManagerInstance(MePOSConnectionType.GENERIC_WIFI, new MockLogger());

        mePOS.setConnectionManager(generic);

        assertSame(generic, mePOS.getConnectionManager());
        assertEquals(MePOS.ERROR_CODE_GENERAL, mePOS.setDiagnosticLed(0, MePOSColorCodes.LED_GREEN));
    }

    @Test
    void replacedConnectionManagerCarriesTheCommands() throws Exception {
        MePOS mePOS = new MePOS(MePOSConnectionType.MOCK);
        MockConnectionManager replacement = new MockConnectionManager(new MockLogger());

        mePOS.setConnectionManager(replacement);
        mePOS.setDiagnosticLed(MePOSDiagnosticLEDS.LED_PED, MePOSColorCodes.LED_RED);

        // Commands go out from another thread, so the test polls up to 100 times at 20 ms, about 2
        // s, for the replacement to receive a frame.
        for (int i = 0; i < 100 && replacement.getBufferInput() == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(replacement.getBufferInput());
    }

    @Test
    void usbPortHeldElsewhereIsNotReportedConnected() {
        new MePOS(MePOSConnectionType.MOCK);
        // orElseThrow fails the test when no serial port has the description MePOS Brain.
        SerialPort held = Arrays.stream(SerialPort.getCommPorts())
                .filter(port -> port.getPortDescription().equals("MePOS Brain")).findFirst().orElseThrow();
        // The test opens the port itself before the USB instance is created; the finally block
        // releases it even when the assertion fails.
        assertTrue(held.openPort());
        try {
            MePOS mePOS = new MePOS(MePOSConnectionType.USB);

            assertNotEquals(MePOSConnectionManager.STATUS_CONNECTED_USB, mePOS.getConnectionManager().getConnectionStatus());
        } finally {
            held.closePort();
        }
    }

    @Test
    void wifiInstanceWithNoUnitListeningIsNotConnected() {
        MePOS mePOS = new MePOS(MePOSConnectionType.WIFI);
        // The port is set before the address, and the status is read right after the address is
        // set; port 1 on the loopback host normally has no listener.
        mePOS.getConnectionManager().setConnectionPort(1);

        mePOS.getConnectionManager().setConnectionIPAddress("127.0.0.1");

        assertEquals(MePOSConnectionManager.STATUS_NOT_CONNECTED, mePOS.getConnectionManager().getConnectionStatus());
    }

    @Test
    void linkTheUnitClosedIsOpenedAgainOnTheNextWrite() throws Exception {
        MePOS mePOS = new MePOS(MePOSConnectionType.WIFI);
        // Port 0 lets the system pick a free loopback port, with a backlog of 1. Accepting one
        // connection, closing it at once and then closing the server makes the far end drop the
        // link while nothing listens there.
        try (ServerSocket restarting = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            mePOS.getConnectionManager().setConnectionPort(restarting.getLocalPort());
            mePOS.getConnectionManager().setConnectionIPAddress("127.0.0.1");
            restarting.accept().close();
        }
        // The unit is back, reachable where the stand-in listens.
        mePOS.getConnectionManager().setConnectionPort(Integer.parseInt(System.getenv("MEPOS_PORT")));
        // The 300 ms pause comes after the port is pointed back at the unit and before the timed
        // check.
        Thread.sleep(300);

        // 1_500_000_000 ns is 1.5 s, under the 2 s resend delay, so the check passes in time only
        // if its write goes out on a freshly opened link.
        long start = System.nanoTime();
        assertTrue(mePOS.isMePOSConnected());
        // A write into the closed link would be answered only by its resend, 2 s later.
        assertTrue(System.nanoTime() - start < 1_500_000_000L);
    }
}
