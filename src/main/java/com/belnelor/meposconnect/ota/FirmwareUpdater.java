package com.belnelor.meposconnect.ota;

import com.ftdi.j2xx.FT_Device;
import com.belnelor.meposconnect.log.MePOSLogger;

import java.io.InputStream;

/**
 * <p><b>Class Description: </b>This class updates the application firmware of a MePOS using an
 * {@link InputStream} of the applet and an {@link InputStream} of the firmware.</p>
 *
 * <p><b>Use Statement: </b></p> To use this class instantiate it with an {@link InputStream} of the
 * applet and an {@link InputStream} of the firmware files. When the process is complete
 * {@link FirmwareUpdaterCallback#onComplete(boolean)} will be invoked.
 */
public class FirmwareUpdater {

    /**
     * Completion hook for one update run. It is invoked once the process ends, whether it
     * succeeded or failed.
     */
    public interface FirmwareUpdaterCallback {
        /**
         * Callback invoked on completion (successful or otherwise) of the update.
         * @param result <b>true</b> if complete, <b>false</b> if terminated due to error
         */
        void onComplete(boolean result);

    }
    /**
     * Addresses and sizes are used in device memory. SambaCommandBuilder sends them as lowercase
     * hex without a prefix. BUFFER_SIZE is 65536 bytes and SECTOR_SIZE is 8192 bytes.
     */
    private static final int BUFFER_ADDRESS_FIRMWARE =          0x20002174;
    private static final int BUFFER_SIZE =                      0x00010000;
    private static final int APPLET_COMMANDS_ADDRESS =          0x20000840;
    private static final int SECTOR_SIZE =                      0x00002000;

    /**
     * ASCII control codes: XON and XOFF are flow-control characters, ACK is acknowledge and CAN is
     * cancel.
     */
    private static final byte XON =                             0x11;
    private static final byte XOFF =                            0x13;
    private static final byte ACK =                             0x06;
    private static final byte CAN =                             0x18;

    private static final String LOG_TAG = FirmwareUpdater.class.getSimpleName();

    private InputStream inputStreamApplet;
    private InputStream inputStreamFirmware;
    private SambaCommandBuilder sambaBuilder;
    private UsbFTDIMonitor usbFTDIMonitor;
    private FT_Device ftDevice;
    private FirmwareUpdaterProgress progress;
    /**
     * Packet counters start at zero for each instance, so a new updater is needed per run.
     */
    private int expectedFirmwarePackets = 0;
    private int firmwarePacketsSent = 0;

    private FirmwareUpdaterCallback callback;
    private MePOSLogger mLogger;

    /**
     * For callers that do not need completion notice. A no-op callback is supplied so the callback
     * field is never null from this path.
     */
    public FirmwareUpdater(InputStream inputStreamApplet, InputStream inputStreamFirmware, MePOSLogger mLogger) {
        // this will have a noop callback
        this(inputStreamApplet, inputStreamFirmware, new FirmwareUpdaterCallback() {
            @Override
            public void onComplete(boolean success) {
                // noop
            }
        }, mLogger);
    }

    /**
     * Only stores the streams, callback and logger. Nothing is read from the streams or sent to
     * the device at construction.
     */
    public FirmwareUpdater(InputStream inputStreamApplet, InputStream inputStreamFirmware, FirmwareUpdaterCallback callback, MePOSLogger mLogger){
        sambaBuilder = new SambaCommandBuilder();
        this.inputStreamApplet = inputStreamApplet;
        this.inputStreamFirmware = inputStreamFirmware;
        this.progress = new FirmwareUpdaterProgress();
        this.callback = callback;
        this.mLogger = mLogger;
    }


    /**
     * This is unused in the current code.
     */
    private void connect() {

    }

}
