/*
 * Ping messages, type 0x70, carry an optional body of at most 90 bytes. The PingMessage-argument
 * constructor makes a reply from a command by clearing the command flag, swapping source and
 * destination, and adding one to each body byte. For a response, the body is parsed by EventParser
 * into GaffaEvent objects.
 */
package uk.co.ralverel.gaffa.protocol.messages;

import java.util.ArrayList;
import java.util.Iterator;

public class PingMessage  extends GAFAMessage 
{

	
	private final static int MAXPINGPAYLOADSIZE=90;

	
	
	
	
	public PingMessage()
	{
		super((byte)0x70, (byte)0,true,0);	
	
	}
	
	public PingMessage(byte[] data) {
		super(data);
		
	}
	
	protected PingMessage(PingMessage cmd)
	{
		super(cmd.payload);
		this.setCommand(false);
		this.swapSrceDest();
		if (cmd.getActualLength()> 4)
		{
			// Example: body bytes 'a', 'b' become 'b', 'c'; a byte of 127 wraps to -128.
			for(int i=4 ;i<cmd.getActualLength();i++)
						  this.payload[i]++;
		}
       
	}

	protected PingMessage(char[] chars) 
	{
		super((byte)0x70, (byte)0,true,chars.length);
		
		// Each char is cut to its low eight bits.
		for(int i=0;i<chars.length;i++)
		payload[4+i]=(byte)chars[i];
	}

	public ArrayList<GaffaEvent> extractEvents()
	{
		// A command gives null rather than an empty list, so callers must check for it.
		if (this.isCommand()) return null;
		
		ArrayList<GaffaEvent> list=new ArrayList<GaffaEvent>();
		
		// The parser gets the first body index 4 and the last index getActualLength()-1.
		Iterator<GaffaEvent>parser=new EventParser(this.payload,4,this.getActualLength()-1);
		
		while(parser.hasNext())
		{
			list.add(parser.next());
			
		}
		
		return list;
		
		
		
		
		
	}
	
	
	public boolean isWellFormed()
{
if (!super.isWellFormed()) return false;

if (112!=this.getType()) return false;

if (this.getActualLength()> MAXPINGPAYLOADSIZE+4) return false;

return true;

}








public String toString()
{
return "Ping "+super.messageType() + " ("+super.toString()+" ) ";
}




}
