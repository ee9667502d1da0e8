/*
 * Gathers one or more AT-style text commands into a single string, each written as at+name=value
 * and ended with CR and LF, ready to be sent as bytes. An instance is built by chaining add calls
 * and is then read with build or byteBuild. asTimer only sets a flag that isTimer reports and does
 * not change the text. The package-private name constants are used by ATCommandBuilder, and the
 * public NETMODE values are the values sent with the netmode command.
 */
package com.belnelor.meposconnect.message;

public class ATCommand {
    /**
     * Holds every command added so far, in the order added; the class has no way to remove one.
     */
    private StringBuilder sBuilder;
    private boolean timerFlag = false;

    public ATCommand() {
        sBuilder = new StringBuilder();
    }

    public ATCommand(String command, String value) {
        this();
        sBuilder.append(buildCommand(command, value));
    }

    public ATCommand(String command, int value) {
        this();
        sBuilder.append(buildCommand(command, String.valueOf(value)));
    }

    public ATCommand add(String command, String value) {
        sBuilder.append(buildCommand(command, value));
        return this;
    }

    public ATCommand add(String command, int value) {
        return this.add(command, String.valueOf(value));
    }

    private String buildCommand(String command, String value) {
        // For example, name netmode with value ? gives at+netmode=? followed by CR and LF; the int
        // overloads first turn 1 into the text 1, giving at+reboot=1.
        return String.format("at+%s=%s\r\n", command, value);
    }

    public String build() {
        return this.sBuilder.toString();
    }

    public byte[] byteBuild() {
        // Uses the platform default charset, so non-ASCII values such as an SSID or password may
        // give different bytes on different platforms.
        return this.build().getBytes();
    }

    /**
     * Changes this instance and returns it, so it can be chained after add calls.
     */
    public ATCommand asTimer() {
        this.timerFlag = true;
        return this;
    }

    public boolean isTimer() {
        return timerFlag;
    }

    private static final String LINE_END = "\r\n";

    static final String CMD_VER = "ver";
    static final String CMD_NETMODE = "netmode";
    static final String CMD_WIFI_CONF = "wifi_conf";
    static final String CMD_WIFI_CHANNEL = "channel";
    static final String CMD_COUNTRY_CODE = "countrycode";
    static final String CMD_DHCP_CLIENT = "dhcpc";
    static final String CMD_NET_IP = "net_ip";
    static final String CMD_NET_DNS = "net_dns";

    static final String CMD_DHCP_SERVER = "dhcpd";
    static final String CMD_DHCPD_IP = "dhcpd_ip";
    static final String CMD_DHCPD_DNS = "dhcpd_dns";
    static final String CMD_DHCPD_TIME = "dhcpd_time";

    static final String CMD_REMOTE_IP = "remoteip";
    static final String CMD_REMOTE_PORT = "remoteport";
    static final String CMD_REMOTE_PROTOCOL = "remotepro";
    static final String CMD_MAC = "Get_MAC";
    static final String CMD_WIFI_CONN_STATE = "wifi_constate";
    static final String CMD_TIMEOUT = "timeout";
    static final String CMD_MODE = "mode";
    static final String CMD_UART = "uart";
    static final String CMD_UART_PACK_LEN = "uartpacklen";
    static final String CMD_UART_PACK_TIMEOUT = "uartpacktimeout";
    static final String CMD_NET_WAN_IP = "net_wanip";
    static final String CMD_NET_COMMIT = "net_commit";
    static final String CMD_OUT_TRANS = "out_trans";
    static final String CMD_RECON = "reconn";
    static final String CMD_RESTORE_DEFAULT = "default";
    static final String CMD_REBOOT = "reboot";
    static final String CMD_SAVE = "save";
    static final String CMD_WIFI_SCAN = "wifi_scan";

    /**
     * ATCommandBuilder sends ETHERNET_CLIENT, WIFI_CLIENT and AP as the netmode value to pick the
     * kind of network setup.
     */
    public static final String NETMODE_DEFAULT = "0";
    public static final String NETMODE_ETHERNET_CLIENT = "1";
    public static final String NETMODE_WIFI_CLIENT = "2";
    public static final String NETMODE_AP = "3";

    // SPECIFIC VALUES

    static final String IP_AS_DHCP = "DHCP";
}
