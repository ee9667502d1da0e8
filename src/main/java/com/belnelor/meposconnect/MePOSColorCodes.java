package com.belnelor.meposconnect;

/**
 * LED_* values go to setDiagnosticLed and COSMETIC_* values to setCosmeticLedCol. The sets
 * overlap: 2 is red in one and green in the other.
 */
public class MePOSColorCodes {
    /* LED ONE/TWO/THREE *\
     * Available color codes for the One, Two and 3 COLOR led (RGB)
     */
    public static final int LED_OFF = 0;
    public static final int LED_GREEN = 1;
    public static final int LED_RED = 2;
    public static final int LED_AMBER = 3;

    /* COSMETIC *\
     * Available color codes for the cosmetic led (Touches)
     */
    public static final int COSMETIC_OFF = 0;
    public static final int COSMETIC_BLUE = 1;
    public static final int COSMETIC_GREEN = 2;
    public static final int COSMETIC_CYAN = 3;
    public static final int COSMETIC_RED = 4;
    public static final int COSMETIC_MAGENTA = 5;
    public static final int COSMETIC_YELLOW = 6;
    public static final int COSMETIC_WHITE = 7;
}
