/*
 * Turns a buffer read from the MePOS into a single MePOSMessageResponse. A link decoder splits the
 * buffer into frames, and each frame is parsed as a GAFAMessage and mapped to a response by its
 * message type. One response is then chosen for the whole buffer: a printer status OK from any
 * frame, else the first acknowledgement, else the first response, else UNKNOWN when no frame was
 * decoded.
 */
package com.belnelor.meposconnect.message;

import com.belnelor.meposconnect.log.MePOSLogger;

import java.util.ArrayList;
import java.util.List;

import uk.co.ralverel.bytelumpFramework.ByteLump;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkDecoder16;
import uk.co.ralverel.gaffa.protocol.messages.GAFAMessage;

public class ResponseMatcher {

	private LinkDecoder16 linkDecoder;

	private static final int POS_IO_CONTROL_STATE = 6;
	
	private MePOSLogger mLogger;

	/**
	 * The decoder is set up once here, with CRC checking on and a length size of 1, and is reused
	 * for every buffer this matcher processes.
	 */
	public ResponseMatcher(MePOSLogger mLogger) {
		this.mLogger = mLogger;
		
		linkDecoder = new LinkDecoder16();
		linkDecoder.setCRCEnable(true);
		linkDecoder.setLengthSize(1);
	}

	public MePOSMessageResponse processResponseFromMePOS(byte[] buffer) {
		
		// An empty buffer returns UNKNOWN without reaching the decoder.
		if (buffer.length <= 0) {
			return MePOSMessageResponse.UNKNOWN;
		}

		ByteLump bl = new ByteLump(buffer);

		// One buffer can yield several frames, each adding one response; if it yields none, the
		// list stays empty and UNKNOWN is returned at the end.
		ByteLump[] processedByteLumps = linkDecoder.processByteLump(bl, 0);
		
		List<MePOSMessageResponse> responses = new ArrayList<>();
		for(ByteLump bytelump : processedByteLumps) {
			GAFAMessage incoming = new GAFAMessage(bytelump.payload);
			byte messageType = incoming.getType();
			byte[] messageSpecific = incoming.getMessageSpecificContent();

			// Example: a port control frame with byte 6 equal to 0x00 plus a non-command raw data
			// notification gives [PRINTER_STATUS_NOT_READY, PRINT_ACKNOWLEDGED]; there is no OK,
			// so PRINT_ACKNOWLEDGED is returned.
			switch (messageType) {
			case MessageBuilder.GET_PORT_CONTROL_STATE_COMMAND:
				responses.add(processPortControlState(messageSpecific));
				break;
			case MessageBuilder.GET_SYSTEM_INFO_COMMAND:
                responses.add(processSysInfo(messageSpecific));
                break;
			case MessageBuilder.GET_SET_REG_OR_IO_LEVEL:
				responses.add(processIOState(messageSpecific));
				break;
			case MessageBuilder.NOTIFICATION_RAW_DATA:
				responses.add(processSwitchData(incoming));
				break;
			default:
				responses.add(MePOSMessageResponse.UNKNOWN);
				break;
			}
		}

		// a printer status OK takes precedence, then any acknowledgement, then the first response
		if (containsPrinterStatusOk(responses))
			return MePOSMessageResponse.PRINTER_STATUS_OK;

		for(MePOSMessageResponse response : responses) {
			if(this.isAcknowledged(response))
				return response;
		}

		if(responses.size() > 0)
			return responses.get(0);
		else
			return MePOSMessageResponse.UNKNOWN;
	}

	private boolean containsPrinterStatusOk(List<MePOSMessageResponse> responses) {
		for(MePOSMessageResponse response : responses) {
			if(response == MePOSMessageResponse.PRINTER_STATUS_OK)
				return true;
		}
		return false;
	}

	/**
	 * The command flag splits raw data notifications: a command gives ERROR_PRINTER_NOT_OK,
	 * anything else gives PRINT_ACKNOWLEDGED.
	 */
	private MePOSMessageResponse processSwitchData(GAFAMessage message) {
		if(message.isCommand())
			return MePOSMessageResponse.ERROR_PRINTER_NOT_OK;
		else
			return MePOSMessageResponse.PRINT_ACKNOWLEDGED;
	}

	private MePOSMessageResponse processIOState(byte[] messageSpecific) {
        // the IO change is always reported as successful
		return MePOSMessageResponse.IO_CHANGE;
	}

	/**
	 * handles a response to the get port control state command
	 * @param messageSpecific the byte array containing the response data.
	 * @return an MePOSMessageResponse object pertinent to the response
	 */
	private MePOSMessageResponse processPortControlState(byte[] messageSpecific) {


		// Any other payload length gives UNKNOWN, which also keeps the read at index 6 in bounds.
		if (messageSpecific.length != 18)
			return MePOSMessageResponse.UNKNOWN;

		if (messageSpecific[POS_IO_CONTROL_STATE] == 0x04)
			return MePOSMessageResponse.PRINTER_STATUS_OK;
		else if (messageSpecific[POS_IO_CONTROL_STATE] == 0x00)
			return MePOSMessageResponse.PRINTER_STATUS_NOT_READY;
		else if (messageSpecific[POS_IO_CONTROL_STATE] == 0x7F)
			return MePOSMessageResponse.CASH_DRAWER_STATE_1;
		else if (messageSpecific[POS_IO_CONTROL_STATE] == 0x3F)
			return MePOSMessageResponse.CASH_DRAWER_STATE_2;
		else
			return MePOSMessageResponse.UNKNOWN;
	}

	public MePOSMessageResponse processSysInfo(byte[] messageSpecific) {
		return MePOSMessageResponse.UNKNOWN;
	}


    /**
     * Only these three responses count when ranking in processResponseFromMePOS.
     */
    public boolean isAcknowledged(MePOSMessageResponse response) {
        if(response == MePOSMessageResponse.PRINT_ACKNOWLEDGED
                || response == MePOSMessageResponse.WIFI_ACKNOWLEDGED
                || response == MePOSMessageResponse.IO_CHANGE
                )
            return true;
        else
            return false;
    }
}
