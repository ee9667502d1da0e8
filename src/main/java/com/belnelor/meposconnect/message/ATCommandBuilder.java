/*
 * Produces ready-made ATCommand batches: single queries that send ? as the value, a
 * restore-and-reboot pair, and three full network setups for Ethernet client, Wi-Fi client and
 * access point. The three setups share the same remote endpoint, server mode and serial settings,
 * and each ends with a commit and a reconnect. Every method returns a new ATCommand, so the
 * builder keeps no state between calls. Commands appear in the batch in the order of the add
 * calls, with netmode first.
 */
package com.belnelor.meposconnect.message;

public class ATCommandBuilder {


    /**
     * Query form: the value ? produces at+netmode=?; the other get methods differ only in the
     * command name.
     */
    public ATCommand buildGetNetMode() {
        ATCommand command = new ATCommand();

        command.add(ATCommand.CMD_NETMODE, "?");

        return command;
    }

    public ATCommand buildGetIPAddress() {
        ATCommand command = new ATCommand();

        command.add(ATCommand.CMD_NET_WAN_IP, "?");

        return command;
    }

    public ATCommand buildGetMACAddress() {
        ATCommand command = new ATCommand();

        command.add(ATCommand.CMD_MAC, "?");

        return command;
    }

    public ATCommand buildGetSSID() {
        ATCommand command = new ATCommand();

        command.add(ATCommand.CMD_WIFI_CONF, "?");

        return command;
    }

    public ATCommand buildGetRouterFirmware() {
        ATCommand command = new ATCommand();

        command.add(ATCommand.CMD_VER, "?");

        return command;
    }

    /**
     * Both commands go out in one string, restore default first and reboot second.
     */
    public ATCommand buildResetDefault() {
        ATCommand command = new ATCommand();

        command.add(ATCommand.CMD_RESTORE_DEFAULT, 1);
        command.add(ATCommand.CMD_REBOOT, 1);

        return command;
    }

    public ATCommand buildConnectEthernet(String ipAddr, String netmask) {
        ATCommand command = new ATCommand();

        command.add(ATCommand.CMD_NETMODE, ATCommand.NETMODE_ETHERNET_CLIENT);

        // The check ignores case, so dhcp, Dhcp and DHCP all turn the DHCP client on; any other
        // text is taken as a static address and joined with the netmask. A null ipAddr throws
        // NullPointerException here.
        if (ATCommand.IP_AS_DHCP.equals(ipAddr.toUpperCase())) {
            command.add(ATCommand.CMD_DHCP_CLIENT, 1);
        } else {
            command.add(ATCommand.CMD_DHCP_CLIENT, 0);
            command.add(ATCommand.CMD_NET_IP, buildNetIp(ipAddr, netmask));
        }

        // Fixed remote address, port and protocol, the same in all three setups.
        command.add(ATCommand.CMD_REMOTE_IP, "192.168.11.245")
                .add(ATCommand.CMD_REMOTE_PORT, "8080")
                .add(ATCommand.CMD_REMOTE_PROTOCOL, "tcp");
        // timeout 0 and mode server are sent unchanged by every connection method.
        command.add(ATCommand.CMD_TIMEOUT, 0);
        command.add(ATCommand.CMD_MODE, "server");
        // Serial settings of 115200 baud, 8 data bits, no parity and 1 stop bit, followed by a
        // packet length of 64 and a packet timeout of 10.
        command.add(ATCommand.CMD_UART, buildDefaultUartConf())
                .add(ATCommand.CMD_UART_PACK_LEN, 64)
                .add(ATCommand.CMD_UART_PACK_TIMEOUT, 10);

        // Commit and reconnect are appended after all the settings, so they come last in the
        // string.
        command.add(ATCommand.CMD_NET_COMMIT, 1)
                .add(ATCommand.CMD_RECON, 1);

        return command;
    }

    public ATCommand buildConnectWiFi(String ssid, String ipAddr, String netmask
            , String encryption, String password) {
        ATCommand command = new ATCommand();

        command.add(ATCommand.CMD_NETMODE, ATCommand.NETMODE_WIFI_CLIENT);

        // The Wi-Fi credentials travel as one comma-separated value: ssid Shop, encryption WPA2
        // and password pw give wifi_conf=Shop,wpa2,pw.
        command.add(ATCommand.CMD_WIFI_CONF, buildWifiCommandConfig(ssid, encryption, password));

        // Same choice between DHCP and a static address as in the Ethernet setup.
        if (ATCommand.IP_AS_DHCP.equals(ipAddr.toUpperCase())) {
            command.add(ATCommand.CMD_DHCP_CLIENT, 1);

        } else {
            command.add(ATCommand.CMD_DHCP_CLIENT, 0);
            command.add(ATCommand.CMD_NET_IP, buildNetIp(ipAddr, netmask));
        }

        command.add(ATCommand.CMD_REMOTE_IP, "192.168.11.245")
                .add(ATCommand.CMD_REMOTE_PORT, "8080")
                .add(ATCommand.CMD_REMOTE_PROTOCOL, "tcp");
        command.add(ATCommand.CMD_TIMEOUT, 0);
        command.add(ATCommand.CMD_MODE, "server");
        command.add(ATCommand.CMD_UART, buildDefaultUartConf())
                .add(ATCommand.CMD_UART_PACK_LEN, 64)
                .add(ATCommand.CMD_UART_PACK_TIMEOUT, 10);

        command.add(ATCommand.CMD_NET_COMMIT, 1)
                .add(ATCommand.CMD_RECON, 1);

        return command;
    }

    /**
     * Access-point mode takes no address arguments; it turns on the DHCP server and uses fixed
     * addressing instead.
     */
    public ATCommand buildConnectAccessPoint(String ssid, String encryption, String password) {
        ATCommand command = new ATCommand();

        command.add(ATCommand.CMD_NETMODE, ATCommand.NETMODE_AP);
        command.add(ATCommand.CMD_WIFI_CONF, buildWifiCommandConfig(ssid, encryption, password));
        command.add(ATCommand.CMD_DHCP_SERVER, 1);
        // The DHCP server gets its address range, netmask and gateway as one comma list, DNS
        // servers as a second list, and 86400 as the dhcpd_time value.
        command.add(ATCommand.CMD_DHCPD_IP, "192.168.16.100,192.168.16.200,255.255.255.0,192.168.16.254")
                .add(ATCommand.CMD_DHCPD_DNS, "192.168.16.254,8.8.8.8")
                .add(ATCommand.CMD_DHCPD_TIME, "86400");

        // Own static address, netmask and gateway; they match the gateway and first DNS entry
        // given to DHCP clients above.
        command.add(ATCommand.CMD_NET_IP, "192.168.16.254,255.255.255.0,192.168.16.254");
        command.add(ATCommand.CMD_NET_DNS, "192.168.16.254,8.8.8.8");

        command.add(ATCommand.CMD_REMOTE_IP, "192.168.11.245")
                .add(ATCommand.CMD_REMOTE_PORT, "8080")
                .add(ATCommand.CMD_REMOTE_PROTOCOL, "tcp");
        command.add(ATCommand.CMD_TIMEOUT, 0);
        command.add(ATCommand.CMD_MODE, "server");

        command.add(ATCommand.CMD_UART, buildDefaultUartConf())
                .add(ATCommand.CMD_UART_PACK_LEN, 64)
                .add(ATCommand.CMD_UART_PACK_TIMEOUT, 10);

        command.add(ATCommand.CMD_NET_COMMIT, 1)
                .add(ATCommand.CMD_RECON, 1);

        return command;
    }

    public ATCommand buildExitAT() {
        ATCommand command = new ATCommand();
        command.add(ATCommand.CMD_OUT_TRANS, 0);
        return command;
    }

    public ATCommand buildRebootAT() {
        ATCommand command = new ATCommand();
        command.add(ATCommand.CMD_REBOOT, 1);
        return command;
    }


    /**
     * Encryption is lower-cased and a null encryption throws; a null ssid or password becomes the
     * text null. Commas inside the ssid or password are not escaped, so they would split the
     * value.
     */
    private String buildWifiCommandConfig(String ssid, String encryption, String password) {
        return new StringBuilder(String.valueOf(ssid)).append(",")
                .append(encryption.toLowerCase()).append(",")
                .append(password).toString();
    }

    private String buildNetIp(String ipAddr, String netMask) {
        return new StringBuilder(String.valueOf(ipAddr)).append(",")
                .append(netMask).append(",").append("192.168.11.1").toString();
    }

    /**
     * Serial setting string shared by all three connection setups.
     */
    private String buildDefaultUartConf() {
        return "115200,8,n,1";
    }

}
