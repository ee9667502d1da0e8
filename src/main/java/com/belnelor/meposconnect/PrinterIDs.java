/*
 * Printer models keyed by the ID byte the printer reports. getForPrinterId maps 0x20 and 0x24 to
 * their models and every other value, including the 0 returned by a failed query, to GENERIC.
 */
package com.belnelor.meposconnect;

enum PrinterIDs {
	COGNITIVE(0x24),
	SEWOO(0x20),
	GENERIC(0);

	private int printerID;

	PrinterIDs(int printerID) {
		this.printerID = printerID;
	}

	public int getPrinterID() {
		return this.printerID;
	}

	public static PrinterIDs getForPrinterId(int printerID) {
		switch (printerID) {
			case 0x20: return SEWOO;
			case 0x24: return COGNITIVE;
			default: return GENERIC;
		}
	}

}
