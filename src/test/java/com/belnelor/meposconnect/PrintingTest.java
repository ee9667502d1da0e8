/*
 * Runs print jobs through MePOS against the StandIn unit. The jobs cover receipt layout, raw text
 * and the config page, a stored image, printer queries, failures when nothing answers or a receipt
 * cannot be composed, receipts queued together, a line longer than a packet, and a printer kept
 * busy by another host. Events records one job's callbacks and waits for its end. Tests mark the
 * unit's printed output and search what follows the mark. The print queue is shared by every
 * instance, so each wait also pauses so the queue's thread is idle before the next job.
 */
package com.belnelor.meposconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnelor.meposconnect.message.MessageBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import uk.co.ralverel.gaffa.protocol.messages.SwitchDataMessage;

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

        /**
         * Waits at most 60 s; if neither callback arrives the list is returned as it is, and the
         * assertion on it fails instead of the test hanging.
         */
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
        // The callbacks have ended, but the unit's output is still awaited up to its job ended
        // text. The price line has 36 spaces between name and price, so it spans 3 + 36 + 5 = 44
        // characters.
        String printed = StandIn.awaitPrinted(from, "job ended");
        assertTrue(printed.contains("<bold><center><wide>Total<bold off>"), printed);
        assertTrue(printed.contains("Tea" + " ".repeat(36) + "\u20ac1.50"), printed);
        assertTrue(printed.contains("<cut>"), printed);
    }

    @Test
    void rawBytesAndTheConfigPageReachThePrinter() throws Exception {
        MePOS mePOS = StandIn.wifi();
        int from = StandIn.mark();

        // printRAW returns 0 once the raw text is queued; the wait is for the config page's ver:
        // text, printed after the raw text.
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
        // A 64x32 RGB image, all black since nothing is drawn, is encoded as PNG in memory.
        // loadImage stores it on the unit, and the image buffer line prints the stored image
        // between the two text lines, as the DOTALL (?s) regex checks.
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

    /** What a receipt printed on an instance of type reports when no unit answers. */
    static List<String> printWithNoUnit(MePOSConnectionType type) throws Exception {
        MePOS mePOS = new MePOS(type);
        // Port 1 on the loopback host has no listener, so the job fails; the two connection types
        // fail at different points.
        mePOS.getConnectionManager().setConnectionPort(1);
        mePOS.getConnectionManager().setConnectionIPAddress("127.0.0.1");
        Events events = new Events();

        mePOS.print(receipt(new MePOSReceiptTextLine("lost", 0, 0, 0)), events);
        return events.await();
    }

    @Test
    void printWithNoUnitAnsweringReachesOnPrinterError() throws Exception {
        // WIFI reports only the error, with no started before it.
        assertEquals(List.of("error: Printer is not responding."), printWithNoUnit(MePOSConnectionType.WIFI));
        // A generic printer is not asked whether it is busy: its first packet fails, and the job is not completed.
        assertEquals(List.of("started", "error: Add task to printer acknowledge not received"), printWithNoUnit(MePOSConnectionType.GENERIC_WIFI));
    }

    @Test
    void receiptThatCannotBeComposedReportsItsErrorAndTheNextOnePrints() throws Exception {
        MePOS mePOS = StandIn.wifi();
        int from = StandIn.mark();
        // A temp file holding text instead of image data makes the first receipt fail after
        // started, with the printer-not-responding error; the next queued receipt must still
        // print.
        Path notAnImage = Files.createTempFile("logo", ".png");
        Files.writeString(notAnImage, "not an image");
        Events broken = new Events();
        Events next = new Events();

        mePOS.print(receipt(new MePOSReceiptImageLine(notAnImage)), broken);
        mePOS.print(receipt(new MePOSReceiptTextLine("next", 0, 0, 0)), next);

        assertEquals(List.of("started", "error: Printer is not responding."), broken.await());
        assertEquals(List.of("started", "completed"), next.await());
        assertTrue(StandIn.awaitPrinted(from, "PRINTER | next").contains("PRINTER | next"));
        Files.delete(notAnImage);
    }

    @Test
    void receiptsQueuedTogetherPrintOnceEachInTurn() throws Exception {
        MePOS mePOS = StandIn.wifi();
        int from = StandIn.mark();
        Events first = new Events();
        Events second = new Events();

        mePOS.print(receipt(new MePOSReceiptTextLine("first", 0, 0, 0)), first);
        // Both receipts are queued before either is awaited; the regex collects the printed lines
        // in order, so each receipt must appear exactly once, first before second.
        mePOS.print(receipt(new MePOSReceiptTextLine("second", 0, 0, 0)), second);

        assertEquals(List.of("started", "completed"), first.await());
        assertEquals(List.of("started", "completed"), second.await());
        assertEquals(List.of("first", "second"), Pattern.compile("PRINTER \\| (first|second)\n").matcher(StandIn.printed(from))
                .results().map(line -> line.group(1)).toList());
    }

    @Test
    void lineLongerThanAPacketPrintsWhole() throws Exception {
        MePOS mePOS = StandIn.wifi();
        int from = StandIn.mark();
        // 10 characters repeated 150 times gives 1500 characters, which must reach the printer
        // unbroken.
        String longLine = "0123456789".repeat(150);
        Events events = new Events();

        mePOS.print(receipt(new MePOSReceiptTextLine(longLine, 0, 0, 0)), events);

        assertEquals(List.of("started", "completed"), events.await());
        assertTrue(StandIn.awaitPrinted(from, "job ended").contains(longLine));
    }

    static byte[] printerFrame(byte[] data) {
        // Builds a data frame to node 1 channel 2; this test sends non-empty data to start the
        // other host's job and an empty frame to end it.
        return new MessageBuilder(new SwitchDataMessage(data)).withDestinyNode((byte) 1).withDestinyChannel((byte) 2).build();
    }

    @Test
    void busyWaitsOfEarlierReceiptsDoNotCountAgainstLaterOnes() throws Exception {
        MePOS mePOS = StandIn.wifi();
        // The first receipt asks the printer id, whose end of job would end the other host's job.
        Events first = new Events();
        // The first job is awaited so its printer id query and end of job are over before the
        // other host connects.
        mePOS.print(receipt(new MePOSReceiptTextLine("first", 0, 0, 0)), first);
        first.await();
        // try-with-resources closes the other host's socket after both rounds.
        try (Socket otherHost = new Socket("127.0.0.1", Integer.parseInt(System.getenv("MEPOS_PORT")))) {
            for (String text : List.of("second", "third")) {
                // Another host's job keeps the printer busy for about 20 of the queue's checks.
                otherHost.getOutputStream().write(printerFrame("held ".getBytes()));
                Events events = new Events();
                mePOS.print(receipt(new MePOSReceiptTextLine(text, 0, 0, 0)), events);
                // Each receipt waits about 4.5 s on the busy printer; running this twice checks
                // that the third receipt's busy checks start fresh rather than adding to the
                // second's.
                Thread.sleep(4500);
                otherHost.getOutputStream().write(printerFrame(new byte[0]));

                assertEquals(List.of("started", "completed"), events.await());
            }
        }
    }
}
