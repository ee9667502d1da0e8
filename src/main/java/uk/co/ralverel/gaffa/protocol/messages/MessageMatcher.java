/*
 * Decides whether a GAFA message fits a pattern of seven byte fields, where ANY in a field means
 * that field is not checked. matches() compares the pattern fields in a fixed order. On the first
 * field that differs, it prints a short tag and returns false. It returns true only when no
 * checked field differs.
 */
package uk.co.ralverel.gaffa.protocol.messages;

/**
 * Checks to see if a GAFA message is one we're interested in
 */
public class MessageMatcher
{

    /**
     * Because ANY is -1, a pattern cannot require a field to equal the byte value -1 (0xFF). Any
     * field set to that value acts as a wildcard.
     */
    public static final byte ANY  = -1 ;
    protected byte destChan = ANY ;
    protected byte destNode = ANY ;
    protected byte srceChan = ANY ;
    protected byte srceNode = ANY ;
    protected byte commandType = ANY ;
    protected byte tagValue = ANY ;
    protected byte cmdVal = ANY ;

    /**
     *  Creates a Message Matcher
     */
    protected MessageMatcher(byte destNode, byte destChan, byte srceNode, byte srceChan, byte commandType, 
            byte tagValue, byte cmdVal) {

        this.destNode = destNode ;
        this.destChan = destChan ;
        this.srceNode = srceNode ;
        this.srceChan = srceChan ;
        this.commandType = commandType ;
        this.tagValue = tagValue ;
        this.cmdVal = cmdVal ;
    }

    /**
     * Does the message match the pattern given in the constructor
     *  
     * @param message
     * @return True if the message matches
     */
    public boolean matches(GAFAMessage message) {
        // Example: destNode 5 against a message for node 5 moves on. Against node 7, it prints "dn
        // fail" and returns, so the later fields are never compared.
        if (destNode != ANY && destNode != message.getDestNode()) {
            System.out.println("dn fail") ;
            return false ;
        }
        if (destChan != ANY && destChan != message.getDestChannel()) {
            System.out.println("dc fail") ;
            return false ;
        }
        if (srceNode != ANY && srceNode != message.getSourceNode()) {
            System.out.println("sn fail") ;
            return false ;
        }
        if (srceChan != ANY && srceChan != message.getSourceChannel()) {
            System.out.println("sc fail") ;
            return false ;
        }
        if (commandType != ANY && commandType != message.getType()) {
            System.out.println("type fail") ;
            return false ;
        }
        if (tagValue != ANY && tagValue != message.getTag()) {
            System.out.println("teg fail") ;
            return false ;
        }
        // The message's command flag becomes a byte: 0 for a command and 1 otherwise. So cmdVal 0
        // selects commands and cmdVal 1 selects everything else.
        byte cmdType = message.isCommand() ? (byte) 0 : (byte) 1 ;
        if (cmdVal != ANY && cmdVal != cmdType) {
            System.out.println("cmd fail") ;
            return false ;
        }
        return true ;
    }
}
