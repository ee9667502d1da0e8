package uk.co.ralverel.gaffa.protocol.messages;

/**
 * One event carried in a ping response: a code and its data bytes.
 */
public class GaffaEvent {

    private final byte code;
    private final byte[] data;

    public GaffaEvent(byte code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public byte getCode() {
        return code;
    }

    public byte[] getData() {
        return data.clone();
    }
}
