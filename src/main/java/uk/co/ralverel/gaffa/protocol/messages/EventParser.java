package uk.co.ralverel.gaffa.protocol.messages;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the events in bytes[first..last], last included. Each event is a code byte, a length byte
 * and that many data bytes; an event cut short by last ends the list.
 */
class EventParser implements Iterator<GaffaEvent> {

    private final byte[] bytes;
    private final int last;
    private int next;

    EventParser(byte[] bytes, int first, int last) {
        this.bytes = bytes;
        this.next = first;
        this.last = last;
    }

    @Override
    public boolean hasNext() {
        return next + 1 <= last && next + 1 + (bytes[next + 1] & 0xFF) <= last;
    }

    @Override
    public GaffaEvent next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int length = bytes[next + 1] & 0xFF;
        GaffaEvent event = new GaffaEvent(bytes[next], Arrays.copyOfRange(bytes, next + 2, next + 2 + length));
        next += 2 + length;
        return event;
    }
}
