/*
 * Receipt line that carries no data; only its IMAGE_BUFFER type marks it.
 */
package com.belnelor.meposconnect;

public class MePOSReceiptImageBufferLine extends MePOSReceiptLine
{
    public MePOSReceiptImageBufferLine()
    {
        super();
        lineType = MePOSReceiptLineType.IMAGE_BUFFER;
    }
}
