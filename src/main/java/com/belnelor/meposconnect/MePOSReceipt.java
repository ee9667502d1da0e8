/*
 * Holds a receipt to print, which print hands to ReceiptComposer: an ordered list of
 * MePOSReceiptLine entries plus the cut type and feed amounts.
 */
package com.belnelor.meposconnect;

import java.util.ArrayList;
import java.util.List;

public class MePOSReceipt {

    /**
     * Receipt lines
     */
    private List<MePOSReceiptLine> lines;
    /**
     * Defaults: cut type, header feed and feed after cut are 0, and the footer feed is 12.
     */
    private int cutType = 0;
    private int headerFeed = 0;
    private int footerFeed = 12;
    private int feedAfterCut = 0;

    public MePOSReceipt() {
        lines = new ArrayList<MePOSReceiptLine>();
    }

    /**
     * Returns the list itself, so changes made through it alter the receipt.
     */
    public List<MePOSReceiptLine> getLines() {
        return lines;
    }


    public void addLine(MePOSReceiptLine line) {
        lines.add(line);
    }

    /**
     * Cut type; setting 1 also sets the feed after cut to 4
     */
    public int getCutType() {
        return cutType;
    }

    public void setCutType(int cutType) {
        this.cutType = cutType;
        // A setFeedAfterCut call made before choosing a partial cut is overwritten with 4, so call
        // it afterwards to keep another value. Other cut types leave feedAfterCut unchanged.
        if (cutType == MePOS.CUT_TYPE_PARTIAL)
            this.feedAfterCut = 4;
    }

    /**
     * Header feed
     */
    public int getHeaderFeed() {
        return headerFeed;
    }

    public void setHeaderFeed(int headerFeed) {
        this.headerFeed = headerFeed;
    }

    /**
     * Footer feed
     */
    public int getFooterFeed() {
        return footerFeed;
    }

    public void setFooterFeed(int footerFeed) {
        this.footerFeed = footerFeed;
    }

    /**
     * Feed lines after cut
     */
    public int getFeedAfterCut() {
        return feedAfterCut;
    }

    public void setFeedAfterCut(int feedLines) {
        this.feedAfterCut = feedLines;
    }
}
