/*
 * Turns a MePOSReceipt into an ordered list of byte arrays of printer control codes and text, to
 * be sent in list order. compose builds a printer configuration from the printer id or connection
 * type, starts a fresh list, and then appends a header feed. It adds each line through a helper
 * chosen by line type, followed by a footer feed, a cut command and an optional feed after the
 * cut. Text goes through addText, which switches to the configuration's code page, remaps the euro
 * sign and switches back. Images are scaled to the configured dot width, thresholded to black and
 * white, and emitted in bands of 24 rows.
 */
package com.belnelor.meposconnect;

import com.belnelor.meposconnect.log.MePOSLogger;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

class ReceiptComposer {


    /**
     * Output of the current compose call; every helper appends to it, so the helpers only work
     * after compose has created it.
     */
    private List<byte[]> byteArray;
    /**
     * Used unless withPrinterId supplies a non-null id; generic connection types ignore it.
     */
    private PrinterIDs printerId = PrinterIDs.COGNITIVE;
    private MePOSConnectionType  mePOSConnectionType = MePOSConnectionType.USB;

    private PrinterConfiguration printerConfiguration;
    private MePOSLogger mLogger;

    final static char ESC_CHAR = 0x1B;
    private static final char GS = 0x1D;
    private static final byte[] MULTI_LINE_FEED= new byte[]{ESC_CHAR,'d'};

    private static final byte[] LINE_FEED_AFTER_IMAGE = {'\n'};

    /**
     * The image bands built by printImage follow this with two width bytes and three data bytes
     * per pixel column.
     */
    private static byte[] SELECT_BIT_IMAGE_MODE_LOW = {ESC_CHAR, '*', 33};

    private static final byte[] SET_CODE_PAGE_DEFAULT = new byte[]{ESC_CHAR, 't', 0};


    private static final byte[] SET_SIZE_NORMAL = new byte[]{GS, '!', 0};

    private static final byte[] SET_SIZE_WIDE = new byte[]{GS, '!', 0x10};

    private static final byte[] SET_BOLD = new byte[]{ESC_CHAR, 'E', 1};

    private static final byte[] CANCEL_BOLD = new byte[]{ESC_CHAR, 'E', 0};

    private static final byte[] SET_ITALIC = new byte[]{ESC_CHAR, 'I', 1};

    private static final byte[] CANCEL_ITALIC = new byte[]{ESC_CHAR, 'I', 0};

    private static final byte[] SET_UNDERLINED = new byte[]{ESC_CHAR, '-', 1};

    private static final byte[] CANCEL_UNDERLINED = new byte[]{ESC_CHAR, '-', 0};

    private static final byte[] SET_INVERSE = new byte[]{GS, 'B', 1};

    private static final byte[] CANCEL_INVERSE = new byte[]{GS, 'B', 0};

    private static final byte[] PERFORM_PARTIAL_KNIFE_CUT = new byte[]{ESC_CHAR, 'm'};

    private static final byte[] PERFORM_FULL_KNIFE_CUT = new byte[]{ESC_CHAR, 'i'};


    private static final byte[] JUSTIFY_LEFT = new byte[]{ESC_CHAR, 'a', 0};

    private static final byte[] JUSTIFY_CENTER = new byte[]{ESC_CHAR, 'a', 1};

    private static final byte[] JUSTIFY_RIGHT = new byte[]{ESC_CHAR, 'a', 2};


    /**
     * Scale factor for barcode heights. For example, a height of 0.5 becomes (int)(0.5 * 154) = 77
     * dots.
     */
    private static final int HEIGHT_RATIO = 154;

    private static final String CHARSET_ISO_8859_1 = "ISO-8859-1";

    ReceiptComposer( MePOSLogger logger)
    {
        mLogger = logger;
    }

    /**
     * A null id is ignored, so the previous or default id stays in effect.
     */
    ReceiptComposer withPrinterId(PrinterIDs id)
    {
        if (id != null)
            printerId = id;
        return this;
    }
    
    /**
     * Null is accepted; it then counts as neither a generic nor a MePOS connection in compose and
     * isMePOSInstance.
     */
    ReceiptComposer withMePOSConnectionType(MePOSConnectionType type)
    {
        mePOSConnectionType = type;
        return this;
    }

    /**
     * The configuration is rebuilt on every call, so builder changes made between calls take
     * effect. The returned list is new each time.
     */
    List<byte[]> compose(MePOSReceipt mePOSReceipt) {

    	//in case of generic printer, ignore the printerid provided
    	if (mePOSConnectionType == MePOSConnectionType.GENERIC_USB ||
    			mePOSConnectionType == MePOSConnectionType.GENERIC_WIFI )
    		printerConfiguration = new PrinterConfiguration(PrinterIDs.GENERIC);
    	else
    		printerConfiguration = new PrinterConfiguration(printerId);    		    	
    		
    	
        // Lines with an unrecognised type reach the empty default branch and add nothing.
        byteArray = new ArrayList<>();

        addHeader(mePOSReceipt.getHeaderFeed());


         List<MePOSReceiptLine>  receiptLines = mePOSReceipt.getLines();

           for(MePOSReceiptLine line:receiptLines){


              switch (line.lineType){

                        case PRICE:
                        {
                            composePriceLine((MePOSReceiptPriceLine) line);
                            break;
                        }
                        case TEXT:
                            composeTextLine((MePOSReceiptTextLine) line);
                            break;
                        case SINGLE_CHAR:
                            printSingleCharLine((MePOSReceiptSingleCharLine)line);
                            break;
                        case IMAGE:
                            composePic((MePOSReceiptImageLine)line);
                            break;
                        case IMAGE_BUFFER:
                            printImageBuffer();
                            break;
                        case BARCODE:
                            printBarcode((MePOSReceiptBarcodeLine)line);
                            break;
                        case FEED :
                        	printFeedLines((MePOSReceiptFeedLine)line);
                            break;
                        default:


                    }
           }

      addFooter(mePOSReceipt.getFooterFeed());

        // Any cut type other than CUT_TYPE_FULL gets a partial cut.
        if(mePOSReceipt.getCutType()==MePOS.CUT_TYPE_FULL){
            byteArray.add(PERFORM_FULL_KNIFE_CUT);

        }else{
            byteArray.add(PERFORM_PARTIAL_KNIFE_CUT);
        }


        // Zero or negative values send nothing; the count is cast to a byte, so values above 255
        // wrap.
        if(mePOSReceipt.getFeedAfterCut()>0){

         byteArray.add(new byte[]{0x14, (byte)mePOSReceipt.getFeedAfterCut()});
        }

        return byteArray;
    }



    private void composePriceLine(MePOSReceiptPriceLine line) {



    	String lineStr = "";
    	
        // An empty side gets no style or code page bytes, but it still counts zero characters in
        // the padding calculation below.
        if (line.leftText.length() > 0) {
        	
        	lineStr += addTextFlags(line.leftStyle);
        	
             lineStr += addText(line.leftText);
             
             lineStr+= cancelTextFlags(line.leftStyle);
        }

        final int receiptCols = printerConfiguration.receiptCols;

        // Padding pushes the right text to the last column. For example, 32 columns with "Tea" and
        // "2.50" gives 32 - 3 - 4 = 25 spaces. If the texts are longer than the line, the count is
        // negative and no spaces are added. Style and code page bytes are not counted because they
        // do not print.
        int noOfSpacesNeeded = receiptCols-line.leftText.length() - line.rightText.length();

        for (int i = 0; i < noOfSpacesNeeded; i++) {
            lineStr += " ";
        }

        
        if (line.rightText.length() > 0) {
        	
        	lineStr += addTextFlags(line.rightStyle);
        	
            lineStr +=  addText(line.rightText);

            lineStr+= cancelTextFlags(line.rightStyle);

        }        
        
        lineStr +="\n";
        
        // ISO-8859-1 maps each char from 0 to 255 to the single byte of the same value, so control
        // codes and the remapped euro 0x80 pass through unchanged.
        try {
            byteArray.add(lineStr.getBytes(CHARSET_ISO_8859_1));
        } catch (Exception e) {
            mLogger.error(e.getMessage());
        }



        
        

    }

    private void composeTextLine(MePOSReceiptTextLine line) {
    	
    	String lineStr = "";
    	
        // Empty text still yields a bare newline, which prints a blank line with no formatting
        // bytes.
        if (line.text.length() > 0) {
        	
        	
        	lineStr +=  addJustification(line.position);

        	lineStr += addTextFlags(line.style);
        	
        	lineStr += addTextSize(line.size);          

        	lineStr +=  addText(line.text);
        	
        	lineStr+= cancelTextFlags(line.style);
        }
        lineStr +="\n";       

        
        try {
            byteArray.add(lineStr.getBytes(CHARSET_ISO_8859_1));
        } catch (Exception e) {
            mLogger.error(e.getMessage());
        }        
        
         

    }

    private void composePic(MePOSReceiptImageLine line) {

        // A line with neither source is silently skipped.
        if ((line.path == null) && (line.image == null))
            return;

        BufferedImage bMap = null;

        // A path takes priority over an in-memory image when both are set.
        if (line.path != null )
        {
        if (Files.notExists(line.path)) {
            mLogger.error(String.format("Unable to find file %s", line.path ));

            return ;
        }

        try {
            bMap = ImageIO.read(new File(line.path.toString()));
        } catch (IOException e) {
            mLogger.error(String.format("Unable to open file %s. %s", line.path, e.getMessage() ));
            return ;
        }
        }
        else if (line.image != null)
        {
    		bMap = line.image;
    		if (bMap == null) {
                mLogger.error("Unable to open read bufferedimage");
                return ;
            }

            
        }

        // scale the image to the printer width
        int w = bMap.getWidth();
        int h = bMap.getHeight();

        // The width is scaled to exactly horizontalDots, and the height by the same factor and
        // then doubled. For example, a 1000x500 image with 500 dots gives factor 2.0 and newH =
        // (500 / 2) * 2 = 500.
        float factor = (float)w/(float)printerConfiguration.horizontalDots;

        int newW = printerConfiguration.horizontalDots;
        int newH = ((int)((float)h/factor))*2;

        BufferedImage resizedImg = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = resizedImg.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.drawImage(bMap, 0, 0, newW, newH, null);
        g2d.dispose();


        // The resized image is ARGB, so source transparency survives into the pixels and is
        // printed as blank by shouldPrintColor.
        int[][] pix = getPixelsSlow(resizedImg);
        printImage(pix);

    }


    private void printImageBuffer() {

        // Adds the fixed three-byte sequence GS 'H' 0 as a single entry.
        final byte[] BIT_IMAGE_REQUEST = new byte[]{GS, 'H', 0};

        byteArray.add(BIT_IMAGE_REQUEST);


    }

    private void printSingleCharLine(MePOSReceiptSingleCharLine line) {


    	String lineStr = "";
    	
        // A zero character is treated as "no line" and emits nothing.
        if(line.chr ==0)
        return;

        int i = 0;

        // The character is repeated once per receipt column to fill exactly one printed line.
        while(i< printerConfiguration.receiptCols)
        {
        	
        	lineStr += line.chr;
        		
        	i++;

        }
        
        lineStr += "\n";

        try {
        	
          String charText = addText(lineStr);
       	
            byteArray.add(charText.getBytes(CHARSET_ISO_8859_1));
        } catch (Exception e) {
            mLogger.error(e.getMessage());
        }

    }


    private void printBarcode(MePOSReceiptBarcodeLine line) {

    	// Empty data emits nothing. Otherwise the output is centre justification, the
    	// human-readable setting, the height, the type-specific command and data, and then a
    	// terminating zero byte. The centre setting is not cancelled here, and among the line
    	// helpers only text lines send a new justification.
    	if (line.data.equals(""))
    	{
    		return;
    	}
    	
    	//center barcode
        byteArray.add(JUSTIFY_CENTER);

        // barcode human readable type
        
        byte[] BAR_CODE_HUMAN_READABLE_CONFIGURATION = new byte[]{GS, 'H', (byte) line.hri};

        byteArray.add(BAR_CODE_HUMAN_READABLE_CONFIGURATION);
        
			    // barcode height
			   
			byte[] BAR_CODE_HEIGHT_CONFIGURATION = new byte[] { GS, 'h', calculateHeightData(line.height)};

		    byteArray.add(BAR_CODE_HEIGHT_CONFIGURATION);
		    
            final byte[] UPC_A = new byte[] { GS, 'k', 0};
            final byte[] CODE_39 = new byte[] { GS, 'k', 4};            
			
	        // An unknown type adds no command or data, yet the setup bytes and the terminator
	        // below are still sent.
	        switch (line.type) {
            case MePOS.BARCODE_TYPE_UPCA:
                byteArray.add(UPC_A);
                byteArray.add(line.data.getBytes());
                break;
            case MePOS.BARCODE_TYPE_CODE39:
                byteArray.add(CODE_39);
                byteArray.add(line.data.getBytes());
                break;
            case MePOS.BARCODE_TYPE_PDF417:
                calculatePDFBytes(line.data.getBytes());
                break;
        }
	
			// terminate the barcode data

			byte[] BAR_END = new byte[] { 0 };

			// The zero terminator is appended for every type, including the PDF417 path.
			byteArray.add(BAR_END);

  
    	
    }
    
    private void printFeedLines(MePOSReceiptFeedLine line) {
 
    	// A zero count emits nothing; other counts are cast to a byte after ESC 'd'.
    	if (line.lines == 0)
    	{
    		return;
    	}
    	
        byteArray.add(MULTI_LINE_FEED);

        byteArray.add(new byte[]{(byte) line.lines});    	
    }

    /**
     * Returns pixels indexed [row][column] as packed ARGB ints, reading one pixel at a time
     * through getRGB.
     */
    private int[][] getPixelsSlow(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[][] result = new int[height][width];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                result[row][col] = image.getRGB(col, row);
            }
        }
        return result;
    }


    private void printImage(int[][] pixels) {
        // Each pass handles a band of 24 rows. Its header is 5 bytes (mode plus width low and
        // high), followed by 3 bytes per column and a newline. The 5000-byte buffer therefore fits
        // rows up to 1664 pixels wide (5 + 4992 + 1 = 4998).
        for (int i = 0; i < pixels.length; i += 24) {
            ByteBuffer b = ByteBuffer.allocate(5000);
            b.put(SELECT_BIT_IMAGE_MODE_LOW);
            int dataAmountBytes = pixels[i].length;
            // The width is sent low byte first. For example, 576 columns gives 0x40 then 0x02.
            b.put(new byte[]{(byte) (dataAmountBytes & 0xFF), (byte) (dataAmountBytes >> 8)});
            for (int j = 0; j < pixels[i].length; j++) {
                b.put(recollectSlice(i, j, pixels));
            }
            b.put(LINE_FEED_AFTER_IMAGE);

            // Only the bytes actually written are copied out, so each band entry is exactly its
            // used length.
            int actualLength = b.position();
            b.position(0);
            byte[] sendB = new byte[actualLength];
            b.get(sendB, 0, sendB.length);
            byteArray.add(sendB);
        }
    }

    private byte[] recollectSlice(int y, int x, int[][] img) {
        byte[] slices = new byte[3];
        int i = 0;
        // Builds three bytes for column x, covering rows y..y+7, y+8..y+15 and y+16..y+23.
        for (int yy = y; yy < y + 24 && i < 3; yy += 8, i++) {
            byte slice = 0;
            for (int b = 0; b < 8; b++) {
                int yyy = yy + b;
                // Rows beyond the image bottom leave their bits at 0, so the last band is padded
                // with blank dots.
                if (yyy >= img.length) {
                    continue;
                }
                int col = img[yyy][x];
                boolean v = shouldPrintColor(col);
                // The top row of each 8-row group lands in the most significant bit.
                slice |= (byte) ((v ? 1 : 0) << (7 - b));
            }
            slices[i] = slice;
        }
        return slices;
    }

    private boolean shouldPrintColor(int col) {
        final int threshold = 127;
        int a, r, g, b, luminance;
        a = (col >> 24) & 0xff;
        // Any pixel that is not fully opaque prints as blank, whatever its colour.
        if (a != 0xff) {
            return false;
        }
        r = (col >> 16) & 0xff;
        g = (col >> 8) & 0xff;
        b = col & 0xff;
        // Weighted luminance with a strict threshold of 127. Pure red gives (int)76.245 = 76 and
        // prints dark; pure green gives 149 and stays blank.
        luminance = (int) (0.299 * r + 0.587 * g + 0.114 * b);

        return luminance < threshold;
    }



    /**
     * Each style bit present in el adds its enable code, in the order bold, italic, underline,
     * inverse.
     */
    private String addTextFlags(int el)
    {
    	String flagsStr = "";
    	
    	if (( el & MePOS.TEXT_STYLE_BOLD) == MePOS.TEXT_STYLE_BOLD)
    		flagsStr += new String(SET_BOLD);
    		
    	if (( el & MePOS.TEXT_STYLE_ITALIC) == MePOS.TEXT_STYLE_ITALIC)
    		flagsStr += new String(SET_ITALIC);  	  	    	

    	if (( el & MePOS.TEXT_STYLE_UNDERLINED) == MePOS.TEXT_STYLE_UNDERLINED)
    		flagsStr += new String(SET_UNDERLINED);

    	if (( el & MePOS.TEXT_STYLE_INVERSE) == MePOS.TEXT_STYLE_INVERSE)
    		flagsStr += new String(SET_INVERSE);
    	
    	return flagsStr;
    }
    
    /**
     * Emits the matching disable codes for the same bits, so style does not carry over into the
     * next text.
     */
    private String cancelTextFlags(int el)
    {
    	String flagsStr = "";
    	
    	if (( el & MePOS.TEXT_STYLE_BOLD) == MePOS.TEXT_STYLE_BOLD)
    		flagsStr += new String(CANCEL_BOLD);
    		
    	if (( el & MePOS.TEXT_STYLE_ITALIC) == MePOS.TEXT_STYLE_ITALIC)
    		flagsStr += new String(CANCEL_ITALIC);  	  	    	

    	if (( el & MePOS.TEXT_STYLE_UNDERLINED) == MePOS.TEXT_STYLE_UNDERLINED)
    		flagsStr += new String(CANCEL_UNDERLINED);

    	if (( el & MePOS.TEXT_STYLE_INVERSE) == MePOS.TEXT_STYLE_INVERSE)
    		flagsStr += new String(CANCEL_INVERSE);
    	
    	return flagsStr;
    }

    /**
     * Left is always sent first, so a value with neither flag resets to left. Centre or right
     * codes follow and override it, and when both bits are set, right is sent last and wins.
     */
    private String addJustification(int justification)
    {
    	
    	String justifyStr = new String(JUSTIFY_LEFT);

    	if (( justification & MePOS.TEXT_POSITION_CENTER) == MePOS.TEXT_POSITION_CENTER)
    		justifyStr += new String(JUSTIFY_CENTER);
    		
    	if (( justification & MePOS.TEXT_POSITION_RIGHT) == MePOS.TEXT_POSITION_RIGHT)
    		justifyStr += new String(JUSTIFY_RIGHT);


    	return justifyStr;
    }

    /**
     * Normal size is always sent first, so text without the wide flag is reset to normal.
     */
    private String addTextSize(int el)
    {
    	
    	String sizeStr = new String(SET_SIZE_NORMAL);

    	if (( el & MePOS.TEXT_SIZE_WIDE) == MePOS.TEXT_SIZE_WIDE)
    		sizeStr += new String(SET_SIZE_WIDE);
    		
    	return sizeStr;
    }        
    
    /**
     * Always sends ESC 'd' with the count as one three-byte entry, even when the count is 0;
     * values above 255 wrap in the byte cast.
     */
    private void addHeader(int headerFeed)
    {
    	byte[] headerFeedBytestr = new byte[3];
    	
    	headerFeedBytestr[0] = MULTI_LINE_FEED[0];
    	headerFeedBytestr[1] = MULTI_LINE_FEED[1];
        headerFeedBytestr[2] = (byte) headerFeed;
        
        byteArray.add(headerFeedBytestr);    	
    }
    
    /**
     * Sends the same feed command as the header, but the count goes in a separate array.
     */
    private void addFooter(int footerFeed)
    {

        byteArray.add(MULTI_LINE_FEED);

        byteArray.add(new byte[]{(byte) footerFeed});
        
    }    
    
    /**
     * Wraps the text between the configuration's code page selection and SET_CODE_PAGE_DEFAULT, so
     * any later text starts from the default page.
     */
    private String addText(String text)
    {
    	
        String textOutput = new String(printerConfiguration.codePage1252);

        String textRemaped = remapString(text);
        
        try {
        	textOutput += textRemaped;        	
        } catch (Exception e) {
            mLogger.error(e.getMessage());
        }  
       
        textOutput += new String(SET_CODE_PAGE_DEFAULT);
        
        return textOutput;
    }
    
    /**
     * Only the euro sign U+20AC is changed, to char 0x80; every other char is copied as is.
     */
    private String remapString(String incomingString)
    {       
    	
    	StringBuilder outString = new StringBuilder();        
	 		
        for (int i = 0; i < incomingString.length(); i++) { 
        	char charPos = incomingString.charAt(i);
        	//if euro symbol, remap it
        	if (charPos == '\u20ac')
        		charPos = (char)0x80;        	

        	outString.append(charPos);
        }	 

        return outString.toString();         
    }    

    private byte calculateHeightData(double value)
    {
    	// The product is truncated to an int and then cast to a byte, so results above 255 wrap.
    	// For example, 2.0 gives 308, which becomes 52.
    	int intVal = (int) (value*HEIGHT_RATIO);
    	
    	return (byte) intVal;
    }    
    
    
    private void calculatePDFBytes(byte[] data)
    {

    	// A COGNITIVE printer on a USB or WIFI connection takes the short form GS 'k' 10 followed
    	// by the data. Every other combination uses the two-step store-then-print sequence below.
    	if (printerId == PrinterIDs.COGNITIVE && isMePOSInstance())
    	{
    		byteArray.add(new byte[] {GS, 'k', 10});
    		byteArray.add(data);
    		    		
    		return;
    	}
    	
    	int dataLenght = data.length;
    	
    	// The length field counts the data plus the three function bytes, sent low byte then high.
    	// For example, 300 data bytes give p = 303, so pL = 47 and pH = 1.
    	int p = dataLenght+3;
    	
		byte pL = (byte) (p & 0xFF);
		
		byte pH = (byte) (p >> 8 & 0xFF);
		    		
		byte[] function080 = new byte[]{ GS, '(', 'k', pL, pH, 0x30, 0x50, 0x30};
            		
    	//first function to build data
        byteArray.add(function080);
			
        //data
        byteArray.add(data);		
		            			
        //second function to display data
        byte[] function081 = new byte[] {  GS, '(', 'k', 3, 0, 0x30, 0x51, 0x30};
        byteArray.add(function081);    	  	    	    		
   
        return;
    }

    private boolean isMePOSInstance()
    {
        // Only the non-generic USB and WIFI connection types count; null and the generic types
        // return false.
        if (mePOSConnectionType == MePOSConnectionType.USB || mePOSConnectionType == MePOSConnectionType.WIFI)
        {
        	return true;
        }
        return false;
    }
}
