package uk.co.ralverel.gaffa.protocol.messages;

/**
 * Prepare a GAFA message to Reset the device.
 */
public class ResetMessage extends GAFAMessage {
 
     private static final int RESETMAXPAYLOADSIZE = 1;
     
    /**
    * Get Reset Message of declared size.
    */     
    public ResetMessage( int size ) {
        // Type 0x47. Every data byte starts as 0xff; data starts after the four header bytes, so
        // payload[4] is the first.
        super( (byte)0x47, (byte)0x00, true, size);
        for (int i=0; i < size; i++)
            payload[4+i] = (byte)0xff;
    }
   
    public void setByteValue(int index, int v) {
        // index counts from the first data byte, so index 0 writes payload[4].
        payload[4+index] = (byte)v;
    }
   
      protected ResetMessage() {
        super( (byte)0x47, (byte)0x00, true, 0);

    }

    /**
     * Derive an instance of this class from an incoming message.
     */
    protected ResetMessage( byte[] b ) {
        super( b );

    }

    public String getOpMode() {
    	
    	// Only a message with exactly one data byte (four header bytes plus one) reports a mode.
    	// The byte is printed signed, so 0xff shows as -1.
    	if(getActualLength() == 5)
    	{
         
  		  return Integer.toString(payload[4]);
    	}
    	else
    		return "unknown mode";
    }	
    
    
    public boolean isWellFormed() {
        if( ! super.isWellFormed() )
            return false;
        if( getType() != 0x47 )
            return false;
        // Accepts no more than one data byte.
        if( getActualLength() > 5 )
        	return false;
        return true;
    }



    public String toString() {

        StringBuilder b = new StringBuilder();


        b.append( "Reset ");
   
        b.append( super.messageType() );
    	b.append( " - ");
    	b.append(getOpMode());
    	b.append(", ");
    	
		/**
		 * Now output super toString in brackets and return string so formed.
		 */

		b.append( " (" );
        b.append( super.toString() );
        b.append( " ) " );

        return b.toString();

    }


}
