/*
 * Asks a device for its serial number with message type 0x79 and a four-byte body copied from a
 * DeviceSerialNumber. The no-argument form uses 4294967295, the largest unsigned 32-bit value, and
 * responses are read back through getSerialValue.
 */
package uk.co.ralverel.gaffa.protocol.messages;

public class GetSerialMessage extends GAFAMessage
{
	
	private static final int GETSERIALPAYLOADSIZE=4;
	
	
	
	public GetSerialMessage()
	{
		this(new DeviceSerialNumber(4294967295L));
	}
	
	
	
	public GetSerialMessage(DeviceSerialNumber sn)
	{
		super((byte)0x79, (byte)0,true,GETSERIALPAYLOADSIZE);	
		byte[] bytes=sn.toByteArray();
		// Only the first four bytes of toByteArray are copied, so that array must hold at least
		// four.
		for(int i=0;i<4;i++)payload[4+i]=bytes[i];		
	}
	
	public GetSerialMessage(byte[] data) {
		super(data);
		
	}
	
	public boolean isWellFormed()
	{
		if (!super.isWellFormed()) return false;
		
		// Both directions must be exactly 8 bytes: the header plus the four serial bytes.
		if (getActualLength() != 8) return false;
		

		if (121!=this.getType()) return false;
		return true;
		
	}
	
	public DeviceSerialNumber getSerialValue()
	{
		return new DeviceSerialNumber(payload[4],payload[5],payload[6],payload[7]);
		
	}
	
	
	public String toString()
	{
		return "Get Serial "+super.messageType() + " - "+getSerialValue().toString()+" ("+super.toString()+" ) ";
		
		
		
		
		
		
	}
	

}
