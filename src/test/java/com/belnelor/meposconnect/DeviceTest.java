/*
 * Drives the device-control calls of MePOS against the StandIn unit and checks what the unit
 * prints. The calls covered are the cash drawer, LEDs, IO switches, firmware version, raw serial
 * output, and the error and log listeners. Most tests first take a mark of the unit's printed
 * output, then wait with awaitPrinted for text after it, so output from earlier tests is not
 * searched. Other tests use MockConnectionManager, either to decode the frame an LED call writes
 * into its two IO words or to answer with a hand-made reply. Generic instances are checked to
 * print but to refuse every MePOS-only call.
 */
package com.belnelor.meposconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnelor.meposconnect.connection.MockConnectionManager;
import com.belnelor.meposconnect.log.MePOSLogger.LOG_LEVEL;
import com.belnelor.meposconnect.log.MockLogger;
import com.belnelor.meposconnect.message.MessageBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import uk.co.ralverel.bytelumpFramework.ByteLump;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkDecoder16;
import uk.co.ralverel.gaffa.protocol.messages.GAFAMessage;

/**
 * Device control jobs through MePOS and the stand-in unit, and the rules they rest on.
 */
class DeviceTest {

    @Test
    void cashDrawerOpensWhenClosedUnlessValidationIsOff() throws Exception {
        MePOS mePOS = StandIn.wifi();
        // mark gives a position in the unit's printed output; awaitPrinted(from, text) waits for
        // text past it and returns a String that later assertions search.
        int from = StandIn.mark();
        List<MePOSCosmeticLEDsColours> changes = new CopyOnWriteArrayList<>();
        // Each IO state change reported during the test appends its colour; the last assertion
        // expects exactly two, both UNKNOWN.
        mePOS.setIoscListener(changes::add);

        assertEquals(MePOS.CASH_DRAWER_STATUS_CLOSED, mePOS.cashDrawerStatus());
        assertTrue(mePOS.openCashDrawer());
        StandIn.awaitPrinted(from, "DRAWER  | opened");
        assertEquals(MePOS.CASH_DRAWER_STATUS_OPENED, mePOS.cashDrawerStatus());
        // With validation on (true) the drawer already reads open, so the call returns false;
        // passing false skips that check, the drawer is kicked anyway and the unit reports the
        // kick while open.
        assertFalse(mePOS.openCashDrawer(true));
        assertTrue(mePOS.openCashDrawer(false));

        assertTrue(StandIn.awaitPrinted(from, "kicked while open").contains("kicked while open"));
        StandIn.awaitPrinted(from, "DRAWER  | closed");
        assertEquals(MePOS.CASH_DRAWER_STATUS_CLOSED, mePOS.cashDrawerStatus());
        assertEquals(List.of(MePOSCosmeticLEDsColours.UNKNOWN, MePOSCosmeticLEDsColours.UNKNOWN), changes);
    }

    @Test
    void ledsLightTheirOwnLines() throws Exception {
        MePOS mePOS = StandIn.wifi();
        int from = StandIn.mark();

        // Each LED is first switched off, and only the second call's result is checked; 0 means
        // the call was accepted. LED_USB2 shows up as IO_DIAGNOSTIC_7 and the cosmetic LED as
        // IO_COSMETIC_1.
        mePOS.setDiagnosticLed(MePOSDiagnosticLEDS.LED_USB2, MePOSColorCodes.LED_OFF);
        assertEquals(0, mePOS.setDiagnosticLed(MePOSDiagnosticLEDS.LED_USB2, MePOSColorCodes.LED_RED));
        mePOS.setCosmeticLedCol(MePOSColorCodes.COSMETIC_OFF);
        assertEquals(0, mePOS.setCosmeticLedCol(MePOSColorCodes.COSMETIC_RED));

        assertTrue(StandIn.awaitPrinted(from, "IO_DIAGNOSTIC_7_RED on").contains("IO_DIAGNOSTIC_7_RED on"));
        assertTrue(StandIn.awaitPrinted(from, "IO_COSMETIC_1_RED on").contains("IO_COSMETIC_1_RED on"));
        // setLedOneCol is refused with ERROR_CODE_GENERAL on this WIFI instance, even though the
        // other LED calls succeed.
        assertEquals(MePOS.ERROR_CODE_GENERAL, mePOS.setLedOneCol(MePOSColorCodes.LED_GREEN));
    }

    @Test
    void switchesTurnTheirIoLinesOnAndOff() throws Exception {
        MePOS mePOS = StandIn.wifi();
        int from = StandIn.mark();

        mePOS.disableWifi();
        mePOS.enableWifi();
        assertTrue(StandIn.awaitPrinted(from, "IO_WIFI_MODULE on").contains("IO_WIFI_MODULE on"));
        // The new mark starts the later search past the WiFi output, so finding no IO_WIFI_MODULE
        // off after it shows the USB and button switches leave the WiFi line alone.
        int wifiOn = StandIn.mark();
        mePOS.disableUSB();
        mePOS.enableUSB();
        mePOS.disableCosmeticLEDButton();
        mePOS.enableCosmeticLEDButton();

        // The wait is for the last switch's text; the USB hub line is searched in the same
        // returned output.
        String printed = StandIn.awaitPrinted(wifiOn, "IO_COSMETIC_BUTTON on");
        assertTrue(printed.contains("IO_USB_HUB on"), printed);
        assertTrue(printed.contains("IO_COSMETIC_BUTTON on"), printed);
        assertFalse(printed.contains("IO_WIFI_MODULE off"), printed);
    }

    @Test
    void firmwareVersionAndSerialPortReachTheUnit() throws Exception {
        MePOS mePOS = StandIn.wifi();
        int from = StandIn.mark();

        String version = mePOS.getFWVersion();
        assertEquals(0, mePOS.serialRAW("to DE9"));

        // Only the fixed leading lines of the version text are compared; the value after the FW
        // Date label is not checked.
        assertTrue(version.startsWith("FW Doc number: D042\nFW Article Code: MP-BRN1\nFW Revision: R01.07a\nFW Date: "), version);
        // serialRAW returned 0, and the unit reports the text as sent out of its DE9 port.
        assertTrue(StandIn.awaitPrinted(from, "DE9 port sends: to DE9").contains("SERIAL  | DE9 port sends: to DE9"));
    }

    @Test
    void unitErrorsReachTheErrorListener() throws Exception {
        MePOS mePOS = StandIn.wifi();
        LinkedBlockingQueue<MePOSErrorCode> errors = new LinkedBlockingQueue<>();
        // errors::add on the unbounded queue does not block the notifying thread; poll waits up to
        // 10 s for the first error.
        mePOS.setMeListener(errors::add);

        // LED_USB2 + 1 is one past the LED constant used elsewhere as the USB2 LED; the unit
        // rejects it and reports UNACCEPTED_VALUE.
        mePOS.setDiagnosticLed(MePOSDiagnosticLEDS.LED_USB2 + 1, MePOSColorCodes.LED_GREEN);

        assertEquals(MePOSErrorCode.UNACCEPTED_VALUE, errors.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void loggerListenerGetsWhatPassesTheLevelWithItsOwnLevel() {
        List<String> logged = new CopyOnWriteArrayList<>();
        // At LEVEL_ERROR the trace line that printerBusy logs is filtered out. After
        // setLoggingLevel(LEVEL_TRACE) it passes, and the listener gets each message with its own
        // level, not the threshold, so the disconnect message arrives tagged LEVEL_INFO.
        MePOS mePOS = new MePOS(MePOSConnectionType.USB, LOG_LEVEL.LEVEL_ERROR, (message, level) -> logged.add(level + " " + message));

        mePOS.printerBusy();
        assertTrue(logged.stream().noneMatch(line -> line.contains("Calling to method")), logged.toString());

        mePOS.setLoggingLevel(LOG_LEVEL.LEVEL_TRACE);
        mePOS.printerBusy();
        mePOS.getConnectionManager().disconnect();
        assertTrue(logged.contains("LEVEL_TRACE Calling to method printerBusy"), logged.toString());
        assertTrue(logged.contains("LEVEL_INFO MePOS disconnected."), logged.toString());
    }

    @Test
    void drawerStatusReadsASevenByteReply() throws Exception {
        MePOS mePOS = new MePOS(MePOSConnectionType.MOCK);
        // The override ignores the frame, pool and timeout and always answers with a response of
        // the requested type. The reply carries seven data bytes, all zero except data byte 6
        // (payload index 4 + 6, past the four-byte header), which is 0x7F; cashDrawerStatus must
        // read that reply as CLOSED.
        mePOS.setConnectionManager(new MockConnectionManager(new MockLogger()) {
            @Override
            public byte[] writeAndResponseRaw(byte[] frame, byte replyType, int pool, int timeoutMs) {
                GAFAMessage reply = new GAFAMessage(replyType, (byte) 0, false, 7);
                reply.payload[4 + 6] = 0x7F;
                return new MessageBuilder(reply).build();
            }
        });

        assertEquals(MePOS.CASH_DRAWER_STATUS_CLOSED, mePOS.cashDrawerStatus());
    }

    @Test
    void genericInstancesPrintButRefuseTheMePOSOnlyCalls() throws Exception {
        // A GENERIC_WIFI instance prints, but each MePOS-only call fails: by returning false,
        // ERROR_CODE_GENERAL or a fixed text, or by throwing MePOSException.
        MePOS mePOS = StandIn.wifi(MePOSConnectionType.GENERIC_WIFI);
        int from = StandIn.mark();
        MePOSReceipt receipt = new MePOSReceipt();
        receipt.addLine(new MePOSReceiptTextLine("generic", 0, 0, 0));

        assertEquals(0, mePOS.print(receipt));
        assertTrue(StandIn.awaitPrinted(from, "PRINTER | generic").contains("PRINTER | generic"));

        assertFalse(mePOS.isMePOSConnected());
        assertFalse(mePOS.printerBusy());
        assertEquals("NOT VALID ON GENERIC INSTANCES", mePOS.getSerialNumber());
        assertEquals(MePOS.ERROR_CODE_GENERAL, mePOS.setDiagnosticLed(0, MePOSColorCodes.LED_GREEN));
        assertEquals(MePOS.ERROR_CODE_GENERAL, mePOS.setCosmeticLedCol(MePOSColorCodes.COSMETIC_BLUE));
        assertEquals(MePOS.ERROR_CODE_GENERAL, mePOS.serialRAW("x"));
        assertThrows(MePOSException.class, mePOS::enableWifi);
        assertThrows(MePOSException.class, mePOS::getFWVersion);
        assertThrows(MePOSException.class, mePOS::cashDrawerStatus);
    }

    /** Sets the LED on MOCK and gives the IO words of the frame it writes: lines that count, values. */
    static long[] ioWords(MePOS mock, int led, int colour) throws Exception {
        MockConnectionManager connection = (MockConnectionManager) mock.getConnectionManager();
        // The wait compares references, so it ends as soon as the mock holds any other array
        // object, even one with equal bytes; it gives up after 100 tries of 20 ms.
        byte[] before = connection.getBufferInput();
        mock.setDiagnosticLed(led, colour);
        for (int i = 0; i < 100 && connection.getBufferInput() == before; i++) {
            Thread.sleep(20);
        }
        byte[] frame = connection.getBufferInput();
        // The frame is decoded with CRC checking on; the first decoded lump's payload is the whole
        // GAFA message, header included. Data offsets 24 and 28 hold the two little-endian 32-bit
        // IO words: the lines that count, then their values.
        LinkDecoder16 decoder = new LinkDecoder16();
        decoder.setCRCEnable(true);
        GAFAMessage sent = new GAFAMessage(decoder.processByteLump(new ByteLump(frame), 0)[0].payload);
        return new long[]{sent.get32BitPayloadValue(24), sent.get32BitPayloadValue(28)};
    }

    @Test
    void diagnosticLedsMapToTheirIoValuesLines() throws Exception {
        MePOS mock = new MePOS(MePOSConnectionType.MOCK);

        // For red, two adjacent bits starting at IO_DIAGNOSTIC_4_GREEN count (3 = binary 11), and
        // only the IO_DIAGNOSTIC_4_RED bit is set.
        long[] ped = ioWords(mock, MePOSDiagnosticLEDS.LED_PED, MePOSColorCodes.LED_RED);
        assertEquals(3L << IOValues.IO_DIAGNOSTIC_4_GREEN, ped[0]);
        assertEquals(1L << IOValues.IO_DIAGNOSTIC_4_RED, ped[1]);

        // Amber sets both counted bits, so the mask word and the value word are equal.
        long[] printer = ioWords(mock, MePOSDiagnosticLEDS.LED_PRINTER, MePOSColorCodes.LED_AMBER);
        assertEquals(3L << IOValues.IO_DIAGNOSTIC_5_GREEN, printer[0]);
        assertEquals(3L << IOValues.IO_DIAGNOSTIC_5_GREEN, printer[1]);

        // Only the value word is checked for USB2: green sets the single IO_DIAGNOSTIC_7_GREEN
        // bit.
        long[] usb2 = ioWords(mock, MePOSDiagnosticLEDS.LED_USB2, MePOSColorCodes.LED_GREEN);
        assertEquals(1L << IOValues.IO_DIAGNOSTIC_7_GREEN, usb2[1]);
    }
}
