/*
 * Receipt line for an image given either as a file path or as a BufferedImage. Each constructor
 * sets one and leaves the other null, and the package-private fields can be read only by code in
 * this package.
 */
package com.belnelor.meposconnect;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

public class MePOSReceiptImageLine extends MePOSReceiptLine {
    BufferedImage image;
    Path path;

    public MePOSReceiptImageLine() {
        super();
        lineType = MePOSReceiptLineType.IMAGE;
    }

    public MePOSReceiptImageLine(Path path) {
        this();
        this.path = path;
    }

    public MePOSReceiptImageLine(BufferedImage image) {
        this();
        this.image = image;
    }

}
