/*
 * Builds configuration commands and queries for a MePOS unit and sends them through one shared
 * connection manager, given with a logger at construction. Commands are either fixed byte buffers
 * written as they are, GAFA messages encoded by a LinkEncoder with CRC on and a length size of 1,
 * or messages encoded by MessageBuilder. Each encoded message is addressed to the brain unit node,
 * on a channel chosen per command. Queries send a request through writeAndResponseRaw, decode the
 * reply with LinkDecoder16 and read fields from the first decoded lump. Only the USB and IO-line
 * writers return status codes: 1 when the port reports not connected, otherwise 0.
 */
package com.belnelor.meposconnect;

import com.belnelor.meposconnect.connection.AbstractConnectionManager;
import com.belnelor.meposconnect.log.MePOSLogger;
import com.belnelor.meposconnect.message.MessageBuilder;

import uk.co.ralverel.bytelumpFramework.ByteLump;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkDecoder16;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkEncoder;
import uk.co.ralverel.gaffa.protocol.messages.GAFAMessage;
import uk.co.ralverel.gaffa.protocol.messages.GetControlStateMessage;
import uk.co.ralverel.gaffa.protocol.messages.GetSysInfoMessage;
import uk.co.ralverel.gaffa.protocol.messages.ResetMessage;
import uk.co.ralverel.gaffa.protocol.messages.SetIOStateMessage;
import uk.co.ralverel.gaffa.protocol.messages.SwitchDataMessage;

/**
 * This class handles the configuration commands
 */
public class MePOSConfigurationController {
    /**
     * Every command and query in this class goes through this manager; it is set once in the
     * constructor and never replaced.
     */
    private AbstractConnectionManager mPort;
    /**
     * Used only by cashDrawerStatus, which hands it to MessageBuilder and logs any failure with
     * it.
     */
    private MePOSLogger mLogger;

    protected MePOSConfigurationController(AbstractConnectionManager port, MePOSLogger logger) {
        this.mPort = port;
        this.mLogger = logger;
    }

    /**
     * Enables the MePOS WiFi connection
     */
    protected void enableWifi() {
        // Written raw, with no link encoding and no connection-status check, and no status code
        // goes back to the caller.
        byte[] buffer = new byte[]{2, 36, 27, 48, 73, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 66, 0, 0, 0, 16, 66, 62, 95};
        mPort.write(buffer);
    }

    /**
     * Disables the MePOS WiFi connection
     */
    protected void disableWifi() {
        // Sent raw like the enable buffer, also without a status check or a result for the caller.
        byte[] buffer = new byte[]{2, 36, 27, 48, 73, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 66, 0, 0, 0, 0, 30, 29};
        mPort.write(buffer);
    }

    /**
     * Enables the MePOS USB connection
     * @return 0 for success, 1 for failure
     */
    protected int enableUSB() {
        // Only STATUS_NOT_CONNECTED is refused; any other status value goes on to the write.
        if (mPort.getConnectionStatus() == AbstractConnectionManager.STATUS_NOT_CONNECTED) {
            return 1;
        }
        // Same encoder settings as disableUSB, openCashDrawer, sendOTAResetMessage and the
        // sys-info requests.
        LinkEncoder linkEncoder = new LinkEncoder();
        linkEncoder.setCRCEnable(true);
        linkEncoder.setLengthSize(1);

        SetIOStateMessage msg = new SetIOStateMessage();
        // Value 1 switches the USB hub line on; disableUSB sends the same message with 0.
        msg.setCosmeticLEDBitField(IOValues.IO_USB_HUB, 1);  //TODO repeated code here, refactor
        msg.setDestChannel(MessageBuilder.CHANNEL_IO_BUTTONS_LEDS);
        msg.setDestNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT);
        // Only the first encoded lump, bl[0], is written.
        ByteLump[] bl = linkEncoder.processByteLump(msg, 0);

        mPort.write(bl[0].payload);
        return 0;
    }




    /**
     * Disables the MePOS USB connection
     * @return 0 for success, 1 for failure
     */
    protected int disableUSB() {
        // Mirrors enableUSB: refuses only STATUS_NOT_CONNECTED, otherwise writes the hub line set
        // to 0 and returns 0.
        if (mPort.getConnectionStatus() == AbstractConnectionManager.STATUS_NOT_CONNECTED) {
            return 1;
        }
        LinkEncoder linkEncoder = new LinkEncoder();
        linkEncoder.setCRCEnable(true);
        linkEncoder.setLengthSize(1);

        SetIOStateMessage msg = new SetIOStateMessage();
        msg.setCosmeticLEDBitField(IOValues.IO_USB_HUB, 0);
        msg.setDestChannel(MessageBuilder.CHANNEL_IO_BUTTONS_LEDS);
        msg.setDestNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT);
        ByteLump[] bl = linkEncoder.processByteLump(msg, 0);

        mPort.write(bl[0].payload);
        return 0;
    }


    /**
     * Hands the cosmetic LED to its button
     * @return 0 for success, 1 for failure
     */
    protected int enableCosmeticLEDButton() {
        // SETTING_ON goes through writeIOLine, which sets the single cosmetic button line with
        // setIOField.
        return writeIOLine(IOValues.IO_COSMETIC_BUTTON, IOValues.SETTING_ON);
    }

    /**
     * Takes the cosmetic LED back from its button, for software control
     * @return 0 for success, 1 for failure
     */
    protected int disableCosmeticLEDButton() {
        return writeIOLine(IOValues.IO_COSMETIC_BUTTON, IOValues.SETTING_OFF);
    }

    /**
     * Writes one IO line, with the status check enableUSB makes. Only this line counts: the two
     * line field that enableUSB writes would also switch off the line after it, here the WiFi
     * module's.
     */
    private int writeIOLine(int line, boolean on) {
        // Returns 1 before building anything, so a caller can tell that nothing was sent.
        if (mPort.getConnectionStatus() == AbstractConnectionManager.STATUS_NOT_CONNECTED) {
            return 1;
        }
        SetIOStateMessage msg = new SetIOStateMessage();
        msg.setIOField(line, on);
        msg.setDestChannel(MessageBuilder.CHANNEL_IO_BUTTONS_LEDS);
        msg.setDestNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT);
        // Encoded by MessageBuilder instead of a local LinkEncoder; 0 is returned once the write
        // call returns.
        mPort.write(new MessageBuilder(msg).build());
        return 0;
    }

    /**
     * Pings the MePOS
     * @return true when it answers
     */
    protected boolean isMePOSConnected() {
        // Delegates entirely to the connection manager; no message is built here.
        return mPort.isMePOSConnected();
    }

    /**
     * Asks the MePOS for the cash drawer status
     * @return bit 6 of the seventh message specific byte (0 opened, 1 closed)
     */
    protected int cashDrawerStatus() throws MePOSException {
        GetControlStateMessage message = new GetControlStateMessage();
        // Addressed to the cash-drawer channel with the port-control-state command type and tag 0;
        // the same command type and 0 are also passed to writeAndResponseRaw below, with 2000 as
        // its last argument.
        byte[] messageEncoded = new MessageBuilder(message).withDestinyChannel(MessageBuilder.CHANNEL_CASH_DRAWER).withDestinyNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT).withType(MessageBuilder.GET_PORT_CONTROL_STATE_COMMAND).withTagNumber(0).withLogger(mLogger).build();
        try {
            byte[] response = mPort.writeAndResponseRaw(messageEncoded, MessageBuilder.GET_PORT_CONTROL_STATE_COMMAND, 0, 2000);
            ByteLump blDecode = new ByteLump(response);
            LinkDecoder16 linkDecoder = new LinkDecoder16();
            ByteLump[] processedByteLumps = linkDecoder.processByteLump(blDecode, 0);

            // Only the first decoded lump is treated as the reply message.
            GAFAMessage incoming = new GAFAMessage(processedByteLumps[0].payload);

            byte[] messageSpecific = incoming.getMessageSpecificContent();
            // With fewer than 7 message-specific bytes, index 6 does not exist; the exception
            // thrown here is caught below and rethrown as a new MePOSException.
            if (messageSpecific.length < 7) {
                throw new MePOSException("Cash drawer status message not received.");
            }

            byte byteSpecificResponse = messageSpecific[6];
            // Masks bit 6 and shifts it down, giving 0 or 1: byte 0x45 & 0x40 = 0x40, and 0x40 >>
            // 6 = 1, while 0x05 gives 0. The masked value is never negative, so the signed shift
            // adds no extra one bits.
            byte maskedResponseCarrierDetect = (byte) (byteSpecificResponse & (1 << (6)));
            maskedResponseCarrierDetect >>= 6;

            return maskedResponseCarrierDetect;
        } catch (Exception e) {
            // Any failure, from the write, the decoding or the length check, is logged at debug
            // level and surfaced only as a MePOSException whose message is e.toString().
            mLogger.debug(e.toString());
            throw new MePOSException(e.toString());
        }
    }

    /**
     * Sends a five-byte drawer command wrapped in a SwitchDataMessage on the cash-drawer channel;
     * unlike enableUSB it makes no connection-status check and reads no reply.
     */
    protected void openCashDrawer() {
        LinkEncoder linkEncoder = new LinkEncoder();
        linkEncoder.setCRCEnable(true);
        linkEncoder.setLengthSize(1);

        // The ESC byte and the four bytes after it go out unchanged as the switch data payload.
        byte[] b = new byte[5];
        b[0] = 0x1b;//ESC
        b[1] = 0x70;
        b[2] = 0x00;
        b[3] = (byte) 0xff;
        b[4] = (byte) 0xff;

        SwitchDataMessage msg = new SwitchDataMessage(b);
        msg.setDestChannel(MessageBuilder.CHANNEL_CASH_DRAWER);
        msg.setDestNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT);
        ByteLump[] bl = linkEncoder.processByteLump(msg, 0);

        mPort.write(bl[0].payload);

    }


    /**
     * Encodes a two-byte ResetMessage for the administrative channel and writes it without a
     * status check and without waiting for a reply.
     */
    protected void sendOTAResetMessage(){
        LinkEncoder linkEncoder = new LinkEncoder();
        linkEncoder.setCRCEnable(true);
        linkEncoder.setLengthSize(1);
        // The size of 2 matches the two setByteValue calls below, for indices 0 and 1.
        ResetMessage msg= new ResetMessage(2);
        msg.setByteValue(0, 0x04);
        msg.setByteValue(1, 0x00);
        msg.setDestChannel(MessageBuilder.CHANNEL_DEVICE_ADMINISTRATIVE_FUNCTIONS);
        msg.setDestNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT);
        ByteLump[] bl = linkEncoder.processByteLump(msg, 0);
        mPort.write(bl[0].payload);
    }

    /**
     * Builds a four-line report from the sys-info reply, with doc number, article code, revision
     * and date, each line ending in a newline.
     */
    protected String getFWVersion() throws MePOSException {
    	//Throw an exception if we have USB connection selected but not active
        if (mPort.getType() == MePOSConnectionType.USB) {
			// This check applies only when the manager type is USB; WIFI, the generic types and
			// MOCK skip it and go straight to the request.
			if (mPort.getConnectionStatus() != AbstractConnectionManager.STATUS_CONNECTED_USB){
	        	throw new MePOSException("USB is not connected");
	        }
        }

    	LinkEncoder linkEncoder = new LinkEncoder();
		linkEncoder.setCRCEnable(true);
		linkEncoder.setLengthSize(1);
		// getSerialNumber builds the identical request; each call sends its own.
		GetSysInfoMessage msg = new GetSysInfoMessage();
		msg.setDestChannel(MessageBuilder.CHANNEL_DEVICE_ADMINISTRATIVE_FUNCTIONS);
		msg.setDestNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT);
		ByteLump[] bl = linkEncoder.processByteLump(msg, 0);
		GetSysInfoMessage incoming = null;
		// Retry up to five times until a system info response arrives
		for (int i=0; i<5;i++) {
			// The same encoded payload is resent on each attempt, with 5000 as the last argument
			// instead of the 2000 used for the cash drawer.
			byte[] message = this.mPort.writeAndResponseRaw(bl[0].payload, MessageBuilder.GET_SYSTEM_INFO_COMMAND, 0, 5000);
			ByteLump blDecode = new ByteLump(message);
			LinkDecoder16 linkDecoder = new LinkDecoder16();
			ByteLump[] processedByteLumps = linkDecoder.processByteLump(blDecode, 0);
			incoming = new GetSysInfoMessage(processedByteLumps[0].payload);
			// If no attempt matches, the fields below are read from the last reply.
			if (incoming.getType() == MessageBuilder.GET_SYSTEM_INFO_COMMAND) {
				break;
			}
		}

        // The loop always runs at least once, so incoming is set by the time these fields are
        // read.
        String fwDocNum = incoming.getFwDocNumber();
        String fwArticleCode = incoming.getFwArticleCode();
        String fwRevision = incoming.getFwRevision();
        String fwDate = incoming.getFwDateAndTime();

        StringBuilder response = new StringBuilder();
        response.append("FW Doc number: ");
        response.append(fwDocNum);
        response.append('\n');

        response.append("FW Article Code: ");
        response.append(fwArticleCode);

        response.append("\n");
        response.append("FW Revision: ");
        response.append(fwRevision);
        response.append("\n");
        response.append("FW Date: ");
        response.append(fwDate);
        response.append("\n");

        return response.toString();
    }


    /**
     * Same five-attempt sys-info exchange as getFWVersion, but with no USB status check first, and
     * it returns only the serial number field.
     */
    protected String getSerialNumber() {
        LinkEncoder linkEncoder = new LinkEncoder();
        linkEncoder.setCRCEnable(true);
        linkEncoder.setLengthSize(1);

        GetSysInfoMessage msg = new GetSysInfoMessage();
        msg.setDestChannel(MessageBuilder.CHANNEL_DEVICE_ADMINISTRATIVE_FUNCTIONS);
        msg.setDestNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT);
        ByteLump[] bl = linkEncoder.processByteLump(msg, 0);
        GetSysInfoMessage incoming = null;
        // Retry up to five times until a system info response arrives
        for (int i=0; i<5;i++) {
            byte[] message = this.mPort.writeAndResponseRaw(bl[0].payload, MessageBuilder.GET_SYSTEM_INFO_COMMAND, 0, 5000);
            ByteLump blDecode = new ByteLump(message);
            LinkDecoder16 linkDecoder = new LinkDecoder16();
            ByteLump[] processedByteLumps = linkDecoder.processByteLump(blDecode, 0);
            incoming = new GetSysInfoMessage(processedByteLumps[0].payload);
            if (incoming.getType() == MessageBuilder.GET_SYSTEM_INFO_COMMAND) {
                break;
            }
        }
        return incoming.getSerialNumber();
    }



       
    /**
     * Writes each byte as two lowercase hex digits, with negative bytes shown as their unsigned
     * value: {-1, 10} gives "ff0a", and an empty array gives an empty string.
     */
    private String bytesToHex(byte[] in) {
        StringBuilder builder = new StringBuilder();
        for(byte b : in) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

}
