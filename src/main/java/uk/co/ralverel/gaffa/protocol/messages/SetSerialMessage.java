package uk.co.ralverel.gaffa.protocol.messages;

/**
 * Prepare a GAFA message to set the device serial number.
 */
public class SetSerialMessage extends GAFAMessage {

    private static final int SETSERIALPAYLOADSIZE = 31;
    
    /**
    * Get Set Serial Message.
    */     
    public SetSerialMessage() {
        super( (byte)0x59, (byte)0x00, true, SETSERIALPAYLOADSIZE);
    }
   
    /**
    * Character bytes (string) correspond to 'CNB0080'.
    */
    protected SetSerialMessage(DeviceSerialNumber sn)
    {
       super( (byte)0x59, (byte)0x00, true, SETSERIALPAYLOADSIZE);
        final byte bytes[] = sn.toByteArray();
       // A fixed seven-character ASCII prefix fills payload[4] to payload[10]; the four serial
       // bytes follow at payload[11] to payload[14].
       payload[4]= 'C';  payload[5]='N'; payload[6]='B';
       payload[7]=  '0'; payload[8]= '0'; payload[9]= '8'; payload[10]= '0';
        for(int i = 0; i < 4; ++i)
        {
          // sn.toByteArray() must give at least four bytes.
          payload[4+i+7] = bytes[i];
        }       
         put32BitPayloadValue(11, 1);
         put32BitPayloadValue(15,0);
         put32BitPayloadValue(19,1);
         put32BitPayloadValue(23,1);
         put32BitPayloadValue(27,1);
                     

    }

    /**
     * Derive an instance of this class from an incoming message.
     */
    protected SetSerialMessage( byte[] data) {
        super(data);

    }


    public boolean isWellFormed() {
        if( ! super.isWellFormed() )
            return false;
        // 31 data bytes plus the four header bytes.
        if( getActualLength() != 35 )
            return false;
        if( getType() != 0x59 )
            return false;

        // ok, just about ready to claim this is well formed
        return true;
    }

    public DeviceSerialNumber getSerialValue()
    {
        // The serial value is read where the constructor writes it, after the seven-character
        // prefix: payload[11] to payload[14].
        return new DeviceSerialNumber(payload[11], payload[12], payload[13], payload[14]);
    }


    public String toString() {

        StringBuilder b = new StringBuilder();


        b.append( "Set Serial ");
   
        b.append( super.messageType() );
    	b.append( " - ");

    	b.append(getSerialValue().toString());

		/**
		 * Now output super toString in brackets and return string so formed.
		 */

		b.append( " (" );
        b.append( super.toString() );
        b.append( " ) " );

        return b.toString();

    }


}
