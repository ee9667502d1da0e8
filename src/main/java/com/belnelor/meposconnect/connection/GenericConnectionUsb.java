package com.belnelor.meposconnect.connection;

import com.belnelor.meposconnect.MePOSConnectionType;
import com.belnelor.meposconnect.log.MePOSLogger;

/**
 * Connection that carries the GENERIC_USB type tag but implements none of the transport. Its
 * constructor is private and runs the empty USB setup before setting the tag.
 */
class GenericConnectionUsb extends AbstractConnectionManager {

    private GenericConnectionUsb(MePOSLogger log){
        mLogger = log;
        initialiseUSB();
        connectUSB();
        type = MePOSConnectionType.GENERIC_USB;
    }

    //Stub methods (not applicable or not working in this type of connection)
    //---------------------------------------------------------------------------------------------
    @Override
    protected void openConnection() throws Exception {
        // NO IMPLEMENTADO
    }

    /**
     * Always reports success, so callers treat the channels as open.
     */
    @Override
    protected boolean openCommunicationChannels() {
        // NO IMPLEMENTADO
        return true;
    }

    @Override
    protected void closeConnection() {
        // NO IMPLEMENTADO
    }

    /**
     * Reports zero bytes written without touching any device.
     */
    @Override
    protected synchronized int writeToMePOS(byte[] input) throws Exception {
        //TODO TBD
        return 0;
    }

    @Override
    protected synchronized int readFromMePOS(byte[] output) throws Exception {
        //TODO TBD
        return 0;
    }

    @Override
    protected synchronized int readFromMePOSRaw(byte[] output) throws Exception {
        //TODO TBD
        return 0;
    }


    //Real methods
    //---------------------------------------------------------------------------------------------
    private boolean connectUSB()
    {
        //TODO TBD
        return true;
    }

    /**
     * This method will initialise the open USB stuff.
     */
    private void initialiseUSB()
    {
        //TODO TBD
    }

    /**
     * Leaves every resource as it is.
     */
    @Override
    public void disconnect() {
        //do nothing
    }
}
