package uk.co.ralverel.bytelumpFramework;

/**
 * This interface defines a generic port; it can be a port on a connection or a device (eg an Input or Output port)
 *
 */
interface BLRawPort {
	
    /**
     * Returns the producer this port is connected to, or null if this port is not connected
     * @return The BLProducer instance this port is connected to, or null is this port is not connected
     */
    public BLProducer getProducer();

    /**
     * Returns the consumer this port is connected to, or null if this port is not connected
     * @return The BLConsumer instance this port is connected to, or null is this port is not connected
     */
    public BLConsumer getConsumer();
    
    /**
     * Is the port connected or not?  This may be produced from calling getProducer or getConsumer in the underlying code class definition
     * @return true if the port is connected, false otherwise
     */
    public boolean isConnected();
    
    /**
     * A label for the port. The interface places no rule on uniqueness or null, and it is separate
     * from the connection state.
     */
    public String getPortName();
    
    public void setPortName(String s);
    
    /**
     * Connect this port
     */
    public void connect();
    
    /**
     * Disconnect the connection plugged into this port (this is done by disconnecting the connection at both ports)
     */
    public void disconnect();
	
}
