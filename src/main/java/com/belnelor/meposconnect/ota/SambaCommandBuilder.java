package com.belnelor.meposconnect.ota;

/**
 * <p><b>Class Description: </b>This class handles the formatting of commands sent to the MePOS via USB.
 *
 * <p><b>Use Statement: </b>This class is instantiated by {@link FirmwareUpdater}.
 */
public class SambaCommandBuilder {

    /**
     * Every command ends with this terminator.
     */
    private static final String END_OF_COMMAND = "#";


    public SambaCommandBuilder(){

    }

    /**
     * Sends file to MePOS
     * @param address address to send file
     * @param size size of file
     * @return command for sambaboot
     */
    public String sendFile(int address, int size) {
        // Integer.toHexString gives lowercase hex with no leading zeros. Example:
        // sendFile(0x20002174, 0x2000) gives "S20002174,2000#". A negative int yields its 8-digit
        // two's-complement form.
        return "S" + Integer.toHexString(address) + "," + Integer.toHexString(size) + END_OF_COMMAND;
    }

    /**
     * Write word at address
     * @param address address to write word
     * @param word word to write
     * @return command for sambaboot
     */
    public String writeWord(int address, int word){
        return "W" + Integer.toHexString(address) + "," + Integer.toHexString(word) + END_OF_COMMAND;
    }

    /**
     * Read word at address
     * @param address address to read word
     * @return command for sambaboot
     */
    public String readWord(int address){
        // The trailing comma is kept before the terminator. Example: readWord(0x20000840) gives
        // "w20000840,#".
        return "w" + Integer.toHexString(address) + "," + END_OF_COMMAND;
    }

    /**
     * Executes code from address
     * @param address address to execute
     * @return command for sambaboot
     */
    public String go(int address){
        // No comma here. Example: go(0x20000840) gives "G20000840#".
        return "G" + Integer.toHexString(address) + END_OF_COMMAND;
    }
}
