/*
 * Byte chunk that owns its data: every constructor fills a fresh array and sets sizeInBytes to
 * that array's length, and toByteArray hands out a further copy. Lumps can also be parsed from
 * text with backslash hex escapes, and toString shows them as bar-separated hex.
 */
package uk.co.ralverel.bytelumpFramework;

//<editor-fold defaultstate="collapsed" desc="ByteLump">
/**
 * The ByteLump, or bytelump, is a fundamental concept for handling I/O with flowthrough devices. Bytes are moved
 * around in chunks - the data type is ByteLump. ByteLumps can be fixed or arbitrary length.
 */
public class ByteLump {

    // bytelump data
    public byte[] payload = null;
    /**
     * Equals payload.length after each constructor, and toByteArray and toString read only this
     * many bytes.
     */
    public int sizeInBytes = 0;

    public ByteLump(byte[] b) {
        this(b, 0, b.length);
    }

    public ByteLump(byte[] b, int startix, int l) {

        // These checks run only when assertions are enabled.
        assert (startix + l <= b.length);
        assert (l > 0);

        payload = new byte[l];
        sizeInBytes = l;
        for (int t = 0; t < l; t++) {
            payload[t] = b[startix + t];
        }
    }

    // copy constructor, effectively clones a bytelump object
    public ByteLump(ByteLump b) {
        // fireEventsForChannel relies on this so that each consumer receives an independent copy.
        this(b.payload, 0, b.sizeInBytes);
    }

    public ByteLump(int size) {
        payload = new byte[size];
        sizeInBytes = size;
        for (int t = 0; t < size; t++) {
            payload[t] = (byte) 0;
        }
    }

    /**
     * Maps one hex digit of either case to its value; '0' and any non-hex character fall through
     * to 0.
     */
    private int gethex(char c) {
        if (c == '1') {
            return 1;
        }
        if (c == '2') {
            return 2;
        }
        if (c == '3') {
            return 3;
        }
        if (c == '4') {
            return 4;
        }
        if (c == '5') {
            return 5;
        }
        if (c == '6') {
            return 6;
        }
        if (c == '7') {
            return 7;
        }
        if (c == '8') {
            return 8;
        }
        if (c == '9') {
            return 9;
        }
        if ((c == 'a') | (c == 'A')) {
            return 10;
        }
        if ((c == 'b') | (c == 'B')) {
            return 11;
        }
        if ((c == 'c') | (c == 'C')) {
            return 12;
        }
        if ((c == 'd') | (c == 'D')) {
            return 13;
        }
        if ((c == 'e') | (c == 'E')) {
            return 14;
        }
        if ((c == 'f') | (c == 'F')) {
            return 15;
        }
        return 0;
    }

    // constructor from fixed-length string, including embedded hex e.g. 'abcd\08' and 'abcd\\hi'
    public ByteLump(String s) {
        byte[] temp_b;
        int i;
        boolean escaped;
        int b_len, hexval;
        int hexix;

        temp_b = new byte[s.length()];
        b_len = 0;
        escaped = false;
        hexval = 0;
        hexix = 0;
        // Outside an escape, each char becomes one byte holding the char's low 8 bits. After a
        // backslash, a second backslash gives a literal backslash, otherwise the next two chars
        // form one byte.
        for (i = 0; i < s.length(); i++) {
            if (!escaped) {
                if (s.charAt(i) == '\\') {
                    escaped = true;
                    hexix = 0;
                    hexval = 0;
                } else {
                    temp_b[b_len++] = (byte) s.charAt(i);
                }
            } else {
                if ((hexix == 0) & (s.charAt(i) == '\\')) {
                    temp_b[b_len++] = (byte) s.charAt(i);
                    escaped = false;
                } else {
                    // The first digit is scaled by 16 and the second is added: for backslash-4-1,
                    // 4 becomes 64, then 64 + 1 = 65 is stored.
                    hexval += gethex(s.charAt(i));
                    if (hexix == 0) {
                        hexix += 1;
                        hexval *= 16;
                    } else {
                        temp_b[b_len] = (byte) hexval;
                        b_len++;
                        escaped = false;
                    }
                }
            }
        }

        // temp_b was sized for one byte per char, and escapes produce fewer, so only the first
        // b_len bytes are kept.
        payload = new byte[b_len];
        for (i = 0; i < b_len; i++) {
            payload[i] = temp_b[i];
        }
        sizeInBytes = b_len;
    }

    public byte[] toByteArray() {
        byte[] b;
        b = new byte[sizeInBytes];
        for (int t = 0; t < sizeInBytes; t++) {
            b[t] = payload[t];
        }
        return b;
    }

    public String toString() {

        String tstring;
        if (sizeInBytes > 0) {
            tstring = "ByteLump, size " + sizeInBytes + ", contents: ";

            for (int i = 0; i < sizeInBytes; i++) {
                // Puts a bar before every byte except the first, so bytes 0x01 and 0xAB give
                // contents 01|ab.
                if (i != 0 && i != sizeInBytes) {
                    tstring += "|";
                }
                tstring += (ByteLump.toHexByte(payload[i]));
            }

        } else {
            tstring = "<Empty>";
        }

        return tstring;
    }

    public static String toHexByte(byte b) {
        int i;

        // The byte is sign-extended, but toHexNibble keeps only four bits, so -1 gives nibbles f
        // and f, i.e. ff.
        i = b;
        String tstring;
        tstring = "" + toHexNibble(i);
        tstring = toHexNibble(i >> 4) + tstring;

        return tstring;
    }

    private static char toHexNibble(int n) {

        // Values 10 to 15 map to lowercase a to f.
        n = n & 0xf;
        if (n <= 9) {
            return (char) ('0' + n);
        } else {
            return (char) ('a' + n - 10);
        }
    }

}
//</editor-fold>
