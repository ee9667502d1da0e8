package uk.co.ralverel.gaffa.protocol.linklayer;

/**
 * A 16 bit CRC calculator (polynomial 0x1021) for the link layer packet protocol
 *
 */
class CRC {
    static final public byte STX = 0x02;
    static final public byte DLE = 0x10;
    static final public byte BIT6 = 0x40;

    /**
     * The register starts at zero, and the decoder builds a new CRC for every frame it checks.
     */
    public short currentValue = 0x0000;

    /**
     * Generate a blank CRC object
     */
    protected CRC() {
    }

    /**
     * Add a byte to this CRC
     *
     * @param data the byte to add
     */
    public void addToCRC(byte data) {
        byte feedback;
        for (int i = 0; i < 8; i++) {
            // Bits are fed most significant first. Each data bit is XORed into bit 15 before the
            // shift and polynomial step.
            byte bitMask = (byte) (0x80 >> i);
            feedback = (byte) (data & bitMask);
            if (feedback != 0x00) {
                currentValue ^= 0x8000;
            }

            if ((currentValue & 0x8000) != 0) {
                // The shift is done in int and narrowed back to short, so the old bit 15 is
                // dropped.
                currentValue <<= 1;
                currentValue ^= 0x1021;
            } else
                currentValue <<= 1;
        }
    }

    /**
     * Get the value of the upper byte in the CRC
     *
     * @return the upper byte value
     */
    public byte getUpperByte() {
        int t;
        // currentValue is a signed short, so >> copies the sign bit. The mask is needed: 0x8001
        // gives t = 0xFF80, which becomes 0x80.
        t = currentValue >> 8;
        return (byte) (t & 0x00FF);
    }

    /**
     * Get the value of the lower byte in the CRC
     *
     * @return the lower byte value
     */
    public byte getLowerByte() {
        return (byte) (currentValue & 0x00FF);
    }

    /**
     * Set the upper byte of the CRC
     *
     * @param upper the upper byte
     */
    public void setUpperByte(byte upper) {
        int t;
        // A byte sign-extends, so it is masked first. Without the mask, 0x80 would also set the
        // upper bits.
        t = upper & 0x00FF;
        t <<= 8;
        t &= 0xFF00;
        currentValue &= 0x00FF;
        currentValue |= t;
    }

    /**
     * Set the lower byte of the CRC
     *
     * @param lower the lower byte
     */
    public void setLowerByte(byte lower) {
        int t;
        t = lower & 0x00FF;
        currentValue &= 0xFF00;
        currentValue |= t;
    }

    /**
     * Check if this CRC is equal to another
     *
     * @param other the CRC to check
     * @return true if equal
     */
    public boolean equals(CRC other) {
        // This takes a CRC argument, so it overloads Object.equals rather than overriding it.
        if (other.currentValue == this.currentValue) return true;
        else return false;
    }
}
