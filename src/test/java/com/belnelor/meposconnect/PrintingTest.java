package com.belnelor.meposconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Printing jobs through MePOS and the stand-in unit.
 */
class PrintingTest {

    /** Records what a print job reports, and lets the test wait for its end. */
    static class Events implements MePOSPrinterCallback {
        final List<String> seen = new CopyOnWriteArrayList<>();
        final CountDownLatch ended = new CountDownLatch(1);

        public void onPrinterStarted(MePOSConnectionType type, String ipAddress) {
            seen.add("started");
        }

        public void onPrinterCompleted(MePOSConnectionType type, String ipAddress) {
            seen.add("completed");
            ended.countDown();
        }

        public void onPrinterError(MePOSException exception) {
            seen.add("error: " + exception.getMessage());
            ended.countDown();
        }

        List<String> await() throws InterruptedException {
            ended.await(60, TimeUnit.SECONDS);
            // The queue is shared by every instance, and its printing thread looks for another
            // receipt 200 ms after each one: let it end before the next test queues one.
            Thread.sleep(400);
            return seen;
        }
    }

    static MePOSReceipt receipt(MePOSReceiptLine... lines) {
        MePOSReceipt receipt = new MePOSReceipt();
        for (MePOSReceiptLine line : lines) {
            receipt.addLine(line);
        }
        return receipt;
    }

    @Test
    void printedReceiptReportsStartedThenCompleted() throws Exception {
        MePOS mePOS = StandIn.wifi();
        int from = StandIn.mark();
        Events events = new Events();

        assertEquals(0, mePOS.print(receipt(
                new MePOSReceiptTextLine("Total", MePOS.TEXT_STYLE_BOLD, MePOS.TEXT_SIZE_WIDE, MePOS.TEXT_POSITION_CENTER),
                new MePOSReceiptPriceLine("Tea", MePOS.TEXT_STYLE_NONE, "\u20ac1.50", MePOS.TEXT_STYLE_NONE)), events));

        assertEquals(List.of("started", "completed"), events.await());
        String printed = StandIn.awaitPrinted(from, "job ended");
        assertTrue(printed.contains("<bold><center><wide>Total<bold off>"), printed);
        assertTrue(printed.contains("Tea" + " ".repeat(36) + "\u20ac1.50"), printed);
        assertTrue(printed.contains("<cut>"), printed);
    }

    @Test
    void rawBytesAndTheConfigPageReachThePrinter() throws Exception {
        MePOS mePOS = StandIn.wifi();
        int from = StandIn.mark();

        assertEquals(0, mePOS.printRAW("raw text\n"));
        mePOS.printConfigPage();

        String printed = StandIn.awaitPrinted(from, "ver: ");
        assertTrue(printed.contains("PRINTER | raw text"), printed);
        assertTrue(printed.contains("<config page>"), printed);
    }

    @Test
    void loadedImageIsPrintedByTheImageBufferLine() throws Exception {
        MePOS mePOS = StandIn.wifi();
        int from = StandIn.mark();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", png);

        mePOS.loadImage(new ByteArrayInputStream(png.toByteArray()));
        Events events = new Events();
        mePOS.print(receipt(new MePOSReceiptTextLine("above", 0, 0, 0), new MePOSReceiptImageBufferLine(),
                new MePOSReceiptTextLine("below", 0, 0, 0)), events);

        assertEquals(List.of("started", "completed"), events.await());
        String printed = StandIn.awaitPrinted(from, "job ended");
        assertTrue(printed.contains("image stored (64x32"), printed);
        assertTrue(printed.matches("(?s).*\\| above\n.*\\| <stored image 64x32>\n.*\\| below\n.*"), printed);
    }

    @Test
    void printerQueriesAnswerFromTheUnitsState() {
        MePOS mePOS = StandIn.wifi();

        assertFalse(mePOS.printerBusy());
        assertEquals(PrinterIDs.COGNITIVE.getPrinterID(), mePOS.requestPrinterId());
        assertEquals(0, mePOS.requestPrinterStatus());
    }

    @Test
    void printWithNoUnitAnsweringReachesOnPrinterError() throws Exception {
        MePOS mePOS = new MePOS(MePOSConnectionType.WIFI);
        mePOS.getConnectionManager().setConnectionPort(1);
        mePOS.getConnectionManager().setConnectionIPAddress("127.0.0.1");
        Events events = new Events();

        mePOS.print(receipt(new MePOSReceiptTextLine("lost", 0, 0, 0)), events);

        assertEquals(List.of("error: Printer is not responding."), events.await());
    }
}
