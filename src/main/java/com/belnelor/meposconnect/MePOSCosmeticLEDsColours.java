package com.belnelor.meposconnect;

/**
 * Colour of the cosmetic LED as an IO state change reports it.
 */
public enum MePOSCosmeticLEDsColours {
    UNKNOWN
}
