/*
 * Holds the name, type, display function and writability of one line. The constructor derives
 * writability from the display function and the read/write flag. Only a line shown as its actual
 * value and marked read-only becomes inaccessible. Mask and event displays stay accessible even
 * when read-only.
 */
package uk.co.ralverel.gaffa.protocol.messages;

/**
 * State of a single serial or radio line, which share a lot of their properties and functionalities.
 */
class LineState
{
    private static final long serialVersionUID = -5557923714155242358L;
    // What do we display
    public static final int LINEMASKVALUE = 0 ;
    public static final int LINEACTUALVALUE = 1 ;
    public static final int LINEEVENTVALUE = 2 ;

    /**
     * Several groups reuse 0 and 1, so a number's meaning depends on the field or argument
     * carrying it. For example, LINELOW and LINENOTCHANGED are the same value.
     */
    public static final int LINENOTCHANGED = 0 ;
    public static final int LINECHANGED = 1 ;
    public static final int LINELOW = 0 ;
    public static final int LINEHIGH = 1 ;
    public static final int LINEMONITOR = 1 ;
    public static final int LINENOMONITOR = 0 ;
    public static final int LINEREADONLY = 0 ;
    public static final int LINEREADWRITE = 1 ;
    public static final int LINESERIAL = 0 ;
    public static final int LINERADIOMODEM = 1 ;
    
    /**
     * 2 and 3 follow the two-state values so that, together with 0 and 1, they index a four-entry
     * label table.
     */
    public static final int LINEINVALIDVALUE = 2 ;
    public static final int LINENAORUNKNOWN = 3 ;

    public String lineName ;
    public int lineType ;
    public boolean lineAccessable ;
    public int boxFunction ;

    protected LineState(String name, int readWrite, int function) 
    {
        lineName = name ;
        boxFunction = function ;
        // Set the Read Write capability
        if ((boxFunction == LINEACTUALVALUE) && (readWrite == LINEREADONLY)) {
            setAccessable(false) ;
        }
        else {
            setAccessable(true) ;
        }
        // Set the labels used
        String[] strings = new String[4] ;
        if (boxFunction == LINEEVENTVALUE) {
            strings[LINENOTCHANGED] = "no change";
            strings[LINECHANGED] = "changed";
            strings[LINEINVALIDVALUE] = "invalid";
            strings[LINENAORUNKNOWN] = "N/A" ;
        }
        if (boxFunction == LINEMASKVALUE) {
            strings[LINENOTCHANGED] = "ignore";
            strings[LINECHANGED] = "monitor";
            strings[LINEINVALIDVALUE] = "invalid";
            strings[LINENAORUNKNOWN] = "as is" ;
        }
        if (boxFunction == LINEACTUALVALUE) {
            strings[LINELOW] = "low";
            strings[LINEHIGH] = "high";
            strings[LINEINVALIDVALUE] = "invalid";
            strings[LINENAORUNKNOWN] = "as is" ;
        }
    }
    
    public void setAccessable(boolean accessable) {
        lineAccessable = accessable ;
    }
}
