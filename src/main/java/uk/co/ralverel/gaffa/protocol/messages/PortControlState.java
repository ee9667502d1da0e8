package uk.co.ralverel.gaffa.protocol.messages;

class PortControlState
    {
    	/**
    	 * Each string table lines up index for index with the value table below it; e.g.
    	 * speedStrings[3] "9600" matches speedVals[3] 9600, and the last entries hold the "N/A"
    	 * codes.
    	 */
    	private String[] speedStrings= {"1200","2400","4800","9600","19200","38400","57600","115200","error",
    			"N/A"};
    	
    	private int[] speedVals = {1200,2400,4800,9600,19200,38400,57600,115200,5,-1}; 
    	/**
    	 * The constructor replaces these initial values with the "N/A" codes.
    	 */
    	public int speedSetting = 19200;
    	
    	private String[] charSizeStrings= {"5char","6char","7char","8char","error","N/A"};
    	private int[] charSizeVals = {0,1,2,3,5,7};
    	public int charSizeSetting = 3;
    	
    	private String[] stopSizeStrings= {"1stop","1.5stop","2stop","N/A"};
       	private int[] stopSizeVals = {0,(1<<6),(2<<6),(3<<6)};
       	public int stopSizeSetting = 0;
       	
       	private String[] parityStrings= {"none","odd","even","mark","space","error","N/A"};
       	private int[] parityVals = {0,(1<<3),(2<<3),(3<<3),(4<<3),(5<<3),(7<<3)};
       	public int paritySetting = (2<<3);
       	
       	private String[] flowControlStrings= {"None","xon_xoff","rts_cts","dtr_dsr","N/A"};
       	private int[] flowControlVals = {0,(1<<4),(2<<4),(3<<4),(15<<4)};
       	public int flowSetting = 0;
       	
       	public boolean writeable;
       	public int serial_or_radio;
    	
       	/**
       	 * Keeps speed as a plain baud number, while stop bits, parity and flow control are codes
       	 * shifted left by 6, 3 and 4. The constructor resets every setting to its "N/A" code, and
       	 * each setter stores its argument as given, even a value that is not in its table.
       	 */
       	protected PortControlState(boolean writable, int serialOrRadio)
        {
    		serial_or_radio=serialOrRadio;
    		
    		writeable=writable;
    		
    		// start out with every setting at its "N/A" value
    		speedSetting=-1;
    		charSizeSetting=(7);
    		stopSizeSetting=(3<<6);
    		paritySetting=(7<<3);
    		flowSetting=(15<<4);
    	
    		
        }
       	
       	
       
    	public void setSpeed(int speed)
        {
        	speedSetting=speed;
        	// Each setter's loop finds the last table index equal to the value and leaves snap at
        	// -1 when no entry matches.
        	int snap=-1;
	        	for(int i=0;i<speedVals.length;i++)
	        	{
	        		if (speed==speedVals[i]) snap=i;
	        	}
        }
        
        public void setCharSize(int size)
        {
        	charSizeSetting=size;
	    	int snap=-1;
        	for(int i=0;i<charSizeVals.length;i++)
        	{
        		if (size==charSizeVals[i]) snap=i;
        	}

        }
        

        public void setStopSize(int size)
        {
        	stopSizeSetting=size;
	    	int snap=-1;
        	for(int i=0;i<stopSizeVals.length;i++)
        	{
        		if (size==stopSizeVals[i]) snap=i;
        	}

        
        }
        
        public void setParity(int par)
        {
        	paritySetting=par;
	    	int snap=-1;
        	for(int i=0;i<parityVals.length;i++)
        	{
        		if (par==parityVals[i]) snap=i;
        	}

        
        }

		public void setFlowControl(int flow) {
			flowSetting=flow;
			int snap=-1;
        	for(int i=0;i<flowControlVals.length;i++)
        	{
        		if (flow==flowControlVals[i]) snap=i;
        	}
	
			
		}

    }
