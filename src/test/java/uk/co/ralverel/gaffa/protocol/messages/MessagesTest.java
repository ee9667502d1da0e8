/*
 * Builds each message type from its values, then reads the values back from a message built over
 * the same payload and checks isWellFormed. Several cases show the response form of a message
 * reading differently from the command form. asResponse clears the command flag on a message built
 * from the payload, giving the form the unit replies in. The last test checks MessageMatcher and
 * MessageFilter against switch data messages sent to two channels and against the response form of
 * one.
 */
package uk.co.ralverel.gaffa.protocol.messages;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import uk.co.ralverel.bytelumpFramework.ByteLump;

/**
 * Each message class builds what its code says, parses back from its bytes and knows its own form.
 */
class MessagesTest {

    /** The bytes of message as a response, the way the unit sends them. */
    static byte[] asResponse(GAFAMessage message) {
        GAFAMessage copy = new GAFAMessage(message.payload);
        copy.setCommand(false);
        return copy.payload;
    }

    @Test
    void clockDateIsWrittenAndReadBack() {
        SetRTClockMessage clock = new SetRTClockMessage();
        Calendar date = Calendar.getInstance();
        date.set(2024, Calendar.MARCH, 5, 14, 7, 9);

        clock.setDate(date);

        // The year is stored as its last two digits, 2024 as 24, followed by the month counted
        // from 1 (MARCH gives 3), then day, hour, minute and second.
        assertArrayEquals(new byte[]{24, 3, 5, 14, 7, 9}, clock.getMessageSpecificContent());
        // Reading back gives a zero-padded yyyy-MM-dd HH:mm:ss string built from those six bytes.
        assertEquals("2024-03-05 14:07:09", new SetRTClockMessage(clock.payload).getRTClock());
        assertTrue(clock.isWellFormed());
    }

    @Test
    void portSettingsGoThroughPortControlState() {
        PortControlState settings = new PortControlState(true, 0);
        settings.setSpeed(115200);
        settings.setCharSize(3);
        // Parity, stop size and flow control are passed already shifted into place and come back
        // with the same shifts.
        settings.setParity(2 << 3);
        settings.setStopSize(2 << 6);
        settings.setFlowControl(2 << 4);

        SetControlStateMessage message = new SetControlStateMessage(settings);
        PortControlState back = new SetControlStateMessage(message.payload).extractPortControlState();

        // The speed fills the first four content bytes, least significant first: 115200 is
        // 0x01C200, giving 00 C2 01 00.
        assertArrayEquals(new byte[]{0x00, (byte) 0xC2, 0x01, 0x00}, java.util.Arrays.copyOf(message.getMessageSpecificContent(), 4));
        assertEquals(115200, back.speedSetting);
        assertEquals(3, back.charSizeSetting);
        assertEquals(2 << 3, back.paritySetting);
        assertEquals(2 << 6, back.stopSizeSetting);
        assertEquals(2 << 4, back.flowSetting);
        assertTrue(message.isWellFormed());
    }

    @Test
    void serialNumbersTravelLeastSignificantByteFirst() {
        DeviceSerialNumber serial = new DeviceSerialNumber(0x0A0B0C0DL);

        GetSerialMessage get = new GetSerialMessage(serial);
        GetVersionMessage version = new GetVersionMessage(serial);
        SetSerialMessage set = new SetSerialMessage(serial);

        // 0x0A0B0C0D goes out as 0D 0C 0B 0A, and each message type parses it back.
        assertArrayEquals(new byte[]{0x0D, 0x0C, 0x0B, 0x0A}, get.getMessageSpecificContent());
        assertEquals(0x0A0B0C0DL, new GetSerialMessage(get.payload).getSerialValue().longValue());
        // A GetSerialMessage built with no serial carries 0xFFFFFFFF.
        assertEquals(0xFFFFFFFFL, new GetSerialMessage().getSerialValue().longValue());
        assertEquals(0x0A0B0C0DL, version.getSerialValue().longValue());
        // The version reads 1.0.0 from the response form of the message, while the command itself
        // reads 0.0.0.
        assertEquals("1.0.0", new GetVersionMessage(asResponse(version)).getVersionCode().toString());
        assertEquals("0.0.0", version.getVersionCode().toString());
        // SetSerialMessage content opens with a fixed seven-character text ahead of the serial,
        // and the serial still parses back.
        assertEquals("CNB0080", new String(set.getMessageSpecificContent(), 0, 7));
        assertEquals(0x0A0B0C0DL, new SetSerialMessage(set.payload).getSerialValue().longValue());
        assertTrue(get.isWellFormed() && version.isWellFormed() && set.isWellFormed());
    }

    @Test
    void fileNamesTimestampsAddressesAndModesParseBack() {
        PutFileMessage file = new PutFileMessage("receipt.bin");
        GetSensorLogMessage log = new GetSensorLogMessage(0x12345678);
        GetMemoryMessage memory = new GetMemoryMessage((byte) 2, 0x12345678);
        ResetMessage reset = new ResetMessage(1);
        reset.setByteValue(0, 5);

        assertEquals("receipt.bin", new PutFileMessage(file.payload).getFileName());
        assertEquals(0x12345678, new GetSensorLogMessage(log.payload).getTimeStamp());
        // GetMemoryMessage content is the byte 2 followed by the address, least significant byte
        // first. getMemoryDump is null on the command and returns that content on the response
        // form.
        assertArrayEquals(new byte[]{2, 0x78, 0x56, 0x34, 0x12}, memory.getMessageSpecificContent());
        assertNull(memory.getMemoryDump());
        assertArrayEquals(new byte[]{2, 0x78, 0x56, 0x34, 0x12}, new GetMemoryMessage(asResponse(memory)).getMemoryDump());
        // setByteValue(0, 5) sets the first data byte, and getOpMode returns it as text.
        assertEquals("5", new ResetMessage(reset.payload).getOpMode());
        assertTrue(file.isWellFormed() && log.isWellFormed() && memory.isWellFormed() && reset.isWellFormed()
                && new GetRegMessage().isWellFormed());
        // ResetMessage(34) and a 91-character file name fail isWellFormed, while an 11-character
        // name passes.
        assertFalse(new ResetMessage(34).isWellFormed());
        assertFalse(new PutFileMessage("x".repeat(91)).isWellFormed());
    }

    @Test
    void systemInfoFieldsAreReadFromTheResponse() {
        GAFAMessage info = new GAFAMessage((byte) 0x7A, (byte) 0, false, 72);
        // The serial number text is the value put at 39, a dash, then the value put at 7, giving
        // 77-20261217.
        info.put32BitPayloadValue(7, 20261217);
        info.put32BitPayloadValue(39, 77);
        byte[] text = "D042MP-BRN1R01.07a".getBytes();
        // From data byte 15, three fixed-width fields are read as 4, 7 and 7 characters: D042,
        // MP-BRN1 and R01.07a.
        System.arraycopy(text, 0, info.payload, 4 + 15, text.length);
        byte[] date = {26, 11, 30, 14, 5, 0};
        // Six date bytes from data byte 33 are the year past 2000, the month counted from 1, then
        // day, hour, minute and second, so 26, 11, 30 reads as 30 November 2026.
        System.arraycopy(date, 0, info.payload, 4 + 33, date.length);

        GetSysInfoMessage response = new GetSysInfoMessage(info.payload);

        assertEquals("77-20261217", response.getSerialNumber());
        assertEquals("D042", response.getFwDocNumber());
        assertEquals("MP-BRN1", response.getFwArticleCode());
        assertEquals("R01.07a", response.getFwRevision());
        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(0);
        expected.set(2026, Calendar.NOVEMBER, 30, 14, 5, 0);
        assertEquals(expected.getTime().toString(), response.getFwDateAndTime());
        assertTrue(response.isWellFormed());
        assertTrue(new GetSysInfoMessage().isWellFormed());
        // A 0x7A response with only 10 data bytes is not well formed, while the command built with
        // no arguments is.
        assertFalse(new GetSysInfoMessage(new GAFAMessage((byte) 0x7A, (byte) 0, false, 10).payload).isWellFormed());
    }

    @Test
    void stopBitsAndIoStateFields() {
        SetPortControlMessage port = new SetPortControlMessage();
        // Stop bits default to 192. Setting 200 is refused and leaves the value as it was, while
        // 64 is taken.
        assertEquals(192, port.getStopbits());
        port.setStopbits(200);
        assertEquals(192, port.getStopbits());
        port.setStopbits(64);
        assertEquals(64, port.getStopbits());
        assertTrue(port.isWellFormed());

        SetIOStateMessage io = new SetIOStateMessage();
        io.setDiagnosticLEDBitField(2, 3);
        // Field 2 set to 3 gives 3 << 4 = 0x30 in both the word at 24 and the word at 28.
        assertEquals(0x30L, io.get32BitPayloadValue(24));
        assertEquals(0x30L, io.get32BitPayloadValue(28));
        io.setIOField(25, true);
        // After setIOField, the word at 24 holds only bit 25, so the 0x30 written there before is
        // gone.
        assertEquals(1L << 25, io.get32BitPayloadValue(24));
        assertTrue(io.isWellFormed());
    }

    @Test
    void pingResponseCarriesEventsUntilOneIsCutShort() {
        PingMessage ping = new PingMessage(new char[]{0x01, 2, 'a', 'b', 0x05, 0, 0x07, 5, 'x'});

        // Events are read as a code, a length, then that many bytes: 0x01 with ab, then 0x05 with
        // none. 0x07 claims 5 bytes where only one remains, so it is dropped.
        List<GaffaEvent> events = new PingMessage(asResponse(ping)).extractEvents();

        // The command form yields null rather than an empty list.
        assertNull(ping.extractEvents());
        assertEquals(2, events.size());
        assertEquals(0x01, events.get(0).getCode());
        assertArrayEquals(new byte[]{'a', 'b'}, events.get(0).getData());
        assertEquals(0x05, events.get(1).getCode());
        assertEquals(0, events.get(1).getData().length);
        assertTrue(ping.isWellFormed());
    }

    @Test
    void pingResponseRaisesEachPayloadByteAndLeavesTheCommand() {
        PingMessage command = new PingMessage(new char[]{1, 2, 0xFF});

        PingMessage response = new PingMessage(command);

        // The response adds 1 to each data byte, with 0xFF wrapping to 0, while the command keeps
        // its own bytes.
        assertArrayEquals(new byte[]{2, 3, 0}, response.getMessageSpecificContent());
        assertArrayEquals(new byte[]{1, 2, (byte) 0xFF}, command.getMessageSpecificContent());
        assertFalse(response.isCommand());
    }

    @Test
    void matcherAndFilterPassOnlyMessagesOfThePattern() {
        MessageMatcher printerCommands = new MessageMatcher((byte) 1, (byte) 2, MessageMatcher.ANY, MessageMatcher.ANY,
                (byte) 0x4E, MessageMatcher.ANY, (byte) 0);
        SwitchDataMessage toPrinter = new SwitchDataMessage(new byte[]{'h', 'i'});
        toPrinter.setDestNode((byte) 1);
        toPrinter.setDestChannel((byte) 2);
        SwitchDataMessage toSerial = new SwitchDataMessage(new byte[]{'h', 'i'});
        toSerial.setDestNode((byte) 1);
        toSerial.setDestChannel((byte) 4);

        // The message to node 1, channel 2 matches, the one to channel 4 does not, and neither
        // does the response form of the matching message.
        assertTrue(printerCommands.matches(toPrinter));
        assertFalse(printerCommands.matches(toSerial));
        assertFalse(printerCommands.matches(new GAFAMessage(asResponse(toPrinter))));

        MessageFilter filter = new MessageFilter(printerCommands);
        assertEquals(1, filter.processByteLump(new ByteLump(toPrinter.payload), 0).length);
        // A lump that fails the pattern gives null, not an empty array.
        assertNull(filter.processByteLump(new ByteLump(toSerial.payload), 0));
    }
}
