/*
 * Receipt line holding one character, which is the null character (0) until set.
 */
package com.belnelor.meposconnect;

public class MePOSReceiptSingleCharLine extends MePOSReceiptLine {
    public char chr = 0;

    public MePOSReceiptSingleCharLine()
    {
        super();
        lineType = MePOSReceiptLineType.SINGLE_CHAR;
    }

    public MePOSReceiptSingleCharLine(char chr)
    {
        this();
        this.chr = chr;
    }

    public void setChar(char chr)
    {
        this.chr = chr;
    }
}
