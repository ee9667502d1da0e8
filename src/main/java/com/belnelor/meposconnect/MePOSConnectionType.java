package com.belnelor.meposconnect;

/**
 * Connection Type used in MePOSConnectionMgr
 */
public enum MePOSConnectionType {
    /**
     * MePOS(Context) passes null instead of either value.
     */
    USB,WIFI,GENERIC_USB,GENERIC_WIFI,MOCK
}
