/*
 * Get-register message over type 0x6D with the register number in payload[4]. The length rule
 * depends on direction: one body byte for a command, two for a response.
 */
package uk.co.ralverel.gaffa.protocol.messages;

class GetRegMessage extends GAFAMessage{
	
	private static final int GETREGCMD_MINPAYLOADSIZE=1;
	private static final int GETREGRSP_MINPAYLOADSIZE=2;
	
	protected GetRegMessage()
	{
		super((byte)0x6D, (byte)0,true,GETREGCMD_MINPAYLOADSIZE);
		// Register 0 is the default until a caller picks another through setRegister.
		setRegister(0);
	
	}
	
	protected GetRegMessage(byte[] data) {
		super(data);
	}
	
	public void setRegister(byte register)
	{
		payload[4]=register;
	}
	public void setRegister(int register) {
		setRegister((byte)register);
		
	}
	public int getRegister() {
		// The byte is sign-extended, so register numbers above 127 come back negative.
		return payload[4];
	}

	@Override
	public boolean isWellFormed()
	{
		if (!super.isWellFormed()) return false;
		
		if (this.isCommand())
		{
			// Lengths count the 4-byte header, so a command needs at least 5 bytes and a response
			// at least 6.
			if (this.getActualLength() < (GETREGCMD_MINPAYLOADSIZE + 4)) return false;
		}
		else
		{
			if (this.getActualLength() < (GETREGRSP_MINPAYLOADSIZE + 4)) return false;
		}
		
		if (0x6D!=this.getType()) return false;
		
		return true;
		
	}
	
	
	@Override
	public String toString()
	{
	
		return "Get Memory/Register"+super.messageType()+"("+super.toString()+") ";
		
		
		
		
	}
	

}
