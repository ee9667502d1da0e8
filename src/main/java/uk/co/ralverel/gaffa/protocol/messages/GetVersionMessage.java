/*
 * Get-version message, type 0x76, with a seven-byte body: a four-byte little-endian serial number
 * followed by three version bytes. The command presets the version bytes to 1, 0, 0, and a
 * response carries the device's version in the same three bytes, read as text or as a
 * DeviceVersionCode.
 */
package uk.co.ralverel.gaffa.protocol.messages;

class GetVersionMessage extends GAFAMessage {

	private static final int GETVERSIONPAYLOADSIZE = 7;

	protected GetVersionMessage(long serialNumber)
	{
		super((byte)0x76, (byte)0,true,GETVERSIONPAYLOADSIZE);
		setSerialNumber(serialNumber);
		// The three version bytes are body bytes 4 to 6, payload[8..10].
		payload[8]=1;
		payload[9]=0;
		payload[10]=0;
	}
	
	protected GetVersionMessage(DeviceSerialNumber sn)
	{
		this(sn.longValue());
	}

	protected GetVersionMessage(byte[] data) {
		super(data);
		
	}

	public void setSerialNumber(long serialNumber) {
		for(int i=0;i<4;i++)
		{
		   payload[4+i]=(byte)(serialNumber & 0xff);
		   // Only the low 32 bits of the long reach the payload, least significant byte first.
		   serialNumber>>=8;
		}
		
	}
	
	public DeviceSerialNumber getSerialValue()
	{
		return new DeviceSerialNumber(payload[4],payload[5],payload[6],payload[7]);
		
	}
	
	public String getVersionInfo()
	{
		return payload[8]+"."+payload[9]+"."+payload[10];
	}
	
	public DeviceVersionCode getVersionCode() {
		if (this.isCommand()) {
			// For a command the preset 1.0.0 bytes are ignored and a zero code is returned;
			// getVersionInfo has no such guard.
			return new DeviceVersionCode(0, 0, 0);
		}
		
		return new DeviceVersionCode(payload[8], payload[9], payload[10]);
	}

	public boolean isWellFormed() {
		if (!super.isWellFormed()) return false;
				
		if (118!=this.getType()) return false;
		// The length is fixed at 11 in both directions: 4 header bytes plus 7 body bytes.
		if (this.getActualLength() != 11) return false;

		return true;		
	}
	
	public String toString()
	{
		return "Get Version "+super.messageType() + " - "+getSerialValue().toString()+", "+getVersionInfo()+" ("+super.toString()+" ) ";
	}

}
