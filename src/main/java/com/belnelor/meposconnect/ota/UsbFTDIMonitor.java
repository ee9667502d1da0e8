package com.belnelor.meposconnect.ota;

import com.ftdi.j2xx.FT_Device;
import com.belnelor.meposconnect.log.MePOSLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

/**
 * <p><b>Class Description: </b>This class polls the USB connected to the MePOS on a background
 * executor and returns the bytes once data arrives.</p>
 * <b>Interfaces Implemented: </b>{@link Callable}
 * <br/>
 *
 * <p><b>Use Statement: </b>To use this class instantiate it and invoke {@link #readData()}, which blocks
 * until data becomes available.
 */
public class UsbFTDIMonitor implements Callable<byte[]> {

    /**
     * Upper bound on bytes taken from the device queue per read.
     */
    private static final int USB_DATA_BUFFER = 8192;

    private FT_Device ftDev;
    private ScheduledExecutorService executorService;

    private MePOSLogger mLogger;


    public UsbFTDIMonitor(FT_Device ftDev, MePOSLogger mLogger) {
        this.ftDev = ftDev;
        this.mLogger = mLogger;
        // A single thread means submitted reads run one at a time in submission order.
        this.executorService = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * read bytes when they become available
     * @return bytes read, or null on failure
     */
    public byte[] readData() {
        // submit task
        Future<byte[]> future = executorService.submit(this);

        try {
            // get data
            return future.get();

        } catch (Exception e) {
            mLogger.error(e.toString());
        }

        return null;
    }

    @Override
    public byte[] call() {
        // initialize return data
        byte[] usbData;
        byte[] responseData;
        usbData = new byte[USB_DATA_BUFFER];
        // wait a bit
        waitABit();
        // read bytes if available from device. copy to array if successful

        int readCount = ftDev.getQueueStatus();
        // nothing available: wait and poll again in this same task
        while (readCount <= 0) {
            waitABit();
            readCount = ftDev.getQueueStatus();
        }
        // Asks for whatever is queued, capped at USB_DATA_BUFFER. With 10000 bytes queued,
        // 8192 are read now and the rest stay queued.
        int amountRead = ftDev.read(usbData, readCount > USB_DATA_BUFFER ? USB_DATA_BUFFER:readCount);
        // The result is trimmed to the count actually read, so callers never see unused buffer
        // bytes.
        responseData = new byte[amountRead];
        System.arraycopy(usbData, 0, responseData, 0, amountRead);

        return responseData;
    }

    /**
     * Stops monitoring the USB for data
     */
    public void stopMonitoring() {
        // shutdown() lets already-submitted tasks finish but rejects any new submissions.
        executorService.shutdown();
    }

    private void waitABit() {
        try {
            // An interrupt during the pause is logged and the poll carries on.
            Thread.sleep( 10 );
        } catch (InterruptedException e) {
            mLogger.error(e.toString());
        }
    }
}
