/*
 * Builds and checks the get-memory message, type 0x6D, whose command body is one area byte at
 * payload[4] followed by a four-byte address at payload[5..8]. For a response, the content after
 * the header is handed back as the memory dump, and a command yields null instead.
 */
package uk.co.ralverel.gaffa.protocol.messages;

class GetMemoryMessage extends GAFAMessage{
	
	private static final int GETMEMCMD_PAYLOADSIZE=5;
	
	protected GetMemoryMessage(byte area, int address)
	{
		super((byte)0x6D, (byte)0,true,GETMEMCMD_PAYLOADSIZE);
		setArea(area);
		setAddress(address);
	
	}
	
	protected GetMemoryMessage(byte[] data) {
		super(data);
	}
	
	public void setArea(byte area)
	{
		payload[4]=area;
	}
	
	// address fills the 4 bytes after the area byte, least significant first
	public void setAddress(int address)
	{
		System.out.println("arse " +address);
		for(int k=0;k<4;k++)
		{
		   int shifted=address>>(k*8);
	       System.out.println("fkit2  "+shifted);
	       // Example: address 0x12345678 puts 78, 56, 34, 12 into payload[5..8]; the 0xff mask
	       // keeps the low eight bits even when the shift fills from the sign bit.
	       payload[4+k+1]=(byte)(shifted&0xff) ;
		}
		
	}
	
	// if not command returned is get memory response
	// else null
	public byte[] getMemoryDump() {
		byte[] result = null;
		
		if (!this.isCommand())
		result = super.getMessageSpecificContent();
		
		return result;
	}
	
	
	public boolean isWellFormed()
	{
		boolean isOK=true;
		isOK &= super.isWellFormed();
		isOK &= (0x6D==this.getType());
		
		// Only a command must carry the area and address, at least 5 body bytes plus the 4-byte
		// header; a response passes at any length the base check accepts.
		if (this.isCommand())
		isOK &=(this.getActualLength() >= (GETMEMCMD_PAYLOADSIZE + 4));
		
		return isOK;
		
	}
	
	
	@Override
	public String toString()
	{
	
		return "Get Memory "+super.messageType()+"("+super.toString()+") ";
		
		
		
		
	}
	

}
