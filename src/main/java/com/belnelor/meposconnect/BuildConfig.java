package com.belnelor.meposconnect;

/**
 * Build flags that restrict functionality depending on the configuration.
 */
public class BuildConfig {
    public static final boolean allowOTA = false;
    public static final boolean printerIDMethod = true;
    public static final boolean writeSerial = false;
}
