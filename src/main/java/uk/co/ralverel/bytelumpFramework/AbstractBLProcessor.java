/*
 * Base for a stage that is both consumer and producer: each lump it receives is transformed by
 * processByteLump, and every resulting lump is routed by determineOutChannel to that channel's
 * consumers.
 */
package uk.co.ralverel.bytelumpFramework;

public abstract class AbstractBLProcessor extends AbstractBLProducer implements BLConsumer {

    protected AbstractBLProcessor(int channelCount) {

        super(channelCount);

    }

    public void blProcessingPerformed(BLProductionEvent e) {

        ByteLump[] newBLarray;
        int outC;

        // apply processing
        newBLarray = processByteLump(e.byteLump, e.reference);
        // A null or empty result fires nothing, and fireEventsForChannel silently drops a lump
        // whose channel is outside the range set at construction.
        if (newBLarray != null && newBLarray.length > 0) { // processing succeeded, so allow events to be fired
            // fire events for all resulting ByteLumps
            for (int i = 0; i < newBLarray.length; i++) {
                ByteLump newBL = newBLarray[i];
                outC = determineOutChannel(e.byteLump, newBL, e.reference);
                fireEventsForChannel(outC, newBL);
            }
        }

    }

    public abstract ByteLump[] processByteLump(ByteLump bl, int reference);

    public abstract int determineOutChannel(ByteLump oldBl, ByteLump newBl, int reference);

}
