/*
 * Builds the empty system-info command (type 0x7A) and decodes its 72-byte response into product
 * code, serial number, firmware identity, firmware build time, and routine and power-source
 * states. The accessors read two views: some index the raw payload array directly, others index
 * the array from getMessageSpecificContent at the POS_AT offsets. Most text accessors return a
 * fixed explanatory string for a command instead of decoding.
 */
package uk.co.ralverel.gaffa.protocol.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;

public class GetSysInfoMessage extends GAFAMessage {
	
	private static final int GETSYSRESPPAYLOADSIZE=72;
	/**
	 * These offsets index the array returned by getMessageSpecificContent, unlike the raw payload
	 * indices used by getProductCode, getLastStart and the connection getters.
	 */
	private static final int POS_AT_SERIAL_NUMBER = 7;
	private static final int POS_AT_SUPPLIER_CODE = 39;
	private static final int POS_AT_FW_DOC_NUMBER = 15;
	private static final int POS_AT_FW_ARTICLE_CODE = 19;
	private static final int POS_AT_FW_REVISION = 26;
	private static final int POS_AT_YEAR_FW = 33;
	private static final int POS_AT_MONTH_FW = 34;
	private static final int POS_AT_DAY_FW = 35;
	private static final int POS_AT_HOUR_FW = 36;
	private static final int POS_AT_MINUTE_FW = 37;
	private static final int POS_AT_SECOND_FW = 38;

	
	public GetSysInfoMessage()
	{
		super((byte)0x7A, (byte)0,true,0);	
	}
	
	public GetSysInfoMessage(byte[] data) {
		super(data);
		
	}
	
	public boolean isWellFormed()
	{
		if (!super.isWellFormed()) return false;
		
		if (isCommand()) {
			// A command has no body and must be exactly the 4 header bytes; a response must be
			// exactly 76.
			if (getActualLength() != 4) return false;
		}
		else {
			if (getActualLength() != (GETSYSRESPPAYLOADSIZE + 4)) return false;
		}

		
		if (122!=this.getType()) return false;
		return true;
		
	}
	
	
	public String getProductCode()
	{
		if (isCommand()) return "No product code (message is a command)";

		// Decodes the whole raw payload with the platform default charset and takes characters 2
		// to 8; with a one-byte-per-character charset these are payload[2..8].
		String asciiMessage = new String(payload);
		return asciiMessage.substring(2,9);
	}
	
	public String getLastStart()
	{
		if (isCommand()) return "No last start (message is a command)";
		
		String asciiMessage = new String(payload);
		// Same decoding as getProductCode, here taking the six characters 18 to 23.
		return asciiMessage.substring(18,24);
	}
	
	
	public Boolean getRoutineBoolean()
	{
		// Any nonzero byte counts as true; getRoutineString builds its wording on this.
		if (payload[14] != 0) return true;
		return false;
		
	}
	
	public String getRoutineString()
	{
		if (getRoutineBoolean()) return "IS";
		return "is NOT";
	}
	
	private String getConnectionDescription(byte state)
	{
		// Only 0, 1 and 2 have their own wording; every other value, negatives included, gets the
		// last text.
		if (state == 0) return "is UNKNOWN";
		if (state == 1) return "IS being provided";
		if (state == 2) return "is NOT being provided at acceptable level (if any)";
		return "cannot be determined";
	}
	
	public String getUSBConString()
	{
		// The USB, battery and external states sit three bytes apart at raw payload offsets 26, 29
		// and 32.
		return getConnectionDescription(payload[26]);
	}
	
	public String getBatConString()
	{
		return getConnectionDescription(payload[29]);
	}
	
	public String getExtConString()
	{
		return getConnectionDescription(payload[32]);
	}

	public String toString()
	{
		return "Get SysInfo "+super.messageType() + " ("+super.toString()+" ) ";
	}
	
	public String getSerialNumber()
	{
		if (isCommand()) return "No product code (message is a command)";
		
		byte[] content = getMessageSpecificContent();
		// wrap sets position 7 and limit 11, so getInt reads content[7..10] low byte first; e.g.
		// bytes 01 02 00 00 give 513, returned after the supplier code and a dash.
		ByteBuffer buf = ByteBuffer.wrap(content, POS_AT_SERIAL_NUMBER, 4);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		return getSupplierCode() + "-" + buf.getInt();
	}

	private String getSupplierCode() {
		// getSerialNumber is the only caller and already returns early for commands, so this guard
		// does not fire through it.
		if (isCommand()) return "No product code (message is a command)";
		
		byte[] content = getMessageSpecificContent();
		ByteBuffer buf = ByteBuffer.wrap(content, POS_AT_SUPPLIER_CODE, 4);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		return "" + buf.getInt();
	}

	public String getFwDocNumber() {
		if (isCommand()) return "No product code (message is a command)";
		
		byte[] content = getMessageSpecificContent();
		// The range ends where the article code begins. Any zero padding bytes stay in the returned
		// string.
		byte[] str = Arrays.copyOfRange(content, POS_AT_FW_DOC_NUMBER, POS_AT_FW_ARTICLE_CODE);
		return new String(str, Charset.forName("UTF-8"));
	}
	
	public String getFwArticleCode() {
		if (isCommand()) return "No product code (message is a command)";
		
		byte[] content = getMessageSpecificContent();
		// Seven bytes, content[19..25], ending where the revision begins, decoded as UTF-8.
		byte[] str = Arrays.copyOfRange(content, POS_AT_FW_ARTICLE_CODE, POS_AT_FW_REVISION);
		return new String(str, Charset.forName("UTF-8"));
	}
	
	public String getFwRevision() {
		if (isCommand()) return "No product code (message is a command)";
	
		byte[] content = getMessageSpecificContent();
		// Seven bytes, content[26..32], ending where the build year begins.
		byte[] str = Arrays.copyOfRange(content, POS_AT_FW_REVISION, POS_AT_YEAR_FW);
		return new String(str, Charset.forName("UTF-8"));
	}
	
	public String getFwDateAndTime() {
		if (isCommand()) return "No product code (message is a command)";
		
		byte[] content = getMessageSpecificContent();
		
		Calendar cal = Calendar.getInstance();
		// Resetting to time zero clears the milliseconds, which cal.set below leaves untouched.
		cal.setTimeInMillis(0);
		// The stored year is a signed byte added to 2000, so a stored n gives year 2000 + n; the
		// stored month is 1-based and is lowered by one for Calendar.
		int year = 2000 + content[POS_AT_YEAR_FW];

		cal.set(year, content[POS_AT_MONTH_FW] - 1, content[POS_AT_DAY_FW], content[POS_AT_HOUR_FW], content[POS_AT_MINUTE_FW], content[POS_AT_SECOND_FW]);
		
		// Calendar.getInstance uses the default time zone and locale, so the text depends on the
		// host settings.
		return cal.getTime().toString();
	}

}
