/*
 * Declares the connection-management contract: integer status codes, pool identifiers, and methods
 * to read the status, set the IP address and port, register IO-state and error listeners,
 * disconnect, and set up default, Ethernet, WiFi or access-point connections. Each connect and
 * access-point method has an overload that also takes a MePOSConfigurationCallback. The queries
 * for assigned IP, MAC address, SSID and router firmware declare MePOSException.
 */
package com.belnelor.meposconnect;

import com.belnelor.meposconnect.message.IOStateChangeListener;
import com.belnelor.meposconnect.message.MePOSErrorListener;

/**
 * This interface is used to manipulate the connection Settings
 */
public interface MePOSConnectionManager {
	/**
	 * Values returned by getConnectionStatus; -1 sits below the not-connected value 0, and the two
	 * connected values tell USB apart from WiFi.
	 */
	public final static int STATUS_NOT_INITIALISED = -1;
	public final static int STATUS_NOT_CONNECTED = 0;
	public final static int STATUS_CONNECTED_USB = 1;
	public final static int STATUS_CONNECTED_WIFI = 2;
    /**
     * Pool identifiers; no method of this interface takes them as a parameter.
     */
    public final static int DEFAULT_POOL = 0;
    public final static int PRINTER_POOL = 1;
	
	int getConnectionStatus();
	
	void setConnectionIPAddress(final String ip);
	String getConnectionIPAddress();
	
	String MePOSGetAssignedIP() throws MePOSException;
	
	void disconnect();

	void terminateCommunication();

	void setConnectionPort(int port);

	void setIoscListener(IOStateChangeListener listener);

	void setMeListener(MePOSErrorListener listener);
	
	/**
	 * Connect methods report success as a boolean instead of declaring MePOSException, as the
	 * getters below do.
	 */
	boolean MePOSConnectDefault();
	boolean MePOSConnectDefault(final MePOSConfigurationCallback callback);

	boolean MePOSConnectEthernet(final String new_ip, final String new_subnet);
	boolean MePOSConnectEthernet(final String new_ip, final String new_subnet, 	final MePOSConfigurationCallback callback);

    boolean MePOSConnectEthernet(final MePOSConfigurationCallback callback);
    boolean MePOSConnectEthernet();
    boolean MePOSConnectWiFi(final String SSID, final String password, final String security, final String new_ip,
			final String new_subnet, final MePOSConfigurationCallback callback);
	boolean MePOSConnectWiFi(final String SSID, final String password, final String security, final String new_ip,
			final String new_subnet);
 	
	
	
	boolean MePOSSetAccessPoint(final String SSID, final String password, final String security);
	boolean MePOSSetAccessPoint(final String SSID, final String password,	final String security, final MePOSConfigurationCallback callback);
	
	
	
	String getMACAddress() throws MePOSException;

	String getSSID() throws MePOSException;

	String getRouterFirmware()  throws MePOSException;

	/**
	 * Declared after the methods but, like every interface field, implicitly public, static and
	 * final.
	 */
	public final static String IP_AS_DHCP = "DHCP";
	
}
