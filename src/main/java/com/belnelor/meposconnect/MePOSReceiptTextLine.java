/*
 * Receipt line of text with a style, size and position. The text defaults to an empty string and
 * the numbers to 0, and setText replaces all four at once.
 */
package com.belnelor.meposconnect;

public class MePOSReceiptTextLine extends MePOSReceiptLine {
    public String text = "";
    public int style;
    public int size;
    public int position;

    public MePOSReceiptTextLine()
    {
        super();
        lineType = MePOSReceiptLineType.TEXT;
    }

    public MePOSReceiptTextLine(String text, int style, int size, int position)
    {
        this();
        this.text = text;
        this.style = style;
        this.size = size;
        this.position = position;
    }

    public void setText(String text, int style, int size, int position)
    {
        this.text = text;
        this.style = style;
        this.size = size;
        this.position = position;
    }
}
