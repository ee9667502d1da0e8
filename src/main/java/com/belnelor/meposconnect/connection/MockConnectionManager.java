/*
 * Connection manager that does no I/O. Each write keeps a copy of the bytes sent, which
 * getBufferInput exposes, and every read returns 0.
 */
package com.belnelor.meposconnect.connection;

import com.belnelor.meposconnect.log.MePOSLogger;

public class MockConnectionManager extends AbstractConnectionManager {

    /**
     * Holds the last written bytes; null until the first write.
     */
    private byte [] bufferInput;

    public MockConnectionManager(MePOSLogger logger){
        mLogger = logger;
    }

    @Override
    public void disconnect() {
        // NO IMPLEMENTADO
    }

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
        // NO IMPLEMENTADO
    }

    @Override
    protected int writeToMePOS(byte[] input) throws Exception {
        // Each write allocates a new array and replaces the previous one, so only the latest write
        // is kept.
        bufferInput = new byte[input.length];
        //Keep a copy so later changes to the caller's array do not affect the stored data
        System.arraycopy(input, 0, bufferInput, 0, input.length);
        // Returns 0 rather than the number of bytes written.
        return 0;
    }

    @Override
    protected int readFromMePOS(byte[] output) throws Exception {
        return 0;
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    protected int readFromMePOSRaw(byte[] output) throws Exception {
        return 0;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter it.
     */
    public byte[] getBufferInput(){
        return bufferInput;
    }

    /**
     * Opens, writes and closes around one write; poolIdentifier is ignored and exceptions are only
     * logged.
     */
    @SuppressWarnings("unused")
    public void writeSimple(byte[] data, @SuppressWarnings("SameParameterValue")int poolIdentifier){
        try {
            openConnection();
            writeToMePOS(data);
        } catch (Exception e) {
            mLogger.debug("EXCEPTION ON WRITE PACKAGE OR RESPONSE: " + e.getMessage());
        } finally {
            closeConnection();
        }
    }
}
