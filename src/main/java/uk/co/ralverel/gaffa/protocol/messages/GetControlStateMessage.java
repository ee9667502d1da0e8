package uk.co.ralverel.gaffa.protocol.messages;

/**
 * Asks for the control state of the channel it is sent to; the command carries no data.
 */
public class GetControlStateMessage extends GAFAMessage {

    public GetControlStateMessage() {
        super((byte) 0x61, (byte) 0, true, 0);
    }
}
