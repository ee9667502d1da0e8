/*
 * Each test composes a one-line receipt for a chosen connection type, joins the composed parts
 * into one byte array and reads it as ISO-8859-1 text. Expected command sequences are then built
 * from byte values and found with contains, so the layout tests check only that a sequence appears
 * in the output. The packet test instead drives the whole print path through
 * MePOSPrinterController. It uses a connection that decodes every outgoing link frame, records the
 * data size of each command message and answers each one with an acknowledgement on a separate
 * thread.
 */
package com.belnelor.meposconnect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnelor.meposconnect.connection.MockConnectionManager;
import com.belnelor.meposconnect.log.MockLogger;
import com.belnelor.meposconnect.message.MessageBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import uk.co.ralverel.bytelumpFramework.ByteLump;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkDecoder16;
import uk.co.ralverel.gaffa.protocol.messages.GAFAMessage;

/**
 * The rules that printing rests on: what a receipt composes to, and how it is cut into packets.
 */
class ReceiptComposerTest {

    static final byte ESC = 0x1B, GS = 0x1D;

    static byte[] compose(MePOSConnectionType type, MePOSReceiptLine line) {
        MePOSReceipt receipt = new MePOSReceipt();
        receipt.addLine(line);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // compose yields the receipt as a sequence of byte arrays, which are concatenated in
        // order, so an expected sequence can be matched even where it spans two parts.
        for (byte[] part : new ReceiptComposer(new MockLogger()).withMePOSConnectionType(type).compose(receipt)) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /**
     * ISO-8859-1 maps each byte 0x00 to 0xFF to the char of the same value, which is also what
     * text(int...) builds, so high bytes such as 0x80 compare equal in both.
     */
    static String text(byte[] composed) {
        return new String(composed, StandardCharsets.ISO_8859_1);
    }

    static String text(int... bytes) {
        StringBuilder s = new StringBuilder();
        for (int b : bytes) {
            s.append((char) b);
        }
        return s.toString();
    }

    @Test
    void styleBitsAreSetBeforeTheTextAndCancelledAfterIt() {
        int all = MePOS.TEXT_STYLE_BOLD | MePOS.TEXT_STYLE_ITALIC | MePOS.TEXT_STYLE_UNDERLINED | MePOS.TEXT_STYLE_INVERSE;
        String line = text(compose(MePOSConnectionType.USB, new MePOSReceiptTextLine("Hi", all, MePOS.TEXT_SIZE_WIDE, 0)));

        // The cancel sequence repeats these four commands in the same order with argument 0. The
        // assertion requires set, size, code table, text, code table 0, cancel and newline to
        // follow one another with nothing between them.
        String set = text(ESC, 'E', 1, ESC, 'I', 1, ESC, '-', 1, GS, 'B', 1);
        // Size is first reset to 0 and then set to 0x10 for TEXT_SIZE_WIDE.
        String wide = text(GS, '!', 0, GS, '!', 0x10);
        String cancel = text(ESC, 'E', 0, ESC, 'I', 0, ESC, '-', 0, GS, 'B', 0);
        assertTrue(line.contains(set + wide + text(ESC, 't', 8) + "Hi" + text(ESC, 't', 0) + cancel + "\n"), line);
    }

    @Test
    void positionsJustifyTheLine() {
        // Justification is reset with ESC a 0 before the line's own value is set, 1 for center and
        // 2 for right, and the size reset follows it.
        assertTrue(text(compose(MePOSConnectionType.USB, new MePOSReceiptTextLine("c", 0, 0, MePOS.TEXT_POSITION_CENTER)))
                .contains(text(ESC, 'a', 0, ESC, 'a', 1, GS, '!', 0)));
        assertTrue(text(compose(MePOSConnectionType.USB, new MePOSReceiptTextLine("r", 0, 0, MePOS.TEXT_POSITION_RIGHT)))
                .contains(text(ESC, 'a', 0, ESC, 'a', 2, GS, '!', 0)));
    }

    @Test
    void priceLinesArePaddedToThePrintersColumnsAndTheEuroIsRemapped() {
        // The price is the euro sign followed by 1, two characters that take two columns.
        MePOSReceiptPriceLine price = new MePOSReceiptPriceLine("Tea", 0, "\u20ac1", 0);

        String cognitive = text(compose(MePOSConnectionType.USB, price));
        String generic = text(compose(MePOSConnectionType.GENERIC_USB, price));

        // Padding is the printer's width less the text. On USB that is 44 − 3 for Tea − 2 for the
        // price = 39 spaces, and on GENERIC_USB it is 42 − 5 = 37. The euro then goes out as byte
        // 0x80 under code table 8 on the first and 16 on the second.
        assertTrue(cognitive.contains("Tea" + text(ESC, 't', 0) + " ".repeat(44 - 5) + text(ESC, 't', 8, 0x80) + "1"), cognitive);
        assertTrue(generic.contains("Tea" + text(ESC, 't', 0) + " ".repeat(42 - 5) + text(ESC, 't', 16, 0x80) + "1"), generic);
    }

    @Test
    void barcodesUseTheCommandOfTheirTypeAndPrinter() {
        // CODE39 goes through GS k with type 4 and ends in a NUL, and PDF417 on a WIFI unit uses
        // the same command with type 10.
        assertTrue(text(compose(MePOSConnectionType.USB, new MePOSReceiptBarcodeLine(MePOS.BARCODE_TYPE_CODE39, "AB1")))
                .contains(text(GS, 'k', 4) + "AB1" + text(0)));
        assertTrue(text(compose(MePOSConnectionType.WIFI, new MePOSReceiptBarcodeLine(MePOS.BARCODE_TYPE_PDF417, "P")))
                .contains(text(GS, 'k', 10) + "P" + text(0)));
        // On GENERIC_WIFI, PDF417 takes GS ( k instead. Its length bytes 4, 0 count the three
        // function bytes plus the one data byte P, and a second GS ( k block of length 3 follows
        // the data.
        assertTrue(text(compose(MePOSConnectionType.GENERIC_WIFI, new MePOSReceiptBarcodeLine(MePOS.BARCODE_TYPE_PDF417, "P")))
                .contains(text(GS, '(', 'k', 4, 0, 0x30, 0x50, 0x30) + "P" + text(GS, '(', 'k', 3, 0, 0x30, 0x51, 0x30)));
    }

    @Test
    void imageSlicesCarryTheRasterHeaderAndTheirColumnCount() {
        BufferedImage image = new BufferedImage(144, 24, BufferedImage.TYPE_INT_ARGB);
        byte[] composed = compose(MePOSConnectionType.USB, new MePOSReceiptImageLine(image));

        // The slice header carries the column count low byte first, so 288 gives 0x20 then 0x01;
        // the 144-pixel-wide image is expected to produce 288 columns.
        String header = text(ESC, '*', 33, 288 & 0xFF, 288 >> 8);
        String all = text(composed);
        int first = all.indexOf(header);
        assertTrue(first >= 0, all);
        // Each column takes three bytes, so the first slice's data ends 5 + 864 characters after
        // the start of its header. The next six characters must be a newline followed by the next
        // slice's identical header.
        assertEquals(text('\n') + header, all.substring(first + header.length() + 288 * 3, first + 2 * header.length() + 288 * 3 + 1));
    }

    @Test
    void imageBufferLineAsksForTheStoredImage() {
        assertTrue(text(compose(MePOSConnectionType.USB, new MePOSReceiptImageBufferLine())).contains(text(GS, 'H', 0)));
    }

    /** Acknowledges every printer data message, as the unit does, and keeps their sizes. */
    static class AckingConnection extends MockConnectionManager {
        /**
         * Filled from writeToMePOS and read by the test thread once print returns, so a concurrent
         * list is used.
         */
        final List<Integer> dataSizes = new CopyOnWriteArrayList<>();

        AckingConnection(MePOSConnectionType type) {
            super(new MockLogger());
            this.type = type;
        }

        @Override
        protected int writeToMePOS(byte[] frame) {
            // With CRC enabled, a frame whose CRC does not check yields no message and is not
            // counted.
            LinkDecoder16 decoder = new LinkDecoder16();
            decoder.setCRCEnable(true);
            for (ByteLump bl : decoder.processByteLump(new ByteLump(frame), 0)) {
                GAFAMessage sent = new GAFAMessage(bl.payload);
                // Only commands longer than 4 bytes count as data, and 4 is subtracted to record
                // the data size alone.
                if (sent.isCommand() && sent.getActualLength() > 4) {
                    dataSizes.add(sent.getActualLength() - 4);
                    // The acknowledgement echoes type and tag as a response with no data. It is
                    // fed back through processIncommingMessage on a new thread after
                    // lockThread(20), so writeToMePOS does not wait for it.
                    GAFAMessage ack = new GAFAMessage(sent.getType(), sent.getTag(), false, 0);
                    byte[] reply = new MessageBuilder(ack).build();
                    new Thread(() -> {
                        lockThread(20);
                        processIncommingMessage(reply, reply.length);
                    }).start();
                }
            }
            return frame.length;
        }
    }

    static List<Integer> packetsOfALongReceipt(MePOSConnectionType type) throws Exception {
        AckingConnection connection = new AckingConnection(type);
        MePOSReceipt receipt = new MePOSReceipt();
        // Sixty numbered lines make the composed receipt larger than 2 KiB, which the test below
        // checks.
        for (int i = 0; i < 60; i++) {
            receipt.addLine(new MePOSReceiptTextLine("line " + i + " of a long receipt", 0, 0, 0));
        }
        new MePOSPrinterController(connection, new MockLogger()).print(receipt, null);
        return connection.dataSizes;
    }

    @Test
    void receiptsGoOutInPacketsOfTheirLinksSize() throws Exception {
        List<Integer> wifi = packetsOfALongReceipt(MePOSConnectionType.WIFI);
        List<Integer> usb = packetsOfALongReceipt(MePOSConnectionType.USB);

        // USB sends the whole receipt as one data message, so its only size is the receipt's
        // total.
        int total = usb.get(0);
        assertEquals(1, usb.size());
        assertTrue(total > 2 * 1024, "receipt of " + total + " bytes");
        assertEquals(total, wifi.stream().mapToInt(Integer::intValue).sum());
        // WIFI splits the same bytes into messages of at most 1024 bytes, as many as the ceiling
        // of total / 1024: for 2500 bytes, (2500 + 1023) / 1024 = 3.
        assertEquals((total + 1023) / 1024, wifi.size(), wifi.toString());
        assertTrue(wifi.stream().allMatch(size -> size <= 1024), wifi.toString());
    }
}
