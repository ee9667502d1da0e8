/*
 * Chooses settings for each printer model: the horizontal dot count, the number of receipt columns
 * and a three-byte code page command. The command differs between models only in its last byte.
 */
package com.belnelor.meposconnect;

class PrinterConfiguration {
	int horizontalDots;
	int receiptCols;
	byte[] codePage1252;

	PrinterConfiguration(PrinterIDs printerID) {
		// A null printerID throws NullPointerException at the switch. GENERIC and any other value
		// get the same settings as SEWOO.
		switch (printerID) {
			case COGNITIVE:
				horizontalDots = 288;
				receiptCols = 44;
				codePage1252 = new byte[] { 0x1B, 0x74, 8 };
				break;
			case SEWOO:
				horizontalDots = 255;
				receiptCols = 42;
				codePage1252 = new byte[] { 0x1B, 0x74, 16 };
				break;
			case GENERIC:
			default:
				horizontalDots = 255;
				receiptCols = 42;
				codePage1252 = new byte[] { 0x1B, 0x74, 16 };
				break;
		}
	}

}
