/*
 * Builds reply frames with MessageBuilder, concatenates them into one buffer and checks which
 * MePOSMessageResponse ResponseMatcher picks. It covers single frames, mixtures of frames and an
 * empty buffer.
 */
package com.belnelor.meposconnect.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnelor.meposconnect.log.MockLogger;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import uk.co.ralverel.gaffa.protocol.messages.GAFAMessage;

class ResponseMatcherTest {

    /**
     * byte6 is written to data byte 6, after the 4 header bytes, and only when the data is long
     * enough to hold it.
     */
    static byte[] frame(int type, boolean command, int dataLength, int byte6) {
        GAFAMessage message = new GAFAMessage((byte) type, (byte) 1, command, dataLength);
        if (dataLength > 6) {
            message.payload[4 + 6] = (byte) byte6;
        }
        return new MessageBuilder(message).build();
    }

    static MePOSMessageResponse match(byte[]... frames) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            buffer.writeBytes(frame);
        }
        return new ResponseMatcher(new MockLogger()).processResponseFromMePOS(buffer.toByteArray());
    }

    @Test
    void eachKindOfReplyIsRecognised() {
        // Type 0x61 replies with 18 data bytes are told apart by data byte 6. The same status byte
        // with 17 data bytes gives UNKNOWN, so the length is checked too.
        assertEquals(MePOSMessageResponse.PRINTER_STATUS_OK, match(frame(0x61, false, 18, 0x04)));
        assertEquals(MePOSMessageResponse.PRINTER_STATUS_NOT_READY, match(frame(0x61, false, 18, 0x00)));
        assertEquals(MePOSMessageResponse.CASH_DRAWER_STATE_1, match(frame(0x61, false, 18, 0x7F)));
        assertEquals(MePOSMessageResponse.CASH_DRAWER_STATE_2, match(frame(0x61, false, 18, 0x3F)));
        assertEquals(MePOSMessageResponse.UNKNOWN, match(frame(0x61, false, 17, 0x04)));
        // Type 0x4E as a response means acknowledged, while the same type flagged as a command
        // means the printer is not OK.
        assertEquals(MePOSMessageResponse.PRINT_ACKNOWLEDGED, match(frame(0x4E, false, 0, 0)));
        assertEquals(MePOSMessageResponse.ERROR_PRINTER_NOT_OK, match(frame(0x4E, true, 0, 0)));
        assertEquals(MePOSMessageResponse.IO_CHANGE, match(frame(0x49, true, 32, 0)));
        assertEquals(MePOSMessageResponse.UNKNOWN, match(frame(0x7A, false, 72, 0)));
        // An empty buffer gives UNKNOWN.
        assertEquals(MePOSMessageResponse.UNKNOWN, match());
    }

    @Test
    void printerStatusOkThenAcknowledgementsTakePrecedence() {
        // With several frames the result is not simply the first or the last. An acknowledgement
        // beats an earlier error, a status OK beats an earlier acknowledgement, and a drawer state
        // stays ahead of a later unrecognised frame.
        assertEquals(MePOSMessageResponse.PRINT_ACKNOWLEDGED, match(frame(0x4E, true, 0, 0), frame(0x4E, false, 0, 0)));
        assertEquals(MePOSMessageResponse.PRINTER_STATUS_OK, match(frame(0x4E, false, 0, 0), frame(0x61, false, 18, 0x04)));
        assertEquals(MePOSMessageResponse.CASH_DRAWER_STATE_2, match(frame(0x61, false, 18, 0x3F), frame(0x7A, false, 72, 0)));
    }
}
