/*
 * Pins the exact text of AT command scripts built for Ethernet, WiFi client and access point
 * setups, for queries and for resets, each command ending in CRLF.
 */
package com.belnelor.meposconnect.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ATCommandBuilderTest {

    /**
     * Every connect script ends in these fixed remote, UART and commit commands.
     */
    static final String TAIL = "at+remoteip=192.168.11.245\r\nat+remoteport=8080\r\nat+remotepro=tcp\r\nat+timeout=0\r\n"
            + "at+mode=server\r\nat+uart=115200,8,n,1\r\nat+uartpacklen=64\r\nat+uartpacktimeout=10\r\n"
            + "at+net_commit=1\r\nat+reconn=1\r\n";

    @Test
    void clientModesTakeDhcpInAnyCaseOrAStaticAddressWithMask() {
        ATCommandBuilder builder = new ATCommandBuilder();

        // "dHcP" is matched regardless of case and selects at+dhcpc=1 with no address line, so a
        // null mask is accepted.
        assertEquals("at+netmode=1\r\nat+dhcpc=1\r\n" + TAIL, builder.buildConnectEthernet("dHcP", null).build());
        // A static client turns DHCP off and sends address, mask and a fixed gateway in one
        // at+net_ip line, with the security mode lowercased.
        assertEquals("at+netmode=2\r\nat+wifi_conf=Shop,wpa2_aes,pw\r\nat+dhcpc=0\r\n"
                        + "at+net_ip=10.1.2.3,255.255.0.0,192.168.11.1\r\n" + TAIL,
                builder.buildConnectWiFi("Shop", "10.1.2.3", "255.255.0.0", "WPA2_AES", "pw").build());
    }

    @Test
    void accessPointAndQueriesAndResets() {
        ATCommandBuilder builder = new ATCommandBuilder();

        String accessPoint = builder.buildConnectAccessPoint("AP", "WPA_TKIP", "pw").build();
        assertTrue(accessPoint.startsWith("at+netmode=3\r\nat+wifi_conf=AP,wpa_tkip,pw\r\nat+dhcpd=1\r\n"), accessPoint);
        assertTrue(accessPoint.endsWith(TAIL), accessPoint);
        assertEquals("at+Get_MAC=?\r\n", builder.buildGetMACAddress().build());
        assertEquals("at+default=1\r\nat+reboot=1\r\n", builder.buildResetDefault().build());
        assertEquals("at+out_trans=0\r\n", builder.buildExitAT().build());
        // add accepts an int value and chains, each name and value pair becoming one at+name=value
        // line.
        assertEquals("at+netmode=2\r\nat+dhcpc=1\r\n", new ATCommand("netmode", "2").add("dhcpc", 1).build());
    }
}
