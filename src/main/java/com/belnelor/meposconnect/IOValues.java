package com.belnelor.meposconnect;

/**
 * This class contains the values which identify each one of the LEDs and other IO lines
 */

class IOValues {
    /**
     * Each LED colour has its own IO value. A diagnostic LED's green and red lines are
     * consecutive, green first.
     */
    static final int IO_DIAGNOSTIC_1_GREEN = 0;
    static final int IO_DIAGNOSTIC_1_RED = 1;
    static final int IO_DIAGNOSTIC_2_GREEN = 2;
    static final int IO_DIAGNOSTIC_2_RED = 3;
    static final int IO_DIAGNOSTIC_3_GREEN = 4;
    static final int IO_DIAGNOSTIC_3_RED = 5;
    static final int IO_DIAGNOSTIC_4_GREEN = 6;
    static final int IO_DIAGNOSTIC_4_RED = 7;
    static final int IO_COSMETIC_1_GREEN = 8;
    static final int IO_COSMETIC_1_BLUE = 9;
    static final int IO_COSMETIC_1_RED = 10;
    /**
     * Values 11 to 15 and 22 to 23 are unassigned; numbering jumps from 10 to 16 and from 21 to
     * 24.
     */
    static final int IO_DIAGNOSTIC_5_GREEN = 16;
    static final int IO_DIAGNOSTIC_5_RED = 17;
    static final int IO_DIAGNOSTIC_6_GREEN = 18;
    static final int IO_DIAGNOSTIC_6_RED = 19;
    static final int IO_DIAGNOSTIC_7_GREEN = 20;
    static final int IO_DIAGNOSTIC_7_RED = 21;
    static final int IO_COSMETIC_BUTTON = 24;
    static final int IO_WIFI_MODULE = 25;
    static final int IO_USB_HUB = 26;

    //Generic Value to set a led on or off
    static final boolean SETTING_ON = true;
    static final boolean SETTING_OFF = false;
}
