/*
 * Models the control lines of a serial port, a radio modem port or both, as named LineState
 * entries plus two int arrays of packed 2-bit line values. The constructor decides from the type
 * which line groups exist, and for a received view it makes every line non-accessible.
 * setLineBitSet and setRadioBitSet replace the packed values and then call refreshGUI, which walks
 * each line's 2-bit field through extract2bitVal.
 */
package uk.co.ralverel.gaffa.protocol.messages;

class LineSet {
	private static final long serialVersionUID = 8363270474846826296L;
	/**
	 * Only LINESETVIEWRECEIVED changes construction, by locking every line.
	 */
	public static final int LINESETVIEWRECEIVED=0;
    	public static final int LINESETVIEWTOSEND=1;
    	
    	
    	/**
    	 * An absent group stays an empty array rather than null, so loops over it run zero times.
    	 */
    	public LineState[] allSerialLines=new LineState[0];
    	public LineState[] allRadioLines=new LineState[0];
    	
    	
		public int lineSetType; 
		public int lineSetFunction;
		public int lineSetView;
		
		/**
		 * Each int holds four 2-bit fields, so two ints cover a group of eight lines.
		 */
		public int[] serialBits=new int[2];
		public int[] radioBits=new int[2];
  
    	
    	protected LineSet(int function, int type, int view)
    	{
    		// With every element at 0xf, lines at shifts 6 and 4 read 0, and those at shifts 2 and
    		// 0 read 3.
    		for(int i=0;i<2;i++) {serialBits[i]=0xf; radioBits[i]=0xf;}
    		lineSetType=type;
    		lineSetFunction=function;
    		lineSetView=view;
    		
    		
    		String label="";

    		// type 0 is the serial port, 1 the radio modem
    		if (lineSetType == 0)
    			 label="Serial ";
    	      else
    	    	 label="Radio Modem ";
    		
    		    label+="Port ";

    		    if (lineSetFunction==0)
    		   	 label+="Mask";
    		    
    		    if (lineSetFunction==2)
      		   	 label+="Events";
    		    
    		    if (lineSetFunction==1)
      		   	 label+="States";
    		     		    
    		    
    		    // Each block tests only "not the other type", so type 0 builds serial lines only,
    		    // type 1 builds radio lines only, and any other type builds both.
    		    if (lineSetType != 1)
    		    { 
    		    	allSerialLines=new LineState[8];
    	   
    		    	// The slot order fixes each line's packed field: slot i uses bit index i*2 in
    		    	// refreshGUI.
    		    	allSerialLines[0]=new LineState("CD",0,lineSetFunction);  
    		    	allSerialLines[1]=new LineState("RI",0,lineSetFunction);
    		    	allSerialLines[2]=new LineState("DSR",0,lineSetFunction);
    		    	allSerialLines[3]=new LineState("CTS",0,lineSetFunction);
    	    	
    		    	allSerialLines[4]=new LineState("RTS",1,lineSetFunction);
    		    	allSerialLines[5]=new LineState("DTR",1,lineSetFunction);
    	  	   	
    		    	allSerialLines[6]=new LineState("---",0,lineSetFunction);
    		    	allSerialLines[7]=new LineState("TxE",0,lineSetFunction);
    		    	
    		    }
    		    
    		    
    		    
    		    if (lineSetType != 0)
    		    { 
    		    	allRadioLines=new LineState[8];
    	   
    		    	allRadioLines[0]=new LineState("PTTOUT",1,lineSetFunction);
    		    	allRadioLines[1]=new LineState("PTTIN",0,lineSetFunction);
    		    	allRadioLines[2]=new LineState("MMUTE",1,lineSetFunction);
    		    	allRadioLines[3]=new LineState("SMUTE",1,lineSetFunction);
    		    	
    		    	allRadioLines[4]=new LineState("FSEL1",1,lineSetFunction);
    		    	allRadioLines[5]=new LineState("FSEL2",1,lineSetFunction);
    		    	allRadioLines[6]=new LineState("VRADIO",0,lineSetFunction);
    		    	allRadioLines[7]=new LineState("RXE",0,lineSetFunction);
    	    	
    	    	
    		    }
    		    
    	    	
    		    // Lines of a received view are locked after they are created.
    		    if (this.lineSetView==LINESETVIEWRECEIVED)
    		    {
    		    	disableAllLines(allSerialLines);
    		    	disableAllLines(allRadioLines);
    		    	
    		    }
    		    
    		    
    		    repackBitSets();
    		    
    		    
    	}

		private void disableAllLines(LineState[] lines) {
			
			if (lines.length == 0) return;
			
			for(int i=0;i<lines.length;i++)
			lines[i].setAccessable(false);
		}

		public void repackBitSets() 
		{
			
			
			if (allSerialLines.length!= 0)
			{
				for(int i=0;i<allSerialLines.length;i++)
				{
							
				}
			}
			
			if (allRadioLines.length!=0)
			{
			    
				for(int i=0;i<allRadioLines.length;i++)
				{
    	
				}
				
			}
			
		}

		public void setLineBitSet(int[] bits) {
			// The assert runs only with assertions enabled; otherwise a shorter array fails at
			// bits[1], and elements past index 1 are ignored.
			assert(bits.length==2);
			serialBits[0]=bits[0];
			serialBits[1]=bits[1];
			// The refresh runs only after both elements have been replaced.
			refreshGUI();
		}
		
		public void setRadioBitSet(int[] bits) {
			assert(bits.length==2);
			radioBits[0]=bits[0];
			radioBits[1]=bits[1];
			refreshGUI();
		}
		
		// each line takes 2 bits, most significant pair first within a byte
		private int extract2bitVal(int[] bits,int index)
		{
			
			// Example: index 10 gives byteIndex 1, remainder 2 and shift 4, so the result is
			// (bits[1] >> 4) & 3.
			int byteIndex=index/8;
			
			index-= byteIndex*8;
			int byteShift=6-index;
			
			assert(byteIndex<bits.length);
			int byteCopy=bits[byteIndex];
			byteCopy=byteCopy>>byteShift;
			byteCopy=byteCopy & 0x3;
			return byteCopy;
		}

		
		
		
		/**
		 * Replaces one 2-bit field by subtracting its old value shifted into place and adding the
		 * new one. Example: bits[0] = 0xf, index 2, value 1 gives shift 4, old field 0, and 15 +
		 * 16 = 31 (0x1f), which reads back as 1.
		 */
		private void set2bitVal(int[] bits,int index, int value)
		{
			
			
			assert(value < 4 && value > -1);
			assert(index < 16 && index >= 0);
			
			int byteErase=extract2bitVal(bits,index);
			
			int byteIndex=index/8;
			
			index-= byteIndex*8;
			int byteShift=6-index;
			
			assert(byteIndex<bits.length);
			int byteCopy=bits[byteIndex];
			byteErase=byteErase<<byteShift;
			byteCopy-=byteErase;
			
			byte byteMaskAssert=(byte)(value<<byteShift);
			
			byteCopy+=byteMaskAssert;
			
			// The element is stored narrowed to a byte and sign-extended back to int.
			bits[byteIndex]=(byte)byteCopy;
			
		}
		
		public void refreshGUI() {
			int bits;
			
			for(int i=0;i<allSerialLines.length;i++)
			{
				 // Slots 0 to 3 read element 0 and slots 4 to 7 read element 1.
				 bits=extract2bitVal(serialBits,i*2);
			}
			
			
			
			for(int i=0;i<allRadioLines.length;i++)
			{
				 bits=extract2bitVal(radioBits,i*2);
			}
			
		}



    }
