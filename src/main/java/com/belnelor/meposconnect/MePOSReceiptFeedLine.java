/*
 * Receipt line that asks for a feed of a given number of lines, which is 0 unless set.
 */
package com.belnelor.meposconnect;

public class MePOSReceiptFeedLine extends MePOSReceiptLine
{
    public int lines = 0;


    public MePOSReceiptFeedLine()
    {
        super();
        lineType = MePOSReceiptLineType.FEED;
    }

    public MePOSReceiptFeedLine (int lines)
    {
        this();
        this.lines = lines;
    }

    public void setLines(int lines)
    {
        this.lines = lines;
    }
}
