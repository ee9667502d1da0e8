package uk.co.ralverel.bytelumpFramework;

/**
 * Implemented by anything that accepts lumps from a producer. The callback runs on the producer's
 * thread.
 */
interface BLConsumer {

	/**
	 * A method that is called-back from a BLProducer when it performs some processing
	 * @param e Byte-Lump event containing details of the BLProducer that called-back, the byte-lump, and a reference integer specified at registration
	 */
	void blProcessingPerformed(BLProductionEvent e);
	
}
