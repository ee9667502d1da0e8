package uk.co.ralverel.gaffa.protocol.messages;

/**
 * Handles GAFA message set port control. For the present we are only interested in setting
 * stop bits but could extend this more fully.
 */
class SetPortControlMessage extends GAFAMessage {

  private static final int SET_PCONTROL_PAYLOADSIZE = 7;

  /**
   * @param sb Only bits 7 and 6 are relevant.
   *           <br/>The following values are defined...
   *           <li/> 0   - One stop bit
   *           <li/> 64  - One point five stop bits
   *           <li/> 128 - Two stop bits
   *           <li/> 192 - Not significant
     */
  public void setStopbits( int sb) {

    // Only bits 7 and 6 survive, e.g. 200 (0xC8) becomes 192, not significant.
    byte sb_asbyte = ( byte )( sb & 0xC0 );

    payload[4 + STOPBITS_IX] &= 0x3F;    // keep bits 0 to 5, clearing previous setting
    payload[4 + STOPBITS_IX] |= sb_asbyte;  // And insert new value
  }

  /**
   * Get stopbits in a form that's directly comparable with the values defined here.
     */
  public int getStopbits() {

    // The byte sign-extends, but the mask removes the high bits, so the result is always 0, 64,
    // 128 or 192.
    int sb_asint = payload[4 + STOPBITS_IX];
    sb_asint &= 0xC0;
    return sb_asint;
  }

  private static final int STOPBITS_IX = 4;
  private static final int STOPBITS_ONE = 0;
  private static final int STOPBITS_ONEANDHALF = 64;
  private static final int STOPBITS_TWO = 128;
  private static final int STOPBITS_NOTSIG = 192;



  /**
   * Construct Set port control message for default case, set to default value.
   */
  protected SetPortControlMessage() {
    // Same type 0x41 as SetControlStateMessage. isWellFormed tells them apart by length, 11 here
    // against 18.
    super( (byte)0x41, (byte)0, true, SET_PCONTROL_PAYLOADSIZE);
    // Element 0 stays 0 by array default. Index i pairs with stopbitsNames[i].
    stopbitsValues = new int[4];
    stopbitsValues[1] = STOPBITS_ONEANDHALF;
    stopbitsValues[2] = STOPBITS_TWO;
    stopbitsValues[3] = STOPBITS_NOTSIG;
    // A new message starts with stop bits marked not significant.
    setStopbits(STOPBITS_NOTSIG);

  }

  /**
   * Derive an instance of this class from an incoming message.
   * @param data
     */
  protected SetPortControlMessage( byte[] data ){
    // An incoming message keeps whatever stop bits it arrived with.
    super(data);

    stopbitsValues = new int[4];
    stopbitsValues[1] = STOPBITS_ONEANDHALF;
    stopbitsValues[2] = STOPBITS_TWO;
    stopbitsValues[3] = STOPBITS_NOTSIG;
  }



  public boolean isWellFormed() {
    if( ! super.isWellFormed() )
      return false;
    // Seven data bytes plus the four header bytes.
    if( getActualLength() != 11 )
      return false;
    if( getType() != 0x41 )
      return false;

    // ok, just about ready to claim this is well formed
    return true;
  }



  public String toString() {

    StringBuilder b = new StringBuilder();


    b.append( "Set port control ");

    b.append( super.messageType() );

    /**
     * Now output super toString in brackets and return string so formed.
     */

    b.append( " (" );
    b.append( super.toString() );
    b.append( " ) " );

    return b.toString();

  }

  private String[] stopbitsNames =   { "1", "1.5", "2", "n/a" };
  private int[] stopbitsValues;
}
