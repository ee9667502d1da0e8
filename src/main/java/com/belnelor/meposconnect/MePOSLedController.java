/*
 * Sends LED commands to the MePOS unit through a shared connection manager. Two paths exist.
 * setDiagnosticLed and setCosmeticLedCol fill a SetIOStateMessage, encode it with the one
 * LinkEncoder set up in the constructor, and write the payload of the first encoded lump. The
 * three numbered LED setters skip the encoder and write one of four fixed byte frames, chosen by
 * colour. Each method returns 0 after writing. The fixed-frame setters and setCosmeticLedCol first
 * check the connection status and return 1 without writing when it is not connected.
 */
package com.belnelor.meposconnect;

import com.belnelor.meposconnect.connection.AbstractConnectionManager;
import com.belnelor.meposconnect.log.MePOSLogger;
import com.belnelor.meposconnect.message.MessageBuilder;

import uk.co.ralverel.bytelumpFramework.ByteLump;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkEncoder;
import uk.co.ralverel.gaffa.protocol.messages.SetIOStateMessage;

class MePOSLedController {

	/**
	 * Every method writes to this port, and four of them check its connection status before
	 * building anything.
	 */
	private AbstractConnectionManager mPort;
	private MePOSLogger mLogger;
	/**
	 * This encoder is shared by both message-based methods, so its settings apply to every message
	 * this class encodes.
	 */
	private LinkEncoder linkEncoder;
	
	public MePOSLedController(AbstractConnectionManager port, MePOSLogger logger) {
		super();
		this.mPort = port;
		this.mLogger = logger;
        
        linkEncoder = new LinkEncoder();
        // Changing these two settings changes the encoding of both setDiagnosticLed and
        // setCosmeticLedCol output. The fixed frames in the numbered setters do not pass through
        // the encoder and would not follow such a change.
        linkEncoder.setCRCEnable(true);
        linkEncoder.setLengthSize(1);
	}
	
	/**
	 * Addresses the message to the brain unit on the buttons/LEDs channel, with the same node as
	 * source and tag 0, then sets a single diagnostic bit field. It writes without checking the
	 * connection status and always returns 0.
	 */
	public int setDiagnosticLed(int position, int colour) {
        
        SetIOStateMessage msg = new SetIOStateMessage();
        msg.setDestChannel(MessageBuilder.CHANNEL_IO_BUTTONS_LEDS);
        msg.setDestNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT);
        msg.setSourceNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT);
        msg.setTag((byte) 0x00);

        // LED n has IO lines 2n and 2n+1, but LEDs from LED_PRINTER on sit after the cosmetic LED's
        // lines and the unassigned ones (IOValues), four LED places further on.
        msg.setDiagnosticLEDBitField(position < MePOSDiagnosticLEDS.LED_PRINTER ? position : position + 4, colour);
        
        // Offset 0 is passed to the encoder. Only element 0 of the returned array is written, so a
        // second lump would not be sent.
        ByteLump[] bl = linkEncoder.processByteLump(msg, 0);
        
        int numBytes = 0;
        
        mPort.write(bl[0].payload, false);
        mLogger.trace("Sent diagnostic led message, " + Integer.toString(numBytes) + " bytes.");

        // A failed write gives no different result, because the return value is fixed at 0.
        return 0;
		
	}

	/**
	 * Values 0 to 3 each select a complete prebuilt frame, which is written byte for byte. The
	 * linkEncoder settings have no effect on these frames, so editing them means editing the
	 * literal bytes.
	 */
	public int setLedOneCol(Integer colour) {
		if (mPort.getConnectionStatus() == AbstractConnectionManager.STATUS_NOT_CONNECTED) return 1;
		byte[] buffer = {};
		// equals is used because colour is a boxed Integer. The literal autoboxes to Integer, so
		// the compare is by value and not by reference.
		if (colour.equals(0)) buffer = new byte[]{0x02, 0x24, 0x1B, 0x10, 0x42, 0x49,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x03, 0x10, 0x50, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x5F, 0x40};
		else if (colour.equals(1)) buffer = new byte[]{0x02, 0x24, 0x1B, 0x10, 0x42, 0x49,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x03, 0x10, 0x50, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x29, (byte) 0xF4};
		else if (colour.equals(2)) buffer = new byte[]{0x02, 0x24, 0x1B, 0x10, 0x42, 0x49,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x03, 0x10, 0x50, 0x00, 0x00, 0x10, 0x42, 0x00, 0x00, 0x00, (byte) 0xB2, 0x28};
		else if (colour.equals(3)) buffer = new byte[]{0x02, 0x24, 0x1B, 0x10, 0x42, 0x49, 
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
			0x00, 0x03, 0x10, 0x50, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00, (byte) 0xC4, (byte) 0x9C};
		// This uses the one-argument write overload, unlike the encoded paths, which pass a second
		// argument of false.
		mPort.write(buffer);
		return 0;
	}
	
	/**
	 * Works the same way as setLedOneCol, with its own four frames for values 0 to 3.
	 */
	public int setLedTwoCol(Integer colour) {
		if (mPort.getConnectionStatus() == AbstractConnectionManager.STATUS_NOT_CONNECTED) return 1;
		byte[] buffer = {};
		if (colour.equals(0)) buffer = new byte[]{0x02, 0x24, 0x1B, 0x10, 0x42, 0x49, 
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
			0x00, 0x0C, 0x10, 0x50, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x86, (byte) 0x82};
		else if (colour.equals(1)) buffer = new byte[]{0x02, 0x24, 0x1B, 0x10, 0x42, 0x49,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x0C, 0x10, 0x50, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x4C, 0x73};
		else if (colour.equals(2)) buffer = new byte[]{0x02, 0x24, 0x1B, 0x10, 0x42, 0x49, 
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
			0x00, 0x0C, 0x10, 0x50, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00, 0x03, 0x41};
		else if (colour.equals(3)) buffer = new byte[]{0x02, 0x24, 0x1B, 0x10, 0x42, 0x49, 
			 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
			 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
			 0x00, 0x0C, 0x10, 0x50, 0x00, 0x00, 0x0C, 0x00, 0x00, 0x00, (byte) 0xC9, (byte) 0xB0};
		mPort.write(buffer);
		return 0;
	}
	
	/**
	 * Works the same way as setLedOneCol and setLedTwoCol, with a separate set of four frames.
	 */
	public int setLedThreeCol(Integer colour) {
		if (mPort.getConnectionStatus() == AbstractConnectionManager.STATUS_NOT_CONNECTED) return 1;
		byte[] buffer = {};
		if (colour.equals(0)) buffer = new byte[]{0x02, 0x24, 0x1B, 0x10, 0x42, 0x49,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x30, 0x10, 0x50, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xD1, (byte) 0xE9};
		else if (colour.equals(1)) buffer = new byte[]{0x02, 0x24, 0x1B, 0x10, 0x42, 0x49, 
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
			0x00, 0x30, 0x10, 0x50, 0x00, 0x00, 0x10, 0x50, 0x00, 0x00, 0x00, (byte) 0xCA, 0x4E};
		else if (colour.equals(2)) buffer = new byte[]{0x02, 0x24, 0x1B, 0x10, 0x42, 0x49, 
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
			0x00, 0x30, 0x10, 0x50, 0x00, 0x00, 0x20, 0x00, 0x00, 0x00, (byte) 0xE6, (byte) 0xA7};
		else if (colour.equals(3)) buffer = new byte[]{0x02, 0x24, 0x1B, 0x10, 0x42, 0x49, 
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
			0x00, 0x30, 0x10, 0x50, 0x00, 0x00, 0x30, 0x00, 0x00, 0x00, (byte) 0xFD, 0x00};
		mPort.write(buffer);
		return 0;
	}

	/**
	 * Turns a MePOSColorCodes value into three on/off bits and then follows the same
	 * encode-and-send path as setDiagnosticLed. Unlike that method, it sets no source node.
	 */
	public int setCosmeticLedCol(Integer colour) {
		if (mPort.getConnectionStatus() == AbstractConnectionManager.STATUS_NOT_CONNECTED) return 1;
        
        SetIOStateMessage msg = new SetIOStateMessage();

                // The switch unboxes colour. Each case sets green, blue and red explicitly, so the
                // resulting colour depends only on the case taken. The existing bit comments read
                // green, blue, red from left to right: COSMETIC_MAGENTA is 0b011, which means
                // green 0, blue 1, red 1.
                switch (colour) {
                    case MePOSColorCodes.COSMETIC_OFF:
                        //0b000
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_GREEN, 0);
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_BLUE, 0);
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_RED, 0);
                        break;
                    case MePOSColorCodes.COSMETIC_BLUE:
                        //0b010
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_GREEN, 0);
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_BLUE, 1);
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_RED, 0);
                        break;
                    case MePOSColorCodes.COSMETIC_GREEN:
                        //0b100
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_GREEN, 1);
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_BLUE, 0);
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_RED, 0);
                        break;
                    case MePOSColorCodes.COSMETIC_CYAN:
                        //0b110
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_GREEN, 1);
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_BLUE, 1);
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_RED, 0);
                        break;
                    case MePOSColorCodes.COSMETIC_RED:
                        //0b001
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_GREEN, 0);
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_BLUE, 0);
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_RED, 1);
                        break;
                    case MePOSColorCodes.COSMETIC_MAGENTA:
                        //0b011
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_GREEN, 0);
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_BLUE, 1);
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_RED, 1);
                        break;
                    case MePOSColorCodes.COSMETIC_YELLOW:
                        //0b101
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_GREEN, 1);
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_BLUE, 0);
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_RED, 1);
                        break;
                    case MePOSColorCodes.COSMETIC_WHITE:
                        //0b111
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_GREEN, 1);
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_BLUE, 1);
                        msg.setCosmeticLEDBitField(IOValues.IO_COSMETIC_1_RED, 1);
                        break;
                }
            
        // Addressing is set after the bit fields. That order works because nothing is read from
        // the message until the encode call below.
        msg.setDestChannel(MessageBuilder.CHANNEL_IO_BUTTONS_LEDS);
        msg.setDestNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT);
        msg.setTag((byte) 0x00);
        
        
        ByteLump[] bl = linkEncoder.processByteLump(msg, 0);
        
        int numBytes = 0;
        
        // The first encoded lump's payload is written with false as the second argument, as in
        // setDiagnosticLed.
        mPort.write(bl[0].payload, false);
        mLogger.trace("Sent cosmetic led message, " + Integer.toString(numBytes) + " bytes.");

        return 0;
	}
}
