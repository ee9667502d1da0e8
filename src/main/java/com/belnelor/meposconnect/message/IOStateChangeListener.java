/*
 * Callback interface through which a new MePOSCosmeticLEDsColours state is delivered when it
 * changes.
 */
package com.belnelor.meposconnect.message;

import com.belnelor.meposconnect.MePOSCosmeticLEDsColours;

public interface IOStateChangeListener {
    void IOStateChanged(MePOSCosmeticLEDsColours state);
}
