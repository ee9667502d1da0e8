/*
 * Base of every receipt line. Each subclass's no-arg constructor sets lineType, and their other
 * constructors chain through it, so the type is always set.
 */
package com.belnelor.meposconnect;

public abstract class MePOSReceiptLine {

    /**
     * Line type
     */
    public MePOSReceiptLineType lineType;
}
