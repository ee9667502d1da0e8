/*
 * Round-trips data through LinkEncoder and LinkDecoder16 for each length size, with and without
 * CRC. It also pins the byte layout of a 12-bit frame, the escaping of STX and DLE, reassembly
 * from single-byte lumps, resynchronising after a bad frame, and the raw checksum mode. encode
 * takes the first lump the encoder returns as the whole frame.
 */
package uk.co.ralverel.gaffa.protocol.linklayer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import uk.co.ralverel.bytelumpFramework.ByteLump;

class LinkLayerTest {

    static byte[] data(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // The pattern i * 7 + 1 keeps neighbouring bytes different, so a shifted or dropped
            // byte shows in the comparison.
            data[i] = (byte) (i * 7 + 1);
        }
        return data;
    }

    static byte[] encode(byte[] data, int lengthSize, boolean crc) {
        LinkEncoder encoder = new LinkEncoder();
        encoder.setLengthSize(lengthSize);
        encoder.setCRCEnable(crc);
        return encoder.processByteLump(new ByteLump(data), 0)[0].payload;
    }

    static LinkDecoder16 decoder(int lengthSize, boolean crc) {
        LinkDecoder16 decoder = new LinkDecoder16();
        decoder.setLengthSize(lengthSize);
        decoder.setCRCEnable(crc);
        return decoder;
    }

    static ByteLump[] decode(byte[] frame, int lengthSize, boolean crc) {
        return decoder(lengthSize, crc).processByteLump(new ByteLump(frame), 0);
    }

    @Test
    void framesOfEachLengthSizeDecodeBackWithAndWithoutCrc() {
        // Each pair is a length size and a data length; the 12-bit size is tried at 100, and at
        // 300, which needs a second length byte.
        int[][] cases = {{LinkEncoder.LENGTH_8BIT, 200}, {LinkEncoder.LENGTH_12BIT, 100}, {LinkEncoder.LENGTH_12BIT, 300},
                {LinkEncoder.LENGTH_16BIT, 1000}};
        for (int[] c : cases) {
            for (boolean crc : new boolean[]{true, false}) {
                ByteLump[] decoded = decode(encode(data(c[1]), c[0], crc), c[0], crc);
                assertEquals(1, decoded.length, "length size " + c[0] + ", " + c[1] + " bytes, crc " + crc);
                assertArrayEquals(data(c[1]), decoded[0].payload);
            }
        }
    }

    @Test
    void twelveBitLengthsAndCrcAreLaidOutAsThePeerExpects() {
        byte[] frame = encode(data(300), LinkEncoder.LENGTH_12BIT, true);

        // 300 = 2 × 128 + 44, so the first length byte is 44 with the top bit set, 0xAC, and the
        // second is 2. Because 2 equals STX it goes out as DLE followed by 0x02 ^ 0x40, which puts
        // it at index 3.
        assertEquals((byte) 0xAC, frame[1]);
        assertEquals(0x02 ^ 0x40, frame[3]);
        // The CRC runs over the unescaped length bytes and then the data, and its lower byte ends
        // the frame.
        CRC crc = new CRC();
        for (int b : new int[]{0xAC, 0x02}) {
            crc.addToCRC((byte) b);
        }
        for (byte b : data(300)) {
            crc.addToCRC(b);
        }
        assertEquals(crc.getLowerByte(), frame[frame.length - 1]);
    }

    @Test
    void stxAndDleAreEscapedAndRestored() {
        byte[] data = {0x02, 0x10, 0x41};
        byte[] frame = encode(data, LinkEncoder.LENGTH_12BIT, false);

        // Length 3 fits in one byte. The data bytes 0x02 and 0x10 each go out as DLE 0x10 followed
        // by the byte XORed with 0x40.
        assertArrayEquals(new byte[]{0x02, 0x03, 0x10, 0x42, 0x10, 0x50, 0x41}, frame);
        assertArrayEquals(data, decode(frame, LinkEncoder.LENGTH_12BIT, false)[0].payload);
    }

    @Test
    void frameSplitOverLumpsIsJoined() {
        byte[] frame = encode(data(50), LinkEncoder.LENGTH_12BIT, true);
        LinkDecoder16 decoder = decoder(LinkEncoder.LENGTH_12BIT, true);

        // Fed one byte at a time, the decoder yields nothing until the last byte arrives, so it
        // keeps a partial frame between calls.
        for (int i = 0; i < frame.length - 1; i++) {
            assertEquals(0, decoder.processByteLump(new ByteLump(frame, i, 1), 0).length);
        }
        assertArrayEquals(data(50), decoder.processByteLump(new ByteLump(frame, frame.length - 1, 1), 0)[0].payload);
    }

    @Test
    void badCrcIsDroppedAndStxResynchronises() {
        byte[] good = encode(data(20), LinkEncoder.LENGTH_12BIT, true);
        byte[] bad = good.clone();
        // Index 5 is a data byte, since STX and the one-byte length come first. The stream then
        // holds the bad frame, the first 8 bytes of a good frame cut short, and a whole good
        // frame; only the last one decodes.
        bad[5] ^= 0x01;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(bad, 0, bad.length);
        stream.write(good, 0, 8);
        stream.write(good, 0, good.length);

        ByteLump[] decoded = decode(stream.toByteArray(), LinkEncoder.LENGTH_12BIT, true);

        assertEquals(1, decoded.length);
        assertArrayEquals(data(20), decoded[0].payload);
    }

    @Test
    void sincodaModeAppendsItsChecksumToTheRawData() {
        LinkEncoder encoder = new LinkEncoder();
        // In this mode the data is not framed: 0x02 and 0x10 pass through unescaped and only two
        // checksum bytes are appended.
        encoder.setSincodaCRCEnable(true);

        byte[] data = {(byte) 0x80, (byte) 0xFF, 0x02, 0x10, 0x00};
        byte[] out = encoder.processByteLump(new ByteLump(data), 0)[0].payload;

        // Bytes of 0x80 and over are taken unsigned, and each signature both carries and does not.
        assertArrayEquals(new byte[]{(byte) 0x80, (byte) 0xFF, 0x02, 0x10, 0x00, 0x23, (byte) 0xF8}, out);
    }
}
