/*
 * Event delivered to a consumer, carrying the producer as source, that consumer's own copy of the
 * lump, and the reference it gave when it registered.
 */
package uk.co.ralverel.bytelumpFramework;

import java.util.EventObject;

public class BLProductionEvent extends EventObject {

    private static final long serialVersionUID = 5033953147633476454L;

    // Public:
    public ByteLump byteLump;
    public int reference;

    protected BLProductionEvent(BLProducer producer, ByteLump byteLump, int reference) {

        super(producer);
        this.byteLump = byteLump;
        this.reference = reference;

    }

    public String toString() {

        return "BLProcessingEvent: producer " + source + " : lump contents " + byteLump + " : ref " + reference;
    }

}
