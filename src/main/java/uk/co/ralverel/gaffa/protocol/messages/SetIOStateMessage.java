package uk.co.ralverel.gaffa.protocol.messages;

import uk.co.ralverel.gaffa.protocol.ioLines.GaffaIOState;

public class SetIOStateMessage extends GAFAMessage {

	public SetIOStateMessage() {
		// Field initialisers, gios included, run after super returns, so gios is already set when
		// this call runs.
		super((byte) 0x49, (byte) 0, true, SET_IOCONTROL_PAYLOADSIZE);
		applyCurrentIOState();

	}

	private GaffaIOState gios = new GaffaIOState();

	/**
	 * Build optimal representation of current IO state.
	 */
	protected void applyCurrentIOState() {

		// Settings are used as indexes into the GaffaIOState tables, so each must be a valid
		// index.
		setDiagnosticLEDBitField(0, GaffaIOState.RGAColourVals[gios.diagnosticSetting[0]]);
		setDiagnosticLEDBitField(1, GaffaIOState.RGAColourVals[gios.diagnosticSetting[1]]);
		setDiagnosticLEDBitField(2, GaffaIOState.RGAColourVals[gios.diagnosticSetting[2]]);
		setSolenoidBitField(GaffaIOState.SolenoidVals[gios.solenoidSetting]);

	}

	protected SetIOStateMessage(byte[] b) {
		super(b);
	}

	protected SetIOStateMessage(GaffaIOState new_state) {
		// this() has already applied the default state. Applying again writes the given state over
		// those LED and solenoid fields.
		this();
		gios = new_state;
		applyCurrentIOState();

	}

	private static final int SET_IOCONTROL_PAYLOADSIZE = 32;


	public boolean isWellFormed() {
		if( ! super.isWellFormed() )
			return false;
		// 32 data bytes plus the four header bytes.
		if( getActualLength() != SET_IOCONTROL_PAYLOADSIZE + 4 )
			return false;
		if( getType() != 0x49 )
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


	/**
	 * The word at OUTLINE_SIG marks which bits are significant; the word at OUTLINE_VAL holds
	 * their values.
	 */
	private final int OUTLINE_SIG = 24;
	private final int OUTLINE_VAL = 28;

	/**
	 * Set the two bits of a diagnostic LED; a setting of NA_NUMBER marks the LED as not significant.
	 */
	public void setDiagnosticLEDBitField(int led_no, int setting) {

		long l_sig_orig = super.get32BitPayloadValue(OUTLINE_SIG);
		long l_val_orig = super.get32BitPayloadValue(OUTLINE_VAL);
		// LED n owns bits 2n and 2n+1, e.g. LED 2 gives mask 0x30.
		long leds_maskout = ~ (0x3 << (2*led_no)) & 0xffffffff;
		long leds_maskin = (0x3 << (2*led_no) );
		// setting is not masked, so it must fit in two bits or it spills into the next LED.
		long leds_val_in = setting  << (2*led_no);

		// Not significant clears only the significance bits; the value bits keep what they held.
		if( setting == GaffaIOState.NA_NUMBER ) // not significant
			l_sig_orig &= leds_maskout;
		else  {
			l_sig_orig |= leds_maskin;     // significant on
			l_val_orig &= leds_maskout;
			l_val_orig |= leds_val_in;
		}
		super.put32BitPayloadValue(OUTLINE_SIG, l_sig_orig);
		super.put32BitPayloadValue(OUTLINE_VAL, l_val_orig);


	}


	public void setCosmeticLEDBitField(int led_no, int setting) {

		long l_sig_orig = super.get32BitPayloadValue(OUTLINE_SIG);
		long l_val_orig = super.get32BitPayloadValue(OUTLINE_VAL);
		// The shift here is led_no itself, not 2*led_no, so led_no is a bit position, e.g. 6 gives
		// mask 0xC0.
		long leds_maskout = ~ (0x3 << (led_no)) & 0xffffffff;
		long leds_maskin = (0x3 << (led_no) );
		long leds_val_in = setting  << (led_no);

		if( setting == GaffaIOState.NA_NUMBER ) // not significant
			l_sig_orig &= leds_maskout;
		else  {
			l_sig_orig |= leds_maskin;     // significant on
			l_val_orig &= leds_maskout;
			l_val_orig |= leds_val_in;
		}
		super.put32BitPayloadValue(OUTLINE_SIG, l_sig_orig);
		super.put32BitPayloadValue(OUTLINE_VAL, l_val_orig);


	}


	public void setCosmeticLEDRBitField(int setting) {

		long l_sig = super.get32BitPayloadValue(OUTLINE_SIG);
		long l_val = super.get32BitPayloadValue(OUTLINE_VAL);


		if( setting == GaffaIOState.NA_NUMBER ) // not significant
			l_sig &= ~0x2400L;
		else  {
			l_sig |= 0x2400L;     // significant on
			l_val &= ~0x2400L;
			l_val |= ( setting << 10);
		}
		super.put32BitPayloadValue(OUTLINE_SIG, l_sig);
		super.put32BitPayloadValue(OUTLINE_VAL, l_val);


	}

	/**
	 * Define the state of the solenoid.
	 * @param setting value placed at bit 12; NA_NUMBER marks the solenoid as not significant.
	 */

	public void setSolenoidBitField(int setting) {

		long l_sig = super.get32BitPayloadValue(OUTLINE_SIG);
		long l_val = super.get32BitPayloadValue(OUTLINE_VAL);


		if( setting == GaffaIOState.NA_NUMBER ) // not significant
			l_sig &= ~0x1000L;
		else  {
			// Only bit 12 is masked, so setting should be 0 or 1.
			l_sig |= 0x1000L;     // significant on
			l_val &= ~0x1000L;
			l_val |= ( setting << 12);
		}
		super.put32BitPayloadValue(OUTLINE_SIG, l_sig);
		super.put32BitPayloadValue(OUTLINE_VAL, l_val);


	}


	public void setIOField(int ioField, boolean value) {
		// Both words are replaced outright. Only this bit is left significant and all earlier
		// settings are dropped. An int shift uses only the low five bits of ioField, so 32 wraps
		// to bit 0.
		long signalChange = ( 1 << ioField );

		super.put32BitPayloadValue(OUTLINE_SIG, signalChange );
		super.put32BitPayloadValue(OUTLINE_VAL, value ? signalChange : 0 );
	}
	

}
