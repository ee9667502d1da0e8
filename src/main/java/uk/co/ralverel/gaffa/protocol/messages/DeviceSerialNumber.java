/*
 * Holds a 32-bit serial as an unsigned long and converts it to and from four bytes, least
 * significant first. Both constructors go through the mask, so a round trip through toByteArray is
 * exact.
 */
package uk.co.ralverel.gaffa.protocol.messages;

/**
 * A device's 32 bit serial number, sent least significant byte first.
 */
public class DeviceSerialNumber {

    private final long value;

    public DeviceSerialNumber(long value) {
        this.value = value & 0xFFFFFFFFL;
    }

    /**
     * Each byte is masked with 0xFF before shifting so a negative byte does not sign-extend; for
     * example 0x01, 0x02, 0x00, 0x00 give 0x0201 = 513.
     */
    public DeviceSerialNumber(byte b0, byte b1, byte b2, byte b3) {
        this((b0 & 0xFFL) | (b1 & 0xFFL) << 8 | (b2 & 0xFFL) << 16 | (b3 & 0xFFL) << 24);
    }

    public byte[] toByteArray() {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public long longValue() {
        return value;
    }

    public String toString() {
        return Long.toString(value);
    }
}
