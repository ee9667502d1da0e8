/*
 * Feeds error notification frames of type 0x45 into a mock connection and collects what its
 * listener receives. The test checks that codes 1 to 7, carried in the first data byte, map in
 * order to the listed error codes.
 */
package com.belnelor.meposconnect.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnelor.meposconnect.MePOSErrorCode;
import com.belnelor.meposconnect.log.MockLogger;
import com.belnelor.meposconnect.message.MessageBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import uk.co.ralverel.gaffa.protocol.messages.GAFAMessage;

class NotificationTest {

    @Test
    void errorNotificationCodesMapToErrorCodes() {
        MockConnectionManager connection = new MockConnectionManager(new MockLogger());
        List<MePOSErrorCode> received = new ArrayList<>();
        connection.setMeListener(received::add);

        for (int code = 1; code <= 7; code++) {
            GAFAMessage error = new GAFAMessage((byte) 0x45, (byte) code, true, 1);
            // payload[4] is the first data byte after the header; code 7 maps to UNKNOWN.
            error.payload[4] = (byte) code;
            byte[] frame = new MessageBuilder(error).build();
            connection.processIncommingMessage(frame, frame.length);
        }

        assertEquals(List.of(MePOSErrorCode.NOT_IMPLEMENTED, MePOSErrorCode.LENGTH_INCORRECT, MePOSErrorCode.UNACCEPTED_VALUE,
                MePOSErrorCode.NOT_ACCEPTED, MePOSErrorCode.DATA_UNAVAILABLE, MePOSErrorCode.FAILURE, MePOSErrorCode.UNKNOWN), received);
    }
}
