/*
 * Callback interface through which a MePOSErrorCode is delivered to a listener.
 */
package com.belnelor.meposconnect.message;

import com.belnelor.meposconnect.MePOSErrorCode;

public interface MePOSErrorListener {
    void MePOSErrorRecieved(MePOSErrorCode error);
}
