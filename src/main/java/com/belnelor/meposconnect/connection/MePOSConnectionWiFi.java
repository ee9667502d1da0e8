/*
 * Maintains a TCP socket connection to the MePOS at MePOSIPAddress and MePOSPort.
 * openCommunicationChannels connects on a short-lived worker thread and then starts a daemon
 * CommunicationThread, which loops on readFromMePOS and hands each non-empty chunk to
 * processIncommingMessage. writeToMePOS reopens the channels on demand when the socket is null.
 * The read and write paths both close and null the socket after an I/O failure, which also ends
 * the listener loop. The socket, its streams and the listener are shared by the caller, the worker
 * and the listener threads.
 */
package com.belnelor.meposconnect.connection;

import com.belnelor.meposconnect.MePOSConnectionType;
import com.belnelor.meposconnect.exceptions.OpenChannelsFailedException;
import com.belnelor.meposconnect.log.MePOSLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

class MePOSConnectionWiFi extends AbstractConnectionManager {

    // ------------------------------------------------------------------------------------
    // class members
    // ------------------------------------------------------------------------------------
    private Socket socket;
    /**
     * Both streams are set only after a successful connect and serve as locks in writeToMePOS and
     * readFromMePOS, so using them before the first open throws a NullPointerException.
     */
    private OutputStream oStream;
    private InputStream iStream;
    /**
     * Current CommunicationThread; whenever a new socket is opened, the old listener is
     * interrupted and replaced.
     */
    private Thread listener;


    // ------------------------------------------------------------------------------------
    // constructor
    // ------------------------------------------------------------------------------------
    MePOSConnectionWiFi(MePOSLogger log){
        //Set common properties
        mLogger = log;
        this.connectionState = 1;
        type = MePOSConnectionType.WIFI;
    }

    /**
     * Keeps the same instance and behaviour and only changes the reported type; the factory chains
     * it straight after the constructor.
     */
    MePOSConnectionWiFi asGeneric(){
        type = MePOSConnectionType.GENERIC_WIFI;
        return this;
    }

    // ------------------------------------------------------------------------------------
    // connection methods implementation
    // ------------------------------------------------------------------------------------
    @Override
    protected synchronized void openConnection() throws Exception
    {
        //TODO Not implemented
    }

    @Override
    protected boolean openCommunicationChannels()
    {
        // The whole open runs under the instance lock, which closeConnection also takes, so a
        // close cannot interleave with an open in progress.
        synchronized (this)
        {
            boolean isOpen = false;
            // Check if the socket is null or if the socket is closed.
            if (socket == null || socket.isClosed())
            {
                mLogger.trace("Attempting to start the reception listener");
                // The connect runs on a separate thread that is joined at once, so the caller
                // still blocks; the worker reports success through the AtomicBoolean because a
                // Runnable cannot return a value.
                try
                {
                    // leaves the function until background thread has done its work
                    final AtomicBoolean completed = new AtomicBoolean(false);

                    // start background thread
                    Thread creating = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try
                            {
                                // init new socket
                                socket = new Socket();

                                mLogger.trace(String.format("Connecting with IP: %s and Port: %s", MePOSIPAddress, MePOSPort));
                                // With the 200 ms connect timeout, an unreachable device throws
                                // here and the catch below discards the socket.
                                socket.connect(new InetSocketAddress(MePOSIPAddress,MePOSPort),200);

                                oStream = socket.getOutputStream();
                                iStream = socket.getInputStream();

                                //Remove any old thread
                                if (null != listener)listener.interrupt();
                                //Creates a new listener thread
                                listener = new CommunicationThread();
                                // The listener starts only after both streams are assigned, since
                                // its loop reads through iStream.
                                listener.start();
                                mWiFiRunning = true;
                                mLogger.trace("Opened connection successfully");
                                // set completed to TRUE
                                completed.set(true);
                            }
                            catch(Exception e)
                            {
                                mLogger.debug("Exception while open the communication channels, " + e.getMessage());
                                // A failed connect leaves socket null, so the next
                                // openCommunicationChannels or writeToMePOS call tries again.
                                if(null != socket) try{ socket.close(); }catch (IOException ioe){
                                    mLogger.debug("Exception while trying to close the socket, " + ioe.getMessage());
                                } finally {
                                    socket = null;
                                }
                                completed.set(false);
                            }
                        }
                    });

                    // forced start thread
                    creating.start();
                    // leaves method until the thread has done its work
                    creating.join();

                    // return success
                    isOpen = completed.get();
                }
                catch(Exception e)
                {
                    //If something went wrong, end here and return false.
                    mLogger.debug("Exception while trying to create the listener, " + e.getMessage());
                    // Reached only if starting or joining the worker fails, for example when join
                    // is interrupted; the worker may already have set socket, so it is closed here
                    // too.
                    if(null != socket) try{ socket.close(); }catch (IOException ioe){
                        mLogger.debug("Exception while trying to close the socket, " + ioe.getMessage());
                    } finally {
                        socket = null;
                    }
                    isOpen = false;
                }

            }
            else
            {
                //The socket is already alive and we do nothing
                isOpen = true;
                // An existing socket that is not closed counts as open even if the peer has gone
                // away; such a loss shows up only on the next failed read or write.
                mLogger.trace("Listener is already alive");
            }
            return isOpen;
        }
    }

    /**
     * Drops the current socket and listener, then tries to open a new connection; a failure is
     * only logged, so callers learn of it on their next write.
     */
    protected void reconnect(){
        closeConnection();
        try {
            attemptOpenCommunicationChannels();
        } catch (Exception e) {
            mLogger.debug("Attempt to open communication channels while sending message failed");
        }
    }
    @Override
    protected synchronized void closeConnection()
    {

        // Interrupting the listener may not unblock it while it waits in read; closing the socket
        // in the finally block makes that read fail, and the listener then sees a null socket and
        // exits.
        try {
            if(listener != null) {
                listener.interrupt();
            }
        }finally {
            if(null != socket) {
                try {
                    socket.close();
                }catch(Exception e) {
                    mLogger.debug("Exception at closing a wifi socket" + e.getMessage());
                }
                socket = null;
            }
        }
        mLogger.trace("Connexion closed");
    }

    @Override
    protected int writeToMePOS(byte[] input) throws Exception {
        // A null socket means there was never a connection or it was dropped after an I/O error; a
        // failure to reopen is rethrown as OpenChannelsFailedException, so no write is attempted.
        if(null == socket)
        {
            //The listener is not running, so let's try to start her. If it fails, the listener will
            //Be stopped in the openCommunicationChannels method and we'll get out here
            try {
                attemptOpenCommunicationChannels();
            } catch (Exception e) {
                mLogger.debug("Attempt to open communication channels while sending message failed");
                throw new OpenChannelsFailedException("Attempt to open communication channels while sending message failed");
            }
        }

        // lock write to wifi socket
        synchronized (oStream) {
            // Writes from several threads are serialised on the output stream; an empty array is
            // still written but not logged.
            try {
                //Log data len
                if(input.length > 0) mLogger.trace("WRITING TO MEPOS (WIFI): " + bytesToHex(input,input.length));
                //Write the package
                oStream.write(input);
            }catch (Exception e){
                mLogger.debug(String.format("Exception while writing to the socket, %s",e.getMessage()));
                // Closing and nulling the socket stops the listener loop and makes the next
                // writeToMePOS reopen the connection.
                if (null != socket) {
                    try{
                        socket.close();
                    }catch (IOException ioee){
                        mLogger.debug(String.format("Exception while trying to close the socket, %s",ioee.getMessage()));
                    } finally {
                        socket = null;
                    }
                }
                throw new Exception("The connection with the MePOS was lost");
            }
        }

        // Success reports the full length, because OutputStream.write either writes every byte or
        // throws.
        return input.length;
    }

    @Override
    protected int readFromMePOS(byte[] output) throws Exception {
        // Stays 0 when a read times out, so callers treat a timeout as no data.
        int bytesRead = 0;

        // lock read from wifi socket
        synchronized (iStream) {
            try {
                // Blocks until data arrives, the stream ends, an error occurs or, if a socket
                // timeout is set, it expires; for example, 5 bytes arriving into the listener's
                // 1024-byte buffer return 5.
                bytesRead = iStream.read(output);
                // The MePOS closed the connection: drop the socket, as for a failed read.
                if (bytesRead == -1) throw new IOException("The MePOS closed the connection");
            } catch (SocketTimeoutException stoe) {
                // A timeout keeps the socket open and returns 0.
                mLogger.debug("Nothing to read");
            } catch (Exception e) {
                mLogger.debug(String.format("Exception while reading from the socket, %s", e.getMessage()));
                if (null != socket) {
                    try {
                        socket.close();
                    } catch (IOException ioee) {
                        mLogger.debug(String.format("Exception while trying to close the socket, %s", ioee.getMessage()));
                    } finally {
                        socket = null;
                    }
                }
                // Any other failure, including end of stream, closes the socket and is rethrown;
                // the listener logs it and then leaves its loop because socket is null.
                throw new Exception("The connection with the MePOS was lost");
            }
            if (bytesRead > 0) {
                mLogger.trace("READ FROM MEPOS (WIFI): " + bytesToHex(output, bytesRead));
            }
        }
        return bytesRead;
    }

    /**
     * Uses the same socket path as readFromMePOS, but also holds the instance lock, so it waits
     * for any open or close in progress.
     */
    @SuppressWarnings("RedundantThrows")
    @Override
    protected synchronized int readFromMePOSRaw(byte[] output) throws Exception {
        return readFromMePOS(output);
    }

    @Override
    public void disconnect() {
        // Releases only the socket and listener; the same instance can be opened again later.
        closeConnection();
    }

    /**
     * code for the Wi-Fi communication thread which reads data on the fly
     */
    protected class CommunicationThread extends Thread
    {

        public CommunicationThread(){
            // Runs as a daemon so that a listener blocked in read does not keep the JVM alive.
            this.setDaemon(true);
        }

        @Override
        public void run() {
            mLogger.trace("Starting listener routine");

            int read;
            try
            {
                //While the thread is not interrupted, nor the socket is closed we read from the socket and pass the data on.
                while(( !Thread.currentThread().isInterrupted() && (null != socket) && (!socket.isClosed() )))
                {
                    // A fresh buffer on each pass lets processIncommingMessage keep the array
                    // without the next read overwriting it.
                    byte[] buffer = new byte[1024];
                    read = 0;
                    //Read the buffer
                    try
                    {
                        read = readFromMePOS(buffer);
                    }
                    catch (Exception e) {
                        // Read errors are only logged; once the socket has been nulled, the loop
                        // condition ends the thread.
                        mLogger.debug(String.format("Unknown exception while reading from the socket, %s", e.getMessage()));
                    }

                    //If has some data, pass it on
                    if (read != 0)
                    {
                        // Only the first read bytes of the 1024-byte buffer hold data, so the
                        // count is passed along with it.
                        processIncommingMessage(buffer,read);
                    }

                }

            } catch (Exception e) {
                // Catches exceptions that escape the loop, such as those thrown by
                // processIncommingMessage, which end the listener.
                mLogger.debug(String.format("Listener closed for unknown reasons, %s", e.getMessage()));
            }

        }
    }
}
