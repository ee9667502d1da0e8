package uk.co.ralverel.gaffa.protocol.linklayer;

import uk.co.ralverel.bytelumpFramework.AbstractBLProcessor;
import uk.co.ralverel.bytelumpFramework.ByteLump;

/**
 * This processor wraps a frame for the link layer<BR>
 * <P>STX, length and the escaped data are written; the CRC is appended when enabled<BR>
 * In Sincoda mode the raw data is followed by a two byte Sincoda checksum<BR>
 */
public class LinkEncoder extends AbstractBLProcessor {

    /**
     * Escaping can double the data, so a 40000 byte canvas allows only about 20000 data bytes in
     * the worst case.
     */
    private static int MAXCANVASSIZE = 40000;
    private int usedCanvas;
    private byte frameCanvas[];
    private boolean doCRC = false;
    private boolean doSincodaCRC = false;
    public static final int LENGTH_8BIT = 0;
    public static final int LENGTH_12BIT = 1;
    public static final int LENGTH_16BIT = 2;

    private int lengthSize = LENGTH_12BIT;

    /**
     * Construct a LinkEncoder
     */
    public LinkEncoder() {
        super(1);
        frameCanvas = new byte[MAXCANVASSIZE];
    }

    /**
     * Enables the CRC check and calculation for this stream.
     *
     * @param isEnabled true to append the CRC
     */
    public void setCRCEnable(boolean isEnabled) {
        doCRC = isEnabled;
    }

    /**
     * Enables the Sincoda CRC check and calculation for this stream.
     *
     * @param isEnabled true to use the Sincoda checksum
     */
    public void setSincodaCRCEnable(boolean isEnabled) {
        doSincodaCRC = isEnabled;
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
     * @param channel the channel
     * @return always 0
     */
    @Override
    public int determineOutChannel(ByteLump inbl, ByteLump outbl, int channel) {
        return 0;         //waste of time in this class, only 1 I/P and 1 O/P
    }

    /**
     * Adds the byte to the frame at hand, if too long, we wipe and reset
     *
     * @param inputByte the byte to add
     */
    private void sendByte(byte inputByte) {
        frameCanvas[usedCanvas++] = inputByte;        //add to buffer
        // The canvas holds at most 39999 bytes. On overrun the exception leaves processByteLump
        // and no frame is returned.
        if (usedCanvas == MAXCANVASSIZE) {
            usedCanvas = 0;        //re-initialise
            throw new IndexOutOfBoundsException("LinkEncoder frame overrun");
        }
    }

    /**
     * Escape the escape characters
     *
     * @param inputByte the byte to send
     */
    private void sendEscaped(byte inputByte) {
        switch (inputByte) {
            case CRC.STX:
            case CRC.DLE:
                sendByte(CRC.DLE);
                // The escaped byte has bit 6 flipped. For example 0x02 is sent as DLE 0x42.
                sendByte((byte) (inputByte ^ CRC.BIT6));     // need to cast final result
                break;
            default:
                sendByte(inputByte);
                break;
        }
    }

    private void sendEscapedCRC(byte inputByte, CRC crc) {
        sendEscaped(inputByte);
        // The CRC takes the unescaped byte, so escaping never changes the checksum.
        crc.addToCRC(inputByte);
    }

    /**
     * This is a CRC method, not related to the CRC used for the link layer packets
     *
     * @param bl the data
     * @return the upper signature in bits 8-15, the lower in bits 0-7
     */
    private int generateSincodaCRC(ByteLump bl) {
        int signature1 = 0x11;
        int signature2 = 0x11;

        for (int count = 0; count < bl.sizeInBytes; count++) {
            // The payload byte is taken unsigned, so both signatures stay 8 bits.
            signature1 ^= (bl.payload[count] & 0xFF);
            int carry = signature1 & 0x01;
            signature1 = signature1 >> 1;
            if (carry == 0x01)
                signature1 = signature1 ^ 0x95;
            signature1 = signature1 & 0xFF;

            signature2 ^= bl.payload[count] & 0xFF;
            carry = signature2 & 0x80;
            signature2 = signature2 << 1;
            if (carry == 0x80)
                signature2 = signature2 ^ 0x65;
            signature2 = signature2 & 0xFF;
        }
        // signature2 goes in bits 8-15 and signature1 in bits 0-7.
        return (signature2 << 8) | signature1;
    }

    /**
     * Process the ByteLump to generate the array
     *
     * @param bl      the byte lump
     * @param channel the channel
     * @return the array of output lumps
     */
    @Override
    public ByteLump[] processByteLump(ByteLump bl, int channel) {
        // Each input lump becomes exactly one output frame.
        usedCanvas = 0;         //re-initialise

        if (!doSincodaCRC) {
            // STX is sent raw, never escaped, because it marks the frame start for the decoder.
            sendByte(CRC.STX);
            // An empty lump produces a frame of STX alone, with no length or CRC.
            if (bl.sizeInBytes > 0) {
                CRC crc = new CRC();         //generate a blank CRC object
                switch (lengthSize) {
                    case LENGTH_8BIT:
                        // Lengths over 255 are truncated here. For example 256 is sent as 0.
                        sendEscapedCRC((byte) (bl.sizeInBytes & 0x000000FF), crc);
                        break;
                    case LENGTH_12BIT:
                        // For example 300 is sent as 0xAC then 0x02. The decoder uses only the low
                        // 7 bits of the first byte.
                        if (bl.sizeInBytes > 127) {
                            //send lower byte with flag indicating a second length byte is to follow
                            sendEscapedCRC((byte) ((bl.sizeInBytes & 0x000000FF) | 0x80), crc);
                            sendEscapedCRC((byte) ((bl.sizeInBytes >> 7) & 0x000000FF), crc);      //send upper byte
                        }
                        else
                            sendEscapedCRC((byte) (bl.sizeInBytes & 0x000000FF), crc);
                        break;
                    case LENGTH_16BIT:
                        // The low byte comes first, which matches the decoder.
                        sendEscapedCRC((byte) (bl.sizeInBytes & 0x000000FF), crc);
                        sendEscapedCRC((byte) ((bl.sizeInBytes >> 8) & 0x000000FF), crc);
                        break;
                }

                for (int dataPTR = 0; dataPTR < bl.sizeInBytes; dataPTR++)
                    sendEscapedCRC(bl.payload[dataPTR], crc);
                if (doCRC) {
                    // The upper byte goes first, matching the decoder's ISCRC1. The CRC bytes are
                    // escaped but not added to the CRC.
                    sendEscaped(crc.getUpperByte());
                    sendEscaped(crc.getLowerByte());
                }
            }
            ByteLump[] newBLarray = new ByteLump[1];
            ByteLump tempBL = new ByteLump(frameCanvas, 0, usedCanvas);
            newBLarray[0] = tempBL;
            return newBLarray;
        }
        else {      //this section deals with Sincoda CRC
            ByteLump[] newBLarray = new ByteLump[1];
            // Sincoda mode adds no STX, length or escaping. The payload is copied and followed by
            // signature1, then signature2.
            ByteLump tempBL = new ByteLump(bl.sizeInBytes + 2);        //allow space for 2 CRC bytes
            for (int count = 0; count < bl.sizeInBytes; count++) {
                tempBL.payload[count] = bl.payload[count];           //Copy raw bytes over to output BL
            }
            int sincodaCRC = generateSincodaCRC(bl);
            tempBL.payload[bl.sizeInBytes] = (byte) (sincodaCRC & 0x00FF);
            tempBL.payload[bl.sizeInBytes + 1] = (byte) ((sincodaCRC & 0xFF00) >> 8);
            newBLarray[0] = tempBL;
            return newBLarray;
        }
    }
}
