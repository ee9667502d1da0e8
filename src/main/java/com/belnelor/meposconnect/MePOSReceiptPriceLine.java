/*
 * Receipt line with a left and a right text, each with its own style. The texts default to empty
 * strings and the styles to 0, and each setter updates one side's text and style together.
 */
package com.belnelor.meposconnect;

public class MePOSReceiptPriceLine extends MePOSReceiptLine {
    public String leftText = "";
    public String rightText ="";
    public int leftStyle;
    public int rightStyle;

    public MePOSReceiptPriceLine()
    {
        super();
        lineType = MePOSReceiptLineType.PRICE;
    }

    public MePOSReceiptPriceLine(String leftText, int leftStyle, String rightText, int rightStyle)
    {
        this();
        this.leftText = leftText;
        this.leftStyle = leftStyle;
        this.rightText = rightText;
        this.rightStyle = rightStyle;
    }

    public void setLeftText(String leftText, int style)
    {
        this.leftText = leftText;
        this.leftStyle = style;
    }

    public void setRightText(String rightText, int style)
    {
        this.rightText = rightText;
        this.rightStyle = style;
    }
}
