package uk.co.ralverel.bytelumpFramework;

/**
 * A producer holds consumers per numbered channel. The same consumer can sit on several channels,
 * with a different reference on each, and each registration is removed separately.
 */
interface BLProducer {

	/**
	 * This is used to set-up the consumer to be a call-back method when a BLProducer has performed some sort of processing.  The callback code sets up a BLProcessingEvent structure that indicates the
	 * BLProcessor's id and the resulting outgoing BL.
	 * @param blc Interface to consumer to be called-back when processing performed
	 * @param r Integer reference to be stored in consumers record for BLProcessor <-> BLConsumer link. Can be used by BLConsumers that have more than one BLProcessor feeding them
	 *		to indicate which input the BL received on.  BLProducer will pass on this reference as the BLProcessingEvent "reference"
	 * @param channel Choose which channel the consumer will be getting its callbacks on, 0 to N-1, where "N" is the number of channels the BLProducer instance was constructed with.  The reference specified 
	 * 	( last method parameter) will be sent along with all BLs on this channel
	 */
	void addBLConsumer(BLConsumer blc, int r, int channel);
	
	/**
	 * Removes the supplied BLConsumer from receiving notifications on the specified channel
	 * 
	 * @param blc
	 * @param channel
	 */
	void removeBLConsumer(BLConsumer blc, int channel);
	
	
}
