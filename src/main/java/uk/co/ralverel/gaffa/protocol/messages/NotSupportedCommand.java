/*
 * Empty-bodied message of type 0x61 (decimal 97 in isWellFormed); it is well-formed only at
 * exactly the 4-byte header length.
 */
package uk.co.ralverel.gaffa.protocol.messages;

class  NotSupportedCommand extends GAFAMessage
{
	
	private static final int NSPAYLOADSIZE=0;
	
	protected NotSupportedCommand()
	{
		super((byte)0x61, (byte)1,true,NSPAYLOADSIZE);	
		
	
	}
	

	public boolean isWellFormed()
	{
		if (!super.isWellFormed()) return false;
		
		if (getActualLength() != 4) return false;
		

		if (97!=this.getType()) return false;
		return true;
		
	}
	
	
	
	
	
	
	
	public String toString()
	{
		return "Unsupported "+super.messageType() + " ("+super.toString()+" ) ";
		
		
		
		
		
		
	}
	
	

}
