package com.belnelor.meposconnect;

import com.belnelor.meposconnect.connection.AbstractConnectionManager;
import com.belnelor.meposconnect.connection.MePOSConnectionFactory;
import com.belnelor.meposconnect.log.MePOSLogger;
import com.belnelor.meposconnect.message.IOStateChangeListener;
import com.belnelor.meposconnect.message.MePOSErrorListener;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This is the main class that provides MePOS functionality to the application using it.
 * All communication is performed using the connectionManager class for obtaining the communication responses.
 */
public class MePOS {

    //This variable is used to hold the last instance of the class.
    private static final AtomicReference<MePOS> lastInstance = new AtomicReference<>();

    /**
     * Controller that manages operations related to the MePOS LEDs
     */
    private MePOSLedController mePosLedController;

    /**
     * Controller that manages operations related to the embedded printer
     */
    private MePOSPrinterController mePosPrinterController;

    /**
     * Controller that manages operations related to overall MePOS configuration
     */
    private MePOSConfigurationController mePOSConfigurationController;

    /**
     * Printer queue that allows to queue several print jobs. Receipts are then printed one by one
     */
    private PrinterQueue printerQueue;

    private MePOSLogger mLogger;

    /*
        Connection Manager that manages the connection with the Serial Robot.
        It is generic, depending upon the type of connection used it will have different implementations
    */
    private AbstractConnectionManager mPort;

    /**
     * Constructor that pre-defines the connection type and uses the error logger level.
     *
     * @param connectionType defines the connection type used. {@link MePOSConnectionType}
     */
    public MePOS(MePOSConnectionType connectionType) {
        // By default only errors are logged.
        this(connectionType, MePOSLogger.LOG_LEVEL.LEVEL_ERROR);
    }

    /**
     * Constructor that allows to pre-define the connection type and the level of the logger.
     *
     * @param connectionType defines the connection type used. {@link MePOSConnectionType}
     * @param logLevel defines the desired logger level. {@link com.belnelor.meposconnect.log.MePOSLogger.LOG_LEVEL}
     */
    public MePOS(MePOSConnectionType connectionType, MePOSLogger.LOG_LEVEL logLevel) {
        this(connectionType, logLevel, null);
    }

    /**
     * Constructor that allows to pre-define the final client of the logger.
     * It allows to inject the logger output into another system. {@link com.belnelor.meposconnect.log.MePOSLogger.LoggerListener}
     *
     * @param connectionType defines the connection type used. {@link MePOSConnectionType}
     * @param logLevel defines the desired logger level {@link com.belnelor.meposconnect.log.MePOSLogger.LOG_LEVEL}
     * @param listener defines the listener that will receive the logger output
     */
    public MePOS(MePOSConnectionType connectionType, MePOSLogger.LOG_LEVEL logLevel, MePOSLogger.LoggerListener listener) {
        //Close input & output of older instance
        if (lastInstance.get() != null) {
            // Only the newest instance keeps a live link. Building a MePOS terminates the previous
            // instance's communication, so an older instance still held by callers stops working.
            lastInstance.get().getConnectionManager().terminateCommunication();
        }
        // This is recorded only after the old connection is closed, so the next constructor closes
        // this one in turn.
        lastInstance.set(this);

        // The logger is built first because the connection manager and every controller take it.
        mLogger = MePOSConnectionFactory.getLoggerInstance(connectionType, logLevel, listener);

        // All three controllers and the queue share this one manager and this one logger.
        mPort = MePOSConnectionFactory.getConnectionManagerInstance(connectionType, mLogger);
        mePOSConfigurationController = new MePOSConfigurationController(mPort, mLogger);
        mePosLedController = new MePOSLedController(mPort, mLogger);
        mePosPrinterController = new MePOSPrinterController(mPort, mLogger);
        // The queue drives the same printer controller that printRAW uses, so queued and raw
        // output go through one controller.
        printerQueue = new PrinterQueue(mePosPrinterController, mLogger);
    }

    /**
     * Sets the listener for the manta IO State Change
     *
     * @param ioscListener Listener that allows to control the MePOS IO State Change
     */
    public void setIoscListener(IOStateChangeListener ioscListener) {
        // The listener is registered on whichever manager mPort holds at call time.
        mPort.setIoscListener(ioscListener);
    }

    /**
     * Sets the listener for the manta error messages
     *
     * @param meListener Listener that controls the Manta Error Messages
     */
    public void setMeListener(MePOSErrorListener meListener) {
        mPort.setMeListener(meListener);
    }

    /**
     * Returns the connection manager currently used in the MePOS instance
     */
    public MePOSConnectionManager getConnectionManager() {
        // This returns the live manager. Calling terminateCommunication on it is how a newer
        // instance closes this one.
        return mPort;
    }

    /**
     * Allows to set a new connection manager.
     *
     * @param connManager ConnectionManager used by the current instance
     */
    public void setConnectionManager(AbstractConnectionManager connManager) {
        // The controllers and the queue are built again on the new manager, so every command goes
        // over it. Listeners set earlier were given to the old manager, so set them again.
        mPort = connManager;
        mePOSConfigurationController = new MePOSConfigurationController(mPort, mLogger);
        mePosLedController = new MePOSLedController(mPort, mLogger);
        mePosPrinterController = new MePOSPrinterController(mPort, mLogger);
        printerQueue = new PrinterQueue(mePosPrinterController, mLogger);
    }

    /**
     * Sets the desired debugging log level
     *
     * @param loggingLevel Desired logging level
     */
    public void setLoggingLevel(MePOSLogger.LOG_LEVEL loggingLevel) {
        // The controllers and the queue hold this same logger, so the new level applies to all of
        // them.
        mLogger.setLoggingLevel(loggingLevel);
    }

    /**
     * Currently only logs the call
     */
    public void sendOTAResetMessage() throws MePOSException {
        mLogger.trace("Calling to method sendOTAResetMessage");
    }

    /**
     * Enables the MePOS interface for Wifi communication
     */
    public void enableWifi() throws MePOSException {
        mLogger.trace("Calling to method enableWifi");
        // This throws for GENERIC_USB and GENERIC_WIFI before any command reaches the device.
        validateInstance();
        mePOSConfigurationController.enableWifi();
    }

    /**
     * Disables the MePOS interface to disable Wifi communication
     */
    public void disableWifi() throws MePOSException {
        mLogger.trace("Calling to method disableWifi");
        validateInstance();
        mePOSConfigurationController.disableWifi();
    }

    /**
     * Enables the USB communication in the MePOS
     */
    public void enableUSB() throws MePOSException {
        mLogger.trace("Calling to method enableUSB");
        validateInstance();
        mePOSConfigurationController.enableUSB();
    }


    /**
     * Disables the USB communication in the MePOS
     */
    public void disableUSB() throws MePOSException {
        mLogger.trace("Calling to method disableUSB");
        validateInstance();
        mePOSConfigurationController.disableUSB();
    }


    /**
     * Enables the MePOS software control of the cosmetic led
     */
    public void enableCosmeticLEDButton() throws MePOSException {
        mLogger.trace("Calling to method enableCosmeticLEDButton");
        validateInstance();
        mePOSConfigurationController.enableCosmeticLEDButton();
    }

    /**
     * Disables the MePOS software control of the cosmetic led
     */
    public void disableCosmeticLEDButton() throws MePOSException {
        mLogger.trace("Calling to method disableCosmeticLEDButton");
        validateInstance();
        mePOSConfigurationController.disableCosmeticLEDButton();
    }

    /**
     * Returns the Cash Drawer Status
     *
     * @return CASH_DRAWER_STATUS_OPENED or CASH_DRAWER_STATUS_CLOSED
     */
    public int cashDrawerStatus() throws MePOSException {
        mLogger.trace("Calling to method cashDrawerStatus");
        validateInstance();
        try {
            // Any exception is rethrown as a new MePOSException that keeps only the message text.
            return mePOSConfigurationController.cashDrawerStatus();
        } catch (Exception e) {
            throw new MePOSException("Error at obtaining cash drawer Status: " + e.getMessage());
        }
    }

    /**
     * Opens the cash drawer
     *
     * @return boolean if cash drawer was opened successfully, false otherwise
     */
    public boolean openCashDrawer() throws MePOSException {
        // By default the drawer state is checked first.
        return this.openCashDrawer(true);
    }

    /**
     * Opens the cash drawer
     *
     * @param cashDrawerValidation this parameter allows you to pre-validate if the cash drawer is open or not
     * @return boolean if cash drawer was opened successfully, false otherwise
     */
    public boolean openCashDrawer(boolean cashDrawerValidation) throws MePOSException {
        mLogger.trace("Calling to method openCashDrawer. validateCashDrawerStatus value: " + cashDrawerValidation);
        if (cashDrawerValidation) {
            // The drawer opens only when it reports CLOSED. For any other reported state nothing
            // is sent and false is returned.
            if (mePOSConfigurationController.cashDrawerStatus() == MePOS.CASH_DRAWER_STATUS_CLOSED) {
                mePOSConfigurationController.openCashDrawer();
                return true;
            } else {
                return false;
            }
        } else {
            // The open command is sent whatever the drawer state, and true is reported once the
            // call returns.
            mePOSConfigurationController.openCashDrawer();
            return true;
        }
    }

    /**
     * This method allows the user to control the three color LEDs located on the front panel of the MePOS.
     *
     * @param ledNumber Number of LED that will be light up. MePOS have 7 embedded LEDs.
     * @param colorCode Color that will be used to light up the LED. Available colours: LED_OFF, LED_GREEN, LED_RED, LED_AMBER
     * @return ERROR CODE 0: No errors, 1: Error happen {@link #print(MePOSReceipt)}
     */
    public int setDiagnosticLed(int ledNumber, int colorCode) {
        // A fixed locale keeps number formatting in the log independent of the device's default
        // locale.
        mLogger.trace(String.format(Locale.ENGLISH, "Calling to method setDiagnosticLed on position %d and color %d ", ledNumber, colorCode));
        // Generic connections are rejected with ERROR_CODE_GENERAL and nothing is sent.
        if (mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI) {
            return MePOS.ERROR_CODE_GENERAL;
        }
        return mePosLedController.setDiagnosticLed(ledNumber, colorCode);
    }


    /**
     * DEPRECATED. No longer configures the One Color led of the brand MePOS.
     * This led is located on the bottom front side of the printer.
     *
     * @param colorCode Ignored
     * @return always ERROR_CODE_GENERAL
     * @deprecated Us "setDiagnosticLed" method instead
     */
    @Deprecated
    public int setLedOneCol(Integer colorCode) {
        // The argument is ignored and nothing is sent. The same holds for the two methods below.
        return MePOS.ERROR_CODE_GENERAL;
    }

    /**
     * DEPRECATED. No longer configures the Two Color led of the brand MePOS.
     * This led is located on the bottom front side of the printer.
     *
     * @param colorCode Ignored
     * @return always ERROR_CODE_GENERAL
     * @deprecated Us "setDiagnosticLed" method instead
     */
    @Deprecated
    public int setLedTwoCol(Integer colorCode) {
        return MePOS.ERROR_CODE_GENERAL;
    }

    /**
     * DEPRECATED. No longer configures the Three Color led of the brand MePOS.
     * This led is located on the bottom front side of the printer.
     *
     * @param colorCode Ignored
     * @return always ERROR_CODE_GENERAL
     * @deprecated Us "setDiagnosticLed" method instead
     */
    @Deprecated
    public int setLedThreeCol(Integer colorCode) {
        return MePOS.ERROR_CODE_GENERAL;
    }

    /**
     * Allows to configure the Cosmetic led of the brand MePOS.
     * This led is located on the top side of the printer.
     *
     * @param colorCode Color that will be used to light up the LED. Available colours: COSMETIC_BLUE, COSMETIC_GREEN, COSMETIC_CYAN, COSMETIC_RED, COSMETIC_MAGENTA, COSMETIC_YELLOW, COSMETIC_WHITE
     * @return ERROR CODE 0: No errors, 1: Error happen
     */
    public int setCosmeticLedCol(Integer colorCode) {
        mLogger.trace("Calling to method setCosmeticLedCol. colour value: " + colorCode);
        if (mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI) {
            return MePOS.ERROR_CODE_GENERAL;
        }
        try {
            // Any exception becomes ERROR_CODE_GENERAL and is logged only at debug level, so it
            // stays hidden under the default error level.
            return mePosLedController.setCosmeticLedCol(colorCode);
        } catch (Exception e) {
            mLogger.debug("Exception while setting the cosmetic led: " + e.toString());
            return MePOS.ERROR_CODE_GENERAL;
        }
    }


    /**
     * This is the main method for managing MePOS printing. This method works together with the @MePOSReceipt object to create abstractions to the ESC/POS code
     *
     * @param mePOSReceipt MePOSReceipt object with all text that is desired to be printed.
     * @return ERROR CODE 0: No errors, 1: Error happen
     */
    public int print(MePOSReceipt mePOSReceipt) {
        mLogger.trace("Calling to method print");
        try {
            // Printing goes through the queue, and unlike the LED and serial methods it is not
            // blocked for generic connections. The result is whatever addToQueue returns.
            return printerQueue.addToQueue(mePOSReceipt);
        } catch (Exception e) {
            mLogger.debug("Exception while printing: " + e.toString());
            return MePOS.ERROR_CODE_GENERAL;
        }
    }

    /**
     * This is the main method for managing MePOS printing. This method works together with the @MePOSReceipt object to create abstractions to the ESC/POS code
     *
     * @param mePOSReceipt    MePOSReceipt object with all text that is desired to be printed.
     * @param printerCallback Callback to receive updates on the results of the print job
     * @return ERROR CODE 0: No errors, 1: Error happen
     */
    public int print(MePOSReceipt mePOSReceipt, MePOSPrinterCallback printerCallback) {
        mLogger.trace("Calling to method print");
        try {
            return printerQueue.addToQueue(mePOSReceipt, printerCallback);
        } catch (Exception e) {
            mLogger.debug("Exception while printing: " + e.toString());
            return MePOS.ERROR_CODE_GENERAL;
        }
    }

    /**
     * Allows custom commands to be send to the printer module. This function can be used for printing also, but is mainly
     * designed for sending custom ESC/POS codes that are not borned to the MePOS parsing.
     *
     * @param printerCommands Commands that are print to the printer.
     * @return ERROR CODE 0: No errors, 1: Error happen
     */
    public int printRAW(String printerCommands) {
        mLogger.trace("Calling to method printRAW");
        try {
            // This bypasses the print queue and goes straight to the printer controller, with no
            // generic check.
            return mePosPrinterController.printRaw(printerCommands);
        } catch (Exception e) {
            mLogger.debug("Exception while calling print Raw method: " + e.toString());
            return MePOS.ERROR_CODE_GENERAL;
        }
    }

    /**
     * Allows direct commands to be send to the serial robot over the serial port. This function can be used for any commands, but is mainly
     * designed for sending ESC/POS codes to the printer, and for debugging communication problems with the MePOS.
     *
     * @param robotCommands Commands that are send to the robot.
     * @return ERROR CODE 0: No errors, 1: Error happen
     */
    public int serialRAW(String robotCommands) {
        mLogger.trace("Calling to method serialRAW");
        // Raw serial commands are allowed only on non-generic connections.
        if (mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI) {
            return MePOS.ERROR_CODE_GENERAL;
        }
        try {
            return mePosPrinterController.sendRAW(robotCommands);
        } catch (Exception e) {
            mLogger.debug("Exception while calling serial Raw method: " + e.toString());
            return MePOS.ERROR_CODE_GENERAL;
        }
    }

    /**
     * Loads one image that was introduced to the system using the InputStream
     *
     * @param image Input stream containing the image.
     * @throws MePOSException if something goes wrong
     */
    public void loadImage(InputStream image) throws MePOSException {
        // There is no trace log or generic check here, and exceptions from the controller reach
        // the caller unchanged.
        mePosPrinterController.loadImage(image);
    }

    /**
     * This method returns a boolean value that allows to monitor the state of the printer.
     * it is designed to be always monitored and only send impressions when the printer
     * is idle. If we write when the printer is busy the information we send can get lost.
     *
     * @return boolean Returns TRUE if the printer is busy and FALSE if the printer is idle
     */
    public boolean printerBusy() {
        mLogger.trace("Calling to method printerBusy");
        if (mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI) {
            // Generic connections always report idle, so callers polling for idle never wait on
            // them.
            return false;
        }
        try {
            return mePosPrinterController.isPrinterBusy();
        } catch (Exception e) {
            mLogger.debug("Exception while calling printerBusy method: " + e.toString());
            // A failed query counts as busy, so callers waiting for idle hold off rather than
            // write data that could be lost.
            return true;
        }
    }

    /**
     * This method allows you to print the configuration page with the actual wifi configuration info
     */
    public void printConfigPage() {
        mLogger.trace("Calling to method printConfigPage");
        // There is no generic check; the request goes to the printer controller for any connection
        // type.
        mePosPrinterController.printConfigPage();
    }

    /**
     * @return String The Firmware version
     */
    public String getFWVersion() throws MePOSException {
        mLogger.trace("Calling to method getFWVersion");
        validateInstance();
        try {
            return mePOSConfigurationController.getFWVersion();
        } catch (Exception e) {
            mLogger.debug("Exception while calling getFWVersion method: " + e.toString());
            // The exception is rethrown with only its message text.
            throw new MePOSException(e.getMessage());
        }
    }


    /**
     * Gets the Serial number
     */
    public String getSerialNumber() {
        mLogger.trace("Calling to method getSerialNumber");
        if (mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI) {
            // A fixed text is returned instead of throwing, so on generic connections the result
            // must not be taken as a real serial number.
            return "NOT VALID ON GENERIC INSTANCES";
        }
        return mePOSConfigurationController.getSerialNumber();
    }

    /**
     * Currently only logs the call; the serial number is not changed
     */
    public void changeSerialNumber(String newSerialNumbre) {
        // The argument is ignored.
        mLogger.trace("Calling to method changeSerialNumber");
    }

    /**
     * @return boolean value representing the connection status of the MePOS device
     */
    public boolean isMePOSConnected() {
        mLogger.trace("Calling to method isMePOSConnected");
        if (mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI) {
            // Generic connections report false without the link being checked.
            return false;
        }
        try {
            return mePOSConfigurationController.isMePOSConnected();
        } catch (Exception e) {
            mLogger.debug("Exception while calling isMePOSConnected method: " + e.toString());
        }
        // This is reached when the check throws, and the failure is reported as not connected.
        return false;
    }

    /**
     * This method allow you to access the printer id
     */
    public int requestPrinterId() {
        mLogger.trace("Calling to method requestPrinterId");
        // There is no generic check here, unlike most device queries in this class.
        return mePosPrinterController.getPrinterId();
    }

    /**
     * This method allow you to ask the printer for the printer status
     */
    public int requestPrinterStatus() {
        // Unlike requestPrinterId, this call is not traced.
        return mePosPrinterController.getPrinterStatus();
    }

    /**
     * This guards device-only features. Methods that may throw call it; the others repeat the same
     * type test and return an error code or a default value instead.
     */
    private void validateInstance() throws MePOSException {
        if (mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI) {
            throw new MePOSException("Method is only callable using a MePOS instance, not generic");
        }
    }

    /* CONSTS */

    public static final int CUT_TYPE_FULL = 0;
    public static final int CUT_TYPE_PARTIAL = 1;
    //Available text styles
    public static final int TEXT_STYLE_NONE = 0;
    /**
     * Styles are separate bits and can be combined with OR, e.g. BOLD | UNDERLINED = 0x001 | 0x004
     * = 0x005.
     */
    public static final int TEXT_STYLE_BOLD = 0x001;
    public static final int TEXT_STYLE_ITALIC = 0x002;
    public static final int TEXT_STYLE_UNDERLINED = 0x004;
    public static final int TEXT_STYLE_INVERSE = 0x008;
    //Available text sizes
    public static final int TEXT_SIZE_NORMAL = 0;
    public static final int TEXT_SIZE_WIDE = 1;
    //Available text starting positions
    public static final int TEXT_POSITION_LEFT = 0;
    public static final int TEXT_POSITION_CENTER = 1;
    public static final int TEXT_POSITION_RIGHT = 2;

    //Available barcode types
    public static final int BARCODE_TYPE_UPCA = 0;
    public static final int BARCODE_TYPE_CODE39 = 1;
    public static final int BARCODE_TYPE_PDF417 = 2;

    //Barcode HRI position
    public static final int BARCODE_HRI_NONE = 0;
    public static final int BARCODE_HRI_ABOVE = 1;
    public static final int BARCODE_HRI_BELOW = 2;
    /**
     * BOTH equals ABOVE | BELOW, since 1 | 2 = 3.
     */
    public static final int BARCODE_HRI_BOTH = 3;

    //Cash drawer status
    public static final int CASH_DRAWER_STATUS_OPENED = 0;
    public static final int CASH_DRAWER_STATUS_CLOSED = 1;

    //Error Codes
    public static final int ERROR_CODE_GENERAL = 1;
}
