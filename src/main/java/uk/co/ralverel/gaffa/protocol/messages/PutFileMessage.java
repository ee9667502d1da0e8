/*
 * Put-file messages, type 0x43, carry a file name as the body, one byte per character, up to 90
 * bytes. The PutFileMessage-argument constructor makes a reply by clearing the command flag,
 * swapping source and destination, and adding one to each body byte.
 */
package uk.co.ralverel.gaffa.protocol.messages;

class PutFileMessage extends GAFAMessage{
	
	
	
	private final static int MAXPUTFILEPAYLOADSIZE=90;
	
	protected PutFileMessage(String filename)
	{
		super((byte)0x43, (byte)0,true, filename.length());
   		// Each char is cut to one byte, which matches the body size of filename.length().
   		for(int i=0;i<filename.length();i++)
   		payload[4+i]=(byte)filename.charAt(i);

	}
	
	public String getFileName()
	{
		// Decodes from payload[4] to the end of the array with the platform default charset, so
		// the length comes from the array size, not from getActualLength.
		return new String(this.payload,4,payload.length-4); 
	}
	
	protected PutFileMessage(byte[] body) {
		super(body);
	}
	
	protected PutFileMessage(PutFileMessage body)
	{
		super(body.payload);
		this.setCommand(false);
		this.swapSrceDest();
		if (body.getActualLength()> 4)
		{
			for(int i=4 ;i<body.getActualLength();i++)
						  this.payload[i]++;
		}
       
	}

	protected PutFileMessage(char[] filename) 
	{
		super((byte)0x43, (byte)0,true,filename.length);
		
		for(int i=0;i<filename.length;i++)
		payload[4+i]=(byte)filename[i];
	}
	
	
	public boolean isWellFormed()
	{
	if (!super.isWellFormed()) return false;
	
	if (67!=this.getType()) return false;

	if (this.getActualLength()> MAXPUTFILEPAYLOADSIZE+4) return false;
	
	return true;
	
	}

	public String toString()
	{
	return "Put file "+super.messageType() + " ("+super.toString()+" ) ";
	}


}
