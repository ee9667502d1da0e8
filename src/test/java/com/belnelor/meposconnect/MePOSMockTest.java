/*
 * Checks that enabling and disabling WiFi on a MOCK instance writes exactly the frame a
 * SetIOStateMessage for the WiFi module line would build. Frames are written from a sending
 * thread, so lastWritten polls the mock until it holds the expected bytes or about 2 s pass. The
 * assertion then reports any difference.
 */
package com.belnelor.meposconnect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.belnelor.meposconnect.connection.MockConnectionManager;
import com.belnelor.meposconnect.message.MessageBuilder;

import org.junit.jupiter.api.Test;

import uk.co.ralverel.gaffa.protocol.messages.SetIOStateMessage;

class MePOSMockTest {

    /**
     * Waits for the sending thread to hand the mock its next frame.
     */
    static byte[] lastWritten(MePOS mePOS, byte[] expected) throws InterruptedException {
        MockConnectionManager mock = (MockConnectionManager) mePOS.getConnectionManager();
        // Arrays.equals treats a null array against a non-null one as unequal, so the loop keeps
        // waiting while the mock has received nothing.
        for (int i = 0; i < 100 && !java.util.Arrays.equals(mock.getBufferInput(), expected); i++) {
            Thread.sleep(20);
        }
        return mock.getBufferInput();
    }

    static byte[] ioLineFrame(int line, boolean on) {
        SetIOStateMessage msg = new SetIOStateMessage();
        msg.setIOField(line, on);
        // The expected frame carries destination node 1, channel 0x0B and source node 3, so the
        // test passes only if MePOS addresses its IO frames the same way.
        return new MessageBuilder(msg).withDestinyNode((byte) 1).withDestinyChannel((byte) 0x0B)
                .withSourceNode((byte) 3).build();
    }

    @Test
    void wifiSwitchFramesGoOutThroughTheQueue() throws Exception {
        MePOS mePOS = new MePOS(MePOSConnectionType.MOCK);

        mePOS.enableWifi();
        assertArrayEquals(ioLineFrame(IOValues.IO_WIFI_MODULE, true), lastWritten(mePOS, ioLineFrame(IOValues.IO_WIFI_MODULE, true)));

        mePOS.disableWifi();
        assertArrayEquals(ioLineFrame(IOValues.IO_WIFI_MODULE, false), lastWritten(mePOS, ioLineFrame(IOValues.IO_WIFI_MODULE, false)));
    }
}
