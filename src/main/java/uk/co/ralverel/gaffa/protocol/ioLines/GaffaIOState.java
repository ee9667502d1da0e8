package uk.co.ralverel.gaffa.protocol.ioLines;

public class GaffaIOState {
    //This class represents the current state of the ioLines as listed in the docs.
    //This class specifically has no GUI or network stuff in it at all, this is purely for state control.

    //note that 3 RGA chars must be 1,2,3 order for this to work
    public final String[] RGAColourStrings = {"Black", "Red", "Green", "Amber", "N/A"};
    /**
     * Each value sits at the same index as its name in RGAColourStrings, and the last entry is
     * NA_NUMBER.
     */
    public static final int[] RGAColourVals = {0, 1, 2, 3, GaffaIOState.NA_NUMBER};
    public static final int NA_NUMBER = 100;

    //settings are indices into the string arrays; the defaults point at "N/A"
    public int[] diagnosticSetting = {4, 4, 4};

    public String[] BRGColourStrings = {"Black", "Blue", "Red", "Green", "N/A"};
    /**
     * These values do not follow the string order: Blue is 2, Red is 1 and Green is 4. Keep the
     * index pairing when editing.
     */
    public static int[] BRGColourVals = {0, 2, 1, 4, NA_NUMBER};

    /**
     * This and the other settings default to the index of "N/A" in their string array.
     */
    public int cosmeticSetting = 4;

    public String[] ButtonStrings = {"Not Pressed", "Pressed", "N/A"};
    public static int[] ButtonVals = {0, 1, NA_NUMBER};

    public int buttonSetting = 2;

    public String[] SolenoidStrings = {"Quiet", "Buzzing", "N/A"};
    public static int[] SolenoidVals = {0, 1, NA_NUMBER};

    public int solenoidSetting = 2;

}
