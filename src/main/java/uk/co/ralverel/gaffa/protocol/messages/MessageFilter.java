package uk.co.ralverel.gaffa.protocol.messages;

import uk.co.ralverel.bytelumpFramework.AbstractBLProcessor;
import uk.co.ralverel.bytelumpFramework.ByteLump;

/**
 * A message filter that will only pass messages which match a certain pattern.
 */
class MessageFilter extends AbstractBLProcessor
{
    /** Holds a reference to the matcher class */
    protected MessageMatcher matcher ;

    /**
     *  Creates a filter for messages given a MessageMatcher
     *  @param matcher MessageMatcher to pattern match {@link MessageMatcher}
     */
    protected MessageFilter(MessageMatcher matcher) {
        // The matcher is kept by reference. Changes to it affect later filtering.
        super(1) ;
        this.matcher = matcher ;
    }

    /**
     * Returns a reference to the lump it has been given, if the message matches.
     */
    public ByteLump[] processByteLump(ByteLump bl, int id) {

        // The lump's payload is wrapped only for matching. A match passes the original lump on
        // unchanged; no match returns null.
        if (matcher.matches(new GAFAMessage(bl.payload))) {
            return new ByteLump[] { bl } ;
        }
        else
            return null ;
    }

    /**
     * Overridden Bytelump method
     */
    public int determineOutChannel(ByteLump inbl, ByteLump outbl, int id) { return 0 ; }
}
