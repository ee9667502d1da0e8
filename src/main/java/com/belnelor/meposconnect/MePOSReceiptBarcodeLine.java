/*
 * Barcode receipt line holding a type, an hri setting, a height and the data string. All of these
 * are public fields that the constructors and setters fill, with type 0 and hri 2 unless set.
 */
package com.belnelor.meposconnect;

public class MePOSReceiptBarcodeLine extends MePOSReceiptLine {
    public int type = 0;
    public int hri = 2;
    public double height = 0.35064935064935066;
    public String data;
    private static final int HEIGHT_RATIO = 154;

    public MePOSReceiptBarcodeLine() {
        super();
        lineType = MePOSReceiptLineType.BARCODE;
    }


    public MePOSReceiptBarcodeLine(int type, String data) {
        this();
        this.type = type;
        this.data = data;
    }


    public MePOSReceiptBarcodeLine(int type, int hri, double height, String data) {
        this();
        // The cast narrows hri to a byte, so 300 is stored as 44, while setHri keeps the int as
        // given.
        this.hri = (byte) hri;
        this.height = height;
        this.type = type;
        this.data = data;
    }


    public void setType(int type) {
        this.type = type;
    }


    public void setData(String data) {
        this.data = data;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setHri(int hri) {
        this.hri = hri;
    }
}
