package uk.co.ralverel.gaffa.protocol.messages;

import uk.co.ralverel.bytelumpFramework.ByteLump;

/**
 * Base of every GAFA message. The payload starts with a four byte header: destination (node in
 * the high nibble, channel in the low one), source (same layout), type, and a flags byte whose
 * bit 7 marks a response and whose bits 0-6 hold the tag. The message's own data follows.
 */
public class GAFAMessage extends ByteLump {

    private static final int POS_DEST = 0;
    private static final int POS_SRCE = 1;
    private static final int POS_TYPE = 2;
    private static final int POS_FLAGS = 3;
    private static final int HEADER_SIZE = 4;
    private static final int RESPONSE_BIT = 0x80;
    private static final int TAG_MASK = 0x7F;

    /**
     * Builds a message addressed to node 0 channel 0 from node 0 channel 0, with dataLength data
     * bytes set to 0.
     */
    public GAFAMessage(byte type, byte tag, boolean isCommand, int dataLength) {
        super(HEADER_SIZE + dataLength);
        setType(type);
        setTag(tag);
        setCommand(isCommand);
    }

    /**
     * Wraps a whole received message, header included.
     */
    public GAFAMessage(byte[] wholeMessage) {
        super(wholeMessage);
    }

    public byte getType() {
        return payload[POS_TYPE];
    }

    public void setType(byte type) {
        payload[POS_TYPE] = type;
    }

    public byte getTag() {
        return (byte) (payload[POS_FLAGS] & TAG_MASK);
    }

    public void setTag(byte tag) {
        payload[POS_FLAGS] = (byte) ((payload[POS_FLAGS] & RESPONSE_BIT) | (tag & TAG_MASK));
    }

    /**
     * The sequence number is the tag.
     */
    public byte getSequence() {
        return getTag();
    }

    public boolean isCommand() {
        return (payload[POS_FLAGS] & RESPONSE_BIT) == 0;
    }

    public void setCommand(boolean isCommand) {
        payload[POS_FLAGS] = (byte) (isCommand ? payload[POS_FLAGS] & TAG_MASK : payload[POS_FLAGS] | RESPONSE_BIT);
    }

    public byte getDestNode() {
        return highNibble(POS_DEST);
    }

    public void setDestNode(byte node) {
        setHighNibble(POS_DEST, node);
    }

    public byte getDestChannel() {
        return lowNibble(POS_DEST);
    }

    public void setDestChannel(byte channel) {
        setLowNibble(POS_DEST, channel);
    }

    public byte getSourceNode() {
        return highNibble(POS_SRCE);
    }

    public void setSourceNode(byte node) {
        setHighNibble(POS_SRCE, node);
    }

    public byte getSourceChannel() {
        return lowNibble(POS_SRCE);
    }

    public void setSourceChannel(byte channel) {
        setLowNibble(POS_SRCE, channel);
    }

    /**
     * Exchanges the source and destination bytes, as a reply to this message needs.
     */
    public void swapSrceDest() {
        byte dest = payload[POS_DEST];
        payload[POS_DEST] = payload[POS_SRCE];
        payload[POS_SRCE] = dest;
    }

    /**
     * The whole length, header included.
     */
    public int getActualLength() {
        return sizeInBytes;
    }

    /**
     * A copy of the data that follows the header.
     */
    public byte[] getMessageSpecificContent() {
        byte[] content = new byte[Math.max(0, sizeInBytes - HEADER_SIZE)];
        System.arraycopy(payload, HEADER_SIZE, content, 0, content.length);
        return content;
    }

    /**
     * Reads the 32 bit word, least significant byte first, at offset bytes into the data.
     */
    public long get32BitPayloadValue(int offset) {
        long value = 0;
        for (int i = 3; i >= 0; i--) {
            value = (value << 8) | (payload[HEADER_SIZE + offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * Writes the low 32 bits of value, least significant byte first, at offset bytes into the data.
     */
    public void put32BitPayloadValue(int offset, long value) {
        for (int i = 0; i < 4; i++) {
            payload[HEADER_SIZE + offset + i] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }

    public boolean isWellFormed() {
        return payload != null && sizeInBytes >= HEADER_SIZE && sizeInBytes == payload.length;
    }

    public String messageType() {
        return isCommand() ? "command" : "response";
    }

    public String toString() {
        return String.format("type 0x%02x %s tag %d, %d:%d -> %d:%d, %s", getType(), messageType(), getTag(),
                getSourceNode(), getSourceChannel(), getDestNode(), getDestChannel(), super.toString());
    }

    private byte highNibble(int index) {
        return (byte) ((payload[index] >> 4) & 0x0F);
    }

    private byte lowNibble(int index) {
        return (byte) (payload[index] & 0x0F);
    }

    private void setHighNibble(int index, byte value) {
        payload[index] = (byte) ((payload[index] & 0x0F) | ((value & 0x0F) << 4));
    }

    private void setLowNibble(int index, byte value) {
        payload[index] = (byte) ((payload[index] & 0xF0) | (value & 0x0F));
    }
}
