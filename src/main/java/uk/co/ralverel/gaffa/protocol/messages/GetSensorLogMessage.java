/*
 * Requests the sensor log (type 0x6C) from a given timestamp and reads that timestamp back. A
 * command body holds two leading bytes and then a four-byte little-endian timestamp, while a
 * response puts the timestamp first.
 */
package uk.co.ralverel.gaffa.protocol.messages;

class GetSensorLogMessage extends GAFAMessage
{
	private static final int GETSENSORLOGCMDSIZE=6;
	
	protected GetSensorLogMessage()
	{
		this(0);
	}	
	
	protected GetSensorLogMessage(int timestamp)
	{
		super((byte)0x6C, (byte)0,true,GETSENSORLOGCMDSIZE);
		payload[4]=127;
		payload[5]=0;
		for(int i=0;i<4;i++)
		{
		  // The timestamp goes low byte first into payload[6..9]; the no-argument constructor
		  // passes 0, so all four are zero.
		  payload[4+i+2]=(byte)(timestamp &0xff);
		  timestamp=timestamp >>8;
		}
	}
	
	public GetSensorLogMessage(byte[] data) {
		super(data);
		
	}
	
	public boolean isWellFormed()
	{
		if (!super.isWellFormed()) return false;
		
		if (108!=this.getType()) return false;
		
		return true;
		
	}
	
	public int getTimeStamp()
	{
		int timeStamp=0;
		int startIx;
		if (this.isCommand())
			startIx=5;  // 2 leading bytes, then timestamp; little endian
		else
			startIx=3; // timestamp first; little endian
			
		
		// Reads from the most significant byte down, shifting left each step; e.g. command bytes
		// 01 00 00 00 in payload[6..9] give startIx 5, payload[9] read first, result 1.
		for(int i=startIx;i>=(startIx-3);i--)
		{
			System.err.print(" "+payload[4+i]+" ");
			timeStamp=timeStamp<<8;
			timeStamp=timeStamp | (payload[4+i] & 0xff);
		}
		
		
		
		return timeStamp;
	}
	
	public String toString()
	{
		return "Get Sensor Log "+super.messageType() + " - "+getTimeStamp()+" ("+super.toString()+" ) ";
		
		
		
		
	}
	
	
	
	
	

}
