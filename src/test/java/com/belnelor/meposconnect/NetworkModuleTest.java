/*
 * Checks the network-module calls of the connection manager over the StandIn unit's USB link. A
 * WiFi client setup must report its steps and leave the given SSID and address readable, and the
 * module's MAC address and firmware must read back. On a WIFI instance these calls are refused.
 */
package com.belnelor.meposconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * Configuring and reading the network module, over the stand-in's USB link.
 */
class NetworkModuleTest {

    @Test
    void wifiClientSettingsFollowTheInterfacesOrder() throws Exception {
        MePOSConnectionManager module = new MePOS(MePOSConnectionType.USB).getConnectionManager();
        List<Integer> steps = new CopyOnWriteArrayList<>();

        // The callback's steps go into a thread-safe list and are sorted before comparison, so the
        // check is which steps were reported and how often each one was, not the order they
        // arrived in.
        assertTrue(module.MePOSConnectWiFi("ShopNet", "s3cret", "WPA2_AES", "192.168.11.50", "255.255.255.0",
                (step, message) -> steps.add(step)));

        assertEquals("ShopNet", module.getSSID());
        assertEquals("192.168.11.50", module.MePOSGetAssignedIP());
        assertEquals(List.of(MePOSConfigurationCallback.STEP_INIT_COMMAND_MODE, MePOSConfigurationCallback.STEP_SENDING_CONFIG,
                MePOSConfigurationCallback.STEP_INIT_NORMAL_MODE, MePOSConfigurationCallback.STEP_WAITING_COMPLETE),
                steps.stream().sorted().toList());
    }

    @Test
    void moduleIdentityIsReadBack() throws Exception {
        MePOSConnectionManager module = new MePOS(MePOSConnectionType.USB).getConnectionManager();

        assertEquals("AC:CF:23:35:29:61", module.getMACAddress());
        assertEquals("V1.0.08-standin", module.getRouterFirmware());
    }

    @Test
    void wifiInstancesRefuseTheNetworkModule() {
        MePOSConnectionManager module = StandIn.wifi().getConnectionManager();

        // The refusal takes two forms: MePOSConnectDefault returns false, while getMACAddress
        // throws MePOSException with a fixed message.
        assertFalse(module.MePOSConnectDefault());
        MePOSException refused = assertThrows(MePOSException.class, module::getMACAddress);
        assertEquals("Only supported on USB instance.", refused.getMessage());
    }
}
