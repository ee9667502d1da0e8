/*
 * Builds and checks GAFA switch data messages of type 0x4e. The constructors either reserve an
 * empty or sized payload, or copy caller bytes into the payload after its four leading bytes.
 * isWellFormed accepts any length of at least four once the base checks and type match. gethex
 * turns one hexadecimal character into its value.
 */
package uk.co.ralverel.gaffa.protocol.messages;

/**
 * Deal with incoming switch related messages.
 */
public class SwitchDataMessage extends GAFAMessage {
    /**
     * Either case of A to F is accepted, so 'b' and 'B' both give 11; any other character, such as
     * 'g' or a space, gives 0, the same result as '0'.
     */
    private int gethex(char c){


          if (c == '1')
          {
            return 1;
          }
          else if (c == '2')
          {
            return 2;
          }
          else if (c == '3')
          {
            return 3;
          }
          else if (c == '4')
          {
            return 4;
          }
          else if (c == '5')
          {
            return 5;
          }
          else if (c == '6')
          {
            return 6;
          }
          else if (c == '7')
          {
            return 7;
          }
          else if (c == '8')
          {
            return 8;
          }
          else if (c == '9')
          {
            return 9;
          }
          else if (( c == 'A') | (c == 'a'))
          {
            return 0xa;
          }
          else if ((c == 'B') | (c == 'b'))
          {
            return 0xb;
          }
          else if ((c == 'C') | (c == 'c'))
          {
            return 0xc;
          }
          else if ((c == 'D') | (c == 'd'))
          {
            return 0xd;
          }
          else if ((c == 'E') | (c == 'e'))
          {
            return 0xe;
          }
          else if ((c == 'F') | (c == 'f'))
          {
            return 0xf;
          }
          else
          return 0;


     }

    private static final int MIN_SWITCH_PAYLOADSIZE = 0;

    /**
     * Construct an empty switch data message.
     */
    public SwitchDataMessage(  ) {
        super( (byte)0x4e, (byte)0, false, MIN_SWITCH_PAYLOADSIZE);

    }

    public SwitchDataMessage( int inlength  ) {
        super( (byte)0x4e, (byte) 0,  true, inlength );
    }

    public SwitchDataMessage( byte[] bytes_in )
    {
        super( (byte)0x4e, (byte) 0,  true, bytes_in.length );

        int index = 0;
        // Bytes go in order from payload[4] onward; three input bytes fill payload[4] to
        // payload[6].
        for( byte bt : bytes_in )
            payload[4 + index++] = bt;
        // The size counts the four leading bytes plus the copied data, so three input bytes give
        // 7.
        this.sizeInBytes = bytes_in.length+4;
    }

    public boolean isWellFormed() {
        if( ! super.isWellFormed() )
            return false;
        // Only messages shorter than the four leading bytes fail here; a message with an empty
        // switch payload, length exactly 4, still passes.
        if( getActualLength() < 4 )
            return false;
        if( getType() != 0x4e )
            return false;

        // ok, just about ready to claim this is well formed
        return true;
    }



    public String toString() {

        StringBuilder b = new StringBuilder();

        b.append( "Switch data " );
        b.append( super.messageType() );

        /**
         * Now output super toString in brackets and return string so formed.
         */

        b.append( " (" );
        b.append( super.toString() );
        b.append( " ) " );


        return b.toString();

    }


}
