/*
 * Drives a MePOS unit's printer over an AbstractConnectionManager. Receipts are composed into byte
 * chunks by ReceiptComposer and regrouped into packets sized for the connection type. Each packet
 * is sent as a SwitchDataMessage that must be acknowledged before the next one goes out. Sends go
 * through sendToPrinterBuffer, addTask and a shared ByteBuffer, or through one-off messages built
 * the same way, and each send blocks on its MePOSSendable until a reply or failure arrives. A tag
 * number kept on the instance is reset at the start of each job and advanced per message. For USB
 * and WIFI connections a finishing message closes each job, and requestPrinterID caches the
 * detected model that is used when composing later receipts.
 */
package com.belnelor.meposconnect;

import com.belnelor.meposconnect.connection.AbstractConnectionManager;
import com.belnelor.meposconnect.log.MePOSLogger;
import com.belnelor.meposconnect.message.MePOSSendable;
import com.belnelor.meposconnect.message.MessageBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import uk.co.ralverel.gaffa.protocol.messages.GAFAMessage;
import uk.co.ralverel.gaffa.protocol.messages.SwitchDataMessage;

//===============================================================================
class MePOSPrinterController {
	/**
	 * ASCII GS (0x1D), the first byte of the printer ID and status queries built below.
	 */
	private static final char GS = '\u001d';

	private MePOSLogger mLogger;
	/**
	 * Staging buffer that holds one packet until addTask sends it. sendToPrinterBuffer replaces it
	 * after every send, and content put into it must fit in MAX_PRINTER_BUFFER bytes or put throws
	 * BufferOverflowException.
	 */
	private ByteBuffer printBuffer = ByteBuffer.allocate(MAX_PRINTER_BUFFER);
	private AbstractConnectionManager mPort;
	/**
	 * Per-job message tag: 0 right after resetTagNumber, then 1 to 15 as getNextSequenceNumber
	 * advances it.
	 */
	private byte tagNumber;
	/**
	 * Packet cap for WIFI and GENERIC_WIFI connections; every other type uses MAX_PRINTER_BUFFER.
	 */
	private static final int PACKET_SIZE_TCP = 1024;
	private static final int MAX_PRINTER_BUFFER = 12000;
	/**
	 * Null until requestPrinterID detects the model; print hands it to ReceiptComposer as it
	 * stands.
	 */
	private PrinterIDs printerID;

	MePOSPrinterController(AbstractConnectionManager port, MePOSLogger logger) {
		mPort = port;
		mLogger = logger;
	}

	MePOSLogger getLogger() {
		return mLogger;
	}

	// ==============================================================================
	// Print a receipt frame by frame
	void print(MePOSReceipt posReceipt, MePOSPrinterCallback callback) throws Exception {
		notifyPrinterStarted(callback);
		ReceiptComposer rc = new ReceiptComposer(mLogger).withPrinterId(this.printerID)
				.withMePOSConnectionType(mPort.getType());
		// If compose throws, the exception leaves print before the busy flag is set, so the
		// callback gets the start notice but neither an error nor a completion.
		List<byte[]> byteArray = rc.compose(posReceipt);
		// The packet cap follows the connection: at most 1024 bytes per packet over WIFI and
		// GENERIC_WIFI, and up to 12000 for other types.
		if (mPort.getType() == MePOSConnectionType.WIFI || mPort.getType() == MePOSConnectionType.GENERIC_WIFI) {
			byteArray = wrapContent(byteArray, PACKET_SIZE_TCP);
		} else {
			byteArray = wrapContent(byteArray, MAX_PRINTER_BUFFER);
		}
		// Restarts the tags, so the job's first packet carries tag 1.
		resetTagNumber();
		// Set just before the try whose finally resets it, so that isPrinterBusy reports busy for
		// the whole send without querying the device.
		PrinterQueue.IS_PRINTING = true;
		try {
			// The first packet that is not acknowledged throws and ends the loop. Later packets
			// are not sent, and the callback gets the error instead of the completion.
			for (byte[] instruction : byteArray) {
				sendToPrinterBuffer(instruction, MessageBuilder.CHANNEL_UART1_PRINTER);
			}
			notifyPrinterCompleted(callback);
		} catch (Exception e) {
			mLogger.debug(String.format("Exception while printing receipt %s", e.getMessage()));
			mLogger.debug("Printing was interrupted because one of the packages was not delivered successfully");
			notifyPrinterError(callback, new MePOSException(e.getMessage()));
		} finally {
			// Runs on success and on failure: the finished message and the busy flag reset always
			// happen.
			sendMessageFinished();
			PrinterQueue.IS_PRINTING = false;
		}
	}

	//=====================================================
	//Direct printing. Note: No raw data is checked, it is
	//sent as-is to the printer.
	int printRaw(String rawData) throws Exception {
		// Returns 2 when isPrinterBusy reports busy and 0 once the data is sent. A missing
		// acknowledgement or busy-query reply propagates as an exception instead of a code.
		int rv = 0;

		if (isPrinterBusy()) {
			rv = 2;
		}
		else {
			resetTagNumber();
			// The whole string becomes one packet in the platform default charset, so it must fit
			// in MAX_PRINTER_BUFFER bytes. A one-byte string stays in the buffer instead of being
			// sent.
			sendToPrinterBuffer(rawData.getBytes(), MessageBuilder.CHANNEL_UART1_PRINTER);
			sendMessageFinished();
		}

		return rv;
	}

	//=====================================================
	//Direct printing on channel 4. Note: No raw data is checked, it is
	//sent as-is to the printer.
	int sendRAW(String rawData) {
		// Returns 0 when the device acknowledged and 1 on any failure, which is logged. Unlike
		// printRaw it does not check busy state, reset the tag number or send the finishing
		// message.
		int rv;
		try {
			sendToPrinterBuffer(rawData.getBytes(), MessageBuilder.CHANNEL_SPI_UART_A_DE9);
			rv = 0;
		} catch (Exception e) {
			mLogger.debug(String.format("Exception while printing the raw receipt %s", e.getMessage()));
			rv = 1;
		}
		return rv;
	}

	// ==============================================================================
	// Upload image data to MePOS for later printing
	void loadImage(InputStream inputStream) throws MePOSException {
		boolean imageUploaded;
		// The whole image is gathered in memory and sent as one message, bypassing printBuffer and
		// its size limit.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		try {
			// Leading 0x1B marker before the image data
			outputStream.write(new byte[] { 0x1B });

			// Copies the stream 16384 bytes at a time until read returns -1.
			byte[] buffer = new byte[16384];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}

			inputStream.close();
		}
		catch (Exception e) {
			// Read or close failures surface as MePOSException carrying the original message.
			throw new MePOSException(e.getMessage());
		}

		// The tag continues from the current tagNumber; this method does not reset it.
		MessageBuilder builder = new MessageBuilder(new SwitchDataMessage(outputStream.toByteArray()))
				.withDestinyChannel(MessageBuilder.CHANNEL_UART1_PRINTER).withDestinyNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT)
				.withTagNumber(getNextSequenceNumber());

		final AtomicBoolean recieved = new AtomicBoolean(false);
		MePOSSendable mSendable = new MePOSSendable(builder.constructed(), true, MessageBuilder.NOTIFICATION_RAW_DATA,
				new MePOSSendable.ResponseCallback() {
					@Override
					public void trasmitionFailed(MePOSSendable.TransmitionFailureCode error, String description) {
						recieved.set(false);
						mLogger.trace("MePOS did not respond to the load image to printer command");
					}

					@Override
					public void responseReceived(GAFAMessage response) {
						recieved.set(true);
						mLogger.trace("MePOS responded correctly to the load image to printer command");
					}
				});
		mPort.write(mSendable);
		try {
			// Waits for the reply or failure. A failed wait is only logged, and the received flag
			// alone decides the outcome.
			mSendable.blocking().join();
		} catch (Exception e) {
			mLogger.error(String.format("Operation failed. %s", e.getMessage()));
		}
		imageUploaded = recieved.get();

		if (!imageUploaded) {
			throw new MePOSException("Load image to printer acknowledge not received.");
		}

		mLogger.trace("printer written " + outputStream.toByteArray().length + " bytes.");
	}

	// ==============================================================================
	/*
	 * Asks MePOS whether the printer is busy. Generic connections are never
	 * queried. Bit 2 of byte 6 of the reply is 1 when the printer is free.
	 * 
	 * @return True if the printer is busy
	 */
	boolean isPrinterBusy() throws Exception {
		// The flag set by print answers first, without any device traffic.
		if (PrinterQueue.IS_PRINTING) {
			return true;
		}
		if (mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI) {
			return false;
		}

		// An empty query of the port-control-state type, sent without a tag.
		MessageBuilder builder = new MessageBuilder(new SwitchDataMessage(new byte[0]))
				.withDestinyChannel(MessageBuilder.CHANNEL_UART1_PRINTER).withDestinyNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT)
				.withType(MessageBuilder.GET_PORT_CONTROL_STATE_COMMAND);

		final AtomicBoolean recieved = new AtomicBoolean(false);
		// Defaults to busy; only a reply can clear it.
		final AtomicBoolean busy = new AtomicBoolean(true);
		MePOSSendable mSendable = new MePOSSendable(builder.constructed(), true, MessageBuilder.GET_PORT_CONTROL_STATE_COMMAND,
				new MePOSSendable.ResponseCallback() {
					@Override
					public void trasmitionFailed(MePOSSendable.TransmitionFailureCode error, String description) {
						recieved.set(false);
						mLogger.trace("MePOS did not respond to the is printer busy command");
					}

					@Override
					public void responseReceived(GAFAMessage response) {
						recieved.set(true);
						// For example, byte 6 equal to 0x04 gives flag 1 (free) and 0x00 gives 0
						// (busy). The & 1 also discards the sign bits that shifting a negative
						// byte brings in.
						int flag = response.getMessageSpecificContent()[6] >> 2 & 1;
						// use flag to check if printing;
						busy.set(flag != 1);
						mLogger.trace("MePOS responded correctly to the is printer busy command: " + (flag != 1));
					}
		});
		mPort.write(mSendable);
		try {
			mSendable.blocking().join();
		} catch (Exception e) {
			mLogger.error(String.format("Operation failed. %s", e.getMessage()));
		}

		// When no reply arrives the method throws instead of returning a state.
		if (!recieved.get()) {
			throw new MePOSException("Is printer busy response not received.");
		}
		return busy.get();
	}

	// ==============================================================================
	void printConfigPage() {
		try {
			// Two bytes, so sendToPrinterBuffer sends them at once. Failures are logged, not
			// thrown.
			sendToPrinterBuffer(new byte[] { 0x1F, 0x74 }, MessageBuilder.CHANNEL_UART1_PRINTER);
		} catch (Exception e) {
			mLogger.debug(String.format("Exception while sending the config receipt %s", e.getMessage()));
		} finally {
			// The finishing message and the flag reset happen even when the send fails.
			sendMessageFinished();
			PrinterQueue.IS_PRINTING = false;
		}
	}

	// ==============================================================================
	void notifyPrinterError(MePOSPrinterCallback cb, MePOSException te) {
		// Null callbacks are ignored. Anything the callback throws is logged and swallowed, so it
		// cannot escape print's catch block; notifyPrinterStarted and notifyPrinterCompleted
		// follow the same pattern.
		if (cb == null) {
			return;
		}

		try {
			cb.onPrinterError(te);
		} catch (Exception e) {
			mLogger.debug("Exception on callback.notifyPrinterError method:" + e.toString());
		}
	}

	private void sendToPrinterBuffer(byte[] content, byte destiny) throws MePOSException {
		printBuffer.put(content);
		// A task is sent only once more than one byte is buffered. Zero-byte content sends
		// nothing, and a single byte waits and goes out with the next call's bytes.
		if (printBuffer.position() > 1) {
			try {
				addTask(destiny);
			} finally {
				// At any event we discard the data that were on the printer
				// buffer
				printBuffer.clear();
				// A fresh buffer replaces the cleared one, so each packet starts empty whether or
				// not addTask threw.
				printBuffer = ByteBuffer.allocate(MAX_PRINTER_BUFFER);
			}
		}
	}

	private void addTask(byte destiny) throws MePOSException {
		// Only bytes up to the buffer's position are sent. For example, after putting 700 bytes,
		// temp holds those 700, not the 12000-byte capacity.
		byte[] temp = copyBuffer(printBuffer);

		MessageBuilder builder = new MessageBuilder(new SwitchDataMessage(temp))
				.withDestinyChannel(destiny).withDestinyNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT)
				.withTagNumber(getNextSequenceNumber());

		final AtomicBoolean recieved = new AtomicBoolean(false);
		MePOSSendable mSendable = new MePOSSendable(builder.constructed(), true, MessageBuilder.NOTIFICATION_RAW_DATA,
				new MePOSSendable.ResponseCallback() {
					@Override
					public void trasmitionFailed(MePOSSendable.TransmitionFailureCode error, String description) {
						recieved.set(false);
						mLogger.trace("MePOS did not respond to the add task to printer command");
					}

					@Override
					public void responseReceived(GAFAMessage response) {
						recieved.set(true);
						mLogger.trace("MePOS responded correctly to the add task to printer command");
					}
				});
		mPort.write(mSendable);
		try {
			mSendable.blocking().join();
		} catch (Exception e) {
			mLogger.error(String.format("Operation failed. %s", e.getMessage()));
		}
		boolean taskAdded = recieved.get();

		// A missing acknowledgement throws, which print turns into the error callback and the end
		// of the job.
		if (!taskAdded) {
			throw new MePOSException("Add task to printer acknowledge not received");
		}
		mLogger.trace("printer written " + temp.length + " bytes.");
		printBuffer.position(0);
	}

	//==============================================================================
	private byte[] copyBuffer(ByteBuffer buffer) {
		// Reads from index 0 up to the current position, and get moves the position back to where
		// it was. For example, 5 buffered bytes give a 5-byte array and leave the position at 5.
		byte[] bar = new byte[buffer.position()];
		buffer.position(0);
		buffer.get(bar, 0, bar.length);
		return bar;
	}

	//==============================================================================
	private byte getNextSequenceNumber() {
		// Cycles from 1 to 15: after a reset, 0 becomes 1, and 15 becomes 16, which wraps to 1.
		this.tagNumber = (byte) (this.tagNumber + 1);
		if (this.tagNumber > 15) {
			this.tagNumber = 1;
		}
		return this.tagNumber;
	}
	
	// ==============================================================================
	private void resetTagNumber() {
		this.tagNumber = (byte) 0x00;
	}

	//==============================================================================
	private void sendMessageFinished() {
		// Only USB and WIFI connections get the empty finishing message. It is written with no
		// callback and is not waited on.
		if (instanceNeedEncoding()) {
			MessageBuilder builder = new MessageBuilder(new SwitchDataMessage(new byte[0]))
					.withDestinyNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT).withDestinyChannel(MessageBuilder.CHANNEL_UART1_PRINTER);

			MePOSSendable msg = new MePOSSendable(builder.constructed(), false, MessageBuilder.NOTIFICATION_RAW_DATA,
					null);
			mPort.write(msg);
		}
		mLogger.trace("Print thread finished");
	}

	//==============================================================================
	private void notifyPrinterStarted(MePOSPrinterCallback cb) {
		if (cb == null) {
			return;
		}

		try {
			cb.onPrinterStarted(mPort.getType(), mPort.getConnectionIPAddress());
		} catch (Exception e) {
			mLogger.debug("Exception on callback.notifyPrinterStarted method:" + e.toString());
		}
	}

	//==============================================================================
	private void notifyPrinterCompleted(MePOSPrinterCallback cb) {
		if (cb == null) {
			return;
		}

		try {
			cb.onPrinterCompleted(mPort.getType(), mPort.getConnectionIPAddress());
		} catch (Exception e) {
			mLogger.debug("Exception on callback.onPrinterCompleted method:" + e.toString());
		}
	}

	//==============================================================================
	int getPrinterId() {
		// Returns the single reply byte, or 0 when the reply is not exactly one byte or the
		// exchange fails. The byte is signed, so values of 0x80 and above come back negative.
		byte[] printerIdCommad = { GS, 'I', 1 };
		try {
			byte buffer[] = sendAndResponsePrinterCommand(printerIdCommad);
			if (buffer.length != 1)
				return 0;
			return buffer[0];
		} catch (Exception e) {
			return 0;
		}
	}

	//==============================================================================
	int getPrinterStatus() {
		// Same exchange and fallback as getPrinterId with a different second command byte, so 0
		// stands for either a zero status or a failure.
		byte[] printerStatusCommand = { GS, 'r', 1 };
		try {
			byte buffer[] = sendAndResponsePrinterCommand(printerStatusCommand);
			if (buffer.length != 1)
				return 0;
			return buffer[0];
		} catch (Exception e) {
			return 0;
		}
	}

	//==============================================================================
	private byte[] sendAndResponsePrinterCommand(byte[] printerCommand) throws Exception {
		// Each query is its own job, so its message always carries tag 1.
		resetTagNumber();
		MessageBuilder builder = new MessageBuilder(new SwitchDataMessage(printerCommand))
				.withDestinyChannel(MessageBuilder.CHANNEL_UART1_PRINTER).withDestinyNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT)
				.withTagNumber(getNextSequenceNumber());

		final AtomicBoolean recieved = new AtomicBoolean(false);
		final AtomicReference<SwitchDataMessage> result = new AtomicReference<SwitchDataMessage>(null);
		MePOSSendable mSendable = new MePOSSendable(builder.constructed(), true, true, MessageBuilder.NOTIFICATION_RAW_DATA,
				new MePOSSendable.ResponseCallback() {
					@Override
					public void trasmitionFailed(MePOSSendable.TransmitionFailureCode error, String description) {
						recieved.set(false);
						mLogger.trace("MePOS did not respond to the specific printer command");
					}

					@Override
					public void responseReceived(GAFAMessage response) {
						recieved.set(true);
						result.set(new SwitchDataMessage(response.getMessageSpecificContent()));
						mLogger.trace("MePOS responded correctly to specific printer command");
					}
				});
		mPort.write(mSendable);
		try {
			mSendable.blocking().join();
		} catch (Exception e) {
			mLogger.error(String.format("Operation failed. %s", e.getMessage()));
		}

		// The finishing message goes out before the reply check, so it is sent even when no reply
		// came.
		sendMessageFinished();

		if (!recieved.get()) {
			throw new MePOSException("Printer command reply not received.");
		}

		// Returns the specific content of the reply, as stored in the new SwitchDataMessage built
		// when it arrived.
		return result.get().getMessageSpecificContent();
	}

	// ==============================================================================
	private List<byte[]> wrapContent(List<byte[]> messages, int maxPacketSize) {
		// Packs parts into packets of at most maxPacketSize. With 1024 and parts of 600, 500 and
		// 2500 bytes, the result is packets of 600, 500, 1024, 1024 and 452.
		List<byte[]> contents = new ArrayList<byte[]>();
		byte[] buffer = new byte[maxPacketSize];

		int index = 0;
		for (byte[] msg : messages) {
			// A part that fits is appended to the current packet.
			if (msg.length + index <= maxPacketSize) {
				System.arraycopy(msg, 0, buffer, index, msg.length);
				index += msg.length;
			} else {
				// Otherwise the current packet is closed first. If it is empty (index 0), a
				// zero-length packet is added, which sendToPrinterBuffer later sends nothing for.
				byte[] content = new byte[index];
				System.arraycopy(buffer, 0, content, 0, index);
				contents.add(content);

				buffer = new byte[maxPacketSize];
				// A part longer than a packet goes out in whole packets; its rest starts the next.
				int offset = 0;
				for (; msg.length - offset > maxPacketSize; offset += maxPacketSize) {
					contents.add(Arrays.copyOfRange(msg, offset, offset + maxPacketSize));
				}
				System.arraycopy(msg, offset, buffer, 0, msg.length - offset);
				index = msg.length - offset;
			}
		}
		// Flushes the last partial packet; an empty input list gives an empty result.
		if (index > 0) {
			byte[] content = new byte[index];
			System.arraycopy(buffer, 0, content, 0, index);
			contents.add(content);
		}
		return contents;
	}

	//==============================================================================
	void requestPrinterID() {
		// Detection runs only once per controller and only for USB and WIFI; for other types
		// printerID stays null.
		if (printerID == null) {
			if (instanceNeedEncoding()) {
				int printerIDInt = this.getPrinterId();
				// A failed query returns 0, which maps to GENERIC.
				this.printerID = PrinterIDs.getForPrinterId(printerIDInt);
				mLogger.trace(String.format("Printer ID detected: %s (%s)",this.printerID.getPrinterID(), this.printerID.toString()));
				// After detection a three-byte command is sent without waiting for a reply.
				MessageBuilder messageBuilder = new MessageBuilder(new SwitchDataMessage(new byte[]{0x1D, 0x03, 0x02})).withDestinyNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT).withDestinyChannel(MessageBuilder.CHANNEL_UART1_PRINTER);
				MePOSSendable msg = new MePOSSendable(messageBuilder.constructed(), false, MessageBuilder.NOTIFICATION_RAW_DATA, null);
				mPort.write(msg);
			}
		}
	}

	/**
	 * True only for USB and WIFI; GENERIC_USB, GENERIC_WIFI and any other type give false.
	 */
	private boolean instanceNeedEncoding() {
		return (mPort.getType() == MePOSConnectionType.USB || mPort.getType() == MePOSConnectionType.WIFI);
	}

}
