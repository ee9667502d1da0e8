package com.belnelor.meposconnect;

/**
 * Diagnostic LED identifiers
 */
public class MePOSDiagnosticLEDS {
    /**
     * Power LED index
     */
    public static final int LED_POWER = 0;

    /**
     * Network LED index
     */
    public static final int LED_NETWORK = 1;

    /**
     * Tablet LED index
     */
    public static final int LED_TABLET = 2;

    /**
     * PED LED index
     */
    public static final int LED_PED = 3;

    /**
     * Printer LED index
     */
    public static final int LED_PRINTER = 4;

    /**
     * USB1 LED index
     */
    public static final int LED_USB1 = 5;

    /**
     * USB2 LED index
     */
    public static final int LED_USB2 = 6;
}
