package com.belnelor.meposconnect.connection;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.belnelor.meposconnect.MePOSConnectionType;
import com.belnelor.meposconnect.exceptions.OpenChannelsFailedException;
import com.belnelor.meposconnect.log.MePOSLogger;

import java.io.IOException;

class MePOSConnectionSerialUsb extends AbstractConnectionManager {

    private SerialPort sPort;
    private final int TIMEOUT_READ = 100;
    private final int TIMEOUT_WRITE = 200;
    /**
     * Fires only on incoming data. Each event drains what is waiting and hands it to
     * processIncommingMessage.
     */
    private final SerialPortDataListener spListener = new SerialPortDataListener() {

        @Override
        public int getListeningEvents() {
            return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
        }

        @Override
        public void serialEvent(SerialPortEvent serialPortEvent) {
            try {
                // The buffer is sized to the bytes already waiting, so the semi-blocking read
                // returns at once.
                byte[] recieved = new byte[sPort.bytesAvailable()];
                int read = readFromMePOS(recieved);
                // Only the count actually read is passed on.
                if(read>0) processIncommingMessage(recieved,read);
            } catch (Exception e) {
                mLogger.error(String.format("Unnable to read from MePOS. %s", e.getMessage()));
            }
        }
    };

    /**
     * Connects straight away. A failed connect does not throw: the object is still returned with
     * no port, and the first write retries.
     */
    MePOSConnectionSerialUsb(MePOSLogger log){
        //Set common properties
        mLogger = log;
        type = MePOSConnectionType.USB;
        connectUSB();
    }

    /**
     * Changes only the type tag and returns the same instance.
     */
    MePOSConnectionSerialUsb asGeneric(){
        type = MePOSConnectionType.GENERIC_USB;
        return this;
    }


    //Stub methods (not applicable or not working in this type of connection)
    //---------------------------------------------------------------------------------------------
    @Override
    protected void openConnection() throws Exception {
        // NO IMPLEMENTADO
    }

    @Override
    protected boolean openCommunicationChannels() {
        // NO IMPLEMENTADO
        return true;
    }

    @Override
    protected void closeConnection() {
        disconnect();
    }

    @Override
    protected int writeToMePOS(byte[] input) throws Exception {

        //If the port is null or the connection is dead, let's try to reestablish the connection
        if(sPort == null || !sPort.isOpen()) {
            // Any stale port is closed and cleared before scanning for the device again.
            disconnect();
            if(!connectUSB()) throw new IOException("Unable to open communication with MePOS");
        }

        //Log data len
        mLogger.trace("WRITING TO MEPOS (USB): " + bytesToHex(input,input.length));
        //Write data
        int result = sPort.writeBytes(input,input.length);
        //If the result is -1, could not write for some reason (there's a coabination or ports disconnected)
        if(result == -1) throw new IOException("Writing to MePOS failed");
        else return result;
    }

    /**
     * Semi-blocking read: returns what arrives, or 0 once the 100 ms timeout passes with nothing.
     */
    @Override
    protected int readFromMePOS(byte[] output) throws Exception {
        //Read port
        int result = sPort.readBytes(output, output.length);
        //If the result is -1, could not read for some reason (there's a coabination or ports disconnected)
        if(result == -1) throw new IOException("Reading from MePOS failed");
        else return result;
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    protected int readFromMePOSRaw(byte[] output) throws Exception {
        return readFromMePOS(output);
    }


    //Real methods
    //---------------------------------------------------------------------------------------------
    private boolean connectUSB()
    {
        try
        {
            mLogger.trace("Attempting to open the communication listeners");
            //Find the right serial port by its description
            sPort = null;
            SerialPort[] allPorts = SerialPort.getCommPorts();
            // The device is picked by its port description, ignoring case; the first match wins.
            for (SerialPort port : allPorts)
            if (port.getPortDescription().equalsIgnoreCase("MePOS Brain"))
            {
                sPort = port;
                break;
            }

            // Thrown into the catch below, so connectUSB returns false.
            if(sPort == null) throw new OpenChannelsFailedException("MePOS not connected");

            //Set the port parameters
            sPort.setComPortParameters(115200,8,1,0);
            sPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, TIMEOUT_READ, TIMEOUT_WRITE);
            // The listener is attached before the port is opened.
            sPort.addDataListener(spListener);

            //Open the port; a port that does not open, say because another process holds it, is a failure
            if(!sPort.openPort(20)) throw new OpenChannelsFailedException("Unable to open the MePOS port");

            // set connection state to open
            this.connectionState = STATUS_CONNECTED_USB;

        } catch (Exception e) {
            // Any failure is logged and reported as false; connectionState is not changed on this
            // path.
            mLogger.debug("Unable to establish usb communication - " + e.getMessage());
            return false;
        }

        // indicate that Wi-Fi listener is not necessary for usb connection
        mWiFiRunning = false;
        mLogger.info("MePOS USB connection successful!");
        return true;
    }

    /** It will disconnect the usb resources */
    @Override
    public void disconnect() {
        // set connection state to closed
        this.connectionState = STATUS_NOT_CONNECTED;
        try {
            if(sPort != null) sPort.closePort();
        }catch (Exception e){
            mLogger.error(String.format("USB Disconnect error - %s", e.getMessage()));
        }finally {
            // Cleared even if closing throws, so the next write always reconnects.
            sPort = null;
        }

        mLogger.info("MePOS disconnected.");
    }

}
