/*
 * Lists the kinds of response a message can bring back, with UNKNOWN for any response that fits
 * none of the other kinds.
 */
package com.belnelor.meposconnect.message;

public enum MePOSMessageResponse {
    PRINT_ACKNOWLEDGED,
    WIFI_ACKNOWLEDGED,
    IO_CHANGE,

    PRINTER_STATUS_OK,
    PRINTER_STATUS_NOT_READY,

    CASH_DRAWER_STATE_1,
    CASH_DRAWER_STATE_2,
    ERROR_PRINTER_NOT_OK,
    UNKNOWN,
}
