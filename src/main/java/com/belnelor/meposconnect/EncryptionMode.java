package com.belnelor.meposconnect;

/**
 * Encryption mode used in the wifi network configuration
 */

public enum EncryptionMode {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal values.
     */
    NONE,
    WEP_OPEN,
    WEP,
    WPA_TKIP,
    WPA_AES,
    WPA2_TKIP,
    WPA2_AES,
    WPAWPA2_TKIP,
    WPAWPA2_AES
}
