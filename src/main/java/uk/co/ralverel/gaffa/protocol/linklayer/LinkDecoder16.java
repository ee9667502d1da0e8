package uk.co.ralverel.gaffa.protocol.linklayer;

import java.util.ArrayList;

import uk.co.ralverel.bytelumpFramework.AbstractBLProcessor;
import uk.co.ralverel.bytelumpFramework.ByteLump;

/**
 * This processor unwraps a frame from the link layer, eliminating DLE quoting<BR>
 * <P>STX and the length bytes are stripped off<BR>
 * When CRC is enabled, the trailing CRC is checked and frames that fail are dropped<BR>
 */
public class LinkDecoder16 extends AbstractBLProcessor {

    /**
     * The canvas holds at most 8000 data bytes. A longer quoted length, which the 12 and 16 bit
     * fields allow, drops the frame.
     */
    private static int MAXCANVASSIZE = 8000;
    private int usedCanvas;

    private byte frameCanvas[];

    private static final int SEEKSTX = 0;
    private static final int ISLENGTH = 2;
    private static final int ISLENGTH2 = 3;
    private static final int ISDATA = 4;
    private static final int ISCRC1 = 5;
    private static final int ISCRC2 = 6;

    private int state;
    private boolean doingDLE;

    private int quotedLength1, quotedLength2;
    private int quotedLengthTot;
    private CRC quotedCRC;

    private boolean doCRC = false;

    public static final int LENGTH_8BIT = 0;
    public static final int LENGTH_12BIT = 1;
    public static final int LENGTH_16BIT = 2;

    private int lengthSize = LENGTH_12BIT;


    private ArrayList<ByteLump> returnBLarray;

    /**
     * Construct a LinkDecoder16
     */
    public LinkDecoder16() {
        super(1);
        frameCanvas = new byte[MAXCANVASSIZE];
        quotedCRC = new CRC();
        // This resets the state to SEEKSTX with an empty canvas. The same call restarts the
        // decoder after every frame or error.
        abortFrame(null);
    }

    /**
     * Enables the CRC check and calculation for this stream.
     *
     * @param isEnabled true to check the CRC
     */
    public void setCRCEnable(boolean isEnabled) {
        doCRC = isEnabled;
    }

    /**
     * Set the packet length field size to 8 or 12 or 16 bits.
     *
     * @param lSize the lengthsize
     */
    public void setLengthSize(int lSize) {
        lengthSize = lSize;
    }


    /**
     * Determines the output channel, in this case, always 0
     *
     * @param inbl    the data
     * @param outbl   the data
     * @param channel the channels
     * @return always 0
     */
    @Override
    public int determineOutChannel(ByteLump inbl, ByteLump outbl, int channel) {
        return 0;         //always out on "0"
    }


    private void abortFrame(String errMsg) {
        state = SEEKSTX;
        doingDLE = false;
        usedCanvas = 0;
    }      //re-init, throw away partial frame

    /**
     * Processes the data, returning the array of ByteLumps when unwrapping
     *
     * @param bl      bytes
     * @param channel channel
     * @return the array
     */
    @Override
    public ByteLump[] processByteLump(ByteLump bl, int channel) {
        // The decoder state survives between calls, so a frame may span several input lumps. Only
        // completed frames are returned from this call.
        returnBLarray = new ArrayList<ByteLump>();

        for (int inIndex = 0; inIndex < bl.sizeInBytes; inIndex++) {
            byte b = bl.payload[inIndex];

            // The raw byte is tested before DLE is undone. STX and DLE are always framing, and
            // their literal values only appear escaped.
            switch (b) {
                case CRC.STX:         //start of frame
                    // An STX in the middle of a frame drops the partial frame and starts a new
                    // one, so the stream resynchronises.
                    if (state != SEEKSTX)
                        abortFrame("STX found when not expected");
                    state = ISLENGTH;
                    break;
                case CRC.DLE:
                    // DLE followed by DLE is an error and returns the decoder to SEEKSTX.
                    if (!doingDLE)
                        doingDLE = true;
                    else abortFrame("Double DLE found");
                    break;
                default:             //data of any sort
                    processByteDefault(b);
                    break;
            }
        }
        ByteLump[] toReturn = new ByteLump[returnBLarray.size()];
        int j = 0;
        for ( ByteLump byteLump : returnBLarray){
          toReturn[j++] = byteLump;
        }
        return toReturn;
    }

    private void processByteDefault(byte _b) {
        byte b = _b;
        if (doingDLE) {
            // Undo the escaping. For example DLE 0x42 gives 0x02 and DLE 0x50 gives 0x10.
            b ^= CRC.BIT6;
            doingDLE = false;   //DLE undone
        }
        switch (state) {
            case SEEKSTX:        //throw away all this data
                break;
            case ISLENGTH:         //first length byte of frame
                processSmallLength(b);
                break;
            case ISLENGTH2:      //second length byte of frame
                processLargeLength(b);
                break;
            case ISDATA:             //data of any sort
                frameCanvas[usedCanvas++] = b;        //add to buffer
                // Reaching the quoted length ends the frame before the overrun test. An exactly
                // 8000 byte frame is therefore accepted.
                if (usedCanvas == quotedLengthTot) {
                    if (doCRC) {
                       state = ISCRC1;            //check the CRC
                    }
                    else {      //not doing crc, just send data out
                        ByteLump tempBL = new ByteLump(frameCanvas, 0, usedCanvas);
                        returnBLarray.add(tempBL);
                        abortFrame(null);               //initialise readiness for next frame
                    }
                }
                if (state == ISDATA && usedCanvas >= MAXCANVASSIZE)
                    abortFrame("Canvas overrun of incoming frame");
                break;
            case ISCRC1:           // upper crc
                quotedCRC.setUpperByte(b);
                state = ISCRC2;
                break;
            case ISCRC2:           // lower crc
                quotedCRC.setLowerByte(b);
                CRC actualCRC = new CRC();
                // The CRC covers the length bytes and the data in unescaped form, which matches
                // the encoder. The second length byte counts only when it was sent.
                actualCRC.addToCRC((byte) quotedLength1);
                if ((lengthSize == LENGTH_12BIT && quotedLength1 >= 128) || lengthSize == LENGTH_16BIT) {
                    actualCRC.addToCRC((byte) quotedLength2);
                }
                for (int t = 0; t < usedCanvas; t++) {
                    actualCRC.addToCRC(frameCanvas[t]);
                }
                if (quotedCRC.equals(actualCRC)) {
                    ByteLump tempBL = new ByteLump(frameCanvas, 0, usedCanvas);
                    returnBLarray.add(tempBL);
                    abortFrame(null);               //initialise readiness for next frame
                }
                else {
                    abortFrame("CRC error in frame");
                }
                break;
        }
    }

    /**
     * Handles the first length byte of a frame
     *
     * @param b the length byte
     */
    private void processSmallLength(byte b) {
        // Mask to an unsigned value 0 to 255.
        quotedLength1 = b & 0x000000FF;
        switch (lengthSize) {
            case LENGTH_8BIT:
                quotedLengthTot = quotedLength1;
                if (quotedLengthTot == 0)
                    abortFrame("Zero length (8 bit) frame indicated");
                else state = ISDATA;
                break;
            case LENGTH_12BIT:
                // Bit 7 set means a second length byte follows.
                if (quotedLength1 < 128) {
                    quotedLengthTot = quotedLength1;
                    state = ISDATA;
                } else state = ISLENGTH2;
                break;
            case LENGTH_16BIT:
                state = ISLENGTH2;
                break;
        }
    }

    private void processLargeLength(byte b) {
        quotedLength2 = b & 0x000000FF;
        switch (lengthSize) {
            // 8-bit mode never enters ISLENGTH2.
            case LENGTH_8BIT:
                break;
            case LENGTH_12BIT:
                // The second byte is shifted by 7 and added to the low 7 bits of the first. For
                // example 0xAC 0x02 gives 2*128 + 0x2C = 300.
                quotedLengthTot = quotedLength2;
                quotedLengthTot <<= 7;
                quotedLengthTot += quotedLength1 & 0x0000007F;        //strip off the MSB
                if (quotedLengthTot == 0)
                    abortFrame("Zero length (12 bit) frame indicated");
                else state = ISDATA;
                break;
            case LENGTH_16BIT:
                // The low byte comes first. For example 0x34 0x12 gives 0x1234.
                quotedLengthTot = quotedLength2;
                quotedLengthTot <<= 8;
                quotedLengthTot += quotedLength1;
                if (quotedLengthTot == 0)
                    abortFrame("Zero length (16 bit) frame indicated");
                else state = ISDATA;
                break;
        }
    }
}
