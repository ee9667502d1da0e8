package uk.co.ralverel.bytelumpFramework;

/**
 * Keeps, per channel, parallel arrays of consumers and their references. Only the first
 * consumersPerChannel[c] entries are live. The arrays may be longer after removals.
 */
public abstract class AbstractBLProducer implements BLProducer {

    private int noOfChannels;
    private int[] consumersPerChannel;
    private BLConsumer[][] consumerSet;
    private int[][] consumerRefSet; // references for each consumer

    protected AbstractBLProducer(int channelCount) {

        // initialize ConsumerSet to 0 size
        noOfChannels = channelCount;
        consumersPerChannel = new int[noOfChannels];
        for (int t = 0; t < noOfChannels; t++) {
            consumersPerChannel[t] = 0;
        }
        // The channel count is fixed here. Valid channels are 0 to channelCount - 1, and every
        // channel starts with no consumers.
        consumerSet = new BLConsumer[noOfChannels][0];
        consumerRefSet = new int[noOfChannels][0];

    }

    /**
     * overridden interface method to allow children to enroll as a consumer. This can only be called by an
     * object which implements the BLConsumer interface - this is to allow the 'this' reference to be provided
     * as the consumer. also takes a reference number for the consumer which will be returned in the BLProductionEvent,
     * to allow the consumer to identify productions in case it is registered for multiple streams.
     */
    public void addBLConsumer(BLConsumer blc, int reference, int channel) {

        BLConsumer[] tcs;
        int[] tcrs;
        int newSize;

        if (channel < 0 || channel >= noOfChannels) {
            throw new IndexOutOfBoundsException("BLProducer registration channel out of range");
        }

        // Arrays grow by exactly one per registration. With two consumers, new arrays of three are
        // built, the two are copied, and the new one goes at index 2.
        newSize = consumersPerChannel[channel] + 1;
        if (newSize != 1) {
            // implementation is workable but inefficient
            tcs = consumerSet[channel];
            tcrs = consumerRefSet[channel];
            // Both arrays are rebuilt together so that index t in each always refers to the same
            // registration.
            consumerSet[channel] = new BLConsumer[newSize];
            consumerRefSet[channel] = new int[newSize];
            for (int t = 0; t < consumersPerChannel[channel]; t++) {
                consumerSet[channel][t] = tcs[t];
                consumerRefSet[channel][t] = tcrs[t];
            }
        } else {
            // very first listener
            consumerSet[channel] = new BLConsumer[1];
            consumerRefSet[channel] = new int[1];
        }

        // Duplicates are not checked. A consumer added twice receives two events per fire, each
        // with its own reference.
        consumerSet[channel][newSize - 1] = blc;
        consumerRefSet[channel][newSize - 1] = reference;
        consumersPerChannel[channel] = newSize;

    }

    public void dumpConsumerSet(int channel) {
        for (int i = 0; i < consumersPerChannel[channel]; i++) {
        }
    }

    /**
     * overridden interface method to allow children to remove themselves as a consumer. This can only be called
     * by an object which implements BLConsumer
     */
    public void removeBLConsumer(BLConsumer blc, int channel) {

        int t;
        int foundIx;

        if (channel < 0 || channel >= noOfChannels) {
            throw new IndexOutOfBoundsException("BLProducer registration channel out of range");
        }

        foundIx = -1;
        // The search runs from the end, so with duplicates the most recent registration is removed
        // first. Comparison uses equals(), not identity.
        for (t = consumersPerChannel[channel] - 1; t >= 0 && foundIx == -1; t--) {
            if ((consumerSet[channel][t]).equals(blc)) {
                foundIx = t;
            }
        }
        if (foundIx != -1) {
            // the consumer is registered, so shift the later consumers and their references down by one
            for (t = foundIx + 1; t < consumersPerChannel[channel]; t++) {
                consumerSet[channel][t - 1] = consumerSet[channel][t];
                consumerRefSet[channel][t - 1] = consumerRefSet[channel][t];
            }
            // The arrays are not shrunk. The stale last slot stays beyond the count and is
            // overwritten or dropped by the next add.
            consumersPerChannel[channel]--;
        } // else just ignore the call
    }

    /**
     * passes a copy of the lump to every consumer registered on the channel; public so inheriting classes
     * can use it from their handlers
     */
    public void fireEventsForChannel(int channel, ByteLump bl) {
        BLProductionEvent blpd;
        ByteLump tbl;

        // Unlike add and remove, an out-of-range channel is silently ignored here rather than
        // thrown.
        if (channel < 0 || channel >= noOfChannels) {
            // ignore call as all data has been discarded
            return;
        }
        // Consumers are called from the last registered to the first.
        for (int t = consumersPerChannel[channel]; t > 0;) {
            t--;
            // create a new ByteLump object for each consumer, so one consumer cannot change the data for other consumers
            tbl = new ByteLump(bl);
            // Each event carries the reference given when that consumer registered.
            blpd = new BLProductionEvent(this, tbl, consumerRefSet[channel][t]);
            consumerSet[channel][t].blProcessingPerformed(blpd);
        }
    }

}
