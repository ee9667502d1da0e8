package uk.co.ralverel.gaffa.protocol.messages;

import java.util.Calendar;

/**
 * Set real time clock message.
 */
class SetRTClockMessage extends GAFAMessage {

	private static final int SETCLOCKPAYLOADSIZE = 6;



	/**
	 * Construct Set RT clock message for default case.
	 */
	protected SetRTClockMessage( ) {
		super( (byte)0x4B, (byte)0, true, SETCLOCKPAYLOADSIZE);
		setDate(Calendar.getInstance());
		                                                    
	}


	/**
	 * Derive an instance of this class from an incoming message.
	 */
	protected SetRTClockMessage( byte[] b ) {
		super( b );

	}

	public void setDate( Calendar c ) {


		// Layout from payload[4] to payload[9] is year, month, day, hour, minute, second.
		payload[9] = (byte) (c.get(Calendar.SECOND)  & 0xFF);
		payload[8] = (byte) (c.get(Calendar.MINUTE) & 0xFF) ;
		payload[7] = (byte) (c.get(Calendar.HOUR_OF_DAY)  & 0xFF);
		payload[6] = (byte) (c.get(Calendar.DAY_OF_MONTH) & 0xFF);
		// Calendar months count from 0, so they are stored as 1 to 12.
		payload[5] = (byte) ((c.get(Calendar.MONTH)+1) & 0xFF);

		// 208 is 2000 modulo 256, so the low byte holds years since 2000
		payload[4] = (byte) ((c.get(Calendar.YEAR)-208) & 0xFF);

	}

	public Calendar getDate( ) {

		Calendar c = Calendar.getInstance();


		// Bytes are read signed, so a year byte above 127 gives a year before 2000. set leaves
		// milliseconds at their current value.
		c.set( (int)payload[4]+2000, (int)payload[5]-1, (int)payload[6], (int)payload[7], (int)payload[8], (int)payload[9]);

		return c;

	}


	public String getRTClock() {
		// Date then time, e.g. 2024-03-05 14:07:09.
		return String.format( "%1$tF %1$tT", getDate());
	}




	public boolean isWellFormed() {
		if( ! super.isWellFormed() )
			return false;
		if( getType() != 0x4B )
			return false;
		// Six data bytes plus the four header bytes.
		if( getActualLength() != 10 )
			return false;
		// ok, concede we are well formed
		return true;
	}



	public String toString() {

		StringBuilder b = new StringBuilder();


		b.append( "Set RT Clock ");

		b.append( super.messageType() );
		b.append( " - ");
		b.append(String.format( "%1$tF %1$tT", getDate()));

		/**
		 * Now output super toString in brackets and return string so formed.
		 */

		b.append( " (" );
		b.append( super.toString() );
		b.append( " ) " );

		return b.toString();

	}


}
