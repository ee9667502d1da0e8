package uk.co.ralverel.gaffa.protocol.messages;

/**
 * Unit types that we are potentially interested in.
 */
enum UnitType {

    UNSPECIFIED(0),
    STARMAN(1),
    CONNECT(2),
    /**
     * Codes are not contiguous (MEPOS is 100), so lookup must go by codedForm, not by ordinal.
     */
    MEPOS(100);
    
   
    /**
     * Type used by the GAFA protocol.
     */
    public int codedForm;
    
    
    UnitType( int coded ) {
        this.codedForm = coded;
    }
    
    /**
     * Look up the unit type with the given coded value.
     * @throws IllegalArgumentException if no unit type has that coded value.
     */
    
    public static UnitType fromCoded( int coded ) {
        
        // Throws on any unknown code, so callers decoding device data must handle
        // IllegalArgumentException.
        for( UnitType u : UnitType.values() ) {
            if( u.codedForm == coded )
                return u;
        }
        throw new IllegalArgumentException( "Illegal coded Gaffa Unit value: " + coded );
    }
    
    /**
     * Deliver the name of this unit as a String, so it can be displayed to the user.
     */
    
    public String getName() {
        
        switch( this ) {
            case UNSPECIFIED: return "Unspecified";
            case STARMAN: return "Starman";
            case CONNECT: return "Connect";
            case MEPOS: return "MePOS Base Unit";
            // Reached only by a constant added without its own case.
            default: return "Unidentified unit type (" + codedForm + ")" ;
        }
    }
}
