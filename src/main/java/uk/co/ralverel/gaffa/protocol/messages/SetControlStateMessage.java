package uk.co.ralverel.gaffa.protocol.messages;

class SetControlStateMessage extends GAFAMessage {

  private static final int SETCONTROL_PAYLOADSIZE = 14;

  /** Construct Set port control state message from the given control state.
   */
  protected SetControlStateMessage( PortControlState pcs ) {
    super( (byte)0x41, (byte)0, true, SETCONTROL_PAYLOADSIZE);
    applyControlState(pcs);

  }

  /**
   * Build up our serial port settings paying careful attention to endienness
   * issues. The speed is written least significant byte first.
   * @param pcs Is serialSetup info.
     */
  public void applyControlState(PortControlState pcs) {

    int sp = pcs.speedSetting;
    // The speed goes out least significant byte first, e.g. 115200 (0x0001C200) is written as 00
    // C2 01 00.
    for (int i = 0; i < 4; i++) {
      payload[4+i] = (byte) (sp & 0xFF);
      sp = sp >> 8;
    }


    // The three fields are ORed as they stand, with no shifting here, so each must already sit in
    // its own bits.
    byte charSettings = (byte) (pcs.charSizeSetting | pcs.paritySetting | pcs.stopSizeSetting);

    payload[8] = charSettings;
    payload[9] = (byte) pcs.flowSetting;



  }

  public void toggleSMUTE() {

    // This touches the data bytes at payload[14] and payload[15]. If the low two bits of
    // payload[14] are clear, it becomes 0xFD, otherwise 0xFC; payload[15] always becomes 0xFF.
    if ((payload[14] & 0x3) == 0) {
      payload[14] = -0x3;
    } else {
      payload[14] = -0x4;
    }
    payload[15] = -0x1;

  }



  /**
   * Derive an instance of this class from an incoming message.
   */
  protected SetControlStateMessage( byte[] b ) {
    super( b );

  }

  /**
   * Extract control settings from message in a form we can work with.
   * @return Give user access to serial port info in a manageable form.
   */

  public PortControlState extractPortControlState() {

    PortControlState pcs;

    if (this.getSourceChannel() == 5) {
     pcs = new PortControlState(false, 1);
    }
    else {
      pcs = new PortControlState(false, 0);

    }

    // speed is stored least significant byte first; bytes are masked to avoid sign extension
    int sp = 0;
    // Reassembly runs from payload[7] down, with no shift after the last byte, so payload[4] ends
    // in the low byte.
    for (int i = 3; i >= 0; i--) {
      sp = sp | (payload[4+i] & 0xFF);
      if (i != 0) {
        sp = sp << 8;
      }
    }
    pcs.setSpeed(sp);

    byte charSettings = payload[8];

    // Each field stays in its own bits, as applyControlState writes it and PortControlState's
    // values hold it.
    pcs.charSizeSetting = charSettings & 0x7;
    pcs.paritySetting = charSettings & (0x7 << 3);
    pcs.stopSizeSetting = charSettings & (0x3 << 6);

    pcs.flowSetting = payload[9] & 0xFF;

    return pcs;

  }


  public boolean isWellFormed() {
    if( ! super.isWellFormed() )
      return false;
    // 14 data bytes plus the four header bytes.
    if( getActualLength() != 18 )
      return false;
    if( getType() != 0x41 )
      return false;

    // ok, just about ready to claim this is well formed
    return true;
  }



  public String toString() {

    StringBuilder b = new StringBuilder();


    b.append( "Set port control state ");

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
