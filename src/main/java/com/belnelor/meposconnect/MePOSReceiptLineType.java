/*
 * Kinds of receipt line, one for each MePOSReceiptLine subclass, stored in its lineType field.
 */
package com.belnelor.meposconnect;

public enum MePOSReceiptLineType {
    PRICE,
    TEXT,
    IMAGE,
    IMAGE_BUFFER,
    BARCODE,
    FEED,
    SINGLE_CHAR,
}
